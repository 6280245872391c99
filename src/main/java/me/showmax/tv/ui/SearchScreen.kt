/*
 * Renders the search tab from the shared MainState: typing writes searchQuery, and that value
 * drives both the text field and a keyed effect that fetches results into searchResults. The grid
 * then draws those results as poster cards. When a card is clicked, its key is stored in the focus
 * memory before onOpen runs. The query, results and grid scroll state all live in MainState, not
 * in this composable.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import me.showmax.tv.R
import me.showmax.tv.data.Item

/** Search tab — a text field + a grid of results. */
@Composable
fun SearchScreen(state: MainState, onOpen: (Item) -> Unit) {
    val emby = LocalDeps.current.emby
    // Nullable. When it is absent, cards get a plain Modifier and no focus key is recorded on
    // click.
    val memory = LocalFocusMemory.current
    // Local UI state used only to switch the field's border colour.
    val focused = remember { mutableStateOf(false) }

    // Debounced live search: only fire the request once the user pauses typing.
    LaunchedEffect(state.searchQuery) {
        // Trimming means whitespace does not count toward the length limit. For example, " a "
        // becomes "a", which has length 1, so the results are cleared.
        val q = state.searchQuery.trim()
        // Short queries clear the results at once, with no delay and no request.
        if (q.length < 2) {
            state.searchResults = emptyList()
            return@LaunchedEffect
        }
        // A new searchQuery cancels this coroutine and starts a fresh one. Only a query left
        // unchanged for 400 ms reaches the search call.
        delay(400)
        // If the search throws, the previous results stay on screen instead of being cleared.
        state.searchResults = runCatching { emby.search(q) }.getOrDefault(state.searchResults)
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(top = 76.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Search field — the border turns white while the field is focused.
        Row(
            modifier =
                Modifier.padding(horizontal = 48.dp)
                    .width(620.dp)
                    .background(Brand.surface, RoundedCornerShape(28.dp))
                    .border(2.dp, if (focused.value) Color.White else Color(0x22FFFFFF), RoundedCornerShape(28.dp))
                    .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Search, null, Modifier.size(24.dp), tint = Brand.muted)
            Box(Modifier.padding(start = 12.dp)) {
                // The check uses the raw query, so a query of only spaces hides the hint even
                // though no search runs.
                if (state.searchQuery.isEmpty()) {
                    Text(stringResource(R.string.search_hint), color = Brand.muted, fontSize = 18.sp)
                }
                BasicTextField(
                    value = state.searchQuery,
                    onValueChange = { state.searchQuery = it },
                    singleLine = true,
                    textStyle = TextStyle(color = Brand.text, fontSize = 18.sp),
                    cursorBrush = SolidColor(Color.White),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    modifier = Modifier.onFocusChanged { focused.value = it.isFocused },
                )
            }
        }

        // This uses the same trimmed two-character threshold as the effect. The message can also
        // appear during the 400 ms wait, before any results have been returned.
        if (state.searchQuery.trim().length >= 2 && state.searchResults.isEmpty()) {
            Text(
                stringResource(R.string.no_results),
                color = Brand.muted,
                fontSize = 17.sp,
                modifier = Modifier.padding(horizontal = 48.dp, vertical = 24.dp),
            )
        }

        // With Adaptive(150 dp), 48 dp padding on each side and 16 dp gaps, a 960 dp width leaves
        // 864 dp. That gives (864 + 16) / (150 + 16) ≈ 5.3, so the grid shows 5 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 150.dp),
            state = state.searchGrid,
            contentPadding = PaddingValues(horizontal = 48.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Each id must be unique within the results, because the lazy grid rejects duplicate
            // keys.
            items(
                items = state.searchResults,
                key = { it.id },
            ) { item ->
                val key = "search/${item.id}"
                // The "search/" prefix keeps these focus keys apart from other screens' keys. The
                // key is recorded before onOpen runs.
                PosterCard(
                    item = item,
                    modifier = memory?.modifierFor(key) ?: Modifier,
                    onClick = {
                        memory?.key = key
                        onOpen(item)
                    },
                )
            }
        }
    }
}
