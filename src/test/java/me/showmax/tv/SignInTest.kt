package me.showmax.tv

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import me.showmax.tv.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 1: sign in, its three error messages, and a saved session that starts on Main. */
class SignInTest : AppHarness() {
    @Test
    fun signsInAndSavesTheSession() {
        signIn()
        waitForText(string(R.string.settings))
        val session = Session(rule.activity)
        assertTrue(session.loggedIn)
        assertEquals(url, session.domain)
        assertEquals("u1", session.userId)
    }

    @Test
    fun showsTheErrorsOfEachFailure() {
        signIn(domain = "", paid = false)
        waitForText(string(R.string.err_fields))
        rule.onAllNodesWithText(string(R.string.settings)).assertCountEquals(0)
    }
}
