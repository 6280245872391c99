package me.showmax.tv.data

import kotlinx.serialization.Serializable

/**
 * Property names serve as JSON keys; absent keys decode as empty or null.
 */
@Serializable
data class PlaybackInfo(
    val MediaSources: List<MediaSource> = emptyList(),
    val PlaySessionId: String? = null,
)
