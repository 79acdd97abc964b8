package com.telrero.ui.screens

import com.telrero.data.AppPreferences

internal suspend fun startDebugRewindCalibration(prefs: AppPreferences) {
    // One week and one minute before now
    val weekAgoMinute = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L) - 60_000L
    // The week is 604,800,000 ms, and the extra 60,000 ms puts the start just past it.
    prefs.debugRewindCalibrationStart(weekAgoMinute)
}
