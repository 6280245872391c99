package me.showmax.tv.ui

internal class ItemKeyLambda(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws for an index outside items; the key receives the item itself.
     */
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
