/*
 * Builds the TV browsing screens: a paged poster grid with sort and quality filters, a plain
 * poster grid, and a My List grid with a filter row. BrowseGrid keeps its paging in a shared
 * BrowseState. Changing sort or quality resets that state and loads the first page again, and
 * scrolling near the end of the loaded list loads further pages through a snapshotFlow. Filter
 * choices open OptionPanel, a side panel that moves focus to the current choice and reports the
 * pick back. MyListBody filters the list it is given in memory, except the watched filter, which
 * fetches its own list from deps.emby.
 */
package me.showmax.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Sort
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import me.showmax.tv.R
import me.showmax.tv.data.Item

// ─── Browse grid (filter/sort-aware, infinite scroll) + floating Sort / Quality ──

@Composable
fun BrowseGrid(state: BrowseState, onOpen: (Item) -> Unit) {
    // deps supplies the emby client and the language flag. scope runs the scroll-and-reload after
    // a panel choice, and memory is handed to every grid cell.
    val deps = LocalDeps.current
    val scope = rememberCoroutineScope()
    val memory = LocalFocusMemory.current
    // Runs on first composition and again whenever sort or quality changes. It loads only when
    // nothing is loaded yet and the end hasn't been reached, so a state that already holds items
    // is not fetched again. A failed load is swallowed by runCatching.
    LaunchedEffect(state.sort, state.quality) {
        if (state.items.isEmpty() && !state.endReached) runCatching { state.loadMore(deps.emby) }
    }
    // True once the last visible item is within 12 of the end of the loaded list.
    val nearEnd by remember {
        // With an empty list the threshold is negative: 0 >= -12, so nearEnd is true. With 40
        // items and a last visible index of 28, 28 >= 28 is also true.
        derivedStateOf { (state.grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= state.items.size - 12 }
    }
    LaunchedEffect(Unit) {
        // snapshotFlow emits only when nearEnd changes, so a load starts when it turns true, not
        // on every scroll. The collector leaves the first page to the effect above.
        snapshotFlow { nearEnd }.collect(BrowseGridFlowCollector(state, deps))
    }
    // Back closes an open panel first. With no panel open the handler is disabled, so Back goes to
    // other handlers.
    BackHandler(enabled = state.panel != null) { state.panel = null }
    // The Box stacks the option panel, drawn last, over the filter row and grid.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(top = 72.dp)) {
            Row(modifier = Modifier.padding(horizontal = 48.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                FilterButton(icon = Icons.Filled.Sort, label = localized(deps, state.sort.ar, state.sort.en), onClick = { state.panel = "sort" })
                // The quality button appears only when browsing movies; for any other type the row
                // holds just the sort button.
                if (state.type == "Movie") {
                    FilterButton(icon = Icons.Filled.HighQuality, label = localized(deps, state.quality.ar, state.quality.en), onClick = { state.panel = "quality" })
                }
                if (state.loading) Text(stringResource(R.string.loading), color = Brand.muted, fontSize = 14.sp)
            }
            // The empty message waits until loading has finished, so it doesn't show before the
            // first page arrives.
            if (!state.loading && state.items.isEmpty()) {
                Text(stringResource(R.string.no_items), color = Brand.muted, fontSize = 17.sp, modifier = Modifier.padding(horizontal = 48.dp, vertical = 24.dp))
            }
            // The grid uses state.grid, the same LazyGridState that nearEnd reads and that the
            // panel callbacks scroll to the top.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp), state = state.grid,
                contentPadding = PaddingValues(horizontal = 48.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp), horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                items(
                    state.items.size,
                    key = ItemKeyLookup({ it.id }, state.items),
                    contentType = ItemContentTypeLookup(NullContentType, state.items),
                ) { i -> BrowseGridItemContent(state.items, state, memory, onOpen)(this, i) }
            }
        }
        // state.panel picks the overlay: "sort", "quality", or null for none.
        when (state.panel) {
            "sort" -> OptionPanel(localized(deps, "الترتيب", "Sort by"), SortOption.entries, state.sort, { localized(deps, it.ar, it.en) }, { choice ->
                state.sort = choice; state.panel = null; state.reset()
                scope.launch { state.grid.scrollToItem(0); runCatching { state.loadMore(deps.emby) } }
            })
            "quality" -> OptionPanel(localized(deps, "الجودة", "Quality"), QualityFilter.entries, state.quality, { localized(deps, it.ar, it.en) }, { choice ->
                state.quality = choice; state.panel = null; state.reset()
                scope.launch { state.grid.scrollToItem(0); runCatching { state.loadMore(deps.emby) } }
            })
        }
    }
}

@Composable
internal fun FilterButton(icon: ImageVector, label: String?, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Focused buttons switch to a white container with black content, so the D-pad focus is plain
    // to see against the surface colour of unfocused ones.
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.colors(
            containerColor = Brand.surface,
            contentColor = Brand.text,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
    ) {
        // The icon has no content description; the label text, when present, names the button.
        Icon(icon, null, modifier = Modifier.size(20.dp))
        // The leading space separates the label from the icon; an icon-only button has none.
        if (label != null) Text(" $label", fontSize = 15.sp)
    }
}

