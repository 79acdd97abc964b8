/*
 * Builds the wizard steps where the user sets time-and-place presets and a daily screen-time goal,
 * then saves those choices. The composables read and write one shared CalibrationContextState,
 * which is loaded once when it is remembered and changed directly by each card, slider and switch.
 * createCalibrationContextPresets runs afterwards as a suspend call. It stores the goal
 * preferences, turns off the legacy presets, deletes removed ids, and then upserts or disables one
 * database preset per profile.
 */
package com.telrero.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telrero.data.AppPreferences
import com.telrero.data.PresetFactory
import com.telrero.data.db.AppDatabase
import com.telrero.ui.theme.OnDeviceSaferGreen
import com.telrero.ui.theme.labelSecondary
import com.telrero.ui.theme.labelTertiary
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Keeps one state object across recompositions. The LaunchedEffect is keyed on that object, so
 * loadExisting runs when the composable enters composition, not on every recomposition.
 */
@Composable
internal fun rememberCalibrationContextState(): CalibrationContextState {
    val context = LocalContext.current
    return remember { CalibrationContextState() }.also { state ->
        LaunchedEffect(state) { state.loadExisting(context) }
    }
}

@Composable
internal fun CalibrationContextStepContent(state: CalibrationContextState) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Turn on the times and places where Pause.ai should watch you. Each preset learns separately: it only learns while it is active.",
            style = MaterialTheme.typography.bodySmall,
            color = labelSecondary,
        )

        // Each card gets a remove callback bound to its own profile, so removing one card cannot
        // affect another.
        state.profiles.forEach { profile ->
            ContextProfileCard(profile, onRemove = { state.remove(profile) })
        }

        OutlinedButton(
            onClick = { state.addCustom() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("+ Add custom preset") }

        Text(
            "At matching times, a preset with a confirmed place wins over one without. Where no preset matches, nothing is blocked. Drag an end hour below its start hour for an overnight range (e.g. General 22 → 07).",
            style = MaterialTheme.typography.bodySmall,
            color = labelTertiary,
        )
    }
}

@Composable
private fun ContextProfileCard(
    profile: CalibrationProfileState,
    onRemove: () -> Unit,
) {
    // The third value passed to the capture callback is ignored. Only the coordinates and the
    // captured flag are written to the profile.
    val captureLocation = rememberLocationCapture { lat, lng, _ ->
        profile.latitude = lat
        profile.longitude = lng
        profile.locationCaptured = true
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .padding(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // A blank name shows as "New preset" on the card, but the stored name stays
                    // blank until the user types one.
                    Text(
                        text = profile.name.ifBlank { "New preset" },
                        fontWeight = FontWeight.SemiBold,
                        color = Color.White,
                    )
                    Text(
                        text = profile.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = labelTertiary,
                    )
                }
                Switch(
                    checked = profile.enabled,
                    onCheckedChange = { profile.enabled = it },
                )
            }

            // Hiding the settings of a disabled preset does not clear its values. Switching it
            // back on shows the same hours, days and location.
            AnimatedVisibility(visible = profile.enabled) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (profile.custom) {
                        OutlinedTextField(
                            value = profile.name,
                            onValueChange = { profile.name = it },
                            label = { Text("Preset name") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    Text(
                        "Active ${formatHour(profile.startHour)} – ${formatHour(profile.endHour)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = labelSecondary,
                    )
                    // If the new start equals the end, the end moves one hour later, so a range
                    // can never be zero length. For example, moving start to 23 while end is 23
                    // sets end to (23 + 1) % 24 = 0.
                    HourSlider(profile.startHour) {
                        profile.startHour = it
                        if (it == profile.endHour) profile.endHour = (it + 1) % 24
                    }
                    // This is the mirror rule: if the new end equals the start, the start moves
                    // one hour earlier. For example, moving end to 0 while start is 0 sets start
                    // to (0 + 23) % 24 = 23, which avoids a negative hour.
                    HourSlider(profile.endHour) {
                        profile.endHour = it
                        if (it == profile.startHour) profile.startHour = (it + 23) % 24
                    }

                    DayMaskSelector(profile.daysMask) { profile.daysMask = it }

                    // Presets that need a place show the capture control. Until a location is
                    // captured, the saved preset may count as incomplete.
                    if (profile.needsLocation) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            OutlinedButton(onClick = captureLocation) {
                                Text(if (profile.locationCaptured) "✓ Captured" else "Set this preset's location")
                            }
                            Text(
                                if (profile.locationCaptured) "Location selected." else "Current-location permission will be requested.",
                                style = MaterialTheme.typography.bodySmall,
                                color = if (profile.locationCaptured) OnDeviceSaferGreen else labelTertiary,
                            )
                        }
                    }

                    // Only custom presets without a required location can be removed, so built-in
                    // and place-based presets stay in the list.
                    if (profile.custom && !profile.needsLocation) {
                        TextButton(onClick = onRemove) { Text("Remove preset") }
                    }
                }
            }
        }
    }
}

