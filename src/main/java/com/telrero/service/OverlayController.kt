package com.telrero.service

import android.content.ComponentName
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
        withMapVerify: Boolean = false,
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
            .putExtra("cooldown_seconds", seconds)
            .putExtra("block_id", id)
            .putExtra("reason", reason.name)
            .putExtra("saved_volume", savedVolume)
            .putExtra("saved_interruption_filter", savedInterruptionFilter)
            .putExtra("silence_enabled", silenceDuringBlock)
            .putExtra("full_airplane_mode", airplaneDuringBlock)
            .putExtra("emergency_unlock_enabled", emergencyUnlock)
            .putExtra("show_urgent_call", showUrgentCall)
            .putExtra("show_urgent_call_reset", showUrgentCallReset)
            .putExtra("is_calibration", isCalibration)
            .putExtra("pause_media_on_block", hadMediaActive)
            .putExtra("end_at_ms", endsAtMs)
            .putExtra("block_detail", detail)
            .putExtra("preset_id", sourcePresetId)
            .putExtra("preset_name", sourcePresetName)
            .putExtra("show_location_check", withMapVerify)
            .putExtra("allowed_apps", allowedDuringBlock.toTypedArray())
            .putExtra("tasks_mode", tasksMode)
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
                overlayIntent().setAction("com.telrero.OVERLAY_DISMISS").putExtra("dismiss_reason", reason)
            )
        } catch (e: Exception) {
            logger.log("OVERLAY_DISMISS failed ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    // OverlayService joins the build with the block screen (Step 5); until then it is named here.
    private fun overlayIntent() = Intent().setComponent(ComponentName(context, "com.telrero.service.OverlayService"))
}
