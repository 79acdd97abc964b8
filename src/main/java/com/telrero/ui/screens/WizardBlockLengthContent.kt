/*
 * Renders one wizard step that edits a preset's block-length settings and previews the lengths
 * those settings produce. The screen keeps no state of its own. Every control reads from the draft
 * Preset it was built with and reports an edit by passing a modified copy to onDraftChange, so a
 * change shows only once the caller supplies a new instance with the updated draft. The mode
 * string decides which sliders appear and which texts are shown. The preview comes from
 * BlockDurationPolicy, computed from the current draft.
 */
package com.telrero.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrero.data.ConfigDefaults
import com.telrero.data.Preset
import com.telrero.engine.BlockDurationPolicy
import com.telrero.ui.theme.amber600
import com.telrero.ui.theme.labelSecondary

import java.util.Locale

import kotlin.math.roundToInt

/**
 * The wizard's block-length step: the mode (adaptive, fixed, growing
 * daily), the length and growth sliders and a preview of the blocks in
 * a row.
 */
internal class WizardBlockLengthContent(
    val mode: String,
    val draft: Preset,
    val onDraftChange: (Preset) -> Unit,
) {
    /**
     * As an operator, the instance is called like a composable function. It reads mode and draft
     * on each call, so whatever these held at construction is what gets drawn.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "BLOCK LENGTH",
                color = amber600,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.sp,
                ),
            )
            // The mode is picked with chips in one row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Picking a chip also resets escalationEnabled, so switching back from FIXED
                // turns growth on again.
                listOf("ADAPTIVE" to "Adaptive", "FIXED" to "Fixed", "DAILY_ESCALATION" to "Grows daily").forEach { (value, label) ->
                    FilterChip(
                        selected = mode == value,
                        onClick = {
                            onDraftChange(
                                draft.copy(
                                    durationMode = value,
                                    // Only FIXED turns escalation off.
                                    escalationEnabled = value != "FIXED",
                                ),
                            )
                        },
                        label = { Text(label) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // Any mode other than the two named here, including an unrecognized string, falls
            // through to the fixed-length wording.
            Text(
                when (mode) {
                    "ADAPTIVE" -> "Starts short. Going straight back to compulsive use after a block makes the next one longer; quiet time brings it back down."
                    "DAILY_ESCALATION" -> "Every block today is longer than the previous one; resets at midnight."
                    else -> "Every block lasts exactly the same time."
                },
                color = labelSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // The label reads "Block length" only for FIXED. The callback clamps the chosen value
            // to at least 10 seconds, so a position of 4 stores 10.
            ExpLabeledSlider(
                when (mode) {
                    "FIXED" -> "Block length"
                    else -> "First block"
                },
                draft.cooldownSeconds,
                7200,
            ) { c -> onDraftChange(draft.copy(cooldownSeconds = c.coerceAtLeast(10))) }
            // A warning when the block length is below the mode's minimum.
            val cooldownFloor = ConfigDefaults.cooldownFloorForMode(draft.mode)
            // The floor is looked up from draft.mode rather than the mode parameter. The warning
            // only informs: the stored length is left as it is and may stay below the floor.
            if (draft.cooldownSeconds < cooldownFloor) {
                Text(
                    "Minimum for this mode is ${formatSecondsHms(cooldownFloor)}.",
                    color = amber600,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // FIXED needs neither the growth nor the cap.
            if (mode != "FIXED") {
                // The slider holds the multiplier in tenths (×1.0..×4.0 -> 10..40).
                val multiplierTenths = (draft.escalationMultiplier * 10f).roundToInt()
                    .coerceIn(10, 40)
                // Dividing by 10f turns the whole-number position back into a multiplier, so 25
                // becomes 2.5, and the result is clamped to 1..4 again.
                LabeledSlider(
                    "Growth ×${String.format(Locale.US, "%.1f", draft.escalationMultiplier)} per level (×10)",
                    multiplierTenths,
                    10f..40f,
                    { v -> onDraftChange(draft.copy(escalationMultiplier = (v / 10f).coerceIn(1f, 4f))) },
                )
                // Without a cap of its own, the mode's default cap is used.
                val defaultCap = if (mode == "ADAPTIVE") 1_200 else 3_600
                // A stored cap of zero or less counts as unset, so ADAPTIVE shows 1,200 s as 20
                // minutes and other modes show 3,600 s as 60. Integer division drops leftover
                // seconds: 90 s shows as 1 minute. A cap of 12,000 s (200 min) is clamped to 180.
                // The draft keeps its stored value until the slider is moved.
                val currentCapMinutes = ((if (draft.escalationMaxSeconds > 0) draft.escalationMaxSeconds else defaultCap) / 60)
                    .coerceIn(1, 180)
                // Moving the slider writes whole minutes back as seconds, so 45 becomes 2,700.
                // This replaces any earlier cap, including an unset one.
                LabeledSlider(
                    "Longest block (minutes)",
                    currentCapMinutes,
                    1f..180f,
                    { onDraftChange(draft.copy(escalationMaxSeconds = it * 60)) },
                )
            }
            // Settings only the adaptive mode has.
            if (mode == "ADAPTIVE") {
                // The window is stored directly in minutes, within 1..60, with no conversion.
                LabeledSlider(
                    "Relapse = new block within (minutes) of the last one ending",
                    draft.relapseWindowMinutes,
                    1f..60f,
                    { onDraftChange(draft.copy(relapseWindowMinutes = it)) },
                    false,
                )
                // Like the relapse window, this value is stored in minutes unchanged, here within
                // 5..240.
                LabeledSlider(
                    "Step back down after (minutes) without a block",
                    draft.calmResetMinutes,
                    5f..240f,
                    { onDraftChange(draft.copy(calmResetMinutes = it)) },
                    false,
                )
            }
            // A preview of the lengths of blocks in a row.
            val ladder = BlockDurationPolicy.ladder(BlockDurationPolicy.Params.from(draft, 0))
            // FIXED shows only the ladder's first entry, because every block has that length. The
            // other modes list each entry in order, joined by arrows.
            Text(
                if (mode == "FIXED") {
                    "Every block: ${formatSecondsHms(ladder.first())}"
                } else {
                    "On repeated relapse: ${ladder.joinToString(" → ") { formatSecondsHms(it) }}"
                },
                color = amber600,
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
