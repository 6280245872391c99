package me.showmax.tv

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import me.showmax.tv.data.Session
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Test
import stubs.server.StandInServer

/** Clicks the first (with [last] the last: the top bar's tabs come after the page) button showing [text]. */
fun AppHarness.pressButton(text: String, last: Boolean = false) {
    val m = hasText(text, substring = true) and hasClickAction()
    rule.waitUntil(15_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    rule.onAllNodes(m).run { if (last) onLast() else onFirst() }.performSemanticsAction(SemanticsActions.OnClick)
    rule.waitForIdle()
}

/** Waits until nothing shows [text]. */
fun AppHarness.waitTextGone(text: String) =
    rule.waitUntil(15_000) { rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

/** Signs in, with the paid answer, to a second stand-in whose data is the bundled one with [edit] applied; gives it and its URL. */
fun AppHarness.signInToVariant(edit: (String) -> String): Pair<StandInServer, String> {
    val other = StandInServer(edit(StandInServer.defaultData())).apply { subscriptionOverride = """{"end":"2099-12-31"}""" }
    return (other to other.start()).also { signIn(domain = it.second, paid = false) }
}

/** Another client of the user: POSTs [path] under the server's Emby API with [token] (the saved one); gives the status. */
fun AppHarness.postAs(path: String, token: String = Session(rule.activity).token): Int =
    OkHttpClient().newCall(Request.Builder().url("$url/emby$path").header("X-Emby-Token", token)
        .post("{}".toRequestBody()).build()).execute().use { it.code }

/** My List shows the favourites, filtered to series, to movies, or to what was watched. */
class MyListTest : AppHarness() {
    @Test
    fun filtersSeriesMoviesAndWatched() {
        signIn()
        waitForText(string(R.string.settings))
        listOf("FavoriteItems/101", "FavoriteItems/201", "PlayedItems/102", "PlayedItems/202-1-1").forEach { postAs("/Users/u1/$it") }
        pressButton(string(R.string.my_list), last = true)
        waitForText("Desert Horizon"); waitForText("Stone Harbor")
        pressButton("Movies")
        waitTextGone("Stone Harbor"); waitForText("Desert Horizon")
        pressButton(string(R.string.my_list))
        waitTextGone("Desert Horizon"); waitForText("Stone Harbor")
        pressButton(string(R.string.watched))
        waitForText("The Last Lighthouse"); waitForText("Little Explorers")
        waitTextGone("Stone Harbor")
    }
}
