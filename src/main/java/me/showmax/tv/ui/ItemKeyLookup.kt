package me.showmax.tv.ui

import me.showmax.tv.data.Item

/** Lambda class for LazyGrid key lookup. */
internal class ItemKeyLookup(
    private val key: (Item) -> Any,
    private val items: List<Item>,
) : (Int) -> Any {
    /**
     * Index must be within items, and LazyGrid requires returned keys to be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
