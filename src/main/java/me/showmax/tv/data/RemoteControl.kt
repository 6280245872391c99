package me.showmax.tv.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Emby remote control: a web socket to `/embywebsocket` whose `{"MessageType", "Data"}` frames
 * (Play, GeneralCommand DisplayMessage, Playstate) become [RemoteEvent]s on [events]. Starting
 * also reports this device's capabilities, so the server offers it as a control target.
 */
object RemoteControl {

    private val http = OkHttpClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _events = MutableSharedFlow<RemoteEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<RemoteEvent> = _events

    @Volatile private var socket: WebSocket? = null

    /** Connects for the signed-in session (a running connection is replaced); no-op when signed out. */
    fun start(session: Session) {
        stop()
        if (!session.loggedIn) return
        val url = session.baseUrl.replaceFirst("http", "ws") +
            "/embywebsocket?api_key=${session.token}&deviceId=${session.deviceId}"
        socket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { parse(text) }.getOrNull()?.let { _events.tryEmit(it) }
            }
        })
        val emby = Emby(session)
        scope.launch { runCatching { emby.reportCapabilities() } }
    }

    fun stop() {
        socket?.close(1000, null)
        socket = null
    }

    private fun JsonObject.str(key: String) = get(key)?.jsonPrimitive?.contentOrNull

    /** One socket message as an event; null for messages the app does not act on. */
    private fun parse(text: String): RemoteEvent? {
        val msg = Json.parseToJsonElement(text).jsonObject
        val data = msg["Data"] as? JsonObject ?: return null
        return when (msg.str("MessageType")) {
            "Play" -> RemoteEvent.Play(
                data["ItemIds"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
                data.str("StartPositionTicks")?.toLongOrNull() ?: 0L,
            )
            "GeneralCommand" -> {
                if (data.str("Name") != "DisplayMessage") return null
                val args = data["Arguments"] as? JsonObject ?: return null
                RemoteEvent.Message(args.str("Header"), args.str("Text").orEmpty(), args.str("TimeoutMs")?.toLongOrNull() ?: 5000L)
            }
            "Playstate" -> RemoteEvent.Playstate(data.str("Command") ?: return null, data.str("SeekPositionTicks")?.toLongOrNull())
            else -> null
        }
    }
}
