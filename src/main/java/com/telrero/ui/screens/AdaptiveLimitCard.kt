/*
 * Renders a settings card for a gradual screen-time goal. It reads the adaptive program's state
 * from AppPreferences flows and shows either an invitation to set a goal or a summary of the goal,
 * the current limit and today's usage. A remembered calibration state backs a goal dialog.
 * Confirming it saves the goal, enables the program and has AdaptiveLimitManager initialize a
 * baseline at the current time, all in the caller's coroutine scope. Private helpers turn the
 * stored timestamps into a next-review phrase and decode the pipe-delimited last-result string
 * into a readable message.
 */
package com.telrero.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telrero.data.AppPreferences
import com.telrero.data.ConfigDefaults
import com.telrero.engine.AdaptiveLimitManager
import com.telrero.ui.theme.amber600
import com.telrero.ui.theme.black200
import com.telrero.ui.theme.labelSecondary
import com.telrero.ui.theme.labelTertiary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AdaptiveGoalCard(
    prefs: AppPreferences,
    scope: CoroutineScope
) {
    // Captured during composition because the confirm click handler needs a Context to build
    // AdaptiveLimitManager.
    val context = LocalContext.current

    // These initial values render until each flow first emits, so the card starts in the
    // not-enabled branch with zeroed stats.
    val enabled by prefs.adaptiveEnabled.collectAsState(initial = false)
    val goal by prefs.adaptiveGoalMinutes.collectAsState(initial = 0)
    val currentLimit by prefs.adaptiveCurrentLimit.collectAsState(initial = 0)
    val startedMs by prefs.adaptiveStartedMs.collectAsState(initial = 0L)
    val lastEvalMs by prefs.adaptiveLastEvalMs.collectAsState(initial = 0L)
    val lastResult by prefs.adaptiveLastResult.collectAsState(initial = "")
    val onMinutes by prefs.screenOnMinutesToday.collectAsState(initial = 0)

    var showGoalDialog by remember { mutableStateOf(false) }
    // Remembered across recompositions; GoalStepContent edits its goalMinutes, which the confirm
    // button reads.
    val dialogState = rememberCalibrationContextState()

    SectionHeader("ADAPTIVE GOAL")
    Spacer(Modifier.height(8.dp))
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = black200
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            if (!enabled) {
                Text("Gradual reduction",
                    style = MaterialTheme.typography.bodyMedium, color = Color.White)
                Text(
                    "Set a daily screen-time target and Pause.ai will slowly taper your " +
                    "limit toward it — only after weeks you actually stay within budget, never back up.",
                    style = MaterialTheme.typography.bodySmall, color = labelTertiary
                )
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = { showGoalDialog = true }) {
                    Text("Set a gradual goal")
                }
            } else {
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top) {
                    AdaptiveStat("Goal", "${goal} min/day")
                    AdaptiveStat("Today's limit",
                        "${if (currentLimit > 0) currentLimit else goal} min/day")
                    AdaptiveStat("Today", "${onMinutes} min")
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "A lower limit arms after a 10-minute safety delay.",
                    style = MaterialTheme.typography.labelSmall, color = labelTertiary
                )
                Spacer(Modifier.height(4.dp))
                Text(nextReviewText(startedMs, lastEvalMs),
                    style = MaterialTheme.typography.bodySmall, color = labelSecondary)
                if (lastResult.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(lastResultText(lastResult),
                        style = MaterialTheme.typography.bodySmall, color = amber600)
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { showGoalDialog = true }) {
                        Text("Change goal")
                    }
                    // Resets the adaptive program without a confirmation dialog.
                    TextButton(onClick = {
                        scope.launch { prefs.resetAdaptiveProgram() }
                    }) {
                        Text("Turn off")
                    }
                }
            }
        }
    }

    Spacer(Modifier.height(16.dp))

    // Seed the goal step with the saved goal whenever the dialog opens.
    LaunchedEffect(showGoalDialog) {
        if (showGoalDialog && goal > 0) {
            dialogState.goalMinutes = goal
        }
    }

    if (showGoalDialog) {
        AlertDialog(
            onDismissRequest = { showGoalDialog = false },
            title = {
                Text("Set a gradual goal", color = Color.White)
            },
            text = { GoalStepContent(dialogState) },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // These three calls run in order inside one coroutine, so the baseline is
                        // initialized only after the goal and the enabled flag have been written;
                        // the dialog closes at once, without waiting for them.
                        prefs.setAdaptiveGoalMinutes(dialogState.goalMinutes)
                        prefs.setAdaptiveEnabled(true)
                        AdaptiveLimitManager(context, prefs).initializeBaseline(System.currentTimeMillis())
                    }
                    showGoalDialog = false
                }) { Text("Activate goal") }
            },
            dismissButton = {
                TextButton(onClick = { showGoalDialog = false }) { Text("Cancel") }
            }
        )
    }
}

