package com.telrero.engine

import com.telrero.data.db.InterventionLog

/**
 * Learning Week calibration: weights user feedback on interventions.
 */
object LearningWeekLearner {
    const val FEEDBACK_TOO_SOON = "TOO_SOON"
    const val FEEDBACK_JUST_RIGHT = "JUST_RIGHT"
    const val FEEDBACK_TOO_LATE = "TOO_LATE"

    /** "Returned within two minutes" window for TOO_SOON feedback. */
    const val FAST_RETURN_WINDOW_MS = 120_000L

    /**
     * Multiplicative weight for a "too soon" feedback: halved when the user returned
     * fast, and halved again when the app was opened automatically. Other feedback
     * keeps full weight.
     */
    fun feedbackWeight(log: InterventionLog): Float {
        // The result is 1, 0.5 or 0.25, and only TOO_SOON feedback is ever reduced.
        var weight = 1f
        if (log.feedback == FEEDBACK_TOO_SOON) {
            if (log.outcome == "RETURNED_FAST" &&
                (log.returnedAfterMs ?: Long.MAX_VALUE) <= FAST_RETURN_WINDOW_MS
            ) {
                weight *= 0.5f
            }
            if (log.intent == "OPENED_AUTOMATICALLY") {
                weight *= 0.5f
            }
        }
        return weight
    }
}
