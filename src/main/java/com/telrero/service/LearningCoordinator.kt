package com.telrero.service

import android.content.Context
import com.telrero.data.AppPreferences
import com.telrero.data.BaselineSnapshot
import com.telrero.data.ConfigDefaults
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.Preset
import com.telrero.data.PresetFactory
import com.telrero.data.PresetMapper
import com.telrero.data.db.AppDatabase
import com.telrero.data.db.InterventionLog
import com.telrero.engine.LearningModel
import com.telrero.engine.LearningModel.Phase
import com.telrero.engine.SignalSnapshot
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import kotlin.math.min

/**
 * Bridges the [LearningModel] engine to the persisted model:
 *  - applies the learning-week STRICT settings to the calibrated presets,
 *  - re-computes a preset's values from its anchor + votes,
 *  - records user feedback / manual flags / missed triggers as votes with their reason.
 */
object LearningCoordinator {
    /**
     * Serializes the read-modify-write of preset rows across the suspend entry points. Only
     * applyStrictStartIfNeeded, upgradeAnchorsV18 and recompute take it.
     */
    private val mutex = Mutex()

    /**
     * 7 days is 604,800,000 ms. The bound is exclusive, so exactly 7 days after the start the week
     * is over. A start of 0 or less means no calibration.
     */
    fun learningWeekActive(prefs: AppPreferences, nowMs: Long = System.currentTimeMillis()): Boolean {
        val start = prefs.calibrationStartMsSync
        // Learning week lasts 7 days from the calibration start.
        return prefs.calibrationEnabledSync && start > 0L && nowMs - start < ConfigDefaults.CALIBRATION_DURATION_MS
    }

    fun phaseFor(prefs: AppPreferences, presetId: String?, nowMs: Long = System.currentTimeMillis()): Phase =
        if (learningWeekActive(prefs, nowMs) && PresetFactory.isCalibrationContextPreset(presetId)) {
            Phase.LEARNING
        } else {
            Phase.ACTIVE
        }

    /**
     * On calibration start: tightens the targeted dimensions (an empty target
     * set means all of them) of every calibration-context preset and stores
     * the tightened values as the learning-start anchor. Runs once per
     * calibration start.
     */
    suspend fun applyStrictStartIfNeeded(
        context: Context,
        prefs: AppPreferences,
        logger: DiagnosticsLogger,
    ) {
        mutex.withLock {
            val calibStart = prefs.calibrationStartMsSync
            // withLock is inline and unlocks in a finally block, so returning here also exits the
            // function and releases the lock.
            if (!prefs.calibrationEnabledSync || calibStart <= 0L) return
            // The marker holds the start time it was applied for, so a new calibration start
            // applies the strict values again.
            if (prefs.strictAppliedForStartSync == calibStart) return // applied once per calibration start

            val targets = prefs.calibrationTargetsSync
            fun dim(reason: String) = targets.isEmpty() || targets.contains(reason)

            val dao = AppDatabase.getInstance(context).presetDao()
            val calibratedPresets = dao.getAllOnce()
                .filter { PresetFactory.isCalibrationContextPreset(it.id) }

            calibratedPresets.forEach { row ->
                val strict = row.copy(
                    switchThreshold = if (dim("RAPID_APP_SWITCHING")) {
                        // min only tightens: a threshold of 10 becomes 4, while one already at 3
                        // stays 3. The other min caps below work the same way.
                        min(row.switchThreshold, 4)
                    } else {
                        row.switchThreshold
                    },
                    reopenCount = if (dim("REOPEN_LOOP")) {
                        // Set outright, not capped, so a lower stored value is raised to 1.
                        1
                    } else {
                        row.reopenCount
                    },
                    sessionThresholdMinutes = if (dim("LONG_SESSION")) {
                        min(row.sessionThresholdMinutes, 4)
                    } else {
                        row.sessionThresholdMinutes
                    },
                    riskThreshold = if (dim("COMBINED")) {
                        min(row.riskThreshold, 0.45f)
                    } else {
                        row.riskThreshold
                    },
                    scrollHardTriggerEventsPerMin = if (dim("SCROLL_RATE")) {
                        min(row.scrollHardTriggerEventsPerMin, 30)
                    } else {
                        row.scrollHardTriggerEventsPerMin
                    },
                    // Applied regardless of the targets.
                    hopDistinctApps = min(row.hopDistinctApps, 4),
                )
                // The learning-start snapshot is taken from the tightened values and anchored at
                // the calibration start, so votes since then replay on top of the strict settings.
                dao.upsert(
                    strict.copy(
                        baselineJson = "",
                        baselineAtMs = 0L,
                        learningStartJson = BaselineSnapshot.fromPreset(strict).toJson(),
                        learningAnchorAtMs = calibStart,
                    ),
                )
            }
            // Written only after every row is upserted. If an upsert throws, the next call applies
            // everything again; re-applying changes nothing, since min and reopen=1 give the same
            // result twice.
            prefs.setStrictAppliedForStart(calibStart)
            logger.decision(
                "LEARNING_STRICT_START",
                mapOf(
                    "calibrationStart" to calibStart,
                    "profiles" to calibratedPresets.joinToString(",") {
                        it.id.removePrefix(PresetFactory.CALIBRATION_CONTEXT_PREFIX)
                    },
                    "targets" to if (targets.isEmpty()) "ALL" else targets.joinToString(","),
                    "values" to "switch≤4 reopen=1 session≤4m risk≤0.45 scroll≤30/min hop≤4",
                ),
            )
        }
    }

