/*
 * Draws the overlay's Compose UI, choosing between the calibration screen and the block screen on
 * the service's isCalibration flag. Both branches read their display values straight from the
 * service and send every user action back to it through lambdas. The constructor supplies the
 * intention-question flag and the allowed and call app options. Only the block branch uses the app
 * options, and only the calibration branch uses the intention question.
 */
package com.telrero.service

import androidx.compose.runtime.Composable
import com.telrero.engine.LearningModel
import com.telrero.ui.screens.BlockAppOption
import com.telrero.ui.screens.BlockScreenContent
import com.telrero.ui.screens.CalibrationScreenContent

class OverlayContent(
    private val service: OverlayService,
    private val showIntentionQuestion: Boolean,
    private val allowedOptions: List<BlockAppOption>,
    private val callOptions: List<BlockAppOption>,
) {
    @Composable
    operator fun invoke() {
        // Calibration takes priority. In the block branch, both the cooldown end and the emergency
        // unlock dismiss the overlay, each under its own reason tag.
        if (service.isCalibration) {
            // Calibration feedback always dismisses the overlay afterward. Its disableModel flag
            // is passed on as disablePreset.
            CalibrationScreenContent(
                reason = service.reason,
                profileName = service.presetName,
                blockDetail = service.blockDetail,
                showIntentionQuestion = showIntentionQuestion,
                onIntentionAnswer = { answer -> service.handleIntentionAnswer(answer) },
                onFeedback = { feedback, disableModel ->
                    service.handleFeedback(feedback = feedback, disablePreset = disableModel, dismissAfter = true)
                },
            )
        } else {
            // totalSeconds truncates, so 90_500 ms becomes 90 s. Tasks mode "OFF" always
            // passes an empty list whatever tasksState holds. Mode "REDUCE" switches on reduce
            // mode.
            BlockScreenContent(
                endsAtMs = service.endsAtState.longValue,
                totalSeconds = (service.originalDurationMs / 1000).toInt(),
                reason = service.reason,
                blockDetail = service.blockDetail,
                silenceEnabled = service.silenceEnabled,
                emergencyUnlockEnabled = service.emergencyUnlockEnabled,
                showUrgentCall = service.showUrgentCall,
                showUrgentCallReset = service.showUrgentCallReset,
                presetName = service.presetName,
                allowedApps = allowedOptions,
                callApps = callOptions,
                tasks = if (service.tasksMode == "OFF") emptyList() else service.tasksState.value,
                tasksReduceBlock = service.tasksMode == "REDUCE",
                taskMessage = service.taskMessageState.value,
                onUrgentCall = { packageName, forceReset ->
                    service.startUrgentCall(packageName, forceReset)
                },
                onOpenAllowedApp = { packageName ->
                    service.openAllowedApp(packageName)
                },
                onTaskDone = { taskId ->
                    service.completeTask(taskId)
                },
                onCooldownComplete = { service.dismiss("natural-end") },
                onEmergencyUnlock = { service.dismiss("emergency-unlock") },
                onTimingFeedback = if (LearningModel.LEARNABLE_REASONS.contains(service.reason)) {
                    { feedback -> service.handleFeedback(feedback = feedback, disablePreset = false, dismissAfter = false) }
                } else {
                    // Only reasons listed in LearningModel.LEARNABLE_REASONS get a timing-feedback
                    // callback. That callback keeps the overlay open and never disables the
                    // preset, unlike calibration feedback.
                    null
                },
                showLocationCheck = service.showLocationCheck,
                onLocationCheck = { service.requestBlockLocationRecheck() },
            )
        }
    }
}
