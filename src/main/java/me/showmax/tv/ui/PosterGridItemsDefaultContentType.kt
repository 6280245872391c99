package me.showmax.tv.ui

import me.showmax.tv.data.Item

/**
 * Default `contentType` for [PosterGrid]'s [LazyGridScope.items]: always null.
 */
internal object PosterGridItemsDefaultContentType : (Item) -> Nothing? {
    /**
     * Null for every item, so all cards share one content type.
     */
    override fun invoke(item: Item): Nothing? = null
}
