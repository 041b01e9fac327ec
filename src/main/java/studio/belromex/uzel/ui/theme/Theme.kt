/*
 * Defines the app's Compose theme: a light and a dark palette plus Manrope typography. UzelTheme
 * picks a palette by the darkTheme flag, maps it onto a Material 3 color scheme, and provides both
 * the scheme and the raw palette to its content. Composables read the raw palette through uzel,
 * which keeps roles like sand and accentSoft that the Material scheme here is not given.
 */
package studio.belromex.uzel.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import studio.belromex.uzel.R

/**
 * Light palette, and also what LocalUzelColors yields when no UzelTheme encloses the reader.
 */
private val LightColors = UzelColors(
    background = Color(0xFFF4F1EA),
    surface = Color(0xFFFEFCF7),
    surfaceMuted = Color(0xFFE6E0D1),
    text = Color(0xFF1F2A24),
    textSoft = Color(0xFF6E6A5F),
    hairline = Color(0xFFD8D1BF),
    accent = Color(0xFF2F6B4F),
    accentSoft = Color(0xFFDCE7DF),
    action = Color(0xFFC4633A),
    sand = Color(0xFFBDAF95),
    isDark = false
)

/**
 * Dark palette, chosen when darkTheme is true; isDark lets readers branch without comparing
 * colors.
 */
private val DarkColors = UzelColors(
    background = Color(0xFF151816),
    surface = Color(0xFF242927),
    surfaceMuted = Color(0xFF2E3432),
    text = Color(0xFFEDE7DA),
    textSoft = Color(0xFF9A9488),
    hairline = Color(0xFF363C39),
    accent = Color(0xFF58A07A),
    accentSoft = Color(0xFF23302A),
    action = Color(0xFFD2764C),
    sand = Color(0xFF7C7464),
    isDark = true
)

/**
 * Static local: switching palettes recomposes the whole provided subtree rather than tracking
 * individual readers.
 */
val LocalUzelColors = staticCompositionLocalOf { LightColors }

/**
 * All five entries load the same resource, each labelled with a weight that the styles below
 * request.
 */
private val Manrope = FontFamily(
    Font(R.font.manrope, FontWeight.Normal),
    Font(R.font.manrope, FontWeight.Medium),
    Font(R.font.manrope, FontWeight.SemiBold),
    Font(R.font.manrope, FontWeight.Bold),
    Font(R.font.manrope, FontWeight.ExtraBold)
)

/**
 * Copies Material's default Typography, so styles not overridden here, such as titleLarge or
 * bodySmall, keep their defaults; only the eight listed styles use Manrope.
 */
private fun typography(): Typography {
    val base = Typography()
    val font = TextStyle(fontFamily = Manrope)
    return base.copy(
        displayLarge = font.copy(
            fontWeight = FontWeight.ExtraBold,
            fontSize = 50.sp,
            lineHeight = 54.sp,
            letterSpacing = (-1.4).sp
        ),
        headlineLarge = font.copy(
            fontWeight = FontWeight.Bold,
            fontSize = 36.sp,
            lineHeight = 42.sp,
            letterSpacing = (-1).sp
        ),
        headlineMedium = font.copy(
            fontWeight = FontWeight.Bold,
            fontSize = 26.sp,
            lineHeight = 32.sp,
            letterSpacing = (-0.5).sp
        ),
        titleMedium = font.copy(
            fontWeight = FontWeight.SemiBold,
            fontSize = 18.sp,
            lineHeight = 23.sp
        ),
        bodyLarge = font.copy(
            fontWeight = FontWeight.Medium,
            fontSize = 16.sp,
            lineHeight = 23.sp
        ),
        bodyMedium = font.copy(
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
            lineHeight = 20.sp
        ),
        labelLarge = font.copy(
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
            letterSpacing = 0.2.sp,
            lineHeight = 18.sp
        ),
        labelSmall = font.copy(
            fontWeight = FontWeight.SemiBold,
            fontSize = 11.sp,
            letterSpacing = 0.8.sp,
            lineHeight = 14.sp
        )
    )
}

/**
 * darkTheme defaults to the system setting; passing a value overrides it.
 */
@Composable
fun UzelTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colors = if (darkTheme) DarkColors else LightColors
    // Versus light mode, onPrimary uses the background instead of white and the scrim alpha is
    // 0xAA instead of 0x66, so overlays dim more; error maps to action in both modes.
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = colors.accent,
            onPrimary = colors.background,
            background = colors.background,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            surfaceVariant = colors.surfaceMuted,
            onSurfaceVariant = colors.textSoft,
            error = colors.action,
            outline = colors.hairline,
            scrim = Color(0xAA000000)
        )
    } else {
        // Roles not passed, such as secondary or tertiary, keep the library's default values
        // rather than palette colors.
        lightColorScheme(
            primary = colors.accent,
            onPrimary = Color.White,
            background = colors.background,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            surfaceVariant = colors.surfaceMuted,
            onSurfaceVariant = colors.textSoft,
            error = colors.action,
            outline = colors.hairline,
            scrim = Color(0x66000000)
        )
    }
    // The palette is provided outside MaterialTheme so content sees both; typography() is rebuilt
    // on each recomposition here.
    CompositionLocalProvider(LocalUzelColors provides colors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = typography(),
            content = content
        )
    }
}

/**
 * A composable getter, so it can only be read during composition.
 */
val uzel: UzelColors
    @Composable
    get() = LocalUzelColors.current
