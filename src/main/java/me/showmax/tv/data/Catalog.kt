/*
 * Assembles page content (hero slides plus titled rows of items) for the home page, the per-type
 * featured pages and filtered tabs by running Emby item queries. Each page builder opens a
 * coroutineScope, starts its row queries with async and then awaits them in display order. Nearly
 * every query is wrapped in runCatching and falls back to an empty list, so a failed fetch gives
 * an empty row rather than a failed page. The library view list is fetched once and cached for
 * later library guesses. The t helper picks Arabic or English labels from the ar flag.
 */
package me.showmax.tv.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

const val ROW_PREVIEW = 10

/**
 * Builds the home, featured and pillar-tab pages from the Emby library. Row fetches run
 * concurrently via coroutineScope+async.
 */
class Catalog(internal val emby: Emby, internal val ar: Boolean) {

    /** Pick the label for the current language. */
    internal fun t(arText: String, enText: String): String = if (ar) arText else enText

    /**
     * Cached library views: null until the first views() call and never cleared here, so this
     * instance keeps the first list it fetched.
     */
    private var views: List<Item>? = null

    companion object {
        const val ALL = "all"
        const val FEATURED = "featured"
        /**
         * Fallback Top 10 collection ids by page key. Only "movies" and "series" have one, so any
         * other key without a configured collection gets an empty Top 10.
         */
        private val DEFAULT_TOP10 = mapOf("movies" to "217083", "series" to "217087")
        /**
         * Row order the home page uses when the config has no home_rows.
         */
        internal val DEFAULT_HOME = listOf("resume", "mylist", "nextup", "top10_movies", "top10_series",
            "latest_movies", "latest_series", "all_libraries").map { HomeRow(it) }

        /**
         * Only the first Video stream counts. Either dimension can raise the tier: 1920x800 is FHD
         * because the width passes 1800, and 3840x1600 is 4K. Missing sizes become 0, which gives
         * a null resolution, and no video stream gives Quality(null, null).
         */
        fun qualityOf(streams: List<MediaStream>): Quality {
            val video = streams.firstOrNull { it.type == "Video" } ?: return Quality(null, null)
            val w = video.width ?: 0
            val h = video.height ?: 0
            val res = when {
                w >= 3200 || h >= 2000 -> "4K"
                w >= 1800 || h >= 1000 -> "FHD"
                w >= 1200 || h >= 700 -> "HD"
                w > 0 -> "SD"
                else -> null
            }
            // The checks run in order: Dolby markers come first, and "hdr10+" is tested before
            // plain "hdr", which it also contains. For example, "HDR10+" lowercases to "hdr10+"
            // and maps to HDR10+.
            val range = (video.videoRange ?: "").lowercase()
            val hdr = when {
                "dolby" in range || "dovi" in range -> "Dolby Vision"
                "hdr10+" in range -> "HDR10+"
                "hdr" in range || "hlg" in range -> "HDR"
                else -> null
            }
            return Quality(res, hdr)
        }
    }

    /**
     * Returns the cached list, or fetches it from Emby and stores it on first use.
     */
    suspend fun views(): List<Item> = views ?: emby.views().also { views = it }

    /**
     * Each configured row spec runs as its own async job, and awaitAll keeps the config order.
     * flatten is needed because all_libraries yields one row per library. The hero uses the
     * configured ids, with trending movies as the fallback.
     */
    suspend fun home(config: AppConfig): PageContent = coroutineScope {
        val rows = (config.home_rows ?: DEFAULT_HOME).map { spec ->
            async { homeRows(config, spec).map { titled(it) { arTitle, enTitle -> t(arTitle, enTitle) } } }
        }.awaitAll().flatten()
        PageContent(heroSlides(AppState.heroSlideIds(config, null)) { trending(config, "movies", "Movie") }, rows)
    }

