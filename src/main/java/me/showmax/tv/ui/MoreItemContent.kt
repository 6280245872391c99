package me.showmax.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import me.showmax.tv.data.MoreQuery
import me.showmax.tv.data.Row
import me.showmax.tv.data.RowStyle

/**
 * "See all" item at the end of a row. Opening it remembers the item's key in [memory] so focus can return to it.
 */
internal class MoreItemContent(
    private val rowKey: String,
    private val memory: FocusMemory?,
    private val row: Row,
    private val openMore: ((MoreQuery) -> Unit)?,
    private val more: MoreQuery,
) {
    @Composable operator fun invoke(scope: LazyItemScope) {
        // Same "<row>/<suffix>" form as the item cards' keys, so one FocusMemory can tell the "see
        // all" card apart within each row.
        val key = "$rowKey/more"
        val memoryModifier = memory?.modifierFor(key) ?: Modifier
        SeeAllCard(memoryModifier, row.style == RowStyle.Landscape, {
            // The key is recorded even when openMore is null, so focus can still come back here.
            memory?.key = key
            openMore?.invoke(more)
        })
    }
}
