package me.showmax.tv.ui

import androidx.compose.ui.graphics.Color

/** Brand palette. */
object Brand {
    val Background = Color(0xFF0B0C10)
    val Surface = Color(0xFF0F1B33)
    val Accent = Color(0xFF3D7BFF)
    val AccentSoft = Color(0xFFA9C2FF)
    val Text = Color(0xFFF2F2F7)
    val Muted = Color(0xFF9AA6C0)
    /**
     * White at alpha 0x33, about 20% opaque, so the surface beneath shows through.
     */
    val Badge = Color(0x33FFFFFF)
}
