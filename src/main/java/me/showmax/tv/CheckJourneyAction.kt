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

/** The journey-ended banner's "check" action. */
internal class CheckJourneyAction(
    private val deps: AppDeps,
    private val scope: CoroutineScope,
    private val checking: MutableState<Boolean>,
    private val journeyEnded: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Being a class gives the banner one stable callback object holding its state, not a fresh
     * lambda each recomposition.
     */
    override fun invoke() = MainActivity.appCheckJourney(deps, scope, checking, journeyEnded)
}
