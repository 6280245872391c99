/*
 * Builds one filtered tab's page by first resolving the item type and library filter parameters.
 * It then starts six fetches as async children of the caller's scope and awaits them in display
 * order. If no library resolves, it returns an empty page and sends no other queries.
 */
package me.showmax.tv.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Rows one tab shows, in display order: hero, then Top 10 and Trending,
// then Recently Added / Recently Released / per-genre rails. All rows are fetched in parallel.
internal suspend fun CoroutineScope.loadTabContent(
    c: Catalog, tab: SubTab, kind: String, cfg: AppConfig,
): PageContent {
    // A non-blank item_type overrides the kind. An unknown kind queries both types as
    // "Movie,Series".
    val type = tab.item_type?.takeIf { it.isNotBlank() } ?: when (kind) {
        "series" -> "Series"; "movies" -> "Movie"; else -> "Movie,Series"
    }
    val p = c.filterParams(kind, tab) ?: return PageContent(emptyList(), emptyList())
    // Tab-specific hero ids under "kind.key" win when not empty. Otherwise the page-wide list for
    // the kind is used.
    val heroIds = cfg.hero["$kind.${tab.key}"]?.ifEmpty { null } ?: cfg.hero[kind] ?: emptyList()

    val heroD = async { c.tabHero(heroIds, p, type) }
    // Top 10 is shown when show_top10 is set, and by default only on the english tab. It also
    // requires a single type, so a mixed "Movie,Series" tab gets an empty list.
    val topD = async { c.tabTop((tab.show_top10 ?: (tab.key == "english")) && type in setOf("Movie", "Series"), cfg, kind, type) }
    val trendD = async { if ((tab.show_trending ?: false) && type in setOf("Movie", "Series")) c.trending(cfg, kind, type) else emptyList() }
    val addedD = async { c.tabAddedItems(p, type) }
    val relD = async { c.tabReleased(p, type) }
    val genreD = async { c.tabGenreRows(this, tab, p, type) }

    val hero = heroD.await()
    // Any type other than "Movie", including the mixed one, gets the series title.
    val top = Row(c.t(if (type == "Movie") "أفضل 10 أفلام" else "أفضل 10 مسلسلات", if (type == "Movie") "Top 10 Movies" else "Top 10 Series"), topD.await(), RowStyle.Ranked)
    val trending = c.trendingRow(type, trendD.await())
    val added = Row(c.t("أضيف حديثاً", "Recently Added"), addedD.await())
    val released = Row(c.t("أحدث الإصدارات", "Recently Released"), relD.await())
    val genreRows = genreD.await()
    // The Top 10 and Trending rows are always included, even when their item lists are empty.
    return PageContent(hero, listOf(top, trending, added, released) + genreRows)
}
