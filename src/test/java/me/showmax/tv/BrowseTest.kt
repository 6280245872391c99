/*
 * Drives the Movies → All browse grid against a second server whose data `withMovies` extends.
 * After each Sort or Quality choice it checks which card comes first. It then presses Down through
 * the grid until a generated title far down the list appears. `firstIs` polls, since every choice
 * reloads the grid asynchronously.
 */
package me.showmax.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import org.junit.After
import org.junit.Test
import stubs.server.StandInServer

/** The browse grid's pages, its Sort and Quality panels, and more pages near the end. */
@OptIn(ExperimentalTestApi::class)
class BrowseTest : AppHarness() {
    /**
     * The second server is stopped by `stopOther` after each test, even a failing one; the harness
     * shuts down only its own `server`.
     */
    private var other: StandInServer? = null

    @After
    fun stopOther() { other?.shutdown() }

    private fun firstIs(name: String) = rule.waitUntil(15_000) {
        // `runCatching` turns an assert on a missing or not-yet-updated card into another poll
        // instead of a failure.
        runCatching { rule.onAllNodes(hasScrollToIndexAction())[0].onChildAt(0).assert(hasText(name)) }.isSuccess
    }

    @Test
    fun sortsFiltersAndPages() {
        // Only the server is kept; its URL is already signed in to.
        other = signInToVariant(::withMovies).first
        tap("Movies")
        tap("All")
        firstIs("Ocean Below")
        // The panel is opened by its button, which shows the current choice, so a substring match
        // is used.
        tap("Newest added", substring = true)
        tap("Name (A–Z)")
        firstIs("Cairo Nights")
        tap("Any quality", substring = true)
        tap("4K")
        firstIs("Desert Horizon")
        // The Quality button now reads "4K", so it reopens that panel.
        tap("4K", substring = true)
        tap("Any quality")
        // The Sort button now reads "Name (A–Z)", so it reopens the sort panel to go back to the
        // default.
        tap("Name (A–Z)", substring = true)
        tap("Newest added")
        firstIs("Ocean Below")
        // Down through the grid: the next page loads on the way.
        rule.onAllNodes(hasScrollToIndexAction())[0].onChildAt(0).performSemanticsAction(SemanticsActions.RequestFocus)
        // Each poll presses Down once, so focus walks down the grid until "Movie 064" has been
        // composed. The 30 s limit allows for many key presses and page loads.
        rule.waitUntil(30_000) {
            rule.onAllNodes(hasScrollToIndexAction())[0].performKeyInput { pressKey(Key.DirectionDown) }
            rule.onAllNodesWithText("Movie 064", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}

/** [data] with 130 more movies, "Movie 001" to "Movie 130", added before the others: 4K, FHD and SD in turn. */
fun withMovies(data: String) = data.replace("\"items\":[", "\"items\":[" + (1..130).joinToString("") {
    """{"Id":"m$it","Type":"Movie","Name":"Movie ${"%03d".format(it)}","ParentId":"1","DateCreated":"2010-01-01","Video":"${listOf("3840x2160", "1920x1080", "640x360")[it % 3]}"},"""
})
