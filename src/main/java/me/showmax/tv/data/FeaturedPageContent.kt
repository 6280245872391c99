package me.showmax.tv.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// A featured page (Series/Movies): hero, Top 10, trending, recently released
// and one row per sub-tab, all loaded concurrently.
internal suspend fun Catalog.featuredPageContent(
    config: AppConfig,
    pageKey: String,
    tabs: List<SubTab>,
): PageContent = coroutineScope {
    // Any page key other than "series" is treated as movies, so an unknown key loads Movie
    // content.
    val kind = if (pageKey == "series") "Series" else "Movie"

    // Falls back to the plain page key when the ".featured" list is missing or empty.
    val heroIds = (config.hero["$pageKey.featured"] ?: emptyList()).ifEmpty { config.hero[pageKey] ?: emptyList() }
    val heroDeferred = async { heroSlidesFor(heroIds, kind) }

    val topDeferred = async { top10For(config, pageKey, kind) }
    val trendDeferred = async { trendingFor(config, pageKey, kind) }
    val releasedDeferred = async { recentlyReleasedFor(kind) }
    // One async per sub-tab, so the number of concurrent loads grows with the tab list.
    val tabDeferreds = tabs.map { tab ->
        async { newInTabRow(pageKey, tab, kind) }
    }

    val hero = heroDeferred.await()
    val topTitle = t(
        if (kind == "Movie") "أفضل 10 أفلام" else "أفضل 10 مسلسلات",
        if (kind == "Movie") "Top 10 Movies" else "Top 10 Series",
    )
    // Row order is fixed here regardless of which load finishes first: Top 10, trending, released,
    // then sub-tabs in tab order.
    val rows =
        listOf(Row(topTitle, topDeferred.await(), RowStyle.Ranked)) +
                trendingRow(kind, trendDeferred.await()) +
                releasedRow(kind, releasedDeferred.await()) +
                tabDeferreds.awaitAll().filterNotNull()
    PageContent(hero = hero, rows = rows)
}
