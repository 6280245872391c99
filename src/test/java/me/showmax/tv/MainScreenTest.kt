package me.showmax.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.espresso.Espresso
import kotlinx.coroutines.runBlocking
import me.showmax.tv.data.Emby
import me.showmax.tv.data.Session
import me.showmax.tv.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The top bar, a sub-screen's top bar, Back, and the exit dialog's three ways. */
@OptIn(ExperimentalTestApi::class)
class MainScreenTest : AppHarness() {
    @Test
    fun navigatesAndExits() {
        signIn()
        waitForText("Orbit Nine")
        val ticks = 30L * 60 * 10_000_000
        runBlocking { emby().reportStopped("102", "102", "p", ticks) }
        // The top bar has focus at start: Right then Enter opens Movies.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionRight); pressKey(Key.DirectionCenter) }
        waitForText("Award Winners")
        tap("Falcon Protocol")
        waitForText("More like Falcon Protocol")
        // The details screen's own top bar jumps to Series.
        tap("Series")
        waitForText("Stone Harbor")
        tap("Stone Harbor")
        waitForText(string(R.string.play), substring = true)
        Espresso.pressBack()
        waitForText("Little Explorers")
        Espresso.pressBack()
        tap(string(R.string.exit_stay), substring = true)
        Espresso.pressBack()
        waitForText("Pick up The Last Lighthouse where you left off")
        tap(string(R.string.exit_continue), substring = true)
        assertEquals("102" to ticks, played())
        Espresso.pressBack()
        tap(string(R.string.exit_leave), substring = true)
        assertTrue(rule.activity.isFinishing)
    }
}

/** The item and start position of the player the app started last (null when none was started). */
fun AppHarness.played(): Pair<String, Long>? = shadowOf(rule.activity).nextStartedActivity?.let {
    assertEquals(PlayerActivity::class.java.name, it.component?.className)
    it.getStringExtra("item")!! to it.getLongExtra("start", -1)
}

/** The app's own client, on the saved session. */
fun AppHarness.emby() = Emby(Session(rule.activity))

/** Clicks the first [text] laid out on screen (lazy rows also hold composed, unplaced cards). */
fun AppHarness.tap(text: String, substring: Boolean = false) {
    val placed = hasText(text, substring) and SemanticsMatcher("placed") { it.boundsInRoot.width > 0 }
    waitFor(placed)
    rule.onAllNodes(placed, useUnmergedTree = true).onFirst().performClick()
    rule.waitForIdle()
}

