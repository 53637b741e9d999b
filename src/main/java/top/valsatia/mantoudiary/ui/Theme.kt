/*
 * Defines the app's warm palette and maps it onto Material 3 light and dark color schemes.
 * MantouTheme picks one scheme from the system dark-mode setting, and priorityColor turns a
 * priority string into an accent color. The widget code reuses PeachDeep and Brown3 directly.
 */
package top.valsatia.mantoudiary.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 视觉规范：米黄底(Cream) + 珊瑚橙主色(PeachDeep) + 薄荷绿辅助(Mint)。
val Cream = Color(0xFFFDF6EC)
// 深色模式底色
val CreamDark = Color(0xFF221A15)
/**
 * Lighter than PeachDeep and used as the dark-scheme primary, so the accent stays readable on the
 * dark brown background.
 */
val Peach = Color(0xFFF49E8C)
val PeachDeep = Color(0xFFE8846F)
val PeachContainer = Color(0xFFFFF3EC)
// 棕色系文字色（由深到浅）
val Brown = Color(0xFF3E2723)
/**
 * Secondary text, used as onSurfaceVariant in the light scheme.
 */
val Brown2 = Color(0xFF6D4C41)
/**
 * Palest text tone, used by the widget greeting line.
 */
val Brown3 = Color(0xFFBCAAA4)
val Mint = Color(0xFFA5D6A7)
// 优先级色（p1 / p2 / p3，其余用 P4）
val P1 = Color(0xFFE57373)
val P2 = Color(0xFFFFB74D)
val P3 = Color(0xFF90CAF9)
val P4 = Color(0xFFB0BEC5)

/**
 * Any role not set here keeps the lightColorScheme default.
 */
private val LightScheme = lightColorScheme(
    primary = PeachDeep,
    onPrimary = Color.White,
    primaryContainer = PeachContainer,
    onPrimaryContainer = Brown,
    secondary = Mint,
    background = Cream,
    onBackground = Brown,
    surface = Color.White,
    onSurface = Brown,
    surfaceVariant = Color(0xFFFAF1E4),
    onSurfaceVariant = Brown2,
    outline = Color(0xFFE8D5C4),
    error = Color(0xFFC62828),
)

// 深色模式：暖调深底 + 浅色文字。
private val DarkScheme = darkColorScheme(
    primary = Peach,
    onPrimary = Brown,
    primaryContainer = Color(0xFF5D4037),
    onPrimaryContainer = Color(0xFFFFE0D6),
    secondary = Mint,
    background = CreamDark,
    onBackground = Color(0xFFF3E5D8),
    surface = Color(0xFF2C211A),
    onSurface = Color(0xFFF3E5D8),
    surfaceVariant = Color(0xFF3A2C23),
    onSurfaceVariant = Color(0xFFD7CCC8),
    outline = Color(0xFF5D4037),
    error = Color(0xFFEF9A9A),
)

/**
 * isSystemInDarkTheme is read during composition, so switching the system theme recomposes the
 * content with the other scheme.
 */
@Composable
fun MantouTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkScheme else LightScheme,
        content = content,
    )
}

/**
 * Matching is exact and case-sensitive, so "p2" gives P2 but "P2", "" or "p5" fall through to P4.
 */
fun priorityColor(p: String): Color = when (p) {
    "p1" -> P1
    "p2" -> P2
    "p3" -> P3
    else -> P4
}
