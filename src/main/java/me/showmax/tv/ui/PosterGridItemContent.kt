package me.showmax.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import me.showmax.tv.data.Item

/**
 * Per-item cell body for [PosterGrid]'s [LazyGridScope.items]. Each card is keyed by
 * `keyPrefix/id` so [FocusMemory] can restore focus to it.
 */
internal class PosterGridItemContent(
    private val items: List<Item>,
    private val keyPrefix: String,
    private val memory: FocusMemory?,
    private val onOpen: (Item) -> Unit,
) {
    @Composable
    operator fun invoke(gridItemScope: LazyGridItemScope, i: Int) {
        val item = items[i]
        // Prefix "home" and id 42 give "home/42"; distinct prefixes keep equal ids in different
        // grids apart.
        val key = "$keyPrefix/${item.id}"
        // Without memory, cards get a plain Modifier and no focus restoration.
        val modifier: Modifier = memory?.modifierFor(key) ?: Modifier
        val onClick = remember(memory, key, onOpen, item) { PosterCardClick(memory, key, onOpen, item) }
        PosterCard(item, modifier, onClick)
    }
}
