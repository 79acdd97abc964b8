package com.telrero.ui.screens

import android.content.Context
import android.content.Intent
import com.telrero.service.MonitorService

/**
 * Asks the running monitor to reload its presets and settings. A plain start: the monitor is
 * already in the foreground when it runs, and nothing is started when monitoring is off.
 */
fun refreshMonitor(context: Context) {
    try {
        context.startService(Intent(context, MonitorService::class.java).setAction(MonitorService.ACTION_REFRESH_PRESETS))
    } catch (_: Exception) {
        // The monitor is not running and may not be started from here; it loads the presets when
        // it starts.
    }
}
