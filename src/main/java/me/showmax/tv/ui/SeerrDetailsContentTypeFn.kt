/*
 * Maps a list index to the content type of the item there.
 */
package me.showmax.tv.ui

class SeerrDetailsContentTypeFn(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
