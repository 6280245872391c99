// Stand-in for an Emby media server's library (items, user data, live TV), which cannot be had here:
// the part of StandInServer that answers library queries from the data file and from what the app
// reported before (favourites, played state, positions, open live streams).
package stubs.server

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.i(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
internal fun JsonObject.d(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
internal fun JsonObject.arr(k: String) = this[k] as? JsonArray ?: JsonArray(emptyList())
internal fun JsonObject.strs(k: String) = arr(k).map { it.jsonPrimitive.content }
internal val JsonObject.id get() = s("Id")!!

/** A JSON value from a Kotlin one; null stays null (and [obj] leaves the key out). */
internal fun json(v: Any?): JsonElement? = when (v) {
    null, is JsonElement -> v as JsonElement?
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.mapNotNull(::json))
    else -> error("no JSON for $v")
}
internal fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.mapNotNull { (k, v) -> json(v)?.let { k to it } }.toMap())
internal fun JsonObject.with(vararg p: Pair<String, Any?>) = JsonObject(this + obj(*p))

/** Emby's date form, e.g. 2024-03-08T00:00:00.0000000Z: one width, so dates sort as strings. */
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'").withZone(ZoneOffset.UTC)
internal fun iso(t: Instant): String = ISO.format(t)
private fun isoDay(d: String?) = d?.let { if (it.length == 10) "${it}T00:00:00.0000000Z" else it }

/** One user's state of one item (Emby's UserData). */
internal class UserState(var position: Long = 0, var played: Boolean = false, var favorite: Boolean = false,
                         var lastPlayed: String? = null, var playCount: Int = 0, var hidden: Boolean = false)

internal class Library(data: JsonObject) {
    /** Every item but views and channels, in data order: movies, series, seasons, episodes, collections. */
    val items = LinkedHashMap<String, JsonObject>()
    val views = data.arr("libraries").map { (it as JsonObject).with("Type" to "CollectionFolder", "IsFolder" to true) }
    val channels = data.arr("channels").map { it as JsonObject }
    private val members = HashMap<String, List<String>>()
    private val state = HashMap<Pair<String, String>, UserState>()
    /** Open live streams: LiveStreamId → channel id. */
    val liveStreams = HashMap<String, String>()
    private var nextLive = 1

    init {
        for (e in data.arr("items")) {
            val o = e as JsonObject
            when (o.s("Type")) {
                "BoxSet" -> { members[o.id] = o.strs("Members"); add(o.with("IsFolder" to true, "ChildCount" to o.strs("Members").size)) }
                "Series" -> addSeries(o)
                else -> add(o.with("MediaType" to "Video", "MediaSources" to sources(o.id, o)))
            }
        }
    }

    /** Fills in what every item shows: full dates, run time, image tags, people; the compact data keys go. */
    private fun add(o: JsonObject) {
        items[o.id] = JsonObject(o - setOf("Minutes", "Video", "Audio", "Seasons", "Members", "People") + obj(
            "PremiereDate" to isoDay(o.s("PremiereDate")), "DateCreated" to isoDay(o.s("DateCreated")),
            "RunTimeTicks" to o.i("Minutes")?.let { it * 600_000_000L }, "ImageTags" to obj("Primary" to "p${o.id}"),
            "BackdropImageTags" to if (o.s("Type") in setOf("Movie", "Series", "BoxSet")) listOf("b${o.id}") else null,
            "People" to o["People"]?.let { o.strs("People").map { p -> p.split("/").let { (n, t) -> obj("Name" to n, "Type" to t) } } },
        ))
    }

    /** A series with its seasons and episodes; "Seasons" lists each season's episode names. */
    private fun addSeries(o: JsonObject) {
        val seasons = o.arr("Seasons").map { (it as JsonArray).map { n -> n.jsonPrimitive.content } }
        add(o.with("IsFolder" to true, "ChildCount" to seasons.size))
        val premiere = LocalDate.parse(o.s("PremiereDate")!!)
        val added = Instant.parse(isoDay(o.s("DateCreated")))
        var n = 0L
        seasons.forEachIndexed { si, eps ->
            val sid = "${o.id}-${si + 1}"
            val common = arrayOf("SeriesId" to o.id, "SeriesName" to o.s("Name"))
            add(obj("Id" to sid, "Name" to "Season ${si + 1}", "Type" to "Season", "ParentId" to o.id, "IndexNumber" to si + 1,
                "IsFolder" to true, "ChildCount" to eps.size, "DateCreated" to iso(added), *common))
            eps.forEachIndexed { ei, ep ->
                val aired = premiere.plusWeeks(n)
                add(obj("Id" to "$sid-${ei + 1}", "Name" to ep, "Type" to "Episode", "ParentId" to sid, "SeasonId" to sid,
                    "SeasonName" to "Season ${si + 1}", "ParentIndexNumber" to si + 1, "IndexNumber" to ei + 1, *common,
                    "PremiereDate" to aired.toString(), "ProductionYear" to aired.year, "DateCreated" to iso(added.plusSeconds(60 * n++)),
                    "Minutes" to o["Minutes"], "ParentBackdropItemId" to o.id, "ParentBackdropImageTags" to listOf("b${o.id}"),
                    "MediaType" to "Video", "MediaSources" to sources("$sid-${ei + 1}", o)))
            }
        }
    }

