/*
 * Renders four labelled sliders that let the user tune the three weights and the bias of a
 * compulsion score. Each current value and its change callback come from the caller, so the caller
 * owns the state. A slider moves only after the caller stores the value it receives and recomposes
 * with it. Each block shows a header with the value to two decimals, an optional hint line, a row
 * of direction labels, and a stepped slider.
 */
package com.telrero.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telrero.ui.theme.labelSecondary
import com.telrero.ui.theme.labelTertiary

import java.util.Locale

/**
 * Holds no state of its own. Every value is read as given, and every slider change goes straight
 * to the matching callback, so a callback that ignores its argument leaves that slider fixed.
 */
class WizardTuningSliders(
    val compulsionW1: Float,
    val onCompulsionW1Change: (Float) -> Unit,
    val compulsionW2: Float,
    val onCompulsionW2Change: (Float) -> Unit,
    val compulsionW3: Float,
    val onCompulsionW3Change: (Float) -> Unit,
    val compulsionBias: Float,
    val onCompulsionBiasChange: (Float) -> Unit,
) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called with such a
     * scope as receiver, for example inside an AnimatedVisibility content block.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Column {
                // Locale.US keeps a dot as the decimal separator whatever the device locale, so
                // 0.35f shows as "0.35" and -1.234f as "-1.23".
                Text(
                    "Frequency weight (w1): ${String.format(Locale.US, "%.2f", compulsionW1)}",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The direction labels sit at the two ends of the slider. Here a higher weight is
                // labelled stricter.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("← more lenient", color = labelTertiary, style = MaterialTheme.typography.labelSmall)
                    Text("stricter →", color = labelTertiary, style = MaterialTheme.typography.labelSmall)
                }
                // With 19 steps the range 0 to 1 has 21 positions, so w1 moves in increments of
                // 0.05.
                Slider(compulsionW1, onCompulsionW1Change, valueRange = 0f..1f, steps = 19)
            }
            Column {
                Text(
                    "Velocity weight (w2): ${String.format(Locale.US, "%.2f", compulsionW2)}",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    "Strongest predictor of compulsive scrolling",
                    color = labelSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("← more lenient", color = labelTertiary, style = MaterialTheme.typography.labelSmall)
                    Text("stricter →", color = labelTertiary, style = MaterialTheme.typography.labelSmall)
                }
                // With 49 steps the range 0 to 5 has 51 positions, so w2 moves in increments of
                // 0.1.
                Slider(compulsionW2, onCompulsionW2Change, valueRange = 0f..5f, steps = 49)
            }
            Column {
                Text(
                    "Dwell weight (w3): ${String.format(Locale.US, "%.2f", compulsionW3)}",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    "Higher = longer pauses reduce compulsion score more",
                    color = labelSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The labels are reversed for w3, matching the hint above that a higher dwell
                    // weight lowers the score.
                    Text("← stricter", color = labelTertiary, style = MaterialTheme.typography.labelSmall)
                    Text("more lenient →", color = labelTertiary, style = MaterialTheme.typography.labelSmall)
                }
                // Same grid as w1: 0 to 1 in increments of 0.05.
                Slider(compulsionW3, onCompulsionW3Change, valueRange = 0f..1f, steps = 19)
            }
            Column {
                Text(
                    "Bias: ${String.format(Locale.US, "%.2f", compulsionBias)}",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    "Anchors normal browsing below trigger threshold",
                    color = labelSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("← more lenient", color = labelTertiary, style = MaterialTheme.typography.labelSmall)
                    Text("stricter →", color = labelTertiary, style = MaterialTheme.typography.labelSmall)
                }
                // The bias range is entirely non-positive. With 49 steps over -5 to 0 it has 51
                // positions in increments of 0.1, with the right end (0) labelled stricter.
                Slider(compulsionBias, onCompulsionBiasChange, valueRange = -5f..0f, steps = 49)
            }
        }
    }
}
