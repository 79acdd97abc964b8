package com.telrero.service

import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.telrero.data.DiagnosticsLogger
import com.telrero.engine.TriggerReason

/**
 * MonitorService's side of the block overlay: starts OverlayService with the block's extras,
 * asks it to dismiss, and tracks which block it was last shown for.
 */
class OverlayController(
    private val context: Context,
    private val logger: DiagnosticsLogger,
) {
    /** The block the overlay was last started for; 0 once it ended or was dismissed. */
    @Volatile private var shownBlockId = 0L

    /** Returns false when the overlay cannot be drawn or its service does not start. */
    fun show(
        id: Long,
        seconds: Int,
        reason: TriggerReason,
        savedVolume: Int,
        savedInterruptionFilter: Int,
        silenceDuringBlock: Boolean,
        airplaneDuringBlock: Boolean,
        emergencyUnlock: Boolean,
        showUrgentCall: Boolean,
        showUrgentCallReset: Boolean,
        isCalibration: Boolean,
        hadMediaActive: Boolean = false,
        detail: String,
        sourcePresetId: String?,
        sourcePresetName: String?,
        showLocationCheck: Boolean = false,
        endsAtMs: Long,
        allowedDuringBlock: Set<String> = emptySet(),
        tasksMode: String = "OFF",
        escalationLevel: Int = 0,
    ): Boolean {
        if (!Settings.canDrawOverlays(context)) {
            logger.log("OVERLAY_SHOW refused no-overlay-permission blockId=$id")
            return false
        }
        val intent = overlayIntent()
            .putExtra(OverlayService.EXTRA_COOLDOWN_SECONDS, seconds)
            .putExtra(OverlayService.EXTRA_BLOCK_ID, id)
            .putExtra(OverlayService.EXTRA_REASON, reason.name)
            .putExtra(OverlayService.EXTRA_SAVED_VOLUME, savedVolume)
            .putExtra(OverlayService.EXTRA_SAVED_INTERRUPTION_FILTER, savedInterruptionFilter)
            .putExtra(OverlayService.EXTRA_SILENCE_ENABLED, silenceDuringBlock)
            .putExtra(OverlayService.EXTRA_FULL_AIRPLANE_MODE, airplaneDuringBlock)
            .putExtra(OverlayService.EXTRA_EMERGENCY_UNLOCK_ENABLED, emergencyUnlock)
            .putExtra(OverlayService.EXTRA_SHOW_URGENT_CALL, showUrgentCall)
            .putExtra(OverlayService.EXTRA_SHOW_URGENT_CALL_RESET, showUrgentCallReset)
            .putExtra(OverlayService.EXTRA_IS_CALIBRATION, isCalibration)
            .putExtra(OverlayService.EXTRA_PAUSE_MEDIA_ON_BLOCK, hadMediaActive)
            .putExtra(OverlayService.EXTRA_END_AT_MS, endsAtMs)
            .putExtra(OverlayService.EXTRA_BLOCK_DETAIL, detail)
            .putExtra(OverlayService.EXTRA_PRESET_ID, sourcePresetId)
            .putExtra(OverlayService.EXTRA_PRESET_NAME, sourcePresetName)
            .putExtra(OverlayService.EXTRA_SHOW_LOCATION_CHECK, showLocationCheck)
            .putExtra(OverlayService.EXTRA_ALLOWED_APPS, allowedDuringBlock.toTypedArray())
            .putExtra(OverlayService.EXTRA_TASKS_MODE, tasksMode)
        return try {
            // OverlayService calls startForeground on every start that shows a block.
            if (context.startForegroundService(intent) == null) return false
            shownBlockId = id
            logger.log("OVERLAY_SHOW blockId=$id reason=${reason.name} seconds=$seconds level=$escalationLevel")
            true
        } catch (e: Exception) {
            logger.log("OVERLAY_SHOW failed ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    /** OverlayService reported the end of the block itself. */
    fun markEnded() {
        shownBlockId = 0L
    }

    fun dismiss(reason: String) {
        logger.log("OVERLAY_DISMISS reason=$reason blockId=$shownBlockId")
        shownBlockId = 0L
        try {
            // OverlayService handles a dismiss without going to the foreground, so this is a plain start.
            context.startService(
                overlayIntent().setAction(OverlayService.ACTION_DISMISS).putExtra(OverlayService.EXTRA_DISMISS_REASON, reason)
            )
        } catch (e: Exception) {
            logger.log("OVERLAY_DISMISS failed ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun overlayIntent() = Intent(context, OverlayService::class.java)
}