    /** Apply the selected-language title to a row and to its "See more" destination. */
    internal fun titled(row: Row, custom: (String, String) -> String): Row {
        val title = custom(row.title, row.title)
        // The "See more" destination takes the same title as the row, so the full list's header
        // matches.
        return row.copy(title = title, more = row.more?.copy(title = title))
    }

    /**
     * Unknown spec types add no rows. Dashboard rows (resume, mylist, nextup) use the spec type
     * itself as the title. all_libraries starts one latest-items query per view in parallel.
     */
    private suspend fun homeRows(config: AppConfig, spec: HomeRow): List<Row> = coroutineScope {
        when (spec.type) {
            "top10_movies" -> listOf(Row(t("توب 10 أفلام", "Top 10 Movies"), top10(config, "movies", "Movie"), RowStyle.Ranked))
            "top10_series" -> listOf(Row(t("توب 10 مسلسلات", "Top 10 Series"), top10(config, "series", "Series"), RowStyle.Ranked))
            "trending_movies" -> listOf(trendingRow("Movie", trending(config, "movies", "Movie", 11)))
            "trending_series" -> listOf(trendingRow("Series", trending(config, "series", "Series", 11)))
            "recently_movies" -> listOf(releasedRow("Movie", recentlyReleased(emptyMap(), "Movie", 35)))
            "recently_series" -> listOf(releasedRow("Series", recentlyReleased(emptyMap(), "Series", 35)))
            "latest_movies" -> listOf(Row(t("أحدث الأفلام", "Latest Movies"), query(emptyMap(), "Movie", "DateCreated", 20)))
            "latest_series" -> listOf(Row(t("أحدث المسلسلات", "Latest Series"), query(emptyMap(), "Series", "DateCreated", 20)))
            "resume", "mylist", "nextup" -> listOf(Row(spec.type, emby.dashboard(spec.type)))
            "all_libraries" -> views().map { lib -> async { Row(lib.name, latest(lib.id, null, 20)) } }.awaitAll()
            else -> emptyList()
        }
    }

    // ---- FEATURED ---------------------------------------------------------

    suspend fun featured(config: AppConfig, pageKey: String, tabs: List<SubTab>): PageContent = coroutineScope {
        // Fire every Emby fetch at once and await them together.
        val type = if (pageKey == "series") "Series" else "Movie"
        // All fetches start before any await, so the Top 10, trending, released and tab queries
        // overlap.
        val top = async { top10(config, pageKey, type) }
        val trend = async { trending(config, pageKey, type) }
        val released = async { recentlyReleased(emptyMap(), type, 35) }
        // Sub-tabs keyed "featured" are skipped. A tab with no resolvable library yields null, and
        // filterNotNull drops it below.
        val tabRows = tabs.filter { it.key != FEATURED }.map { sub ->
            async { filterParams(pageKey, sub)?.let { params -> Row(t(sub.title_ar, sub.title_en), query(params, type, "DateCreated", 20)) } }
        }
        val rowsList = mutableListOf<Row>()
        // Fixed order: Top 10, Trending, Recently Released, then the sub-tab rows in the order the
        // tabs were given.
        rowsList += Row(t("توب 10", "Top 10"), top.await(), RowStyle.Ranked)
        rowsList += trendingRow(type, trend.await())
        rowsList += releasedRow(type, released.await())
        rowsList += tabRows.awaitAll().filterNotNull()
        // The hero fallback reuses the trending deferred, so no second trending request is sent.
        PageContent(heroSlides(AppState.heroSlideIds(config, pageKey)) { trend.await() }, rowsList)
    }

