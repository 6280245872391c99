/*
 * Serializable logo record pairing a url string with a version string.
 */
package me.showmax.tv.data

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either key is missing.
 */
@Serializable
data class LogoInfo(
    val url: String,
    val version: String
)
