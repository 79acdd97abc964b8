/*
 * Declares the app's colour tokens, many of them aliases of a few base literals, builds dark and
 * light Material 3 colour schemes from them, and applies one of the two in TelreRoTheme. Only the
 * dark scheme is assembled from named tokens. The light scheme uses inline literals apart from
 * CloudWhite. Aliases refer back to earlier vals, so changing a base literal also changes every
 * alias of it. The shape scale is applied the same way in both modes.
 */
package com.telrero.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// -----------------------------------------------------------------------------
//  Palette
// -----------------------------------------------------------------------------

val Amber500  = Color(0xFF5E6AD2)   // primary accent
/**
 * Amber900 is the dark scheme's primaryContainer and AmberLight is its onPrimaryContainer. Several
 * aliases below also point at these two.
 */
val Amber900  = Color(0xFF283063)   // primary container
val AmberLight = Color(0xFFC4CBFF)  // on primary container

val Amber600  = Amber500
@get:JvmName("amber600") val amber600  = Amber600
val Amber200  = AmberLight
val AmberDim  = Amber900

// Aliases of the primary accent tokens.
val Cyan400   = Amber500
/**
 * Cyan200 and CyanDim, like Cyan400, resolve to the primary tokens. Editing AmberLight or Amber900
 * therefore recolours them too.
 */
val Cyan200   = AmberLight
val CyanDim   = Amber900

val SuccessGreen        = Color(0xFF30D158)   // success feedback
val SuccessGreenDim     = Color(0xFF0C2A18)   // muted success states
/**
 * OnDeviceSaferGreen is bound to SuccessGreen, so it can only differ from it if it is given a
 * literal of its own.
 */
val OnDeviceSaferGreen  = SuccessGreen   // on-device capture confirmed

// Intervention color palette
val InterventionBg          = Color(0xFF0D0B09)  // background
@get:JvmName("interventionBg") val interventionBg          = InterventionBg
val InterventionSurface     = Color(0xFF1C1814)  // card/dialog surface
@get:JvmName("interventionSurface") val interventionSurface     = InterventionSurface
val InterventionAccent      = Color(0xFFE8643C)  // accent
@get:JvmName("interventionAccent") val interventionAccent      = InterventionAccent
/**
 * In Compose's 0xAARRGGBB form the leading 0x40 is the alpha byte. This colour has the same RGB as
 * InterventionAccent at about a quarter opacity, so the two must be edited together.
 */
val InterventionAccentGlow  = Color(0x40E8643C)  // translucent accent glow
val InterventionText        = Color(0xFFF5F0EB)  // text
@get:JvmName("interventionText") val interventionText        = InterventionText
val InterventionWarning     = Color(0xFFFFB199)  // warning

// Extended tokens
val WarnOrange          = InterventionAccent // same as the intervention accent
/**
 * AlertRed and AlertRedDim fill the dark scheme's error and errorContainer slots.
 */
val AlertRed            = Color(0xFFFF453A)   // danger color
val AlertRedDim         = Color(0xFF2D080A)   // muted danger backgrounds

// Legacy semantic names mapped to the current palette.
val Forest500   = SuccessGreen
@get:JvmName("forest500") val forest500   = Forest500
/**
 * Forest200 is the only Forest token with its own literal. It is the dark scheme's
 * onTertiaryContainer, and Emerald200 aliases it.
 */
val Forest200   = Color(0xFF80EDAC)
val ForestDim   = SuccessGreenDim

val Emerald400  = SuccessGreen
val Emerald200  = Forest200

val Crimson600  = AlertRed
@get:JvmName("crimson600") val crimson600  = Crimson600
/**
 * Crimson200 is the dark scheme's onErrorContainer.
 */
val Crimson200  = Color(0xFFFF9D99)
val CrimsonDim  = AlertRedDim

val NeonRed             = AlertRed
val NeonAmber           = WarnOrange
@get:JvmName("neonAmber") val neonAmber           = NeonAmber
/**
 * Bronze500 resolves through WarnOrange to InterventionAccent, while Bronze200 resolves to the
 * primary AmberLight, so the pair draws from two different palettes.
 */
val Bronze500           = WarnOrange
val Bronze200           = AmberLight

val Violet500           = Color(0xFFA09088)
val Violet200           = Color(0xFFD0D0D6)
val VioletDim           = Color(0xFF272220)

/**
 * The Slate tokens repeat the Violet literals. Color compares by value, so the two sets are equal,
 * but editing one set leaves the other unchanged.
 */
val Slate400            = Color(0xFFA09088)
val Slate200            = Color(0xFFD0D0D6)
val SlateDim            = Color(0xFF272220)

// Background surfaces, from darkest to most elevated.
val Black100            = Color(0xFF0F1115)   // background
/**
 * In the dark scheme Black200 is surface, Black300 is surfaceVariant and outlineVariant, and
 * Black400 is outline. Black100 is both background and inverseOnSurface.
 */
