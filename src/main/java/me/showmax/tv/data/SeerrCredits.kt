/*
 * Decoded cast and crew lists, both of SeerrPerson; a missing key gives an empty list.
 */
package me.showmax.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class SeerrCredits(
    val cast: List<SeerrPerson> = emptyList(),
    val crew: List<SeerrPerson> = emptyList(),
)
