/*
 * Builds the scroll-detection part of a tuning screen in Compose: a switch that turns detection
 * on, a status line for the accessibility service with links to settings and help, relax and
 * tighten buttons, and a collapsible advanced panel. Sensitivity, window and direction are not
 * stored here. Each change goes out through a callback and comes back as a new constructor value
 * on the next recomposition. Two MutableState holders are shared with the caller: serviceEnabled
 * is rewritten here after each toggle, and showAccessibilityHelp is only ever set to true here.
 */
package com.telrero.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telrero.ui.theme.AlertRed
import com.telrero.ui.theme.forest500

/**
 * Scroll detection controls of the tuning section in [WizardTuningScreen].
 */
internal class ScrollTuningContent(
    private val scrollEnabled: Boolean,
    private val onScrollSensitivityChange: (Int) -> Unit,
    private val scrollSensitivity: Int,
    private val onScrollWindowChange: (Int) -> Unit,
    private val scrollWindowMinutes: Int,
    private val context: Context,
    private val onScrollEnabledChange: (Boolean) -> Unit,
    private val serviceEnabled: MutableState<Boolean>,
    private val showAccessibilityHelp: MutableState<Boolean>,
    private val scrollDirectionFilter: String,
    private val onScrollDirectionChange: (String) -> Unit,
) {
    /**
     * Declared as a ColumnScope extension operator so its rows stack inside the caller's column.
     * Everything below the switch row is composed only while scrollEnabled is true.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Enable scroll detection",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White,
            )
            // Remembered on the callback and context so the Switch keeps one lambda across
            // recompositions. After forwarding the new value it reads the service state again, so
            // the status line below matches the system right after the toggle.
            val onCheckedChange = remember(onScrollEnabledChange, context) {
                { enabled: Boolean ->
                    onScrollEnabledChange(enabled)
                    // Re-check the accessibility service after toggling
                    serviceEnabled.value = isScrollAccessibilityServiceEnabled(context)
                }
            }
            Switch(checked = scrollEnabled, onCheckedChange = onCheckedChange)
        }

        if (scrollEnabled) {
            Text(
                if (serviceEnabled.value) "Accessibility service: ENABLED" else "Accessibility service: DISABLED",
                style = MaterialTheme.typography.labelSmall,
                color = if (serviceEnabled.value) forest500 else AlertRed,
            )

            // The settings and help buttons show only while the service is reported disabled. They
            // vanish once serviceEnabled becomes true.
            if (!serviceEnabled.value) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Starts the system accessibility settings screen from the supplied context.
                    val openSettings = remember(context) {
                        { context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                    }
                    OutlinedButton(onClick = openSettings) {
                        AccessibilitySettingsButtonLabel()
                    }
                    val showHelp = remember { { showAccessibilityHelp.value = true } }
                    TextButton(onClick = showHelp) {
                        AccessibilityHelpButtonLabel()
                    }
                }
            }

            // The current sensitivity and window are remember keys, so the lambda always adds to
            // fresh values; without them, repeated presses would reuse stale numbers. For example,
            // 380 and 15 become 400 (capped) and 15.
            val relaxSensitivity = remember(
                onScrollSensitivityChange,
                scrollSensitivity,
                onScrollWindowChange,
                scrollWindowMinutes,
                context,
            ) {
                {
                    onScrollSensitivityChange((scrollSensitivity + 30).coerceAtMost(400))
                    onScrollWindowChange((scrollWindowMinutes + 1).coerceAtMost(15))
                    Toast.makeText(context, "Relaxed scroll a bit — harder to trigger", Toast.LENGTH_SHORT).show()
                }
            }
            // Mirrors relax with floors of 40 and 1. For example, 60 and 2 become 40, since 30 is
            // raised to 40, and 1. Going by the toast texts, a higher sensitivity value makes
            // scrolling harder to trigger.
            val tightenSensitivity = remember(
                onScrollSensitivityChange,
                scrollSensitivity,
                onScrollWindowChange,
                scrollWindowMinutes,
                context,
            ) {
                {
                    onScrollSensitivityChange((scrollSensitivity - 30).coerceAtLeast(40))
                    onScrollWindowChange((scrollWindowMinutes - 1).coerceAtLeast(1))
                    Toast.makeText(context, "Tightened scroll — easier to trigger", Toast.LENGTH_SHORT).show()
                }
            }
            QuickAdjustButtons("Scroll sensitivity", relaxSensitivity, tightenSensitivity)

            // This is local remembered state, so it resets to collapsed whenever this block leaves
            // composition, for example when scrollEnabled turns false.
            var showAdvanced by remember { mutableStateOf(false) }
            val toggleAdvanced = remember { { showAdvanced = !showAdvanced } }
            Surface(
                onClick = toggleAdvanced,
                modifier = Modifier.fillMaxWidth(),
                color = Color.Transparent,
            ) {
                AdvancedHeader(showAdvanced)
            }
            AnimatedVisibility(visible = showAdvanced) {
                // The advanced panel gets the raw values and callbacks, so the 40–400 and 1–15
                // clamps applied by the quick buttons do not apply there.
                ScrollAdvancedTuningContent(
                    scrollSensitivity = scrollSensitivity,
                    onScrollSensitivityChange = onScrollSensitivityChange,
                    scrollWindowMinutes = scrollWindowMinutes,
                    onScrollWindowChange = onScrollWindowChange,
                    scrollDirectionFilter = scrollDirectionFilter,
                    onScrollDirectionChange = onScrollDirectionChange,
                )
            }
        }
    }
}

/**
 * Fixed English label for the settings button.
 */
@Composable
private fun AccessibilitySettingsButtonLabel() {
    Text("Open accessibility settings")
}

/**
 * Label for the button that sets showAccessibilityHelp.
 */
@Composable
private fun AccessibilityHelpButtonLabel() {
    Text("Why?")
}
