/*
 * Wraps the activity so Compose can draw PlayerOverlay for it.
 */
package me.showmax.tv.player

import androidx.compose.runtime.Composable

private class OverlayContent(private val activity: PlayerActivity) {
    @Composable
    fun Content() {
        PlayerOverlay(activity)
    }
}
