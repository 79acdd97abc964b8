/*
 * Turns the wizard's five trigger checkboxes into stored settings. Checked triggers become
 * calibration targets, and each trigger's disabled flag is the inverse of its checkbox. Context
 * presets are then created, the same on/off choices are pushed onto learning profiles, and
 * calibration is reset to restart.
 */
package com.telrero.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telrero.data.AppPreferences
import com.telrero.data.PresetMapper

suspend fun applyCalibrationWizard(
    context: Context,
    prefs: AppPreferences,
    contextState: CalibrationContextState,
    calSwitch: MutableState<Boolean>,
    calReopen: MutableState<Boolean>,
    calSession: MutableState<Boolean>,
    calScroll: MutableState<Boolean>,
    calCombined: MutableState<Boolean>,
) {
    // For example, if only switching and scroll are checked, the targets are those two and the
    // other three triggers are disabled.
    val targets = mutableSetOf<String>()
    if (calSwitch.value) targets.add("RAPID_APP_SWITCHING")
    if (calReopen.value) targets.add("REOPEN_LOOP")
    if (calSession.value) targets.add("LONG_SESSION")
    if (calScroll.value) targets.add("SCROLL_RATE")
    if (calCombined.value) targets.add("COMBINED")

    prefs.setCalibrationTargets(targets)
    // Negating each checkbox keeps the enabled triggers equal to the target set.
    prefs.setTriggerDisabled("RAPID_APP_SWITCHING", !calSwitch.value)
    prefs.setTriggerDisabled("REOPEN_LOOP", !calReopen.value)
    prefs.setTriggerDisabled("LONG_SESSION", !calSession.value)
    prefs.setTriggerDisabled("SCROLL_RATE", !calScroll.value)
    prefs.setTriggerDisabled("COMBINED", !calCombined.value)

    // Runs before the profile update, so presets made here also get the chosen flags.
    createCalibrationContextPresets(context, prefs, contextState)
    // Context presets kept from an earlier week keep their own flags: these follow the choices.
    PresetMapper.setTriggersOnLearningProfiles(
        context,
        mapOf(
            "RAPID_APP_SWITCHING" to calSwitch.value,
            "REOPEN_LOOP" to calReopen.value,
            "LONG_SESSION" to calSession.value,
            "SCROLL_RATE" to calScroll.value,
            "COMBINED" to calCombined.value,
        ),
    )
    // Runs last, once targets, flags and presets are all written.
    prefs.resetCalibrationForRestart()
}
