package me.showmax.tv.ui

import me.showmax.tv.data.Item

/** Lambda class for LazyGrid content type lookup. */
internal class ItemContentTypeLookup(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