    /**
     * Rebases every preset that is not in an anchored learning window onto its
     * current values; learning presets with a learning-start anchor are
     * replayed through [recompute].
     */
    suspend fun upgradeAnchorsV18(
        context: Context,
        prefs: AppPreferences,
        logger: DiagnosticsLogger,
    ) {
        val dao = AppDatabase.getInstance(context).presetDao()
        // One timestamp for the whole pass, so every preset's phase is judged at the same instant
        // and rebased rows share baselineAtMs.
        val now = System.currentTimeMillis()
        val learningIds = mutableListOf<String>()
        mutex.withLock {
            dao.getAllOnce().forEach { preset ->
                if (phaseFor(prefs, preset.id, now) == Phase.LEARNING &&
                    preset.learningStartJson.isNotBlank()
                ) {
                    // Replay: keep the old anchor (calibration-start snapshot).
                    learningIds += preset.id
                } else {
                    // Rebase the baseline onto the preset's current values.
                    dao.upsert(
                        preset.copy(
                            baselineJson = BaselineSnapshot.fromPreset(preset).toJson(),
                            baselineAtMs = now,
                        ),
                    )
                }
            }
        }
        logger.decision(
            "LEARNING_V18_UPGRADE",
            mapOf("rebasedToCurrent" to "all-active", "replayedLearning" to learningIds.joinToString(",")),
        )
        // recompute takes the mutex itself and kotlinx Mutex is not reentrant, so the replay runs
        // only after the lock above is released; calling it inside withLock would suspend forever.
        learningIds.forEach { recompute(context, prefs, logger, it, "v18-upgrade") }
    }

