/*
 * Supplies the LocalDeps composition local for app dependencies and a dark TV Material theme, so
 * screens read dependencies through LocalDeps and colours through MaterialTheme.
 */
package me.showmax.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/** Provides [AppDeps] to composables; reading it without a provider throws. */
val LocalDeps = staticCompositionLocalOf<AppDeps> { error("AppDeps not provided") }

@Composable
fun ShowmaxTheme(content: @Composable () -> Unit) {
    // Colours come from Brand except the white onPrimary; surface and surfaceVariant share
    // Brand.surface, and muted text goes on the variant surface.
    val scheme = darkColorScheme(
        primary = Brand.accent,
        onPrimary = Color.White,
        background = Brand.background,
        onBackground = Brand.text,
        surface = Brand.surface,
        onSurface = Brand.text,
        surfaceVariant = Brand.surface,
        onSurfaceVariant = Brand.muted,
        border = Brand.accentSoft,
    )
    MaterialTheme(colorScheme = scheme, content = content)
}
