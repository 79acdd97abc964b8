package com.telrero.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored intervention: a block or warning shown over an app,
 * with the user's feedback, the stated intent and the behavioural
 * outcome that followed.
 *
 * kind: one of the KIND_*.
 * outcome: one of the OUTCOME_*; UNKNOWN while there is no outcome yet.
 */
@Entity(tableName = "intervention_log")
data class InterventionLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val startedAtMs: Long,
    val endedAtMs: Long = 0, // 0 = intervention not closed yet
    val presetId: String? = null,
    val reason: String,
    val kind: String,
    val packageName: String? = null,
    val observedValue: Double = 0.0,
    val thresholdValue: Double = 0.0,
    val cooldownSeconds: Int = 0,
    val feedback: String? = null,         // null = no feedback
    val feedbackWeight: Float = 1.0f,
    val intent: String? = null,           // one of the INTENT_* or null
    val outcome: String = OUTCOME_UNKNOWN,
    val returnedAfterMs: Long? = null,
    val contextJson: String? = null       // the moment's context serialized as JSON
) {
    /**
     * These strings are stored verbatim in the kind, outcome and intent columns and matched by the
     * DAO queries, so renaming one orphans existing rows.
     */
    companion object {
        // — kind
        const val KIND_BLOCK = "BLOCK"
        /**
         * getLearningVotes reads rows of any kind that carry feedback, and MANUAL_FLAG and MISSED
         * rows with or without it.
         */
        const val KIND_LEARNING = "LEARNING"
        const val KIND_ALLOW_LIST = "ALLOW_LIST"
        const val KIND_MISSED = "MISSED"
        const val KIND_MANUAL_FLAG = "MANUAL_FLAG"
        // — behavioural outcome
        const val OUTCOME_UNKNOWN = "UNKNOWN"
        /**
         * outcome is written with returnedAfterMs and endedAtMs in one updateOutcome call.
         */
        const val OUTCOME_LEFT = "LEFT"
        const val OUTCOME_RETURNED_FAST = "RETURNED_FAST"
        // — intent tag
        const val INTENT_KILLING_TIME = "KILLING_TIME"
        const val INTENT_SPECIFIC_TASK = "SPECIFIC_TASK"
        const val INTENT_OPENED_AUTOMATICALLY = "OPENED_AUTOMATICALLY"
        const val INTENT_NOT_SURE = "NOT_SURE"
    }
}
