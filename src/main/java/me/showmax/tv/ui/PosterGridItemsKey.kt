package me.showmax.tv.ui

import me.showmax.tv.data.Item

/**
 * Forwards [LazyGridScope.items]'s `key` lookup for the item at an index to the caller's lambda.
 */
internal class PosterGridItemsKey(
    private val key: (Item) -> (Any),
    private val items: List<Item>,
) : (Int) -> Any {
    /**
     * The caller's key must be unique per item; index must be in range.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
