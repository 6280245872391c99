/*
 * Bundles the screen stack and main state into a function object that navigates by index through
 * MainActivity.
 */
package me.showmax.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import me.showmax.tv.ui.MainState

internal class AppNavigateTo(
    private val stack: SnapshotStateList<Screen>,
    private val mainState: MutableState<MainState>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Passes both captured holders through unchanged.
        MainActivity.appNavigateTo(stack, mainState, index)
    }
}
