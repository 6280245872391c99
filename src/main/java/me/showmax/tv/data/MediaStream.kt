/*
 * Describes one stream entry decoded from JSON whose keys are PascalCase, mapping each key to a
 * Kotlin property through SerialName.
 */
package me.showmax.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts objects missing any key; absent details become
 * null.
 */
@Serializable
data class MediaStream(
    @SerialName("Type") val type: String = "",
    @SerialName("Index") val index: Int = 0,
    @SerialName("Codec") val codec: String? = null,
    @SerialName("Width") val width: Int? = null,
    @SerialName("Height") val height: Int? = null,
    @SerialName("VideoRange") val videoRange: String? = null,
    @SerialName("DisplayTitle") val displayTitle: String? = null,
    @SerialName("Language") val language: String? = null,
    @SerialName("IsExternal") val isExternal: Boolean = false,
    @SerialName("Channels") val channels: Int? = null,
)