    /** One media source from the compact "Video" ("3840x2160 hevc HDR10") and "Audio" keys, with an internal and an external subtitle. */
    private fun sources(id: String, o: JsonObject): JsonArray {
        val (size, codec, range) = (o.s("Video") ?: "1920x1080 h264").split(" ").plus(listOf("h264", "SDR")).take(3)
        val (w, h) = size.split("x").map(String::toInt)
        val audio = o.strs("Audio").ifEmpty { listOf("eng") }
        val si = 1 + audio.size
        val streams = listOf(obj("Index" to 0, "Type" to "Video", "Codec" to codec, "Width" to w, "Height" to h, "VideoRange" to range)) +
            audio.mapIndexed { i, l -> obj("Index" to 1 + i, "Type" to "Audio", "Codec" to "aac", "Language" to l) } +
            obj("Index" to si, "Type" to "Subtitle", "Codec" to "subrip", "Language" to "eng", "IsExternal" to false) +
            obj("Index" to si + 1, "Type" to "Subtitle", "Codec" to "srt", "Language" to "ara", "IsExternal" to true,
                "DeliveryUrl" to "/Videos/$id/$id/Subtitles/${si + 1}/Stream.srt")
        return JsonArray(listOf(obj("Id" to id, "Container" to "mkv", "Protocol" to "File", "SupportsDirectPlay" to true, "SupportsDirectStream" to true,
            "MediaStreams" to streams, "RunTimeTicks" to o.i("Minutes")?.let { it * 600_000_000L })))
    }

    fun find(id: String): JsonObject? = items[id] ?: views.firstOrNull { it.id == id } ?: channels.firstOrNull { it.id == id }?.let { channel(it) }
    fun ud(user: String, id: String) = state.getOrPut(user to id) { UserState() }
    fun episodes(seriesId: String, seasonId: String? = null) =
        items.values.filter { it.s("Type") == "Episode" && it.s("SeriesId") == seriesId && (seasonId == null || it.s("SeasonId") == seasonId) }
    private fun children(id: String) = when (items[id]?.s("Type")) { "Series" -> episodes(id); "Season" -> episodes(items[id]!!.s("SeriesId")!!, id); else -> emptyList() }

    private fun isUnder(id: String, parent: String, recursive: Boolean): Boolean {
        if (members[parent]?.contains(id) == true) return true
        var p = items[id]?.s("ParentId")
        while (p != null) { if (p == parent) return true; if (!recursive) return false; p = items[p]?.s("ParentId") }
        return false
    }

    /** A series or season is played when all its episodes are; its last played date is theirs. */
    private fun played(user: String, id: String) = children(id).let { eps -> if (eps.isEmpty()) ud(user, id).played else eps.all { ud(user, it.id).played } }
    private fun lastPlayed(user: String, id: String) = (children(id).map { it.id } + id).mapNotNull { state[user to it]?.lastPlayed }.maxOrNull()

    fun userData(user: String, id: String): JsonObject {
        val u = ud(user, id); val eps = children(id)
        val run = items[id]?.get("RunTimeTicks")?.jsonPrimitive?.longOrNull
        return obj("PlaybackPositionTicks" to u.position, "PlayCount" to u.playCount, "IsFavorite" to u.favorite, "Played" to played(user, id),
            "LastPlayedDate" to lastPlayed(user, id), "PlayedPercentage" to run?.takeIf { u.position > 0 }?.let { u.position * 100.0 / it },
            "UnplayedItemCount" to eps.takeIf { it.isNotEmpty() }?.count { !ud(user, it.id).played })
    }

