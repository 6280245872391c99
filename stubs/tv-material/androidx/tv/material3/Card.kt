// Stand-in for androidx.tv:tv-material (package androidx.tv.material3), which no registry reachable
// here serves. A card on the clickable surface of Surface.kt: surfaceVariant container with
// onSurfaceVariant content, showing focus by its scale, border and glow.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** A card's unfocused and focused (also pressed) border. */
typealias CardBorder = ClickableSurfaceBorder

/** A card's unfocused and focused (also pressed) glow. */
class CardGlow internal constructor(internal val glow: Glow, internal val focusedGlow: Glow)

object CardDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = ClickableSurfaceShape(shape)

    fun scale(focusedScale: Float = 1.1f) = ClickableSurfaceScale(focusedScale)

    /** No border, and a 3dp one in the scheme's border colour when focused. */
    @Composable
    fun border(
        focusedBorder: Border = Border(BorderStroke(3.dp, LocalColorScheme.current.outline)),
    ): CardBorder = ClickableSurfaceBorder(Border.None, focusedBorder)

    fun glow(focusedGlow: Glow = NoGlow) = CardGlow(NoGlow, focusedGlow)
}

/** A clickable card; [content] is a column over the whole card. */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape = CardDefaults.shape(),
    scale: ClickableSurfaceScale = CardDefaults.scale(),
    border: CardBorder = CardDefaults.border(),
    glow: CardGlow = CardDefaults.glow(),
    content: @Composable ColumnScope.() -> Unit,
) {
    val scheme = LocalColorScheme.current
    val colors = ClickableSurfaceColors(
        scheme.surfaceVariant, scheme.onSurfaceVariant, scheme.surfaceVariant, scheme.onSurfaceVariant,
    )
    ClickableSurface(onClick, modifier, true, shape.shape, colors, scale, border, glow, true) {
        Column(content = content)
    }
}
