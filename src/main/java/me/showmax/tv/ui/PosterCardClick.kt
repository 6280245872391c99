/*
 * On click, stores key in the focus memory, if there is one, then opens item.
 */
package me.showmax.tv.ui

import me.showmax.tv.data.Item

internal class PosterCardClick(
    private val memory: FocusMemory?,
    private val key: String,
    private val onOpen: (Item) -> Unit,
    private val item: Item,
) : () -> Unit {
    override fun invoke() {
        // Skipped when memory is null.
        memory?.key = key
        onOpen(item)
    }
}