@Composable
private fun HourSlider(value: Int, onChange: (Int) -> Unit) {
    // A range of 0 to 23 with 22 intermediate steps gives 24 stops, one per whole hour. Rounding
    // turns any drag value into an integer hour.
    Slider(
        value = value.toFloat(),
        onValueChange = { onChange(it.roundToInt()) },
        valueRange = 0f..23f,
        steps = 22,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun DayMaskSelector(mask: Int, onChange: (Int) -> Unit) {
    Text("Days", style = MaterialTheme.typography.labelSmall, color = labelSecondary)
    // The last selected day cannot be turned off.
    DayOfWeekChips(mask) { next -> if (next != 0) onChange(next) }
}

/* ───── Goal + adaptive taper opt-in ───── */

@Composable
internal fun GoalStepContent(state: CalibrationContextState) {
    Column {
        Text(
            "How much daily screen time are you aiming for? The learning week tunes detection; the taper slowly moves your daily limit toward this goal.",
            style = MaterialTheme.typography.bodySmall,
            color = labelSecondary,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "${state.goalMinutes} min/day",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = Color.White,
        )
        // Each drag value is snapped to the nearest 15-minute step and then clamped. For example,
        // raw 47 gives 47 / 15 ≈ 3.13, which rounds to 3 and becomes 45. Raw 37 rounds to 2,
        // giving 30.
        Slider(
            value = state.goalMinutes.toFloat(),
            onValueChange = { raw ->
                val step = 15
                state.goalMinutes = ((raw / step).roundToInt() * step).coerceIn(30, 300)
            },
            valueRange = 30f..300f,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // The toggle writes straight into the state, and the choice is saved by
        // createCalibrationContextPresets as the adaptive-enabled preference.
        WizardToggle(
            "Gradually reduce toward this",
            "Review once a week; reduce only after a compliant week, otherwise hold steady",
            state.wantAdaptiveTaper,
        ) { state.wantAdaptiveTaper = it }
    }
}

/**
 * Locale.US keeps ASCII digits whatever the device locale. An hour of 7 becomes "07:00".
 */
private fun formatHour(hour: Int): String = String.format(Locale.US, "%02d:00", hour)

/**
 * This must run after the user finishes the wizard. It writes preferences first, then database
 * changes, one step at a time in the caller's coroutine.
 */
internal suspend fun createCalibrationContextPresets(
    context: Context,
    prefs: AppPreferences,
    state: CalibrationContextState,
) {
    // Mark both wizard questions as answered and store the goal settings.
    prefs.setCalibTimeLocationAsked(true)
    prefs.setCalibGoalAsked(true)
    prefs.setAdaptiveGoalMinutes(state.goalMinutes)
    prefs.setAdaptiveEnabled(state.wantAdaptiveTaper)
    // The DAO comes from the app-wide database instance, so every write below goes to the same
    // preset table.
    val dao = AppDatabase.getInstance(context).presetDao()

    // Disable the presets stored under the fixed legacy ids.
    dao.setEnabled(PresetFactory.LEGACY_NIGHT_PRESET_ID, false)
    dao.setEnabled(PresetFactory.LEGACY_HOME_PRESET_ID, false)
    // Ids the user removed are deleted only if a row exists. Unknown ids are skipped without
    // error.
    state.removedIds.forEach { id -> dao.getById(id)?.let { dao.delete(it) } }

    state.profiles.forEach { profile ->
        if (!profile.enabled || !profile.isValid) {
            // Disabled or incomplete presets are switched off.
            dao.setEnabled(profile.id, false)
            // Disabled or invalid profiles keep their stored row, if any, with only the enabled
            // flag cleared. They are never deleted here.
            return@forEach
        }
        val existing = dao.getById(profile.id)
        // An existing preset keeps all its stored settings. Only the trimmed name and enabled flag
        // change, and then the schedule below is applied again.
        val preset = if (existing != null) {
            existing.copy(name = profile.name.trim(), isEnabled = true)
        } else {
            // The calibration default preset gets priority 0, and every other new preset gets 10.
            val priority = if (profile.id == PresetFactory.CALIBRATION_DEFAULT_PRESET_ID) 0 else 10
            // New presets start from the current live preferences, with adaptive block lengths set
            // on top.
            PresetFactory.fromLivePrefs(prefs, profile.id, profile.name.trim(), priority)
                .copy(durationMode = "ADAPTIVE")
        }
        // Place-based profiles store the schedule together with the captured coordinates and
        // radius. Other profiles get the schedule alone, with location matching turned off
        // explicitly.
        val configured = if (profile.needsLocation) {
            PresetFactory.withScheduleAndLocation(
                preset,
                profile.startHour,
                profile.endHour,
                profile.daysMask,
                profile.latitude,
                profile.longitude,
                profile.radiusMeters,
            )
        } else {
            PresetFactory.withSchedule(
                preset,
                profile.startHour,
                profile.endHour,
                profile.daysMask,
            ).copy(locationEnabled = false)
        }
        // Upsert both inserts new profiles and overwrites existing rows with the same id.
        dao.upsert(configured)
    }

}
internal const val CUSTOM_DESCRIPTION = "Your own time, and optionally a place"
/**
 * Bits 1 through 5 are set and bits 0 and 6 are clear, the same bitmask layout used by daysMask.
 */
internal const val WEEKDAYS_MASK = 0b111110
