/*
 * Decodes a media status and optional Jellyfin id; absent keys default to 1 and null.
 */
package me.showmax.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class SeerrMediaInfo(
    val status: Int = 1,
    val jellyfinMediaId: String? = null,
)
