package com.telrero.service

import android.app.Service
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.MonitoringConfig
import com.telrero.data.MonitoringGlobals
import com.telrero.data.db.InterventionLog
import com.telrero.data.db.InterventionLogDao
import com.telrero.engine.BlockDurationPolicy
import com.telrero.engine.LearningModel
import com.telrero.engine.PresetResolver
import com.telrero.engine.SignalSnapshot
import com.telrero.engine.TriggerGate
import com.telrero.engine.TriggerReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class MonitorService : Service() {

    companion object {
        // Minimum gap between learning popups, overall and per trigger reason.
        const val LEARNING_INTERVAL_MS = 60_000L
        const val LEARNING_REASON_INTERVAL_MS = 180_000L
    }

    // ═══ STATE (service lifecycle) ═══

    private lateinit var notifier: MonitorNotifier
    private lateinit var logger: DiagnosticsLogger
    private lateinit var prefs: AppPreferences
    @Volatile
    lateinit var globals: MonitoringGlobals
    @Volatile private var activeBlock: ActiveBlock? = null
    // Current preset resolution; its human-readable reason is reported with each trigger.
    @Volatile private var activeResolution: PresetResolver.Resolution? = null
    // The escalation model and its state live here; the pure policy (BlockDurationPolicy) only
    // computes. Used only for regular blocks.
    @Volatile private var escalationState: BlockDurationPolicy.EscalationState? = null
    /**
     * 0 means no learning popup has been shown in this service instance.
     */
    private var lastLearningPopupAtMs: Long = 0L
    private val lastLearningPopupByReason = mutableMapOf<TriggerReason, Long>()
    private lateinit var interventionLogDao: InterventionLogDao
    private lateinit var consequenceCoordinator: ConsequenceCoordinator
    private lateinit var overlayController: OverlayController
    lateinit var triggerGate: TriggerGate
    /**
     * A single-threaded dispatcher runs launched work one task at a time, in launch order, so each
     * trigger's persistence finishes before the next trigger's starts. SupervisorJob keeps one
     * failed task from cancelling the others.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1) + SupervisorJob())

    private suspend fun executeTrigger(now: Long, cfg: MonitoringConfig, c: TriggerCandidate,
                                       snapshot: SignalSnapshot): Boolean {
        val reasonName = c.reason.name
        // Manual and allow-list triggers ignore per-preset disabling.
        if (c.reason != TriggerReason.MANUAL && c.reason != TriggerReason.ALLOW_LIST &&
            cfg.isDisabled(reasonName)) {
            logger.decision("TRIGGER_SUPPRESSED", mapOf("why" to "disabled-in-preset",
                "reason" to reasonName, "preset" to cfg.presetName))
            return false
        }
        // Without an active preset nothing is reserved, applied or logged.
        val preset = getActivePreset() ?: return false

        // Manual and allow-list triggers always produce a regular block, even during the learning
        // phase.
        val isCalibration = snapshot.phase == LearningModel.Phase.LEARNING &&
            c.reason != TriggerReason.ALLOW_LIST && c.reason != TriggerReason.MANUAL
        // Space out learning popups, both overall and per trigger reason.
        if (isCalibration) {
            val sinceAny = now - lastLearningPopupAtMs
            // A reason with no entry counts from 0, so its first popup only has to respect the
            // overall gap. For example, now=100_000 and last any=50_000 gives sinceAny=50s, which
            // is under 60s, so the popup is skipped.
            val sinceReason = now - (lastLearningPopupByReason[c.reason] ?: 0L)
            if (sinceAny < LEARNING_INTERVAL_MS || sinceReason < LEARNING_REASON_INTERVAL_MS) {
                logSkip("learning-popup-spacing reason=$reasonName " +
                    "sinceAny=${sinceAny / 1000}s sinceReason=${sinceReason / 1000}s")
                return false
            }
        }

        // Learning popups have no duration decision; regular blocks ask the escalation policy.
        val decision = if (isCalibration) null
        else BlockDurationPolicy.decide(BlockDurationPolicy.Params.from(preset, globals.dailyLockCount),
            escalationState, now)

        // Learning popups last a fixed 15 seconds.
        val placeholderSeconds = decision?.seconds ?: 15
        // The gate is reserved before any side effect, so a busy gate leaves volume, DND, state
        // and logs untouched.
        if (!triggerGate.reserve(now, placeholderSeconds)) {
            logger.decision("TRIGGER_SUPPRESSED", mapOf("why" to "gate-busy", "reason" to reasonName))
            return false
        }

        // For example, now=1_000_000 with 15 seconds gives endsAt=1_015_000.
        val endsAt = now + placeholderSeconds * 1000L
        // Reset detection state up to the predicted end of the reserved block.
        resetDetectionStateAfterTrigger(triggerGate.predictedBlockEnd(), cfg, c.app)
        forceResolvePendingOutcomeAsLeft(now)
        val resolution = activeResolution
        // Anchor of the current phase: learning start for popups, baseline otherwise.
        val learningAnchor = if (isCalibration) preset.learningAnchorAtMs else preset.baselineAtMs
        val phaseAnchorText = (if (isCalibration) "learning-start@" else "baseline@") + learningAnchor
        logger.log("TRIGGER reason=$reasonName app=${c.app} cooldown=${placeholderSeconds}s " +
            "calibration=$isCalibration preset=${preset.name}")
        logger.decision(if (isCalibration) "LEARNING_POPUP" else "BLOCK", mapOf(
            "reason" to reasonName, "app" to c.app, "preset" to "${preset.name}[${preset.id}]",
            "presetWhy" to (resolution?.humanReason ?: "?"),
            "observed" to c.observed, "threshold" to c.threshold, "detail" to c.detail,
            "signals" to snapshot.describe(),
            "phase" to snapshot.phase, "anchor" to phaseAnchorText,
            "duration" to (decision?.explain() ?: "learning-popup ${placeholderSeconds}s"),
            "endsAt" to fmtTime(endsAt)
        ))

        // The trigger timestamp doubles as the block id.
        val id = now
        // Regular blocks apply their consequences (volume/DND/music pause) before the overlay
        // is shown; they are undone below if the overlay fails.
        val shown = if (isCalibration) {
            overlayController.show(id, placeholderSeconds, c.reason,
                savedVolume = -1, savedInterruptionFilter = -1,
                silenceDuringBlock = false, airplaneDuringBlock = false,
                emergencyUnlock = false, showUrgentCall = false, showUrgentCallReset = false,
                isCalibration = true, detail = c.detail,
                sourcePresetId = preset.id, sourcePresetName = preset.name, endsAtMs = endsAt)
        } else {
            // Was media playing before the overlay takes over?
            var phoneHadMediaActive = false
            try {
                // If the lookup fails, media is treated as inactive.
                phoneHadMediaActive = (getSystemService(Context.AUDIO_SERVICE) as AudioManager).isMusicActive
            } catch (_: Exception) {}

            consequenceCoordinator.apply(cfg.pauseMediaOnBlock, cfg.silenceDuringBlock)

            // hadMediaActive is true whenever pausing is configured, even if nothing was playing.
            overlayController.show(id, placeholderSeconds, c.reason,
                savedVolume = consequenceCoordinator.savedMediaVolume, savedInterruptionFilter = consequenceCoordinator.savedInterruptionFilter,
                silenceDuringBlock = cfg.silenceDuringBlock, airplaneDuringBlock = cfg.fullAirplaneDuringBlock,
                emergencyUnlock = cfg.emergencyUnlockEnabled, showUrgentCall = cfg.showUrgentCall,
                showUrgentCallReset = cfg.showUrgentCallReset, isCalibration = false,
                hadMediaActive = cfg.pauseMediaOnBlock || phoneHadMediaActive,
                detail = c.detail,
                sourcePresetId = preset.id, sourcePresetName = preset.name,
                withMapVerify = cfg.dismissBlockOnPresetChange && preset.locationEnabled,
                endsAtMs = endsAt,
                allowedDuringBlock = cfg.allowedDuringBlock,
                tasksMode = cfg.tasksMode,
                escalationLevel = decision?.levelAfter ?: 0)
        }
        if (!shown) {
            logger.decision("TRIGGER_FAILED", mapOf("why" to "overlay-not-shown",
                "reason" to reasonName, "overlayPermission" to Settings.canDrawOverlays(this)))
            triggerGate.release()
            // Undo only if the consequences were applied (never for a learning popup).
            if (!isCalibration) consequenceCoordinator.restore(cfg.silenceDuringBlock)
            // The gate reservation and any applied consequences are undone before this return, so
            // the next trigger starts from a free gate.
            return true
        }

        val block = ActiveBlock(id, preset.id, preset.name, c.reason, c.app,
            placeholderSeconds, now, endsAt, isCalibration, c.detail)
        // activeBlock is set only after the overlay is actually shown.
        activeBlock = block
        if (isCalibration) {
            lastLearningPopupAtMs = now
            lastLearningPopupByReason[c.reason] = now
        } else if (decision != null) {
            // Advance and persist the escalation state only once the overlay is shown.
            escalationState = decision.newState
            // The in-memory state changes now. The stored copy is written later on serviceScope.
            serviceScope.launch { prefs.setEscalationState(decision.newState) }
        }
        notifier.update(currentNotificationText(now))

        // Allow-list triggers are logged under their own type. They are never calibration popups.
        val kind = when {
            c.reason == TriggerReason.ALLOW_LIST -> "ALLOW_LIST"
            isCalibration -> "LEARNING"
            else -> "BLOCK"
        }
        val context = JSONObject(snapshot.toJson()).apply {
            put("detail", c.detail)
            // A null humanReason leaves the key out of the JSON.
            put("presetWhy", resolution?.humanReason)
            decision?.let {
                put("durationMode", it.mode)
                put("escalationLevel", it.levelAfter)
                put("relapse", it.relapse)
            }
        }.toString()
        serviceScope.launch {
            // A failed insert is logged and gives logId 0. The daily and preset counters and stats
            // below are still incremented.
            val logId = try {
                interventionLogDao.insert(InterventionLog(
                    timestampMs = now, blockEndsAtMs = endsAt, presetId = preset.id,
                    triggerReason = reasonName, type = kind, app = c.app,
                    observedValue = c.observed, threshold = c.threshold,
                    durationSeconds = placeholderSeconds, scoreInputsJson = context))
            } catch (e: Exception) {
                logger.log("INTERVENTION_LOG_FAILED ${e.javaClass.simpleName}: ${e.message}")
                0L
            }
            block.logId = logId
            prefs.incrementDailyLockCount()
            prefs.incrementPresetLockCount(preset.id)
            recordTriggerToDb(c.app)
            upsertDailyStats { it.copy(interventionCount = it.interventionCount + 1) }
        }
        return true
    }
}
