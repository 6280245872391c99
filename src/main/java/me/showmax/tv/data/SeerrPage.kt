/*
 * Serializable page of SeerrMedia results; absent fields default to page 1 of 1 with no results.
 */
package me.showmax.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class SeerrPage(val page: Int = 1, val totalPages: Int = 1, val results: List<SeerrMedia> = emptyList())
