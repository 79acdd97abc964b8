package com.telrero.service

import com.telrero.data.AppPreferences

private suspend fun OverlayService.recordFeedback(
    id: Long,
    preset: String,
    why: String,
    feedback: String,
    disable: Boolean
) {
    // A new AppPreferences is built per call; all the work happens in LearningCoordinator.
    LearningCoordinator.onFeedback(
        applicationContext,
        AppPreferences(applicationContext),
        logger,
        id,
        preset,
        why,
        feedback,
        disable
    )
}
