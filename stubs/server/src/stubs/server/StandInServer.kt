// Stand-in for a server that cannot be had here: an Emby media server (under /emby, with its
// remote-control web socket) and the operator's public API (under /showmax-app/api/public: config,
// update, subscription and the request-service proxy). It serves only what the app calls, on
// 127.0.0.1, carried by OkHttp's MockWebServer; its library, users and request catalogue come from
// server-data.json, and every answer is computed from them and from what the app sent before.
package stubs.server

import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Every request runs route under a lock on the server instance. route sends it by its first path
 * segments to the web-socket upgrade, the operator API or the Emby handlers. A sign-in issues a
 * token tied to a user and a device, and later calls look that token up. Each device has one
 * session, which holds its reported capabilities, its playback state and its remote-control
 * socket. Commands posted to a session are relayed as frames over that socket, so the device must
 * have opened the socket first.
 */
class StandInServer(dataText: String = defaultData()) {
    private val data = Json.parseToJsonElement(dataText).jsonObject
    private val users = data.arr("users").map { it as JsonObject }
    private val library = Library(data)
    private val seerr = Seerr(data["seerr"] as JsonObject, users)
    private val update = data["update"] as? JsonObject

    /**
     * For tests only: the subscription check always answers "ended"; a test may set the JSON to
     * answer instead (e.g. `{"end":"2099-12-31"}`). No start option, setting or data sets it.
     */
    @Volatile var subscriptionOverride: String? = null

    private class Login(val user: String, val device: String)
    private val tokens = HashMap<String, Login>()

    /** A device's session: what it reported and its remote-control socket. */
    private class Sess(val id: String, val device: String, val user: String) {
        var caps: JsonElement? = null
        var socket: WebSocket? = null
        /** The last playback report's body, while something plays (Emby's PlayState). */
        var playState: JsonElement? = null
    }
    private val sessions = LinkedHashMap<String, Sess>()
    private val server = MockWebServer()

    /** Starts on 127.0.0.1 ([port] 0 picks a free one); returns the base URL, without a trailing slash. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StandInServer) { route(Call(request)) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}"
    }

    fun shutdown() {
        synchronized(this) { sessions.values.forEach { it.socket?.close(1001, "shutdown") } }
        server.shutdown()
    }

    private class Call(val req: RecordedRequest) {
        val url = req.requestUrl!!
        val path = url.pathSegments.filter { it.isNotEmpty() }
        val body = runCatching { Json.parseToJsonElement(req.body.readUtf8()) as JsonObject }.getOrElse { obj() }
        fun q(n: String): String? = url.queryParameter(n)
        /** A value from the query, else from the JSON body (arrays joined by commas). */
        fun arg(n: String): String? = q(n) ?: when (val v = body[n]) {
            is JsonArray -> v.joinToString(",") { it.jsonPrimitive.content }
            is JsonPrimitive -> v.contentOrNull
            else -> null
        }
        private val auth = req.getHeader("X-Emby-Authorization") ?: req.getHeader("Authorization") ?: ""
        fun authField(n: String) = Regex("""$n="([^"]*)"""").find(auth)?.groupValues?.get(1)
        val token get() = req.getHeader("X-Emby-Token") ?: q("api_key") ?: authField("Token")
    }

