/*
 * Builds the lambda an animated help panel runs when shown: the outer function returns a
 * composable with an AnimatedVisibilityScope receiver that draws a surface, and the surface's
 * content lambda comes from the private helper below.
 */
package com.telrero.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrero.ui.theme.black300
import com.telrero.ui.theme.labelSecondary

/**
 * Content of the animated help panel in the tuning section: a full-width
 * rounded surface that shows the given help text.
 */
@Composable
internal fun TuningHelpContent(helpText: String): (@Composable (AnimatedVisibilityScope.() -> Unit)) =
    (@Composable {
        // Corners are rounded by 8 dp.
        val shape = RoundedCornerShape(8.dp)
        // The surface fills the width it is given and takes the helper's returned lambda as its
        // content slot.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            color = black300,
            content = TuningHelpTextContent(helpText)
        )
    })

/**
 * Returns a lambda instead of drawing text directly, so it fits Surface's content parameter; the
 * text sits 12 dp inside the surface edges.
 */
private fun TuningHelpTextContent(helpText: String): @Composable () -> Unit = {
    Text(helpText, style = MaterialTheme.typography.bodySmall, color = labelSecondary, modifier = Modifier.padding(12.dp))
}
