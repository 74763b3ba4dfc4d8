/*
 * Builds the two Material 3 colour schemes from the named colours in Color.kt and hands one of
 * them to MaterialTheme. The choice follows the system dark setting unless the caller passes
 * darkTheme, and every composable inside content reads its colours from MaterialTheme.colorScheme.
 * Roles that are not set here keep the defaults that lightColorScheme and darkColorScheme supply.
 */
package com.fenmerel.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Built once when the file loads and shared by every call, so recomposition does not rebuild the
 * scheme.
 */
private val LightColors = lightColorScheme(
    primary = CoralPrimaryLight,
    onPrimary = CoralOnPrimaryLight,
    primaryContainer = CoralPrimaryContainerLight,
    onPrimaryContainer = CoralOnPrimaryContainerLight,
    secondary = AmberSecondaryLight,
    onSecondary = AmberOnSecondaryLight,
    secondaryContainer = AmberSecondaryContainerLight,
    onSecondaryContainer = AmberOnSecondaryContainerLight,
    tertiary = TealTertiaryLight,
    onTertiary = TealOnTertiaryLight,
    background = BackgroundLight,
    onBackground = OnBackgroundLight,
    surface = SurfaceLight,
    onSurface = OnSurfaceLight,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = OnSurfaceVariantLight,
    outline = OutlineLight,
)

/**
 * Sets the same roles as LightColors, so switching modes changes every one of these roles
 * together; a role set in only one scheme falls back to the library default in the other.
 */
private val DarkColors = darkColorScheme(
    primary = CoralPrimaryDark,
    onPrimary = CoralOnPrimaryDark,
    primaryContainer = CoralPrimaryContainerDark,
    onPrimaryContainer = CoralOnPrimaryContainerDark,
    secondary = AmberSecondaryDark,
    onSecondary = AmberOnSecondaryDark,
    secondaryContainer = AmberSecondaryContainerDark,
    onSecondaryContainer = AmberOnSecondaryContainerDark,
    tertiary = TealTertiaryDark,
    onTertiary = TealOnTertiaryDark,
    background = BackgroundDark,
    onBackground = OnBackgroundDark,
    surface = SurfaceDark,
    onSurface = OnSurfaceDark,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = OnSurfaceVariantDark,
    outline = OutlineDark,
)

/** The app's Material theme over the light and dark colour schemes of Color.kt. */
@Composable
fun FenmeRelTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // The whole scheme object is swapped, so a change of darkTheme recolours every MaterialTheme
    // reader below it in one pass.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
