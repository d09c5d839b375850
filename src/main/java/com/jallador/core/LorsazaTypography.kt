/*
 * Builds the Material 3 type scale from the fifteen default text styles, changing only their font
 * family to Manrope, so Material's sizes, weights and spacing stay as they are.
 */
package com.jallador.core

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/** Manrope in regular, semibold and bold. */
val Manrope = FontFamily(
    Font(R.font.manrope_regular, FontWeight.Normal),
    Font(R.font.manrope_semibold, FontWeight.SemiBold),
    Font(R.font.manrope_bold, FontWeight.Bold),
)

/** Material's type scale, set in Manrope. */
val LorsazaTypography = Typography().run {
    // This extension is local to the run block, and copy keeps every other property of the style.
    fun TextStyle.manrope() = copy(fontFamily = Manrope)
    // The styles are passed by position, so their order must match Typography's constructor.
    Typography(
        displayLarge.manrope(), displayMedium.manrope(), displaySmall.manrope(),
        headlineLarge.manrope(), headlineMedium.manrope(), headlineSmall.manrope(),
        titleLarge.manrope(), titleMedium.manrope(), titleSmall.manrope(),
        bodyLarge.manrope(), bodyMedium.manrope(), bodySmall.manrope(),
        labelLarge.manrope(), labelMedium.manrope(), labelSmall.manrope(),
    )
}
