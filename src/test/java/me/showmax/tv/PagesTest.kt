/*
 * Walks the Movies page, its English sub-tab and the Series page, checking that each expected row
 * can be scrolled to. It also checks that the "See all" card ending a row opens the full list.
 * `rows` waits for the first title, then scrolls the page's first scrollable list to each title in
 * turn. `performScrollToNode` fails when no match exists, so a missing row fails the test.
 */
package me.showmax.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.test.espresso.Espresso
import org.junit.Test

/** The Movies and Series pages, their sub-tabs, and "See all". */
@OptIn(ExperimentalTestApi::class)
class PagesTest : AppHarness() {
    /**
     * `titles` must not be empty: `titles[0]` throws on an empty call.
     */
    private fun rows(vararg titles: String) {
        waitForText(titles[0])
        titles.forEach { rule.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(it)) }
    }

    @Test
    fun showsFeaturedAndTabRowsAndSeeAll() {
        signIn()
        tap("Movies")
        waitForText("Featured")
        rows("Top 10 Movies", "Trending Movies", "New in All", "New in English", "New in Action", "New in Award Winners", "New in Kids", "Recently Released Movies")
        // Eleven titles are out: ten cards, then "See all" (D-pad Right from the first card).
        val page = rule.onAllNodes(hasScrollToIndexAction())[0].fetchSemanticsNode().children
        // A row's cards are the page child right after its title, hence the +1.
        val row = page[page.indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == "Recently Released Movies" } + 1]
        // The first card is matched by semantics id, as its text need not be unique on the page.
        // Ten Right presses move from card 1 to the eleventh place, the "See all" card.
        rule.onNode(SemanticsMatcher("first card") { it.id == row.children.first().id })
            .performSemanticsAction(SemanticsActions.RequestFocus)
            .performKeyInput { repeat(10) { pressKey(Key.DirectionRight) }; pressKey(Key.DirectionCenter) }
        // The full list holds the eleventh.
        rows("Recently Released Movies", "Paper Kingdoms")
        // Back returns from the full list to the Movies page.
        Espresso.pressBack()
        tap("English")
        // The tab's hero falls back to the page's: 108 first.
        waitFor(hasClickAction() and hasAnyDescendant(hasText(string(R.string.more_info))) and hasAnyDescendant(hasText("Falcon Protocol")))
        // These rows belong to the English tab, unlike the page-wide rows checked before.
        rows("Top 10 Movies", "Trending Movies", "Recently Added", "Recently Released", "Drama")
        tap("Series")
        // "New in English" here is the Series page's own row.
        rows("Top 10 Series", "Trending Series", "Recently Released Series", "New in English", "New in Kids")
    }
}
