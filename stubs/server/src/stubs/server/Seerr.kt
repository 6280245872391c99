// Stand-in for the media-request service ("Seerr") behind the operator's public API, which cannot be
// had here: its catalogue comes from the data file; requests are recorded, change a title's status
// and count against the user's quota (movies per request, series per season).
package stubs.server

import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

internal class Seerr(data: JsonObject, private val users: List<JsonObject>) {
    private val titles = data.arr("titles").map { it as JsonObject }
    private val genres = data["genres"] as JsonObject
    private val companies = mapOf("studio" to data.arr("studios"), "network" to data.arr("networks")).mapValues { (_, v) -> v.map { it as JsonObject } }
    /** Status by title id: 1 unknown, 2 pending, 3 processing, 4 partly available, 5 available. */
    private val status = titles.associate { it.i("id")!! to (it.i("status") ?: 1) }.toMutableMap()
    private class Req(val user: String, val type: String, val id: Int, val seasons: List<Int>, val at: Instant)
    private val requests = mutableListOf<Req>()

    private fun named(kind: String, id: Int) = companies[kind]!!.firstOrNull { it.i("id") == id }
    private fun genre(type: String, id: Int) = genres.arr(type).map { it as JsonObject }.firstOrNull { it.i("id") == id }

    /** A title as the service sends it; details add tagline, genres, seasons, companies and credits. */
    private fun media(t: JsonObject, full: Boolean): JsonObject {
        val tv = t.s("type") == "tv"; val id = t.i("id")!!
        val base = obj("id" to id, "mediaType" to t.s("type"), (if (tv) "name" else "title") to t.s("title"),
            (if (tv) "firstAirDate" else "releaseDate") to t.s("date"), "overview" to t.s("overview"), "voteAverage" to t["vote"],
            "popularity" to t["popularity"], "genreIds" to t["genres"],
            "mediaInfo" to status[id]!!.takeIf { it != 1 }?.let { obj("status" to it, "jellyfinMediaId" to t.s("jellyfinMediaId")) })
        if (!full) return base
        // Season air dates are invented as the title's date plus one year per season, and cast and
        // crew ids are derived from the title id, where the service passes on its catalogue's own
        // dates and ids.
        return base.with("tagline" to t.s("tagline"), "genres" to t.strs("genres").mapNotNull { genre(t.s("type")!!, it.toInt()) },
            (if (tv) "episodeRunTime" else "runtime") to if (tv) listOf(t["runtime"]) else t["runtime"],
            "seasons" to if (tv) t.strs("seasons").mapIndexed { i, n -> obj("seasonNumber" to i + 1, "name" to "Season ${i + 1}",
                "episodeCount" to n.toInt(), "airDate" to LocalDate.parse(t.s("date")).plusYears(i.toLong()).toString()) } else null,
            (if (tv) "networks" else "productionCompanies") to t.strs("companies").mapNotNull { named(if (tv) "network" else "studio", it.toInt()) },
            "credits" to obj("cast" to t.strs("cast").mapIndexed { i, c -> c.split(" as ").let { (n, r) -> obj("id" to id * 10 + i, "name" to n, "character" to r) } },
                "crew" to listOfNotNull(t.s("director")?.let { obj("id" to id * 10 + 9, "name" to it, "job" to "Director") })))
    }

    private fun page(list: List<JsonObject>, page: Int) = obj("page" to page, "totalPages" to maxOf(1, (list.size + PAGE - 1) / PAGE),
        "totalResults" to list.size, "results" to list.drop((page - 1) * PAGE).take(PAGE).map { media(it, false) })

