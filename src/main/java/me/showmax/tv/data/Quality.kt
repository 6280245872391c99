/*
 * Pairs a nullable resolution string with a nullable HDR string, compared by value.
 */
package me.showmax.tv.data

data class Quality(
    val resolution: String?,
    val hdr: String?,
)
