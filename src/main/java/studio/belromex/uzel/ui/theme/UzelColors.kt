/*
 * Holds one palette's named color roles plus an isDark flag, used by the theme's light and dark
 * instances.
 */
package studio.belromex.uzel.ui.theme

import androidx.compose.ui.graphics.Color

data class UzelColors(
    val background: Color,
    val surface: Color,
    val surfaceMuted: Color,
    val text: Color,
    val textSoft: Color,
    val hairline: Color,
    val accent: Color,
    val accentSoft: Color,
    val action: Color,
    val sand: Color,
    val isDark: Boolean
)
