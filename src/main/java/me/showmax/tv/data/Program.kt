package me.showmax.tv.data

import kotlinx.serialization.Serializable

/**
 * Property names match the serialized keys exactly; only Name is required non-null, defaulting to
 * empty.
 */
@Serializable
data class Program(
    val Id: String? = null,
    val Name: String = "",
    val EpisodeTitle: String? = null,
    val StartDate: String? = null,
    val EndDate: String? = null,
)
