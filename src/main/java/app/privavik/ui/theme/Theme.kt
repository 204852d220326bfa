/*
 * Builds the app's Material 3 theme from a ThemeMode and a dynamic-color switch. PrivaVikTheme
 * first turns the mode into a single dark/light flag, then picks a color scheme. On Android 12 or
 * later with dynamic color requested it uses the platform's wallpaper-derived scheme; otherwise it
 * uses the fixed DarkColors or LightColors palettes built on Brand. The same flag is published
 * through LocalExtraColors, and MaterialTheme then applies the chosen scheme with the shared
 * shapes and typography.
 */
package app.privavik.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.privavik.core.datastore.ThemeMode

/**
 * Dark palette with Brand.Ink as both background and surface; the surface containers get lighter
 * step by step, from Lowest (040507) through Low, plain and High up to Highest (26272F).
 */
private val DarkColors =
  darkColorScheme(
    primary = Brand.OrangeLight,
    onPrimary = Color(0xFF2B0E00),
    primaryContainer = Color(0xFF5A2408),
    onPrimaryContainer = Color(0xFFFFDBCB),
    secondary = Brand.Cyan,
    onSecondary = Color(0xFF00363F),
    secondaryContainer = Color(0xFF004E5A),
    onSecondaryContainer = Color(0xFFA6EEFF),
    tertiary = Color(0xFFFFB86B),
    background = Brand.Ink,
    onBackground = Color(0xFFECECF1),
    surface = Brand.Ink,
    onSurface = Color(0xFFECECF1),
    surfaceVariant = Color(0xFF22242C),
    onSurfaceVariant = Color(0xFFAEB0BC),
    error = Brand.Danger,
    outline = Color(0xFF4A4C57),
    outlineVariant = Color(0xFF2C2D36),
    surfaceContainer = Color(0xFF15161C),
    surfaceContainerHigh = Color(0xFF1D1E25),
    surfaceContainerHighest = Color(0xFF26272F),
    surfaceContainerLow = Color(0xFF0F1015),
    surfaceContainerLowest = Color(0xFF040507),
  )

/**
 * Light palette; surfaceContainer, surfaceContainerLow and surfaceContainerLowest are all pure
 * white here, so those three levels share one color, while High and Highest step down to grey.
 */
private val LightColors =
  lightColorScheme(
    primary = Color(0xFFF25A0C),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE4D6),
    onPrimaryContainer = Color(0xFF3A1300),
    secondary = Color(0xFF0891B2),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCFF6FD),
    onSecondaryContainer = Color(0xFF00313B),
    tertiary = Color(0xFF7B4DFF),
    background = Color(0xFFF7F7F9),
    onBackground = Color(0xFF17181C),
    surface = Color(0xFFF7F7F9),
    onSurface = Color(0xFF17181C),
    surfaceVariant = Color(0xFFE9E9EE),
    onSurfaceVariant = Color(0xFF5B5D68),
    error = Color(0xFFE03131),
    outline = Color(0xFF8A8C97),
    outlineVariant = Color(0xFFE1E1E8),
    surfaceContainer = Color(0xFFFFFFFF),
    surfaceContainerHigh = Color(0xFFF0F0F4),
    surfaceContainerHighest = Color(0xFFE8E8EE),
    surfaceContainerLow = Color(0xFFFFFFFF),
    surfaceContainerLowest = Color.White,
  )

// Typographie : titres en gras, titres secondaires et labels en semi-gras.
private val AppTypography =
  Typography().let { base ->
    base.copy(
      headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.Bold),
      titleLarge = base.titleLarge.copy(fontWeight = FontWeight.Bold, letterSpacing = 0.sp),
      titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
      titleSmall = base.titleSmall.copy(fontWeight = FontWeight.SemiBold),
      labelLarge = base.labelLarge.copy(fontWeight = FontWeight.SemiBold),
    )
  }

// Rayons : 6 / 10 / 16 / 22 / 28
private val AppShapes =
  Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp),
  )

/** Theme values outside the Material scheme ([ExtraColors]). */
val LocalExtraColors =
  staticCompositionLocalOf { ExtraColors(isDark = false) }

/** Style monospace en 12 sp. */
val MonoStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp)

/**
 * With the defaults, a caller that passes only content gets the branded light scheme whatever the
 * device setting is, because the mode is LIGHT and dynamic color is off.
 */
@Composable
fun PrivaVikTheme(
  mode: ThemeMode = ThemeMode.LIGHT,
  dynamicColor: Boolean = false,
  content: @Composable () -> Unit,
) {
  val darkTheme =
    when (mode) {
      // Only SYSTEM reads the device's dark setting; LIGHT and DARK fix the result no matter what
      // the device reports.
      ThemeMode.SYSTEM -> isSystemInDarkTheme()
      ThemeMode.LIGHT -> false
      ThemeMode.DARK -> true
    }
  val context = LocalContext.current
  val colorScheme =
    when {
      // Dynamic schemes exist only from API 31 (S). On an older device, dynamicColor = true falls
      // through to the branded branches below, so for example API 30 with DARK gives DarkColors.
      dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
        if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
      darkTheme -> DarkColors
      else -> LightColors
    }
  // Components can read isDark here to learn the resolved mode, which the colors alone may not
  // show once a dynamic scheme is in use. Because the local is static, a change of mode recomposes
  // all of content; outside this provider the default isDark = false applies.
  CompositionLocalProvider(LocalExtraColors provides ExtraColors(isDark = darkTheme)) {
    MaterialTheme(colorScheme = colorScheme, shapes = AppShapes, typography = AppTypography, content = content)
  }
}
