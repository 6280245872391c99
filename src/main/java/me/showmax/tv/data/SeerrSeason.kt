/*
 * Decodes one season: only seasonNumber is required, and the other fields fall back to their
 * defaults.
 */
package me.showmax.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class SeerrSeason(
    val seasonNumber: Int,
    val name: String = "",
    val episodeCount: Int = 0,
    val airDate: String? = null,
)
