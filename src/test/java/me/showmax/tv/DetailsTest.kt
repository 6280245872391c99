package me.showmax.tv

import androidx.compose.runtime.mutableStateListOf
import androidx.test.espresso.Espresso
import kotlinx.coroutines.runBlocking
import me.showmax.tv.data.Emby
import me.showmax.tv.data.Item
import me.showmax.tv.data.UserData
import org.junit.Assert.assertEquals
import org.junit.Test

/** The details screen's facts and buttons, seasons, episodes and similar titles; and `open`'s routes. */
class DetailsTest : AppHarness() {
    private fun until(check: suspend Emby.() -> Boolean) = rule.waitUntil(15_000) { runBlocking { emby().check() } }

    @Test
    fun actsOnEveryButton() {
        signIn()
        waitForText("Orbit Nine")
        val ticks = 30L * 60 * 10_000_000
        runBlocking { emby().reportStopped("101", "101", "p", ticks) }
        tap("Desert Horizon")
        waitForText("4K HDR")
        waitForText("Director: Lena Ortiz", substring = true)
        // A similar title opens its own details; Back returns.
        tap("Midnight Express Line")
        waitForText("More like Midnight Express Line")
        waitForText("FHD")
        Espresso.pressBack()
        // With five buttons My List lies past the header's width, out of touch: pressed as with the remote.
        pressButton(string(R.string.my_list))
        until { item("101").userData!!.isFavorite }
        tap(string(R.string.resume), substring = true)
        assertEquals("101" to ticks, played())
        tap(string(R.string.from_start))
        assertEquals("101" to 0L, played())
        tap(string(R.string.remove_continue))
        until { resume().isEmpty() }
        waitTextGone(string(R.string.watched))
        // Resuming brings the Watched button back.
        tap(string(R.string.resume), substring = true)
        tap(string(R.string.watched))
        until { item("101").userData!!.played }
        tap(string(R.string.mark_unplayed))
        until { !item("101").userData!!.played }
        waitTextGone(string(R.string.mark_unplayed))
        pressButton(string(R.string.my_list))
        until { !item("101").userData!!.isFavorite }
        tap("Series")
        tap("Stone Harbor")
        // Loaded to the end (the badge comes last), so no late default season overrides the pick.
        waitForText("FHD")
        tap("Season 2")
        tap("Fog Bank")
        assertEquals("201-2-2" to 0L, played())
        tap("Play S1:E1", substring = true)
        assertEquals("201-1-1" to 0L, played())
    }

    @Test
    fun opensEachKindWhereItBelongs() {
        val screens = mutableStateListOf<Screen>()
        listOf(
            Item("e1", type = "Episode", userData = UserData(playbackPositionTicks = 50)), Item("c1", type = "TvChannel"),
            Item("b1", type = "BoxSet"), Item("s1", type = "Season", seriesId = "201"), Item("s2", type = "Season"), Item("101", type = "Movie"),
        ).forEach { MainActivity.appOpen(screens, rule.activity, it) }
        // The last started first.
        assertEquals("c1" to 0L, played())
        assertEquals("e1" to 50L, played())
        assertEquals(listOf(Screen.Collection("b1"), Screen.Details("201"), Screen.Details("s2"), Screen.Details("101")), screens)
    }
}