@Composable
private fun AdaptiveStat(label: String, value: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelSmall, color = labelTertiary)
        Text(value, style = MaterialTheme.typography.bodyMedium, color = Color.White)
    }
}

private fun nextReviewText(startedMs: Long, lastEvalMs: Long): String {
    // The most recent evaluation anchors the schedule; before any evaluation has happened, the
    // program start time is used.
    val anchor = if (lastEvalMs > 0L) lastEvalMs else startedMs
    // Both timestamps are 0, which means the program has never started.
    if (anchor == 0L) return "Next review: program not started yet"
    val nextMs = anchor + ConfigDefaults.ADAPTIVE_EVAL_INTERVAL_MS
    // Integer division truncates toward zero. A review 36 hours away gives 1, which reads
    // "tomorrow". One 20 hours away gives 0, and an overdue one gives a negative count, both
    // reading "today".
    val daysUntil = (nextMs - System.currentTimeMillis()) / (24 * 60 * 60 * 1000L)
    return when {
        daysUntil <= 0 -> "Next review: today"
        daysUntil == 1L -> "Next review: tomorrow"
        else -> "Next review: in $daysUntil days"
    }
}

/** Converts a raw minute count into a human-readable string: "2 h 5 min", "45 min", "3 h". */
private fun formatMinutes(min: Int): String {
    // For example, 125 gives h=2 and m=5, which reads "2 h 5 min"; 180 reads "3 h"; 0 reads "0
    // min".
    val h = min / 60
    val m = min % 60
    return when {
        h > 0 && m > 0 -> "$h h $m min"
        h > 0            -> "$h h"
        else             -> "$m min"
    }
}

private fun lastResultText(rawResult: String): String {
    // As decoded here, a tagged result has the form TAG|days|totalDays|fromMinutes|toMinutes; the
    // untagged results GOAL_REACHED and STARTED are matched whole.
    val parts = rawResult.split("|")
    return when {
        rawResult == "GOAL_REACHED" -> "🎉 Goal reached!"
        rawResult == "STARTED"      -> "Program started — first review in a week"
        // Tagged results with fewer than five fields fail these checks and fall to the else
        // branch, which shows the raw string. For example, "REDUCE|5|7|120|110" reads "Limit
        // lowered to 1 h 50 min — 5 of 7 days within 2 h".
        rawResult.startsWith("FAST_REDUCE") && parts.size >= 5 -> {
            val (from, to) = fromTo(parts)
            "✅ Limit lowered to ${formatMinutes(to)} — ${parts[1]} of ${parts[2]} days well under ${formatMinutes(from)}"
        }
        rawResult.startsWith("REDUCE") && parts.size >= 5 -> {
            val (from, to) = fromTo(parts)
            "✅ Limit lowered to ${formatMinutes(to)} — ${parts[1]} of ${parts[2]} days within ${formatMinutes(from)}"
        }
        rawResult.startsWith("RELAX") && parts.size >= 5 -> {
            // Only the new limit is shown; the old one and the day counts are ignored.
            val (_, to) = fromTo(parts)
            "🌱 Limit raised back to ${formatMinutes(to)} — the last two weeks missed the mark"
        }
        // HOLD is matched by prefix alone, with no field count required.
        rawResult.startsWith("HOLD") -> "⏸ Holding — not enough compliant days yet"
        else                        -> rawResult
    }
}

private fun fromTo(parts: List<String>): Pair<Int, Int> {
    // A missing or non-numeric field becomes 0, which formatMinutes shows as "0 min".
    val from = parts.getOrNull(3)?.toIntOrNull() ?: 0
    val to = parts.getOrNull(4)?.toIntOrNull() ?: 0
    return from to to
}
