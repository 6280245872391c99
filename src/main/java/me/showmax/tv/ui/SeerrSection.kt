package me.showmax.tv.ui

import me.showmax.tv.data.SeerrMedia

/** A titled section: either media items or tiles. */
sealed interface SeerrSection {
    /**
     * Each section shows this title whatever kind of content it holds.
     */
    val title: String
    /** [items] are the section's media; [morePath] is an optional path to more of them. */
    data class Media(
        override val title: String,
        val items: List<SeerrMedia>,
        val morePath: String?,
    ) : SeerrSection
    /**
     * Each tile carries its own path, so this section has no path to more of them.
     */
    data class Tiles(override val title: String, val tiles: List<SeerrTile>) : SeerrSection
}
