package me.showmax.tv.ui

import androidx.compose.runtime.MutableState
import me.showmax.tv.data.Emby
import me.showmax.tv.data.Item

/**
 * The body of the detail page's favorite press: set the server's favorite flag for [item] to
 * [target], and update [favorite] only once the call succeeded. A failed call leaves
 * [favorite] unchanged.
 */
internal suspend fun setFavoriteAction(emby: Emby, item: Item, target: Boolean, favorite: MutableState<Boolean>) {
    // Assigns target rather than toggling, so repeating a press with the same target leaves the
    // same state.
    runCatching { emby.setFavorite(item.id, target) }.onSuccess { favorite.value = target }
}
