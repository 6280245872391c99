// Stand-in for androidx.tv:tv-material (package androidx.tv.material3), which no registry reachable
// here serves. Only the members this app calls. Colour scheme, typography, Text and Icon are
// androidx.compose.material3's; Text and Icon read its LocalContentColor and LocalTextStyle, which
// the theme and the clickable surfaces of this package provide.
package androidx.tv.material3

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.material3.Icon as M3Icon
import androidx.compose.material3.Text as M3Text
import androidx.compose.material3.darkColorScheme as m3DarkColorScheme

/** A dark material3 scheme; [border] (outlines, outlined buttons, focused card borders) is its outline. */
fun darkColorScheme(
    primary: Color,
    onPrimary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
    surfaceVariant: Color,
    onSurfaceVariant: Color,
    border: Color,
): ColorScheme = m3DarkColorScheme(
    primary = primary, onPrimary = onPrimary, background = background, onBackground = onBackground,
    surface = surface, onSurface = onSurface, surfaceVariant = surfaceVariant,
    onSurfaceVariant = onSurfaceVariant, outline = border,
)

/** The scheme the components of this package take their default colours from. */
internal val LocalColorScheme = staticCompositionLocalOf { m3DarkColorScheme() }

/** material3's default type scale. */
internal val TvTypography = Typography()

/** Provides [colorScheme]; text is set in bodyLarge and drawn in onBackground unless told otherwise. */
@Composable
fun MaterialTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) = CompositionLocalProvider(
    LocalColorScheme provides colorScheme,
    LocalTextStyle provides TvTypography.bodyLarge,
    LocalContentColor provides colorScheme.onBackground,
    content = content,
)

/** Text in the current text style; an unspecified [color] takes the style's, then the content colour. */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) = M3Text(
    text, modifier, color, fontSize, fontWeight = fontWeight, fontFamily = fontFamily,
    letterSpacing = letterSpacing, textAlign = textAlign, lineHeight = lineHeight,
    overflow = overflow, maxLines = maxLines, style = style,
)

/** A vector icon tinted with the content colour unless [tint] says otherwise. */
@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = M3Icon(imageVector, contentDescription, modifier, tint)