    // Top 10: the configured collection folder first, then the tag fallback.
    internal suspend fun top10(config: AppConfig, pageKey: String, type: String): List<Item> {
        // Uses the configured collection, then the default one. With neither, it returns empty
        // without trying the tag search.
        val collection = config.pages[pageKey]?.top10_collection ?: DEFAULT_TOP10[pageKey] ?: return emptyList()
        // The return inside runCatching leaves top10 directly. A thrown error or an empty result
        // falls through to the tag search.
        runCatching {
            val ranked = emby.items(mapOf("ParentId" to collection, "Recursive" to "false", "IncludeItemTypes" to type, "Limit" to "10"))
            if (ranked.isNotEmpty()) return ranked
        }
        val tag = if (type == "Series") "Top 10 Series SHOWMAX" else "Top 10 SHOWMAX"
        return runCatching { emby.items(mapOf("Tags" to tag, "IncludeItemTypes" to type, "Limit" to "10")) }.getOrDefault(emptyList())
    }

    internal fun releasedRow(type: String, items: List<Item>): Row {
        val t = t(if (type == "Movie") "أفلام صدرت حديثاً" else "مسلسلات صدرت حديثاً", if (type == "Movie") "Recently Released Movies" else "Recently Released Series")
        return Row(t, items, more = MoreQuery(t, "released", type))
    }
    /**
     * Current date as yyyy-MM-dd in the device's default time zone. It is used as MaxPremiereDate
     * so that titles premiering after today are excluded.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    // Newest by premiere date, limited to titles already released by today.
    internal suspend fun recentlyReleased(base: Map<String, String>, type: String, limit: Int): List<Item> =
        runCatching { emby.items(base + mapOf("IncludeItemTypes" to type, "SortBy" to "PremiereDate,ProductionYear,SortName", "SortOrder" to "Descending", "MaxPremiereDate" to today(), "Limit" to limit.toString())) }.getOrDefault(emptyList())

    internal fun trendingRow(type: String, items: List<Item>): Row {
        val t = t(if (type == "Movie") "أفلام رائجة" else "مسلسلات رائجة", if (type == "Movie") "Trending Movies" else "Trending Series")
        return Row(t, items, more = MoreQuery(t, "trending", type))
    }

    // Trending = members of the page's trending tag (or the per-type default tag), newest first.
    internal suspend fun trending(config: AppConfig, pageKey: String, type: String, limit: Int = 11): List<Item> {
        // A blank configured tag counts as missing and falls back to the per-type default tag.
        val tag = config.pages[pageKey]?.trending_tag?.ifBlank { null } ?: if (type == "Series") "Trending Series" else "Trending Movies"
        return runCatching { emby.items(mapOf("Tags" to tag, "IncludeItemTypes" to type, "Limit" to limit.toString(),
            "SortBy" to "PremiereDate,ProductionYear", "SortOrder" to "Descending")) }.getOrDefault(emptyList())
    }

    /**
     * Loads the full "See more" list. Any kind other than "trending" gets the released list, and
     * any type other than "Series" maps to the movies page.
     */
    suspend fun full(config: AppConfig, q: MoreQuery): List<Item> {
        val pageKey = if (q.type == "Series") "series" else "movies"
        if (q.kind == "trending") return trending(config, pageKey, q.type, 300)
        return recentlyReleased(emptyMap(), q.type, 200)
    }

    // ---- pillar TAB ---------------------------------------------------------

    suspend fun tab(config: AppConfig, pageKey: String, tab: SubTab): PageContent = coroutineScope {
        // The featured tab reuses featured() with no sub-tabs, so it shows only the three fixed
        // rows.
        if (tab.key == FEATURED) return@coroutineScope featured(config, pageKey, emptyList())
        // No library for the tab means an empty page with no hero.
        val params = filterParams(pageKey, tab)
            ?: return@coroutineScope PageContent(emptyList(), emptyList())
        // Movies and series are fetched in parallel, each sorted by SortName descending, with up
        // to 200 items.
        val movies = async { query(params, "Movie", "SortName", 200) }
        val series = async { query(params, "Series", "SortName", 200) }
        PageContent(emptyList(), listOf(
            Row(t("أفلام", "Movies"), movies.await()),
            Row(t("مسلسلات", "Series"), series.await()),
        ))
    }

