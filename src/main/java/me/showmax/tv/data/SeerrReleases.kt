/*
 * Decodes a results list of SeerrCountryReleases, which stays empty when the key is absent.
 */
package me.showmax.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class SeerrReleases(
    val results: List<SeerrCountryReleases> = emptyList(),
)
