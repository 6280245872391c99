/*
 * Checks that search stays silent for one character, shows `no_results` for an unmatched query of
 * two or more, and lists matches that open their details.
 */
package me.showmax.tv

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

/** Search from two characters on, results that open, and `no_results` when none match. */
class SearchTest : AppHarness() {
    /**
     * Replaces the field's whole text rather than appending, then waits so results for the new
     * query have rendered.
     */
    private fun type(q: String) = rule.onNode(hasSetTextAction()).performTextReplacement(q).also { rule.waitForIdle() }

    @Test
    fun searchesFromTwoCharactersAndOpensAResult() {
        signIn()
        pressButton(string(R.string.search), last = true)
        type("q")
        // A single character produces no results and no `no_results` message either.
        rule.onAllNodesWithText(string(R.string.no_results)).assertCountEquals(0)
        type("qq")
        waitForText(string(R.string.no_results))
        type("harb")
        waitForText("Harbour of Echoes")
        pressButton("Stone Harbor")
        waitForText("A harbour police chief", substring = true)
    }
}
