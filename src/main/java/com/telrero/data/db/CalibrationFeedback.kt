package com.telrero.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Records user feedback on a decision.
 */
@Entity(tableName = "calibration_feedback")
data class CalibrationFeedback(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** What triggered the decision */
    val triggerReason: String,
    /** User's feedback */
    val feedback: String,
    /** Whether user also disabled the rule */
    val disableRequested: Boolean = false,
    /** Timestamp of the decision */
    val timestamp: Long = System.currentTimeMillis(),
    /** Preset that was active when the decision was made */
    val presetId: String? = null,
    /** Source of the feedback, "CALIBRATION" by default */
    val source: String = "CALIBRATION",
    /** Grouping id for calibration runs; 0 means not part of calibration. */
    val calibrationStartedAtMs: Long = 0L
)
