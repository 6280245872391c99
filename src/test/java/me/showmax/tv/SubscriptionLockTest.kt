/*
 * Signs in as unpaid so the journey-ended lock shows, then checks that a re-check after the server
 * reports a future end date unlocks the app. It calls MainActivity.appCheckJourney directly to pin
 * down which end dates lock, then checks that Leave finishes the activity.
 */
package me.showmax.tv

import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import me.showmax.tv.data.Emby
import me.showmax.tv.data.Session
import me.showmax.tv.ui.AppDeps
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The stand-in's unpaid answer locks the app after sign-in; re-check, the lock rule and leave. */
class SubscriptionLockTest : AppHarness() {
    /**
     * Returns an ISO date (yyyy-MM-dd) `offset` days from today, so day(-1) is yesterday.
     */
    private fun day(offset: Long) = LocalDate.now().plusDays(offset).toString()

    @Test
    fun locksWhenUnpaidAndARecheckUnlocksOncePaid() {
        signIn(paid = false)
        waitForText(string(R.string.journey_ended_title))
        server.subscriptionOverride = """{"end":"${day(30)}"}"""
        pressButton(string(R.string.journey_recheck))
        waitForText(string(R.string.settings))
    }

    @Test
    fun onlyANegativeDayCountLocksAndLeaveFinishes() {
        signIn(paid = false)
        waitForText(string(R.string.journey_ended_title))
        val session = Session(rule.activity)
        val deps = AppDeps(session, Emby(session), false)
        // `ended` starts as true, so a false result means the check cleared the lock for that
        // server answer.
        fun locks(answer: String): Boolean {
            server.subscriptionOverride = answer
            val ended = mutableStateOf(true)
            runBlocking { coroutineScope { MainActivity.appCheckJourney(deps, this, mutableStateOf(false), ended) } }
            return ended.value
        }
        // No end date does not lock, and an end date of today (zero days left) does not lock
        // either. Only yesterday, a negative count, locks.
        assertFalse(locks("{}"))
        assertFalse(locks("""{"end":"${day(0)}"}"""))
        assertTrue(locks("""{"end":"${day(-1)}"}"""))
        // The activity is captured before Leave so isFinishing is read on that same instance.
        val activity = rule.activity
        pressButton(string(R.string.exit_leave))
        assertTrue(activity.isFinishing)
    }
}
