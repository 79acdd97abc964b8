/*
 * Renders the settings block for an unlock burst trigger inside a caller's Column, without holding
 * the settings itself. The enabled flag, the unlock threshold and the window in seconds arrive as
 * plain values, and each change goes out through its callback, so the caller must recompose with
 * new values before the screen updates. When the trigger is enabled, the block shows quick buttons
 * that move both values at once and a collapsible panel with one slider per value. When it is
 * disabled, only a note is shown.
 */
package com.telrero.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.telrero.ui.theme.labelSecondary

/** Opt-in unlock burst trigger with its own quick + advanced tuning. */
internal class UnlockBurstTuningContent(
    private val unlockBurstEnabled: Boolean,
    private val onUnlockBurstEnabledChange: (Boolean) -> Unit,
    private val unlockBurstThreshold: Int,
    private val onUnlockBurstThresholdChange: (Int) -> Unit,
    private val unlockBurstWindow: Int,
    private val onUnlockBurstWindowChange: (Int) -> Unit,
    private val context: Context,
) {
    /**
     * Must be called from inside a Column, because the receiver is ColumnScope. The enabled branch
     * and the disabled note swap on recomposition.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Enable unlock burst trigger",
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
            Switch(checked = unlockBurstEnabled, onCheckedChange = onUnlockBurstEnabledChange)
        }
        if (unlockBurstEnabled) {
            // Both buttons start from the current values and move the threshold and the window in
            // opposite directions. For example, threshold 3 and window 60 become 4 and 50 with
            // less, or 2 and 70 with more. At threshold 2, more keeps 2, and at window 10, less
            // keeps 10.
            QuickAdjustButtons(
                label = "Unlock sensitivity",
                onLess = {
                    onUnlockBurstThresholdChange((unlockBurstThreshold + 1).coerceAtMost(10))
                    onUnlockBurstWindowChange((unlockBurstWindow - 10).coerceIn(10, 300))
                    Toast.makeText(context, "Unlock detection relaxed", Toast.LENGTH_SHORT).show()
                },
                onMore = {
                    onUnlockBurstThresholdChange((unlockBurstThreshold - 1).coerceAtLeast(2))
                    onUnlockBurstWindowChange((unlockBurstWindow + 10).coerceIn(10, 300))
                    Toast.makeText(context, "Unlock detection tightened", Toast.LENGTH_SHORT).show()
                },
            )
            // The expanded flag is remembered only inside the enabled branch, so switching the
            // trigger off and on again leaves the advanced panel collapsed.
            val expanded = remember { mutableStateOf(false) }
            Surface(
                onClick = { expanded.value = !expanded.value },
                modifier = Modifier.fillMaxWidth(),
                color = Color.Transparent,
            ) {
                AdvancedHeader(expanded.value)
            }
            // The panel gets the same callbacks as the quick buttons, so sliders and buttons
            // change the same values.
            AnimatedVisibility(visible = expanded.value) {
                AdvancedTuningContent(
                    threshold = unlockBurstThreshold,
                    onThresholdChange = onUnlockBurstThresholdChange,
                    window = unlockBurstWindow,
                    onWindowChange = onUnlockBurstWindowChange,
                )
            }
        } else {
            Text(
                text = "Off by default. Unlocking alone is ignored unless enabled.",
                color = labelSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** How many unlocks within how many seconds make a burst. */
@Composable
private fun AnimatedVisibilityScope.AdvancedTuningContent(
    threshold: Int,
    onThresholdChange: (Int) -> Unit,
    window: Int,
    onWindowChange: (Int) -> Unit,
) {
    Column {
        // The slider ranges match the quick-button clamps: 2 to 10 unlocks and 10 to 300 seconds.
        LabeledSlider("Unlocks", threshold, 2f..10f, onThresholdChange)
        LabeledSlider("Within (seconds)", window, 10f..300f, onWindowChange, false)
    }
}
