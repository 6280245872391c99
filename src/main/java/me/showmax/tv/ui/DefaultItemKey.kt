/*
 * Supplies an item-key function that returns null for every item.
 */
package me.showmax.tv.ui

internal object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
