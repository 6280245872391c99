package me.showmax.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** Headline of one OptionPanel row: the option's label. */
@Composable
internal fun OptionPanelItemLabel(label: (Any?) -> String, option: Any?) {
    Text(label(option), fontSize = 18.sp)
}
