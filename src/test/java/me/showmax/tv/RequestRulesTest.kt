/*
 * Tests the request rules without an activity, against a MockWebServer. The server's dispatcher
 * passes each request's path after "/public/" and its page number to the swappable `answer`
 * lambda. A Session points the Emby client at that server. Each test installs its own `answer`,
 * then calls SeerrRequestTask.send or requestSections and checks the bodies sent, the state
 * objects written back, and the order and gaps of the sections.
 */
package me.showmax.tv

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import me.showmax.tv.data.Emby
import me.showmax.tv.data.EmbyException
import me.showmax.tv.data.SeerrMe
import me.showmax.tv.data.SeerrMedia
import me.showmax.tv.data.Session
import me.showmax.tv.ui.AppDeps
import me.showmax.tv.ui.SeerrRequestTask
import me.showmax.tv.ui.SeerrSection
import me.showmax.tv.ui.requestSections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/** The request rules under the Requests page: the request body, its outcome, and how sections merge. */
@RunWith(RobolectricTestRunner::class)
class RequestRulesTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, started in init
     * and shut down in stop.
     */
    private val web = MockWebServer()
    private val deps: AppDeps

    /** Answers by the request's path after `public/`; unknown paths answer 404. */
    private var answer: (String, Int) -> MockResponse = { _, _ -> MockResponse().setResponseCode(404) }

    init {
        // The dispatcher reads `answer` when each request arrives, so a test can reassign it, or
        // change a variable it captures, without restarting the server.
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // A request without a "page" query counts as page 1. For example,
                // ".../public/seerr/discover/trending?page=2" becomes ("seerr/discover/trending",
                // 2).
                return answer(url.encodedPath.substringAfter("/public/"), url.queryParameter("page")?.toInt() ?: 1)
            }
        }
        web.start()
        val session = Session(ApplicationProvider.getApplicationContext())
        // The trailing slash is trimmed from the server URL, matching the form
        // Session.normalizeDomain gives in QualityAndDomainTest.
        session.domain = web.url("").toString().trimEnd('/'); session.token = "t"; session.userId = "u1"
        deps = AppDeps(session, Emby(session), false)
    }

    @After
    fun stop() = web.shutdown()

    private fun ok(body: String) = MockResponse().setBody(body)

    @Test
    fun requestBodyAndOutcome() = runBlocking {
        val message = mutableStateOf<String?>(null)
        val sending = mutableStateOf(true)
        val media = mutableStateOf<SeerrMedia?>(null)
        val me = mutableStateOf<SeerrMe?>(null)
        // The answer lambda captures `status`, so setting it to 403 later turns the request
        // endpoint into a refusal with a plain-text reason.
        var status = 201
        // Any path other than the request and the quota returns a title whose mediaInfo.status is
        // 2. That is the availability the test reads back after a success.
        answer = { path, _ ->
            when (path) {
                "seerr-request" -> MockResponse().setResponseCode(status).setBody(if (status == 201) "{}" else "Request quota exceeded: 0 left")
                "seerr/me" -> ok("""{"quota":{"tv":{"limit":4,"used":2}}}""")
                else -> ok("""{"id":7,"name":"Seven","mediaInfo":{"status":2}}""")
            }
        }
        // Runs the task, then returns the body of the first request the server recorded within one
        // second. The asserts show that this first request is the request POST.
        fun send(type: String, picked: Set<Int>) = runBlocking {
            SeerrRequestTask(deps.emby, type, SeerrMedia(id = 7, mediaType = type), mutableStateOf(picked), deps,
                message, 7, media, me, sending).send()
            web.takeRequest(1, TimeUnit.SECONDS)!!.body.readUtf8()
        }
        // Seasons go sorted for a series, and are left out for a movie.
        assertEquals("""{"mediaType":"tv","mediaId":7,"seasons":[1,3]}""", send("tv", setOf(3, 1)))
        // A 201 sets the success message, refetches the title (availability 2, type "tv") and the
        // quota (used 2), and clears `sending`.
        assertEquals("Request sent ✓", message.value)
        assertEquals(2, media.value!!.availability)
        assertEquals("tv", media.value!!.type)
        assertEquals(2, me.value!!.quota.tv.used)
        assertFalse(sending.value)
        // A success makes two more requests, for the title and the quota. Draining them here lets
        // the next send read its own POST rather than a leftover.
        repeat(2) { web.takeRequest() }
        // Even with season 2 picked, a movie body carries no "seasons" key.
        assertEquals("""{"mediaType":"movie","mediaId":7}""", send("movie", setOf(2)))
        repeat(2) { web.takeRequest() }
        // A refused request shows the service's reason and keeps the title as it was.
        status = 403; media.value = null; sending.value = true
        send("movie", emptySet())
        // The message is the fixed prefix followed by the 403 response body as sent.
        assertEquals("Couldn't send the request: Request quota exceeded: 0 left", message.value)
        assertNull(media.value)
        assertFalse(sending.value)
    }

    @Test
    fun sectionsMergePagesAndSkipWhatFails() {
        // The answer lambda captures `failMovies`, so the second call can fail one movies page
        // without a new dispatcher.
        var failMovies = false
        answer = { path, page ->
            when {
                // Page 1 holds a movie and a person, and page 2 repeats id 1 under a new title and
                // adds a series. The merged row reads ["A", "B"]: the person is dropped, and id 1
                // keeps its first title.
                path == "seerr/discover/trending" && page == 1 ->
                    ok("""{"results":[{"id":1,"mediaType":"movie","title":"A"},{"id":9,"mediaType":"person","name":"P"}]}""")
                path == "seerr/discover/trending" ->
                    ok("""{"results":[{"id":1,"mediaType":"movie","title":"A again"},{"id":2,"mediaType":"tv","name":"B"}]}""")
                path == "seerr/discover/movies" && page == 2 && failMovies -> MockResponse().setResponseCode(502)
                path.startsWith("seerr/discover/") -> ok("{}")
                // The 500 from the movie genres empties only that tile section (sections[2]); the
                // rest of the page still loads.
                path == "seerr/genres/movie" -> MockResponse().setResponseCode(500)
                path == "seerr/genres/tv" -> ok("""[{"id":16,"name":"Animation"}]""")
                // The first studio answers last; nameless companies are left out.
                path == "seerr/studio/2" -> ok("""{"id":2,"name":"Disney"}""").setBodyDelay(300, TimeUnit.MILLISECONDS)
                path == "seerr/studio/33" -> ok("""{"id":33,"name":"Universal"}""")
                else -> ok("{}")
            }
        }
        // The call runs inside coroutineScope, so any coroutines it starts finish before the
        // sections are returned.
        val sections = runBlocking { coroutineScope { requestSections(deps, deps.emby, "en") } }
        val trending = sections[0] as SeerrSection.Media
        assertEquals(listOf("A", "B"), trending.items.map { it.displayTitle })
        assertEquals("trending", trending.morePath)
        assertEquals(emptyList<Any>(), (sections[2] as SeerrSection.Tiles).tiles)
        assertEquals(listOf("Disney", "Universal"), (sections[4] as SeerrSection.Tiles).tiles.map { it.name })
        // A TV genre tile's path is built from its id: genre 16 becomes "tv/genre/16".
        assertEquals(listOf("tv/genre/16"), (sections[6] as SeerrSection.Tiles).tiles.map { it.path })
        assertEquals(emptyList<Any>(), (sections[8] as SeerrSection.Tiles).tiles)
        // One failed page of a title list fails the whole page of sections.
        failMovies = true
        // Unlike a failed genre list, one failed title page (movies page 2 answering 502) throws
        // EmbyException for the whole call.
        assertThrows(EmbyException::class.java) { runBlocking { coroutineScope { requestSections(deps, deps.emby, "en") } } }
    }
}