    suspend fun recompute(
        context: Context,
        prefs: AppPreferences,
        logger: DiagnosticsLogger,
        presetId: String?,
        cause: String,
        phaseOverride: Phase? = null,
    ) {
        // Null or blank ids return before taking the lock, so callers may pass an unresolved id.
        if (presetId.isNullOrBlank()) return
        mutex.withLock {
            val db = AppDatabase.getInstance(context)
            val dao = db.presetDao()
            val preset = dao.getById(presetId) ?: return
            val now = System.currentTimeMillis()
            val phase = phaseOverride ?: phaseFor(prefs, presetId, now)

            val (anchor, anchorAt, anchorKind) = anchorFor(preset, phase, prefs) ?: run {
                // No usable stored anchor: create one from the current values.
                // The replay window starts at the calibration start in LEARNING,
                // otherwise just before the latest vote.
                val snap = BaselineSnapshot.fromPreset(preset)
                // Reads every vote (since 0) to find the last one. Anchoring 1 ms before it keeps
                // that vote in the window: a vote at 1000 gives an anchor at 999. With no votes
                // the anchor is now - 1. The result is never below 0.
                val latest = db.interventionLogDao().getLearningVotes(presetId, 0L).lastOrNull()
                val at = if (phase == Phase.LEARNING) {
                    prefs.calibrationStartMsSync
                } else {
                    ((latest?.startedAtMs ?: now) - 1).coerceAtLeast(0L)
                }
                val stamped = if (phase == Phase.LEARNING) {
                    preset.copy(
                        learningStartJson = snap.toJson(),
                        learningAnchorAtMs = at,
                    )
                } else {
                    preset.copy(baselineJson = snap.toJson(), baselineAtMs = at)
                }
                dao.upsert(stamped)
                Triple(snap, at, "created")
            }

            val votes = LearningModel.votesFrom(
                db.interventionLogDao().getLearningVotes(presetId, anchorAt),
            )
            // The same flag goes to compute and applyToPreset so both treat the daily limit alike.
            val excludeDaily = prefs.adaptiveEnabledSync
            // In the ACTIVE phase the result is clamped toward the anchor.
            val result = LearningModel.compute(
                anchor,
                votes,
                excludeDaily,
                if (phase == Phase.ACTIVE) anchor else null,
            )
            // Re-read so the result is layered on the latest stored values.
            val base = dao.getById(presetId) ?: return
            val updated = LearningModel.applyToPreset(base, result.values, excludeDaily)
            // Structural equality on the row. Unchanged values skip the write but are still
            // logged.
            val changed = updated != base
            if (changed) {
                dao.upsert(updated)
            }
            logger.decision(
                "LEARNING_RECOMPUTE",
                mapOf(
                    "preset" to "${preset.name}[$presetId]",
                    "cause" to cause,
                    "phase" to phase,
                    "anchor" to anchorKind,
                    "anchorAt" to anchorAt,
                    "votes" to votes.size,
                    "changed" to changed,
                    "before" to describe(BaselineSnapshot.fromPreset(base)),
                    "after" to describe(BaselineSnapshot.fromPreset(updated)),
                ),
            )
            // Only the last 12 trace lines are logged, which keeps the diagnostic log bounded.
            result.trace.takeLast(12).forEach { line ->
                logger.log("LEARNING_TRACE $presetId $line")
            }
        }
    }

    private fun anchorFor(
        preset: Preset,
        phase: Phase,
        prefs: AppPreferences,
    ): Triple<BaselineSnapshot, Long, String>? {
        return if (phase == Phase.LEARNING) {
            val snap = BaselineSnapshot.fromJson(preset.learningStartJson, preset) ?: return null
            // An anchor time of 0 or less falls back to the calibration start.
            val at = preset.learningAnchorAtMs.takeIf { it > 0 } ?: prefs.calibrationStartMsSync
            Triple(snap, at, "learning-start")
        } else {
            val snap = BaselineSnapshot.fromJson(preset.baselineJson, preset) ?: return null
            Triple(snap, preset.baselineAtMs, "baseline")
        }
    }

    private fun describe(s: BaselineSnapshot): String =
        "switch=${s.switchThreshold} hop=${s.hopDistinctApps} reopen=${s.reopenCount} " +
            "session=${s.sessionThresholdMinutes}m scroll=${s.scrollHardTriggerEventsPerMin} " +
            "risk=${s.riskThreshold} unlock=${s.unlockBurstThreshold}/${s.unlockBurstWindowSeconds}s " +
            "daily=${s.maxScreenOnMinutesDaily} streak=${s.maxScreenOnStreakMinutes}"

    /**
     * Records the user's answer to a block prompt: updates the matching block
     * row, or files a new row when none exists, optionally disables the
     * trigger on the preset, and recomputes.
     */
    suspend fun onFeedback(
        context: Context,
        prefs: AppPreferences,
        logger: DiagnosticsLogger,
        blockId: Long,
        presetId: String?,
        reason: String,
        feedback: String,
        disableRequested: Boolean,
    ) {
        val db = AppDatabase.getInstance(context)
        // blockId is a block's startedAtMs. A value of 0 or less means no block row to look up.
        val row = if (blockId > 0L) db.interventionLogDao().getByStartedAt(blockId) else null
        // A stored row's preset takes precedence over the caller's presetId.
        val effectivePresetId = row?.presetId ?: presetId

        if (row == null) {
            // With no row and no preset nothing is stored, and the recompute below returns at once
            // on a null id.
            if (effectivePresetId != null) {
                db.interventionLogDao().insert(
                    InterventionLog(
                        startedAtMs = if (blockId > 0L) blockId else System.currentTimeMillis(),
                        presetId = effectivePresetId,
                        reason = reason,
                        kind = if (phaseFor(prefs, effectivePresetId) == Phase.LEARNING) {
                            "LEARNING"
                        } else {
                            "BLOCK"
                        },
                        feedback = feedback,
                    ),
                )
            }
        } else {
            // Only the feedback changes; intent and feedbackWeight are written back unchanged.
            db.interventionLogDao().updateFeedbackAndIntent(
                row.id,
                feedback,
                row.intent,
                row.feedbackWeight,
            )
        }

        logger.decision(
            "FEEDBACK",
            mapOf(
                "preset" to effectivePresetId,
                "reason" to reason,
                "feedback" to feedback,
                "blockId" to blockId,
                "disable" to disableRequested,
            ),
        )
        // Disabling happens before recompute, which re-reads the preset and so layers its result
        // on the disabled trigger. It holds the lock that recompute writes under, so neither
        // write is lost.
        if (disableRequested && effectivePresetId != null) {
            val presetDao = db.presetDao()
            mutex.withLock {
                presetDao.getById(effectivePresetId)?.let { current ->
                    presetDao.upsert(PresetMapper.withTriggerDisabled(current, reason, true))
                }
            }
            logger.decision(
                "TRIGGER_DISABLED_ON_PRESET",
                mapOf("preset" to effectivePresetId, "reason" to reason),
            )
        }
        recompute(context, prefs, logger, effectivePresetId, "feedback:$feedback")
    }

