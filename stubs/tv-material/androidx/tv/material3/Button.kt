// Stand-in for androidx.tv:tv-material (package androidx.tv.material3), which no registry reachable
// here serves. Filled and outlined buttons on the clickable surface of Surface.kt.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Button and OutlinedButton both hand off to ButtonSurface, which puts a centred row in the
 * labelLarge style on Surface.kt's ClickableSurface. ButtonDefaults supplies the colours, the pill
 * shape and the 1.1 focus scale they use.
 */
object ButtonDefaults {
    /** Primary container with onPrimary content; focused, an onSurface container with surface content. */
    @Composable
    fun colors(
        containerColor: Color = LocalColorScheme.current.primary,
        contentColor: Color = LocalColorScheme.current.onPrimary,
        focusedContainerColor: Color = LocalColorScheme.current.onSurface,
        focusedContentColor: Color = LocalColorScheme.current.surface,
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    fun shape(shape: Shape = RoundedCornerShape(50)) = ClickableSurfaceShape(shape)

    fun scale(focusedScale: Float = 1.1f) = ClickableSurfaceScale(focusedScale)
}

private val ContentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)

/**
 * Unlike tv-material's Button, this one takes no onLongClick, glow, tonal elevation or interaction
 * source, and it takes no border argument.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: ClickableSurfaceScale = ButtonDefaults.scale(),
    shape: ClickableSurfaceShape = ButtonDefaults.shape(),
    colors: ClickableSurfaceColors = ButtonDefaults.colors(),
    contentPadding: PaddingValues = ContentPadding,
    content: @Composable RowScope.() -> Unit,
) = ButtonSurface(onClick, modifier, enabled, scale, shape, colors, NoBorder, contentPadding, content)

/** A transparent button outlined in the scheme's border colour, filled like [Button] when focused. */
@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    val scheme = LocalColorScheme.current
    val outline = Border(BorderStroke(1.dp, scheme.outline))
    ButtonSurface(
        onClick, modifier, enabled, ButtonDefaults.scale(), ButtonDefaults.shape(),
        ButtonDefaults.colors(Color.Transparent, scheme.onSurface),
        ClickableSurfaceBorder(outline, outline), contentPadding, content,
    )
}

private val NoBorder = ClickableSurfaceBorder(Border.None, Border.None)

/** The content is a centred row over the whole button, in the label text style. */
@Composable
private fun ButtonSurface(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    scale: ClickableSurfaceScale,
    shape: ClickableSurfaceShape,
    colors: ClickableSurfaceColors,
    border: ClickableSurfaceBorder,
    contentPadding: PaddingValues,
    content: @Composable RowScope.() -> Unit,
) = ClickableSurface(onClick, modifier, enabled, shape.shape, colors, scale, border, null, true) {
    ProvideTextStyle(TvTypography.labelLarge) {
        Row(
            Modifier.padding(contentPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}
