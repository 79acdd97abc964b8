/*
 * Renders the app-switching part of a tuning screen: a pair of quick-adjust buttons that shift the
 * switch threshold and risk threshold together, then a tappable header that toggles an animated
 * Advanced panel. The class holds the current values and change callbacks supplied by its caller
 * and only forwards new values through those callbacks, so changes appear once the caller
 * recomposes with updated values.
 */
package com.telrero.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The tuning step's app-switching section: the Less and More buttons of "Distraction sensitivity"
 * and the expandable Advanced panel.
 */
class DistractionTuningContent(
    private val onSwitchThresholdChange: (Int) -> Unit,
    private val switchThreshold: Int,
    private val onRiskThresholdChange: (Float) -> Unit,
    private val riskThreshold: Float,
    private val context: Context,
    private val switchWindow: Int,
    private val onSwitchWindowChange: (Int) -> Unit,
    private val minAppDwell: Int,
    private val onMinAppDwellChange: (Int) -> Unit,
    private val bounceFilterEnabled: Boolean,
    private val onBounceFilterChange: (Boolean) -> Unit,
    private val bounceThresholdSeconds: Int,
    private val onBounceThresholdSecondsChange: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Each lambda is remembered with the thresholds, callbacks and context as keys, so it is
        // rebuilt whenever any of them changes and never adds to a stale value.
        QuickAdjustButtons(
            "Distraction sensitivity",
            remember(
                onSwitchThresholdChange, switchThreshold,
                onRiskThresholdChange, riskThreshold, context,
            ) {
                {
                    // Relaxing raises the threshold by 2 and caps it at 30, e.g. 29 becomes 30 and
                    // 30 stays 30.
                    onSwitchThresholdChange((switchThreshold + 2).coerceAtMost(30))
                    // Risk threshold rises by 0.05 and is capped at 0.95, e.g. 0.93 becomes 0.95.
                    onRiskThresholdChange((riskThreshold + 0.05f).coerceAtMost(0.95f))
                    Toast.makeText(
                        context,
                        "Distraction detection relaxed",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            },
            remember(
                onSwitchThresholdChange, switchThreshold,
                onRiskThresholdChange, riskThreshold, context,
            ) {
                {
                    // Tightening lowers the threshold by 2 with a floor of 3, e.g. 4 becomes 3.
                    onSwitchThresholdChange((switchThreshold - 2).coerceAtLeast(3))
                    // Risk threshold drops by 0.05 with a floor of 0.3, e.g. 0.32 becomes 0.3.
                    onRiskThresholdChange((riskThreshold - 0.05f).coerceAtLeast(0.3f))
                    Toast.makeText(
                        context,
                        "Distraction detection tightened",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            },
        )

        // The panel starts collapsed and this flag is dropped when the composable leaves the
        // composition.
        var showAdvanced by remember { mutableStateOf(false) }
        Surface(
            onClick = { showAdvanced = !showAdvanced },
            modifier = Modifier.fillMaxWidth(),
            color = Color.Transparent,
        ) {
            AdvancedHeader(showAdvanced)
        }
        // The caller's column scope is needed to reach the column-specific AnimatedVisibility,
        // which expands and shrinks the panel.
        columnScope.AnimatedVisibility(visible = showAdvanced) {
            // The panel gets the same threshold callbacks as the buttons, so both edit the same
            // values.
            AdvancedTuningContent(
                switchThreshold = switchThreshold,
                onSwitchThresholdChange = onSwitchThresholdChange,
                switchWindow = switchWindow,
                onSwitchWindowChange = onSwitchWindowChange,
                minAppDwell = minAppDwell,
                onMinAppDwellChange = onMinAppDwellChange,
                bounceFilterEnabled = bounceFilterEnabled,
                onBounceFilterChange = onBounceFilterChange,
                bounceThresholdSeconds = bounceThresholdSeconds,
                onBounceThresholdSecondsChange = onBounceThresholdSecondsChange,
                riskThreshold = riskThreshold,
                onRiskThresholdChange = onRiskThresholdChange,
            )
        }
    }
}
