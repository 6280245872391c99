/*
 * Holds one media source decoded from JSON via kotlinx.serialization, mapping capitalized keys to
 * properties.
 */
package me.showmax.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only Id is required; a missing MediaStreams decodes as an empty list, a missing
 * SupportsDirectStream as false, and the other keys as null.
 */
@Serializable
data class MediaSource(
    @SerialName("Id") val id: String,
    @SerialName("Container") val container: String? = null,
    @SerialName("MediaStreams") val mediaStreams: List<MediaStream> = emptyList(),
    @SerialName("LiveStreamId") val liveStreamId: String? = null,
    @SerialName("SupportsDirectStream") val supportsDirectStream: Boolean = false,
    @SerialName("TranscodingUrl") val transcodingUrl: String? = null
)
