package me.showmax.tv.ui

import me.showmax.tv.data.Item

/**
 * Forwards [LazyGridScope.items]'s `contentType` lookup to the caller's lambda.
 */
internal class PosterGridItemsContentType(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? {
    /**
     * The lambda receives the item itself, never its index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