    /** The item as sent: MediaSources and People only when Fields asks for them; UserData but on channels. */
    fun out(user: String, o: JsonObject, fields: Set<String>): JsonObject {
        val base = JsonObject(o.filterKeys { it !in setOf("MediaSources", "People") || it in fields })
        return if (o.s("Type") == "TvChannel") base else base.with("UserData" to userData(user, o.id))
    }

    /** Quality from the first video stream (a series': its first episode's), by the app's thresholds. */
    private fun video(o: JsonObject): Pair<Int, Int> {
        val src = if (o.s("Type") == "Series") episodes(o.id).firstOrNull() else o
        val v = (src?.arr("MediaSources")?.firstOrNull() as? JsonObject)?.arr("MediaStreams")?.firstOrNull() as? JsonObject
        return (v?.i("Width") ?: 0) to (v?.i("Height") ?: 0)
    }
    private fun isHd(o: JsonObject) = video(o).let { (w, h) -> w >= 1200 || h >= 700 }
    private fun is4k(o: JsonObject) = video(o).let { (w, h) -> w >= 3200 || h >= 2000 }

    private fun sortKey(user: String, o: JsonObject, field: String): Comparable<*>? = when (field) {
        "SortName" -> o.s("Name")!!.lowercase().replace(Regex("^(the|a|an) "), "")
        "DateCreated", "PremiereDate" -> o.s(field)
        "ProductionYear" -> o.i(field)
        "CommunityRating" -> o.d(field)
        "DatePlayed" -> lastPlayed(user, o.id)
        else -> null
    }

    /** Sorts by each field of the comma list in turn; SortOrder gives one order for all, or one per field. */
    private fun sorted(user: String, list: List<JsonObject>, sortBy: String?, order: String?): List<JsonObject> {
        val fields = sortBy?.split(",")?.filter(String::isNotBlank).orEmpty()
        val orders = (order ?: "Ascending").split(",")
        return if (fields.isEmpty()) list else list.sortedWith { a, b ->
            fields.withIndex().firstNotNullOfOrNull { (i, f) ->
                val c = compareValues(sortKey(user, a, f), sortKey(user, b, f))
                if (c == 0) null else if (orders.getOrElse(i) { orders.last() } == "Descending") -c else c
            } ?: 0
        }
    }

    /** GET /Users/{user}/Items: the filters the app sends, then the sort, then StartIndex/Limit; the page and the total. */
    fun query(user: String, q: (String) -> String?): Pair<List<JsonObject>, Int> {
        val parent = q("ParentId")
        val types = q("IncludeItemTypes")?.split(",")
        val filters = q("Filters")?.split(",").orEmpty()
        val tags = q("Tags")?.lowercase()?.split("|")
        val genres = q("Genres")?.lowercase()?.split("|")
        val term = q("SearchTerm")?.lowercase()
        val maxDate = q("MaxPremiereDate")?.take(10)
        var list = q("Ids")?.split(",")?.mapNotNull(::find) ?: items.values.toList()
        // A collection's members keep its order.
        if (parent != null) list = (members[parent]?.mapNotNull(items::get) ?: list).filter { isUnder(it.id, parent, q("Recursive") == "true") }
        list = list.filter { o ->
            (types == null || o.s("Type") in types) &&
                filters.all { f -> when (f) { "IsFavorite" -> ud(user, o.id).favorite; "IsPlayed" -> played(user, o.id); else -> true } } &&
                (tags == null || o.strs("Tags").any { it.lowercase() in tags }) &&
                (genres == null || o.strs("Genres").any { it.lowercase() in genres }) &&
                (term == null || term in o.s("Name")!!.lowercase()) &&
                (maxDate == null || (o.s("PremiereDate") ?: "~").take(10) <= maxDate) &&
                (q("IsHD") == null || isHd(o) == (q("IsHD") == "true")) &&
                (q("Is4K") == null || is4k(o) == (q("Is4K") == "true"))
        }
        list = sorted(user, list, q("SortBy"), q("SortOrder"))
        return list.drop(q("StartIndex")?.toIntOrNull() ?: 0).take(q("Limit")?.toIntOrNull() ?: list.size) to list.size
    }

    /** Continue Watching: started, not finished, not hidden; most recently played first. */
    fun resume(user: String) = items.values.filter { o ->
        val u = ud(user, o.id); o.s("Type") in setOf("Movie", "Episode") && u.position > 0 && !u.played && !u.hidden
    }.sortedByDescending { ud(user, it.id).lastPlayed }

