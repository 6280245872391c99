/*
 * Wraps the TV app's HTTP traffic with its media server. That covers Emby library queries,
 * favorites and played state, live TV, playback reports, and image, stream and subtitle URLs, plus
 * a companion API under /showmax-app/api/public for config, updates, subscription and Seerr
 * requests. Every request goes through call(), which runs the blocking OkHttp call on
 * Dispatchers.IO, throws EmbyException for non-2xx replies and returns the body text; get,
 * seerrGet and the other callers then decode that text with one lenient Json instance. The base
 * URL, user id, device id and token are read from Session each time a request or URL is built, so
 * the values it holds at that moment are the ones used.
 */
package me.showmax.tv.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import me.showmax.tv.BuildConfig
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the Emby server and the app's public API. Authenticated Emby
 * requests carry the `X-Emby-Authorization` header; image and stream URLs
 * that need auth carry the token as `api_key`.
 */
class Emby(private val session: Session) {

    /**
     * One client serves every request: 15 seconds to connect and 30 to read, so a stalled server
     * ends in an IOException from call() rather than a coroutine that waits forever.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * ignoreUnknownKeys lets replies carry fields the models lack; coerceInputValues replaces a
     * null or unknown enum value with the property's default when the property is non-null and has
     * one.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val jsonType = "application/json".toMediaType()

    /** Value for the `X-Emby-Authorization` request header. */
    private val authHeader: String
        get() = buildString {
            // Rebuilt on every read, so it reflects the session's current device id and token;
            // while the token is empty the Token part is left out, which is the form
            // AuthenticateByName is sent with.
            append("MediaBrowser Client=\"SHOWMAX TV\"")
            append(", Device=\"Android TV\"")
            append(", DeviceId=\"").append(session.deviceId).append('"')
            append(", Version=\"${BuildConfig.VERSION_NAME}\"")
            if (session.token.isNotEmpty()) append(", Token=\"").append(session.token).append('"')
        }

    /**
     * A getter, not a stored value, so a changed session.userId is picked up by the next request.
     */
    private val userPath get() = "/Users/${session.userId}"

    /** Full Emby URL, token-free. */
    fun url(path: String, params: Map<String, String?> = emptyMap()): HttpUrl {
        // Paths here start with a slash and go after baseUrl plus /emby; base B with path
        // /Shows/x/Seasons gives B/emby/Shows/x/Seasons. A query written into the path, as in
        // hideFromResume, is parsed as a query by toHttpUrl, which throws IllegalArgumentException
        // when the text is not an http or https URL.
        val b = "${session.baseUrl}/emby$path".toHttpUrl().newBuilder()
        // Null values are skipped, so callers pass optional parameters unconditionally; nextUp()
        // with no series sends no SeriesId at all.
        params.forEach { (k, v) -> if (v != null) b.addQueryParameter(k, v) }
        return b.build()
    }

