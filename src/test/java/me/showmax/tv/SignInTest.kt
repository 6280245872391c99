package me.showmax.tv

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import java.net.ServerSocket
import me.showmax.tv.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sign in, its three error messages, and a saved session that starts on Main. */
class SignInTest : AppHarness() {
    @Test
    fun signsInAndSavesTheSession() {
        signIn()
        waitForText(string(R.string.settings))
        val session = Session(rule.activity)
        assertTrue(session.loggedIn)
        assertEquals(url, session.domain)
        assertEquals("u1", session.userId)
        // A new start with the saved session opens on Main, not on the login form.
        rule.activityRule.scenario.recreate()
        waitForText("Orbit Nine")
        rule.onAllNodes(hasSetTextAction()).assertCountEquals(0)
    }

    @Test
    fun showsTheErrorsOfEachFailure() {
        signIn(user = "", paid = false)
        waitForText(string(R.string.err_fields))
        // Nothing was sent: the address is saved only when a request goes out.
        assertEquals("", Session(rule.activity).domain)
        retry(url, "demo", "wrong")
        waitForText(string(R.string.err_login))
        val closed = ServerSocket(0).use { it.localPort }
        retry("127.0.0.1:$closed", "demo", "demo1234")
        waitForText(string(R.string.err_server))
        rule.onAllNodesWithText(string(R.string.settings)).assertCountEquals(0)
    }

    private fun retry(vararg values: String) {
        val fields = rule.onAllNodes(hasSetTextAction())
        values.forEachIndexed { i, v -> fields[i].performTextReplacement(v) }
        click(string(R.string.sign_in))
    }
}
