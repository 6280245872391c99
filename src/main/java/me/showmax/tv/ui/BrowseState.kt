/*
 * Loads Movie or Series items from the Emby server into an observable list for a lazy grid, using
 * the chosen sort and quality filter. Each loadMore call requests pages of 60 until at least 30
 * items pass the quality check, the server returns a short page, or 8 requests have been made.
 * reset bumps a generation counter, so a loadMore still in flight drops its results.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import me.showmax.tv.data.Catalog
import me.showmax.tv.data.Emby
import me.showmax.tv.data.Item

/**
 * Self-contained paging for the Movies/Series pages. Server-side sort+type
 * (and quality), paged lazily. serverIndex rests on items actually received,
 * iterations are bounded, and nothing is appended after a reset.
 */
class BrowseState(val pageKey: String) {
    var sort by mutableStateOf(SortOption.AddedNewest)
    var quality by mutableStateOf(QualityFilter.Any)
    var panel by mutableStateOf<String?>(null)
    val items = mutableStateListOf<Item>()
    var loading by mutableStateOf(false)
    var endReached by mutableStateOf(false)
    var total by mutableIntStateOf(0)
    val grid = LazyGridState()

    /**
     * Any pageKey other than "series" gives "Movie".
     */
    val type get() = if (pageKey == "series") "Series" else "Movie"

    /**
     * loadMore compares its captured copy with this after each request to detect a reset that
     * happened meanwhile.
     */
    private var generation = 0
    /**
     * Advances by the raw page size, not the filtered count, so the next StartIndex skips
     * everything the server has already sent.
     */
    private var serverIndex = 0

    fun reset() {
        generation++
        items.clear()
        serverIndex = 0
        endReached = false
        loading = false
        total = 0
    }

    suspend fun loadMore(emby: Emby) {
        if (loading || endReached) return
        loading = true
        val gen = generation
        try {
            var fetched = 0
            var pages = 0
            // Example: if the HD filter keeps 10 of every 60 items, three requests are needed to
            // reach 30.
            while (fetched < PAGE / 2 && !endReached && pages < 8) {
                pages++
                val params = mutableMapOf(
                    "IncludeItemTypes" to type,
                    "SortBy" to sort.sortBy, "SortOrder" to sort.order,
                    "StartIndex" to "$serverIndex", "Limit" to "$PAGE",
                )
                when (quality) {
                    QualityFilter.UHD -> { params["IsHD"] = "true"; params["Is4K"] = "true" }
                    QualityFilter.HD -> params["IsHD"] = "true"
                    QualityFilter.SD -> params["IsHD"] = "false"
                    QualityFilter.Any -> {}
                }
                if (quality == QualityFilter.UHD || quality == QualityFilter.HD) {
                    // Stream data is requested so that matches can read the resolution.
                    params["Fields"] = "${Emby.FIELDS},MediaSources"
                }
                val page = emby.items(params)
                // After a reset, finally leaves loading alone, since reset has already cleared it
                // and a newer load may own it.
                if (gen != generation) return
                serverIndex += page.size
                // A page shorter than 60 means the server has nothing more.
                if (page.size < PAGE) endReached = true
                val filtered = page.filter(::matches)
                // Skips ids already in the list.
                items += filtered.filter { candidate -> items.none { it.id == candidate.id } }
                fetched += filtered.size
            }
            // Counts loaded items, not the server's total.
            total = items.size
        } finally {
            if (gen == generation) loading = false
        }
    }

    /** UHD/HD are checked against the resolution derived from the first media source's streams. */
    private fun matches(item: Item): Boolean {
        val q = Catalog.qualityOf(item.mediaSources.firstOrNull()?.mediaStreams ?: emptyList())
        return when (quality) {
            QualityFilter.UHD -> q.resolution == "4K"
            QualityFilter.HD -> q.resolution == "HD" || q.resolution == "FHD"
            else -> true
        }
    }

    private companion object { const val PAGE = 60 }
}
