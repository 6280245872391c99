/*
 * Holds one serializable person; every field has a default, so keys missing from the input still
 * decode.
 */
package me.showmax.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class SeerrPerson(
    val id: Int = 0,
    val name: String = "",
    val character: String? = null,
    val job: String? = null,
    val profilePath: String? = null,
)
