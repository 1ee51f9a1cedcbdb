/*
 * Colour and font constants for the app's Compose screens. Each colour is a 0xAARRGGBB value, so
 * the first byte is opacity: FF is solid, 0x40 about a quarter and 0x80 about half.
 */
package com.example.dohproxy

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// Warm paper backgrounds with terracotta, sage and honey accents. Text colours stay dark enough to
// read on every paper and tint shade.
object BrandPalette {
    val card = Color(0xFFFFFBF4)
    val deepText = Color(0xFF2F2923)
    val mutedText = Color(0xFF6A5F55)
    val paper = Color(0xFFF7F1E6)
    val paperTint = Color(0xFFEDE3D3)
    val sage = Color(0xFF6F9273)
    /**
     * HomeScreenTest expects this as the fill of the selected mode chip, and paperTint as the fill
     * of the other chip.
     */
    val sageTint = Color(0xFFDCE7D6)
    val terracotta = Color(0xFFC4623D)
    val terracottaDeep = Color(0xFF9E4A2C)
    val honey = Color(0xFFB9822B)
    val pill = Color(0xFFFFFFFF)
    val glowTerracotta = Color(0x40C4623D)
    val glowSage = Color(0x406F9273)
    val glowIvory = Color(0x80FFF6E0)
    val brick = Color(0xFFA8372A)
    val divider = Color(0xFFD9CCB9)
}

// No font files ship with the app, so the brand uses Android's built-in families.
object BrandFont {
    val headline: FontFamily = FontFamily.Serif
    val body: FontFamily = FontFamily.SansSerif
}