    /** Next Up: for each started series, the first unplayed episode after the last played one; latest played series first. */
    fun nextUp(user: String, seriesId: String?) = items.values.filter { it.s("Type") == "Series" && (seriesId == null || it.id == seriesId) }
        .mapNotNull { s ->
            val eps = episodes(s.id)
            val last = eps.indexOfLast { ud(user, it.id).played }
            if (last < 0) null else eps.drop(last + 1).firstOrNull { !ud(user, it.id).played }?.let { it to lastPlayed(user, s.id) }
        }.sortedByDescending { it.second }.map { it.first }

    fun seasons(seriesId: String) = items.values.filter { it.s("Type") == "Season" && it.s("ParentId") == seriesId }

    /** Same type, most shared genres first, then by rating. */
    fun similar(id: String): List<JsonObject> {
        val me = find(id) ?: return emptyList()
        val g = me.strs("Genres").toSet()
        return items.values.filter { it.s("Type") == me.s("Type") && it.id != id && it.strs("Genres").any(g::contains) }
            .sortedWith(compareByDescending<JsonObject> { it.strs("Genres").count(g::contains) }.thenByDescending { it.d("CommunityRating") })
    }

    /** Played or not: a series or season marks all its episodes. */
    fun setPlayed(user: String, id: String, played: Boolean, now: Instant) {
        for (t in children(id).map { it.id } + id) ud(user, t).apply {
            this.played = played; position = 0
            if (played) { playCount++; lastPlayed = iso(now) }
        }
    }

    /** A playback report keeps the position; at the stop, 90 % or more counts as played and under 5 % keeps no position. */
    fun report(user: String, id: String, ticks: Long, stopped: Boolean, now: Instant) {
        val run = items[id]?.get("RunTimeTicks")?.jsonPrimitive?.longOrNull ?: return
        val u = ud(user, id)
        u.position = ticks; u.lastPlayed = iso(now); u.hidden = false
        if (stopped && ticks >= run * 9 / 10) { u.played = true; u.playCount++; u.position = 0 }
        else if (stopped && ticks < run / 20) u.position = 0
    }

    /** A channel with its current programme, from its daily schedule ("Programs": name, minutes) that starts at midnight UTC. */
    fun channel(c: JsonObject, now: Instant = Instant.now()): JsonObject {
        val progs = c.arr("Programs").map { p -> (p as JsonArray).let { it[0].jsonPrimitive.content to it[1].jsonPrimitive.content.toLong() } }
        val midnight = now.atZone(ZoneOffset.UTC).toLocalDate().atStartOfDay().toInstant(ZoneOffset.UTC)
        val cycle = progs.sumOf { it.second }
        var start = midnight.plusSeconds((now.epochSecond - midnight.epochSecond) / 60 / cycle * cycle * 60)
        val (i, p) = progs.withIndex().first { (_, p) -> now < start.plusSeconds(p.second * 60).also { if (now >= it) start = it } }
        return JsonObject(c - setOf("Programs", "DirectStream") + obj("Type" to "TvChannel", "ChannelNumber" to c["Number"], "MediaType" to "Video",
            "ImageTags" to obj("Primary" to "p${c.id}"), "CurrentProgram" to obj("Id" to "${c.id}-p$i", "Name" to p.first,
                "StartDate" to iso(start), "EndDate" to iso(start.plusSeconds(p.second * 60)))))
    }

    /** Opens a live stream on a channel: a media source carrying the LiveStreamId; a channel without direct stream gets a transcoding URL. */
    fun openLive(channelId: String, playSession: String, token: String): JsonObject {
        val ls = "live${nextLive++}"
        liveStreams[ls] = channelId
        val direct = channels.first { it.id == channelId }.s("DirectStream") != "false"
        return obj("Id" to "$channelId-$ls", "LiveStreamId" to ls, "Container" to "ts", "Protocol" to "Http", "IsInfiniteStream" to true,
            "SupportsDirectStream" to direct, "SupportsTranscoding" to true,
            "TranscodingUrl" to if (direct) null else "/videos/$channelId/master.m3u8?MediaSourceId=$channelId-$ls&LiveStreamId=$ls&PlaySessionId=$playSession&api_key=$token",
            "MediaStreams" to listOf(obj("Index" to 0, "Type" to "Video", "Codec" to "h264", "Width" to 1920, "Height" to 1080),
                obj("Index" to 1, "Type" to "Audio", "Codec" to "aac", "Language" to "ara")))
    }
}
