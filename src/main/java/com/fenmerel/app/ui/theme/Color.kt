/*
 * Fixed light and dark palettes built on coral, amber and teal, plus category accents and a
 * surface color for completed entries. The two sets pair up role by role.
 */
package com.fenmerel.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each literal is 0xAARRGGBB with alpha FF, so every color in this file is fully opaque.
 */
val CoralPrimaryLight = Color(0xFFE8604C)
val CoralOnPrimaryLight = Color(0xFFFFFFFF)
val CoralPrimaryContainerLight = Color(0xFFFFDAD2)
val CoralOnPrimaryContainerLight = Color(0xFF3B0A02)

val AmberSecondaryLight = Color(0xFFB8863B)
val AmberOnSecondaryLight = Color(0xFFFFFFFF)
val AmberSecondaryContainerLight = Color(0xFFFFE3B8)
val AmberOnSecondaryContainerLight = Color(0xFF3A2600)

val TealTertiaryLight = Color(0xFF3A7D7D)
val TealOnTertiaryLight = Color(0xFFFFFFFF)

val BackgroundLight = Color(0xFFFFFBF7)
val OnBackgroundLight = Color(0xFF221A16)
val SurfaceLight = Color(0xFFFFFBF7)
val OnSurfaceLight = Color(0xFF221A16)
val SurfaceVariantLight = Color(0xFFF4DED4)
val OnSurfaceVariantLight = Color(0xFF53433C)
val OutlineLight = Color(0xFF85736B)

/**
 * Dark roles use lighter tints, and container pairs swap values: CoralOnPrimaryContainerDark
 * reuses CoralPrimaryContainerLight's value, and the amber pair does the same.
 */
val CoralPrimaryDark = Color(0xFFFFB4A3)
val CoralOnPrimaryDark = Color(0xFF5E1707)
val CoralPrimaryContainerDark = Color(0xFF7D2C18)
val CoralOnPrimaryContainerDark = Color(0xFFFFDAD2)

val AmberSecondaryDark = Color(0xFFE9C17E)
val AmberOnSecondaryDark = Color(0xFF3F2900)
val AmberSecondaryContainerDark = Color(0xFF593C00)
val AmberOnSecondaryContainerDark = Color(0xFFFFE3B8)

val TealTertiaryDark = Color(0xFF9ED0CF)
val TealOnTertiaryDark = Color(0xFF00373A)

val BackgroundDark = Color(0xFF19120F)
val OnBackgroundDark = Color(0xFFEEE0DA)
val SurfaceDark = Color(0xFF19120F)
val OnSurfaceDark = Color(0xFFEEE0DA)
val SurfaceVariantDark = Color(0xFF53433C)
val OnSurfaceVariantDark = Color(0xFFD8C2B9)
val OutlineDark = Color(0xFFA08D85)

/**
 * habitAccent, backlogAccent and shoppingAccent repeat TealTertiaryLight, CoralPrimaryLight and
 * AmberSecondaryLight. The appointment and memo accents are separate hues.
 */
val habitAccent = Color(0xFF3A7D7D)
val backlogAccent = Color(0xFFE8604C)
val appointmentAccent = Color(0xFF5B6FE0)
val shoppingAccent = Color(0xFFB8863B)
val memoAccent = Color(0xFF8B7FD6)

val CompletedSurfaceLight = Color(0xFFF3ECE7)
val CompletedSurfaceDark = Color(0xFF241D19)
