/*
 * Room DAO for the calibration_feedback table that inserts feedback rows, counts them and reads
 * them back newest first. Calibration queries match source 'CALIBRATION' and one
 * calibrationStartedAtMs run, while getRecentNormalFeedback reads only 'NORMAL' rows. getAll
 * streams the whole table as a Flow.
 */
package com.telrero.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CalibrationFeedbackDao {
    @Insert
    suspend fun insert(feedback: CalibrationFeedback)

    /**
     * Counts across every source, preset and run for this reason.
     */
    @Query("SELECT COUNT(*) FROM calibration_feedback WHERE triggerReason = :reason")
    suspend fun countByReason(reason: String): Int

    @Query("SELECT COUNT(*) FROM calibration_feedback WHERE triggerReason = :reason AND feedback = :feedback")
    suspend fun countByReasonAndFeedback(reason: String, feedback: String): Int

    /**
     * Counts one preset's answers within a single calibration run; rows with a null presetId never
     * match, since SQL equality with NULL is not true.
     */
    @Query(
        "SELECT COUNT(*) FROM calibration_feedback " +
            "WHERE presetId = :presetId AND triggerReason = :reason AND feedback = :feedback " +
            "AND calibrationStartedAtMs = :calibrationStartedAtMs AND source = 'CALIBRATION'"
    )
    suspend fun countCalibrationFeedback(
        presetId: String,
        reason: String,
        feedback: String,
        calibrationStartedAtMs: Long
    ): Int

    /**
     * DISTINCT returns each preset once, however many rows it has in the run; no order is given.
     */
    @Query(
        "SELECT DISTINCT presetId FROM calibration_feedback " +
            "WHERE calibrationStartedAtMs = :calibrationStartedAtMs " +
            "AND source = 'CALIBRATION' AND presetId IS NOT NULL"
    )
    suspend fun getCalibrationPresetIds(calibrationStartedAtMs: Long): List<String>

    /** Recent normal-mode feedback for a preset and trigger reason. */
    @Query(
        "SELECT * FROM calibration_feedback " +
            "WHERE presetId = :presetId AND source = 'NORMAL' " +
            "AND triggerReason = :reason " +
            "ORDER BY timestamp DESC LIMIT :limit"
    )
    suspend fun getRecentNormalFeedback(presetId: String, reason: String, limit: Int): List<CalibrationFeedback>

    @Query("SELECT * FROM calibration_feedback ORDER BY timestamp DESC")
    fun getAll(): Flow<List<CalibrationFeedback>>

    /** Get the most recent feedback for a given trigger reason. */
    @Query("SELECT * FROM calibration_feedback WHERE triggerReason = :reason ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLatestForReason(reason: String): CalibrationFeedback?
}
