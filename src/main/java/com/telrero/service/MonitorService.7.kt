package com.telrero.service

import android.app.Service
import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.MonitoringConfig
import com.telrero.data.MonitoringGlobals
import com.telrero.detection.AppSwitchDetector
import com.telrero.detection.ReopenDetector
import com.telrero.detection.ScreenOnBehavior
import com.telrero.detection.SessionBehavior
import com.telrero.engine.BlockDurationPolicy
import com.telrero.engine.TriggerGate
import kotlinx.coroutines.channels.Channel

class MonitorService : Service() {

    private lateinit var prefs: AppPreferences
    private lateinit var logger: DiagnosticsLogger
    private lateinit var notifier: MonitorNotifier
    internal lateinit var triggerGate: TriggerGate
    internal lateinit var screenOnBehavior: ScreenOnBehavior
    private lateinit var overlayController: OverlayController

    private lateinit var consequenceCoordinator: ConsequenceCoordinator
    private var lastWatchSig: String? = null
    private var postPopupEventFloorMs = 0L
    @Volatile private var lastEvaluatedApp: String? = null
    @Volatile private var activeBlock: ActiveBlock? = null
    private var lastBlockEndedAtMs = 0L
    private var pendingOutcomeLogId = 0L
    private var pendingOutcomeApp: String? = null
    private var pendingOutcomeEndAtMs = 0L
    private var pendingOutcomePresetId: String? = null
    @Volatile private var escalationState = BlockDurationPolicy.EscalationState(level = 0, lastEndedAtMs = 0L)

    /**
     * Conflated, so several wake signals sent before the receiver runs collapse into one.
     */
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    internal val switchDetector = AppSwitchDetector()
    internal val reopenDetector = ReopenDetector()
    internal val sessionBehavior = SessionBehavior()
    @Volatile internal var globals: MonitoringGlobals = MonitoringGlobals()

    private fun resetDetectionStateAfterTrigger(endsAtMs: Long, cfg: MonitoringConfig, triggerApp: String) {
        postPopupEventFloorMs = endsAtMs
        sessionBehavior.resetAfterPopup(
            endsAtMs,
            cfg.keepCountersAfterPopup,
            triggerApp,
            cfg.sessionThresholdMinutes
        )
        scrollBehavior.resetAfterPopup(endsAtMs)
        screenOnBehavior.resetStreakAfterPopup(endsAtMs)
        reopenDetector.clear()
        if (!cfg.keepCountersAfterPopup) {
            switchDetector.clear()
        }
        lastWatchSig = null
        resetToastState()
    }

    private suspend fun onBlockEnded(blockId: Long, reason: String, now: Long) {
        val block = activeBlock
        // A blockId of 0 matches any block, and with no tracked block the overlay is still marked
        // ended so it cannot stay stuck.
        if ((block == null) || (blockId == 0L) || (blockId == block.blockId)) {
            overlayController.markEnded()
        }
        // A report for a different nonzero blockId leaves the current block running, so a late
        // report from an earlier block cannot end a newer one.
        if ((block == null) || ((blockId != 0L) && (blockId != block.blockId))) {
            // With no tracked block, the gate may still be blocking; ending it here keeps it from
            // blocking with nothing left to end it.
            if ((block == null) && triggerGate.isBlocking(now)) {
                triggerGate.endBlock(now)
            }
            if (block == null) {
                postPopupEventFloorMs = now
            }
            logger.decision("BLOCK_END_UNTRACKED", mapOf("blockId" to blockId, "endReason" to reason))
            wake.trySend(Unit)
            return
        }
        activeBlock = null
        triggerGate.endBlock(now)
        lastBlockEndedAtMs = now
        postPopupEventFloorMs = now
        scrollBehavior.resetAfterPopup(now)
        sessionBehavior.realignAfterBlock(now, lastEvaluatedApp)
        reopenDetector.clear()
        switchDetector.clear()
        // Whole minutes, rounded down: 150 s refunds 2, and under 60 s refunds nothing and skips
        // the forced persist.
        val elapsedMin = ((now - block.startedAtMs) / 60_000L).toInt()
        if (elapsedMin > 0) {
            screenOnBehavior.refundBlockMinutes(elapsedMin)
            persistScreenOn(force = true)
        }
        screenOnBehavior.restartStreakFrom(now)
        resetToastState()
        // Learning popups leave the escalation timestamp, the stored block end and the consequence
        // restore untouched.
        if (!block.learning) {
            val esc = escalationState
            escalationState = esc.copy(lastEndedAtMs = now)
            prefs.recordBlockEnded(now)
            consequenceCoordinator.restore(globals.silenceDuringBlock)
        }
        pendingOutcomeLogId = block.logId
        pendingOutcomeApp = block.app
        pendingOutcomeEndAtMs = now
        pendingOutcomePresetId = block.presetId
        logger.decision(
            if (block.learning) "LEARNING_POPUP_ENDED" else "BLOCK_ENDED",
            mapOf(
                "blockId" to block.blockId,
                "endReason" to reason,
                "preset" to block.presetName,
                "reason" to block.reason,
                "plannedSeconds" to block.durationSeconds,
                "actualSeconds" to ((now - block.startedAtMs) / 1_000L),
                "escalationLevel" to escalationState.level
            )
        )
        notifier.update(currentNotificationText(now))
        wake.trySend(Unit)
    }

    private fun onBlockUpdated(blockId: Long, endsAtMs: Long) {
        val block = activeBlock ?: return
        // Updates for another block or with a non-positive end time are ignored.
        if (block.blockId != blockId || endsAtMs <= 0L) return
        block.endsAtMs = endsAtMs
        triggerGate.moveBlockEnd(endsAtMs)
        logger.decision("BLOCK_UPDATED", mapOf("blockId" to blockId, "endsAt" to fmtTime(endsAtMs)))
        notifier.update(currentNotificationText(System.currentTimeMillis()))
    }

    private suspend fun reconcileBlockExpiry(now: Long) {
        val block = activeBlock ?: return
        // Allows 20 s past the planned end for the overlay to report before the block is ended
        // here.
        if (now > block.endsAtMs + 20_000L) {
            onBlockEnded(block.blockId, "expired-without-overlay-report", now)
        }
    }

    private suspend fun dismissActiveBlock(reason: String, now: Long) {
        val block = activeBlock
        if (block == null && !triggerGate.isBlocking(now)) return
        overlayController.dismiss(reason)
        block?.let { onBlockEnded(it.blockId, reason, now) }
        // Runs after onBlockEnded, and also when only the gate was blocking with no tracked block.
        triggerGate.release()
    }

}
