/*
 * Shows a read-only summary of one preset's settings as label/value rows under a "Detection"
 * heading, a "Response" heading and, only when a schedule or location is on, a "Conditions"
 * heading. Each row comes from DetailRow, which puts the label on the left and the value on the
 * right. All headings and rows fade together through the same contentAlpha. The preset is read
 * once per composition, and its raw fields are formatted inline, with a few values passed through
 * BlockDurationPolicy, MonitoringConfig and PresetSchedule helpers.
 */
package com.telrero.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telrero.data.MonitoringConfig
import com.telrero.data.Preset
import com.telrero.data.PresetSchedule
import com.telrero.engine.BlockDurationPolicy
import com.telrero.ui.theme.Amber600
import com.telrero.ui.theme.LabelSecondary

/**
 * Both the alpha and the preset are fixed when the object is built, so showing a different preset
 * or fade level needs a new instance.
 */
internal class UserPresetDetails(private val contentAlpha: Float, private val preset: Preset) {
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        Column(
            modifier = Modifier.padding(start = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Detection",
                color = Amber600.copy(alpha = contentAlpha),
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
            )
            // Values are printed raw. For example, a threshold of 5 and a window of 10 gives
            // "threshold 5 in 10min".
            DetailRow(contentAlpha,
                "App switching",
                "threshold ${preset.switchThreshold} in ${preset.switchWindowMinutes}min"
            )
            DetailRow(contentAlpha,
                "App re-opens",
                "${preset.reopenCount} in ${preset.reopenWindowSeconds}s"
            )
            DetailRow(contentAlpha,
                "App hopping",
                if (preset.hopEnabled && !preset.disableHop)
                    "${preset.hopDistinctApps} apps in ${preset.hopWindowSeconds}s"
                else "OFF"
            )
            DetailRow(contentAlpha,
                "Session limit",
                "${preset.sessionThresholdMinutes} min"
            )
            // String.format uses the default locale, so 0.75 may show as "0.75" or "0,75".
            DetailRow(contentAlpha,
                "Risk threshold",
                "%.2f".format(preset.riskThreshold)
            )
            DetailRow(contentAlpha,
                "Scroll detection",
                if (preset.scrollEnabled)
                    "ON (weight %.0f%%)".format(preset.scrollScoreWeight * 100)
                else "OFF"
            )
            DetailRow(contentAlpha,
                "Unlock burst",
                if (preset.unlockBurstEnabled)
                    "ON (${preset.unlockBurstThreshold}x in ${preset.unlockBurstWindowSeconds}s)"
                else "OFF"
            )
            // A limit of zero or less hides the row instead of showing "0 min". The streak limit
            // below follows the same rule.
            if (preset.maxScreenOnMinutesDaily > 0) {
                DetailRow(contentAlpha,
                    "Daily screen limit",
                    "${preset.maxScreenOnMinutesDaily} min"
                )
            }
            if (preset.maxScreenOnStreakMinutes > 0) {
                DetailRow(contentAlpha,
                    "Screen streak limit",
                    "${preset.maxScreenOnStreakMinutes} min"
                )
            }
            Spacer(Modifier.height(2.dp))
            Text(
                "Response",
                color = Amber600.copy(alpha = contentAlpha),
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
            )
            // The mode text is the normalized form, while the starting length is cooldownSeconds
            // passed through formatSecondsHms.
            DetailRow(contentAlpha,
                "Block length",
                "${BlockDurationPolicy.normalizeMode(preset.durationMode)} from ${formatSecondsHms(preset.cooldownSeconds)}"
            )
            // This check compares the raw durationMode, not the normalized text shown in the row
            // above. A cap of zero or less prints "default" instead of a time.
            if (preset.durationMode != "FIXED") {
                DetailRow(contentAlpha,
                    "Growth",
                    "×${preset.escalationMultiplier}, cap ${if (preset.escalationMaxSeconds > 0) formatSecondsHms(preset.escalationMaxSeconds) else "default"}"
                )
            }
            // The left number counts the entries parsed from allowedDuringBlock. tasksMode is
            // printed as it stands.
            DetailRow(contentAlpha,
                "Usable apps / tasks",
                "${MonitoringConfig.parsePackages(preset.allowedDuringBlock).size} / ${preset.tasksMode}"
            )
            DetailRow(contentAlpha,
                "Emergency unlock",
                if (preset.emergencyUnlockEnabled) "ON" else "OFF"
            )
            // The condition is written negated but maps false to OFF and true to ON, like the row
            // above.
            DetailRow(contentAlpha,
                "Urgent call button",
                if (!preset.showUrgentCall) "OFF" else "ON"
            )
            // The heading is drawn only when at least one of its rows will follow, so no empty
            // "Conditions" section appears.
            if (preset.scheduleEnabled || preset.locationEnabled) {
                Spacer(Modifier.height(2.dp))
                Text(
                    "Conditions",
                    color = Amber600.copy(alpha = contentAlpha),
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                )
                if (preset.scheduleEnabled) {
                    DetailRow(contentAlpha,
                        "Schedule",
                        PresetSchedule.describe(preset)
                    )
                    DetailRow(contentAlpha,
                        "Days",
                        formatDayMask(preset.scheduleDaysMask)
                    )
                }
                if (preset.locationEnabled) {
                    // Coordinates are shown with four decimal places each.
                    DetailRow(contentAlpha,
                        "Location",
                        "%.4f, %.4f".format(preset.locationLatitude, preset.locationLongitude)
                    )
                    DetailRow(contentAlpha,
                        "Radius",
                        "${preset.locationRadiusMeters.toInt()}m"
                    )
                    if (preset.locationAltitudeEnabled) {
                        DetailRow(contentAlpha,
                            "Altitude",
                            "%.0fm ±%.0fm".format(preset.locationAltitudeMeters, preset.locationAltitudeMarginMeters)
                        )
                    }
                }
            }
        }
    }

    /**
     * The contentAlpha parameter shadows the class field of the same name. Every caller here
     * passes that field.
     */
    @Composable
    private fun DetailRow(contentAlpha: Float, label: String, value: String) {
        // SpaceBetween pins the label to the left edge and the value to the right. Top alignment
        // keeps both lined up at their first line when one of them wraps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                label,
                color = LabelSecondary.copy(alpha = contentAlpha),
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                value,
                color = Color.White.copy(alpha = contentAlpha),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
