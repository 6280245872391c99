/*
 * Serializable episode record; fields missing from the input decode as null or zero.
 */
package me.showmax.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class SeerrEpisode(
    val airDate: String? = null,
    val episodeNumber: Int = 0,
    val seasonNumber: Int = 0,
    val name: String? = null,
)
