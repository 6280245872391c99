package me.showmax.tv.ui

internal class ItemKeyLambda(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Turns an index into the key of the item at that position; an index outside items throws.
     */
    constructor(key: (Any) -> Any, items: List<Any>) : this({ _, item -> key(item as Any) }, items)

    /**
     * Throws for an index outside items; the key receives the item itself.
     */
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
