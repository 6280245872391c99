/*
 * Renders the details row of a lazy list by passing every held value to SeerrDetailsContent and
 * invoking what it returns. The row's own BringIntoViewSpec wraps that call as a composition
 * local. Scrolling that brings focused children into view inside this row therefore follows
 * rowSpec rather than the surrounding default. State holders such as picked, sending, message,
 * mediaState and me are passed by reference. Changes made inside the content are seen wherever the
 * same objects are read.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import me.showmax.tv.data.Emby
import me.showmax.tv.data.QuotaPart
import me.showmax.tv.data.SeerrMe
import me.showmax.tv.data.SeerrMedia

// Renders the details row with the row-specific bring-into-view behaviour.
internal class SeerrDetailsSpecItem(
    private val rowSpec: BringIntoViewSpec,
    private val list: LazyListState,
    private val scope: CoroutineScope,
    private val media: SeerrMedia,
    private val deps: AppDeps,
    private val picked: MutableState<Set<Int>>,
    private val navFocus: FocusRequester,
    private val onWatch: (String) -> Unit,
    private val mainFocus: FocusRequester,
    private val emby: Emby,
    private val type: String,
    private val tmdbId: Int,
    private val quota: QuotaPart?,
    private val sending: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val mediaState: MutableState<SeerrMedia?>,
    private val me: MutableState<SeerrMe?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // rowSpec applies only to composables inside this block, and itemScope is never used.
        CompositionLocalProvider(
            LocalBringIntoViewSpec provides rowSpec
        ) {
            // Arguments are positional, so their order must match the parameter order of
            // SeerrDetailsContent exactly.
            SeerrDetailsContent(
                list,
                scope,
                media,
                deps,
                picked,
                navFocus,
                onWatch,
                mainFocus,
                emby,
                type,
                tmdbId,
                quota,
                sending,
                message,
                mediaState,
                me
            )()
        }
    }
}
