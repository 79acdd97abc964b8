/*
 * Renders two stateless settings panels that sit inside an animated expand/collapse region, since
 * both are extensions on AnimatedVisibilityScope. Every setting arrives as a value paired with a
 * change callback, and the caller owns the state. A control moves only when the caller stores the
 * new value and recomposes with it. Some labels and hints are derived from the current values,
 * such as the decay half-life and the sensitivity band, so they update on each recomposition.
 */
package com.telrero.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telrero.ui.theme.amber600
import com.telrero.ui.theme.labelSecondary
import java.util.Locale
import kotlin.math.ln

@Composable
internal fun AnimatedVisibilityScope.TimeLimitsTuningContent(
    sessionLimit: Int,
    onSessionLimitChange: (Int) -> Unit,
    sessionDecayPerMinuteAway: Float,
    onSessionDecayPerMinuteAwayChange: (Float) -> Unit,
    dailyEnabled: Boolean,
    onDailyEnabledChange: (Boolean) -> Unit,
    dailyLimit: Int,
    onDailyLimitChange: (Int) -> Unit,
    maxScreenOnStreak: Int,
    onMaxScreenOnStreakChange: (Int) -> Unit,
) {
    // Time-limits panel: the per-app session cap, how that accumulated time fades while away, an
    // optional daily cap and a continuous screen-on cap.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        LabeledSlider("Max time in one app: $sessionLimit min", sessionLimit, 1f..180f, onSessionLimitChange)
        Text(
            "Triggers regardless of score. Time is cumulative, then decays while away/locked.",
            color = labelSecondary, style = MaterialTheme.typography.bodySmall
        )
        // Converts per-minute retention into a decay percentage and a half-life. For example, 0.95
        // gives 5.0% per minute and ln(0.5)/ln(0.95) ≈ 13.5 min. At 1.0, ln gives 0 and the
        // division would not yield a usable value, so retention at or above 0.999 is treated as an
        // infinite half-life.
        val decayPerMinutePct = (1f - sessionDecayPerMinuteAway) * 100f
        // Minutes until the accumulated time is halved at the given per-minute retention
        val halfLifeMinutes = if (sessionDecayPerMinuteAway >= 0.999f) Float.POSITIVE_INFINITY
        else (ln(0.5) / ln(sessionDecayPerMinuteAway.toDouble())).toFloat()
        Column {
            Text("Away-time retention per minute: ${"%.1f".format(Locale.US, 100f * sessionDecayPerMinuteAway)}%", color = Color.White, style = MaterialTheme.typography.bodyMedium)
            // steps = 9 splits 0.90–1.00 into 11 positions 0.01 apart, so 1.00 is the only
            // position with no decay.
            Slider(
                value = sessionDecayPerMinuteAway,
                onValueChange = onSessionDecayPerMinuteAwayChange,
                valueRange = 0.90f..1.00f,
                steps = 9
            )
            // A decay of 0.05% or less counts as none. This also keeps the infinite half-life from
            // the guard above out of the message.
            Text(
                if (decayPerMinutePct <= 0.05f) "No effective decay while away."
                else "Decays by ${"%.1f".format(Locale.US, decayPerMinutePct)}% per minute away/locked. Half-life ≈ ${"%.1f".format(Locale.US, halfLifeMinutes)} min.",
                color = labelSecondary, style = MaterialTheme.typography.bodySmall
            )
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("Daily screen limit", color = Color.White, style = MaterialTheme.typography.bodyMedium)
            Switch(checked = dailyEnabled, onCheckedChange = onDailyEnabledChange)
        }
        // Hiding the slider while the switch is off leaves dailyLimit untouched, so the caller
        // still holds the last value when the switch is turned back on.
        if (dailyEnabled) LabeledSlider("Daily limit: $dailyLimit min", dailyLimit, 30f..480f, onDailyLimitChange)
        // The range starts at 0, and 0 is labelled OFF, so dragging to the left end turns the
        // streak check off.
        LabeledSlider(
            if (maxScreenOnStreak == 0) "Continuous screen streak: OFF"
            else "Block after $maxScreenOnStreak min continuous screen-on",
            maxScreenOnStreak, 0f..240f, onMaxScreenOnStreakChange
        )
    }
}

