package me.showmax.tv.data

import kotlinx.serialization.Serializable

/**
 * A movie or series from the request service (list entries and details share it); names as the
 * service sends them. Movies carry title/releaseDate/runtime, series name/firstAirDate/
 * episodeRunTime/seasons. [type] ("movie"/"tv") is set by the app for details, which carry no
 * mediaType.
 */
@Serializable
data class SeerrMedia(
    val id: Int = 0,
    val mediaType: String? = null,
    val type: String? = null,
    val title: String? = null,
    val name: String? = null,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val overview: String? = null,
    val tagline: String? = null,
    val releaseDate: String? = null,
    val firstAirDate: String? = null,
    val voteAverage: Double? = null,
    val runtime: Int? = null,
    val episodeRunTime: List<Int> = emptyList(),
    val genres: List<SeerrGenre> = emptyList(),
    val seasons: List<SeerrSeason> = emptyList(),
    val mediaInfo: SeerrMediaInfo? = null,
    val credits: SeerrCredits = SeerrCredits(),
    val releases: SeerrReleases = SeerrReleases(),
    val productionCompanies: List<SeerrNamed> = emptyList(),
    val networks: List<SeerrNamed> = emptyList(),
    val nextEpisodeToAir: SeerrEpisode? = null,
) {
    val isTv get() = (type ?: mediaType) == "tv"
    val displayTitle get() = title ?: name ?: ""
    val year get() = (releaseDate ?: firstAirDate)?.take(4)?.ifBlank { null }
    /** Request status: 1 unknown, 2 pending, 3 processing, 4 partly available, 5 available. */
    val availability get() = mediaInfo?.status ?: 1
    /** TMDB poster URL at the given size ("w500", ...). */
    fun poster(size: String): String? = posterPath?.let { "https://image.tmdb.org/t/p/$size$it" }
}
