/*
 * Shows media cards in a full-screen vertical grid, with only the first card tied to the caller's
 * focus requester so focus can be sent into the grid. Cards are read from the snapshot list by
 * index, so changes to that list recompose the grid.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import me.showmax.tv.data.SeerrMedia

@Composable
internal fun SeerrListGrid(
    items: SnapshotStateList<SeerrMedia>,
    focusRequester: FocusRequester,
) {
    // Example: a 1000 dp wide screen minus 84 dp of side padding leaves 916 dp, which fits five
    // 158 dp columns with 28 dp gaps.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(158.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(42.dp, 130.dp, 42.dp, 42.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        items(items.size) { index ->
            SeerrCard(
                item = items[index],
                modifier = if (index == 0) Modifier.focusRequester(focusRequester) else Modifier
            )
        }
    }
}
