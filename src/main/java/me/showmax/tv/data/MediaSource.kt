package me.showmax.tv.data

import kotlinx.serialization.Serializable

/**
 * Only Id is required; the rest default, so payloads that omit those keys still decode.
 */
@Serializable
data class MediaSource(
    val Id: String,
    val Container: String? = null,
    val MediaStreams: List<MediaStream> = emptyList(),
    val LiveStreamId: String? = null,
    val SupportsDirectStream: Boolean = false,
    val TranscodingUrl: String? = null
)
