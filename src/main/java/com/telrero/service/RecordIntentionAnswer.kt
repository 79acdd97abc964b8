package com.telrero.service

import com.telrero.data.AppPreferences
import com.telrero.data.db.AppDatabase
import java.time.LocalDate
import java.time.format.DateTimeFormatter

private suspend fun OverlayService.recordIntentionAnswer(id: Long, answer: String) {
    try {
        // Ids of zero or below skip the log update but still mark today as asked.
        if (id > 0L) {
            val dao = AppDatabase.getInstance(applicationContext).interventionLogDao()
            // The id is matched against startedAt, not the row id.
            val existing = dao.getByStartedAt(id)
            if (existing != null) {
                // Only the intent changes; the existing feedback and weight are written back
                // unchanged.
                dao.updateFeedbackAndIntent(
                    existing.id,
                    existing.feedback,
                    answer,
                    existing.feedbackWeight
                )
            }
        }
        val prefs = AppPreferences(applicationContext)
        val today = LocalDate.now()
        prefs.setIntentionAskedDate(today.format(DateTimeFormatter.ISO_LOCAL_DATE))
        logger.log("INTENTION_ANSWERED intent=$answer")
    } catch (e: Exception) {
        // Failures are only logged; the asked date may stay unset.
        logger.log("INTENTION_ERROR ${e.javaClass.simpleName}: ${e.message}")
    }
}
