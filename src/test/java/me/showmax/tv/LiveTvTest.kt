/*
 * Plays a Live TV channel from the grid. It checks the player's title, subtitle and live flag, and
 * that the stream's LiveStreamId and PlaySessionId match the server's session state. The stream
 * address answers 200 while playing and 404 once the player has closed.
 */
package me.showmax.tv

import android.view.KeyEvent
import kotlinx.coroutines.runBlocking
import me.showmax.tv.data.Emby
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A channel of the Live TV grid, shown with its programme, plays its opened live stream, closed on stop. */
class LiveTvTest : PlayerHarness() {
    @Test
    fun channelPlaysItsLiveStreamAndClosesIt() {
        signIn()
        open(string(R.string.live_tv))
        // The expected programme is read from the server through the app's own client rather than
        // written into the test.
        val programme = runBlocking { Emby(session).channels() }.first { it.id == "c1" }.currentProgram!!.name
        waitForText(programme)
        open("Showmax News")
        val (scenario, p) = openPlayer()
        assertTrue(p.isLive)
        assertEquals("Showmax News" to programme, p.title to p.subtitle)
        val uri = p.vlc.media!!.uri
        assertEquals("/emby/Videos/c1/stream.ts", uri.path)
        // The session state is filled only after the player's start report reaches the server, so
        // it is polled.
        until { playState("LiveStreamId") != null }
        assertEquals(uri.getQueryParameter("LiveStreamId"), playState("LiveStreamId"))
        assertEquals(uri.getQueryParameter("PlaySessionId"), playState("PlaySessionId"))
        assertEquals(200, fetch(uri.toString()).first)
        p.key(KeyEvent.KEYCODE_BACK)
        p.key(KeyEvent.KEYCODE_BACK)
        scenario.closed(p)
        // The live stream is closed asynchronously after the player finishes, so the 404 is waited
        // for.
        until { fetch(uri.toString()).first == 404 }
    }
}
