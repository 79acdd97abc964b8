package com.telrero.service

import android.content.Context
import android.content.Intent
import android.util.Log
import com.telrero.data.AppPreferences
import com.telrero.data.PresetFactory
import com.telrero.data.PresetMapper
import com.telrero.data.db.AppDatabase
import com.telrero.engine.AdaptiveLimitManager
import kotlinx.coroutines.flow.first

/**
 * Finalizes a completed calibration: stores a named "Calibrated" preset
 * (copied from the calibration context preset, or built from the live prefs
 * when that preset is missing), syncs the live prefs back into the previously
 * active preset, deactivates the calibration context preset, switches to the
 * new preset, resets calibration state and refreshes the monitor service.
 */
object CalibrationFinalizer {

    /**
     * Builds or updates the "calibrated-preset", switches activation to it,
     * and tears down calibration state.
     */
    @Suppress("LongMethod")
    suspend fun finalize(context: Context, prefs: AppPreferences) {
        val dao = AppDatabase.getInstance(context).presetDao()

        val currentPreset = dao.getById(PresetFactory.CALIBRATION_DEFAULT_PRESET_ID)
        val calibratedPreset = if (currentPreset != null) {
            // The copy's id is no calibration-context id, so the result behaves as an ordinary
            // enabled preset.
            currentPreset.copy(
                id = "calibrated-preset",
                name = "Calibrated",
                isEnabled = true,
            )
        } else {
            PresetFactory.fromLivePrefs(
                prefs = prefs,
                id = "calibrated-preset",
                name = "Calibrated",
            )
        }
        // The fixed id means an earlier calibrated preset is replaced, not duplicated.
        dao.upsert(calibratedPreset)

        // Save the live prefs back into the previously active preset before switching.
        val oldActivePresetId = prefs.activePresetId.first()
        // Skipping when the old preset is the calibrated one keeps the sync from overwriting the
        // values just copied into it.
        if (oldActivePresetId != null && oldActivePresetId != calibratedPreset.id) {
            val oldPreset = dao.getById(oldActivePresetId)
            if (oldPreset != null) {
                dao.upsert(PresetMapper.syncPrefsToPreset(oldPreset, prefs))
            }
        }

        // Deactivate the calibration context preset.
        dao.setEnabled(PresetFactory.CALIBRATION_DEFAULT_PRESET_ID, false)

        prefs.setActivePreset(calibratedPreset.id, calibratedPreset.name, "Calibration finished")
        prefs.stopCalibration()

        // A zero goal skips the baseline even when adaptive limits are on.
        if (prefs.adaptiveEnabledSync && prefs.getAdaptiveGoalMinutesSync() > 0) {
            val manager = AdaptiveLimitManager(context, prefs)
            manager.initializeBaseline(System.currentTimeMillis())
        }

        try {
            val intent = Intent(context, MonitorService::class.java).apply {
                action = MonitorService.ACTION_REFRESH_PRESETS
            }
            // Prefs and presets are already saved, so a failed start leaves finalization complete.
            context.startService(intent)
        } catch (_: Exception) {
            // Refresh is best-effort.
        }

        Log.i("TelreRo", "CALIBRATION_FINALIZED preset=${calibratedPreset.id}")
    }
}
