// Stand-in for the media-request service ("Seerr") behind the operator's public API, which cannot be
// had here: its catalogue comes from the data file; requests are recorded, change a title's status
// and count against the user's quota (movies per request, series per season).
package stubs.server

import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal class Seerr(data: JsonObject, private val users: List<JsonObject>) {
    private val titles = data.arr("titles").map { it as JsonObject }
    private val genres = data["genres"] as JsonObject
    private val companies = mapOf("studio" to data.arr("studios"), "network" to data.arr("networks")).mapValues { (_, v) -> v.map { it as JsonObject } }
    /** Status by title id: 1 unknown, 2 pending, 3 processing, 4 partly available, 5 available. */
    private val status = titles.associate { it.i("id")!! to (it.i("status") ?: 1) }.toMutableMap()
    private class Req(val user: String, val type: String, val id: Int, val seasons: List<Int>, val at: Instant)
    private val requests = mutableListOf<Req>()

    private fun title(t: JsonObject) = t.s("title")!!
    private fun isTv(t: JsonObject) = t.s("type") == "tv"
    private fun named(kind: String, id: Int) = companies[kind]!!.firstOrNull { it.i("id") == id }
    private fun genreName(type: String, id: Int) = genres.arr(type).map { it as JsonObject }.firstOrNull { it.i("id") == id }?.s("name")

    /** A title as the service sends it; details add tagline, genres, seasons, companies, credits and releases. */
    fun media(t: JsonObject, full: Boolean) = buildJsonObject {
        val tv = isTv(t); val id = t.i("id")!!
        put("id", id); put("mediaType", t.s("type"))
        put(if (tv) "name" else "title", title(t)); put(if (tv) "firstAirDate" else "releaseDate", t.s("date"))
        put("overview", t.s("overview")); put("voteAverage", t["vote"]!!); put("popularity", t["popularity"]!!)
        put("genreIds", t.arr("genres"))
        if (full) {
            put("tagline", t.s("tagline"))
            putJsonArray("genres") { t.strs("genres").forEach { g -> add(buildJsonObject { put("id", g.toInt()); put("name", genreName(t.s("type")!!, g.toInt())) }) } }
            if (tv) put("episodeRunTime", JsonArray(listOf(t["runtime"]!!))) else put("runtime", t["runtime"]!!)
            if (tv) putJsonArray("seasons") { t.strs("seasons").forEachIndexed { i, n -> add(buildJsonObject {
                put("seasonNumber", i + 1); put("name", "Season ${i + 1}"); put("episodeCount", n.toInt()); put("airDate", LocalDate.parse(t.s("date")).plusYears(i.toLong()).toString()) }) } }
            putJsonArray(if (tv) "networks" else "productionCompanies") {
                t.strs("companies").mapNotNull { named(if (tv) "network" else "studio", it.toInt()) }.forEach { add(it) } }
            putJsonObject("credits") {
                putJsonArray("cast") { t.strs("cast").forEachIndexed { i, c -> val (n, r) = c.split(" as "); add(buildJsonObject { put("id", id * 10 + i); put("name", n); put("character", r) }) } }
                putJsonArray("crew") { t.s("director")?.let { add(buildJsonObject { put("id", id * 10 + 9); put("name", it); put("job", "Director") }) } }
            }
            if (!tv) putJsonObject("releases") { putJsonArray("results") { add(buildJsonObject { put("iso_3166_1", "US")
                putJsonArray("release_dates") { add(buildJsonObject { put("type", 3); put("release_date", "${t.s("date")}T00:00:00.000Z") }) } }) } }
        }
        val st = status[id]!!
        if (st != 1) putJsonObject("mediaInfo") { put("status", st); t.s("jellyfinMediaId")?.let { put("jellyfinMediaId", it) } }
    }

    private fun page(list: List<JsonObject>, page: Int) = buildJsonObject {
        put("page", page); put("totalPages", maxOf(1, (list.size + PAGE - 1) / PAGE)); put("totalResults", list.size)
        put("results", JsonArray(list.drop((page - 1) * PAGE).take(PAGE).map { media(it, false) }))
    }

    /**
     * A list by its path, with or without "discover/": trending, movies, tv, {movies|tv}/upcoming,
     * {movies|tv}/genre/{id}, [movies/]studio/{id}, [tv/]network/{id}; null for an unknown path.
     */
    fun list(path: List<String>, pageNo: Int, today: LocalDate): JsonObject? {
        val p = if (path.firstOrNull() == "discover") path.drop(1) else path
        val type = when (p.firstOrNull()) { "movies", "studio" -> "movie"; "tv", "network" -> "tv"; else -> null }
        val ofType = titles.filter { type == null || it.s("type") == type }
        val released = ofType.filter { it.s("date")!! <= today.toString() }.sortedByDescending { it.s("popularity")!!.toDouble() }
        val rest = p.drop(1)
        val sel = when {
            p == listOf("trending") -> released
            p.size == 1 && type != null && p[0] in setOf("movies", "tv") -> released
            rest == listOf("upcoming") -> ofType.filter { it.s("date")!! > today.toString() }.sortedBy { it.s("date") }
            rest.size == 2 && rest[0] == "genre" -> released.filter { rest[1] in it.strs("genres") }
            p.size == 2 && p[0] in companies.keys -> released.filter { p[1] in it.strs("companies") }
            rest.size == 2 && rest[0] in companies.keys -> released.filter { rest[1] in it.strs("companies") }
            else -> return null
        }
        return page(sel, pageNo)
    }

    fun search(query: String, pageNo: Int) = page(titles.filter { query.lowercase() in title(it).lowercase() }, pageNo)

    /** The genres of one type (movie|tv) that some title carries. */
    fun genres(type: String) = JsonArray(genres.arr(type).map { it as JsonObject }.filter { g ->
        titles.any { it.s("type") == type && g.s("id") in it.strs("genres") } }.map { it.with("backdrops" to JsonArray(emptyList())) })

    fun company(kind: String, id: Int) = named(kind, id)
    fun details(type: String, id: Int) = titles.firstOrNull { it.i("id") == id && it.s("type") == type }?.let { media(it, true) }

    /** Used and remaining per kind in the user's window: movies count requests, series count seasons. */
    private fun quota(user: String, type: String, now: Instant): JsonObject {
        val q = ((users.first { it.s("Id") == user }["Quota"] as? JsonObject)?.get(type) as? JsonObject) ?: JsonObject(emptyMap())
        val days = q.i("days"); val limit = q.i("limit")
        val since = now.minusSeconds((days ?: 36500) * 86_400L)
        val used = requests.filter { it.user == user && it.type == type && it.at > since }.sumOf { if (type == "tv") it.seasons.size else 1 }
        return buildJsonObject {
            put("days", days); put("limit", limit); put("used", used)
            put("remaining", limit?.let { maxOf(0, it - used) }); put("restricted", limit != null && used >= limit)
        }
    }

    fun me(user: String, now: Instant) = buildJsonObject {
        putJsonObject("quota") { put("movie", quota(user, "movie", now)); put("tv", quota(user, "tv", now)) }
        put("requests", JsonArray(requests.filter { it.user == user }.reversed().mapNotNull { r -> titles.firstOrNull { it.i("id") == r.id }?.let { media(it, false) } }))
    }

    /** POST seerr-request: the answer's status and body (an error text, or the recorded request). */
    fun request(user: String, body: JsonObject, now: Instant): Pair<Int, String> {
        val type = body.s("mediaType"); val id = body.i("mediaId")
        val t = titles.firstOrNull { it.i("id") == id && it.s("type") == type } ?: return 404 to "No such title"
        val seasons = body.arr("seasons").map { it.jsonPrimitive.int }
        if (status[id] in setOf(2, 3, 5)) return 409 to "Already requested or available"
        if (isTv(t) && (seasons.isEmpty() || seasons.any { it !in 1..t.arr("seasons").size })) return 400 to "Pick the seasons to request"
        val q = quota(user, type!!, now)
        val cost = if (isTv(t)) seasons.size else 1
        q.i("remaining")?.let { if (cost > it) return 403 to "Request quota exceeded: $it left" }
        requests += Req(user, type, id!!, seasons, now)
        status[id] = 2
        return 201 to buildJsonObject { put("id", requests.size); put("status", 1); put("media", media(t, false)) }.toString()
    }

    private companion object { const val PAGE = 10 }
}
