package me.showmax.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun LazyListScope.seerrDiscoverTiles(
    title: String,
    tiles: List<SeerrTile>,
    openList: ((String, String) -> Unit)?,
) {
    // The whole tile row is one outer item holding a nested LazyRow, so it scrolls horizontally on
    // its own.
    item(key = "$title-tiles", contentType = "tiles") {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            modifier = Modifier.height(184.dp)
        ) {
            // The index is part of the key, keeping it unique if two tiles share a path; opening a
            // tile passes its name and a "discover/" path, and nothing happens when openList is
            // null.
            itemsIndexed(tiles, key = seerrTileRowKey(title), contentType = seerrTileRowContentType()) { _, tile ->
                DiscoverTileCard(tile = tile, onOpen = { openList?.invoke(tile.name, "discover/${tile.path}") })
            }
        }
    }
}
