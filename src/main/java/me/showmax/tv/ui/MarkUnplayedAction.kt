package me.showmax.tv.ui

import androidx.compose.runtime.MutableIntState
import me.showmax.tv.data.Emby
import me.showmax.tv.data.Item

/**
 * The body of the detail page's mark-unplayed press: ask the server to clear [item]'s played
 * state, and bump [reloadKey] only once the call succeeded so the page reloads. A failed call
 * does nothing.
 */
internal suspend fun markUnplayedAction(emby: Emby, item: Item, reloadKey: MutableIntState) {
    // Each success yields a new key value, so two marks in a row still change it.
    runCatching { emby.markUnplayed(item.id) }.onSuccess { reloadKey.intValue = reloadKey.intValue + 1 }
}
