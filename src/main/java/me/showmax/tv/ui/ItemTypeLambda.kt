package me.showmax.tv.ui

internal class ItemTypeLambda(private val items: List<Any?>) : (Int) -> Any? {
    // Rows share no content type; the lookup only checks the index.
    override fun invoke(p1: Int): Any? {
        items[p1]
        // A null type puts every row in the same default reuse group.
        return null
    }
}
