/*
 * Renders one media row item as a card, and the receiver requester focuses only the first.
 */
package me.showmax.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import me.showmax.tv.data.SeerrMedia

@Composable
internal fun FocusRequester.seerrMediaRowItem(
    item: Any?,
    index: Int,
) {
    // Throws ClassCastException for any item that is not SeerrMedia.
    val media = item as SeerrMedia
    SeerrCard(
        item = media,
        modifier = if (index == 0) Modifier.focusRequester(this) else Modifier
    )
}
