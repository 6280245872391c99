package me.showmax.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An Emby item (movie, series, season, episode, channel, collection, library view). Properties
 * are camel-case; @SerialName keeps the server's PascalCase JSON names. Everything but Id has a
 * default, so items with only a few fields (e.g. from the Views or Genres lists) still decode.
 */
@Serializable
data class Item(
    @SerialName("Id") val id: String,
    @SerialName("Name") val name: String = "",
    /** Emby's item type: "Movie", "Series", "Season", "Episode", "TvChannel", "BoxSet", ... */
    @SerialName("Type") val type: String = "",
    @SerialName("Overview") val overview: String? = null,
    @SerialName("CollectionType") val collectionType: String? = null,
    @SerialName("ImageTags") val imageTags: Map<String, String> = emptyMap(),
    @SerialName("BackdropImageTags") val backdropImageTags: List<String> = emptyList(),
    @SerialName("ParentBackdropItemId") val parentBackdropItemId: String? = null,
    @SerialName("ParentBackdropImageTags") val parentBackdropImageTags: List<String> = emptyList(),
    @SerialName("ParentLogoItemId") val parentLogoItemId: String? = null,
    @SerialName("ParentLogoImageTag") val parentLogoImageTag: String? = null,
    @SerialName("SeriesId") val seriesId: String? = null,
    @SerialName("SeriesName") val seriesName: String? = null,
    @SerialName("SeasonId") val seasonId: String? = null,
    @SerialName("IndexNumber") val indexNumber: Int? = null,
    @SerialName("ParentIndexNumber") val parentIndexNumber: Int? = null,
    @SerialName("ProductionYear") val productionYear: Int? = null,
    @SerialName("CommunityRating") val communityRating: Float? = null,
    @SerialName("OfficialRating") val officialRating: String? = null,
    @SerialName("RunTimeTicks") val runTimeTicks: Long? = null,
    /** Seasons of a series. */
    @SerialName("ChildCount") val childCount: Int? = null,
    @SerialName("Genres") val genres: List<String> = emptyList(),
    @SerialName("People") val people: List<ItemPerson> = emptyList(),
    @SerialName("Shares") val shares: String? = null,
    @SerialName("UserData") val userData: UserData? = null,
    @SerialName("MediaSources") val mediaSources: List<MediaSource> = emptyList(),
    @SerialName("MediaStreams") val mediaStreams: List<MediaStream> = emptyList(),
    /** Channel number of a live TV channel. */
    @SerialName("Number") val number: String? = null,
    @SerialName("CurrentProgram") val currentProgram: Program? = null,
) {
    val isEpisode get() = type == "Episode"
    val isChannel get() = type == "TvChannel"
    val isCollection get() = type == "BoxSet"
    val isSeries get() = type == "Series"
    val directors get() = people.filter { it.type == "Director" }.map { it.name }
    val actors get() = people.filter { it.type == "Actor" }.map { it.name }
}
