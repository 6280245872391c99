package me.showmax.tv

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.test.hasClickAction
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

/** Runs the main looper's clock on by [ms] (the player's clock and the app's timers). */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waits, without moving the clock, until [cond] holds; network answers arrive in between. */
fun until(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) { idle(); if (cond()) return; check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
}

/** Waits until the app's 10 s report timer is set (the start report has come back). */
fun awaitReporter() = until {
    shadowOf(Looper.getMainLooper()).lastScheduledTaskTime.toMillis() > SystemClock.uptimeMillis() + 9_000
}

val session get() = Session(ApplicationProvider.getApplicationContext())

/** The libVLC player under the activity; the tests tell it what the stream holds (length, tracks). */
val PlayerActivity.vlc get() = PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(this) as MediaPlayer

fun PlayerActivity.key(code: Int) {
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)); idle()
}

/** A call to the stand-in's Emby API as the signed-in user. */
fun AppHarness.api(path: String, post: Boolean = false): String {
    val b = Request.Builder().url("$url/emby$path").header("X-Emby-Token", session.token)
    if (post) b.post("{}".toRequestBody())
    return OkHttpClient().newCall(b.build()).execute().use { it.body!!.string() }
}

/** This device's session as `GET /Sessions` lists it. */
fun AppHarness.device(): JsonObject = Json.parseToJsonElement(api("/Sessions")).jsonArray
    .map { it.jsonObject }.first { it["DeviceId"]!!.jsonPrimitive.content == session.deviceId }

fun AppHarness.playState(key: String) = (device()["PlayState"] as? JsonObject)?.get(key)?.jsonPrimitive?.content

fun userData(id: String) = runBlocking { Emby(session).item(id) }.userData!!

/** Clicks the first clickable node showing [text] (a card, a button). */
fun AppHarness.open(text: String) {
    val m = hasClickAction() and hasText(text, substring = true)
    rule.waitUntil(15_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    rule.onAllNodes(m).onFirst().performClick()
    rule.waitForIdle()
}

/** Launches the player MainActivity asked for, with MainActivity stopped under it as on a device. */
fun AppHarness.openPlayer(): Pair<ActivityScenario<PlayerActivity>, PlayerActivity> {
    val intent = shadowOf(rule.activity).nextStartedActivity!!
    rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
    val scenario = ActivityScenario.launch<PlayerActivity>(intent)
    lateinit var p: PlayerActivity
    scenario.onActivity { p = it }
    until { p.title.isNotEmpty() }
    return scenario to p
}

/** Waits until the player finishes itself, then stops and destroys it as the system would. */
fun ActivityScenario<PlayerActivity>.closed(p: PlayerActivity) { until { p.isFinishing }; moveToState(Lifecycle.State.DESTROYED) }

/** Job 8: a movie starts, reports progress, pauses, seeks, stops, and starts again at its resume position. */
class PlaybackTest : AppHarness() {
    @Test
    fun moviePlaysReportsAndResumes() {
        signIn()
        open("Desert Horizon")
        open(string(R.string.play))
        val (scenario, p) = openPlayer()
        assertEquals("Desert Horizon", p.title)
        until { playState("ItemId") == "101" }
        awaitReporter()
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
        open(string(R.string.resume))
        val (_, again) = openPlayer()
        until { playState("PositionTicks") == "${at * 10_000}" }
        assertTrue(again.vlc.time - at in 0..1000)
    }

    @Test
    fun episodesMapTracksAndRunOnToTheEnd() {
        signIn()
        open("Little Explorers")
        open(string(R.string.play))
        val (scenario, p) = openPlayer()
        assertEquals("S1:E1 · The Map", p.subtitle)
        val media = p.vlc.media!!
        assertEquals("/emby/Videos/202-1-1/stream", media.uri.path)
        assertEquals(Emby(session).subtitleUrl("202-1-1", "202-1-1", 4, "srt"), media.slaves.single().uri)
        // What the stream holds before the external subtitle: audio ara, eng and an embedded subtitle.
        media.slaves.addAll(0, listOf(Slave(Slave.Type.Audio, 0, "ara"), Slave(Slave.Type.Audio, 0, "eng"), Slave(Slave.Type.Subtitle, 0, "eng")))
        open(string(R.string.audio))
        open("Track 2")
        until { playState("AudioStreamIndex") == "2" }
        open(string(R.string.subtitles))
        open("Track 2")
        until { playState("SubtitleStreamIndex") == "4" }
        open(string(R.string.next_episode))
        until { p.subtitle == "S1:E2 · Cave of Echoes" }
        p.vlc.length = 1
        idle(500)
        until { p.subtitle == "S1:E3 · The Kite" && userData("202-1-2").played }
        open(string(R.string.next_episode))
        until { p.subtitle == "S1:E4 · Home Again" }
        p.vlc.length = 1
        idle(500)
        scenario.closed(p)
        until { userData("202-1-4").played }
    }
}
