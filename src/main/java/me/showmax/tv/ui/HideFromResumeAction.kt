package me.showmax.tv.ui

import androidx.compose.runtime.MutableState
import me.showmax.tv.data.Emby

/**
 * The body of the detail page's hide-from-resume press: ask the server to drop [id] from the
 * resume list, and set [resumeHidden] only once the call succeeded. A failed call does nothing.
 */
internal suspend fun hideFromResumeAction(emby: Emby, id: String, resumeHidden: MutableState<Boolean>) {
    // Failures are swallowed here, so callers never see an exception; only resumeHidden shows
    // success.
    runCatching { emby.hideFromResume(id) }.onSuccess { resumeHidden.value = true }
}
