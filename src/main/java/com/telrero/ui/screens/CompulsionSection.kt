/*
 * Builds the compulsion-model controls for the wizard's tuning step as a class whose ColumnScope
 * invoke extension is called inside a column. The current weights and bias arrive as constructor
 * values, and every change leaves through the matching callback, so the caller must rebuild the
 * section with new values for repeated adjustments to build on each other. Only two pieces of
 * state are remembered locally: whether the switch is on and whether the advanced panel is
 * expanded.
 */
package com.telrero.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.telrero.ui.theme.labelSecondary

/**
 * Compulsion formula part of the wizard's tuning step.
 *
 * Renders the on/off switch, the sigmoid equation description, quick
 * adjust buttons and a collapsible advanced area for the compulsion model.
 */
internal class CompulsionSection(
    private val onCompulsionBiasChange: (Float) -> Unit,
    private val compulsionBias: Float,
    private val onCompulsionW1Change: (Float) -> Unit,
    private val compulsionW1: Float,
    private val onCompulsionW2Change: (Float) -> Unit,
    private val compulsionW2: Float,
    private val onCompulsionW3Change: (Float) -> Unit,
    private val compulsionW3: Float,
    private val context: Context,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Remembered once for this position in the composition, so it reflects W1 and W2 only at
        // first composition and ignores W3 and bias; for example, W1 = 0 and W2 = 0.3 starts the
        // switch on.
        val compulsionEnabled = remember { mutableStateOf(compulsionW1 > 0f || compulsionW2 > 0f) }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = "Enable compulsion formula",
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Local state is set before the four callbacks run, so the controls below appear or
            // disappear at once without waiting for the caller to pass back new values.
            Switch(
                checked = compulsionEnabled.value,
                onCheckedChange = { value ->
                    compulsionEnabled.value = value
                    if (!value) {
                        // Zeroing W1 and W2 is what makes the switch start off the next time this
                        // section is first composed. The lowest bias the scorer takes keeps the
                        // probability near 0; a bias of 0 would leave it at 0.5, above the lower
                        // compulsion thresholds.
                        onCompulsionW1Change(0f)
                        onCompulsionW2Change(0f)
                        onCompulsionW3Change(0f)
                        onCompulsionBiasChange(-10f)
                    } else {
                        // Enabling with default values
                        onCompulsionW1Change(0.15f)
                        onCompulsionW2Change(1.5f)
                        onCompulsionW3Change(0.3f)
                        // With zero frequency, velocity and dwell, these defaults give
                        // sigmoid(-2.5), about 0.076.
                        onCompulsionBiasChange(-2.5f)
                    }
                },
            )
        }

        // While off, the formula, buttons and advanced area leave the composition, and the
        // expanded flag remembered below is dropped with them, so re-enabling starts collapsed.
        if (compulsionEnabled.value) {
            Text(
                text = "P = sigmoid( w1·freq + w2·velocity − w3·dwell + bias )",
                color = labelSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // Both handlers step from the values this instance was built with, so two taps before
            // recomposition send the same targets twice. Less lowers bias, W1 and W2 and raises W3
            // because dwell is subtracted; bias -4.8 becomes -5.3, clamped to -5. More caps bias
            // at 0, so -0.3 becomes 0.2, clamped to 0.
            QuickAdjustButtons(
                label = "Compulsion sensitivity",
                onLess = {
                    onCompulsionBiasChange((compulsionBias - 0.5f).coerceAtLeast(-5f))
                    onCompulsionW1Change((compulsionW1 - 0.02f).coerceAtLeast(0f))
                    onCompulsionW2Change((compulsionW2 - 0.15f).coerceAtLeast(0f))
                    onCompulsionW3Change((compulsionW3 + 0.03f).coerceAtMost(1f))
                    Toast.makeText(
                        context,
                        "Compulsion model relaxed a bit",
                        Toast.LENGTH_SHORT,
                    ).show()
                },
                onMore = {
                    onCompulsionBiasChange((compulsionBias + 0.5f).coerceAtMost(0f))
                    onCompulsionW1Change((compulsionW1 + 0.02f).coerceAtMost(1f))
                    onCompulsionW2Change((compulsionW2 + 0.15f).coerceAtMost(5f))
                    onCompulsionW3Change((compulsionW3 - 0.03f).coerceAtLeast(0f))
                    Toast.makeText(
                        context,
                        "Compulsion model tightened",
                        Toast.LENGTH_SHORT,
                    ).show()
                },
            )

            // ── Advanced section (collapsible) ───────────────────────────────
            val showCompulsionAdvanced = remember { mutableStateOf(false) }

            // A full-width transparent surface makes the whole header row clickable without
            // painting a background.
            Surface(
                onClick = { showCompulsionAdvanced.value = !showCompulsionAdvanced.value },
                modifier = Modifier.fillMaxWidth(),
                color = Color.Transparent,
            ) {
                AdvancedHeader(showCompulsionAdvanced.value)
            }

            // The sliders receive the same callbacks as the quick buttons, so both write to the
            // same values the caller holds.
            AnimatedVisibility(visible = showCompulsionAdvanced.value) {
                // A new slider group is built on each recomposition with the current values, and
                // its content is drawn inside this animated scope.
                WizardTuningSliders(
                    compulsionW1 = compulsionW1,
                    onCompulsionW1Change = onCompulsionW1Change,
                    compulsionW2 = compulsionW2,
                    onCompulsionW2Change = onCompulsionW2Change,
                    compulsionW3 = compulsionW3,
                    onCompulsionW3Change = onCompulsionW3Change,
                    compulsionBias = compulsionBias,
                    onCompulsionBiasChange = onCompulsionBiasChange,
                ).run { Content() }
            }
        }
    }
}
