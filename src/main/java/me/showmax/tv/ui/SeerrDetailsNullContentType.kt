package me.showmax.tv.ui

// Default per-item lambda that yields no value for any item.
object SeerrDetailsNullContentType : (Any?) -> Any? {
    /**
     * Null for every item, so all entries share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
