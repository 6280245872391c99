/*
 * Binds the screen stack and activity into a function object that opens a given Item through
 * MainActivity.
 */
package me.showmax.tv

import androidx.compose.runtime.snapshots.SnapshotStateList
import me.showmax.tv.data.Item

internal class AppOpenItem(
    private val stack: SnapshotStateList<Screen>,
    private val activity: MainActivity,
) : (Item) -> Unit {
    override fun invoke(item: Item) {
        MainActivity.appOpen(stack, activity, item)
    }
}
