package me.showmax.tv.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon

/**
 * Check mark trailing glyph for the selected option in an OptionPanel list.
 */
@Composable
internal fun OptionPanelCheckIcon(option: Any?, selected: Any?) {
    // Compared with ==, so a null option matches a null selection; other rows leave the trailing
    // slot empty.
    if (option == selected) {
        Icon(
            Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
    }
}
