package me.showmax.tv.ui

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.showmax.tv.data.Emby
import me.showmax.tv.data.UpdateInfo

/**
 * Packs everything start needs into a no-argument callback that can be passed as () -> Unit.
 */
private class UpdateStarter(private val activity: Activity, private val scope: CoroutineScope, private val message: MutableState<Int?>, private val progress: MutableState<Float?>, private val emby: Emby, private val update: UpdateInfo) : () -> Unit {
    override fun invoke() = start(activity, scope, message, progress, emby, update)
}
