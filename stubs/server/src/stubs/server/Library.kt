// Stand-in for an Emby media server's library (items, user data, live TV), which cannot be had here:
// the part of StandInServer that answers the library queries from the data file and from what the
// app reported before (favourites, played state, positions, open live streams).
package stubs.server

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

internal fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.i(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
internal fun JsonObject.arr(k: String) = this[k] as? JsonArray ?: JsonArray(emptyList())
internal fun JsonObject.strs(k: String) = arr(k).map { it.jsonPrimitive.content }
internal fun JsonObject.with(vararg p: Pair<String, JsonElement?>) = JsonObject(this + p.mapNotNull { (k, v) -> v?.let { k to it } })
internal fun strArray(l: List<String>) = JsonArray(l.map(::JsonPrimitive))

/** Emby's date form, e.g. 2024-03-08T00:00:00.0000000Z: one width, so dates sort as strings. */
internal val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'").withZone(ZoneOffset.UTC)
internal fun iso(t: Instant): String = ISO.format(t)
private fun isoDay(d: String?) = d?.let { if (it.length == 10) "${it}T00:00:00.0000000Z" else it }

/** One user's state of one item (Emby's UserData). */
internal class UserState(var position: Long = 0, var played: Boolean = false, var favorite: Boolean = false,
                         var lastPlayed: String? = null, var playCount: Int = 0, var hidden: Boolean = false)

internal class Library(data: JsonObject) {
    /** Every item but views and channels, in data order: movies, series, seasons, episodes, collections. */
    val items = LinkedHashMap<String, JsonObject>()
    val views = data.arr("libraries").map { v -> (v as JsonObject).with("Type" to JsonPrimitive("CollectionFolder"), "IsFolder" to JsonPrimitive(true)) }
    val channels = data.arr("channels").map { it as JsonObject }
    private val members = HashMap<String, List<String>>()
    private val state = HashMap<Pair<String, String>, UserState>()
    /** Open live streams: LiveStreamId → channel id. */
    val liveStreams = HashMap<String, String>()
    private var nextLive = 1

    init {
        for (e in data.arr("items")) {
            val o = e as JsonObject
            val id = o.s("Id")!!
            when (o.s("Type")) {
                "BoxSet" -> { members[id] = o.strs("Members"); add(o.with("IsFolder" to JsonPrimitive(true), "ChildCount" to JsonPrimitive(o.strs("Members").size))) }
                "Series" -> addSeries(o)
                else -> add(o.with("MediaType" to JsonPrimitive("Video"), "MediaSources" to sources(id, o)))
            }
        }
    }

    /** Fills in what every item shows: full dates, run time, image tags; the compact data keys go. */
    private fun add(o: JsonObject) {
        val id = o.s("Id")!!
        val minutes = o.i("Minutes")
        items[id] = JsonObject(o - setOf("Minutes", "Video", "Audio", "Seasons", "Members", "People") + listOfNotNull(
            "PremiereDate" to JsonPrimitive(isoDay(o.s("PremiereDate"))), "DateCreated" to JsonPrimitive(isoDay(o.s("DateCreated"))),
            minutes?.let { "RunTimeTicks" to JsonPrimitive(it * 600_000_000L) },
            "ImageTags" to buildJsonObject { put("Primary", "p$id") },
            if (o.s("Type") in setOf("Movie", "Series", "BoxSet")) "BackdropImageTags" to strArray(listOf("b$id")) else null,
            if (o.containsKey("People")) "People" to JsonArray(o.strs("People").map { p ->
                val (name, type) = p.split("/"); buildJsonObject { put("Name", name); put("Type", type) } }) else null,
        ).filter { it.second !is JsonPrimitive || (it.second as JsonPrimitive).contentOrNull != null })
    }

    /** A series with its seasons and episodes; "Seasons" lists each season's episode names. */
    private fun addSeries(o: JsonObject) {
        val id = o.s("Id")!!; val name = o.s("Name")!!
        val seasons = o.arr("Seasons").map { (it as JsonArray).map { n -> n.jsonPrimitive.content } }
        add(o.with("IsFolder" to JsonPrimitive(true), "ChildCount" to JsonPrimitive(seasons.size)))
        val premiere = LocalDate.parse(o.s("PremiereDate")!!)
        val added = Instant.parse(isoDay(o.s("DateCreated")))
        var n = 0L
        seasons.forEachIndexed { si, eps ->
            val sid = "$id-${si + 1}"
            val series = arrayOf("SeriesId" to JsonPrimitive(id), "SeriesName" to JsonPrimitive(name))
            add(JsonObject(mapOf("Id" to JsonPrimitive(sid), "Name" to JsonPrimitive("Season ${si + 1}"), "Type" to JsonPrimitive("Season"),
                "ParentId" to JsonPrimitive(id), "IndexNumber" to JsonPrimitive(si + 1), "IsFolder" to JsonPrimitive(true),
                "ChildCount" to JsonPrimitive(eps.size), "DateCreated" to JsonPrimitive(iso(added)), *series)))
            eps.forEachIndexed { ei, ep ->
                val eid = "$sid-${ei + 1}"
                val aired = premiere.plusWeeks(n)
                add(JsonObject(mapOf("Id" to JsonPrimitive(eid), "Name" to JsonPrimitive(ep), "Type" to JsonPrimitive("Episode"),
                    "ParentId" to JsonPrimitive(sid), "SeasonId" to JsonPrimitive(sid), "SeasonName" to JsonPrimitive("Season ${si + 1}"),
                    "ParentIndexNumber" to JsonPrimitive(si + 1), "IndexNumber" to JsonPrimitive(ei + 1), *series,
                    "PremiereDate" to JsonPrimitive(aired.toString()), "ProductionYear" to JsonPrimitive(aired.year),
                    "DateCreated" to JsonPrimitive(iso(added.plusSeconds(60 * n++))), "Minutes" to o["Minutes"]!!,
                    "ParentBackdropItemId" to JsonPrimitive(id), "ParentBackdropImageTags" to strArray(listOf("b$id")),
                    "MediaType" to JsonPrimitive("Video"), "MediaSources" to sources(eid, o))))
            }
        }
    }

    /** One media source from the compact "Video" ("3840x2160 hevc HDR10") and "Audio" keys, with an internal and an external subtitle. */
    private fun sources(id: String, o: JsonObject): JsonArray {
        val v = (o.s("Video") ?: "1920x1080 h264").split(" ")
        val (w, h) = v[0].split("x").map(String::toInt)
        val audio = o.strs("Audio").ifEmpty { listOf("eng") }
        val streams = buildJsonArray {
            add(buildJsonObject { put("Index", 0); put("Type", "Video"); put("Codec", v.getOrElse(1) { "h264" }); put("Width", w); put("Height", h)
                put("VideoRange", v.getOrElse(2) { "SDR" }); put("DisplayTitle", "${h}p ${v.getOrElse(1) { "h264" }.uppercase()} ${v.getOrElse(2) { "SDR" }}") })
            audio.forEachIndexed { i, l -> add(buildJsonObject { put("Index", 1 + i); put("Type", "Audio"); put("Codec", "aac"); put("Language", l); put("Channels", 6); put("DisplayTitle", "$l AAC 5.1") }) }
            val si = 1 + audio.size
            add(buildJsonObject { put("Index", si); put("Type", "Subtitle"); put("Codec", "subrip"); put("Language", "eng"); put("DisplayTitle", "English"); put("IsExternal", false) })
            add(buildJsonObject { put("Index", si + 1); put("Type", "Subtitle"); put("Codec", "srt"); put("Language", "ara"); put("DisplayTitle", "Arabic (SRT)"); put("IsExternal", true)
                put("DeliveryUrl", "/Videos/$id/$id/Subtitles/${si + 1}/Stream.srt") })
        }
        return JsonArray(listOf(buildJsonObject { put("Id", id); put("Container", "mkv"); put("Protocol", "File"); put("SupportsDirectPlay", true)
            put("SupportsDirectStream", true); put("MediaStreams", streams); o.i("Minutes")?.let { put("RunTimeTicks", it * 600_000_000L) } }))
    }

    fun find(id: String): JsonObject? = items[id] ?: views.firstOrNull { it.s("Id") == id } ?: channels.firstOrNull { it.s("Id") == id }?.let(::channel)
    fun ud(user: String, id: String) = state.getOrPut(user to id) { UserState() }
    private fun type(id: String) = items[id]?.s("Type")
    fun episodes(seriesId: String, seasonId: String? = null) = items.values.filter { it.s("Type") == "Episode" && it.s("SeriesId") == seriesId && (seasonId == null || it.s("SeasonId") == seasonId) }
    private fun children(id: String) = when (type(id)) { "Series" -> episodes(id); "Season" -> episodes(items[id]!!.s("SeriesId")!!, id); else -> emptyList() }

    private fun isUnder(id: String, parent: String, recursive: Boolean): Boolean {
        if (members[parent]?.contains(id) == true) return true
        var p = items[id]?.s("ParentId")
        while (p != null) { if (p == parent) return true; if (!recursive) return false; p = items[p]?.s("ParentId") }
        return false
    }

    /** Played, last played date and unplayed count; a series or season sums up its episodes. */
    private fun played(user: String, id: String): Boolean = children(id).let { eps -> if (eps.isEmpty()) ud(user, id).played else eps.all { ud(user, it.s("Id")!!).played } }
    private fun lastPlayed(user: String, id: String): String? = (children(id).map { it.s("Id")!! } + id).mapNotNull { state[user to it]?.lastPlayed }.maxOrNull()

    fun userData(user: String, id: String) = buildJsonObject {
        val u = ud(user, id); val eps = children(id)
        put("PlaybackPositionTicks", u.position); put("PlayCount", u.playCount); put("IsFavorite", u.favorite); put("Played", played(user, id))
        lastPlayed(user, id)?.let { put("LastPlayedDate", it) }
        val run = items[id]?.get("RunTimeTicks")?.jsonPrimitive?.longOrNull
        if (u.position > 0 && run != null) put("PlayedPercentage", u.position * 100.0 / run)
        if (eps.isNotEmpty()) put("UnplayedItemCount", eps.count { !ud(user, it.s("Id")!!).played })
    }

    /** The item as sent: MediaSources and People only when asked for in Fields, UserData always. */
    fun out(user: String, o: JsonObject, fields: Set<String>): JsonObject {
        val id = o.s("Id")!!
        val base = o.filterKeys { (it != "MediaSources" || "MediaSources" in fields) && (it != "People" || "People" in fields) }
        return if (o.s("Type") == "TvChannel") JsonObject(base) else JsonObject(base + ("UserData" to userData(user, id)))
    }

    private fun video(o: JsonObject): JsonObject? {
        val src = if (o.s("Type") == "Series") episodes(o.s("Id")!!).firstOrNull() else o
        return ((src?.arr("MediaSources")?.firstOrNull() as? JsonObject)?.arr("MediaStreams")?.firstOrNull() as? JsonObject)
    }
    private fun isHd(o: JsonObject) = video(o)?.let { (it.i("Width") ?: 0) >= 1200 || (it.i("Height") ?: 0) >= 700 } ?: false
    private fun is4k(o: JsonObject) = video(o)?.let { (it.i("Width") ?: 0) >= 3200 || (it.i("Height") ?: 0) >= 2000 } ?: false
    private fun sortName(o: JsonObject) = o.s("Name")!!.lowercase().replace(Regex("^(the|a|an) "), "")

    private fun sortKey(user: String, o: JsonObject, field: String): Comparable<*>? = when (field) {
        "SortName" -> sortName(o)
        "Name" -> o.s("Name")
        "DateCreated", "PremiereDate" -> o.s(field)
        "ProductionYear", "IndexNumber" -> o.i(field)
        "CommunityRating" -> (o[field] as? JsonPrimitive)?.doubleOrNull
        "DatePlayed" -> lastPlayed(user, o.s("Id")!!)
        else -> null
    }

    private fun sorted(user: String, list: List<JsonObject>, sortBy: String?, order: String?): List<JsonObject> {
        val fields = sortBy?.split(",")?.map(String::trim)?.filter(String::isNotEmpty).orEmpty()
        if (fields.isEmpty()) return list
        val orders = (order ?: "Ascending").split(",")
        return list.sortedWith { a, b ->
            fields.withIndex().firstNotNullOfOrNull { (i, f) ->
                val c = compareValues(sortKey(user, a, f), sortKey(user, b, f))
                if (c == 0) null else if (orders.getOrElse(i) { orders.last() }.trim() == "Descending") -c else c
            } ?: 0
        }
    }

    /** GET /Users/{user}/Items: every filter the app sends, then the sort, then StartIndex/Limit. Returns the page and the total. */
    fun query(user: String, q: (String) -> String?): Pair<List<JsonObject>, Int> {
        val ids = q("Ids")?.split(",")
        val parent = q("ParentId")
        val recursive = q("Recursive") == "true"
        val types = q("IncludeItemTypes")?.split(",")?.toSet()
        val filters = q("Filters")?.split(",").orEmpty()
        val tags = q("Tags")?.split("|")?.map(String::lowercase)
        val genres = q("Genres")?.split("|")?.map(String::lowercase)
        val term = q("SearchTerm")?.lowercase()
        var list = ids?.mapNotNull(::find) ?: items.values.toList()
        if (parent != null) list = (members[parent]?.mapNotNull(items::get) ?: list).filter { isUnder(it.s("Id")!!, parent, recursive) }
        list = list.filter { o ->
            val id = o.s("Id")!!; val u = ud(user, id)
            (types == null || o.s("Type") in types) &&
                (q("MediaTypes") == null || o.s("MediaType") == q("MediaTypes")) &&
                filters.all { f -> when (f) {
                    "IsFavorite" -> u.favorite; "IsPlayed" -> played(user, id); "IsUnplayed" -> !played(user, id)
                    "IsResumable" -> u.position > 0; else -> true } } &&
                (tags == null || o.strs("Tags").any { it.lowercase() in tags }) &&
                (genres == null || o.strs("Genres").any { it.lowercase() in genres }) &&
                (term == null || term in o.s("Name")!!.lowercase()) &&
                (q("MaxPremiereDate") == null || (o.s("PremiereDate") ?: "~").take(10) <= q("MaxPremiereDate")!!.take(10)) &&
                (q("IsHD") == null || isHd(o) == (q("IsHD") == "true")) &&
                (q("Is4K") == null || is4k(o) == (q("Is4K") == "true"))
        }
        list = sorted(user, list, q("SortBy"), q("SortOrder"))
        val start = q("StartIndex")?.toIntOrNull() ?: 0
        val limit = q("Limit")?.toIntOrNull() ?: Int.MAX_VALUE
        return list.drop(start).take(limit) to list.size
    }

    /** Continue Watching: started, not finished, not hidden; most recently played first. */
    fun resume(user: String) = items.values.filter { o ->
        val u = ud(user, o.s("Id")!!); o.s("Type") in setOf("Movie", "Episode") && u.position > 0 && !u.played && !u.hidden
    }.sortedByDescending { ud(user, it.s("Id")!!).lastPlayed }

    /** Next Up: for each started series, the first unplayed episode after the last played one; latest series first. */
    fun nextUp(user: String, seriesId: String?) = items.values.filter { it.s("Type") == "Series" && (seriesId == null || it.s("Id") == seriesId) }
        .mapNotNull { s ->
            val eps = episodes(s.s("Id")!!)
            val last = eps.indexOfLast { ud(user, it.s("Id")!!).played }
            if (last < 0) null else eps.drop(last + 1).firstOrNull { !ud(user, it.s("Id")!!).played }?.let { it to lastPlayed(user, s.s("Id")!!) }
        }.sortedByDescending { it.second }.map { it.first }

    fun seasons(seriesId: String) = items.values.filter { it.s("Type") == "Season" && it.s("ParentId") == seriesId }

    /** Same type, most shared genres first, then by rating. */
    fun similar(id: String): List<JsonObject> {
        val me = find(id) ?: return emptyList()
        val g = me.strs("Genres").toSet()
        return items.values.filter { it.s("Type") == me.s("Type") && it.s("Id") != id && it.strs("Genres").any(g::contains) }
            .sortedWith(compareByDescending<JsonObject> { it.strs("Genres").count(g::contains) }.thenByDescending { (it["CommunityRating"] as? JsonPrimitive)?.doubleOrNull })
    }

    /** Played or not: a series or season marks all its episodes. */
    fun setPlayed(user: String, id: String, played: Boolean, now: Instant) {
        for (t in children(id).map { it.s("Id")!! } + id) ud(user, t).apply {
            this.played = played; position = 0
            if (played) { playCount++; lastPlayed = iso(now) }
        }
    }

    /** A playback report: the position is kept; at stop, 90 % or more counts as played and under 5 % keeps no position. */
    fun report(user: String, id: String, ticks: Long, stopped: Boolean, now: Instant) {
        val o = items[id] ?: return
        val u = ud(user, id)
        u.position = ticks; u.lastPlayed = iso(now); u.hidden = false
        val run = o["RunTimeTicks"]?.jsonPrimitive?.longOrNull ?: return
        if (stopped && ticks >= run * 9 / 10) { u.played = true; u.playCount++; u.position = 0 }
        else if (stopped && ticks < run / 20) u.position = 0
    }

    /** A channel with its current programme, from its daily schedule ("Programs": name, minutes) that starts at midnight UTC. */
    fun channel(c: JsonObject, now: Instant = Instant.now()): JsonObject {
        val progs = c.arr("Programs").map { it as JsonArray }
        val midnight = now.atZone(ZoneOffset.UTC).toLocalDate().atStartOfDay().toInstant(ZoneOffset.UTC)
        val cycle = progs.sumOf { it[1].jsonPrimitive.int() }
        var at = (now.epochSecond - midnight.epochSecond) / 60 / cycle * cycle
        var cur: JsonObject? = null
        for ((i, p) in progs.withIndex()) {
            val len = p[1].jsonPrimitive.int()
            val start = midnight.plusSeconds(at * 60)
            if (now < start.plusSeconds(len * 60L)) {
                cur = buildJsonObject { put("Id", "${c.s("Id")}-p$i"); put("Name", p[0].jsonPrimitive.content); put("StartDate", iso(start)); put("EndDate", iso(start.plusSeconds(len * 60L))) }
                break
            }
            at += len
        }
        return JsonObject(c - setOf("Programs", "DirectStream") + mapOf("Type" to JsonPrimitive("TvChannel"), "ChannelNumber" to c["Number"]!!,
            "MediaType" to JsonPrimitive("Video"), "ImageTags" to buildJsonObject { put("Primary", "p${c.s("Id")}") }, "CurrentProgram" to (cur ?: JsonObject(emptyMap()))))
    }

    /** Opens a live stream on a channel: a media source carrying the LiveStreamId; a channel without direct stream gets a transcoding URL. */
    fun openLive(channelId: String, playSession: String, token: String): JsonObject? {
        val c = channels.firstOrNull { it.s("Id") == channelId } ?: return null
        val ls = "live${nextLive++}"
        liveStreams[ls] = channelId
        val direct = (c["DirectStream"] as? JsonPrimitive)?.contentOrNull != "false"
        return buildJsonObject {
            put("Id", "$channelId-$ls"); put("LiveStreamId", ls); put("Container", "ts"); put("Protocol", "Http"); put("IsInfiniteStream", true)
            put("SupportsDirectStream", direct); put("SupportsTranscoding", true)
            if (!direct) put("TranscodingUrl", "/videos/$channelId/master.m3u8?MediaSourceId=$channelId-$ls&LiveStreamId=$ls&PlaySessionId=$playSession&api_key=$token")
            put("MediaStreams", buildJsonArray {
                add(buildJsonObject { put("Index", 0); put("Type", "Video"); put("Codec", "h264"); put("Width", 1920); put("Height", 1080) })
                add(buildJsonObject { put("Index", 1); put("Type", "Audio"); put("Codec", "aac"); put("Language", "ara"); put("Channels", 2) })
            })
        }
    }

    private fun JsonPrimitive.int() = content.toInt()
}
