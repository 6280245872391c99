/*
 * Shows the complete result list for one query as a focusable poster grid. The list lives in
 * remembered state and is null until the LaunchedEffect, keyed on query, fetches it through a
 * remembered Catalog. A failed fetch becomes an empty list. Splash covers the loading phase. The
 * grid then shows a full-width title, a hint if nothing came back, and one card per item. When
 * config is present, TopBar is drawn over the grid, and gridRequester ties its down-key focus move
 * to the first card.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import me.showmax.tv.data.AppConfig
import me.showmax.tv.data.Catalog
import me.showmax.tv.data.Item
import me.showmax.tv.data.MoreQuery

/**
 * The "see all" destination: loads the full list for [query] and shows it as a poster grid.
 */
@Composable
fun FullListScreen(query: MoreQuery, config: AppConfig?, index: Int, onNavigate: (Int) -> Unit, onOpen: (Item) -> Unit) {
    val deps = LocalDeps.current
    // Remembered without keys, so the Catalog is built once from the deps present at first
    // composition.
    val catalog = remember { Catalog(emby = deps.emby, ar = deps.ar) }
    // Null means still loading, while an empty list means loaded with no results; that split
    // chooses Splash over EmptyHint.
    var list by remember { mutableStateOf<List<Item>?>(null) }
    val topRequester = remember { FocusRequester() }
    val gridRequester = remember { FocusRequester() }

    LaunchedEffect(query) {
        // A null config falls back to a default AppConfig, and any thrown error is shown the same
        // as no results.
        list = runCatching { catalog.full(config ?: AppConfig(), query) }.getOrDefault(emptyList())
        // Wait one frame so the grid is laid out before moving focus into it. With an empty list
        // no card holds gridRequester, so requestFocus can throw; that failure is ignored and
        // the screen stays up without initial focus.
        requestFocusAfterFrame(gridRequester)
    }

    Box(Modifier.fillMaxSize().background(Brand.background), contentAlignment = Alignment.TopStart) {
        // The local copy lets the null check smart-cast, which the delegated var cannot.
        val items = list
        if (items == null) {
            Splash()
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 48.dp, top = 80.dp, end = 48.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // maxLineSpan stretches the title across every column the adaptive 150dp cells
                // produce, however many fit the width.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(query.title, color = Brand.text, fontSize = 30.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 4.dp))
                }
                if (items.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { EmptyHint() }
                // Keys must be unique in a lazy grid, so each item's id must differ from the
                // others.
                items(items.size, key = { items[it].id }) { i ->
                    val item = items[i]
                    // Only the card equal to the first element carries gridRequester, the target
                    // for both initial focus and the TopBar down key.
                    PosterCard(item, if (item == items.first()) Modifier.focusRequester(gridRequester) else Modifier) { onOpen(item) }
                }
            }
        }
        // Drawn after the grid so it sits on top, inside the 80dp top padding the grid leaves
        // free.
        config?.let { TopBar(it, index, topRequester, false, Modifier.focusOnKey(Key.DirectionDown) { gridRequester }, null, onNavigate, null) }
    }
}
