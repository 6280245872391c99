/*
 * Wraps one media record so a lazy list item can show its facts; the item scope goes unused.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.showmax.tv.data.SeerrMedia

internal class SeerrDetailsFactsItem(private val media: SeerrMedia) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Facts(media)
    }
}
