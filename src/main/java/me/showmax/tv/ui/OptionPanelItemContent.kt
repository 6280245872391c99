/*
 * Builds one ListItem for each index it is called with, comparing that index's option with
 * selected by equality to decide focus, selected state and trailing check; clicks go to onPick.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.tv.material3.ListItem

/**
 * Per-item row body for OptionPanel's [LazyListScope.items]. Only the selected row carries the
 * [FocusRequester] and shows the check mark.
 */
internal class OptionPanelItemContent(
    private val items: List<Any?>,
    private val selected: Any?,
    private val focus: FocusRequester,
    private val onPick: (Any?) -> Unit,
    private val label: (Any?) -> String,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        val option: Any? = items[i]
        // A null selected matches any null option in items, so that row is treated as selected.
        val isSelected = option == selected
        val modifier = if (isSelected) Modifier.focusRequester(focus) else Modifier
        // Keyed on onPick and option, so recomposition reuses the same click object until either
        // changes.
        val onClick = remember(onPick, option) { OptionPanelItemClick(onPick, option) }
        ListItem(
            selected = isSelected,
            onClick = onClick,
            modifier = modifier,
            headlineContent = { OptionPanelItemLabel(label, option) },
            trailingContent = { OptionPanelCheckIcon(option, selected) },
        )
    }
}
