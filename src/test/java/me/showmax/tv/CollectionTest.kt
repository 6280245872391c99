package me.showmax.tv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import org.junit.After
import org.junit.Test
import stubs.server.StandInServer

/** A collection's members, from the config snapshot or, without one, from the server. */
class CollectionTest : AppHarness() {
    private var other: StandInServer? = null

    @After
    fun stopOther() { other?.shutdown() }

    private fun opensTheChaseCollection() {
        waitForText("Orbit Nine")
        rule.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText("Collections"))
        tap("Chase Collection")
        val shown = listOf("Chase Collection", "Trains, planes and deserts.", "Midnight Express Line", "Falcon Protocol", "Desert Horizon")
        // In reading order: a focused card is drawn last, so the tree's order is not the screen's.
        rule.waitUntil(15_000) {
            rule.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().firstOrNull()?.children
                ?.sortedWith(compareBy({ it.boundsInRoot.center.y }, { it.boundsInRoot.center.x }))?.mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text } == shown
        }
    }

    @Test
    fun fromTheConfigSnapshot() {
        signIn()
        opensTheChaseCollection()
    }

    @Test
    fun fromTheServer() {
        // The Collections row names its collection by id only: no snapshot.
        other = signInToVariant { it.replace(Regex("(?m)^\\{\"type\":\"collections\".*$"), """{"type":"collections","refs":["901"]},""") }.first
        opensTheChaseCollection()
    }
}
