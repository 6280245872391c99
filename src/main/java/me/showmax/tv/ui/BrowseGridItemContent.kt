/*
 * Draws each gallery grid cell by index as a PosterCard, giving the card a focus modifier keyed by
 * the browse state's page key plus the item id, such as "all-<pageKey>/<id>".
 */
package me.showmax.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import me.showmax.tv.data.Item

/** Lambda class for gallery grid items — poster + focus memory. */
internal class BrowseGridItemContent(
    private val items: List<Item>,
    private val state: BrowseState,
    private val memory: FocusMemory?,
    private val onOpen: (Item) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val key = "all-${state.pageKey}/${item.id}"
        val mod = memory?.modifierFor(key) ?: Modifier
        // The key is saved to focus memory before onOpen runs. With no memory, only onOpen is
        // called.
        PosterCard(item, mod) { memory?.key = key; onOpen(item) }
    }
}
