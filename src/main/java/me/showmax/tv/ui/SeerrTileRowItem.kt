package me.showmax.tv.ui

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults

/**
 * Item content for the Seerr tile row: one 16:9 card per tile. The first card
 * carries [first] so the row can receive focus.
 */
internal class SeerrTileRowItem(
    private val items: List<SeerrTile>,
    private val openList: (String, String) -> Unit,
    private val first: FocusRequester,
) {
    /**
     * Only index 0 attaches the focus requester, so exactly one card is the row's focus entry
     * point.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index falls outside items.
        val tile = items[index]
        // The lambda is remembered per openList and tile, so recompositions that change neither
        // reuse the same onClick instance. It passes the tile's name and list path, as the
        // discover tiles do.
        val onClick = remember(openList, tile) { { openList(tile.name, "discover/${tile.path}") } }
        // Fixed 240dp width at 16:9 gives a card about 135dp tall.
        Card(
            onClick = onClick,
            modifier = Modifier
                .width(240.dp)
                .aspectRatio(16f / 9f)
                .then(if (index == 0) Modifier.focusRequester(first) else Modifier),
            shape = CardDefaults.shape(shape = RoundedCornerShape(10.dp)),
            scale = CardDefaults.scale(focusedScale = 1.08f),
            border = cardBorder(),
            glow = cardGlow(),
        ) {
            SeerrTileBody(tile)
        }
    }
}
