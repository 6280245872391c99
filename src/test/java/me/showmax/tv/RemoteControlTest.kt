package me.showmax.tv

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Commands sent to this device through the server reach MainActivity and the player. */
class RemoteControlTest : PlayerHarness() {
    @Test
    fun commandsReachTheAppAndThePlayer() {
        signIn()
        until { device()["SupportsRemoteControl"]!!.jsonPrimitive.content == "true" }
        val commands = (device()["Capabilities"] as JsonObject)["SupportedCommands"]!!.jsonArray.map { it.jsonPrimitive.content }
        assertTrue(commands.containsAll(listOf("DisplayMessage", "Play")))
        val id = device()["Id"]!!.jsonPrimitive.content
        fun send(command: String) = assertEquals(204, fetch("$url/emby/Sessions/$id/$command", post = true).first)

        // A message asking for 1 s shows for the 4 s minimum.
        send("Message?Header=Note&Text=Hello&TimeoutMs=1000")
        waitForText("Hello")
        idle(3_700)
        rule.onAllNodesWithText("Hello").assertCountEquals(1)
        idle(400)
        rule.onAllNodesWithText("Hello").assertCountEquals(0)

        // Play on a series opens its next-up episode at the given position.
        api("/Users/u1/PlayedItems/202-1-1", post = true)
        send("Playing?ItemIds=202&StartPositionTicks=600000000")
        val (scenario, p) = openPlayer()
        assertEquals("S1:E2 · Cave of Echoes", p.subtitle)
        until { playState("PositionTicks") == "600000000" }
        send("Playing/Pause")
        until { p.paused }
        send("Playing/Unpause")
        until { !p.paused }
        send("Playing/PlayPause")
        until { p.paused }
        send("Playing/Seek?SeekPositionTicks=1200000000")
        until { p.vlc.time == 120_000L }
        // In the player, a message asking for 60 s shows for the 30 s maximum.
        send("Message?Text=Bye&TimeoutMs=60000")
        until { p.remoteMessage?.text == "Bye" }
        idle(29_000)
        assertEquals("Bye", p.remoteMessage?.text)
        idle(1_500)
        assertEquals(null, p.remoteMessage)
        send("Playing/Stop")
        scenario.closed(p)
        until { userData("202-1-2").playbackPositionTicks == 1_200_000_000L }
    }
}