    private fun json(body: Any, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
    private fun text(code: Int, msg: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "text/plain; charset=utf-8").setBody(msg)
    private fun noContent() = MockResponse().setResponseCode(204)
    private fun itemsResult(list: List<JsonObject>, total: Int = list.size) = json(obj("Items" to list, "TotalRecordCount" to total))
    private fun newId() = UUID.randomUUID().toString().replace("-", "")
    private fun <T> List<T>.limit(c: Call) = take(c.q("Limit")?.toIntOrNull() ?: size)
    private fun session(device: String, user: String) = sessions.getOrPut(device) { Sess(newId(), device, user) }

    private fun route(c: Call): MockResponse {
        val p = c.path
        return when {
            p == listOf("embywebsocket") || p == listOf("emby", "embywebsocket") -> socket(c)
            p.take(3) == listOf("showmax-app", "api", "public") -> operator(c, p.drop(3))
            p.firstOrNull() == "emby" -> emby(c, p.drop(1))
            else -> text(404, "Not found")
        }
    }

    // ───────────────────────────── Emby ─────────────────────────────

    private fun emby(c: Call, p: List<String>): MockResponse {
        fun m(vararg pat: String) = p.size == pat.size && pat.indices.all { pat[it] == "*" || pat[it].equals(p[it], true) }
        if (m("Users", "AuthenticateByName")) return login(c)
        // Every image request answers 404, whatever item it names, whereas Emby serves an item's
        // images when it has them.
        if (m("Items", "*", "Images", "*")) return text(404, "No image")
        val login = c.token?.let(tokens::get) ?: return text(401, "Access token is invalid or expired.")
        val user = login.user
        if (p.size >= 2 && p[0] == "Users" && p[1] != user) return text(403, "Forbidden")
        val now = Instant.now()
        val sess = session(login.device, user)
        val fields = c.q("Fields").orEmpty().split(",").toSet()
        fun out(l: List<JsonObject>) = l.map { library.out(user, it, fields) }
        fun known(id: String, f: () -> Unit) = if (library.find(id) == null) text(404, "Item not found") else { f(); json(library.userData(user, id)) }
        return when {
            m("Sessions", "Logout") -> {
                tokens.remove(c.token)
                sessions.remove(login.device)?.socket?.close(1000, "logout")
                noContent()
            }
            m("Users", "*", "Views") -> itemsResult(out(library.views))
            m("Users", "*", "Items") -> library.query(user, c::q).let { (l, n) -> itemsResult(out(l), n) }
            m("Users", "*", "Items", "Resume") -> library.resume(user).let { itemsResult(out(it.limit(c)), it.size) }
            m("Users", "*", "Items", "*") -> library.find(p[3])?.let { json(library.out(user, it, setOf("MediaSources", "People"))) } ?: text(404, "Item not found")
            m("Users", "*", "Items", "*", "HideFromResume") -> known(p[3]) { library.ud(user, p[3]).hidden = c.q("Hide") != "false" }
            m("Users", "*", "FavoriteItems", "*") || m("Users", "*", "FavoriteItems", "*", "Delete") ->
                known(p[3]) { library.ud(user, p[3]).favorite = p.size == 4 }
            m("Users", "*", "PlayedItems", "*") || m("Users", "*", "PlayedItems", "*", "Delete") ->
                known(p[3]) { library.setPlayed(user, p[3], p.size == 4, now) }
            m("Shows", "NextUp") -> library.nextUp(user, c.q("SeriesId")).let { itemsResult(out(it.limit(c)), it.size) }
            m("Shows", "*", "Seasons") -> itemsResult(out(library.seasons(p[1])))
            m("Shows", "*", "Episodes") -> library.episodes(p[1], c.q("SeasonId")).let { itemsResult(out(it.limit(c)), it.size) }
            m("Items", "*", "Similar") -> itemsResult(out(library.similar(p[1]).limit(c)))
            m("Genres") -> {
                val names = library.query(user) { k -> if (k in setOf("ParentId", "IncludeItemTypes", "Recursive")) c.q(k) else null }.first
                    .flatMap { it.strs("Genres") }.distinct().sortedBy { it.lowercase() }
                itemsResult(names.map { obj("Name" to it, "Id" to "genre-" + it.lowercase().replace(' ', '-'), "Type" to "Genre") })
            }
            m("LiveTv", "Channels") -> itemsResult(library.channels.map { library.channel(it, now) })
            m("Items", "*", "PlaybackInfo") -> {
                val o = library.find(p[1]) ?: return text(404, "Item not found")
                val psid = newId()
                json(obj("MediaSources" to if (o.s("Type") == "TvChannel") listOf(library.openLive(p[1], psid, c.token!!)) else o["MediaSources"],
                    "PlaySessionId" to psid))
            }
            m("LiveStreams", "Close") -> if (library.liveStreams.remove(c.q("LiveStreamId")) != null) noContent() else text(404, "Live stream not found")
            m("Sessions", "Capabilities", "Full") || m("Sessions", "Capabilities") -> { sess.caps = c.body; noContent() }
            m("Sessions", "Playing") || m("Sessions", "Playing", "Progress") || m("Sessions", "Playing", "Stopped") -> {
                val stopped = p.last() == "Stopped"
                val id = c.body.s("ItemId")
                val ticks = c.body.s("PositionTicks")?.toLongOrNull() ?: 0L
                if (id != null) library.report(user, id, ticks, stopped, now)
                sess.playState = if (stopped) null else c.body
                noContent()
            }
            m("Sessions") -> json(sessions.values.map(::sessionJson).let(::JsonArray))
            m("Sessions", "*", "Message") -> send(p[1], "GeneralCommand", obj("Name" to "DisplayMessage",
                "Arguments" to obj(*listOf("Header", "Text", "TimeoutMs").map { it to c.arg(it) }.toTypedArray())))
            m("Sessions", "*", "Playing") -> send(p[1], "Play", obj("ItemIds" to (c.arg("ItemIds") ?: return text(400, "ItemIds missing")).split(","),
                "StartPositionTicks" to (c.arg("StartPositionTicks")?.toLongOrNull() ?: 0L), "PlayCommand" to (c.arg("PlayCommand") ?: "PlayNow")))
            m("Sessions", "*", "Playing", "*") -> send(p[1], "Playstate", obj("Command" to p[3],
                "SeekPositionTicks" to c.arg("SeekPositionTicks")?.toLongOrNull(), "ControllingUserId" to user))
            m("Videos", "*", "*") -> stream(c, p[1], p[2])
            else -> text(404, "Not found")
        }
    }

    private fun login(c: Call): MockResponse {
        val u = users.firstOrNull { it.s("Name").equals(c.body.s("Username"), true) && it.s("Password") == c.body.s("Pw") }
            ?: return text(401, "Invalid username or password entered.")
        val token = newId()
        val device = c.authField("DeviceId") ?: token
        // A new sign-in on a device ends that device's earlier token and session.
        tokens.values.removeIf { it.device == device }
        sessions.remove(device)?.socket?.close(1000, "signed in again")
        tokens[token] = Login(u.id, device)
        val s = session(device, u.id)
        // ServerId is always the fixed "standin", where Emby answers with its own server's id.
        return json(obj("AccessToken" to token, "ServerId" to "standin", "User" to obj("Id" to u.id, "Name" to u.s("Name"), "ServerId" to "standin"),
            "SessionInfo" to obj("Id" to s.id, "DeviceId" to device, "UserId" to u.id)))
    }

    /** Bytes stand in for a stream: a live one must be open; an HLS URL answers a one-segment playlist. */
    private fun stream(c: Call, id: String, file: String): MockResponse {
        val o = library.find(id) ?: return text(404, "Item not found")
        if (o.s("Type") == "TvChannel" && library.liveStreams[c.q("LiveStreamId")] != id) return text(404, "Live stream not open")
        if (file.endsWith(".m3u8")) return text(200, "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\nstream.ts?LiveStreamId=${c.q("LiveStreamId")}&api_key=${c.token}\n")
        // The body is 16 MPEG-TS packets of 188 bytes, each holding only a 0x47 sync byte followed
        // by zeros, whatever the item is; Emby sends the item's actual media.
        return MockResponse().setHeader("Content-Type", "video/mp2t").setBody(Buffer().write(ByteArray(188 * 16) { if (it % 188 == 0) 0x47 else 0 }))
    }

    private fun sessionJson(s: Sess) = obj("Id" to s.id, "DeviceId" to s.device, "UserId" to s.user,
        "UserName" to users.first { it.id == s.user }.s("Name"), "SupportsRemoteControl" to (s.socket != null), "Capabilities" to s.caps, "PlayState" to s.playState)

    /** Forwards a command to the session's device over its socket, as Emby's {"MessageType","Data"} frame. */
    private fun send(sessionId: String, type: String, data: JsonObject): MockResponse {
        val s = sessions.values.firstOrNull { it.id == sessionId } ?: return text(404, "Session not found")
        val ws = s.socket ?: return text(404, "Session has no remote-control connection")
        ws.send(obj("MessageType" to type, "Data" to data).toString())
        return noContent()
    }

    /** The remote-control socket: `embywebsocket?api_key=<token>&deviceId=<id>`, one per device. */
    private fun socket(c: Call): MockResponse {
        val login = c.token?.let(tokens::get) ?: return text(401, "Access token is invalid or expired.")
        val device = c.q("deviceId") ?: c.q("DeviceId") ?: login.device
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@StandInServer) {
                session(device, login.user).socket = webSocket
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); drop(webSocket) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
            private fun drop(ws: WebSocket) = synchronized(this@StandInServer) { sessions[device]?.takeIf { it.socket === ws }?.socket = null }
        })
    }

    // ─────────────────────── operator's public API ───────────────────────

    private fun operator(c: Call, p: List<String>): MockResponse {
        val now = Instant.now()
        val today = LocalDate.now(ZoneOffset.UTC)
        val beta = update?.s("beta") == "true"
        val isFile = update != null && c.url.encodedPath == update.s("url")
        // The config is public: a release update shows in it; a beta only through `update`.
        if (p == listOf("config")) return json(data["config"]!!.jsonObject.with("update" to update?.takeIf { !beta }))
        if (isFile && !beta) return apk()
        val login = c.token?.let(tokens::get) ?: return text(401, "Unauthorized")
        if (c.q("user_id") != login.user) return text(403, "user_id does not match the token")
        val user = login.user
        val page = c.q("page")?.toIntOrNull() ?: 1
        val s = if (p.firstOrNull() == "seerr") p.drop(1) else emptyList()
        fun found(o: Any?) = if (o == null) text(404, "Not found") else json(o)
        // A user whose data says "Requests": false has no account on the request service.
        if ((s.isNotEmpty() || p == listOf("seerr-request")) && users.first { it.id == user }.s("Requests") == "false") return text(403, "No request account")
        return when {
            isFile -> apk()
            p == listOf("update") -> json(update ?: JsonNull)
            p == listOf("subscription") -> subscriptionOverride?.let { json(it) } ?: subscription(user, today)
            p == listOf("seerr-request") -> seerr.request(user, c.body, now).let { (code, body) -> if (code == 201) json(body, code) else text(code, body) }
            s == listOf("me") -> json(seerr.me(user, now))
            s == listOf("search") -> json(seerr.search(c.q("query").orEmpty(), page))
            s.size == 2 && s[0] == "genres" -> json(JsonArray(seerr.genres(s[1])))
            s.size == 2 && s[0] in setOf("movie", "tv") && s[1].toIntOrNull() != null -> found(seerr.details(s[0], s[1].toInt()))
            // A company card is asked for without a page; with one, it is the company's list.
            s.size == 2 && s[0] in setOf("studio", "network") && c.q("page") == null -> found(s[1].toIntOrNull()?.let { seerr.company(s[0], it) })
            s.isNotEmpty() -> found(seerr.list(s, page, today))
            else -> text(404, "Not found")
        }
    }

    /** The billing check finds no payment: the subscription has ended (yesterday at the latest), whatever the data says. */
    private fun subscription(user: String, today: LocalDate): MockResponse {
        val end = users.first { it.id == user }.s("subscription_end")?.let(LocalDate::parse)?.takeIf { it < today } ?: today.minusDays(1)
        return json(obj("user_id" to user, "end" to end.toString(), "days_left" to ChronoUnit.DAYS.between(today, end), "status" to "ended"))
    }

    /** The update's file: bytes of the size the data gives (not a real package). */
    private fun apk() = MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
        .setBody(Buffer().write(ByteArray(update!!.i("size") ?: 65536) { (it % 251).toByte() }))

    companion object {
        fun defaultData(): String = StandInServer::class.java.getResource("/server-data.json")!!.readText()
    }
}

/** Starts the stand-in on the loopback port given first (else a free one), with the data file given second (else the bundled one); prints its URL and blocks. */
fun main(args: Array<String>) {
    val server = StandInServer(args.getOrNull(1)?.let { File(it).readText() } ?: StandInServer.defaultData())
    println(server.start(args.getOrNull(0)?.toInt() ?: 0))
    Thread.currentThread().join()
}
