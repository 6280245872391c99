/*
 * Serializable record of an id, name and optional logo path; absent fields decode to 0, empty and
 * null.
 */
package me.showmax.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class SeerrNamed(val id: Int = 0, val name: String = "", val logoPath: String? = null)
