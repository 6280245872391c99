// Stand-in for androidx.tv:tv-material (package androidx.tv.material3), which no registry reachable
// here serves. The clickable surface under Surface, Button, Card and ListItem: always focusable (a
// disabled one keeps focus but does not click), clicked by Enter/D-pad centre (on key up) or a tap,
// drawing its focused/pressed colours, scale, border and glow, and setting the content colour.
package androidx.tv.material3

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/** A border [border] drawn in [shape], or in the surface's own shape when that is null. */
class Border(val border: BorderStroke, val shape: Shape? = null) {
    companion object {
        /** No border at all. */
        val None = Border(BorderStroke(0.dp, Color.Transparent))
    }
}

/** A coloured shadow of [elevation] around a surface. */
class Glow(val elevationColor: Color, val elevation: Dp)

internal val NoGlow = Glow(Color.Transparent, 0.dp)

/** Container/content colours, unfocused and focused (also used while pressed). */
class ClickableSurfaceColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
)

/** Scale while focused; unfocused and pressed surfaces are drawn at 1. */
class ClickableSurfaceScale internal constructor(internal val focusedScale: Float)

class ClickableSurfaceShape internal constructor(internal val shape: Shape)

class ClickableSurfaceBorder internal constructor(internal val border: Border, internal val focusedBorder: Border)

object ClickableSurfaceDefaults {
    @Composable
    fun colors(
        containerColor: Color = LocalColorScheme.current.surface,
        contentColor: Color = LocalColorScheme.current.onSurface,
        focusedContainerColor: Color = LocalColorScheme.current.onSurface,
        focusedContentColor: Color = LocalColorScheme.current.surface,
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    fun scale(focusedScale: Float = 1.1f) = ClickableSurfaceScale(focusedScale)

    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = ClickableSurfaceShape(shape)

    fun border(border: Border = Border.None, focusedBorder: Border = Border.None) =
        ClickableSurfaceBorder(border, focusedBorder)
}

/** A clickable surface; [content] is laid out in a box, centred unless it aligns itself. */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    content: @Composable BoxScope.() -> Unit,
) = ClickableSurface(onClick, modifier, true, shape.shape, colors, scale, border, null, false, content)

private val ClickKeys = setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)

/** Disabled surfaces draw their colours at this alpha. */
private const val DisabledAlpha = 0.4f

/**
 * The shared clickable surface. [fill] hands the surface's minimum size on to the content (a
 * button's row, a card's column), so a sized surface lays its content out over its whole area.
 */
@Composable
internal fun ClickableSurface(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    shape: Shape,
    colors: ClickableSurfaceColors,
    scale: ClickableSurfaceScale,
    border: ClickableSurfaceBorder,
    glow: CardGlow?,
    fill: Boolean,
    content: @Composable BoxScope.() -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    var pressed by remember { mutableStateOf(false) }
    val click by rememberUpdatedState(onClick)
    val active = focused || pressed
    val s by animateFloatAsState(if (focused && !pressed) scale.focusedScale else 1f, label = "scale")
    val b = if (active) border.focusedBorder else border.border
    val g = if (active) glow?.focusedGlow else glow?.glow
    val alpha = if (enabled) 1f else DisabledAlpha
    val container = if (active) colors.focusedContainerColor else colors.containerColor
    val contentColor = if (active) colors.focusedContentColor else colors.contentColor
    Box(
        modifier
            .zIndex(if (focused) 1f else 0f)
            .graphicsLayer { scaleX = s; scaleY = s }
            .then(
                if (g == null || g.elevation <= 0.dp) Modifier
                else Modifier.shadow(g.elevation, shape, false, g.elevationColor, g.elevationColor),
            )
            .then(if (b === Border.None) Modifier else Modifier.border(b.border, b.shape ?: shape))
            .clip(shape)
            .background(container.copy(alpha = container.alpha * alpha))
            .onFocusChanged { focused = it.isFocused; if (!it.isFocused) pressed = false }
            .onKeyEvent { e ->
                if (!enabled || e.key !in ClickKeys) return@onKeyEvent false
                when (e.type) {
                    KeyEventType.KeyDown -> pressed = true
                    // Only a press that started here clicks, not the release of a key pressed
                    // before focus arrived.
                    KeyEventType.KeyUp -> if (pressed) { pressed = false; click() }
                }
                true
            }
            .focusable()
            .semantics(mergeDescendants = true) {
                role = Role.Button
                if (enabled) onClick { click(); true } else disabled()
            }
            .pointerInput(enabled) {
                if (enabled) detectTapGestures(
                    onPress = { pressed = true; tryAwaitRelease(); pressed = false },
                    onTap = { click() },
                )
            },
        contentAlignment = Alignment.Center,
        propagateMinConstraints = fill,
    ) {
        CompositionLocalProvider(
            LocalContentColor provides contentColor.copy(alpha = contentColor.alpha * alpha),
        ) { content() }
    }
}
