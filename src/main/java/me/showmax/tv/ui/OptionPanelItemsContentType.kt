package me.showmax.tv.ui

/** Forwards [LazyListScope.items]'s `contentType` lookup to the caller's lambda. */
internal class OptionPanelItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The lambda receives the option itself, never its index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
