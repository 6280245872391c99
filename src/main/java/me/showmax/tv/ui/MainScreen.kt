package me.showmax.tv.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import me.showmax.tv.BuildConfig
import me.showmax.tv.R
import me.showmax.tv.data.AppConfig
import me.showmax.tv.data.Catalog
import me.showmax.tv.data.Item
import me.showmax.tv.data.PageContent
import me.showmax.tv.data.UpdateInfo
import me.showmax.tv.data.featuredPageContent
import me.showmax.tv.data.homePageContent
import me.showmax.tv.data.loadTabContent

/** Index of Home among the [mainPages]; the main screen starts there. */
const val HOME = 0

/** A page of the top bar: [key] is "home", a key of the config's pages, or one of the fixed pages. */
class MainPage(val key: String, val title: String)

/** The fixed pages after the config's own, with their tab labels. */
private val FIXED_PAGES = listOf(
    "livetv" to R.string.live_tv, "mylist" to R.string.my_list, "search" to R.string.search,
    "requests" to R.string.requests, "settings" to R.string.settings,
)

/** The main pages in top-bar order: Home, the pages of [config] (movies, series, ...), then the fixed ones. */
@Composable
fun mainPages(config: AppConfig): List<MainPage> {
    val deps = LocalDeps.current
    return listOf(MainPage("home", localized(deps, "الرئيسية", "Home"))) +
        config.pages.map { (key, p) -> MainPage(key, localized(deps, p.title_ar, p.title_en)) } +
        FIXED_PAGES.map { (key, label) -> MainPage(key, stringResource(label)) }
}

/**
 * The signed-in start: the top bar over the page [MainState.page]. Pages load through [Catalog]
 * and the Emby calls into [MainState.cache], again on every [refreshKey] and config change, while
 * the content already loaded stays on screen.
 */
@Composable
fun MainScreen(
    state: MainState,
    refreshKey: Int,
    onOpen: (Item) -> Unit,
    onPlay: (Item) -> Unit,
    onSignedOut: () -> Unit,
    onLanguageChanged: () -> Unit,
) {
    // The pages come from the config, so only the splash shows until it is there.
    val config = state.config ?: return Splash()
    val deps = LocalDeps.current
    val catalog = remember(deps) { Catalog(deps.emby, deps.ar) }
    val pages = mainPages(config)
    val index = state.page.takeIf { it in pages.indices } ?: HOME
    val page = pages[index]
    val pageConfig = config.pages[page.key]
    val navFocus = remember { FocusRequester() }
    // After a jump from a sub-screen's top bar, and on the first start, the bar takes focus; back
    // from a sub-screen, the card that opened it does.
    val focusNav = state.focusNavOnReturn || !state.initialFocusDone
    LaunchedEffect(Unit) {
        if (!focusNav) { withFrameNanos { }; state.memory.restore() }
        state.focusNavOnReturn = false
        state.initialFocusDone = true
    }
    val subTabs = pageConfig?.subtabs.orEmpty()
    val sub = state.subIndex[page.key] ?: 0
    val update = (state.myUpdate ?: config.update)?.takeIf { it.version_code > BuildConfig.VERSION_CODE && !state.updateDismissed }
    CompositionLocalProvider(LocalFocusMemory provides state.memory) {
        Box(Modifier.fillMaxSize().background(Brand.background)) {
            key(page.key, sub) {
                when (page.key) {
                    "home" -> PageRows(state, "home", refreshKey, navFocus, onOpen) { catalog.homePageContent(config) }
                    "livetv" -> Loaded(state, "livetv", refreshKey, { Load.Channels(deps.emby.channels()) }) {
                        LiveTvGrid((it as Load.Channels).channels, remember { FocusRequester() }, onPlay)
                    }
                    "mylist" -> Loaded(state, "mylist", refreshKey, { Load.Grid(deps.emby.favorites()) }) {
                        MyListBody((it as Load.Grid).items, state.myListFilter, { f -> state.myListFilter = f }, onOpen)
                    }
                    "search" -> SearchScreen(state, onOpen)
                    "requests" -> RequestsPage(state.seerr)
                    "settings" -> Box(Modifier.padding(top = 64.dp)) { SettingsScreen(state, onSignedOut, onLanguageChanged) }
                    // A config page: its sub-tab's rows, the browse grid, or without sub-tabs the
                    // featured rows.
                    else -> when (val tab = subTabs.getOrNull(sub)) {
                        null -> PageRows(state, page.key, refreshKey, navFocus, onOpen) { catalog.featuredPageContent(config, page.key, subTabs) }
                        else -> when (tab.key) {
                            Catalog.FEATURED -> PageRows(state, "${page.key}/${tab.key}", refreshKey, navFocus, onOpen) {
                                catalog.featuredPageContent(config, page.key, subTabs)
                            }
                            Catalog.ALL -> Box(Modifier.padding(top = 56.dp)) {
                                BrowseGrid(state.browse.getOrPut(page.key) { BrowseState(page.key) }, onOpen)
                            }
                            else -> PageRows(state, "${page.key}/${tab.key}", refreshKey, navFocus, onOpen) {
                                coroutineScope { loadTabContent(catalog, tab, page.key, config) }
                            }
                        }
                    }
                }
            }
            TopBar(
                config, index, navFocus, focusNav,
                below = if (subTabs.size > 1) {
                    @Composable {
                        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            subTabs.forEachIndexed { i, t ->
                                FilterPill(localized(deps, t.title_ar, t.title_en), i == sub) { state.subIndex[page.key] = i }
                            }
                        }
                    }
                } else null,
                onNavigate = { state.page = it },
                end = update?.let { u -> @Composable { UpdatePrompt(u) { state.updateDismissed = true } } },
            )
        }
    }
}

