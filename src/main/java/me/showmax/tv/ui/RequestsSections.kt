package me.showmax.tv.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import me.showmax.tv.data.Emby

/** TMDB ids of the studios and networks whose tiles the requests screen shows, in this order. */
val STUDIOS = listOf(2, 3, 33, 174, 420)
val NETWORKS = listOf(213, 49, 2739, 1024)

/** One page of the Seerr discover list [kind] ("trending", "movies", "tv/upcoming", ...). */
private suspend fun mediaPage(emby: Emby, kind: String, l: String, page: Int) =
    emby.seerrDiscover(kind, l, page).results

/**
 * The tile of one studio or network ([kind] "studio"/"network"): its logo, opening its titles
 * under "[kind]/[id]"; null for a company the service doesn't name.
 */
private suspend fun companyTile(emby: Emby, kind: String, id: Int): SeerrTile? {
    val c = emby.seerrCompany(kind, id)
    if (c.name.isBlank()) return null
    return SeerrTile(c.name, tmdb(c.logoPath, "w500"), "$kind/$id", c.logoPath != null)
}

// Loads the first two pages of a media list concurrently, drops person hits
// so a row is only titles, and dedupes the merged pages by id.
private fun CoroutineScope.mediaSection(
    emby: Emby, l: String, title: String, kind: String,
) = async {
    // Page fetches run in parallel, but awaitAll keeps page 1 before page 2, so distinctBy keeps
    // the page-1 copy of an id seen on both pages. If any page throws, awaitAll rethrows and the
    // whole section fails.
    val media = (1..2)
        .map { p -> async { mediaPage(emby, kind, l, p) } }
        .awaitAll().flatten()
        .filter { it.mediaType != "person" }
        .distinctBy { it.id }
    // The kind string is passed on with the section unchanged.
    SeerrSection.Media(title, media, kind)
}

// A failed genre lookup yields an empty row instead of failing the screen.
private fun CoroutineScope.genreSection(
    emby: Emby, l: String, title: String, type: String,
) = async {
    // runCatching also catches CancellationException, so a cancelled lookup still returns an empty
    // row here.
    SeerrSection.Tiles(title,
        runCatching { emby.seerrGenres(type, l) }.getOrDefault(emptyList()).map { g ->
            // Route prefix: movie → "movies", anything else → "tv".
            SeerrTile(g.name, tmdb(g.backdrops.firstOrNull(), "w780"),
                path = "${if (type == "movie") "movies" else "tv"}/genre/${g.id}", false)
        })
}

// Loads every company concurrently; companies that come back null are skipped.
private fun CoroutineScope.companySection(
    emby: Emby, title: String, kind: String, ids: List<Int>,
) = async {
    // Tiles follow the order of ids, not the order in which the company fetches finish. One
    // company that throws, rather than returning null, fails the whole row.
    SeerrSection.Tiles(title,
        ids.map { id -> async { companyTile(emby, kind, id) } }
            .awaitAll().filterNotNull())
}

// All sections of the requests screen, started together and returned in this order.
suspend fun CoroutineScope.requestSections(
    deps: AppDeps, emby: Emby, l: String,
): List<SeerrSection> = awaitAll(
    mediaSection(emby, l, localized(deps, "الرائج", "Trending"), "trending"),
    mediaSection(emby, l, localized(deps, "أفلام شائعة", "Popular Movies"), "movies"),
    genreSection(emby, l, localized(deps, "تصنيفات الأفلام", "Movie Genres"), "movie"),
    mediaSection(emby, l, localized(deps, "أفلام قادمة", "Upcoming Movies"), "movies/upcoming"),
    companySection(emby, localized(deps, "الاستوديوهات", "Studios"), "studio", STUDIOS),
    mediaSection(emby, l, localized(deps, "مسلسلات شائعة", "Popular Series"), "tv"),
    genreSection(emby, l, localized(deps, "تصنيفات المسلسلات", "Series Genres"), "tv"),
    mediaSection(emby, l, localized(deps, "مسلسلات قادمة", "Upcoming Series"), "tv/upcoming"),
    companySection(emby, localized(deps, "الشبكات", "Networks"), "network", NETWORKS),
)
