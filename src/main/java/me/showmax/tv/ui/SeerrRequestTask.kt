/*
 * Sends one media request through Emby and writes the outcome into Compose states shared with the
 * caller. On success it shows a confirmation, then refetches the media details and the current
 * user, keeping the previous values if either refetch fails. On failure it shows a localized
 * prefix and appends the EmbyException message when that message is non-blank.
 */
package me.showmax.tv.ui

import androidx.compose.runtime.MutableState
import me.showmax.tv.data.Emby
import me.showmax.tv.data.EmbyException
import me.showmax.tv.data.SeerrMe
import me.showmax.tv.data.SeerrMedia

internal class SeerrRequestTask(
    private val emby: Emby,
    private val type: String,
    private val m: SeerrMedia,
    private val picked: MutableState<Set<Int>>,
    private val deps: AppDeps,
    private val message: MutableState<String?>,
    private val tmdbId: Int,
    private val media: MutableState<SeerrMedia?>,
    private val me: MutableState<SeerrMe?>,
    private val sending: MutableState<Boolean>,
) {
    suspend fun send() {
        val sent = runCatching {
            emby.seerrRequest(
                type,
                m.id,
                if (m.isTv) picked.value.sorted() else null,
            )
        }
        sent.fold(
            onSuccess = {
                message.value = localized(deps, "تم إرسال طلبك ✓", "Request sent ✓")
                media.value =
                    runCatching { emby.seerrDetails(type, tmdbId, lang(deps.ar)).copy(type = type) }
                        .getOrDefault(m)
                me.value = runCatching { emby.seerrMe(lang(deps.ar)) }.getOrDefault(me.value)
            },
            onFailure = { e ->
                val prefix = localized(deps, "تعذّر إرسال الطلب", "Couldn't send the request")
                val detail = (e as? EmbyException)?.message?.takeIf { it.isNotBlank() }
                message.value = prefix + (detail?.let { ": $it" } ?: "")
            },
        )
        // This runs after either outcome, so the sending flag is cleared whether the request
        // succeeded or failed.
        sending.value = false
    }
}
