package me.showmax.tv.ui

// Default per-item lambda that yields no value for any item.
object SeerrDetailsNullKeyFn : (Any?) -> Any? {
    /**
     * Returning null for every item means no key or content type is supplied.
     */
    override fun invoke(item: Any?): Any? = null
}
