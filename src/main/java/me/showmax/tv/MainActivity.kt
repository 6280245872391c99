/*
 * Hosts a Compose TV app whose back stack of Screen values starts at Main or Login, depending on
 * the stored session. onCreate builds the shared AppDeps from the session. It starts RemoteControl
 * and collects its events only while the activity is started. Every onResume bumps a state
 * counter, and App uses that counter as a key to refetch config, update info and the journey
 * check. App shows the forced-update screen first, then the journey-ended screen, and only then
 * the stack. Companion helpers route items to the player or a screen, pop back to Main and wrap a
 * context in the chosen language.
 */
package me.showmax.tv

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.tv.material3.Text
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.showmax.tv.data.Emby
import me.showmax.tv.data.Item
import me.showmax.tv.data.RemoteControl
import me.showmax.tv.data.RemoteEvent
import me.showmax.tv.data.Session
import me.showmax.tv.player.PlayerActivity
import me.showmax.tv.ui.AppDeps
import me.showmax.tv.ui.Brand
import me.showmax.tv.ui.ExitScreen
import me.showmax.tv.ui.ForcedUpdateScreen
import me.showmax.tv.ui.JourneyEndedScreen
import me.showmax.tv.ui.LocalDeps
import me.showmax.tv.ui.LocalOpenMore
import me.showmax.tv.ui.LocalOpenSeerr
import me.showmax.tv.ui.LocalOpenSeerrList
import me.showmax.tv.ui.MainState
import me.showmax.tv.ui.ShowmaxTheme
import java.util.Locale

/** Hands the remote-control events to [RemoteEventCollector] while the activity is started. */
private suspend fun CoroutineScope.collectRemoteEvents(activity: MainActivity) {
    // collect suspends until this scope is cancelled, which repeatOnLifecycle does each time the
    // activity falls below STARTED, so no event is handled while stopped.
    RemoteControl.events.collect(RemoteEventCollector(activity, this))
}

class MainActivity : ComponentActivity() {
    /** Incremented on every onResume. */
    internal var resumeTick by mutableIntStateOf(0)
        /**
         * Only the activity writes it; MainContent passes it to App as resumeKey, so each change
         * restarts App's LaunchedEffect.
         */
        private set

    /** Latest incoming remote message, or null. */
    internal var remoteMessage by mutableStateOf<RemoteEvent.Message?>(null)

    /**
     * The stored language wraps the base context before anything reads resources, so the whole
     * activity resolves strings and layout direction in it; "system" returns the context
     * unchanged.
     */
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(withLanguage(newBase, Session(newBase).language))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = Session(this)
        // Read from the activity's own resources, which come from the context wrapped in
        // attachBaseContext, so this follows the chosen language rather than the device language.
        val ar = resources.configuration.locale.language == "ar"
        val deps = AppDeps(session, Emby(session), ar)

        RemoteControl.start(session)

        lifecycleScope.launch {
            // Collection restarts on every return to STARTED and is cancelled on stop, so events
            // arriving while stopped are not passed on here.
            repeatOnLifecycle(Lifecycle.State.STARTED) { collectRemoteEvents(this@MainActivity) }
        }

