/*
 * Serializable quota state; missing fields decode to null, except used (zero) and restricted
 * (false).
 */
package me.showmax.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class QuotaPart(
    val days: Int? = null,
    val limit: Int? = null,
    val used: Int = 0,
    val remaining: Int? = null,
    val restricted: Boolean = false,
)