    /**
     * On a duplicate key the right-hand map wins, so base cannot override the type, sort or limit.
     */
    internal suspend fun query(base: Map<String, String>, type: String, sortBy: String, limit: Int): List<Item> =
        runCatching { emby.items(base + mapOf("IncludeItemTypes" to type, "SortBy" to sortBy, "SortOrder" to "Descending", "Limit" to limit.toString())) }.getOrDefault(emptyList())

    internal suspend fun latest(parentId: String?, types: String?, limit: Int): List<Item> =
        runCatching { emby.items(mapOf("ParentId" to parentId, "IncludeItemTypes" to (types ?: "Movie,Series"), "SortBy" to "DateCreated", "SortOrder" to "Descending", "Limit" to limit.toString())) }.getOrDefault(emptyList())

    // null when no library can be found for the tab.
    internal suspend fun filterParams(pageKey: String, tab: SubTab): Map<String, String>? {
        // "all" yields no ParentId, so its queries are not limited to one library.
        if (tab.key == ALL) return emptyMap()
        // An explicit library_id takes priority over the name-based guess.
        val parent = tab.library_id ?: guessLibrary(pageKey, tab.key)?.id ?: return null
        // For "folder", filter_value itself becomes the ParentId, falling back to the library when
        // it is empty. Unknown filter types narrow by library only.
        return when (tab.filter_type) {
            "genre" -> mapOf("ParentId" to parent, "Genres" to tab.filter_value)
            "tag" -> mapOf("ParentId" to parent, "Tags" to tab.filter_value)
            "folder" -> mapOf("ParentId" to tab.filter_value.ifEmpty { parent })
            else -> mapOf("ParentId" to parent)
        }
    }

    private suspend fun guessLibrary(pageKey: String, key: String): Item? {
        // Kids keys ignore pageKey and search every view for a kids name in English or Arabic.
        if (key.startsWith("kids")) return views().firstOrNull { it.name.lowercase().contains("kid") || it.name.contains("أطفال") }
        val wantType = if (pageKey == "series") "tvshows" else "movies"
        // Views with no collectionType stay candidates for both movies and series.
        val libs = views().filter { it.collectionType == wantType || it.collectionType == null }
        return when (key) {
            "english" -> libs.firstOrNull { it.name.lowercase() in setOf("movies", "tv shows", "series") }
            "arabic" -> libs.firstOrNull { "arab" in it.name.lowercase() }
            "theater" -> libs.firstOrNull { "theat" in it.name.lowercase() }
            "korean" -> libs.firstOrNull { "korea" in it.name.lowercase() }
            "anime" -> libs.firstOrNull { "anime" in it.name.lowercase() }
            else -> null
        }
    }

    // ---- HERO ---------------------------------------------------------------

    internal suspend fun heroSlides(ids: List<String>, fallback: suspend () -> List<Item>): List<HeroSlide> = coroutineScope {
        // Any error from the id lookup is treated as no items, which sends control to the
        // fallback.
        var items = try { emby.itemsByIds(ids) } catch (_: Throwable) { emptyList() }
        // Only fallback items that have a backdrop can become hero slides.
        if (items.isEmpty()) {
            // Only fallback items that have a backdrop URL can become slides.
            items = fallback().filter { emby.backdropUrl(it) != null }
        }
        // Quality is looked up for each slide in parallel.
        items.map { async { HeroSlide(it, quality(it)) } }.awaitAll()
    }

    // ---- quality badge --------------------------------------------------------

    internal suspend fun quality(item: Item): Quality {
        // For a series, the full item of its first episode supplies the streams. Any failure gives
        // null, which leads to qualityOf(empty) and so Quality(null, null).
        val full = runCatching {
            if (item.isSeries) emby.episodes(item.id, limit = 1).firstOrNull()?.let { emby.item(it.id) }
            else emby.item(item.id)
        }.getOrNull()
        // Uses the first media source's streams first, then the item's own streams.
        return qualityOf(full?.mediaSources?.firstOrNull()?.mediaStreams ?: full?.mediaStreams ?: emptyList())
    }
}
