package com.telrero.engine

import android.content.Context
import android.content.Intent
import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.PresetSchedule
import com.telrero.data.db.AppDatabase
import com.telrero.service.LearningCoordinator
import com.telrero.service.MonitorService

object MissedTriggerReporter {
    const val REASON_SCHEDULE_START = "SCHEDULE_START"

    /** Returns true when any action was taken. */
    suspend fun report(context: Context, prefs: AppPreferences, reason: String): Boolean {
        val activeId = prefs.getActivePresetIdSync() ?: return false
        val logger = DiagnosticsLogger(context.applicationContext)

        if (reason == REASON_SCHEDULE_START) {
            val dao = AppDatabase.getInstance(context).presetDao()
            val preset = dao.getById(activeId) ?: return false
            if (!preset.scheduleEnabled || !PresetSchedule.hasValidRange(preset)) return false
            val start = PresetSchedule.startMinute(preset)
            val end = PresetSchedule.endMinute(preset)
            // Move the schedule start one hour earlier, wrapping around midnight.
            val newStart = (start - 60 + PresetSchedule.MINUTES_PER_DAY) % PresetSchedule.MINUTES_PER_DAY
            // Kotlin's % keeps the sign, so adding a whole day keeps the value non-negative, for
            // example 30 becomes 1410. A start equal to end would make an empty range, so the
            // preset is left untouched.
            if (newStart == end) return false
            val shifted = PresetSchedule.withRange(preset, newStart, end)
            dao.upsert(shifted)
            logger.decision(
                "MISSED_TRIGGER_SCHEDULE_SHIFT",
                mapOf("preset" to activeId, "newStart" to PresetSchedule.format(newStart)),
            )
            try {
                val intent = Intent(context, MonitorService::class.java).apply {
                    action = MonitorService.ACTION_REFRESH_PRESETS
                }
                // The shifted preset is already saved, so a failed refresh still returns true.
                context.startService(intent)
            } catch (_: Exception) {
                // Refreshing the running service is best effort.
            }
            return true
        }

        // Every other reason is handed off here and counts as an action taken.
        LearningCoordinator.onMissedTrigger(context, prefs, logger, activeId, reason)
        return true
    }
}
