/*
 * Declares the app's color constants and a Material 3 light color scheme built from some of them,
 * which LorveVanTheme applies to the content it wraps.
 */
package id.lorvevan.inbody.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// LorveVan palette
val Brand = Color(0xFF0074D9)
val BrandHi = Color(0xFF0058A8)
val BrandSoft = Color(0xFFD6EBFF)
val Canvas = Color(0xFFF5F5F5)
val CardBg = Color(0xFFFFFFFF)
val Ink = Color(0xFF1A1A1A)
val Mute = Color(0xFF707070)
val Faint = Color(0xFFA3A3A3)
val Line = Color(0xFFE8E8E8)
val Danger = Color(0xFFC0392B)
val Ok = Color(0xFF1A7A4C)
val Navy = Color(0xFF0A1220)
val BodyGreen = Color(0xFF2F8A64)
val BodyWarn = Color(0xFFC45C2A)

/**
 * Roles not passed here keep the lightColorScheme defaults, and colors such as Navy or BodyGreen
 * are not reachable through MaterialTheme.colorScheme.
 */
private val scheme = lightColorScheme(
    primary = Brand, onPrimary = Color.White,
    secondary = BrandHi,
    background = Canvas, onBackground = Ink,
    surface = CardBg, onSurface = Ink,
    error = Danger,
)

/**
 * The same light scheme is applied every time, whatever the system dark-mode setting.
 */
@Composable
fun LorveVanTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = scheme, content = content)
