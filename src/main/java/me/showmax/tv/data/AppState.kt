package me.showmax.tv.data

/** Reads of the app config shared by the pages. */
object AppState {
    /**
     * Hero item ids for the home page (pageKey null) or a page's featured tab; the featured list
     * falls back to the page's own list when missing or empty.
     */
    fun heroSlideIds(config: AppConfig, pageKey: String?): List<String> =
        if (pageKey == null) config.hero["home"].orEmpty()
        else config.hero["$pageKey.featured"].orEmpty().ifEmpty { config.hero[pageKey].orEmpty() }
}
