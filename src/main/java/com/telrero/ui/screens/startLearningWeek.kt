package com.telrero.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.telrero.data.AppPreferences
import com.telrero.service.MonitorService

/**
 * Preferences are written before the service is started, so they are in place when it runs.
 */
suspend fun startLearningWeek(prefs: AppPreferences, context: Context) {
    prefs.startCalibration()
    // Starting learning week also turns monitoring on and lifts any active pause.
    prefs.setMonitoringEnabled(true)
    prefs.clearMonitoringPause()
    // A failed start is swallowed, so the preferences stay set and the toast still shows.
    try {
        context.startForegroundService(
            Intent(context, MonitorService::class.java).apply { action = MonitorService.ACTION_START }
        )
    } catch (e: Exception) {
        // Failure to start the service is ignored.
    }
    Toast.makeText(context, "Learning week started — 7-day learning mode active", Toast.LENGTH_LONG).show()
}
