/*
 * Waits for the next frame, then requests focus, swallowing any exception the request throws.
 */
package me.showmax.tv.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestFocusAfterFrame(focus: FocusRequester) {
    withFrameNanos {}
    runCatching { focus.requestFocus() }
}
