package me.showmax.tv.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when a stream omits any key; absent optional
 * values stay null.
 */
@Serializable
data class MediaStream(
    val Type: String = "",
    val Index: Int = 0,
    val Codec: String? = null,
    val Width: Int? = null,
    val Height: Int? = null,
    val VideoRange: String? = null,
    val DisplayTitle: String? = null,
    val Language: String? = null,
    val IsExternal: Boolean = false,
    val Channels: Int? = null,
)
