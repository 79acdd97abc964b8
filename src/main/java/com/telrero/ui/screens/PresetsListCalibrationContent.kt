/*
 * Renders the learning-mode card for the presets list: an icon beside a title and status line,
 * then a full-width button. The single calibrationEnabled flag decides the status text, which
 * callback the button fires, the button colors and its label, so all four always agree.
 */
package com.telrero.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telrero.ui.theme.AlertRed
import com.telrero.ui.theme.amber600
import com.telrero.ui.theme.labelSecondary

@Composable
fun PresetsListCalibrationContent(
    calibrationEnabled: Boolean,
    onStopCalibration: () -> Unit,
    onStartCalibration: () -> Unit,
) {
	Column(
		modifier = Modifier.padding(16.dp),
		verticalArrangement = Arrangement.spacedBy(8.dp)
	) {
		Row(
			verticalAlignment = Alignment.CenterVertically,
			horizontalArrangement = Arrangement.spacedBy(14.dp)
		) {
			Icon(
				imageVector = Icons.Default.Science,
				contentDescription = null,
				modifier = Modifier.size(24.dp),
				tint = amber600
			)
			// weight(1f) gives the text column the Row's remaining width after the fixed 24dp icon
			// and 14dp gap, so long status text wraps instead of pushing past the edge.
			Column(modifier = Modifier.weight(1f)) {
				Text(
					"Learning Mode",
					style = MaterialTheme.typography.titleSmall,
					color = Color.White
				)
				Text(
					when {
						calibrationEnabled -> "Active — blocks are replaced by learning popups"
						else -> "7-day learning period. Disables all blocking presets while running."
					},
					style = MaterialTheme.typography.bodySmall,
					color = labelSecondary,
				)
			}
		}
		// The callback and colors are picked on each composition, so when the flag flips,
		// recomposition swaps start for stop together with the container and content colors.
		Button(
			onClick = if (calibrationEnabled) onStopCalibration else onStartCalibration,
			modifier = Modifier.fillMaxWidth(),
			shape = RoundedCornerShape(12.dp),
			colors = ButtonDefaults.buttonColors(
				containerColor = if (calibrationEnabled) Color(0xFF442222) else amber600,
				contentColor = if (calibrationEnabled) AlertRed else Color.Black
			),
		) { PresetsListButtonLabel(calibrationEnabled) }
	}
}

/**
 * Private to this file; the label follows the same flag the parent uses to choose onClick.
 */
@Composable
private fun PresetsListButtonLabel(calibrationEnabled: Boolean) {
    Text(if (calibrationEnabled) "Stop learning week" else "Start learning week")
}
