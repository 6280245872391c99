// Stand-in for androidx.tv:tv-material (package androidx.tv.material3), which no registry reachable
// here serves. A selectable list row on the clickable surface of Surface.kt.
package androidx.tv.material3

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * A row with [headlineContent] taking the width left by [trailingContent]. A selected row is
 * tinted with the primary colour; a focused one has an onSurface container with surface content.
 */
@Composable
fun ListItem(
    selected: Boolean,
    onClick: () -> Unit,
    headlineContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    val scheme = LocalColorScheme.current
    val colors = ClickableSurfaceColors(
        if (selected) scheme.primary.copy(alpha = 0.4f) else Color.Transparent,
        scheme.onSurface, scheme.onSurface, scheme.surface,
    )
    ClickableSurface(
        onClick, modifier.semantics { this.selected = selected }, true, RoundedCornerShape(8.dp),
        colors, ClickableSurfaceScale(1.02f), ClickableSurfaceBorder(Border.None, Border.None), null, true,
    ) {
        Row(
            Modifier.heightIn(min = 48.dp).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) { ProvideTextStyle(TvTypography.titleMedium, headlineContent) }
            trailingContent?.let { Spacer(Modifier.width(8.dp)); it() }
        }
    }
}
