package me.showmax.tv.data

import kotlinx.serialization.Serializable

/**
 * App configuration returned by the backend.
 */
@Serializable
data class AppConfig(
    val pages: Map<String, PageConfig> = emptyMap(),
    val hero: Map<String, List<String>> = emptyMap(),
    val logo: LogoInfo? = null,
    val update: UpdateInfo? = null,
    /** Home screen rows; null when the config has none. */
    val home_rows: List<HomeRow>? = null,
    /** Minimum supported version code; null when unset. */
    val min_version_code: Int? = null,
) {
    /**
     * Searches collections across all home rows in order and returns the first whose id matches;
     * null when rows are absent or nothing matches.
     */
    fun collection(id: String): CollectionSnap? =
        home_rows.orEmpty().flatMap { it.collections }.firstOrNull { it.id == id }
}
