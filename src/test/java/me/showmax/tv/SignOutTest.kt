package me.showmax.tv

import me.showmax.tv.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Signing out, from Settings or from the journey-ended screen, ends the server token, clears the session and shows Login. */
class SignOutTest : AppHarness() {
    private fun signOutFrom(screen: Int, paid: Boolean) {
        signIn(paid = paid)
        waitForText(string(screen))
        val token = Session(rule.activity).token
        assertEquals(200, postAs("/Users/u1/Views", token))
        if (paid) pressButton(string(R.string.settings), last = true)
        pressButton(string(R.string.sign_out))
        waitForText(string(R.string.login_title))
        assertFalse(Session(rule.activity).loggedIn)
        assertEquals(401, postAs("/Users/u1/Views", token))
    }

    @Test
    fun fromSettings() = signOutFrom(R.string.settings, paid = true)

    @Test
    fun fromTheJourneyEndedScreen() = signOutFrom(R.string.journey_ended_title, paid = false)
}
