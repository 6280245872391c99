package me.showmax.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** Button label text, drawn as a RowScope extension inside the button's content. */
internal class ButtonLabel(private val label: String) {
    /**
     * The RowScope receiver lets this fill a button's row content slot.
     */
    @Composable
    operator fun RowScope.invoke() {
        // The explicit 15sp overrides the font size from the text style.
        Text(label, fontSize = 15.sp)
    }
}
