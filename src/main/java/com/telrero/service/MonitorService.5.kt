package com.telrero.service

import android.app.Service
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.MonitoringConfig
import com.telrero.data.MonitoringGlobals
import com.telrero.data.PresetFactory
import com.telrero.data.WhitelistManager
import com.telrero.detection.AppClassifier
import com.telrero.detection.AppHoppingDetector
import com.telrero.detection.AppSwitchDetector
import com.telrero.detection.EventFilterPipeline
import com.telrero.detection.ReopenDetector
import com.telrero.detection.ScreenOnBehavior
import com.telrero.detection.ScrollDetectorService
import com.telrero.detection.SessionBehavior
import com.telrero.detection.UnlockBehavior
import com.telrero.detection.UsageTracker
import com.telrero.engine.AllowListPolicy
import com.telrero.engine.LearningModel
import com.telrero.engine.RiskEngine
import com.telrero.engine.SignalSnapshot
import com.telrero.engine.TriggerReason
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs one evaluation per cycle: it reads usage events, resolves the foreground app, scores the
 * detectors and fires at most one trigger. evaluateSignals returns the delay in ms until the next
 * cycle.
 */
class MonitorService : Service() {

    companion object {
        /**
         * A trigger counts as enabled unless the config disables its reason by name, so reasons
         * the config never mentions stay on.
         */
        private fun isTriggerEnabled(
            cfg: MonitoringConfig, reason: TriggerReason
        ): Boolean = !cfg.isDisabled(reason.name)

    }

    private lateinit var usageTracker: UsageTracker
    private val switchDetector = AppSwitchDetector()
    private val reopenDetector = ReopenDetector()
    private val riskEngine = RiskEngine()

    private var launcherPackages: Set<String> = emptySet()

    /**
     * Null makes the next non-heartbeat quiet cycle log a WATCH line whatever its signature.
     */
    private var lastWatchSig: String? = null

    private val sessionBehavior = SessionBehavior()

    private lateinit var screenOnBehavior: ScreenOnBehavior
    /**
     * Zero means no unlock has been seen. That disables the post-unlock grace and leaves the event
     * floor to postPopupEventFloorMs alone.
     */
    private var lastUserPresentAtMs = 0L
    private val unlockBehavior = UnlockBehavior()

    private lateinit var whitelistManager: WhitelistManager
    /**
     * In-memory high-water mark, so the stats row is only written when the session reaches a new
     * whole minute.
     */
    private var lastLongestSessionWritten = 0

    // Retention: block-end timestamp for grace window
    private var lastBlockEndedAtMs = 0L

    private var dailyArmedAtMs = 0L

    // Throttles HEARTBEAT logging to once per 30 s
    private var lastHeartbeatLogMs = 0L

    // Events older than this floor are dropped by EventFilterPipeline so
    // earlier foreground history does not leak into the switch/hop windows.
    private var postPopupEventFloorMs = 0L

    /**
     * Volatile so a reader on another thread sees the most recently assigned snapshot reference.
     */
    @Volatile private var lastSnapshot: SignalSnapshot? = null

