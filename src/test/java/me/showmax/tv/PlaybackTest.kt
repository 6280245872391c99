package me.showmax.tv

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import me.showmax.tv.data.Emby
import me.showmax.tv.data.Session
import me.showmax.tv.player.PlayerActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia.Slave

/**
 * The playback tests' base: the player launched from the intent MainActivity started, the main
 * looper's clock that drives it, and the stand-in's view of this device (sessions, user data).
 */
abstract class PlayerHarness : AppHarness() {
    /** Runs the main looper's clock on by [ms] (the player's clock and the app's timers). */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits, without moving the clock, until [cond] holds; network answers arrive in between. */
    fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) { idle(); if (runCatching(cond).getOrDefault(false)) return; check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    val session get() = Session(ApplicationProvider.getApplicationContext())

    /** The libVLC player under the activity; the tests tell it what the stream holds (length, tracks). */
    val PlayerActivity.vlc get() = PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(this) as MediaPlayer

    fun PlayerActivity.key(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)); idle()
    }

    /** A call to the stand-in's Emby API as the signed-in user. */
    fun api(path: String, post: Boolean = false) = fetch("$url/emby$path", post).second

    /** The code and body of a request to [url], carrying the signed-in user's token. */
    fun fetch(url: String, post: Boolean = false): Pair<Int, String> {
        val b = Request.Builder().url(url).header("X-Emby-Token", session.token)
        if (post) b.post("{}".toRequestBody())
        return OkHttpClient().newCall(b.build()).execute().use { it.code to it.body!!.string() }
    }

    /** This device's session as `GET /Sessions` lists it. */
    fun device(): JsonObject = Json.parseToJsonElement(api("/Sessions")).jsonArray
        .map { it.jsonObject }.first { it["DeviceId"]!!.jsonPrimitive.content == session.deviceId }

    fun playState(key: String) = (device()["PlayState"] as? JsonObject)?.get(key)?.jsonPrimitive?.content

    fun userData(id: String) = runBlocking { Emby(session).item(id) }.userData!!

    /** Clicks the first clickable node showing or describing [text] (a card, a button). */
    fun open(text: String, substring: Boolean = false) {
        val m = hasClickAction() and (hasText(text, substring) or hasContentDescription(text, substring))
        rule.waitUntil(15_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(m).onFirst().performClick()
        rule.waitForIdle()
    }

    /**
     * Launches the player MainActivity asked for, with MainActivity stopped under it as on a
     * device, and waits until it has started playing and reported the start.
     */
    fun openPlayer(): Pair<ActivityScenario<PlayerActivity>, PlayerActivity> {
        until { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val intent = shadowOf(rule.activity).nextStartedActivity
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        val scenario = ActivityScenario.launch<PlayerActivity>(intent)
        lateinit var p: PlayerActivity
        scenario.onActivity { p = it }
        // The start report has come back once the 10 s progress timer is set.
        until { shadowOf(Looper.getMainLooper()).lastScheduledTaskTime.toMillis() > SystemClock.uptimeMillis() + 9_000 }
        return scenario to p
    }

    /** Waits until the player finishes itself, then stops and destroys it as the system would. */
    fun ActivityScenario<PlayerActivity>.closed(p: PlayerActivity) { until { p.isFinishing }; moveToState(Lifecycle.State.DESTROYED) }
}

/** A movie and the episodes of a series, from their details screens through the player. */
class PlaybackTest : PlayerHarness() {
    @Test
    fun moviePlaysReportsAndResumes() {
        signIn()
        open("Desert Horizon")
        open(string(R.string.play), true)
        val (scenario, p) = openPlayer()
        assertEquals("Desert Horizon", p.title)
        assertEquals("101", playState("ItemId"))
        idle(10_000)
        until { userData("101").playbackPositionTicks >= 100_000_000L }
        p.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        until { playState("IsPaused") == "true" }
        assertTrue(p.paused)
        val paused = p.vlc.time
        p.vlc.length = 128 * 60_000L; idle()
        repeat(14) { p.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) }
        val at = paused + 420_000
        assertEquals(at, p.timeMs)
        p.key(KeyEvent.KEYCODE_BACK)
        p.key(KeyEvent.KEYCODE_BACK)
        scenario.closed(p)
        until { userData("101").playbackPositionTicks == at * 10_000 }
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        open(string(R.string.resume), true)
        val (_, again) = openPlayer()
        until { playState("PositionTicks") == "${at * 10_000}" }
        assertTrue(again.vlc.time - at in 0..1000)
        again.vlc.length = 600_000L; idle()
        again.seekBy(1_000_000)
        assertEquals(599_000L, again.timeMs)
        again.seekBy(-1_000_000)
        assertEquals(0L, again.timeMs)
    }

    @Test
    fun episodesMapTracksAndRunOnToTheEnd() {
        signIn()
        open("Series")
        open("Little Explorers")
        open(string(R.string.play), true)
        val (scenario, p) = openPlayer()
        assertEquals("S1:E1 · The Map", p.subtitle)
        val media = p.vlc.media!!
        assertEquals("/emby/Videos/202-1-1/stream", media.uri.path)
        assertEquals(Emby(session).subtitleUrl("202-1-1", "202-1-1", 4, "srt"), media.slaves.single().uri)
        // What the stream holds before the external subtitle: audio ara, eng and an embedded subtitle.
        media.slaves.addAll(0, listOf(Slave(Slave.Type.Audio, 0, "ara"), Slave(Slave.Type.Audio, 0, "eng"), Slave(Slave.Type.Subtitle, 0, "eng")))
        open(string(R.string.audio), true)
        open("Track 2")
        until { playState("AudioStreamIndex") == "2" }
        open(string(R.string.subtitles), true)
        open("Track 2")
        until { playState("SubtitleStreamIndex") == "4" }
        open(string(R.string.subtitles), true)
        open(string(R.string.off))
        until { playState("SubtitleStreamIndex") == "-1" }
        open(string(R.string.next_episode), true)
        until { p.subtitle == "S1:E2 · Cave of Echoes" }
        p.vlc.length = 1
        idle(500)
        until { p.subtitle == "S1:E3 · The Kite" && userData("202-1-2").played }
        open(string(R.string.next_episode), true)
        until { p.subtitle == "S1:E4 · Home Again" }
        p.vlc.length = 1
        idle(500)
        scenario.closed(p)
        until { userData("202-1-4").played }
    }
}
