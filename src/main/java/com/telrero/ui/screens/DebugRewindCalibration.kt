package com.telrero.ui.screens

import com.telrero.data.AppPreferences
import com.telrero.data.ConfigDefaults

internal suspend fun startDebugRewindCalibration(prefs: AppPreferences) {
    // One week and one minute before now
    val weekAgoMinute = System.currentTimeMillis() - ConfigDefaults.CALIBRATION_DURATION_MS - 60_000L
    // The week is 604,800,000 ms, and the extra 60,000 ms puts the start just past it.
    prefs.debugRewindCalibrationStart(weekAgoMinute)
}
