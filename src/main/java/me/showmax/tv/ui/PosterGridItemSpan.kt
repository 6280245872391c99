/*
 * Adapts an item-based span lambda to the index-based form LazyGridScope.items expects, looking up
 * each index in items.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import me.showmax.tv.data.Item

/**
 * Forwards [LazyGridScope.items]'s `span` lookup to the caller's lambda.
 */
internal class PosterGridItemSpan(
    private val span: (LazyGridItemSpanScope, Item) -> GridItemSpan,
    private val items: List<Item>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must lie within items, and the scope is passed through unchanged.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
