/*
 * Decodes one country's release dates from JSON; a missing key gives an empty country code or an
 * empty list.
 */
package me.showmax.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeerrCountryReleases(
    @SerialName("iso_3166_1") val country: String = "",
    @SerialName("release_dates") val dates: List<SeerrReleaseDate> = emptyList(),
)
