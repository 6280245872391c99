/*
 * Decodes one release entry: a missing type becomes 0, and the JSON key release_date fills
 * releaseDate, or null if absent.
 */
package me.showmax.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeerrReleaseDate(
    val type: Int = 0,
    @SerialName("release_date") val releaseDate: String? = null,
)
