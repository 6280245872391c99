package me.showmax.tv.ui

internal class ItemTypeLambda(private val items: List<Any?>) : (Int) -> Any? {
    // Every row has the same content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        // A null type puts every row in the same default reuse group.
        return null
    }
}