    // Single-threaded evaluation scope: limitedParallelism(1) runs only one
    // coroutine at a time.
    private val serviceScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1) + SupervisorJob())

    @Volatile private var lastEvaluatedApp: String? = null
    private lateinit var logger: DiagnosticsLogger

    @Volatile private lateinit var globals: MonitoringGlobals

    /**
     * Returns 3000 when the current app is skipped (none, self, launcher, noise, safe utility,
     * whitelisted) and 1500 otherwise, whether or not a trigger fired.
     */
    private suspend fun evaluateSignals(now: Long, cfg: MonitoringConfig): Long {

        // Apply the preset's scroll direction filter.
        val dirUpper = cfg.scrollDirection.uppercase(Locale.US)
        // Uppercasing with Locale.US keeps the match independent of the device locale. Any
        // unrecognised or empty value falls back to ANY.
        val filterDir = when (dirUpper) {
            "VERTICAL_ONLY" -> ScrollDetectorService.ScrollDirectionFilter.VERTICAL_ONLY
            "HORIZONTAL_ONLY" -> ScrollDetectorService.ScrollDirectionFilter.HORIZONTAL_ONLY
            "UP_ONLY" -> ScrollDetectorService.ScrollDirectionFilter.UP_ONLY
            "DOWN_ONLY" -> ScrollDetectorService.ScrollDirectionFilter.DOWN_ONLY
            else -> ScrollDetectorService.ScrollDirectionFilter.ANY
        }

        // Set on every cycle, so a preset change applies to scroll filtering on the next cycle.
        ScrollDetectorService.setDirectionFilter(filterDir)

        riskEngine.updateConfig(
            preset         = cfg.mode,
            presetOverride = cfg.riskThreshold,
            scrollWeight   = cfg.scrollScoreWeight,
            scrollHardTriggerEpm = cfg.scrollHardTriggerEventsPerMin,
        )

        // Compulsion signal scorer: pick up the latest weights from globals.
        scrollBehavior.updateWeights(
            globals.compulsionW1,
            globals.compulsionW2,
            globals.compulsionW3,
            globals.compulsionBias
        )

        // ── Event fetch + classify + partition (see EventFilterPipeline) ─────
        val lookbackMs   = cfg.switchWindowMinutes * 60_000L
        // Hopping needs both the config flag and the CROSS_APP_HOP trigger to be enabled. When it
        // is off, the hop lookback is 0, the hop score is 0 and the detector returns NONE.
        val hopEnabledNow =
            cfg.hopEnabled && isTriggerEnabled(cfg, TriggerReason.CROSS_APP_HOP)
        // For example, hopWindowSeconds = 90 gives a 90_000 ms hop lookback. The switch lookback
        // uses minutes, so 5 gives 300_000 ms.
        val hopLookback  = if (hopEnabledNow) cfg.hopWindowSeconds * 1000L else 0L
        val events = EventFilterPipeline.filter(
            usageTracker      = usageTracker,
            selfPkg           = packageName,
            launcherPackages  = launcherPackages,
            whitelistPackages = cfg.whitelistPackages,
            lookbackMs        = lookbackMs,
            frictionWindowMs  = cfg.reopenWindowSeconds * 1000L,
            minDwellMs        = cfg.minAppDwellSeconds * 1000L,
            bounceFilter      = cfg.bounceFilterEnabled,
            bounceMaxMs       = globals.bounceThresholdSeconds * 1000L,
            // Drop events from before the last unlock or the post-popup floor.
            minEventTimeMs    = maxOf(lastUserPresentAtMs, postPopupEventFloorMs),
            now               = now,
            hopLookbackMs     = hopLookback,
        )
        val switchEvents = events.switchEvents
        val reopenEvents = events.reopenEvents
        val hopEvents    = events.hopEvents


        // ── Foreground resolution ────────────────────────────────────────────
        val fgApp = usageTracker.resolveForegroundApp(
            selfPackage      = packageName,
            launcherPackages = launcherPackages,
        )
        val clean    = fgApp.packageName
        val rawFgApp = fgApp.rawPackage
        if (fgApp.correctedFromSkipTarget) {
            logger.log(
                "FOREGROUND_CORRECTED raw=${rawFgApp ?: "none"} " +
                    "corrected=${clean ?: "none"} source=${fgApp.source}"
            )
        }

        // Let UnlockBehavior see the current foreground app every cycle.
        unlockBehavior.onForegroundApp(now, clean, packageName, launcherPackages)

        // A null foreground app counts as safe, so an unresolved foreground never runs any
        // detector.
        val isSafe = clean == null ||
                clean == packageName ||
                launcherPackages.contains(clean) ||
                AppClassifier.isSystemNoise(clean) ||
                AppClassifier.isSafeUtility(clean)

        // Skipped apps (launcher, self, noise, safe utilities) still feed the
        // session tracker; evaluated apps do so further below.
        if (isSafe && clean != null) {
            sessionBehavior.onCycle(clean, now, cfg.sessionDecayPerMinuteAway)
        }

        // Resolve pending outcome probe — comparing pre-fire and post-fire traces
        resolvePendingOutcome(clean, now)

        // Launcher / self / noise / safe utility — no detectors run.
        if (isSafe) {
            // Branch order decides the log label only. An app that is both noise and a safe
            // utility is logged as a safe utility.
            val skipReason = when {
                clean == null              -> "current-app-none"
                clean == packageName       -> "current-app-self"
                launcherPackages.contains(clean) -> "current-app-launcher"
                clean != null && AppClassifier.isSafeUtility(clean) -> {
                    "current-app-safe-utility app=$clean"
                }
                else -> "current-app-noise app=$clean"
            }
            logSkip(skipReason)
            // Return next-cycle hint so we wake up later when not in use.
            return 3000L
        }

        // isSafe == false implies clean != null.
        val currentApp = clean!!
        // Only set for apps that reach the detectors, so skipped apps never overwrite it.
        lastEvaluatedApp = currentApp
        // Reset the watch-log signature when onCycle reports a change.
        if (sessionBehavior.onCycle(currentApp, now, cfg.sessionDecayPerMinuteAway)) {
            lastWatchSig = null
        }

        // This check comes after the session update, so whitelisted apps still accumulate session
        // time. It also comes before the allow-list check, so a whitelisted app is never blocked
        // by it.
        if (whitelistManager.isWhitelisted(currentApp)) {
            logSkip("current-app-whitelisted app=$currentApp")
            return 3000L
        }

        // Allow-list enforcement runs before any detector.
        if (AllowListPolicy.isBlocked(currentApp, cfg.allowListModeEnabled, cfg.allowListPackages)) {
            // Fires before any detector has run, hence the empty readings. If executeTrigger
            // returns false, evaluation continues with the normal detectors.
            val allowListFired = executeTrigger(now, cfg, TriggerCandidate(
                reason = TriggerReason.ALLOW_LIST,
                app    = currentApp,
                value  = 1.0,
                threshold = 0.0,
                detail = "${currentApp.substringAfterLast('.')} is not allowed in ${cfg.presetName}",
            ), snapshotOf(now, cfg, currentApp, emptyList<SignalSnapshot.Reading>()))
            if (allowListFired) return 1500L
        }

        // Fold the running screen-on session into the daily base and persist it.
        if (screenOnBehavior.screenOn) {
            // Folded before evaluateDaily below, so the daily total includes the screen-on time up
            // to now.
            screenOnBehavior.commitSessionToBase(now)
            persistScreenOn(false)
        }

        // ── Retention: post-unlock / post-block grace ────────────────────
        val inPostUnlockGrace =
            (lastUserPresentAtMs > 0 && now < lastUserPresentAtMs + 7_000L) ||
            (lastBlockEndedAtMs > 0 && now < lastBlockEndedAtMs + 7_000L)

        // ── Daily / continuous screen-on enforcement ────────────────────
        val dailyResult  = screenOnBehavior.evaluateDaily(now, cfg.maxScreenOnDailyEnabled, cfg.maxScreenOnMinutesDaily, dailyArmedAtMs)
        // Streak and daily results are computed every cycle but only acted on outside the 7 s
        // grace. For example, an unlock at 100_000 ms suppresses them until 107_000 ms.
        val streakResult = screenOnBehavior.evaluateStreak(now, cfg.maxScreenOnStreakMinutes)
        // Rapid unlocks ignore the grace window, since a burst of unlocks is exactly what follows
        // an unlock.
        val unlockResult = unlockBehavior.evaluate(now, cfg.unlockBurstEnabled, cfg.unlockBurstThreshold, cfg.unlockBurstWindowSeconds)

        // ── Detectors ────────────────────────────────────────────────────
        switchDetector.reconfigure(cfg.switchWindowMinutes, cfg.switchThreshold)
        // Reconfigured before each update, so threshold or window changes apply within the same
        // cycle.
        switchDetector.update(switchEvents)
        val switchesInWindow = switchDetector.switchesInWindow()

        reopenDetector.reconfigure(cfg.reopenCount, cfg.reopenWindowSeconds)
        reopenDetector.update(reopenEvents, now)
        val reopenCount = reopenDetector.reopenCount(currentApp)

        // ── Cross-app hop detection ──────────────────────────────────────
        // Only evaluated when hopping is enabled; otherwise Result.NONE.
        val hopResult: AppHoppingDetector.Result =
            if (hopEnabledNow) {
                AppHoppingDetector.evaluate(
                    events       = hopEvents,
                    now          = now,
                    windowSec    = cfg.hopWindowSeconds,
                    maxDistinctApps      = cfg.hopDistinctApps,
                )
            } else {
                AppHoppingDetector.Result.NONE
            }

        // ── Long Session — continuous foreground time on currentApp ──────
        // The event-derived session start is only used when the event's
        // package matches currentApp; otherwise 0 is passed.
        val currentAppEv = usageTracker.foregroundInfoFromEvents
        // A session start from an event for a different package would misdate this app's session,
        // so 0 is passed instead.
        val startFromEvent = if (currentAppEv != null && currentAppEv.packageName == currentApp) {
            currentAppEv.sessionStartMs
        } else 0L

        val sessionResult = sessionBehavior.evaluate(
            currentApp,
            now,
            startFromEvent,
            cfg.sessionThresholdMinutes,
        )
        val sessionMinutes = sessionResult.sessionMinutes

        // ── Persist a new longest session asynchronously ─────────────────
        val sessionMinutesInt = sessionMinutes.toInt()
        // The stored value also takes the maximum, so a late or out-of-order write can never lower
        // the recorded longest session.
        if (sessionMinutesInt > lastLongestSessionWritten) {
            lastLongestSessionWritten = sessionMinutesInt
            serviceScope.launch {
                upsertDailyStats { it.copy(longestSessionMinutes = maxOf(it.longestSessionMinutes, sessionMinutesInt)) }
            }
        }

        // Compulsion scroll detection — always evaluated; the trigger
        // branches below gate on scrollEnabled + SCROLL_RATE themselves.
        val scrollResult = scrollBehavior.evaluate(
            scrollEnabled         = cfg.scrollEnabled,
            currentApp            = currentApp,
            scrollWindowMinutes   = cfg.scrollWindowMinutes,
            compulsionThreshold   = riskEngine.getScrollCompulsionThreshold(),
            now                   = now,
            hopScrollBoost        = cfg.scrollHardTriggerEventsPerMin,
        )

        // Each signal is zeroed or set false when its trigger is disabled, so disabled reasons add
        // nothing to the combined score. For example, hopScore with 3 distinct apps and a limit of
        // 4 is 0.75, and 6 apps clamp to 1.0. coerceAtLeast(1) avoids division by zero.
        val combined = riskEngine.evaluate(
            switchScore = if (isTriggerEnabled(cfg, TriggerReason.RAPID_APP_SWITCHING)) switchDetector.normalizedScore() else 0f,
            reopenScore = if (isTriggerEnabled(cfg, TriggerReason.REOPEN_LOOP)) reopenDetector.normalizedScoreForApp(currentApp) else 0f,
            appSwitching       = isTriggerEnabled(cfg, TriggerReason.RAPID_APP_SWITCHING) && switchesInWindow >= cfg.switchThreshold,
            reopenLoop         = isTriggerEnabled(cfg, TriggerReason.REOPEN_LOOP) && reopenDetector.hasReopenLoop(currentApp),
            sessionMinutes  = if (isTriggerEnabled(cfg, TriggerReason.LONG_SESSION)) sessionMinutes else 0f,
            sessionExceeds     = if (isTriggerEnabled(cfg, TriggerReason.LONG_SESSION) && sessionResult.triggered) cfg.sessionThresholdMinutes else 0,
            scrollCompulsive    = cfg.scrollEnabled
                && isTriggerEnabled(cfg, TriggerReason.SCROLL_RATE)
                && scrollResult.hardScrollTriggered,
            scrollComp          = if (cfg.scrollEnabled && isTriggerEnabled(cfg, TriggerReason.SCROLL_RATE))
                               scrollResult.compulsionProbability else 0f,
            scrollHits    = scrollResult.scrollRateCurrentApp,
            scrollLimit   = cfg.scrollHardTriggerEventsPerMin,
            hopScore = if (hopEnabledNow)
                            (hopResult.distinctApps.toFloat() /
                                cfg.hopDistinctApps.coerceAtLeast(1)).coerceIn(0f, 1f)
                        else 0f,
            hopTriggered  = hopEnabledNow && hopResult.triggered,
            combined = isTriggerEnabled(cfg, TriggerReason.COMBINED),
        )

        // ── Cycle logging ────────────────────────────────────────────────
        // The snapshot is kept in lastSnapshot.
        val chain = hopResult.describeChain()
        // Labels match the TriggerReason names. The enabled flag mirrors the gating used for each
        // trigger below. The daily threshold reads 0 when the daily limit is off.
        val readings = listOf(
            SignalSnapshot.Reading("RAPID_APP_SWITCHING", switchesInWindow.toDouble(), cfg.switchThreshold.toDouble(), isTriggerEnabled(cfg, TriggerReason.RAPID_APP_SWITCHING), ""),
            SignalSnapshot.Reading("CROSS_APP_HOP", hopResult.distinctApps.toDouble(), cfg.hopDistinctApps.toDouble(), hopEnabledNow, "apps"),
            SignalSnapshot.Reading("REOPEN_LOOP", reopenCount.toDouble(), cfg.reopenCount.toDouble(), isTriggerEnabled(cfg, TriggerReason.REOPEN_LOOP), "x"),
            SignalSnapshot.Reading("LONG_SESSION", round1(sessionMinutes), cfg.sessionThresholdMinutes.toDouble(), isTriggerEnabled(cfg, TriggerReason.LONG_SESSION), "min"),
            SignalSnapshot.Reading("SCROLL_RATE", scrollResult.scrollRateCurrentApp.toDouble(), cfg.scrollHardTriggerEventsPerMin.toDouble(), cfg.scrollEnabled && isTriggerEnabled(cfg, TriggerReason.SCROLL_RATE), "/min"),
            SignalSnapshot.Reading("COMBINED", round2(combined.score), riskEngine.effectiveThreshold().toDouble(), isTriggerEnabled(cfg, TriggerReason.COMBINED), ""),
            SignalSnapshot.Reading("RAPID_UNLOCKS", unlockBehavior.currentCount().toDouble(), cfg.unlockBurstThreshold.toDouble(), cfg.unlockBurstEnabled && isTriggerEnabled(cfg, TriggerReason.RAPID_UNLOCKS), ""),
            SignalSnapshot.Reading("DAILY_SCREEN_ON_LIMIT", screenOnBehavior.effectiveDailyMinutes(now).toDouble(), if (cfg.maxScreenOnDailyEnabled) cfg.maxScreenOnMinutesDaily.toDouble() else 0.0, cfg.maxScreenOnDailyEnabled && isTriggerEnabled(cfg, TriggerReason.DAILY_SCREEN_ON_LIMIT), "min"),
            SignalSnapshot.Reading("SCREEN_ON_STREAK", screenOnBehavior.currentStreakMinutes(now).toDouble(), cfg.maxScreenOnStreakMinutes.toDouble(), cfg.maxScreenOnStreakMinutes > 0 && isTriggerEnabled(cfg, TriggerReason.SCREEN_ON_STREAK), "min"),
        )
        // hopChain is null unless the hop window saw more than one visit.
        val snapshot = snapshotOf(now, cfg, currentApp, readings, extras = mapOf(
            "hopChain" to chain.takeIf { hopResult.visits > 1 },
            "scrollWindow" to "${scrollResult.scrollWindowCountCurrentApp}/${scrollResult.scrollRequiredEvents} in ${cfg.scrollWindowMinutes}m",
            "compulsionP" to round2(scrollResult.compulsionProbability),
            "compulsionActiveMin" to round1(scrollResult.compulsionActiveMinutes),
        ))
        lastSnapshot = snapshot
        logger.verbose(
            "EVAL app=$currentApp ${snapshot.describe()} hop=[${hopResult.describeChain()}] " +
            "scrollWin=${scrollResult.scrollWindowCountCurrentApp}/${scrollResult.scrollRequiredEvents} " +
            "compP=${round2(scrollResult.compulsionProbability)}"
        )

        // Clearing lastWatchSig here makes the next quieter cycle log a fresh WATCH line even if
        // its signature is unchanged.
        val shouldLog =
            (combined.score >= 0.5f) || (combined.triggered)

        if (shouldLog) {
            lastWatchSig = null
            logger.log(
                "cycle preset=${cfg.presetName} app=$currentApp ${snapshot.describe()} " +
                    "triggered=${combined.triggered} reason=${combined.reason} hop=[${chain}]"
            )
            serviceScope.launch {
                // Keeps the larger of the stored count and this cycle's window count, so the daily
                // figure never decreases.
                upsertDailyStats { it.copy(switchCount = switchesInWindow.coerceAtLeast(it.switchCount)) }
            }
        } else {
            // Low-activity cycles log a HEARTBEAT at most every 30 s;
            // anything else logs a WATCH line when its signature changes.
            val truClean = switchesInWindow <= 1 && reopenCount <= 0 && hopResult.distinctApps <= 2
            if (truClean) {
                // lastHeartbeatLogMs starts at 0, so the first clean cycle always logs.
                if (now - lastHeartbeatLogMs >= 30_000L) {
                    lastHeartbeatLogMs = now
                    logger.log("HEARTBEAT preset=${cfg.presetName} app=$currentApp ${snapshot.describe()}")
                }
            } else {
                // The signature leaves out scores and session time, so only count changes or a new
                // app produce another WATCH line.
                val sig = "app=$currentApp switch=$switchesInWindow reopen=$reopenCount hop=${hopResult.distinctApps}"
                if (sig != lastWatchSig) {
                    logger.log("WATCH preset=${cfg.presetName} ${snapshot.describe()} app=$currentApp")
                    lastWatchSig = sig
                }
            }
        }

        // ── Toast usage warnings ────────────────────────────────────────
        if (cfg.toastUsageWarnings && !combined.triggered) {
            // Toasts are skipped when the combined score triggered. Daily, streak, unlock or
            // compulsion triggers below can still fire in the same cycle.
            showUsageToastsIfNeeded(
                cfg, reopenCount, sessionMinutes, scrollResult.scrollRateCurrentApp,
                switchesInWindow, dailyResult.screenOnMinutes
            )
        }

        // ── Priority 1: Daily screen-on limit ────────────────────────────
        if (dailyResult.triggered && !inPostUnlockGrace &&
            isTriggerEnabled(cfg, TriggerReason.DAILY_SCREEN_ON_LIMIT)) {
            // Priorities run in order and the first accepted trigger returns. If executeTrigger
            // returns false, the lower priorities still get a chance.
            if (executeTrigger(now, cfg, TriggerCandidate(
                    reason    = TriggerReason.DAILY_SCREEN_ON_LIMIT,
                    app       = currentApp,
                    value     = dailyResult.screenOnMinutes,
                    threshold = dailyResult.limitMinutes.toDouble(),
                    detail    = "${dailyResult.screenOnMinutes} min today / ${dailyResult.limitMinutes} min daily limit",
                ), snapshot)) return 1500L
        } else if (dailyResult.pending) {
            // Logged whenever the daily branch does not run and the daily result is pending,
            // including during grace or when the trigger is disabled.
            logSkip("daily-limit-pending armedAt=${fmtTime(dailyArmedAtMs)}")
        }

        // ── Priority 2: Continuous streak ────────────────────────────────
        if (streakResult.triggered && !inPostUnlockGrace &&
            isTriggerEnabled(cfg, TriggerReason.SCREEN_ON_STREAK)) {
            if (executeTrigger(now, cfg, TriggerCandidate(
                    reason    = TriggerReason.SCREEN_ON_STREAK,
                    app       = currentApp,
                    value     = streakResult.screenOnMinutes,
                    threshold = streakResult.limitMinutes.toDouble(),
                    detail    = "${streakResult.screenOnMinutes} min continuous / ${streakResult.limitMinutes} min limit",
                ), snapshot)) return 1500L
        }

        // ── Priority 3: Rapid Unlocks ──────────────────────────────────
        if (unlockResult.triggered && isTriggerEnabled(cfg, TriggerReason.RAPID_UNLOCKS)) {
            if (executeTrigger(now, cfg, TriggerCandidate(
                    reason    = TriggerReason.RAPID_UNLOCKS,
                    app       = currentApp,
                    value     = unlockResult.unlockCount.toDouble(),
                    threshold = cfg.unlockBurstThreshold.toDouble(),
                    detail    = "${unlockResult.unlockCount} unlocks in ${unlockResult.windowSeconds}s (limit ${cfg.unlockBurstThreshold})",
                ), snapshot)) return 1500L
        }

        // ── Priority 4: Compulsion ────────────────────────────────────────
        if (scrollResult.compulsionTriggered && cfg.scrollEnabled &&
            isTriggerEnabled(cfg, TriggerReason.SCROLL_RATE)) {
            // Compulsion is gated by the SCROLL_RATE switch but recorded under its own COMPULSION
            // reason.
            if (executeTrigger(now, cfg, TriggerCandidate(
                    reason    = TriggerReason.COMPULSION,
                    app       = currentApp,
                    value     = round2(scrollResult.compulsionProbability),
                    threshold = round2(scrollResult.compulsionThreshold),
                    detail    = "${currentApp.substringAfterLast('.')}: compulsive scrolling for ${"%.1f".format(Locale.US, scrollResult.compulsionActiveMinutes)} min (window ${cfg.scrollWindowMinutes} min)",
                ), snapshot)) return 1500L
        }

        // ── Priority 5: Cumulative Risk (COMBINED) ───────────────────────────
        if (combined.triggered) {
            // Attribute the risk to the reason reported by the engine.
            val shortApp = currentApp.substringAfterLast('.')
            // Uses the value and threshold of the signal the engine blamed. Any other reason falls
            // back to COMBINED, shown as whole percentages, so a score of 0.734 prints 73%.
            val cand = when (combined.reason) {
                TriggerReason.REOPEN_LOOP -> TriggerCandidate(
                    reason = TriggerReason.REOPEN_LOOP,
                    app    = currentApp,
                    value  = reopenCount.toDouble(),
                    threshold = cfg.reopenCount.toDouble(),
                    detail = "$shortApp re-opened ${reopenCount}× in ${cfg.reopenWindowSeconds}s (limit ${cfg.reopenCount})",
                )
                TriggerReason.CROSS_APP_HOP -> TriggerCandidate(
                    reason = TriggerReason.CROSS_APP_HOP,
                    app    = currentApp,
                    value  = hopResult.distinctApps.toDouble(),
                    threshold = cfg.hopDistinctApps.toDouble(),
                    detail = "Hopped through ${hopResult.distinctApps} apps: ${hopResult.describeChain()} (limit ${cfg.hopDistinctApps})",
                )
                TriggerReason.RAPID_APP_SWITCHING -> TriggerCandidate(
                    reason = TriggerReason.RAPID_APP_SWITCHING,
                    app    = currentApp,
                    value  = switchesInWindow.toDouble(),
                    threshold = cfg.switchThreshold.toDouble(),
                    detail = "$switchesInWindow switches in ${cfg.switchWindowMinutes} min (limit ${cfg.switchThreshold})",
                )
                TriggerReason.SCROLL_RATE -> TriggerCandidate(
                    reason = TriggerReason.SCROLL_RATE,
                    app    = currentApp,
                    value  = scrollResult.scrollRateCurrentApp.toDouble(),
                    threshold = cfg.scrollHardTriggerEventsPerMin.toDouble(),
                    detail = "$shortApp: ${scrollResult.scrollWindowCountCurrentApp} scrolls in ${cfg.scrollWindowMinutes} min (limit ${cfg.scrollHardTriggerEventsPerMin}/min)",
                )
                TriggerReason.LONG_SESSION -> TriggerCandidate(
                    reason = TriggerReason.LONG_SESSION,
                    app    = currentApp,
                    value  = round1(sessionMinutes),
                    threshold = cfg.sessionThresholdMinutes.toDouble(),
                    detail = "$shortApp open ${"%.1f".format(Locale.US, sessionMinutes)} min (limit ${cfg.sessionThresholdMinutes} min)",
                )
                else -> TriggerCandidate(
                    reason = TriggerReason.COMBINED,
                    app    = currentApp,
                    value  = round2(combined.score),
                    threshold = riskEngine.effectiveThreshold().toDouble(),
                    detail = "$shortApp: combined risk ${(combined.score * 100).toInt()}% (limit ${(riskEngine.effectiveThreshold() * 100).toInt()}%)",
                )
            }
            if (executeTrigger(now, cfg, cand, snapshot)) return 1500L
        }

        // Nothing fired, but the app is in active use, so the short interval is kept.
        return 1500L
    }

    /** Builds a SignalSnapshot for the given readings. */
    private fun snapshotOf(
        now: Long,
        cfg: MonitoringConfig?,
        app: String,
        readings: List<SignalSnapshot.Reading>,
        extras: Map<String, Any?> = emptyMap(),
    ): SignalSnapshot {
        // LEARNING while the learning week is active on a calibration-context preset.
        val phase = if (learningWeekActive(now) && PresetFactory.isCalibrationContextPreset(cfg?.presetId))
            // A null cfg passes a null preset id to the calibration check.
            LearningModel.Phase.LEARNING else LearningModel.Phase.ACTIVE
        return SignalSnapshot(
            ts            = now,
            currentApp    = app,
            activePresetId = cfg?.presetId,
            activePresetName = cfg?.presetName,
            phase         = phase,
            readings      = readings,
            extras        = extras,
        )
    }

}
