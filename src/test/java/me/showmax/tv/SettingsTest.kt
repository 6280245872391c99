/*
 * Signs in against a variant server offering version code 59 with a minimum of 59, then checks
 * that Settings shows the account details and offers no update. A second test switches the
 * language and checks the strings, the layout direction and the saved choice.
 */
package me.showmax.tv

import android.view.View
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import me.showmax.tv.data.Session
import me.showmax.tv.data.Subscription
import org.junit.Assert.assertEquals
import org.junit.Test

/** Settings shows account, subscription, server and version, checks for updates (59 is no update, nor a lock) and switches the language at once. */
class SettingsTest : AppHarness() {
    @Test
    fun showsTheAccountAndFindsNoUpdateAtVersionCode59() {
        // The variant server's JSON is rewritten so both the offered and the minimum version code
        // are 59. By this class's rule, that is neither an update nor a lock.
        val (other, otherUrl) = signInToVariant {
            it.replace("\"version_code\":60", "\"version_code\":59").replace("\"min_version_code\":50", "\"min_version_code\":59")
        }
        try {
            pressButton(string(R.string.settings), last = true)
            // Checks the user, the variant server's address, the version name 1.4.0, the end date
            // formatted with slashes, and the days left computed by Subscription for the same end
            // date.
            listOf("demo", otherUrl, "1.4.0", rule.activity.getString(R.string.journey_ends, "2099/12/31"),
                rule.activity.getString(R.string.journey_left, Subscription("2099-12-31").daysLeft()))
                .forEach { waitForText(it) }
            rule.onAllNodesWithText(string(R.string.update_now)).assertCountEquals(0)
            pressButton(string(R.string.check_updates))
            waitForText(string(R.string.up_to_date))
        } finally {
            other.shutdown()
        }
    }

    @Test
    fun switchesTheLanguageAtOnce() {
        signIn()
        // Settings is reopened for each pick. The new language must show on the home label and
        // flip the activity's layout direction at once, with no restart.
        fun pick(label: Int, home: String, direction: Int) {
            pressButton(string(R.string.settings), last = true)
            pressButton(string(label))
            waitForText(home)
            assertEquals(direction, rule.activity.resources.configuration.layoutDirection)
        }
        pick(R.string.lang_ar, "الرئيسية", View.LAYOUT_DIRECTION_RTL)
        pick(R.string.lang_en, "Home", View.LAYOUT_DIRECTION_LTR)
        pick(R.string.lang_system, "Home", View.LAYOUT_DIRECTION_LTR)
        // Choosing the system language stores the literal "system" in the Session.
        assertEquals("system", Session(rule.activity).language)
    }
}
