package me.showmax.tv.ui

/** Forwards [LazyListScope.items]'s `key` lookup for the item at an index to the caller's lambda. */
internal class OptionPanelItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The caller's key must be unique per option; index must be in range.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
