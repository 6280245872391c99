package me.showmax.tv.ui

/** Default content type lambda that always yields null. */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Null for every item, so all cells share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
