package me.showmax.tv.ui

import me.showmax.tv.data.Item

/**
 * Item content-type factory for an indexed row; every item has no content type.
 */
internal class ItemContentType(
    private val items: List<Item>,
) : (Int) -> Any? {
    /**
     * Returning null for every index gives all items a single content type.
     */
    override fun invoke(index: Int): Any? {
        items[index] // the item is looked up even though the type does not depend on it
        return null
    }
}
