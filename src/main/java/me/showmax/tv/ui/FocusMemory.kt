package me.showmax.tv.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/**
 * Remembers a [key] naming the last activated card/tile, and a [requester] the view attaches to the card carrying that key.
 * [restore] moves focus back to that item, or returns false if it can't so the caller can fall back to a default (e.g. the first card).
 */
class FocusMemory {
    /**
     * Null means nothing is remembered, and restore then returns false without requesting focus.
     */
    var key: String? = null
    /**
     * A single requester: modifierFor attaches it only to the card whose key matches.
     */
    val requester = FocusRequester()

    /** Attach to the card for [key]; other cards get a plain modifier. */
    fun modifierFor(key: String): Modifier = if (key == this.key) Modifier.focusRequester(requester) else Modifier

    /** Re-focus the remembered item; false if no key is remembered or the focus request fails. */
    fun restore(): Boolean = key != null && runCatching { requester.requestFocus() }.isSuccess
}
