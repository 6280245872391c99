package me.showmax.tv.ui

/** Default item key/content type lambda that always yields null. */
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * A null key lets LazyGrid fall back to position-based keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
