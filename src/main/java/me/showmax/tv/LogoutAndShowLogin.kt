package me.showmax.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateList
import me.showmax.tv.ui.AppDeps

/** Logs out of Emby + the Showmax session and routes back to the login screen. */
internal suspend fun logoutAndShowLogin(
    deps: AppDeps,
    stack: SnapshotStateList<Screen>,
    journeyEnded: MutableState<Boolean>,
) {
    // Emby logs out before the Showmax session; both finish before the stack is reset.
    deps.emby.logout()
    deps.session.logout()
    // The banner flag is cleared so the journey-ended banner does not carry over to the next
    // login.
    // One snapshot holds these steps, so no recomposition sees the stack empty in between.
    Snapshot.withMutableSnapshot {
        journeyEnded.value = false
        stack.clear()
        stack.add(Screen.Login)
    }
}
