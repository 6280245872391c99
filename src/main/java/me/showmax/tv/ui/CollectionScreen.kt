/*
 * Shows one collection as a poster grid over its darkened backdrop, with a header that holds the
 * title, an optional search field and a short overview. A keyed effect loads the collection and
 * its children, from the local config record when one exists and from the server otherwise, then
 * requests focus on the first poster. Until the children list is set, a splash is shown in place
 * of the grid. The search query filters the loaded list in memory on each recomposition, and the
 * top bar, drawn only when config is present, hands focus down to the first poster.
 */
package me.showmax.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import me.showmax.tv.R
import me.showmax.tv.data.AppConfig
import me.showmax.tv.data.Item

/** A box set: poster grid of its children. */
@Composable
fun CollectionScreen(
    collectionId: String,
    config: AppConfig?,
    navIndex: Int,
    onNavigate: (Int) -> Unit,
    onOpen: (Item) -> Unit,
) {
    val emby = LocalDeps.current.emby
    // Null means not loaded yet; the header then shows an empty title and no backdrop is drawn.
    var collection by remember { mutableStateOf<Item?>(null) }
    // Null means still loading and keeps the splash up, while an empty list means loading finished
    // with no children or with a failed request.
    var items by remember { mutableStateOf<List<Item>?>(null) }
    val topBarFocus = remember { FocusRequester() }
    val firstFocus = remember { FocusRequester() }

    var searchOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // While the search field is open, Back is taken here: it closes the field and clears the query
    // so the full list returns.
    BackHandler(enabled = searchOpen) { searchOpen = false; query = "" }

    // Use the synced local collection when present; otherwise fetch it live.
    LaunchedEffect(collectionId) {
        val local = config?.collection(collectionId)
        if (local != null) {
            collection = local.asItem()
            // A failed member lookup becomes an empty list, so the screen leaves the splash and
            // shows only the header.
            items = runCatching { emby.itemsByIds(local.members) }.getOrDefault(emptyList())
        } else {
            // A failed fetch leaves collection null, so the header has no title, overview or
            // backdrop.
            collection = runCatching { emby.item(collectionId) }.getOrNull()
            // Only direct children are requested, capped at 300, and any failure again yields an
            // empty list.
            items = runCatching {
                emby.items(
                    mapOf(
                        "ParentId" to collectionId,
                        "Recursive" to "false",
                        "Limit" to "300",
                    )
                )
            }.getOrDefault(emptyList())
        }
        // Runs only after both loads are done and items is set, so the first poster can exist to
        // take focus.
        with(FocusOnFrame(firstFocus)) { run() }
    }

    Box(Modifier.fillMaxSize().background(Brand.background)) {
        collection?.let { c ->
            AsyncImage(
                model = emby.backdropUrl(c), contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
            // The overlay runs from 75% to 92% to full background opacity from top to bottom,
            // darkening the backdrop more toward the bottom.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        listOf(
                            Brand.background.copy(alpha = 0.75f),
                            Brand.background.copy(alpha = 0.92f),
                            Brand.background,
                        ),
                    )
                )
            )
        }

        val all = items
        // The query is trimmed and matched case-insensitively as a substring of each name, so "
        // star " matches "Lone Star"; a blank query shows every item.
        val shown = if (all == null) null else {
            val q = query.trim()
            if (q.isEmpty()) all else all.filter { it.name.contains(q, ignoreCase = true) }
        }
        if (shown == null) Splash() else LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 48.dp, top = 80.dp, end = 48.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Spanning maxLineSpan keeps the header on its own full-width row above the posters,
            // whatever the column count.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(Modifier.widthIn(max = 760.dp).padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        Text(collection?.name.orEmpty(), color = Brand.text, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                        // The search icon is hidden while the field is open.
                        if (!searchOpen) RoundIcon(Icons.Filled.Search, stringResource(R.string.search)) { searchOpen = true }
                    }
                    if (searchOpen) SearchField(query, { query = it }, stringResource(R.string.search_hint)) { searchOpen = false; query = "" }
                    collection?.overview?.let {
                        Text(it, color = Brand.muted, fontSize = 16.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
                    }
                }
            }
            // Lazy grid keys must be unique, so every id in shown has to be distinct.
            items(shown.size, key = { shown[it].id }) { i ->
                val item = shown[i]
                PosterCard(
                    item = item,
                    onClick = { onOpen(item) },
                    modifier = if (item == shown.first() && !searchOpen) Modifier.focusRequester(firstFocus) else Modifier,
                )
            }
        }

        // The top bar appears only when config is present, and its Down key moves focus to the
        // first poster through firstFocus.
        config?.let {
            TopBar(
                config = it, selected = navIndex, firstFocus = topBarFocus, false,
                modifier = Modifier.focusOnKey(Key.DirectionDown) { firstFocus },
                onNavigate = onNavigate,
            )
        }
    }
}
