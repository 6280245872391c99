/*
 * Checks catalogue rules with no activity, against a server with 130 extra movies added through
 * withMovies. Each instance starts that server, signs in as demo and stores the token and user id
 * in the Session before any test runs. The tests cover default home content, batched lookup by id,
 * collapsing watched episodes into their series, and browse paging with a quality filter.
 */
package me.showmax.tv.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import me.showmax.tv.ui.BrowseState
import me.showmax.tv.ui.QualityFilter
import me.showmax.tv.withMovies
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

/** Rules of the home, browse and list screens, against the stand-in with 130 more movies, without an activity. */
@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    private val server = StandInServer(withMovies(StandInServer.defaultData()))
    /**
     * server.start() returns the address the Session uses as its domain.
     */
    private val session = Session(ApplicationProvider.getApplicationContext()).apply { domain = server.start() }
    private val emby = Emby(session).also { e ->
        runBlocking { e.login("demo", "demo1234") }.let { session.token = it.accessToken; session.userId = it.user.id }
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun homeWithoutHeroOrRowsShowsTheNewestAndTheDefaultRows() = runBlocking {
        // With a default AppConfig, the hero shows the newest titles and the rows fall back to the
        // nine default titles.
        val home = Catalog(emby, false).homePageContent(AppConfig())
        assertEquals(listOf("110", "105", "108", "201", "101", "202", "102", "111"), home.hero.map { it.item.id })
        assertEquals(
            listOf("Continue Watching", "My List", "Next Up", "Top 10 Movies", "Top 10 Series", "Latest Movies", "Latest Series", "New in Movies", "New in Series"),
            home.rows.map { it.title },
        )
    }

    @Test
    fun itemsByIdsKeepsTheAskedOrderAcrossBatches() = runBlocking {
        // 250 ids with real titles only at positions 0, 120, 200 and 249. Unknown ids are dropped,
        // the duplicate "202" is returned twice, and the asked order holds across batches.
        val ids = MutableList(250) { "gone$it" }.apply { set(0, "202"); set(120, "m5"); set(200, "202"); set(249, "101") }
        assertEquals(listOf("202", "m5", "202", "101"), emby.itemsByIds(ids).map { it.id })
    }

    @Test
    fun watchedCollapsesEpisodesIntoTheirSeriesNewestFirst() = runBlocking {
        // Episodes 201-1-1 and 201-1-2 fold into series 201. Series 201 comes first because its
        // last mark is the newest, followed by 202 and then the movie 104.
        listOf("104", "201-1-1", "202-1-1", "201-1-2").forEach { emby.markWatched(it) }
        assertEquals(listOf("201", "202", "104"), emby.watched().map { it.id })
    }

    @Test
    fun browseKeepsFetchingUntilEnoughMatchAndStopsAtTheEnd() = runBlocking {
        // The server's IsHD also lets 4K through; the grid drops it and asks on until 30 match.
        val state = BrowseState("movies").apply { quality = QualityFilter.HD }
        // Each call asks for more until the grid holds 30 more matches or the server runs out. The
        // sizes go 32, then 51, then 51 again with endReached set.
        val sizes = List(3) { state.loadMore(emby); state.items.size }
        assertEquals(listOf(32, 51, 51), sizes)
        assertTrue(state.endReached)
        assertEquals(51, state.items.map { it.id }.distinct().size)
        // Every item kept reads as HD or FHD, since the 4K items that IsHD lets through are
        // dropped.
        assertTrue(state.items.all { Catalog.qualityOf(it.mediaSources.first().mediaStreams).resolution in setOf("HD", "FHD") })
    }
}
