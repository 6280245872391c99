/*
 * Three request-service screens: the Requests page with discover sections and a search, a paged
 * grid for one list, and the details of one title. All data comes from `deps.emby` calls started
 * in `LaunchedEffect` blocks and written to Compose state, which recomposes the screens. The
 * Requests page keeps its data in the passed `SeerrState`, so a loaded page is not fetched again.
 * The two other screens load each time their keys change. After a load they wait one frame with
 * `withFrameNanos` so the content is laid out before focus is requested.
 */
package me.showmax.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import me.showmax.tv.R
import me.showmax.tv.data.AppConfig
import me.showmax.tv.data.EmbyException
import me.showmax.tv.data.SeerrMe
import me.showmax.tv.data.SeerrMedia
import me.showmax.tv.data.SeerrPerson

/** At most this many pages of a request-service list are loaded into its screen. */
private const val LIST_PAGES = 5

/**
 * The Requests page: the discover sections of [requestSections] (loaded once into [seerr]) and a
 * request search. A failure says whether the account can't make requests or the service is down.
 */
@Composable
internal fun RequestsPage(seerr: SeerrState) {
    val deps = LocalDeps.current
    val emby = deps.emby
    val l = lang(deps.ar)
    val openList = LocalOpenSeerrList.current
    // `stringResource` is composable and can't be called inside the effect, so both error texts
    // are resolved here.
    val noAccount = stringResource(R.string.requests_no_account)
    val unavailable = stringResource(R.string.requests_unavailable)
    LaunchedEffect(Unit) {
        // Only the first entry loads; once `sections` is set, returning to the page reuses it.
        if (seerr.sections != null) return@LaunchedEffect
        runCatching {
            // The account is fetched first, so if it fails no sections load and the page shows an
            // error.
            seerr.me = emby.seerrMe(l)
            seerr.sections = coroutineScope { requestSections(deps, emby, l) }
            seerr.error = null
        }.onFailure {
            // `runCatching` also catches cancellation; this rethrows it when the page has left, so
            // no error is recorded then.
            ensureActive()
            // For example, an `EmbyException` with code 403 or 404 gives `noAccount`, while code
            // 500 or any other exception gives `unavailable`.
            seerr.error = if ((it as? EmbyException)?.code in setOf(403, 404)) noAccount else unavailable
        }
    }
    // Search after a pause in typing, from two characters; a failed search keeps the last results.
    LaunchedEffect(seerr.query) {
        val q = seerr.query.trim()
        // The query is trimmed first, so " a " counts as one character and clears the results at
        // once.
        if (q.length < 2) { seerr.results = emptyList(); return@LaunchedEffect }
        // A new query restarts this keyed effect and cancels the one waiting here, so only the
        // last query of a burst is sent.
        delay(400)
        seerr.results = runCatching { emby.seerrSearch(q, l).results.filter { it.mediaType != "person" } }.getOrDefault(seerr.results)
    }
    // Clearing the query also triggers the search effect, which empties the results.
    val close = { seerr.searchOpen = false; seerr.query = "" }
    // Back closes the search only while it is open; otherwise back goes to an outer handler.
    BackHandler(enabled = seerr.searchOpen, onBack = close)
    val sections = seerr.sections
    // Loaded sections win over an error, and an error wins over the splash.
    when {
        // `seerr.list` lives in `SeerrState`, so the scroll position is kept too.
        sections != null -> LazyColumn(Modifier.fillMaxSize(), seerr.list, PaddingValues(top = 72.dp, bottom = 48.dp)) {
            item("search") {
                Box(Modifier.padding(horizontal = 48.dp, vertical = 8.dp)) {
                    if (seerr.searchOpen) SearchField(seerr.query, { seerr.query = it }, stringResource(R.string.requests_search_hint), close)
                    else RoundIcon(Icons.Filled.Search, stringResource(R.string.search)) { seerr.searchOpen = true }
                }
            }
            // Search results have no See-all path, and `mediaRow` draws nothing until there are
            // results.
            if (seerr.searchOpen) mediaRow(seerr.query.trim(), seerr.results, null, openList)
            else sections.forEach { s ->
                when (s) {
                    // A section's See-all opens its discover list.
                    is SeerrSection.Media -> mediaRow(s.title, s.items, s.morePath?.let { "discover/$it" }, openList)
                    is SeerrSection.Tiles -> if (s.tiles.isNotEmpty()) { sectionTitle(s.title); seerrDiscoverTiles(s.title, s.tiles, openList) }
                }
            }
        }
        seerr.error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(seerr.error.orEmpty(), color = Brand.muted, fontSize = 18.sp)
        }
        else -> Splash()
    }
}

