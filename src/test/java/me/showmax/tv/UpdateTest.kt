/*
 * Signs in, presses Update now without install permission and expects the unknown-sources settings
 * screen, then grants the permission and expects an APK install intent and a 262144-byte file. It
 * then calls Updater.download directly to check the progress reports and the need for the user's
 * token headers. A second test raises the minimum version code to 60 and expects the forced-update
 * screen with no Settings.
 */
package me.showmax.tv

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import kotlinx.coroutines.runBlocking
import me.showmax.tv.data.Emby
import me.showmax.tv.data.Session
import me.showmax.tv.data.Updater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The stand-in's beta (version code 60) is offered, downloaded with the user's token and installed; a higher minimum locks. */
class UpdateTest : AppHarness() {
    @Test
    fun offersTheBetaAsksForInstallPermissionThenDownloadsAndInstalls() {
        signIn()
        waitForText(rule.activity.getString(R.string.update_body, "1.5.0"))
        val activity = shadowOf(rule.activity)
        pressButton(string(R.string.update_now))
        // Without install permission, the first press shows the permission text and starts the
        // unknown-sources settings screen, not the download.
        waitForText(string(R.string.update_permission))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, activity.nextStartedActivity.action)
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        pressButton(string(R.string.update_now))
        // The download runs in the background, so the test waits up to 15 s for the install intent
        // to be started.
        rule.waitUntil(15_000) { activity.peekNextStartedActivity() != null }
        val install = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(262144L, File(rule.activity.filesDir, "update.apk").length())
        // The progress reaches the whole file; without the user's token the beta is refused.
        val emby = Emby(Session(rule.activity))
        val (link, headers) = emby.updateDownload(runBlocking { emby.myUpdate() }!!)
        val progress = mutableListOf<Float>()
        runBlocking { Updater.download(rule.activity, link, headers) { progress += it } }
        assertEquals(1f, progress.last())
        // Progress is reported more than once, rises strictly each time, and ends at exactly 1f.
        assertTrue(progress.size > 1 && progress.zipWithNext().all { (a, b) -> a < b })
        // Without the headers from updateDownload, the same link's download fails.
        assertTrue(runCatching { runBlocking { Updater.download(rule.activity, link, emptyMap()) {} } }.isFailure)
    }

    @Test
    fun aMinimumVersionCodeAbove59LocksTheAppToTheUpdate() {
        // Only the minimum version code is raised to 60. That alone replaces the app's screens
        // with the forced-update screen.
        val (other) = signInToVariant { it.replace("\"min_version_code\":50", "\"min_version_code\":60") }
        try {
            waitForText(string(R.string.forced_update_title))
            waitForText(string(R.string.update_now), substring = true)
            rule.onAllNodesWithText(string(R.string.settings)).assertCountEquals(0)
        } finally {
            other.shutdown()
        }
    }
}
