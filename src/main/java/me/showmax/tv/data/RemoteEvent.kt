/*
 * Defines a closed set of remote-control event types, so a when over RemoteEvent can cover every
 * case without else.
 */
package me.showmax.tv.data

/** Remote-control events delivered to this device. */
sealed interface RemoteEvent {
    data class Message(val header: String?, val text: String, val timeoutMs: Long) : RemoteEvent

    data class Playstate(val command: String, val seekTicks: Long?) : RemoteEvent

    data class Play(val itemIds: List<String>, val startTicks: Long) : RemoteEvent
}
