package me.showmax.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial names match the serialized keys exactly; only Name is required non-null, defaulting to
 * empty.
 */
@Serializable
data class Program(
    @SerialName("Id") val id: String? = null,
    @SerialName("Name") val name: String = "",
    @SerialName("EpisodeTitle") val episodeTitle: String? = null,
    @SerialName("StartDate") val startDate: String? = null,
    @SerialName("EndDate") val endDate: String? = null,
)