    /**
     * A list by its path, with or without "discover/": trending, movies, tv (released), {movies|tv}/upcoming,
     * {movies|tv}/genre/{id}, [movies/]studio/{id}, [tv/]network/{id}; most popular first; null for an unknown path.
     */
    fun list(path: List<String>, pageNo: Int, today: LocalDate): JsonObject? {
        val p = if (path.firstOrNull() == "discover") path.drop(1) else path
        val type = when (p.firstOrNull()) { "movies", "studio" -> "movie"; "tv", "network" -> "tv"; else -> null }
        val popular = titles.filter { type == null || it.s("type") == type }.sortedByDescending { it.d("popularity") }
        val rest = p.drop(1)
        val company = if (p.size == 2 && p[0] in companies) p[1] else if (rest.size == 2 && rest[0] in companies) rest[1] else null
        return page(when {
            // Trending is only the whole catalogue, both types mixed, in order of popularity.
            p == listOf("trending") -> popular
            p == listOf("movies") || p == listOf("tv") -> popular.filter { it.s("date")!! <= today.toString() }
            rest == listOf("upcoming") -> popular.filter { it.s("date")!! > today.toString() }.sortedBy { it.s("date") }
            rest.size == 2 && rest[0] == "genre" -> popular.filter { rest[1] in it.strs("genres") }
            company != null -> popular.filter { company in it.strs("companies") }
            else -> return null
        }, pageNo)
    }

    /**
     * Matches a case-insensitive substring of the title alone, where the service's search also
     * finds people.
     */
    fun search(query: String, pageNo: Int) = page(titles.filter { query.lowercase() in it.s("title")!!.lowercase() }, pageNo)

    /** The genres of one type (movie|tv) that some title carries. */
    fun genres(type: String) = genres.arr(type).map { it as JsonObject }
        .filter { g -> titles.any { it.s("type") == type && g.s("id") in it.strs("genres") } }.map { it.with("backdrops" to emptyList<String>()) }

    fun company(kind: String, id: Int) = named(kind, id)
    fun details(type: String, id: Int) = titles.firstOrNull { it.i("id") == id && it.s("type") == type }?.let { media(it, true) }

    /** Used and remaining in the user's window: movies count requests, series count seasons; no limit, no end. */
    private fun quota(user: String, type: String, now: Instant): JsonObject {
        val q = (users.first { it.id == user }["Quota"] as? JsonObject)?.get(type) as? JsonObject ?: obj()
        val days = q.i("days"); val limit = q.i("limit")
        val since = now.minusSeconds((days ?: 36500) * 86_400L)
        val used = requests.filter { it.user == user && it.type == type && it.at > since }.sumOf { if (type == "tv") it.seasons.size else 1 }
        return obj("days" to days, "limit" to limit, "used" to used, "remaining" to limit?.let { maxOf(0, it - used) }, "restricted" to (limit != null && used >= limit))
    }

    fun me(user: String, now: Instant) = obj("quota" to obj("movie" to quota(user, "movie", now), "tv" to quota(user, "tv", now)),
        "requests" to requests.filter { it.user == user }.reversed().map { r -> media(titles.first { it.i("id") == r.id }, false) })

    /** POST seerr-request: the answer's status and body (an error text, or the recorded request). */
    fun request(user: String, body: JsonObject, now: Instant): Pair<Int, String> {
        val type = body.s("mediaType") ?: return 400 to "mediaType missing"
        val id = body.i("mediaId") ?: return 400 to "mediaId missing"
        val t = titles.firstOrNull { it.i("id") == id && it.s("type") == type } ?: return 404 to "No such title"
        val seasons = body.arr("seasons").map { it.jsonPrimitive.int }
        if (status[id] in setOf(2, 3, 5)) return 409 to "Already requested or available"
        if (type == "tv" && (seasons.isEmpty() || seasons.any { it !in 1..t.arr("seasons").size })) return 400 to "Pick the seasons to request"
        val cost = if (type == "tv") seasons.size else 1
        quota(user, type, now).i("remaining")?.let { if (cost > it) return 403 to "Request quota exceeded: $it left" }
        requests += Req(user, type, id, seasons, now)
        // The request stays pending here: nothing approves it or marks the title available, as the
        // service's approval would.
        status[id] = 2
        return 201 to obj("id" to requests.size, "status" to 1, "media" to media(t, false)).toString()
    }

    /**
     * Ten results a page, where the service pages by twenty.
     */
    private companion object { const val PAGE = 10 }
}