/**
 * The item key is built from the title, so each section title must differ from the others on the
 * page.
 */
private fun LazyListScope.sectionTitle(title: String) = item("$title-title") {
    Text(title, color = Brand.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 48.dp, top = 18.dp, bottom = 8.dp))
}

/** A titled row of title cards, with a See-all card opening [path] when there is one. */
private fun LazyListScope.mediaRow(title: String, items: List<SeerrMedia>, path: String?, openList: ((String, String) -> Unit)?) {
    // An empty list adds neither a title nor a row.
    if (items.isEmpty()) return
    sectionTitle(title)
    item("$title-row") {
        // `first` goes to `enterFromStart` and to each card through `seerrMediaRowItem`.
        val first = remember { FocusRequester() }
        LazyRow(
            Modifier.enterFromStart(first),
            contentPadding = PaddingValues(horizontal = 48.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            itemsIndexed(items, seerrMediaRowKey(title), seerrMediaRowContentType()) { i, m -> first.seerrMediaRowItem(m, i) }
            // A See-all card appears only when a path is given.
            if (path != null) seerrMediaRowSeeAll(title, path, openList)
        }
    }
}

/** A request-service list ([path] under `seerr/`) as a grid of title cards under [title]. */
@Composable
fun SeerrListScreen(title: String, path: String, config: AppConfig?, page: Int, onNavigate: (Int) -> Unit) {
    val deps = LocalDeps.current
    // A snapshot list, so each appended page recomposes the grid.
    val items = remember { mutableStateListOf<SeerrMedia>() }
    var loading by remember { mutableStateOf(true) }
    val navFocus = remember { FocusRequester() }
    val gridFocus = remember { FocusRequester() }
    LaunchedEffect(path) {
        // Pages load one after another and are appended as they come; persons and repeats are
        // left out. A failed page ends the list there.
        var p = 1
        // For example, 3 total pages load pages 1 to 3, and 12 total pages stop after page 5.
        do {
            val r = runCatching { deps.emby.seerrList(path, lang(deps.ar), p) }.getOrNull() ?: break
            // Each new title is checked against all titles already loaded, so a title repeated on
            // a later page is skipped.
            items += r.results.filter { m -> m.mediaType != "person" && items.none { it.id == m.id } }
            // The grid shows after the first page; waiting one frame lets it compose before it
            // takes focus, and `runCatching` covers a failed focus request.
            if (p == 1) { loading = false; withFrameNanos { }; runCatching { gridFocus.requestFocus() } }
        } while (++p <= minOf(r.totalPages, LIST_PAGES))
        // Also reached when page 1 fails, so the splash ends and the empty hint shows.
        loading = false
    }
    Box(Modifier.fillMaxSize().background(Brand.background)) {
        if (loading) Splash() else {
            SeerrListGrid(items, gridFocus)
            // The hint is drawn over the empty grid.
            if (items.isEmpty()) Box(Modifier.padding(start = 42.dp, top = 120.dp)) { EmptyHint() }
        }
        Text(title, color = Brand.text, fontSize = 30.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 42.dp, top = 76.dp))
        // Pressing down in the top bar moves focus to the grid.
        config?.let { TopBar(it, page, navFocus, false, Modifier.focusOnKey(Key.DirectionDown) { gridFocus }, onNavigate = onNavigate) }
    }
}

