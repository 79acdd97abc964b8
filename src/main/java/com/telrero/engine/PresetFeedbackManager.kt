/*
 * Stores each calibration answer for a preset and, after matching timing complaints pile up,
 * shifts that preset's thresholds. record first writes a NORMAL feedback row, then stops for any
 * answer other than TOO_SOON or TOO_LATE. For those it reads the latest three rows for the preset
 * and reason, gets a shifted preset from PresetThresholdAdjuster, saves it, copies it into
 * preferences if it is active, and writes an ADJUSTED row.
 */
package com.telrero.engine

import android.content.Context
import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.PresetMapper
import com.telrero.data.db.AppDatabase
import com.telrero.data.db.CalibrationFeedback
import kotlinx.coroutines.flow.first

/**
 * Records calibration feedback for a preset and, after three matching "too soon" / "too late" answers,
 * adjusts the preset's thresholds.
 */
class PresetFeedbackManager(
    context: Context,
    private val prefs: AppPreferences,
    private val logger: DiagnosticsLogger,
) {
    private val db = AppDatabase.getInstance(context.applicationContext)

    /**
     * A null or blank presetId is logged and dropped before any database write.
     */
    suspend fun record(presetId: String?, reason: String, feedback: String) {
        if (presetId.isNullOrBlank()) {
            logger.log("PRESET_FEEDBACK ignored: no active preset reason=$reason feedback=$feedback")
            return
        }

        val dao = db.calibrationFeedbackDao()
        dao.insert(
            CalibrationFeedback(
                triggerReason = reason,
                feedback = feedback,
                source = "NORMAL",
                presetId = presetId,
            ),
        )

        if (feedback !in setOf("TOO_SOON", "TOO_LATE")) {
            logger.log("PRESET_FEEDBACK recorded preset=$presetId reason=$reason feedback=$feedback")
            return
        }

        val recent = dao.getRecentNormalFeedback(presetId, reason, 3)
        // Example: three TOO_SOON rows with no ADJUSTED source trigger an adjustment; two rows, or
        // one TOO_LATE among them, only log the pending count.
        val shouldAdjust = recent.size == 3 &&
            recent.none { it.source == "ADJUSTED" } &&
            recent.all { it.feedback == feedback }
        if (!shouldAdjust) {
            logger.log(
                "PRESET_FEEDBACK pending preset=$presetId reason=$reason feedback=$feedback " +
                    "count=${recent.count { it.feedback == feedback }}",
            )
            return
        }

        val presetDao = db.presetDao()
        // A preset missing from the database ends the call with no ADJUSTED row and no log.
        val currentPreset = presetDao.getById(presetId) ?: return
        val direction = if (feedback == "TOO_SOON") 1 else -1
        val updatedPreset = PresetThresholdAdjuster.adjustPreset(currentPreset, reason, direction)
        // Only a changed preset is saved, and preferences follow only while it is still the active
        // one.
        if (updatedPreset != currentPreset) {
            presetDao.upsert(updatedPreset)
            if (prefs.activePresetId.first() == presetId) {
                PresetMapper.applyToPrefs(updatedPreset, prefs)
            }
        }

        // This ADJUSTED row is written even when the adjuster returned the preset unchanged.
        dao.insert(
            CalibrationFeedback(
                triggerReason = reason,
                feedback = feedback,
                source = "ADJUSTED",
                presetId = presetId,
            ),
        )
        logger.log(
            "PRESET_FEEDBACK adjusted preset=$presetId reason=$reason direction=$direction",
        )
    }
}
