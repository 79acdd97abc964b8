package com.telrero.service

import android.app.Service
import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.MonitoringGlobals
import com.telrero.data.Preset
import com.telrero.detection.AppClassifier
import com.telrero.detection.ScreenOnBehavior
import com.telrero.detection.UsageTracker
import com.telrero.engine.BlockDurationPolicy
import com.telrero.engine.LearningModel
import com.telrero.engine.PresetResolver
import com.telrero.engine.SignalSnapshot
import com.telrero.engine.TriggerReason
import java.util.Calendar

class MonitorService : Service() {

    companion object {
        /**
         * 7 days in milliseconds (604,800,000), the learning-week length checked in
         * learningWeekHousekeeping.
         */
        private const val LEARNING_WEEK_MS = 7L * 24L * 60L * 60L * 1000L // 7 days
    }

    @Volatile private var activeBlock: ActiveBlock? = null
    @Volatile private var activeResolution: PresetResolver.Resolution? = null
    @Volatile var calibrationEnabledCached = false
    @Volatile var calibrationStartCached = 0L
    @Volatile private var lastEvaluatedApp: String? = null
    @Volatile private var lastSnapshot: SignalSnapshot? = null
    private lateinit var locationTracker: LocationTracker
    private lateinit var logger: DiagnosticsLogger
    @Volatile var monitoringEnabledCached = false
    private lateinit var notifier: MonitorNotifier
    @Volatile var pausedUntilCached = 0L
    private lateinit var prefs: AppPreferences
    lateinit var screenOnBehavior: ScreenOnBehavior
    lateinit var usageTracker: UsageTracker
    private var warnedBackgroundLocation = false
    @Volatile var allPresets: List<Preset> = emptyList()
    @Volatile var globals: MonitoringGlobals = MonitoringGlobals()
    @Volatile private var escalationState: BlockDurationPolicy.EscalationState = BlockDurationPolicy.EscalationState()
    var launcherPackages: Set<String> = emptySet()

    /** Turns location (and altitude) tracking on only while a candidate preset needs it. */
    private fun updateSensors(now: Long, interactive: Boolean) {
        // A pausedUntilCached of 0 or any past time counts as not paused.
        val monitoringActive = monitoringEnabledCached && now >= pausedUntilCached
        val candidates = PresetResolver.candidates(allPresets, learningWeekActive(now))
        // Location is never requested while the screen is off, even if a preset uses it.
        val needLocation = monitoringActive && interactive && candidates.any { it.locationEnabled }
        // Altitude is only requested when location is, and only for presets that enable both.
        val needAltitude = needLocation && candidates.any { it.locationEnabled && it.locationAltitudeEnabled }
        locationTracker.update(
            needLocation,
            needAltitude,
            if (!monitoringActive) "monitoring_off_or_paused"
            else if (!interactive) "screen_off_battery"
            else "no_location_presets"
        )
        // Warn once when background location is missing while it is needed.
        if (needLocation && !warnedBackgroundLocation && !locationTracker.hasBackgroundPermission()) {
            // Set before notifying so later passes skip the log and notification.
            warnedBackgroundLocation = true
            logger.log("LOCATION ⚠️ ACCESS_BACKGROUND_LOCATION not granted — fixes may go stale when the app is not visible")
            notifier.sendLocationPermissionNotification()
        }
    }

    /** Records a manual "take a break" flag, tunes the learning targets and may start a block. */
    private suspend fun handleManualFlag(source: String) {
        val now = System.currentTimeMillis()
        val cfg = getActiveConfig()
        // Reuse the last snapshot only if it is at most 30 seconds old.
        val fresh = lastSnapshot?.takeIf { now - it.atMs <= 30_000L }
        // With a stale or missing snapshot, the app falls back to the last evaluated one, which
        // may be null.
        val app = fresh?.app ?: lastEvaluatedApp
        val snapshot = fresh ?: snapshotOf(now, cfg, app, lastSnapshot?.readings ?: emptyList())

        val recentApps: List<String> = try {
            // Covers the last 10 minutes. Reversing before distinct keeps each package's last
            // position in the returned order, and at most 8 are kept.
            usageTracker.getRecentEvents(600_000L)
                .filter {
                    it.packageName != packageName &&
                        !AppClassifier.isSystemNoise(it.packageName) &&
                        !launcherPackages.contains(it.packageName)
                }
                .map { it.packageName }
                .asReversed()
                .distinct()
                .take(8)
        } catch (e: Exception) {
            // A failed usage query only empties this list; the flag is still recorded.
            emptyList()
        }

        val extras = mapOf(
            "source" to source,
            "recentApps" to recentApps.joinToString(",") { it.substringAfterLast('.') },
            "snapshotAgeSeconds" to (now - snapshot.atMs) / 1000,
            "hour" to Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
            "screenStreakMin" to screenOnBehavior.currentStreakMinutes(now),
            "dailyMin" to screenOnBehavior.effectiveDailyMinutes(now),
            "escalationLevel" to escalationState.level,
            "blockActive" to (activeBlock != null),
            "presetWhy" to activeResolution?.humanReason
        )
        // The flag is recorded here before any block decision, so it is kept even when no block
        // starts.
        val targets = LearningCoordinator.onManualFlag(applicationContext, prefs, logger, snapshot, extras)
        val tuned = targets.joinToString(", ") { SignalSnapshot.shortName(it.reason) }

        // A manual flag starts a block only during the active learning phase, with monitoring on
        // and not paused.
        val shouldBlock = cfg != null && globals.manualFlagStartsBlock && activeBlock == null &&
            snapshot.phase == LearningModel.Phase.ACTIVE && monitoringEnabledCached &&
            now >= pausedUntilCached
        if (!shouldBlock) {
            notifier.banner(
                when {
                    cfg == null -> "Noted — no preset is active here, so nothing could be tuned."
                    tuned.isNotEmpty() -> "Noted — ${cfg.presetName} will react sooner to: $tuned"
                    else -> "Noted — saved for ${cfg.presetName} (no signal was active yet)"
                },
                5000L
            )
            return
        }
        val candidate = TriggerCandidate(
            TriggerReason.MANUAL,
            app ?: "manual",
            1.0,
            0.0,
            "You asked for a break" + if (tuned.isNotEmpty()) " — tightened: $tuned" else ""
        )
        // cfg is non-null here because shouldBlock required it.
        val started = executeTrigger(now, cfg!!, candidate, snapshot)
        if (!started) {
            notifier.banner("Noted. Couldn't start a block right now (another block is ending).")
        }
    }

    /** Starts the learning week if it has no start stamp, and finalizes it once it has run its length. */
    private suspend fun learningWeekHousekeeping(now: Long) {
        if (!calibrationEnabledCached) return
        if (calibrationStartCached == 0L) {
            // Enabled with no start stamp: start the week now.
            prefs.startCalibration()
            logger.decision("LEARNING_WEEK_STARTED", mapOf("source" to "wizard-restart"))
            return
        }
        LearningCoordinator.applyStrictStartIfNeeded(applicationContext, prefs, logger)
        // Finalizes once at least 7 days have passed since the start stamp.
        if (now - calibrationStartCached < LEARNING_WEEK_MS) return
        CalibrationFinalizer.finalize(applicationContext, prefs)
        logger.decision("LEARNING_WEEK_AUTO_FINALIZED", mapOf("startedAt" to calibrationStartCached))
    }

}
