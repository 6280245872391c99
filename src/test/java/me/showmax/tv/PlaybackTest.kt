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

/** Runs the main looper's clock on by [ms] (the player's clock and the app's timers). */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waits, without moving the clock, until [cond] holds; network answers arrive in between. */
fun until(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) { idle(); if (cond()) return; check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
}

/** Waits until the app's 10 s report timer is set (the start report has come back). */
fun awaitReporter() = until {
    shadowOf(Looper.getMainLooper()).lastScheduledTaskTime.toMillis() >= SystemClock.uptimeMillis() + 10_000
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
        until { userData("101").playbackPositionTicks == 100_000_000L }
        p.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        until { playState("IsPaused") == "true" }
        assertTrue(p.paused)
        p.vlc.length = 128 * 60_000L
        repeat(14) { p.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) }
        assertEquals(430_000L, p.timeMs)
        p.key(KeyEvent.KEYCODE_BACK)
        p.key(KeyEvent.KEYCODE_BACK)
        until { scenario.state == Lifecycle.State.DESTROYED }
        until { userData("101").playbackPositionTicks == 4_300_000_000L }
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        open(string(R.string.resume))
        val (_, again) = openPlayer()
        assertEquals(430_000L, again.vlc.time)
    }
}