val Black200            = Color(0xFF171A21)   // surface
@get:JvmName("black200") val black200            = Black200
val Black300            = Color(0xFF1F2430)   // card/dialog surface
@get:JvmName("black300") val black300            = Black300
val Black400            = Color(0xFF2A3140)   // elevated surface

/**
 * DeepSpace, DarkNavy, NavyCard and InkCard map one to one onto Black100 through Black400.
 */
val DeepSpace           = Black100
val DarkNavy            = Black200
val NavyCard            = Black300
val InkCard             = Black400

// Text
val LabelPrimary        = Color(0xFFE6EAF0)  // high-contrast text
/**
 * LabelPrimary serves as the dark scheme's onBackground, onSurface and inverseSurface.
 * LabelSecondary is its onSurfaceVariant.
 */
@get:JvmName("labelPrimary") val labelPrimary        = LabelPrimary
val LabelSecondary      = Color(0xFF9AA3B2)  // muted text for secondary content
@get:JvmName("labelSecondary") val labelSecondary      = LabelSecondary
val LabelTertiary       = Color(0xFF6B7380)  // lowest emphasis
@get:JvmName("labelTertiary") val labelTertiary       = LabelTertiary

val SlateBlue           = Color(0xFF1A2B5E)
/**
 * CloudWhite is the only palette token the light scheme reads, as its background.
 */
val CloudWhite          = Color(0xFFF8F4F0)
val IceBlue             = Color(0xFFE8F1FF)

// -----------------------------------------------------------------------------
//  Dark scheme (default)
// -----------------------------------------------------------------------------
private val DarkColorScheme = darkColorScheme(
    // Accent
    primary = Amber500,
    onPrimary = Color(0xFFF4F6FF),
    primaryContainer = Amber900,
    onPrimaryContainer = AmberLight,
    inversePrimary = Color(0xFF5E6AD2),

    // Secondary
    secondary = Color(0xFF7C86F5),
    onSecondary = Color(0xFF0B0E13),
    secondaryContainer = Color(0xFF1F2430),
    onSecondaryContainer = Color(0xFFD0D0D6),

    // Tertiary
    tertiary = SuccessGreen,
    onTertiary = Color(0xFF001908),
    tertiaryContainer = SuccessGreenDim,
    onTertiaryContainer = Forest200,

    // Error
    error = AlertRed,
    onError = Color(0xFF1A0000),
    errorContainer = AlertRedDim,
    onErrorContainer = Crimson200,

    // Surfaces
    background = Black100,
    onBackground = LabelPrimary,
    surface = Black200,
    onSurface = LabelPrimary,
    surfaceVariant = Black300,
    onSurfaceVariant = LabelSecondary,
    inverseSurface = LabelPrimary,
    inverseOnSurface = Black100,

    // Outlines
    outline = Black400,
    outlineVariant = Black300,

    // Scrim
    scrim = Color(0xCC000000),
)

// -----------------------------------------------------------------------------
//  Light scheme
// -----------------------------------------------------------------------------
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFFA03018),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD0B8),
    onPrimaryContainer = Color(0xFF2A0804),

    secondary = Color(0xFF555560),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE8E8F4),
    onSecondaryContainer = Color(0xFF1A1A28),

    tertiary = Color(0xFF1A7A48),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFCCFFE0),
    onTertiaryContainer = Color(0xFF00281A),

    error = Color(0xFFB32020),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD4),
    onErrorContainer = Color(0xFF410000),

    background = CloudWhite,
    onBackground = Color(0xFF1A1A1A),
    surface = Color.White,
    onSurface = Color(0xFF1A1A1A),

    surfaceVariant = Color(0xFFF2F2F2),
    onSurfaceVariant = Color(0xFF505050),

    outline = Color(0xFFBBBBBB),
    outlineVariant = Color(0xFFE0E0E0),
)

// -----------------------------------------------------------------------------
//  Shape scale
// -----------------------------------------------------------------------------
val AppShapes = Shapes(
    extraSmall  = RoundedCornerShape(4.dp),
    small       = RoundedCornerShape(8.dp),
    medium      = RoundedCornerShape(12.dp),
    large       = RoundedCornerShape(16.dp),
    extraLarge  = RoundedCornerShape(20.dp),
)

// Alias of AppShapes.
val CyberShapes = AppShapes

// -----------------------------------------------------------------------------
//  Theme entrypoint
// -----------------------------------------------------------------------------
// Entry point for the Anti-Addict Material 3 theme. Uses the dark colour
// scheme unless darkTheme is false.
@Composable
fun TelreRoTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The colour scheme is chosen only from the darkTheme flag. Because the flag defaults to true
    // instead of following a system setting, a caller must pass false to get the light scheme.
    // Typography is not passed, so MaterialTheme's default is used, while AppShapes applies in
    // both modes.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        shapes      = AppShapes,
        content     = content,
    )
}
