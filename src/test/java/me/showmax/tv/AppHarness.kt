package me.showmax.tv

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer

/**
 * Base of the app's tests: a fresh server stand-in on a loopback port for each test, and
 * MainActivity in Robolectric on a TV-sized screen. [signIn] goes through the login screen as a
 * person would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
abstract class AppHarness {
    @get:Rule
    val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule<MainActivity>()

    val server = StandInServer()
    lateinit var url: String

    @Before
    fun startServer() {
        url = server.start()
    }

    @After
    fun stopServer() = server.shutdown()

    /** Waits until a node matching [matcher] shows, with real network calls in between. */
    fun waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 15_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
        waitFor(hasText(text, substring = substring), timeoutMs)

    fun click(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        rule.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).onFirst().performClick()
        rule.waitForIdle()
    }

    fun string(id: Int): String = rule.activity.getString(id)

    /** Fills the login form and presses sign in; [paid] makes the subscription answer paid first. */
    fun signIn(user: String = "demo", password: String = "demo1234", domain: String = url, paid: Boolean = true) {
        if (paid) server.subscriptionOverride = """{"end":"2099-12-31"}"""
        waitFor(hasSetTextAction())
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(domain)
        fields[1].performTextInput(user)
        fields[2].performTextInput(password)
        click(string(R.string.sign_in))
    }
}
