package me.showmax.tv.player

import kotlinx.coroutines.CoroutineScope
import me.showmax.tv.data.RemoteControl

/** Forwards every remote-control event to the activity; never returns. */
private class RemoteEventCollector(private val activity: PlayerActivity) {
    suspend fun run(scope: CoroutineScope) {
        // Each event is handed to the activity in arrival order, one after another.
        RemoteControl.events
            .collect { activity.onRemote(it) }
    }
}
