/*
 * Builds up to eight genre rows for a tab by looking up genres under base's ParentId and running
 * one query per genre concurrently in the given scope.
 */
package me.showmax.tv.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun Catalog.tabGenreRows(
    scope: CoroutineScope,
    tab: SubTab,
    base: Map<String, String>,
    type: String
): List<Row> {
    // Tabs that already filter by genre get no per-genre rows.
    val genres = if (tab.filter_type == "genre") emptyList()
    else runCatching { emby.genres(base["ParentId"], type) }.getOrDefault(emptyList())
    return genres.take(8).map { genre ->
        scope.async {
            // Adding Genres narrows base for this row, e.g. {ParentId: p} becomes {ParentId: p,
            // Genres: Drama}.
            val items = query(base + ("Genres" to genre), type, "CommunityRating", 20)
            Row(genre, items)
        }
    }.awaitAll()
}
