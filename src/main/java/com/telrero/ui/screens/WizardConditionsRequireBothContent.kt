/*
 * Renders a labeled two-chip toggle that picks whether time and location conditions must both
 * match or either one is enough, followed by a sentence explaining the current choice. The class
 * holds the current flag and a change callback, and calling the instance emits the UI. The chips
 * only report the requested value, so the caller must update requireBoth and recompose before the
 * selection moves.
 */
package com.telrero.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrero.ui.theme.amber600
import com.telrero.ui.theme.labelPrimary

/**
 * Both constructor values are read on every invoke, and the class keeps no state of its own.
 */
internal class WizardConditionsRequireBothContent(
    private val requireBoth: Boolean,
    private val onRequireBothChange: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "CONDITION LOGIC",
                style =
                    MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 1.sp,
                    ),
                color = amber600,
            )
            // Each chip gets weight(1f), so the two split the row width equally.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selected when requireBoth is false. A click always sends false, even when this
                // chip is already selected, so the callback can receive a repeated value.
                FilterChip(
                    selected = !requireBoth,
                    onClick = { onRequireBothChange.invoke(false) },
                    label = { Text("Either") },
                    modifier = Modifier.weight(1f),
                    leadingIcon = if (!requireBoth) {
                        { Icon(Icons.Default.Check, contentDescription = null) }
                    } else {
                        // Only the selected chip shows the check icon, and null leaves this chip
                        // without a leading icon.
                        null
                    },
                )
                FilterChip(
                    selected = requireBoth,
                    onClick = { onRequireBothChange.invoke(true) },
                    label = { Text("Both") },
                    modifier = Modifier.weight(1f),
                    leadingIcon = if (requireBoth) {
                        { Icon(Icons.Default.Check, contentDescription = null) }
                    } else {
                        null
                    },
                )
            }
            // The wording follows the same flag as the chips, so the explanation always matches
            // the selected chip.
            Text(
                if (requireBoth) {
                    "Both time AND location must match for activation."
                } else {
                    "Either time OR location match will activate the preset."
                },
                style = MaterialTheme.typography.bodySmall,
                color = labelPrimary,
            )
        }
    }
}
