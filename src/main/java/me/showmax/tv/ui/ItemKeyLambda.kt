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
     * Throws for an index outside items; the key receives the index and the item.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
