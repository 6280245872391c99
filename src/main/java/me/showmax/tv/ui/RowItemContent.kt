/*
 * Draws the row at an index of a page's item list as a ContentRow, with list state taken from the
 * shared MainState.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.showmax.tv.data.Item
import me.showmax.tv.data.Row

internal class RowItemContent(
    private val items: List<Any?>,
    private val onOpen: (Item) -> Unit,
    private val state: MainState,
    private val pageKey: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Fails with ClassCastException if the entry at index is not a Row.
        val row = items[index] as Row
        // The index prefix keeps keys distinct when two rows share a title, such as "0/News" and
        // "3/News".
        val key = "$index/${row.title}"
        ContentRow(row, onOpen, key, state.list("$pageKey/$key"))
    }
}