    /**
     * execute() blocks the thread, hence the IO dispatcher; use{} closes the response on both
     * paths, and the body is read before the status check so an error carries up to 200 characters
     * of the server's reply.
     */
    private suspend fun call(req: Request): String = withContext(Dispatchers.IO) {
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw EmbyException(resp.code, body.take(200))
            body
        }
    }

    /**
     * Inline and reified so each call site picks the decode type, for example ItemsResult or Item,
     * without passing a serializer.
     */
    private suspend inline fun <reified T> get(path: String, query: Map<String, String?> = emptyMap()): T {
        val req = Request.Builder().url(url(path, query))
            .header("X-Emby-Authorization", authHeader).build()
        return json.decodeFromString(call(req))
    }

    /**
     * The reply body is discarded; only a thrown failure reaches the caller.
     */
    private suspend fun post(path: String, body: String) {
        val req = Request.Builder().url(url(path))
            .header("X-Emby-Authorization", authHeader)
            .post(body.toRequestBody(jsonType)).build()
        call(req)
    }

    // ──────────────────────────── auth ────────────────────────────

    suspend fun login(username: String, password: String): AuthResult {
        // buildJsonObject escapes quotes and backslashes in the credentials, which string
        // templating would not.
        val body = buildJsonObject {
            put("Username", username)
            put("Pw", password)
        }.toString()
        // The result is only returned; storing its token or user id in the session is left to the
        // caller, and until then authHeader still lacks a token.
        val req = Request.Builder().url(url("/Users/AuthenticateByName"))
            .header("X-Emby-Authorization", authHeader)
            .post(body.toRequestBody(jsonType)).build()
        return json.decodeFromString(call(req))
    }

    /**
     * Failures come back as a failed Result instead of being thrown, so the caller can finish
     * signing out even when the server is unreachable.
     */
    suspend fun logout(): Result<Unit> = runCatching {
        post("/Sessions/Logout", "{}")
    }

    // ──────────────────────── app-config helpers ────────────────────────
    // Reads of /showmax-app/api/public/.

    /** App config, defaulting to an empty one on any failure. */
    suspend fun appConfig(): AppConfig = appConfigOrNull() ?: AppConfig()

    /** App config, or `null` when it can't be read. */
    suspend fun appConfigOrNull(): AppConfig? = runCatching {
        // No Emby header is sent, so this works before login; no-cache asks intermediaries for a
        // fresh copy, and network, status and parse errors all become null.
        val req = Request.Builder().url("${session.baseUrl}/showmax-app/api/public/config")
            .header("Cache-Control", "no-cache").build()
        json.decodeFromString<AppConfig>(call(req))
    }.getOrNull()

    /** Latest published update, or `null` when there is none or it can't be read. */
    suspend fun myUpdate(): UpdateInfo? = runCatching {
        // Decoding as a nullable type lets a JSON null body mean no update, while errors are also
        // turned into null by getOrNull.
        val req = Request.Builder().url(seerrUrl("update"))
            .header("X-Emby-Token", session.token).build()
        json.decodeFromString<UpdateInfo?>(call(req))
    }.getOrNull()

    /**
     * Where to fetch an update's APK and the headers that must go with it.
     * A normal release is fetched from its absolute URL with no headers; a
     * beta build comes from the server, so it needs the user's token and id.
     */
    fun updateDownload(info: UpdateInfo): Pair<String, Map<String, String>> =
        if (info.beta)
            "${session.baseUrl}${info.url}?user_id=${session.userId}" to
                mapOf("X-Emby-Token" to session.token)
        else absolute(info.url) to emptyMap()

    /** The caller's subscription, or `null` when it can't be read. */
    suspend fun subscription(): Subscription? = runCatching {
        // The user id goes in the query string and the token in X-Emby-Token, the same split that
        // seerrUrl applies.
        val req = Request.Builder()
            .url("${session.baseUrl}/showmax-app/api/public/subscription?user_id=${session.userId}")
            .header("X-Emby-Token", session.token).build()
        json.decodeFromString<Subscription>(call(req))
    }.getOrNull()

    /** Seerr proxy URL with `user_id` injected (token goes in the header). */
    private fun seerrUrl(path: String, query: Map<String, String?> = emptyMap()): HttpUrl {
        // user_id is added first, so a query map holding its own user_id adds a second one rather
        // than replacing it.
        val b = "${session.baseUrl}/showmax-app/api/public/$path".toHttpUrl().newBuilder()
            .addQueryParameter("user_id", session.userId)
        query.forEach { (k, v) -> if (v != null) b.addQueryParameter(k, v) }
        return b.build()
    }

    /**
     * Same pattern as get but against the public API, with the token sent as X-Emby-Token instead
     * of the Emby authorization header.
     */
    private suspend inline fun <reified T> seerrGet(path: String, query: Map<String, String?> = emptyMap()): T {
        val req = Request.Builder().url(seerrUrl(path, query))
            .header("X-Emby-Token", session.token).build()
        return json.decodeFromString(call(req))
    }

    /** My Seerr account. Throws on failure. */
    suspend fun seerrMe(language: String): SeerrMe =
        seerrGet("seerr/me", mapOf("language" to language))

    /** A discover feed of the given [kind]. */
    suspend fun seerrDiscover(kind: String, language: String, page: Int = 1): SeerrPage =
        seerrGet("seerr/discover/$kind", mapOf("page" to page.toString(), "language" to language))

    /** A Seerr list at `seerr/[path]`. */
    suspend fun seerrList(path: String, language: String, page: Int = 1): SeerrPage =
        seerrGet("seerr/$path", mapOf("page" to page.toString(), "language" to language))

    /** Genre list for movie/tv in [language]. */
    suspend fun seerrGenres(type: String, language: String): List<SeerrGenre> =
        seerrGet("seerr/genres/$type", mapOf("language" to language))

    /** A company card of the given [kind]. */
    suspend fun seerrCompany(kind: String, id: Int): SeerrNamed =
        seerrGet("seerr/$kind/$id")

    /**
     * Always fetches page 1; there is no page parameter as there is for discover and list feeds.
     */
    suspend fun seerrSearch(query: String, language: String): SeerrPage =
        seerrGet("seerr/search", mapOf("query" to query, "page" to "1", "language" to language))

    /** Movie/tv details. */
    suspend fun seerrDetails(type: String, id: Int, language: String): SeerrMedia =
        seerrGet("seerr/$type/$id", mapOf("language" to language))

    /** Submit a request; [seasons] is only sent when not null. */
    suspend fun seerrRequest(type: String, id: Int, seasons: List<Int>?) {
        val body = buildJsonObject {
            // mediaId is written as a JSON number, not a string.
            put("mediaType", type); put("mediaId", id)
            // Seasons become a JSON number array, so listOf(1, 3) sends "seasons":[1,3]; an empty
            // list still sends [], and only null leaves the key out.
            if (seasons != null) put("seasons", kotlinx.serialization.json.JsonArray(seasons.map { JsonPrimitive(it) }))
        }.toString()
        // The reply is not decoded; success means a 2xx status.
        val req = Request.Builder().url(seerrUrl("seerr-request"))
            .header("X-Emby-Token", session.token)
            .post(body.toRequestBody(jsonType)).build()
        call(req)
    }

    // ─────────────────────────── queries ───────────────────────────

    suspend fun views(): List<Item> =
        get<ItemsResult>("$userPath/Views").items

    /**
     * Defaults come first and params second in the map sum, so a caller key with the same name
     * wins, for example "Recursive" to "false".
     */
    suspend fun items(params: Map<String, String?>): List<Item> =
        get<ItemsResult>("$userPath/Items", mapOf("Fields" to FIELDS, "Recursive" to "true") + params).items

    /**
     * Fetches the given ids and returns them in the exact order requested,
     * dropping ids that no longer resolve.
     */
    suspend fun itemsByIds(ids: List<String>): List<Item> {
        // Returning early avoids a request with an empty Ids value.
        if (ids.isEmpty()) return emptyList()
        // At most 100 ids per request keeps each URL bounded: 250 ids make three sequential calls
        // of 100, 100 and 50. associateBy keeps the last item for a repeated id.
        val byId = ids.chunked(100).flatMap { chunk ->
            items(mapOf("Ids" to chunk.joinToString(",")))
        }.associateBy { it.id }
        // Output follows the caller's list: a repeated id yields the item twice, and ids the
        // server did not return are dropped.
        return ids.mapNotNull { byId[it] }
    }

    /**
     * Decoded straight into Item; the extra fields give playback and the detail screen media
     * sources, streams and cast.
     */
    suspend fun item(id: String): Item =
        get("$userPath/Items/$id", mapOf("Fields" to "$FIELDS,MediaSources,MediaStreams,People"))

    /**
     * Capped at 20 video items, with the same FIELDS as list rows.
     */
    suspend fun resume(): List<Item> =
        get<ItemsResult>(
            "$userPath/Items/Resume",
            mapOf("Fields" to FIELDS, "Limit" to "20", "MediaTypes" to "Video"),
        ).items

    /**
     * A null seriesId is dropped by url(), giving next-up episodes across all series instead of
     * one.
     */
    suspend fun nextUp(seriesId: String? = null): List<Item> =
        get<ItemsResult>(
            "/Shows/NextUp",
            mapOf("UserId" to session.userId, "Fields" to FIELDS, "Limit" to "20", "SeriesId" to seriesId),
        ).items

    /** A dashboard row by its home-row type: "resume", "mylist" or "nextup". */
    suspend fun dashboard(type: String): List<Item> = when (type) {
        "resume" -> resume()
        "mylist" -> favorites()
        else -> nextUp()
    }

    /**
     * Goes through items(), so FIELDS and Recursive=true apply too; the newest 100 favorites by
     * creation date are returned.
     */
    suspend fun favorites(): List<Item> = items(
        mapOf(
            "Filters" to "IsFavorite",
            "IncludeItemTypes" to "Movie,Series,Season,Episode,Video",
            "SortBy" to "DateCreated",
            "SortOrder" to "Descending",
            "Limit" to "100",
        ),
    )

    /**
     * Everything the account has played — movies and series — most recent
     * first. Played episodes are collapsed by `SeriesId`, keeping each
     * series' latest play date.
     */
    suspend fun watched(): List<Item> = coroutineScope {
        // One filter serves both queries; only IncludeItemTypes differs.
        val filter = mapOf("Filters" to "IsPlayed", "SortBy" to "DatePlayed", "SortOrder" to "Descending")
        // Both queries run concurrently inside coroutineScope; if one throws, the other is
        // cancelled and the exception leaves watched().
        val moviesJob = async { items(filter + ("IncludeItemTypes" to "Movie")) }
        val episodesJob = async { items(filter + ("IncludeItemTypes" to "Episode")) }
        val movies = moviesJob.await()
        val episodes = episodesJob.await()

        // Pairs of item id and last played date string; movies add their own id and series add the
        // series id.
        val seen = mutableListOf<Pair<String, String>>()
        // A movie with no lastPlayedDate is left out even when the server counts it as played.
        movies.forEach { m -> m.userData?.lastPlayedDate?.let { seen += m.id to it } }
        val showLatest = mutableMapOf<String, String>()
        episodes.forEach { ep ->
            val series = ep.seriesId ?: return@forEach
            val played = ep.userData?.lastPlayedDate ?: return@forEach
            // Dates are compared as strings, starting from an empty string, so the first date seen
            // always sets the entry; with episodes of one series played at times A and B where B
            // sorts higher, the map ends at B in either order.
            if (played > (showLatest[series] ?: "")) showLatest[series] = played
        }
        // Series ids join the movie ids, so the later fetch returns Series items rather than
        // episodes.
        seen += showLatest.toList()

        // Newest first.
        val ordered = seen.sortedByDescending { it.second }.map { it.first }
        // distinct() keeps the first, and so newest, occurrence of each id; itemsByIds keeps this
        // order and drops ids that no longer resolve.
        itemsByIds(ordered.distinct())
    }

    /** Favorite/unfavorite an item for the account. */
    suspend fun setFavorite(id: String, favorite: Boolean) {
        // true posts to FavoriteItems/id; false posts to FavoriteItems/id/Delete.
        val path = "$userPath/FavoriteItems/$id" + if (favorite) "" else "/Delete"
        post(path, "{}")
    }

    /** Mark an item as played. */
    suspend fun markWatched(id: String) {
        // A bodyless action; "{}" is sent so the request still has a JSON POST body.
        post("$userPath/PlayedItems/$id", "{}")
    }

    /** Mark an item as not played. */
    suspend fun markUnplayed(id: String) {
        post("$userPath/PlayedItems/$id/Delete", "{}")
    }

    /** Hide an item from Continue Watching. */
    suspend fun hideFromResume(id: String) {
        // Hide=true is parsed as a query parameter by url(), not kept as part of the path.
        post("$userPath/Items/$id/HideFromResume?Hide=true", "{}")
    }

    /**
     * Capped at 60 movies or series; FIELDS and Recursive come from items().
     */
    suspend fun search(term: String): List<Item> = items(
        mapOf("SearchTerm" to term, "IncludeItemTypes" to "Movie,Series", "Limit" to "60"),
    )

    /** Genre names present in a view. */
    suspend fun genres(parentId: String?, type: String): List<String> =
        get<ItemsResult>(
            "/Genres",
            mapOf("ParentId" to parentId, "UserId" to session.userId, "IncludeItemTypes" to type,
                "Recursive" to "true", "SortBy" to "SortName"),
        ).items.map { it.name }

    /**
     * UserId makes the server attach this user's data to each season.
     */
    suspend fun seasons(seriesId: String): List<Item> =
        get<ItemsResult>(
            "/Shows/$seriesId/Seasons",
            mapOf("UserId" to session.userId, "Fields" to FIELDS),
        ).items

    /**
     * A null season or limit is left out, so by default every episode of the series is returned;
     * MediaSources is added for playback.
     */
    suspend fun episodes(seriesId: String, seasonId: String? = null, limit: Int? = null): List<Item> =
        get<ItemsResult>(
            "/Shows/$seriesId/Episodes",
            mapOf(
                "UserId" to session.userId,
                "SeasonId" to seasonId,
                "Fields" to "$FIELDS,MediaSources",
                "Limit" to limit?.toString(),
            ),
        ).items

    /**
     * At most 16 related items.
     */
    suspend fun similar(id: String): List<Item> =
        get<ItemsResult>(
            "/Items/$id/Similar",
            mapOf("UserId" to session.userId, "Fields" to FIELDS, "Limit" to "16"),
        ).items

    // ──────────────────────────── Live TV ────────────────────────────

    /**
     * Channel list with the current programme attached
     * (`AddCurrentProgram=true`) and without user data.
     */
    suspend fun channels(): List<Item> =
        get<ItemsResult>(
            "/LiveTv/Channels",
            mapOf(
                "UserId" to session.userId,
                "EnableImages" to "true",
                "AddCurrentProgram" to "true",
                "EnableUserData" to "false",
                "Fields" to "PrimaryImageAspectRatio",
            ),
        ).items

    /**
     * Live PlaybackInfo with a fixed DeviceProfile: H.264/HEVC + AAC/AC3 in
     * TS over HLS, external SRT subtitles.
     */
    suspend fun livePlaybackInfo(channelId: String): PlaybackInfo {
        // The JSON is written by hand, with the user id placed in it unescaped; the bitrate cap of
        // 200,000,000 bits per second appears in both the profile and the top-level request.
        val profile = """{"DeviceProfile":{"MaxStreamingBitrate":200000000,"DirectPlayProfiles":[{"Type":"Video"},{"Type":"Audio"}],"TranscodingProfiles":[{"Container":"ts","Type":"Video","Protocol":"hls","AudioCodec":"aac,ac3","VideoCodec":"h264,hevc","Context":"Streaming"}],"SubtitleProfiles":[{"Format":"srt","Method":"External"}]},""" +
            """"UserId":"${session.userId}","AutoOpenLiveStream":true,"IsPlayback":true,"MaxStreamingBitrate":200000000}"""
        // UserId, IsPlayback and AutoOpenLiveStream are sent both in the query and in the body.
        val req = Request.Builder()
            .url(url("/Items/$channelId/PlaybackInfo",
                mapOf("UserId" to session.userId, "IsPlayback" to "true", "AutoOpenLiveStream" to "true")))
            .header("X-Emby-Authorization", authHeader)
            .post(profile.toRequestBody(jsonType))
            .build()
        return json.decodeFromString(call(req))
    }

    /**
     * Stream URL for a live channel: the server's transcoding URL when the
     * source can't be direct-streamed, otherwise the static TS stream with
     * the live-stream ids attached.
     */
    fun liveStreamUrl(channelId: String, source: MediaSource, playSessionId: String): String {
        val external = source.transcodingUrl
        // The transcoding URL is used only when direct streaming is unsupported and the server
        // supplied one; removePrefix stops /emby doubling, so "/emby/v/master.m3u8" and
        // "/v/master.m3u8" both end up as baseUrl/emby/v/master.m3u8.
        if (!source.supportsDirectStream && external != null) {
            return "${session.baseUrl}/emby${external.removePrefix("/emby")}"
        }
        // A null liveStreamId is simply left out of the query; the token goes in as api_key
        // because the player sends no auth header.
        return url(
            "/Videos/$channelId/stream.ts",
            mapOf(
                "static" to "true",
                "MediaSourceId" to source.id,
                "LiveStreamId" to source.liveStreamId,
                "PlaySessionId" to playSessionId,
                "DeviceId" to session.deviceId,
                "api_key" to session.token,
            ),
        ).toString()
    }

    /** Close an open live stream. */
    suspend fun closeLiveStream(liveStreamId: String): Result<Unit> = runCatching {
        // The id goes into the query text unencoded; any failure is returned in the Result rather
        // than thrown.
        post("/LiveStreams/Close?LiveStreamId=$liveStreamId", "{}")
    }

    // ──────────────────────────── progress ────────────────────────────

    /** Advertise this client's playback capabilities and supported commands. */
    suspend fun reportCapabilities() {
        // Tells the server this session plays video and accepts the listed remote commands.
        post(
            "/Sessions/Capabilities/Full",
            """{"PlayableMediaTypes":["Video"],"SupportedCommands":["DisplayMessage","Play","SetAudioStreamIndex","SetSubtitleStreamIndex"],"SupportsMediaControl":true,"SupportsSync":false}""",
        )
    }

    /**
     * Positions are Emby ticks, 10,000,000 per second, so 90 seconds is 900,000,000; start reports
     * are always sent as not paused.
     */
    suspend fun reportStart(itemId: String, sourceId: String, playSessionId: String, positionTicks: Long, liveStreamId: String? = null): Result<Unit> = runCatching {
        post("/Sessions/Playing", progressBody(itemId, sourceId, playSessionId, positionTicks, paused = false, liveStreamId = liveStreamId))
    }

    /**
     * Only progress reports carry the paused flag and the selected audio and subtitle indexes.
     */
    suspend fun reportProgress(itemId: String, sourceId: String, playSessionId: String, positionTicks: Long, paused: Boolean, audioIndex: Int? = null, subtitleIndex: Int? = null): Result<Unit> = runCatching {
        post("/Sessions/Playing/Progress", progressBody(itemId, sourceId, playSessionId, positionTicks, paused, audioIndex = audioIndex, subtitleIndex = subtitleIndex))
    }

    /**
     * Passing the same liveStreamId as at start lets the server tie the stop report to that live
     * stream.
     */
    suspend fun reportStopped(itemId: String, sourceId: String, playSessionId: String, positionTicks: Long, liveStreamId: String? = null): Result<Unit> = runCatching {
        post("/Sessions/Playing/Stopped", progressBody(itemId, sourceId, playSessionId, positionTicks, paused = false, liveStreamId = liveStreamId))
    }

    /**
     * Playback report body. LiveStreamId and the stream indexes are only
     * included when given.
     */
    private fun progressBody(
        itemId: String, sourceId: String, psid: String, ticks: Long, paused: Boolean,
        liveStreamId: String? = null,
        audioIndex: Int? = null, subtitleIndex: Int? = null,
    ): String = buildJsonObject {
        // Indexes are added only when given, so a report that omits them does not send a value
        // that could overwrite the current selection.
        if (audioIndex != null) put("AudioStreamIndex", audioIndex)
        if (subtitleIndex != null) put("SubtitleStreamIndex", subtitleIndex)
        put("ItemId", itemId)
        put("MediaSourceId", sourceId)
        put("PlaySessionId", psid)
        if (liveStreamId != null) put("LiveStreamId", liveStreamId)
        put("PositionTicks", ticks)
        put("IsPaused", paused)
        // Every report states DirectPlay and CanSeek=true, including reports for live streams.
        put("PlayMethod", "DirectPlay")
        put("CanSeek", true)
    }.toString()

    // ───────────────────────────── images ─────────────────────────────

    fun absolute(path: String): String = "${session.baseUrl}$path"

    /** An image URL; the tag is left out when it is null. */
    fun image(id: String, type: String, tag: String? = null, maxWidth: Int = 600): String =
        url(
            "/Items/$id/Images/$type",
            mapOf("maxWidth" to maxWidth.toString(), "quality" to "85", "tag" to tag),
        ).toString()

    /**
     * Fallback order: the item's first backdrop, then the parent's first backdrop, then the item's
     * Thumb, else null so the caller picks its own placeholder.
     */
    fun backdropUrl(item: Item, maxWidth: Int = 1920): String? = when {
        item.backdropImageTags.isNotEmpty() ->
            image(item.id, "Backdrop", item.backdropImageTags[0], maxWidth)
        // Both the parent id and at least one parent tag are required before the parent's image is
        // used.
        item.parentBackdropItemId != null && item.parentBackdropImageTags.isNotEmpty() ->
            image(item.parentBackdropItemId, "Backdrop", item.parentBackdropImageTags[0], maxWidth)
        item.imageTags.containsKey("Thumb") -> image(item.id, "Thumb", item.imageTags["Thumb"], maxWidth)
        else -> null
    }

    /** Title artwork from Emby, when the item has it. */
    fun logoUrl(item: Item, width: Int = 800): String? = when {
        // Logo lookup prefers the item's own logo over its parent's.
        item.imageTags.containsKey("Logo") -> image(item.id, "Logo", item.imageTags["Logo"], width)
        // A null parentLogoImageTag gives a URL without a tag.
        item.parentLogoItemId != null -> image(item.parentLogoItemId, "Logo", item.parentLogoImageTag, width)
        else -> null
    }

    fun posterUrl(item: Item): String? = when {
        // Posters are requested 400 pixels wide; an episode without its own Primary image falls
        // back to its series' Primary image.
        item.imageTags.containsKey("Primary") -> image(item.id, "Primary", item.imageTags["Primary"], 400)
        // No tag is known for the series image, so the URL carries none.
        item.seriesId != null -> image(item.seriesId, "Primary", maxWidth = 400)
        else -> null
    }

    // ──────────────────────────── playback ────────────────────────────

    fun streamUrl(itemId: String, sourceId: String, playSessionId: String): String =
        url(
            "/Videos/$itemId/stream",
            mapOf(
                "static" to "true",
                "MediaSourceId" to sourceId,
                "DeviceId" to session.deviceId,
                "PlaySessionId" to playSessionId,
                "api_key" to session.token,
            ),
        ).toString()

    fun subtitleUrl(itemId: String, sourceId: String, index: Int, codec: String?): String {
        // Codec names are lowercased before matching: "WebVTT" becomes vtt, "SSA" becomes ass, and
        // null or any other codec falls back to srt.
        val ext = when (codec?.lowercase()) {
            "ass", "ssa" -> "ass"
            "vtt", "webvtt" -> "vtt"
            else -> "srt"
        }
        // The token goes in as api_key because subtitle files are fetched by the player without
        // headers.
        return url("/Videos/$itemId/$sourceId/Subtitles/$index/Stream.$ext", mapOf("api_key" to session.token)).toString()
    }

    companion object {
        /**
         * Shared list of extra fields sent with most item queries; item() and episodes() append
         * more to it.
         */
        const val FIELDS = "Overview,OfficialRating,CommunityRating,ProductionYear," +
            "RunTimeTicks,ChildCount,Genres,BackdropImageTags,ImageTags,ParentBackdropImageTags,UserData"
    }
}
