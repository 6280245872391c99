/*
 * Serializable genre record; absent fields default to zero, empty name or empty backdrop list.
 */
package me.showmax.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class SeerrGenre(
    val id: Int = 0,
    val name: String = "",
    val backdrops: List<String> = emptyList(),
)