        setContent { MainContent(deps, this@MainActivity) }
    }

    override fun onResume() {
        super.onResume()
        // Writing snapshot state recomposes MainContent and hands App a new resumeKey.
        resumeTick++
    }

    /** Theme, dependencies and the exit dialog around [App]; Back at the root opens the dialog. */
    @Composable
    private fun MainContent(deps: AppDeps, activity: MainActivity) = ShowmaxTheme {
        CompositionLocalProvider(LocalDeps provides deps) {
            var exit by remember { mutableStateOf(false) }
            // The newest resume item, offered by the dialog as "continue watching".
            var resume by remember { mutableStateOf<Item?>(null) }
            val scope = rememberCoroutineScope()
            // Composed before App, so every back handler inside App and its screens comes first.
            // The resume item is looked up before the dialog opens, so its focus starts right.
            BackHandler {
                // Any failure while fetching the resume list gives null, and an empty list gives
                // null too, so the dialog still opens, just without a continue item.
                scope.launch { resume = runCatching { deps.emby.resume().firstOrNull() }.getOrNull(); exit = true }
            }
            Box(Modifier.fillMaxSize()) {
                // A language change recreates the activity, so the new language applies at once.
                App(deps, activity.resumeTick) { activity.recreate() }
                // Drawn after App inside the Box, so the message sits on top of whatever screen is
                // showing.
                activity.remoteMessage?.let { RemoteMessage(it) }
            }
            // Dismiss only closes the dialog; choosing the item closes it and starts playback at
            // the saved position, or at 0 when the item has no user data.
            if (exit) ExitScreen(resume, { exit = false }) { item ->
                exit = false
                appPlay(activity, item.id, item.userData?.playbackPositionTicks ?: 0L)
            }
        }
    }

    @Composable
    internal fun App(deps: AppDeps, resumeKey: Int, onLanguageChanged: () -> Unit) {
        val screens = remember {
            // remember keeps the stack across recompositions only; a recreate, such as after a
            // language change, rebuilds it from the login state.
            mutableStateListOf<Screen>(if (deps.session.loggedIn) Screen.Main else Screen.Login)
        }
        val main = remember { mutableStateOf(MainState()) }
        val journeyEnded = remember { mutableStateOf(false) }
        // True while a journey check is in flight.
        val checking = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // Used both as an effect key and to exempt the login screen from the update and journey
        // gates.
        val onLogin = screens.last() == Screen.Login

        // Config, update info and the journey check, on each resume and on entering or leaving login.
        suspend fun CoroutineScope.runAppEffects(
            deps: AppDeps,
            scope: CoroutineScope,
            checking: MutableState<Boolean>,
            journeyEnded: MutableState<Boolean>,
        ) {
            // The journey check is started first; the config and update fetches below run only for
            // a logged-in session.
            checkJourneyAction(deps, scope, checking, journeyEnded)(this)
            if (!deps.session.loggedIn) return
            val cfg = deps.emby.appConfig()
            // As in Settings: only a changed config drops the cached pages.
            if (cfg != main.value.config) {
                main.value.config = cfg
                main.value.cache.clear()
                main.value.configVersion++
            }
            // A null result keeps the update fetched before.
            deps.emby.myUpdate()?.let { main.value.myUpdate = it }
        }

        // Re-run whenever resumeKey changes or the login screen is entered or left.
        LaunchedEffect(resumeKey, onLogin) { runAppEffects(deps, scope, checking, journeyEnded) }

        val minCode = main.value.config?.min_version_code
        if (minCode != null && BuildConfig.VERSION_CODE < minCode && !onLogin) {
            // For example, min_version_code 42 with VERSION_CODE 40 lands here. Returning early
            // also skips the stack's BackHandler below, and the update fetched for this user is
            // preferred over the one in the config.
            return ForcedUpdateScreen(main.value.myUpdate ?: main.value.config?.update)
        }
        if (journeyEnded.value && !onLogin) {
            // Checked after the forced update, so an outdated build shows the update screen even
            // when the journey has ended.
            return JourneyEndedScreen(
                checkingUpdate = checking.value,
                onRecheck = remember { CheckJourneyAction(deps, scope, checking, journeyEnded) },
                onSignOut = { scope.launch { logoutAndShowLogin(deps, screens, journeyEnded) } },
            )
        }

        // Disabled at the root, so Back falls through to MainContent's handler and opens the exit
        // dialog.
        BackHandler(enabled = screens.size > 1) { screens.removeAt(screens.lastIndex) }

        // Navigation callbacks for nested screens.
        CompositionLocalProvider(
            LocalOpenMore provides { q -> screens.add(Screen.FullList(q)) },
            LocalOpenSeerr provides { m -> screens.add(Screen.SeerrDetails(if (m.isTv) "tv" else "movie", m.id)) },
            LocalOpenSeerrList provides { t, p -> screens.add(Screen.SeerrList(t, p)) },
        ) {
            // AppScreenContent returns a composable that is invoked at once, with the same stack
            // and state this function owns.
            AppScreenContent(screens, deps, resumeKey, this@MainActivity, onLanguageChanged, main)()
        }
    }

    /** A message sent from a remote control, shown in a corner until its time is up. */
    @Composable
    private fun RemoteMessage(m: RemoteEvent.Message) = Box(Modifier.fillMaxSize().padding(32.dp), Alignment.TopEnd) {
        // Width is capped at 460dp so a long text wraps instead of spanning the screen.
        Column(Modifier.widthIn(max = 460.dp).background(Brand.surface, RoundedCornerShape(12.dp)).padding(20.dp)) {
            m.header?.let { Text(it, color = Brand.text, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            Text(m.text, color = Brand.text, fontSize = 16.sp)
        }
    }

    companion object {
        // Marks the journey as ended when the subscription has a negative number of days left.
        internal fun appCheckJourney(
            deps: AppDeps,
            scope: CoroutineScope,
            checking: MutableState<Boolean>,
            journeyEnded: MutableState<Boolean>,
        ) {
            // Nothing is flagged and checking is left untouched for a logged-out session.
            if (!deps.session.loggedIn) return
            // Set before the launch, so JourneyEndedScreen shows the check as running right away;
            // it is cleared once the result is stored.
            checking.value = true
            scope.launch {
                val daysLeft = deps.emby.subscription()?.daysLeft()
                // A missing subscription or days count counts as not ended. For example, -1 ends
                // the journey, but 0 does not.
                journeyEnded.value = daysLeft != null && daysLeft < 0
                checking.value = false
            }
        }

        internal fun appPlay(activity: MainActivity, id: String, ticks: Long) =
            activity.startActivity(PlayerActivity.intent(activity, id, ticks))

        internal fun appOpen(screens: SnapshotStateList<Screen>, activity: MainActivity, item: Item) {
            // Branch order matters: an item that is both an episode and a collection plays, and a
            // season without seriesId falls through to its own details.
            when {
                item.isEpisode -> appPlay(activity, item.id, item.userData?.playbackPositionTicks ?: 0L)
                item.isChannel -> appPlay(activity, item.id, 0L)
                item.isCollection -> screens.add(Screen.Collection(item.id))
                item.type == "Season" && item.seriesId != null -> screens.add(Screen.Details(item.seriesId))
                else -> screens.add(Screen.Details(item.id))
            }
        }

        internal fun appNavigateTo(screens: SnapshotStateList<Screen>, main: MutableState<MainState>, page: Int) {
            main.value.page = page
            main.value.memory.key = null
            main.value.focusNavOnReturn = true
            // Pops until Main is on top; if Main is not in the stack, for example [Login], it
            // stops at the single remaining screen instead of emptying it.
            while (screens.last() != Screen.Main && screens.size > 1) screens.removeAt(screens.lastIndex)
        }

        fun withLanguage(base: Context, language: String): Context {
            if (language == "system") return base
            val locale = Locale(language)
            // This changes the default locale for the whole process, so formatting done outside
            // this context also follows the chosen language.
            Locale.setDefault(locale)
            val config = Configuration(base.resources.configuration)
            config.setLocale(locale)
            // Layout direction follows the locale, so a right-to-left language such as Arabic
            // mirrors the layout.
            config.setLayoutDirection(locale)
            return base.createConfigurationContext(config)
        }
    }
}
