/*
 * Signs in and checks the hero carousel: its first slide, then the next after D-pad Right. It then
 * changes user data through the app's client and sends the activity through STARTED back to
 * RESUMED, so the home page reloads with that data. Finally it scrolls the home list to each
 * expected row title or card. The hero is found as the clickable node holding the "More info"
 * text, whichever slide it shows.
 */
package me.showmax.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** The hero of config `hero` and every row type of config `home_rows`. */
@OptIn(ExperimentalTestApi::class)
class HomeTest : AppHarness() {
    @Test
    fun showsTheHeroAndTheConfiguredRows() {
        signIn()
        val hero = hasClickAction() and hasAnyDescendant(hasText(string(R.string.more_info)))
        // The first slide shows "Orbit Nine".
        waitFor(hero and hasAnyDescendant(hasText("Orbit Nine")))
        // The slides follow the config's order: 105, 201, 101.
        rule.onNode(hero, useUnmergedTree = true).performSemanticsAction(SemanticsActions.RequestFocus).performKeyInput { pressKey(Key.DirectionRight) }
        waitFor(hero and hasAnyDescendant(hasText("Stone Harbor")))
        runBlocking {
            // 3 minutes in ticks: 3 × 60 × 10,000,000 = 1,800,000,000. The resume point, the
            // watched mark and the favourite give the Continue Watching, Next Up and My List rows
            // something to show.
            emby().apply { reportStopped("202-1-2", "202-1-2", "p", 3L * 60 * 10_000_000); markWatched("201-1-1"); setFavorite("201-2-1", true) }
        }
        // Back in the app, the page loads again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // Each title is sought on its own, so the list's order is not checked. A match on text or
        // on content description both count.
        listOf(
            "Continue Watching", "Cave of Echoes", "My List", "Undertow", "Next Up", "The Breakwater", "Top 10 Movies",
            "Top 10 Series", "Trending Movies", "Trending Series", "Latest Movies", "Latest Series", "Recently Released Movies",
            "Recently Released Series", "Live TV", "Showmax News", "New in Kids", "New in Movies", "New in Series",
            "Collections", "Award Winners", "Chase Collection",
        ).forEach { t ->
            // The reload may still be on its way.
            rule.waitUntil(15_000) { runCatching { rule.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(t) or hasContentDescription(t)) }.isSuccess }
        }
    }
}
