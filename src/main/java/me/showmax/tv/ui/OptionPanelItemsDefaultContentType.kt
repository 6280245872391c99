package me.showmax.tv.ui

/**
 * Default `contentType` for the option list's [LazyListScope.items]: always null.
 */
internal object OptionPanelItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Null for every option, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
