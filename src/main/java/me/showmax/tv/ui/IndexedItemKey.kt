package me.showmax.tv.ui

import me.showmax.tv.data.Item

/**
 * Item key factory for an indexed row: passes the index and the item at that index to [key].
 */
internal class IndexedItemKey(
    private val key: (Int, Item) -> Any,
    private val items: List<Item>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
