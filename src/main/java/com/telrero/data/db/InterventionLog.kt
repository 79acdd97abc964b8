package com.telrero.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Una intervención persistida: un bloqueo o aviso mostrado sobre una app,
 * junto con el feedback del usuario, la intención declarada y el resultado
 * comportamental posterior.
 *
 * kind: uno de los KIND_*.
 * outcome: uno de los OUTCOME_*; UNKNOWN mientras no haya resultado.
 */
@Entity(tableName = "intervention_log")
data class InterventionLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val startedAtMs: Long,
    val endedAtMs: Long = 0, // 0 = intervención aún sin cerrar
    val presetId: String? = null,
    val reason: String,
    val kind: String,
    val packageName: String? = null,
    val observedValue: Double = 0.0,
    val thresholdValue: Double = 0.0,
    val cooldownSeconds: Int = 0,
    val feedback: String? = null,         // null = sin feedback
    val feedbackWeight: Float = 1.0f,
    val intent: String? = null,           // uno de los INTENT_* o null
    val outcome: String = OUTCOME_UNKNOWN,
    val returnedAfterMs: Long? = null,
    val contextJson: String? = null       // contexto del momento serializado en JSON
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
        // — outcome comportamental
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
