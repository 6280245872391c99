package me.showmax.tv.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Waits for the next frame, then moves focus to [firstFocus]; a failed focus request is ignored.
 */
internal class FocusOnFrame(
    private val firstFocus: FocusRequester,
) {
    suspend fun CoroutineScope.run() {
        // Waits one frame so the card holding firstFocus is composed before focus is requested.
        withFrameNanos { }
        runCatching { firstFocus.requestFocus() }
    }
}