    /**
     * Manual "this wasn't worth blocking": files a vote labelled with the
     * snapshot's targeted reasons (if any), logs the signal picture, recomputes.
     * Returns the targeted readings (empty == nothing was actually wrong).
     *
     * [extra] params are both persisted onto the InterventionLog row AND merged
     * into the MANUAL_FLAG decision entry.
     */
    suspend fun onManualFlag(
        context: Context,
        prefs: AppPreferences,
        logger: DiagnosticsLogger,
        snapshot: SignalSnapshot,
        extra: Map<String, Any?> = emptyMap(),
    ): List<SignalSnapshot.Reading> {
        val targets = snapshot.manualFlagTargets()
        // With no targets the row is filed as reason MANUAL with observed and threshold 0.0.
        val primary = targets.firstOrNull()
        val db = AppDatabase.getInstance(context)
        val dao = db.interventionLogDao()
        dao.insert(
            InterventionLog(
                startedAtMs = snapshot.atMs,
                endedAtMs = snapshot.atMs,
                presetId = snapshot.presetId,
                reason = primary?.reason ?: "MANUAL",
                kind = "MANUAL_FLAG",
                packageName = snapshot.app,
                observedValue = primary?.observed ?: 0.0,
                thresholdValue = primary?.threshold ?: 0.0,
                contextJson =
                    JSONObject(snapshot.copy(extras = snapshot.extras + extra).toJson(targets))
                        .toString(),
            ),
        )
        val described =
            targets.joinToString(",") { reading ->
                reading.describe()
            }

        // Here too extra keys override the fixed entries, including preset and phase.
        logger.decision(
            "MANUAL_FLAG",
            mapOf(
                "preset" to "${snapshot.presetName}[${snapshot.presetId}]",
                "phase" to snapshot.phase,
                "app" to snapshot.app,
                "targets" to described.ifEmpty { "none (no active signal)" },
                "signals" to snapshot.describe(),
            ) + extra,
        )

        recompute(context, prefs, logger, snapshot.presetId, "manual-flag")
        return targets
    }

    /**
     * The engine did not trigger and the user reports it: logged as a MISSED
     * row carrying the current phase, then the preset is recomputed.
     */
    suspend fun onMissedTrigger(
        context: Context,
        prefs: AppPreferences,
        logger: DiagnosticsLogger,
        presetId: String?,
        reason: String,
    ) {
        val now = System.currentTimeMillis()
        val db = AppDatabase.getInstance(context)
        db.interventionLogDao().insert(
            InterventionLog(
                startedAtMs = now,
                endedAtMs = now,
                presetId = presetId,
                reason = reason,
                kind = "MISSED",
                contextJson = JSONObject().put("phase", phaseFor(prefs, presetId, now).name).toString(),
            ),
        )
        logger.decision(
            "MISSED_TRIGGER_REPORTED",
            mapOf("preset" to presetId, "reason" to reason),
        )
        recompute(context, prefs, logger, presetId, "missed-trigger")
    }

    /**
     * Applies a manual preset edit, taking into account whether the learning
     * week is active.
     */
    fun withManualEdit(
        prefs: AppPreferences,
        edited: Preset,
    ): Preset {
        return PresetMapper.withManualEdit(edited, learningWeekActive(prefs), System.currentTimeMillis())
    }
}