/**
 * The bar of page tabs drawn over the top of a screen. [selected]'s tab carries [firstFocus] and
 * takes focus at start when [focusOnStart]; [modifier] goes on the tab row (e.g. where Down leads),
 * [below] is drawn under the tabs and [end] after them. A tab calls [onNavigate] with its index.
 */
@Composable
fun TopBar(
    config: AppConfig,
    selected: Int,
    firstFocus: FocusRequester,
    focusOnStart: Boolean,
    modifier: Modifier = Modifier,
    below: (@Composable () -> Unit)? = null,
    onNavigate: (Int) -> Unit,
    end: (@Composable () -> Unit)? = null,
) {
    val pages = mainPages(config)
    LaunchedEffect(Unit) {
        if (focusOnStart) { withFrameNanos { }; runCatching { firstFocus.requestFocus() } }
    }
    Column(
        Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Brand.background, Brand.background.copy(alpha = 0.8f), Color.Transparent)))
            .padding(start = 48.dp, end = 48.dp, top = 16.dp, bottom = 20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Entering the row lands on the selected tab.
            Row(
                modifier.weight(1f).focusRestorer { firstFocus }.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                pages.forEachIndexed { i, p ->
                    Surface(
                        onClick = { onNavigate(i) },
                        modifier = if (i == selected) Modifier.focusRequester(firstFocus) else Modifier,
                        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = if (i == selected) Brand.surface else Color.Transparent,
                            contentColor = if (i == selected) Brand.text else Brand.muted,
                            focusedContainerColor = Color.White,
                            focusedContentColor = Color.Black,
                        ),
                    ) {
                        Text(
                            p.title, fontSize = 16.sp,
                            fontWeight = if (i == selected) FontWeight.Bold else FontWeight.Medium,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        )
                    }
                }
            }
            end?.invoke()
        }
        below?.invoke()
    }
}

/** An update newer than this build: what it is, Update now (download and install) and Later. */
@Composable
private fun UpdatePrompt(update: UpdateInfo, onLater: () -> Unit) {
    val activity = LocalContext.current as Activity
    val emby = LocalDeps.current.emby
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf<Int?>(null) }
    val progress = remember { mutableStateOf<Float?>(null) }
    val start = remember(update) { UpdateStarter(activity, scope, message, progress, emby, update) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column {
            Text(stringResource(R.string.update_title), color = Brand.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                progress.value?.let { stringResource(R.string.update_downloading, (it * 100).toInt()) }
                    ?: message.value?.let { stringResource(it) }
                    ?: stringResource(R.string.update_body, update.version_name),
                color = Brand.accentSoft, fontSize = 13.sp,
            )
        }
        Button(onClick = start) { Text(stringResource(R.string.update_now)) }
        OutlinedButton(onClick = onLater) { Text(stringResource(R.string.update_later)) }
    }
}

/**
 * Shows [key]'s entry of [MainState.cache]: the splash before the first load, a retry after a
 * failed one, else [body]. [load] runs on every show, refresh and config change; a failed reload
 * keeps what is shown.
 */
@Composable
private fun Loaded(state: MainState, key: String, refreshKey: Int, load: suspend () -> Load, body: @Composable (Load) -> Unit) {
    var retry by remember { mutableIntStateOf(0) }
    LaunchedEffect(key, refreshKey, state.configVersion, retry) {
        // A load cut short by leaving the page is no failure.
        val fresh = runCatching { load() }.getOrElse { ensureActive(); Load.Failed }
        if (fresh != Load.Failed || state.cache[key] == null) state.cache[key] = fresh
    }
    when (val l = state.cache[key]) {
        null, Load.Loading -> Splash()
        Load.Failed -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            Text(stringResource(R.string.load_failed), color = Brand.muted, fontSize = 18.sp)
            Button(onClick = { state.cache.remove(key); retry++ }, modifier = Modifier.padding(top = 16.dp)) { Text(stringResource(R.string.retry)) }
        }
        else -> body(l)
    }
}

/** A page of rows: the hero (Up from it goes to [navFocus]) above the rows of [load]'s content. */
@Composable
private fun PageRows(state: MainState, key: String, refreshKey: Int, navFocus: FocusRequester, onOpen: (Item) -> Unit, load: suspend () -> PageContent) =
    Loaded(state, key, refreshKey, { Load.Ready(load()) }) { l ->
        val content = (l as Load.Ready).content
        if (content.hero.isEmpty() && content.rows.all { it.items.isEmpty() }) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.tab_not_set), color = Brand.muted, fontSize = 18.sp)
            }
        } else {
            // Without a hero the rows start below the top bar.
            LazyColumn(Modifier.fillMaxSize(), state.list(key), PaddingValues(top = if (content.hero.isEmpty()) 120.dp else 0.dp, bottom = 48.dp)) {
                if (content.hero.isNotEmpty()) item("hero") { PageHeroContent(content, navFocus, onOpen)(this) }
                items(content.rows.size) { RowItemContent(content.rows, onOpen, state, key)(this, it) }
            }
        }
    }
