package me.showmax.tv.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import me.showmax.tv.data.Emby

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
                route = "${if (type == "movie") "movies" else "tv"}/genre/${g.id}", false)
        })
}

// Loads every company concurrently; companies that come back null are skipped.
private fun CoroutineScope.companySection(
    emby: Emby, title: String, kind: String, ids: List<Int>,
) = async {
    // Tiles follow the order of ids, not the order in which the company fetches finish. One
    // company that throws, rather than returning null, fails the whole row.
    SeerrSection.Tiles(title,
        ids.map { id -> async { companyPage(emby, kind, id) } }
            .awaitAll().filterNotNull())
}

// All sections of the requests screen, started together and returned in this order.
suspend fun CoroutineScope.requestSections(
    deps: AppDeps, emby: Emby, l: String,
): List<SeerrSection> = awaitAll(
    mediaSection(emby, l, tr(deps, "الرائج", "Trending"), "trending"),
    mediaSection(emby, l, tr(deps, "أفلام شائعة", "Popular Movies"), "movies"),
    genreSection(emby, l, tr(deps, "تصنيفات الأفلام", "Movie Genres"), "movie"),
    mediaSection(emby, l, tr(deps, "أفلام قادمة", "Upcoming Movies"), "movies/upcoming"),
    companySection(emby, tr(deps, "الاستوديوهات", "Studios"), "studio", STUDIOS),
    mediaSection(emby, l, tr(deps, "مسلسلات شائعة", "Popular Series"), "tv"),
    genreSection(emby, l, tr(deps, "تصنيفات المسلسلات", "Series Genres"), "tv"),
    mediaSection(emby, l, tr(deps, "مسلسلات قادمة", "Upcoming Series"), "tv/upcoming"),
    companySection(emby, tr(deps, "الشبكات", "Networks"), "network", NETWORKS),
)
