/*
 * Drives the Requests page through the UI: genre and network tiles, a see-all list with its second
 * page, series and movie requests against quotas, a library title, and the request search. A
 * second test covers the no-account message and the unavailable message after the server stops.
 * The helpers scroll a chosen list, click by text and press back, each waiting for the UI to go
 * idle.
 */
package me.showmax.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import org.junit.Test

/** The Requests page against the stand-in's request catalogue. */
class RequestsTest : AppHarness() {
    /** Scrolls the page, or the first row holding [rowOf], to [text]. */
    private fun scrollTo(text: String, rowOf: String? = null) {
        // With `rowOf`, the match is a scrollable list that has a direct child showing that text.
        // For example, "Action" picks the genre row that also holds "Science Fiction".
        val list = if (rowOf == null) hasScrollToIndexAction() else hasScrollToIndexAction() and hasAnyChild(hasText(rowOf))
        rule.waitUntil(15_000) { rule.onAllNodes(list).fetchSemanticsNodes().isNotEmpty() }
        // Pinning the list by its semantics id keeps later scrolls on the same node, even if more
        // lists match once content loads.
        val id = rule.onAllNodes(list).onFirst().fetchSemanticsNode().id
        // performScrollToNode throws while no child shows the text yet. runCatching turns that
        // throw into a retry until the content arrives or 15 s pass.
        rule.waitUntil(15_000) { runCatching { rule.onNode(SemanticsMatcher("#$id") { it.id == id }).performScrollToNode(hasText(text)) }.isSuccess }
        rule.waitForIdle()
    }

    /** Clicks the first clickable showing [text]. */
    private fun tap(text: String) {
        waitForText(text)
        // The same title can show in several rows, so the first clickable match is taken and
        // clicked through its semantics action.
        rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    private fun back() {
        // The back press goes through the activity's OnBackPressedDispatcher on the UI thread, as
        // the dispatcher requires.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun requestsPage() {
        signIn("sara", "sara1234")
        tap(string(R.string.requests))
        waitForText("Frozen Peaks")
        // A genre tile and a network tile open their lists.
        scrollTo("Movie Genres")
        scrollTo("Science Fiction", rowOf = "Action")
        tap("Science Fiction")
        waitForText("Iron Circuit"); waitForText("Starlight Run")
        back()
        scrollTo("HBO")
        tap("HBO")
        waitForText("Harbor Lights")
        back()
        // See all of Trending: its second page comes too.
        scrollTo("Trending")
        // Focus goes to the first Trending title and moves right twelve times before Enter. The
        // wait below passes only if that opens the full Trending list in place of the page.
        rule.onAllNodes(hasText("Frozen Peaks") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.RequestFocus)
        rule.onRoot().performKeyInput { repeat(12) { pressKey(Key.DirectionRight) }; pressKey(Key.Enter) }
        rule.waitUntil { rule.onAllNodes(hasText("Popular Movies")).fetchSemanticsNodes().isEmpty() }
        // "Laugh Track" sits on the list's second page, so finding it shows that page was loaded.
        scrollTo("Laugh Track")
        back()
        // A series: facts, cast, seasons; two picked seasons are requested, the quota has no limit.
        tap("Harbor Lights")
        for (t in listOf("Partly available", "2021-09-01", "HBO", "Dina Fares", "Series 0")) waitForText(t)
        // Seasons are picked in the order S3, then S1, before the request is sent.
        tap("S3 · 6 episodes"); tap("S1 · 8 episodes"); tap("Request more")
        // The series count goes from "Series 0" to "Series 2", one per picked season, and shows no
        // limit.
        for (t in listOf("Request sent ✓", "Pending", "Requested", "Series 2")) waitForText(t)
        back()
        // A movie, against a quota of one.
        tap("The Quiet Garden")
        // "0/1" is used over limit, so this account may request one movie.
        waitForText("Movies 0/1")
        tap("Request")
        for (t in listOf("Request sent ✓", "Pending", "Movies 1/1")) waitForText(t)
        back()
        // A title in the library opens its own details.
        tap("Desert Horizon")
        tap("Play")
        waitForText("More like Desert Horizon")
        back(); back()
        // The request search.
        rule.onNode(hasContentDescription(string(R.string.search)) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasSetTextAction())
        rule.onNode(hasSetTextAction()).performTextInput("dragon")
        waitForText("Tiny Dragons")
        // Once results show, the catalogue's rows are gone: "Frozen Peaks" no longer appears.
        rule.onAllNodes(hasText("Frozen Peaks")).assertCountEquals(0)
    }

    @Test
    fun noAccountThenUnavailable() {
        signIn("guest", "guest1234")
        tap(string(R.string.requests))
        waitForText(string(R.string.requests_no_account))
        tap("Home")
        // With the server stopped, reopening Requests must show the unavailable text. This shows
        // the page fetches again on each visit.
        server.shutdown()
        tap(string(R.string.requests))
        waitForText(string(R.string.requests_unavailable))
    }
}