/** The app-switching panel that opens under "Distraction sensitivity". */
@Composable
internal fun AnimatedVisibilityScope.AdvancedTuningContent(
    switchThreshold: Int, onSwitchThresholdChange: (Int) -> Unit,
    switchWindow: Int, onSwitchWindowChange: (Int) -> Unit,
    minAppDwell: Int, onMinAppDwellChange: (Int) -> Unit,
    bounceFilterEnabled: Boolean, onBounceFilterChange: (Boolean) -> Unit,
    bounceThresholdSeconds: Int, onBounceThresholdSecondsChange: (Int) -> Unit,
    riskThreshold: Float, onRiskThresholdChange: (Float) -> Unit,
) {
    // App-switching panel. It holds the switch-rate cap and its window, a minimum dwell time, the
    // optional bounce filter and the overall risk threshold.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        LabeledSlider(
            label = "Max app switches per window",
            value = switchThreshold,
            range = 3f..30f,
            onValueChange = onSwitchThresholdChange,
        )
        LabeledSlider(
            label = "Window: $switchWindow min",
            value = switchWindow,
            range = 1f..15f,
            onValueChange = onSwitchWindowChange,
            isWhole = false,
        )
        // Zero is labelled "(off)", matching the hint below that only values above 0 ignore short
        // flips.
        LabeledSlider(
            label = "Min app dwell: ${minAppDwell}s${if (minAppDwell == 0) " (off)" else ""}",
            value = minAppDwell,
            range = 0f..10f,
            onValueChange = onMinAppDwellChange,
        )
        Text(
            "If > 0, very short app flips are ignored for switch/reopen detection.",
            color = labelSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically,
        ) {
            // weight(1f) lets the two-line description take the leftover width and wrap, so the
            // Switch keeps its space at the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text("In-app bounce filter", color = Color.White, style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Ignores brief sub-activities (camera, contacts) opened from another app",
                    color = labelSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(checked = bounceFilterEnabled, onCheckedChange = onBounceFilterChange)
        }
        // The bounce-window slider appears only while the filter is on. Its value is still held by
        // the caller while hidden.
        if (bounceFilterEnabled) {
            Column(verticalArrangement = Arrangement.Top) {
                Text("Bounce window: ${bounceThresholdSeconds}s", color = Color.White, style = MaterialTheme.typography.bodyMedium)
                // steps = 16 gives 18 positions, 10 s apart, from 10 to 180 s. The snapped float
                // is truncated to Int before it is passed on.
                Slider(
                    value = bounceThresholdSeconds.toFloat(),
                    onValueChange = { onBounceThresholdSecondsChange(it.toInt()) },
                    valueRange = 10f..180f,
                    steps = 16,
                )
                Text(
                    "Sub-activities shorter than this are merged back into the parent app",
                    color = labelSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                "Algorithm sensitivity: ${"%.2f".format(riskThreshold)}",
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
            // steps = 12 gives 14 positions, 0.05 apart, across 0.30–0.95.
            Slider(
                value = riskThreshold,
                onValueChange = onRiskThresholdChange,
                valueRange = 0.30f..0.95f,
                steps = 12,
            )
            // Bands are checked from the lowest threshold up, and the first match wins. At slider
            // stops, 0.30–0.45 reads "Very sensitive", 0.50–0.60 "Strict", 0.65–0.70 "Balanced",
            // 0.75–0.85 "Relaxed" and 0.90–0.95 "Very relaxed". A lower threshold is described as
            // more sensitive.
            Text(
                when {
                    riskThreshold < 0.50f -> "Very sensitive — fires on minor patterns"
                    riskThreshold < 0.63f -> "Strict — catches compulsive behavior early"
                    riskThreshold < 0.75f -> "Balanced — good for most users"
                    riskThreshold < 0.86f -> "Relaxed — only obvious compulsion"
                    else                  -> "Very relaxed — hard triggers only"
                },
                color = amber600,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
