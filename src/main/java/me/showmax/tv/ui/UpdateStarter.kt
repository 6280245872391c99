/*
 * Starts an app update when invoked. Without install permission, it shows a message and opens the
 * permission settings. Otherwise, unless a download is already running, it downloads in a
 * coroutine while reporting progress, then either installs the file or shows a failure message.
 */
package me.showmax.tv.ui

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.showmax.tv.R
import me.showmax.tv.data.Emby
import me.showmax.tv.data.UpdateInfo
import me.showmax.tv.data.Updater

internal class UpdateStarter(private val activity: Activity, private val scope: CoroutineScope, private val message: MutableState<Int?>, private val progress: MutableState<Float?>, private val emby: Emby, private val update: UpdateInfo) : () -> Unit {
    override fun invoke() = start(activity, scope, message, progress, emby, update)
}

/**
 * Starts the download and install of [u]; [message] gets a string resource id to show, [progress]
 * the download fraction while one runs.
 */
private fun start(activity: Activity, scope: CoroutineScope, message: MutableState<Int?>, progress: MutableState<Float?>, emby: Emby, u: UpdateInfo) {
    if (Updater.needsInstallPermission(activity)) {
        message.value = R.string.update_permission
        Updater.openInstallPermission(activity)
    } else if (progress.value == null) {
        progress.value = 0f; message.value = null
        scope.launch {
            val (url, headers) = emby.updateDownload(u)
            // frac is a fraction in 0..1; 0.37 shows as 37%.
            runCatching { Updater.download(activity, url, headers) { frac -> progress.value = frac } }
                .onSuccess { file -> Updater.install(activity, file) }
                .onFailure { message.value = R.string.update_failed }
            // Cleared after both success and failure so that a later invoke can start a new
            // download.
            progress.value = null
        }
    }
}