/**
 * A request-service title ([type] "movie"/"tv", [tmdbId]): the details with the request action,
 * facts and cast. A title that is in the library opens its own details through [onOpenLocal].
 */
@Composable
fun SeerrDetailsScreen(type: String, tmdbId: Int, config: AppConfig?, page: Int, onNavigate: (Int) -> Unit, onOpenLocal: (String) -> Unit) {
    val deps = LocalDeps.current
    // These states are held as `MutableState` objects so that `SeerrDetailsSpecItem` can read and
    // write them.
    val media = remember { mutableStateOf<SeerrMedia?>(null) }
    val me = remember { mutableStateOf<SeerrMe?>(null) }
    val picked = remember { mutableStateOf(emptySet<Int>()) }
    val sending = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    val navFocus = remember { FocusRequester() }
    val mainFocus = remember { FocusRequester() }
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // A new type or id loads again; a failed details call sets `failed` but still loads the
    // account.
    LaunchedEffect(type, tmdbId) {
        val l = lang(deps.ar)
        // The details carry no media type, so the one asked for is set on them.
        runCatching { deps.emby.seerrDetails(type, tmdbId, l).copy(type = type) }
            .onSuccess { media.value = it }.onFailure { failed = true }
        // The quota comes with the account; without it no quota chip shows.
        me.value = runCatching { deps.emby.seerrMe(l) }.getOrNull()
        // Waits one frame so the item holding `mainFocus` is laid out before focus is requested.
        withFrameNanos { }
        runCatching { mainFocus.requestFocus() }
    }
    // While loading this shows the splash; after a failure it shows an empty background instead.
    val m = media.value ?: return if (failed) Box(Modifier.fillMaxSize().background(Brand.background)) else Splash()
    // Picks the TV or movie part of the quota; it is null when the account didn't load.
    val quota = me.value?.quota?.let { if (m.isTv) it.tv else it.movie }
    val cast = m.credits.cast
    // Captured before the column replaces it, so the rows can scroll sideways as usual.
    val spec = LocalBringIntoViewSpec.current
    Box(Modifier.fillMaxSize().background(Brand.background)) {
        AsyncImage(tmdb(m.backdropPath, "w1280"), null, Modifier.fillMaxSize().alpha(0.3f), contentScale = ContentScale.Crop)
        // The column gets `NoAutoScroll`; the cast row puts the captured spec back.
        CompositionLocalProvider(LocalBringIntoViewSpec provides NoAutoScroll) {
            LazyColumn(Modifier.fillMaxSize(), list, PaddingValues(top = 80.dp, bottom = 48.dp)) {
                item {
                    SeerrDetailsSpecItem(
                        spec, list, scope, m, deps, picked, navFocus, onOpenLocal, mainFocus, deps.emby,
                        type, tmdbId, quota, sending, message, media, me,
                    )(this)
                }
                item { SeerrDetailsFactsItem(m)(this) }
                if (cast.isNotEmpty()) item {
                    CompositionLocalProvider(LocalBringIntoViewSpec provides spec) {
                        LazyRow(
                            Modifier.scrollsTo(list, 2, scope),
                            contentPadding = PaddingValues(horizontal = 48.dp, vertical = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // Cast cards are keyed by person id, and all share the null content
                            // type.
                            items(
                                cast.size,
                                SeerrDetailsKeyFn({ (it as SeerrPerson).id }, cast),
                                SeerrDetailsContentTypeFn(SeerrDetailsNullContentType, cast),
                            ) { SeerrDetailsPersonItem(cast)(this, it) }
                        }
                    }
                }
            }
        }
        // Pressing down in the top bar moves focus to the main details item.
        config?.let { TopBar(it, page, navFocus, false, Modifier.focusOnKey(Key.DirectionDown) { mainFocus }, onNavigate = onNavigate) }
    }
}
