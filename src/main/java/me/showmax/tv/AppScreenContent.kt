/*
 * Renders the screen at the end of a snapshot-backed back stack and gives each screen callbacks
 * that push onto, or replace, that same list. Finishing login resets the shared MainState,
 * replaces the stack with the main screen and then starts remote control for the session. Logging
 * out from the main screen stops remote control and leaves login as the only entry. Apart from
 * login, each screen reads its config and page from the shared MainState.
 */
package me.showmax.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateList
import me.showmax.tv.data.Item
import me.showmax.tv.data.RemoteControl
import me.showmax.tv.ui.AppDeps
import me.showmax.tv.ui.CollectionScreen
import me.showmax.tv.ui.DetailsScreen
import me.showmax.tv.ui.FullListScreen
import me.showmax.tv.ui.LoginScreen
import me.showmax.tv.ui.MainScreen
import me.showmax.tv.ui.MainState
import me.showmax.tv.ui.SeerrDetailsScreen
import me.showmax.tv.ui.SeerrListScreen

/**
 * Shows the screen on top of [stack]. Every screen except login and main is keyed on the stack
 * depth plus its own argument, so pushing the same kind of screen again gets a fresh state.
 */
internal class AppScreenContent(
    private val stack: SnapshotStateList<Screen>,
    private val deps: AppDeps,
    private val refreshKey: Int,
    private val activity: MainActivity,
    private val onLanguageChanged: () -> Unit,
    private val mainState: MutableState<MainState>,
) {
    @Composable
    operator fun invoke() {
        // The stack must never be empty, since last() throws on an empty list; both places that
        // clear it add a screen back within the same snapshot.
        when (val screen = stack.last()) {
            Screen.Login -> {
                // The lambda is rebuilt only when deps changes, so LoginScreen gets a stable
                // callback across recompositions.
                val onLogin = remember(deps) { { onLoginDone(stack, deps, mainState) } }
                LoginScreen(onLogin)
            }
            Screen.Main -> {
                MainScreen(
                    mainState.value,
                    refreshKey,
                    remember(activity) { AppOpenItem(stack, activity) },
                    remember(activity) { { item: Item -> MainActivity.appPlay(activity, item.id, 0L) } },
                    remember {
                        {
                            RemoteControl.stop()
                            // Clearing first drops the whole back history; login becomes the only
                            // screen and back cannot return to the main screen. One snapshot holds
                            // both steps, so no recomposition on another thread sees an empty stack.
                            Snapshot.withMutableSnapshot {
                                stack.clear()
                                stack.add(Screen.Login)
                            }
                        }
                    },
                    onLanguageChanged,
                )
            }
            is Screen.SeerrList -> key(stack.size, screen.path) {
                // With the key, a SeerrList pushed at depth 3 over an identical SeerrList at depth
                // 2 gets its own remembered state.
                SeerrListScreen(
                    screen.title,
                    screen.path,
                    mainState.value.config,
                    mainState.value.page,
                    remember { AppNavigateTo(stack, mainState) },
                )
            }
            is Screen.SeerrDetails -> key(stack.size, screen.tmdbId) {
                // The extra callback pushes a library Details screen on top, so back returns to
                // these details.
                SeerrDetailsScreen(
                    screen.type,
                    screen.tmdbId,
                    mainState.value.config,
                    mainState.value.page,
                    remember { AppNavigateTo(stack, mainState) },
                    remember { { id: String -> stack.add(Screen.Details(id)) } },
                )
            }
            is Screen.FullList -> key(stack.size, screen.query) {
                FullListScreen(
                    screen.query,
                    mainState.value.config,
                    mainState.value.page,
                    remember { AppNavigateTo(stack, mainState) },
                    remember(activity) { AppOpenItem(stack, activity) },
                )
            }
            is Screen.Collection -> key(stack.size, screen.collectionId) {
                CollectionScreen(
                    screen.collectionId,
                    mainState.value.config,
                    mainState.value.page,
                    remember { AppNavigateTo(stack, mainState) },
                    remember(activity) { AppOpenItem(stack, activity) },
                )
            }
            is Screen.Details -> key(stack.size, screen.itemId) {
                // AppNavigateTo is remembered once per keyed block, while the open and play
                // handlers are rebuilt only if activity changes.
                DetailsScreen(
                    screen.itemId,
                    refreshKey,
                    mainState.value.config,
                    mainState.value.page,
                    remember { AppNavigateTo(stack, mainState) },
                    remember(activity) { AppOpenItem(stack, activity) },
                    remember(activity) { AppPlay(activity) },
                )
            }
        }
    }

    private fun onLoginDone(stack: SnapshotStateList<Screen>, deps: AppDeps, mainState: MutableState<MainState>) {
        // The state reset and the stack swap apply together, so the main screen never starts with
        // the previous session's page or config.
        Snapshot.withMutableSnapshot {
            // A new MainState drops whatever config and page the earlier session had loaded.
            mainState.value = MainState()
            stack.clear()
            stack.add(Screen.Main)
        }
        // Remote control starts only after the stack already shows the main screen, and it runs
        // outside the snapshot.
        RemoteControl.start(deps.session)
    }
}
