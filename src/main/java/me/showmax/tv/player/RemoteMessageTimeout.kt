/*
 * Hides a remote message after its own timeout, clamped to 4–30 seconds; for example, 1000 ms
 * waits 4000.
 */
package me.showmax.tv.player

import kotlinx.coroutines.delay
import me.showmax.tv.data.RemoteEvent

internal class RemoteMessageTimeout(private val event: RemoteEvent, private val activity: PlayerActivity) {
    suspend fun run() {
        delay(
            (event as RemoteEvent.Message)
                .timeoutMs.coerceIn(4000, 30000)
        )
        // Clears only if unchanged, so a newer message stays shown.
        if (activity.remoteMessage == event) activity.remoteMessage =
            null
    }
}
