package me.showmax.tv

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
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
import androidx.lifecycle.Lifecycle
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
import me.showmax.tv.ui.ForcedUpdateScreen
import me.showmax.tv.ui.JourneyEndedScreen
import me.showmax.tv.ui.MainState
import me.showmax.tv.ui.localOpenMore
import me.showmax.tv.ui.localOpenSeerr
import me.showmax.tv.ui.localOpenSeerrList
import java.util.Locale

class MainActivity : ComponentActivity() {
    /** Incremented on every onResume. */
    internal var resumeTick by mutableIntStateOf(0)
        private set

    /** Latest incoming remote message, or null. */
    internal var remoteMessage by mutableStateOf<RemoteEvent.Message?>(null)

    /**
     * The language override must wrap the base context here, before any resources exist, so that
     * every resource lookup in the activity, including the locale read in onCreate, already sees
     * the chosen language.
     */
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(withLanguage(newBase, Session(newBase).language))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = Session(this)
        // This reads the overridden configuration, so it matches the in-app language choice, or
        // the device language when that choice is "system".
        val deferTour = resources.configuration.locale.language == "ar"
        val deps = AppDeps(session, Emby(session), deferTour)

        RemoteControl.start(session)

        lifecycleScope.launch {
            // Collection stops while the activity is below STARTED and restarts when it returns to
            // STARTED.
            repeatOnLifecycle(Lifecycle.State.STARTED) { collectMainState(this@MainActivity) }
        }

        setContent { MainContent(deps, this@MainActivity) }
    }

    override fun onResume() {
        super.onResume()
        resumeTick++
    }

    @Composable
    internal fun App(deps: AppDeps, resumeKey: Int, onExit: () -> Unit) {
        val screens = remember {
            mutableStateListOf<Screen>(if (deps.session.loggedIn) Screen.Main else Screen.Login)
        }
        val main = remember { mutableStateOf(MainState()) }
        val journeyEnded = remember { mutableStateOf(false) }
        // True while a journey check is in flight.
        val checking = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        val onLogin = screens.last() == Screen.Login

        // Marks the journey as ended when the subscription has a negative number of days left.
        fun checkJourney(
            deps: AppDeps,
            scope: CoroutineScope,
            checking: MutableState<Boolean>,
            journeyEnded: MutableState<Boolean>,
        ) {
            // When logged out, checking is never set, so the ended screen shows no retest in
            // progress.
            if (!deps.session.loggedIn) return
            checking.value = true
            scope.launch {
                val daysLeft = deps.emby.subscription()?.daysLeft()
                // A null daysLeft, from no subscription data, never ends the journey. Zero days
                // left still counts as active; only -1 or below ends it.
                journeyEnded.value = daysLeft != null && daysLeft < 0
                checking.value = false
            }
        }

        fun play(activity: MainActivity, id: String, ticks: Long) =
            activity.startActivity(PlayerActivity.intent(activity, id, ticks))

        fun open(screens: SnapshotStateList<Screen>, activity: MainActivity, item: Item) {
            when {
                item.isEpisode -> play(activity, item.id, item.userData?.playbackPositionTicks ?: 0L)
                item.isChannel -> play(activity, item.id, 0L)
                item.isCollection -> screens.add(Screen.Collection(item.id))
                // A season without a seriesId falls through to its own details screen.
                item.type == "Season" && item.seriesId != null -> screens.add(Screen.Details(item.seriesId))
                else -> screens.add(Screen.Details(item.id))
            }
        }

        fun navigateTo(screens: SnapshotStateList<Screen>, main: MutableState<MainState>, i: Int) {
            main.value.page = i
            main.value.memory.key = null
            main.value.focusNavOnReturn = true
            // The size guard keeps at least one screen, so last() never throws. If Main is not in
            // the stack, every screen above the root is popped.
            while (screens.last() != Screen.Main && screens.size > 1) screens.removeAt(screens.lastIndex)
        }

        // Re-run whenever resumeKey changes or the login screen is entered or left.
        LaunchedEffect(resumeKey, onLogin) { runAppEffects(deps, scope, checking, journeyEnded) }

        val minCode = main.value.config?.min_version_code
        // 59 is this build's version code.
        if (minCode != null && 59 < minCode && !onLogin) {
            // The update from myUpdate takes precedence over the one in config.
            val u = main.value.myUpdate ?: main.value.config?.update
            return ForcedUpdateScreen(u)
        }
        if (journeyEnded.value && !onLogin) {
            return JourneyEndedScreen(
                retesting = checking.value,
                onTour = { checkJourney(deps, scope, checking, journeyEnded) },
                onLogOut = { scope.launch { restartJourney(deps, screens, journeyEnded) } },
            )
        }

        // Back is disabled at the root screen so the system default handles it instead of emptying
        // the stack.
        BackHandler(enabled = screens.size > 1) { screens.removeAt(screens.lastIndex) }

        // Navigation callbacks for nested screens.
        CompositionLocalProvider(
            localOpenMore provides { q -> screens.add(Screen.FullList(q)) },
            localOpenSeerr provides { m -> screens.add(Screen.SeerrDetails(m.mediaType, m.id)) },
            localOpenSeerrList provides { t, p -> screens.add(Screen.SeerrList(t, p)) },
        ) {
            AppContent(screens, deps, resumeKey, this@MainActivity, onExit, main)
        }
    }

    companion object {
        fun withLanguage(base: Context, language: String): Context {
            // "system" keeps the device configuration untouched. Any other value also changes the
            // process-wide default Locale, which affects formatting everywhere.
            if (language == "system") return base
            val locale = Locale(language)
            Locale.setDefault(locale)
            val config = Configuration(base.resources.configuration)
            config.setLocale(locale)
            config.setLayoutDirection(locale)
            return base.createConfigurationContext(config)
        }
    }
}
