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
import com.telrero.ui.theme.labelSecondary
import java.util.Locale
import kotlin.math.ln

@Composable
private fun AnimatedVisibilityScope.WizardTuningAnimatedContent(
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
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        LabeledSlider("Max time in one app: $sessionLimit min", sessionLimit, 1f..180f, onSessionLimitChange)
        Text(
            "Triggers regardless of score. Time is cumulative, then decays while away/locked.",
            color = labelSecondary, style = MaterialTheme.typography.bodySmall
        )
        // Retention 0.95 gives 5% decay and a half-life of ln(0.5)/ln(0.95) ≈ 13.5 min. At 1.00,
        // ln is 0, so the guard sets infinity instead of dividing by zero.
        val decayPerMinutePct = (1f - sessionDecayPerMinuteAway) * 100f
        // Minutes until the accumulated time is halved at the given per-minute retention
        val halfLifeMinutes = if (sessionDecayPerMinuteAway >= 0.999f) Float.POSITIVE_INFINITY
        else (ln(0.5) / ln(sessionDecayPerMinuteAway.toDouble())).toFloat()
        Column {
            // Locale.US keeps a dot as the decimal separator on every device.
            Text("Away-time retention per minute: ${"%.1f".format(Locale.US, 100f * sessionDecayPerMinuteAway)}%", color = Color.White, style = MaterialTheme.typography.bodyMedium)
            // Nine steps over 0.90..1.00 give eleven stops, 0.01 apart.
            Slider(
                value = sessionDecayPerMinuteAway,
                onValueChange = onSessionDecayPerMinuteAwayChange,
                valueRange = 0.90f..1.00f,
                steps = 9
            )
            // The 0.05 threshold absorbs float error near 1.00 retention, where the half-life is
            // infinite, so the half-life text is never shown then.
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
        // The slider is hidden while the switch is off, but dailyLimit is still passed in.
        if (dailyEnabled) LabeledSlider("Daily limit: $dailyLimit min", dailyLimit, 30f..480f, onDailyLimitChange)
        // The range starts at 0 because 0 means the streak check is off.
        LabeledSlider(
            if (maxScreenOnStreak == 0) "Continuous screen streak: OFF"
            else "Block after $maxScreenOnStreak min continuous screen-on",
            maxScreenOnStreak, 0f..240f, onMaxScreenOnStreakChange
        )
    }
}
