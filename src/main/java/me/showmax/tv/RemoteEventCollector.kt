package me.showmax.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import me.showmax.tv.data.RemoteEvent
import me.showmax.tv.player.PlayerActivity

/** Handles inbound TV-remote events: starts playback or shows a message for a while. */
internal class RemoteEventCollector(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
) : FlowCollector<RemoteEvent> {
    override suspend fun emit(event: RemoteEvent) {
        when (event) {
            is RemoteEvent.Play -> activity.startActivity(
                PlayerActivity.intent(activity, event.itemIds.first(), event.startTicks),
            )
            is RemoteEvent.Message -> {
                activity.remoteMessage = event
                // Take it down after `timeoutMs`, but only if it is still the one on screen.
                scope.launch {
                    // The shown time is clamped to 4 to 30 seconds, so 0 gives 4 s and 60 000
                    // gives 30 s.
                    delay(event.timeoutMs.coerceIn(4_000L, 30_000L))
                    // A newer message replaces this one, so the equality check stops an older
                    // timer from hiding it early.
                    if (activity.remoteMessage == event) activity.remoteMessage = null
                }
            }
            is RemoteEvent.Playstate -> Unit
        }
    }
}
