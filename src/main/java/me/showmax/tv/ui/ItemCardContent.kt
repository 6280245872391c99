package me.showmax.tv.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import me.showmax.tv.data.Item
import me.showmax.tv.data.Row
import me.showmax.tv.data.RowStyle

/**
 * Card for one item of a row, drawn in the row's style. The first card of the row carries [firstCard];
 * opening a card remembers its key in [memory] before calling [onOpen].
 */
internal class ItemCardContent(
    private val items: List<Item>,
    private val rowKey: String,
    private val memory: FocusMemory?,
    private val firstCard: FocusRequester,
    private val onOpen: (Item) -> Unit,
    private val row: Row,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed by item id rather than position, so the remembered card is still found if the
        // row's items reorder.
        val key = "$rowKey/${item.id}"
        val memoryModifier = memory?.modifierFor(key) ?: Modifier
        // Only the card at index 0 gets firstCard, so the row has one default focus target.
        val modifier = memoryModifier.then(if (index == 0) Modifier.focusRequester(firstCard) else Modifier)
        // The key is stored before onOpen runs, so it is already set when the caller later calls
        // restore.
        val onClick = { memory?.key = key; onOpen(item) }
        when (row.style) {
            RowStyle.Poster -> PosterCard(item, modifier, onClick)
            RowStyle.Landscape -> LandscapeCard(item = item, modifier = modifier, onClick = onClick)
            // Ranks are 1-based: the card at index 0 shows 1.
            RowStyle.Ranked -> RankedCard(index + 1, item, modifier, onClick)
            // Channel cards get a fixed 240dp width on top of the focus modifiers.
            RowStyle.Channel -> ChannelCard(item, modifier.width(240.dp), onClick)
            RowStyle.Card -> WideCard(item, modifier, onClick)
        }
    }
}
