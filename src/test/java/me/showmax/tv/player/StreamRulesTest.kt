/*
 * Checks the URL strings Emby builds for direct, subtitle and live streams, and the JSON bodies
 * its playback reports post, against fixed expected strings. One Session with a made-up domain and
 * a fixed token backs one Emby. The report test points that session's domain at a MockWebServer,
 * queues one 204 per report, runs the four reports in order, and then reads the recorded requests
 * back in that same order.
 */
package me.showmax.tv.player

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import me.showmax.tv.data.Emby
import me.showmax.tv.data.MediaSource
import me.showmax.tv.data.Session
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The URLs the player opens and the bodies of its playback reports. */
@RunWith(RobolectricTestRunner::class)
class StreamRulesTest {
    /**
     * The second test changes this session's domain. The URL test still sees tv.local because
     * JUnit creates a new instance for each test method.
     */
    private val session = Session(ApplicationProvider.getApplicationContext()).apply { domain = "http://tv.local"; token = "tk" }
    private val emby = Emby(session)
    private val dev = session.deviceId

    @Test
    fun urlsCarryTheSourceSessionAndToken() {
        assertEquals("http://tv.local/emby/Videos/7/stream?static=true&MediaSourceId=s7&DeviceId=$dev&PlaySessionId=p1&api_key=tk",
            emby.streamUrl("7", "s7", "p1"))
        // Codec case is ignored: "SSA" maps like "ass" and "webvtt" like "vtt", while "subrip" and
        // null both give "srt".
        val ext = listOf("ass", "SSA", "vtt", "webvtt", "subrip", null).map { emby.subtitleUrl("7", "s7", 3, it).substringAfter("/3/") }
        assertEquals(listOf("ass", "ass", "vtt", "vtt", "srt", "srt").map { "Stream.$it?api_key=tk" }, ext)
        // With direct stream supported, the transcoding URL is ignored and a static .ts URL
        // carrying the LiveStreamId is built.
        val live = MediaSource("c-l", liveStreamId = "l1", supportsDirectStream = true, transcodingUrl = "/videos/c/master.m3u8")
        assertEquals("http://tv.local/emby/Videos/c/stream.ts?static=true&MediaSourceId=c-l&LiveStreamId=l1&PlaySessionId=p1&DeviceId=$dev&api_key=tk",
            emby.liveStreamUrl("c", live, "p1"))
        // Whether or not the transcoding path already starts with /emby, the result has exactly
        // one /emby prefix and keeps the query string.
        for (path in listOf("/videos/c/master.m3u8?x=1", "/emby/videos/c/master.m3u8?x=1"))
            assertEquals("http://tv.local/emby/videos/c/master.m3u8?x=1",
                emby.liveStreamUrl("c", live.copy(supportsDirectStream = false, transcodingUrl = path), "p1"))
    }

    @Test
    fun reportsSendPositionPauseStreamsAndLiveStream() {
        val server = MockWebServer().apply { repeat(4) { enqueue(MockResponse().setResponseCode(204)) }; start() }
        // server.url("") ends in "/", so it is trimmed to match the slash-less domain form used
        // above.
        session.domain = server.url("").toString().trimEnd('/')
        // Parsing and printing the body again removes formatting differences but keeps key order,
        // so the expected strings also fix the field order.
        fun sent() = server.takeRequest().let { it.path!!.substringBefore('?') to Json.parseToJsonElement(it.body.readUtf8()).jsonObject.toString() }
        val base = """"ItemId":"i","MediaSourceId":"s","PlaySessionId":"p""""
        runBlocking {
            emby.reportStart("i", "s", "p", 50, "l1")
            emby.reportProgress("i", "s", "p", 60, paused = true, audioIndex = 2, subtitleIndex = -1)
            emby.reportProgress("i", "s", "p", 70, paused = false)
            emby.reportStopped("i", "s", "p", 0, "l1")
        }
        val tail = """"PlayMethod":"DirectPlay","CanSeek":true}"""
        assertEquals("/emby/Sessions/Playing" to """{$base,"LiveStreamId":"l1","PositionTicks":50,"IsPaused":false,$tail""", sent())
        // Audio and subtitle indexes come first when given, and -1 is sent as is; the next call
        // omits them, so both keys are left out.
        assertEquals("/emby/Sessions/Playing/Progress" to """{"AudioStreamIndex":2,"SubtitleStreamIndex":-1,$base,"PositionTicks":60,"IsPaused":true,$tail""", sent())
        assertEquals("/emby/Sessions/Playing/Progress" to """{$base,"PositionTicks":70,"IsPaused":false,$tail""", sent())
        assertEquals("/emby/Sessions/Playing/Stopped" to """{$base,"LiveStreamId":"l1","PositionTicks":0,"IsPaused":false,$tail""", sent())
        server.shutdown()
    }
}
