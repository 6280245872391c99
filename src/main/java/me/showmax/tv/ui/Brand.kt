package me.showmax.tv.ui

import androidx.compose.ui.graphics.Color

/** Brand palette. */
object Brand {
    val background = Color(0xFF0B0C10)
    val surface = Color(0xFF0F1B33)
    /** A lighter surface, for a focused container on [surface]. */
    val surfaceLift = Color(0xFF1A2A4D)
    val accent = Color(0xFF3D7BFF)
    val accentSoft = Color(0xFFA9C2FF)
    val text = Color(0xFFF2F2F7)
    /** Brighter than [text], for labels that must stand out. */
    val textStrong = Color(0xFFFFFFFF)
    /** Softer than [text], brighter than [muted]: secondary facts and idle buttons. */
    val textDim = Color(0xFFB8C0D4)
    val muted = Color(0xFF9AA6C0)
    /** Outline of small chips such as the age rating. */
    val outlineStrong = Color(0xB3FFFFFF)
    /**
     * White at alpha 0x33, about 20% opaque, so the surface beneath shows through.
     */
    val badge = Color(0x33FFFFFF)
}
