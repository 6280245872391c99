/*
 * Adapts a span function that takes an item to LazyGrid's index-based span callback by looking up
 * each index in the captured list.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import me.showmax.tv.data.Item

/** Lambda class for LazyGrid span lookup. */
internal class ItemSpanLookup(
    private val span: (LazyGridItemSpanScope, Item) -> GridItemSpan,
    private val items: List<Item>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
