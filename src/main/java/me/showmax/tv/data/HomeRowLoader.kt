/*
 * Turns one configured home row into zero or more rendered rows by branching on its type and
 * calling the matching catalog loader. Each branch builds its title through title, from the spec's
 * own title for the current language or from a default Arabic and English pair, and some branches
 * also set a row style. Loaders wrapped in safe yield an empty row on failure, while unwrapped
 * ones let the exception escape load. The all_libraries branch starts one async job per matching
 * library on the given scope and awaits them all, so that scope must stay active until load
 * returns.
 */
package me.showmax.tv.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive

/**
 * Resolves one home-row spec into the rows it renders. Unknown row types produce no rows.
 */
class HomeRowLoader(private val spec: HomeRow, private val catalog: Catalog, private val config: AppConfig) {

    /**
     * Most branches return exactly one row, all_libraries returns one row per movies or tvshows
     * library (possibly none), and unmatched types return an empty list.
     */
    suspend fun load(scope: CoroutineScope): List<Row> {
        // Loads a row's items, falling back to an empty list on failure unless the scope was cancelled.
        val safe: suspend (suspend () -> List<Item>) -> List<Item> = { block ->
            runCatching { block() }.getOrElse {
                // runCatching also catches CancellationException, so this rethrows it when the
                // scope is cancelled instead of turning cancellation into an empty row.
                scope.ensureActive()
                // Any other failure still emits the row with its title, just with no items.
                emptyList()
            }
        }
        // Types are matched exactly and case-sensitively, so "Resume" falls to else; failures in
        // the unwrapped latest, trending, released, top10 and homeRowNewIn calls fail the whole
        // load.
        return when (spec.type) {
            "resume" -> listOf(Row(title(catalog, spec, "\u0645\u062a\u0627\u0628\u0639\u0629 \u0627\u0644\u0645\u0634\u0627\u0647\u062f\u0629", "Continue Watching"), safe { catalog.homeRowResume() }, RowStyle.Landscape))
            "latest_movies" -> listOf(Row(title(catalog, spec, "\u0623\u062d\u062f\u062b \u0627\u0644\u0623\u0641\u0644\u0627\u0645", "Latest Movies"), catalog.latest(null, "Movie", 24)))
            "latest_series" -> listOf(Row(title(catalog, spec, "\u0623\u062d\u062f\u062b \u0627\u0644\u0645\u0633\u0644\u0633\u0644\u0627\u062a", "Latest Series"), catalog.latest(null, "Series", 24)))
            "trending_movies" -> listOf(catalog.titled(catalog.trendingRow("Movie", catalog.trending(config, "movies", "Movie"))) { ar, en -> title(catalog, spec, ar, en) })
            "trending_series" -> listOf(catalog.titled(catalog.trendingRow("Series", catalog.trending(config, "series", "Series"))) { ar, en -> title(catalog, spec, ar, en) })
            "released_movies" -> listOf(catalog.titled(catalog.releasedRow("Movie", catalog.recentlyReleased(emptyMap(), "Movie", 11))) { ar, en -> title(catalog, spec, ar, en) })
            "released_series" -> listOf(catalog.titled(catalog.releasedRow("Series", catalog.recentlyReleased(emptyMap(), "Series", 11))) { ar, en -> title(catalog, spec, ar, en) })
            "top10_movies" -> listOf(Row(title(catalog, spec, "\u0623\u0641\u0636\u0644 10 \u0623\u0641\u0644\u0627\u0645", "Top 10 Movies"), catalog.top10(config, "movies", "Movie"), RowStyle.Ranked))
            "top10_series" -> listOf(Row(title(catalog, spec, "\u0623\u0641\u0636\u0644 10 \u0645\u0633\u0644\u0633\u0644\u0627\u062a", "Top 10 Series"), catalog.top10(config, "series", "Series"), RowStyle.Ranked))
            "nextup" -> listOf(Row(title(catalog, spec, "\u0627\u0644\u062d\u0644\u0642\u0629 \u0627\u0644\u062a\u0627\u0644\u064a\u0629", "Next Up"), safe { catalog.homeRowNextUp() }, RowStyle.Landscape))
            "livetv" -> listOf(Row(title(catalog, spec, "\u0627\u0644\u0628\u062b \u0627\u0644\u0645\u0628\u0627\u0634\u0631", "Live TV"), safe { catalog.homeRowChannels() }, RowStyle.Channel))
            "library" -> {
                // Match the library by id first, then by name ignoring case.
                val v = catalog.views().firstOrNull { it.id == spec.ref } ?: catalog.views().firstOrNull { it.name.equals(spec.ref, true) }
                // When no view matches, the name is blank, so the default title ends in a bare
                // "New in " and the raw ref is passed as the first argument to latest, with a
                // limit of 20 rather than the 24 used above.
                listOf(Row(title(catalog, spec, "\u0627\u0644\u062c\u062f\u064a\u062f \u0641\u064a ${v?.name ?: ""}", "New in ${v?.name ?: ""}"), catalog.latest(v?.id ?: spec.ref, null, 20)))
            }
            "all_libraries" ->
                catalog.views().filter { it.collectionType in setOf("movies", "tvshows") }
                    .map { v -> scope.async { catalog.homeRowNewIn(v) } }.awaitAll()
            "mylist" -> listOf(Row(title(catalog, spec, "\u0642\u0627\u0626\u0645\u062a\u064a", "My List"), safe { catalog.homeRowFavorites() }))
            "collections" -> {
                // Collections listed in the spec take precedence over anything the catalog would
                // return.
                val fixed = spec.collections.map { it.asItem() }
                // For example, a spec with two collections yields those two items and homeRowItems
                // is never called; with none, the catalog is queried.
                val items = if (fixed.isNotEmpty()) fixed else safe { catalog.homeRowItems(spec) }
                listOf(Row(title(catalog, spec, "\u0645\u062c\u0645\u0648\u0639\u0627\u062a", "Collections"), items, RowStyle.Card))
            }
            "tag" -> listOf(Row(title(catalog, spec, spec.ref ?: "", spec.ref ?: ""), safe { catalog.homeRowTagged(spec) }))
            "collection" -> {
                // Only the first collection in the spec is used; any others are ignored.
                val c = spec.collections.firstOrNull()
                // With no collection, the title is blank unless the spec has its own, and
                // homeRowCollectionItems receives null.
                listOf(Row(title(catalog, spec, c?.name.orEmpty(), c?.name.orEmpty()), safe { catalog.homeRowCollectionItems(c, spec) }))
            }
            else -> emptyList()
        }
    }

    // The spec's own title for the current language, or the catalog's translation of the defaults when blank.
    private fun title(catalog: Catalog, row: HomeRow, ar: String, en: String): String =
        (if (catalog.ar) row.title_ar else row.title_en).ifBlank { catalog.t(ar, en) }
}
