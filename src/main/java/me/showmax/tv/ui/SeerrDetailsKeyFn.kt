/*
 * Maps a list index to the key of the item there.
 */
package me.showmax.tv.ui

class SeerrDetailsKeyFn(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