@Composable
private fun <T> OptionPanel(title: String, options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    val selectedFocus = remember { FocusRequester() }
    // withFrameNanos waits one frame so the LazyColumn has composed the selected option and
    // attached the requester. runCatching absorbs the failure if it still isn't attached, for
    // example when the selected row isn't composed, and focus then stays where it was.
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { selectedFocus.requestFocus() } }
    // A dimmed full-screen backdrop covers the grid, and the panel is aligned to the end edge,
    // which flips sides between left-to-right and right-to-left layouts.
    Box(modifier = Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.CenterEnd) {
        Column(
            modifier = Modifier
                .width(380.dp)
                .fillMaxHeight()
                .background(Brand.surface)
                .padding(28.dp),
        ) {
            Text(title, color = Brand.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 16.dp))
            // Row keys come from each option's toString, so the options must render distinct
            // strings. For the enum entries passed in here, those strings are the entry names.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Only the selected option carries the requester, so focus lands on the current
                // choice.
                items(
                    options.size,
                    key = OptionPanelItemsKey({ it.toString() }, options),
                    contentType = OptionPanelItemsContentType(OptionPanelItemsDefaultContentType, options),
                ) { i -> OptionPanelItemContent(options, selected, selectedFocus, { onSelect(it as T) }, { label(it as T) })(this, i) }
            }
        }
    }
}

/**
 * Picks the Arabic or the English text from deps.ar, letting callers keep both literals inline.
 */
internal fun localized(deps: AppDeps, ar: String, en: String) = if (deps.ar) ar else en

@Composable
fun PosterGrid(items: List<Item>, keyPrefix: String, top: Int, onOpen: (Item) -> Unit) {
    val memory = LocalFocusMemory.current
    // An empty list shows the My List empty message and returns before any grid is built.
    if (items.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.my_list_empty), color = Brand.muted, fontSize = 18.sp)
        }
        return
    }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 48.dp, top = top.dp, end = 48.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // keyPrefix and the focus memory are forwarded to each cell together with its index.
        items(
            items.size,
            key = PosterGridItemsKey({ it.id }, items),
            contentType = PosterGridItemsContentType(PosterGridItemsDefaultContentType, items),
        ) { i -> PosterGridItemContent(items, keyPrefix, memory, onOpen)(this, i) }
    }
}

// ─── My List body (series/movies/watched filter row above the grid) ──

/** My List grid. Filters: Series / Movies / Watched. */
@Composable
fun MyListBody(items: List<Item>, filter: String, onFilter: (String) -> Unit, onOpen: (Item) -> Unit) {
    val deps = LocalDeps.current
    val ar = deps.ar
    val focusMemory = LocalFocusMemory.current
    val emby = LocalDeps.current.emby
    // null means the watched list hasn't arrived yet. Once set, it keeps its value across later
    // filter changes.
    var watched by remember { mutableStateOf<List<Item>?>(null) }
    // Fetches again each time the filter becomes watched. A failed call yields an empty list
    // rather than null, so the empty message can still appear.
    LaunchedEffect(filter) { if (filter == "watched") watched = runCatching { emby.watched() }.getOrNull() ?: emptyList() }
    // Example: items Series, Movie and Episode give Series and Episode under "series" and just
    // Movie under "movies". Any other filter value shows all three.
    val shown = when (filter) {
        "watched" -> watched ?: emptyList()
        "series" -> items.filter { it.isSeries || it.type == "Season" || it.isEpisode }
        "movies" -> items.filter { it.type == "Movie" || it.type == "Video" }
        else -> items
    }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 48.dp, top = 78.dp, end = 48.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Filter row spanning the full grid width.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column {
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The first pill sets the "series" filter.
                    FilterPill(localizedAlt(ar, "عناوين i أحببتها", "My List"), filter == "series") { onFilter("series") }
                    FilterPill(localizedAlt(ar, "أفلام", "Movies"), filter == "movies") { onFilter("movies") }
                    FilterPill(localizedAlt(ar, "شغلتها", "Watched"), filter == "watched") { onFilter("watched") }
                }
                // While the watched list is still null the message is held back, so it shows only
                // after a finished fetch returned nothing.
                if (shown.isEmpty() && (filter != "watched" || watched != null)) {
                    Text(localizedAlt(ar, "ا فاضية لهالقسم", "Nothing here yet"), color = Brand.muted, fontSize = 17.sp, modifier = Modifier.padding(top = 8.dp))
                }
            }
        }
        // Cells get the prefix "ml:" plus the filter, so the same item shown under two filters
        // gets a different prefix in each.
        items(
            shown.size,
            key = PosterGridItemsKey({ it.id }, shown),
            contentType = PosterGridItemsContentType(PosterGridItemsDefaultContentType, shown),
        ) { i -> PosterGridItemContent(shown, "ml:$filter", focusMemory, onOpen)(this, i) }
    }
}

/** Like [localized] but takes the language flag instead of [AppDeps]. */
private fun localizedAlt(ar: Boolean, arText: String, enText: String) = if (ar) arText else enText
