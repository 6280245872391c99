package me.showmax.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.showmax.tv.ui.AppDeps

/** Suspend effect body that runs the app's journey check with the given state holders. */
internal fun checkJourneyAction(
    deps: AppDeps,
    scope: CoroutineScope,
    checkingDelegate: MutableState<Boolean>,
    journeyEndedDelegate: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = { MainActivity.appCheckJourney(deps, scope, checkingDelegate, journeyEndedDelegate) }
