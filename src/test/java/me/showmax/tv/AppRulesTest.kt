/*
 * Checks two rules on the Robolectric application context, with no activity launched. The first is
 * how `Emby.updateDownload` builds an update's download address and headers. The second is how
 * `MainActivity.withLanguage` sets a context's locale and layout direction. Because that also
 * changes the JVM default locale, the language test restores it afterwards.
 */
package me.showmax.tv

import android.content.Context
import android.view.View
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import me.showmax.tv.data.Emby
import me.showmax.tv.data.Session
import me.showmax.tv.data.UpdateInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the update and language features rest on, without an activity. */
@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun updateDownloadSendsTheTokenOnlyForABeta() {
        val emby = Emby(Session(context).apply { domain = "http://tv.test"; token = "tk"; userId = "u1" })
        // For a beta, the relative "/u/a.apk" is joined to the session domain, `user_id=u1` is
        // appended, and the session token goes in the X-Emby-Token header.
        assertEquals("http://tv.test/u/a.apk?user_id=u1" to mapOf("X-Emby-Token" to "tk"), emby.updateDownload(UpdateInfo(60, url = "/u/a.apk", beta = true)))
        // Without `beta` the same address carries no query and no headers, so the token is never
        // sent.
        assertEquals("http://tv.test/u/a.apk" to emptyMap<String, String>(), emby.updateDownload(UpdateInfo(60, url = "/u/a.apk")))
    }

    @Test
    fun withLanguageSetsLocaleAndDirection() {
        val before = Locale.getDefault()
        try {
            // "system" hands back the very same context, not a wrapped copy.
            assertSame(context, MainActivity.withLanguage(context, "system"))
            for ((code, direction) in listOf("ar" to View.LAYOUT_DIRECTION_RTL, "en" to View.LAYOUT_DIRECTION_LTR)) {
                // "ar" expects right-to-left layout and "en" left-to-right.
                val config = MainActivity.withLanguage(context, code).resources.configuration
                assertEquals(code, config.locales[0].language)
                assertEquals(direction, config.layoutDirection)
                // `withLanguage` also changes the process default, which is why `finally` below
                // puts the old one back.
                assertEquals(code, Locale.getDefault().language)
            }
        } finally {
            Locale.setDefault(before)
        }
    }
}
