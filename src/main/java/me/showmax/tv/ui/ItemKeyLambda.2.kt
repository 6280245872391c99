package me.showmax.tv.ui

/**
 * Turns an index into the key of the item at that position; an index outside items throws.
 */
private class ItemKeyLambda(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
