/*
 * Runs a foreground Android service that polls for compulsive phone use every 1.5 to 60 seconds
 * and answers it with timed overlay blocks or learning popups. Preference and database flows,
 * screen broadcasts, and intents from the UI and overlay update cached fields and post to a
 * conflated wake channel. A single monitor loop drains that channel, resolves the active preset
 * from schedule and location, scores the detectors and fires at most one trigger per cycle. Work
 * launched on serviceScope runs one task at a time. onCreate builds the collaborators, then
 * onStartCommand goes foreground, runs startup once and starts the loop.
 */
package com.telrero.service

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import com.telrero.BuildConfig
import com.telrero.data.AppPreferences
import com.telrero.data.ConfigDefaults
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.MonitoringConfig
import com.telrero.data.MonitoringGlobals
import com.telrero.data.Preset
import com.telrero.data.PresetFactory
import com.telrero.data.PresetSchedule
import com.telrero.data.WhitelistManager
import com.telrero.data.db.AppDatabase
import com.telrero.data.db.DailyStats
import com.telrero.data.db.DailyStatsDao
import com.telrero.data.db.InterventionLog
import com.telrero.data.db.InterventionLogDao
import com.telrero.data.db.PresetDao
import com.telrero.detection.AppClassifier
import com.telrero.detection.AppHoppingDetector
import com.telrero.detection.AppSwitchDetector
import com.telrero.detection.EventFilterPipeline
import com.telrero.detection.ReopenDetector
import com.telrero.detection.ScreenOnBehavior
import com.telrero.detection.ScrollBehavior
import com.telrero.detection.ScrollDetectorService
import com.telrero.detection.SessionBehavior
import com.telrero.detection.UnlockBehavior
import com.telrero.detection.UsageTracker
import com.telrero.engine.AdaptiveLimitManager
import com.telrero.engine.AllowListPolicy
import com.telrero.engine.BlockDurationPolicy
import com.telrero.engine.LearningModel
import com.telrero.engine.PresetResolver
import com.telrero.engine.RiskEngine
import com.telrero.engine.SignalSnapshot
import com.telrero.engine.TriggerGate
import com.telrero.engine.TriggerReason
import com.telrero.receiver.ScreenStateReceiver
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class MonitorService : Service() {

    // Coroutine scope for service work, running one task at a time
    private val serviceScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1) + SupervisorJob())

    // Monitor loop job
    @Volatile
    private var monitorJob: Job? = null

    // Wake signal for the monitor loop; conflated so pending wakes collapse into one.
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    // Detectors
    internal val switchDetector = AppSwitchDetector()
    /**
     * The detectors are reconfigured from the active config on every evaluated cycle. They are
     * cleared after triggers, block ends and preset changes, so counts never carry across those
     * boundaries except where keepCountersAfterPopup spares the switch detector.
     */
    internal val reopenDetector = ReopenDetector()
    /**
     * updateConfig receives the preset's mode, threshold and scroll settings at the start of every
     * evaluateSignals call, before evaluate is asked for a combined score.
     */
    private val riskEngine = RiskEngine()

    internal val unlockBehavior = UnlockBehavior()
    /**
     * Created on first use and handed riskEngine.compulsionCalculator, so scroll compulsion
     * scoring uses the calculator owned by the risk engine instead of a separate one.
     */
    internal val scrollBehavior by lazy { ScrollBehavior(riskEngine.compulsionCalculator) }
    /**
     * Fed from four places: screen on/off broadcasts, unlocks, onCycle on each cycle where a
     * foreground app is known, and the resets done after a trigger, a block end or a preset
     * change.
     */
    internal val sessionBehavior = SessionBehavior()

    /**
     * These lateinit collaborators are assigned in onCreate. Android runs onCreate before
     * onStartCommand, so every later path finds them set.
     */
    private lateinit var prefs: AppPreferences
    private lateinit var logger: DiagnosticsLogger
    internal lateinit var usageTracker: UsageTracker
    private lateinit var whitelistManager: WhitelistManager
    private lateinit var statsDao: DailyStatsDao
    private lateinit var presetDao: PresetDao
    private lateinit var interventionLogDao: InterventionLogDao
    private lateinit var notifier: MonitorNotifier
    private lateinit var locationTracker: LocationTracker
    private lateinit var screenStateReceiver: ScreenStateReceiver

    /**
     * restoreFromPrefs is called in onCreate, and its blockUntilMs then seeds
     * postPopupEventFloorMs. A block reserved before the service was recreated therefore still
     * filters old events.
     */
    internal lateinit var triggerGate: TriggerGate
    private lateinit var overlayController: OverlayController
    private lateinit var consequenceCoordinator: ConsequenceCoordinator
    internal lateinit var screenOnBehavior: ScreenOnBehavior
    private lateinit var adaptiveLimitManager: AdaptiveLimitManager
    /**
     * Starting at 0 makes the first armed cycle run the adaptive weekly check at once, because now
     * minus 0 exceeds any interval.
     */
    private var lastAdaptiveCheckMs: Long = 0L
    /**
     * Mirrors prefs.monitoringEnabled. It stays false until that flow first emits, so cycles
     * before then take the monitoring-disabled path and poll at the idle rate.
     */
    @Volatile internal var monitoringEnabledCached = false
    /**
     * While false, the next enabled cycle runs the arming branch: it sets a fresh grace, reseeds
     * the session, screen-on and scroll baselines, and returns without evaluating.
     */
    internal var wasMonitoringEnabled = false
    /**
     * Guards the one-time startup coroutine. It is set before the launch, so a second start
     * command arriving while startup is still running does not start it again.
     */
    @Volatile private var startupDone = false
    /**
     * Loaded from preferences in startup. Its level advances only when a non-learning block is
     * actually shown, and lastBlockEndMs is stamped when such a block ends.
     */
    @Volatile private var escalationState = BlockDurationPolicy.EscalationState()
    private var lastEffectiveDailyLimit = -1
    /**
     * Two independent throttles: this one limits the HEARTBEAT log line to one per 30 s, and
     * lastHeartbeatWriteMs limits the datastore heartbeat to one per 15 s.
     */
    private var lastHeartbeatLogMs = 0L
    private var lastHeartbeatWriteMs = 0L
    /**
     * -1 never equals a real minute count, so the first persistScreenOn call, and the first one
     * after a day change, always writes.
     */
    private var lastPersistedScreenMinutes = -1
    /**
     * Set only by ACTION_STOP and cleared by any other start command. While true, onDestroy and
     * onTaskRemoved schedule no restart alarm.
     */
    @Volatile private var stopRequestedByUser = false
    /**
     * End of the arming grace. It is 0 until the first arm, and after that it is now plus
     * ARMING_GRACE_SECONDS in milliseconds. Cycles before it only log arming-grace.
     */
    internal var monitoringArmedAt = 0L
    /**
     * Timestamp of the last unlock broadcast. It is used as a lower bound for usage events and to
     * open the 7 s post-unlock grace that holds back the daily and streak triggers.
     */
    internal var lastUserPresentAtMs = 0L
    /**
     * Passed to evaluateDaily as the moment the daily limit may start firing. It stays 0 until the
     * effective limit changes from a known value to a positive one.
     */
    private var dailyArmedAtMs = 0L
    private var lastSkipLogTimeMs = 0L
    private var lastSkipReason: String? = null
    // Daily counters
    private var countersDate: String? = null
    /**
     * Highest whole session minute already written to daily_stats. It keeps the longest-session
     * upsert from running on every cycle and is set back to 0 when the day changes.
     */
    private var lastLongestSessionWritten = 0
    // These caches prevent duplicate toasts during one monitor lifetime.
    private var lastToastReopenCount = 0
    private var lastToastUnlockCount = 0
    private var lastToastSessionPct = 0
    private var lastToastScrollPct = 0
    private var lastToastDailyPct = 0
    private var lastToastSwitchCount = 0
    // Config snapshot
    @Volatile internal var allPresets: List<Preset> = emptyList()
    /**
     * Replaced on each emission of prefs.monitoringGlobals. MonitoringConfig.from merges it with
     * the active preset, and it also supplies the compulsion weights, the bounce threshold and the
     * dismiss-on-preset-change flag.
     */
    @Volatile internal var globals = MonitoringGlobals()
    /**
     * Set to null on a preset change so that the next evaluated cycle logs its CONFIG line even
     * when the signature matches the one before.
     */
    private var lastConfigSignature: String? = null
    // Current preset resolution
    @Volatile private var activeResolution: PresetResolver.Resolution? = null
    /**
     * Written only by evaluatePresets. While it is null, getActiveConfig returns null and
     * runMonitorCycle idles at ACTIVE_POLL_MS without running detectors.
     */
    @Volatile private var activePresetId: String? = null
    /**
     * Presets are not evaluated before the first database emission. An empty list that was never
     * loaded therefore cannot clear the active preset.
     */
    @Volatile internal var presetsLoaded = false
    /**
     * Holds the source of a pending preset check, and runMonitorCycle clears it when the check
     * runs. requestPresetCheck overwrites it, so when several requests coalesce only the latest
     * source is logged.
     */
    @Volatile private var presetCheckRequested: String? = "startup"
    /**
     * Starts at -1 so the first eligible cycle always evaluates presets, even if no request is
     * pending.
     */
    private var lastPresetCheckMinute = -1
    /**
     * Maps each preset id to the time of its last INSIDE reading. An OUTSIDE reading removes the
     * entry and an UNKNOWN reading leaves it alone. A copy goes into PresetResolver.Context on
     * each evaluation.
     */
    private val lastInsideAtMs: MutableMap<String, Long> = mutableMapOf()
    /**
     * Caches the last status string written to preferences, so an unchanged location status is not
     * rewritten on every preset evaluation.
     */
    private var lastLocationStatusText: String? = null
    /**
     * Makes the missing background-location warning and its notification fire at most once per
     * service instance.
     */
    private var warnedBackgroundLocation = false
    /**
     * These three caches are fed by preference flows. learningWeekActive and
     * learningWeekHousekeeping read them, and none of them reads the preferences directly.
     */
    @Volatile internal var calibrationEnabledCached = false
    @Volatile internal var calibrationStartCached = 0L
    private var lastCalibrationCheckMs = 0L
    @Volatile internal var pausedUntilCached = 0L
    // Active block tracking
    @Volatile private var activeBlock: ActiveBlock? = null
    /**
     * Stamped by onBlockEnded. For 7 s after it, inPostUnlockGrace is true, which holds back the
     * daily and streak triggers.
     */
    private var lastBlockEndedAtMs = 0L
    /**
     * Last humanReason stored with setActivePreset. When the same preset stays active, the stored
     * reason is rewritten only when this text changes.
     */
    private var lastActiveReasonText: String? = null
    /**
     * Last foreground app that passed the safe-app filter. onBlockEnded realigns the session to
     * it, and handleManualFlag falls back to it when no fresh snapshot exists.
     */
    @Volatile private var lastEvaluatedApp: String? = null
    /**
     * Last evaluated snapshot. It is reset to null when no preset is active. handleManualFlag
     * reuses it when it is at most 30 s old, and otherwise borrows its readings.
     */
    @Volatile private var lastSnapshot: SignalSnapshot? = null
    /**
     * Signature of the last WATCH log line. It is set to null wherever the next WATCH line should
     * print even if nothing changed.
     */
    private var lastWatchSig: String? = null
    private var lastOrientation = 0
    /**
     * Lower bound for usage events, combined with the last unlock time by maxOf. A trigger sets it
     * to the predicted block end, a block end sets it to that moment, and a preset change raises
     * it to now if it was lower.
     */
    private var postPopupEventFloorMs = 0L
    /**
     * Spacing stamps for learning popups. They are written only after a popup was actually shown,
     * overall and per reason.
     */
    private var lastLearningPopupAtMs = 0L
    private val lastLearningPopupByReason: MutableMap<TriggerReason, Long> = mutableMapOf()
    /**
     * Outcome probe for the last ended block, filled by onBlockEnded. A logId of 0 means nothing
     * is pending, which also happens when the intervention insert failed or had not finished.
     */
    private var pendingOutcomeLogId = 0L
    private var pendingOutcomeApp: String? = null
    private var pendingOutcomePresetId: String? = null
    private var pendingOutcomeEndAtMs = 0L
    /**
     * Home-screen packages from detectLauncherPackages. They count as safe apps and are excluded
     * from the manual-flag recent-app list.
     */
    internal var launcherPackages: Set<String> = emptySet()

    /**
     * Builds the collaborators in dependency order, restores the trigger gate and its event floor,
     * registers the screen receiver, seeds the current screen state and starts the input
     * collectors. The monitor loop itself is started by onStartCommand.
     */
    override fun onCreate() {
        super.onCreate()
        prefs = AppPreferences(applicationContext)
        logger = DiagnosticsLogger(applicationContext)
        usageTracker = UsageTracker(applicationContext)
        whitelistManager = WhitelistManager(applicationContext, prefs)
        // The three DAOs come from one AppDatabase instance. presetDao feeds both allPresets and
        // the startup migration.
        val db = AppDatabase.getInstance(applicationContext)
        statsDao = db.dailyStatsDao()
        presetDao = db.presetDao()
        interventionLogDao = db.interventionLogDao()
        // Read once per service instance. A launcher installed later is not treated as a launcher
        // until the service is created again.
        launcherPackages = detectLauncherPackages()
        // The gate receives serviceScope, so any work it launches runs under the same
        // one-at-a-time dispatcher and is cancelled in onDestroy.
        triggerGate = TriggerGate(prefs, logger, serviceScope)
        overlayController = OverlayController(applicationContext, logger)
        consequenceCoordinator = ConsequenceCoordinator(applicationContext, logger)
        screenOnBehavior = ScreenOnBehavior(prefs, statsDao)
        adaptiveLimitManager = AdaptiveLimitManager(applicationContext, prefs)
        notifier = MonitorNotifier(applicationContext, logger)
        // The callback only records a request and posts a wake. The preset is re-resolved on the
        // next loop cycle, not inside the location callback.
        locationTracker = LocationTracker(applicationContext, logger) { reason ->
            // A location transition can change which preset applies.
            requestPresetCheck(reason)
        }
        // Tell ScrollDetectorService the actual screen height. Read once; rotation is not handled here.
        ScrollDetectorService.screenHeightPixels = resources.displayMetrics.heightPixels
        // Must run before the check below, which reads the restored blockUntilMs to seed the event
        // floor.
        triggerGate.restoreFromPrefs()
        // If a restored block is still running, start the post-popup event floor at its end.
        val restoredGateAt = System.currentTimeMillis()
        if (triggerGate.blockUntilMs > restoredGateAt) {
            postPopupEventFloorMs = triggerGate.blockUntilMs
        }

        // Screen state callbacks take the event time and hand the work off to serviceScope.
        screenStateReceiver = ScreenStateReceiver(
            onScreenOn = {
                val now = System.currentTimeMillis()
                serviceScope.launch { handleScreenOn(now) }
            },
            onScreenOff = {
                val now = System.currentTimeMillis()
                serviceScope.launch { handleScreenOff(now) }
            },
            onUserPresent = {
                val now = System.currentTimeMillis()
                serviceScope.launch { handleUserPresent(now) }
            },
        )
        // ACTION_SCREEN_ON and ACTION_SCREEN_OFF are delivered only to receivers registered at
        // runtime, which is why this filter is registered here instead of in the manifest.
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        registerReceiver(screenStateReceiver, intentFilter)

        // The receiver only fires when the screen state changes, so seed the
        // current screen state at startup.
        serviceScope.launch { screenOnBehavior.initialize(isScreenCurrentlyOn(), System.currentTimeMillis()) }

        // The channel must exist before ensureForeground builds the first notification in
        // onStartCommand, which Android runs after onCreate.
        notifier.createChannel()
        // Starts the six flow collectors. Until they emit, the cached flags keep their defaults:
        // monitoring disabled, no presets, not paused.
        observeInputs()
        logger.log("SERVICE start monitor-created device=${Build.MANUFACTURER}/${Build.MODEL} " +
            "sdk=${Build.VERSION.SDK_INT} overlay=${Settings.canDrawOverlays(this)} " +
            "build=${BuildConfig.VERSION_NAME}/${BuildConfig.BUILD_TYPE}")
        logger.log("SERVICE launchers=${launcherPackages.joinToString(",")}")
    }

    // Screen and unlock broadcasts; the receiver hands each one to serviceScope.

    private suspend fun handleScreenOn(now: Long) {
        // Screen-on state is updated before the wake, so the cycle that the wake triggers already
        // sees the screen as on and drops from the 60 s screen-off delay to active polling.
        screenOnBehavior.onScreenOn(now)
        sessionBehavior.onScreenOn(now)
        logger.log("STATE screen-on source=broadcast")
        wake.trySend(Unit)
    }

    private suspend fun handleScreenOff(now: Long) {
        // The behaviours close the session first, so the forced persistScreenOn below stores
        // minutes that include the session that just ended.
        screenOnBehavior.onScreenOff(now)
        sessionBehavior.onScreenOff(now)
        // The minutes committed at screen-off are persisted at once.
        persistScreenOn(force = true)
        logger.log("STATE screen-off source=broadcast")
        wake.trySend(Unit)
    }

    /**
     * Runs on serviceScope. It stamps the unlock time used as an event floor and for the 7 s
     * grace, then wakes the loop so the unlocked state is evaluated at once.
     */
    private fun handleUserPresent(now: Long) {
        lastUserPresentAtMs = now
        // Unlocks before the gate's block end are not counted.
        unlockBehavior.onUserPresent(now, triggerGate.blockUntilMs)
        // The foreground app is resolved at unlock time and passed to onUnlock, so the session
        // tracker knows which app the unlock landed on.
        sessionBehavior.onUnlock(now, usageTracker.resolveForegroundApp(packageName, launcherPackages).packageName)
        logger.log("STATE user-present")
        wake.trySend(Unit)
    }

    /**
     * Handles stop, then goes foreground and dispatches the UI and overlay actions. It then runs
     * startup once and makes sure the loop is running. A null intent, as when the system restarts
     * a sticky service, only does the last three steps.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // The flag is set before stopSelf, so the onDestroy that follows skips the restart
            // alarm.
            stopRequestedByUser = true
            logger.log("SERVICE stop requested")
            stopSelf()
            return START_NOT_STICKY
        }
        // Any start command other than stop clears an earlier stop request, so a later destroy may
        // schedule a restart again.
        stopRequestedByUser = false
        // Called for every non-stop command, including UI actions. A service started with
        // startForegroundService, as the restart alarm does, must call startForeground soon after
        // it starts.
        ensureForeground()
        if (intent != null) when (intent.action) {
            ACTION_MANUAL_FLAG -> {
                // A missing source is recorded as unknown. The flag itself is handled on
                // serviceScope, where it can read the loop's state.
                val source = intent.getStringExtra(EXTRA_FLAG_SOURCE) ?: "unknown"
                serviceScope.launch { handleManualFlag(source) }
            }
            ACTION_REFRESH_PRESETS -> {
                logger.log("SERVICE preset-refresh requested by UI")
                requestPresetCheck("ui-refresh")
            }
            ACTION_BLOCK_ENDED -> {
                // A missing block id becomes 0, which onBlockEnded treats as "whatever block is
                // current".
                val blockId = intent.getLongExtra(EXTRA_BLOCK_ID, 0L)
                val reason  = intent.getStringExtra(EXTRA_END_REASON) ?: "unknown"
                serviceScope.launch { onBlockEnded(blockId, reason, System.currentTimeMillis()) }
            }
            ACTION_BLOCK_UPDATED -> {
                val blockId = intent.getLongExtra(EXTRA_BLOCK_ID, 0L)
                val endAt   = intent.getLongExtra(EXTRA_BLOCK_END_AT_MS, 0L)
                // Runs directly on the calling thread and not on serviceScope. It only touches the
                // @Volatile endsAtMs of the current block and the gate.
                onBlockUpdated(blockId, endAt)
            }
            ACTION_RECHECK_BLOCK_LOCATION -> {
                // Requests a fresh fix and then waits 5 s for it before re-resolving.
                // manualBlockCheck lets a proven preset change dismiss the block even before the
                // 30 s dismiss grace.
                serviceScope.launch {
                    val block = activeBlock
                    logger.decision("LOCATION_RECHECK_REQUESTED", mapOf("block" to block?.blockId))
                    // force a fresh fix before re-evaluating
                    locationTracker.requestFreshFix("manual-block-check", true)
                    delay(5_000L)
                    evaluatePresets(System.currentTimeMillis(), "manual-block-location-check", manualBlockCheck = true)
                }
            }

        }
        // startup runs only once, in the background on the service scope
        if (!startupDone) {
            // Set on the main thread before the coroutine starts, so only the first start command
            // in this instance runs startup.
            startupDone = true
            serviceScope.launch {
                startup()
            }
        }
        // A no-op while the existing loop job is active. After the enabled-flag collector cancels
        // the job, the next start command launches a new one.
        startMonitorLoop()
        // START_STICKY asks the system to recreate the service after a kill. The recreated service
        // receives a null intent, which skips straight to going foreground and starting the loop.
        return START_STICKY
    }

    /**
     * Runs once per service instance on serviceScope, in this order: reconcile sticky preferences,
     * migrate and upgrade anchors, load escalation, maybe start calibration, apply the strict
     * start, then request a preset check.
     */
    private suspend fun startup() {
        // reconcile the mirror of the sticky state
        prefs.reconcileStickyMirror()
        // The anchor upgrade runs only when the migration reports that it did something, so a
        // migrated store is not upgraded twice.
        if (prefs.migrateToV18IfNeeded(presetDao)) {
            LearningCoordinator.upgradeAnchorsV18(applicationContext, prefs, logger)
        }
        // load the persisted escalation state
        escalationState = prefs.getEscalationStateSync()

        // calibration: starts only if enabled, not started yet and chosen by the user
        val calibStart = prefs.calibrationStartMsSync
        // Starts the learning week only when calibration is enabled, has no start stamp yet, and
        // the user has already made the calibration choice. Otherwise the start is left to
        // learningWeekHousekeeping.
        if (prefs.calibrationEnabledSync && calibStart == 0L) {
            if (prefs.getCalibrationChoiceMade().first()) {
                prefs.startCalibration()
                logger.decision("LEARNING_WEEK_STARTED", mapOf("source" to "service-start"))
            }
        }

        // Runs after the possible calibration start, so it sees the new calibration stamp.
        LearningCoordinator.applyStrictStartIfNeeded(applicationContext, prefs, logger)

        // Requested last, so the first preset evaluation after startup sees the restored
        // escalation and calibration state.
        requestPresetCheck("startup-complete")
    }

    /**
     * Returning null makes the service start-only: clients talk to it through intents, never
     * through a binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The restart alarm is scheduled first, while the cached flags and logger are still usable.
     * Cancelling serviceScope then stops the loop and every collector.
     */
    override fun onDestroy() {
        scheduleSelfRestartIfNeeded("destroy")
        notifier.removeBanner()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a second teardown is swallowed here.
        try { unregisterReceiver(screenStateReceiver) } catch (e: Exception) { /* already unregistered */ }
        locationTracker.shutdown()
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Called when the app's task is removed from recents. It schedules the same 5 s restart as
     * onDestroy, unless the user stopped monitoring.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        scheduleSelfRestartIfNeeded("task-removed")
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Starts foreground with the current status text. From API 34 the special-use service type
     * must be given. A failure is only logged, and the service keeps running without foreground
     * status.
     */
    private fun ensureForeground() {
        val notif: Notification = notifier.build(currentNotificationText(System.currentTimeMillis()))
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(NOTIFICATION_ID, notif)
            }
        } catch (e: Exception) {
            logger.log("SERVICE startForeground failed ${e::class.java.simpleName}: ${e.message}")
        }
    }

    /**
     * Schedules a foreground-service start 5 s from now, unless the user asked to stop or
     * monitoring is off. Alarm failures are logged and not rethrown.
     */
    private fun scheduleSelfRestartIfNeeded(reason: String) {
        if (stopRequestedByUser) return

        // The stored preference is read, blocking, only when the cache says disabled. This covers
        // teardown before the enabled flow has emitted.
        val shouldRestart = monitoringEnabledCached || runBlocking {
            prefs.monitoringEnabled.first()
        }
        if (!shouldRestart) return

        try {
            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            val restartIntent = Intent(applicationContext, MonitorService::class.java).apply {
                action = ACTION_START
            }
            // A fixed request code with FLAG_UPDATE_CURRENT means repeated scheduling, from both
            // onTaskRemoved and onDestroy, updates one PendingIntent instead of stacking alarms.
            val pendingIntent = PendingIntent.getForegroundService(
                applicationContext, RESTART_REQUEST_CODE, restartIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val triggerAt = System.currentTimeMillis() + 5_000L
            // RTC_WAKEUP with setAndAllowWhileIdle can fire while the device is in Doze, though
            // the system may deliver it later than 5 s.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            logger.log("SERVICE restart-scheduled reason=$reason in=5s")
        } catch (e: Exception) {
            logger.log("SERVICE restart-schedule-failed reason=$reason error=${e.javaClass.simpleName}")
        }
    }

    /**
     * Launches six collectors on serviceScope. Each copies its flow's latest value into a cached
     * field and posts a wake, so the loop reads caches instead of suspending on storage during a
     * cycle.
     */
    private fun observeInputs() {
        serviceScope.launch {
            presetDao.getAllPresets().collect { presets ->
                allPresets = presets
                presetsLoaded = true
                wake.trySend(Unit)
            }
        }
        serviceScope.launch {
            prefs.monitoringGlobals.collect {
                globals = it
                // The verbose flag lives on the logger class, so it switches verbose logging for
                // every logger instance at once.
                DiagnosticsLogger.verbose = it.verboseLogs
                wake.trySend(Unit)
            }
        }
        serviceScope.launch {
            prefs.monitoringEnabled.collect { enabled ->
                monitoringEnabledCached = enabled
                wake.trySend(Unit)
                // Turning monitoring off cancels the loop and stops the service. onDestroy then
                // finds the cache false, reads the stored flag and schedules no restart if it is
                // still off.
                if (!enabled) {
                    monitorJob?.cancel()
                    monitorJob = null
                    stopSelf()
                }
            }
        }
        serviceScope.launch {
            prefs.monitorPausedUntilMs.collect {
                pausedUntilCached = it
                wake.trySend(Unit)
            }
        }
        serviceScope.launch {
            prefs.calibrationEnabled.collect {
                calibrationEnabledCached = it
                wake.trySend(Unit)
            }
        }
        serviceScope.launch {
            prefs.calibrationStartMs.collect {
                calibrationStartCached = it
                wake.trySend(Unit)
            }
        }
    }

    // ================================================================
    // External triggers
    // ================================================================

    /** Request an immediate preset check from a source. Survives coalescing. */
    fun requestPresetCheck(source: String) {
        // Public and callable from any thread, for example from the LocationTracker callback.
        // presetCheckRequested is @Volatile, and the last writer's source wins.
        presetCheckRequested = source
        wake.trySend(Unit) // conflated channel: never suspends, repeated wakes coalesce
    }

    // ================================================================
    // Monitor loop (single consumer, owns all timing)
    // ================================================================

    private fun startMonitorLoop() {
        // Launches at most one loop. Each iteration runs a cycle, then waits either the delay the
        // cycle returned or until a wake arrives, whichever comes first.
        if (monitorJob?.isActive == true) return
        monitorJob = serviceScope.launch {
            while (isActive) {
                // If the cycle throws, the loop falls back to ACTIVE_POLL_MS, so an error retries
                // after 1.5 s instead of stalling.
                var nextDelay = ACTIVE_POLL_MS
                try {
                    nextDelay = runMonitorCycle()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.log("CYCLE_ERROR ${e.javaClass.simpleName}: ${e.message} at ${e.stackTrace.firstOrNull()}")
                }
                // One pending wake is consumed per wait. A wake posted during a cycle stays in the
                // conflated channel, so the next wait returns at once and the loop runs again.
                withTimeoutOrNull(nextDelay) {
                    wake.receive() // ends the wait early when another coroutine signals a wake
                }
            }
        }
    }

    /**
     * True for 7 days from the stored start. For example, a start at T stays active until T +
     * 604,800,000 ms. A start of 0 means the week has not begun.
     */
    private fun learningWeekActive(now: Long): Boolean =
        calibrationEnabledCached && calibrationStartCached > 0L &&
            (now - calibrationStartCached) < LEARNING_WEEK_MS

    /**
     * Looks the id up in the latest preset list on every call, so changes to the preset's fields
     * show up on the next cycle without re-resolving.
     */
    private fun getActivePreset(): Preset? = activePresetId?.let { id -> allPresets.firstOrNull { it.id == id } }

    /**
     * A fresh MonitoringConfig is built from the preset plus globals on every call. Null means no
     * preset is active or the active id no longer exists.
     */
    private fun getActiveConfig(): MonitoringConfig? = getActivePreset()?.let { MonitoringConfig.from(it, globals) }

    /**
     * Monitor tick. Returns the delay in ms until the next tick:
     * - 1500ms after arming, during the grace, in post-block-quiet or with no active preset
     * - 3000ms with a block active, or paused/disabled with the screen ON
     * - 30s/60s with the screen OFF
     */
    private suspend fun runMonitorCycle(): Long {
        // One timestamp is used for the whole cycle, so every gate, detector and log line in it
        // refers to the same instant.
        val now = System.currentTimeMillis()
        // Throttled heartbeat: one write to the datastore every 15s
        // while the loop is alive.
        if (now - lastHeartbeatWriteMs >= HEARTBEAT_WRITE_INTERVAL_MS) {
            lastHeartbeatWriteMs = now
            prefs.setServiceHeartbeatMs(now)
        }
        // Sync screenOnBehavior with the device's real state every tick.
        val screenInteractive = isScreenCurrentlyOn()
        // The poll corrects missed broadcasts. When a screen-off broadcast is lost, this path
        // still closes the session and flushes the minutes.
        if (screenInteractive != screenOnBehavior.screenOn) {
            screenOnBehavior.syncScreenState(screenInteractive, now)
            // Explicit trace when the poll corrects the state.
            logger.log("STATE screen-sync source=poll value=${if (screenInteractive) "ON" else "OFF"}")
            // If the poll sees OFF, force a flush of the screen-on time.
            if (!screenInteractive) {
                persistScreenOn(force = true)
            }
        }
        // Log ONE ROTATION entry per orientation change, read from
        // resources.configuration. The first tick is filtered out (lastOrientation ==
        // initial UNDEFINED) so the first reading is not logged.
        val currentOrientation = resources.configuration.orientation
        // ORIENTATION_UNDEFINED is 0, matching the initial lastOrientation, so the first tick only
        // stores the orientation.
        if (currentOrientation != lastOrientation && lastOrientation != android.content.res.Configuration.ORIENTATION_UNDEFINED) {
            val label = if (currentOrientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) "LANDSCAPE" else "PORTRAIT"
            logger.log("ROTATION orientation=$label")
        }
        lastOrientation = currentOrientation
        // Re-sync the block's expiry on every tick.
        reconcileBlockExpiry(now)
        // Presets are evaluated only once they are loaded, the screen is
        // ON or no preset is active, and the minute of the day changed or a
        // request is pending.
        val timeOfDayMin = (now / 60_000L).toInt()
        val requested = presetCheckRequested
        // With the screen off and a preset already active, the evaluation is deferred until the
        // screen comes back on. With no active preset, it runs even with the screen off.
        if (presetsLoaded && (screenInteractive || activePresetId == null) &&
            (timeOfDayMin != lastPresetCheckMinute || requested != null)
        ) {
            lastPresetCheckMinute = timeOfDayMin
            presetCheckRequested = null
            // Sync the sensors BEFORE evaluating the preset.
            updateSensors(now, screenInteractive)
            evaluatePresets(now, requested ?: "minute")
        }
        // Sync sensors BEFORE any path that may return.
        updateSensors(now, screenInteractive)
        // Refresh the notification text.
        notifier.update(currentNotificationText(now))
        // If still paused, dismiss the block and wait.
        if (pausedUntilCached > now) {
            // A pause ends any running block or gate reservation through the same path as a normal
            // block end.
            dismissActiveBlock("monitoring-paused", now)
            logSkip("monitoring-paused remaining=${(pausedUntilCached - now) / 1000}s")
            // Left true during the pause. The expiry branch below sets it to false, so the first
            // cycle after the pause re-arms.
            wasMonitoringEnabled = true
            return if (!screenInteractive) SCREEN_OFF_POLL_MS else IDLE_POLL_MS
        }
        // The pause has expired. Clear the flag if one was set.
        if (pausedUntilCached > 0L) {
            // Clears the stored pause time, so this branch runs once per expired pause and not on
            // every later cycle.
            prefs.clearMonitoringPause()
            wasMonitoringEnabled = false
        }
        // With monitoring off, NO behaviour signals are evaluated.
        // wasMonitoringEnabled=false makes the next ON reset the baselines.
        if (!monitoringEnabledCached) {
            dismissActiveBlock("monitoring-disabled", now)
            logSkip("monitoring-disabled")
            wasMonitoringEnabled = false
            return if (!screenInteractive) SCREEN_OFF_POLL_MS else IDLE_POLL_MS
        }
        // OFF→ON transition: re-arm graces and reset session anchors so the
        // first interaction with apps while ON doesn't fire on time that
        // accumulated while monitoring was off.
        if (!wasMonitoringEnabled) {
            // From here until monitoringArmedAt, cycles only log arming-grace, so activity from
            // before monitoring was enabled cannot fire a trigger.
            monitoringArmedAt = now + ConfigDefaults.ARMING_GRACE_SECONDS * 1000L
            val fg = usageTracker.resolveForegroundApp(packageName, launcherPackages).packageName
            sessionBehavior.initialize(now, fg)
            // The daily base comes from the persisted minutes for today, so the daily limit counts
            // screen time from before monitoring was switched on.
            screenOnBehavior.setBaseMinutes(prefs.screenOnMinutesToday.first())
            scrollBehavior.initialize(now)
            wasMonitoringEnabled = true
            logger.log("ARM monitor enabled. grace=15s baseForeground=${fg ?: "none"}")
            // Short delay after arming so the next tick comes soon.
            return ACTIVE_POLL_MS
        }
        // Normal ON→ON: make sure the daily counters are up to date.
        ensureDailyCountersForToday(now)
        // Calibration-week housekeeping, gated by a 60s interval.
        if (now - lastCalibrationCheckMs >= 60_000L) {
            // The stamp is set before the housekeeping call, so an exception inside it is not
            // retried until the next 60 s window.
            lastCalibrationCheckMs = now
            learningWeekHousekeeping(now)
        }
        // Weekly evaluation of the adaptive limits, gated by 1h
        // through lastAdaptiveCheckMs.
        if (now - lastAdaptiveCheckMs >= ConfigDefaults.ADAPTIVE_CHECK_INTERVAL_MS) {
            lastAdaptiveCheckMs = now
            adaptiveLimitManager.maybeEvaluateWeekly(now)
        }
        // After arming: no evaluation until the grace expires.
        if (now < monitoringArmedAt) {
            logSkip("arming-grace")
            return ACTIVE_POLL_MS
        }
        // With the screen off, a running block is polled every 30 s so that its expiry is
        // reconciled, and otherwise every 60 s.
        if (!screenInteractive) {
            logSkip("screen-off")
            return if (activeBlock != null) SCREEN_OFF_BLOCK_POLL_MS else SCREEN_OFF_POLL_MS
        }
        val block = activeBlock
        // A running block stops evaluation here. Detectors resume only after onBlockEnded clears
        // activeBlock.
        if (block != null) {
            logSkip("block-active id=${block.blockId} reason=${block.reason} ends=${fmtTime(block.endsAtMs)}")
            return IDLE_POLL_MS
        }
        // Post-block quiet: while the triggerGate blocks, signals are not escalated.
        if (triggerGate.isBlocking(now)) {
            // Integer division rounds down. For example, 4,999 ms left logs remaining=4s.
            val quietRemainingSec = (triggerGate.blockUntilMs - now) / 1000
            logSkip("post-block-quiet remaining=${quietRemainingSec}s")
            return ACTIVE_POLL_MS
        }
        // Resolve the active config. Null (no active preset) → no signals are evaluated.
        val cfg = getActiveConfig()
        if (cfg == null) {
            logSkip("no-active-preset (idle until a preset matches)")
            // Clear the snapshot when going idle.
            lastSnapshot = null
            return ACTIVE_POLL_MS
        }
        // Reset the last skip reason: a config is active and evaluation follows.
        lastSkipReason = null
        // Log the config signature only when it changed since the last tick.
        val sig = cfg.signature()
        if (sig != lastConfigSignature) {
            logger.log("CONFIG $sig")
            lastConfigSignature = sig
        }
        // When the effective daily limit changes to a value > 0, arm
        // dailyArmedAtMs 10 min ahead and record it as a DECISION.
        val currentDailyValue = if (cfg.maxScreenOnDailyEnabled) cfg.maxScreenOnMinutesDaily else 0
        // The value is 0 when the daily limit is disabled, so switching the limit off and back on
        // counts as a change from 0 and arms again.
        if (currentDailyValue != lastEffectiveDailyLimit) {
            // lastEffectiveDailyLimit starts at -1, so the first value seen is only
            // recorded and never arms. Arming happens only on a change from a known value (0 or
            // more) to a positive one. For example, 0→120 at 10:00 arms at 10:10, and 90→60
            // re-arms too.
            if (lastEffectiveDailyLimit >= 0 && currentDailyValue > 0) {
                dailyArmedAtMs = now + ConfigDefaults.DAILY_LIMIT_SAFETY_DELAY_MS
                logger.decision("DAILY_LIMIT_ARMING", mapOf(
                    "from" to lastEffectiveDailyLimit,
                    "to" to currentDailyValue,
                    "armedAt" to fmtTime(dailyArmedAtMs),
                ))
            }
            lastEffectiveDailyLimit = currentDailyValue
        }
        // The remaining gates have passed, so the detectors run and the cycle delay comes from the
        // evaluation.
        return evaluateSignals(now, cfg)
    }

    /**
     * Runs one evaluation per cycle: it reads usage events, resolves the foreground app, scores the
     * detectors and fires at most one trigger.
     * Returns 3000 when the current app is skipped (none, self, launcher, noise, safe utility,
     * whitelisted) and 1500 otherwise, whether or not a trigger fired.
     */
    private suspend fun evaluateSignals(now: Long, cfg: MonitoringConfig): Long {

        // Apply the preset's scroll direction filter.
        val dirUpper = cfg.scrollDirection.uppercase(Locale.US)
        // Upper-casing with Locale.US makes lower-case stored values match. Any unrecognised
        // value, including an empty one, maps to ANY.
        val filterDir = when (dirUpper) {
            "VERTICAL_ONLY" -> ScrollDetectorService.ScrollDirectionFilter.VERTICAL_ONLY
            "HORIZONTAL_ONLY" -> ScrollDetectorService.ScrollDirectionFilter.HORIZONTAL_ONLY
            "UP_ONLY" -> ScrollDetectorService.ScrollDirectionFilter.UP_ONLY
            "DOWN_ONLY" -> ScrollDetectorService.ScrollDirectionFilter.DOWN_ONLY
            else -> ScrollDetectorService.ScrollDirectionFilter.ANY
        }

        // The filter is set on ScrollDetectorService's static state on every cycle, so a preset
        // change takes effect on the next evaluated cycle.
        ScrollDetectorService.setDirectionFilter(filterDir)

        // Runs before scoring. This is also what keeps effectiveThreshold and
        // scrollCompulsionThreshold, read later in this method, in line with the current preset.
        riskEngine.updateConfig(
            mode           = cfg.mode,
            threshold      = cfg.riskThreshold,
            scrollScoreWeight = cfg.scrollScoreWeight,
            scrollHardTriggerEventsPerMin = cfg.scrollHardTriggerEventsPerMin,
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
        // Hop events are fetched only when both the preset flag and the CROSS_APP_HOP trigger are
        // on. Otherwise the window is 0 and hopScore is forced to 0.
        val hopEnabledNow =
            cfg.hopEnabled && isTriggerEnabled(cfg, TriggerReason.CROSS_APP_HOP)
        val hopLookback  = if (hopEnabledNow) cfg.hopWindowSeconds * 1000L else 0L
        // One pipeline call supplies all three event lists. For example, a 5 minute switch window
        // and a 30 s reopen window become lookbacks of 300,000 ms and 30,000 ms.
        val events = EventFilterPipeline.filter(
            usageTracker      = usageTracker,
            selfPackage       = packageName,
            launcherPackages  = launcherPackages,
            whitelistPackages = cfg.whitelistPackages,
            switchWindowMs    = lookbackMs,
            reopenWindowMs    = cfg.reopenWindowSeconds * 1000L,
            minAppDwellMs     = cfg.minAppDwellSeconds * 1000L,
            bounceFilterEnabled = cfg.bounceFilterEnabled,
            bounceMaxMs       = globals.bounceThresholdSeconds * 1000L,
            // Drop events from before the last unlock or the post-popup floor.
            eventFloorMs      = maxOf(lastUserPresentAtMs, postPopupEventFloorMs),
            now               = now,
            hopWindowMs       = hopLookback,
        )
        val switchEvents = events.switchEvents
        val reopenEvents = events.reopenEvents
        val hopEvents    = events.hopEvents

        // ── Foreground resolution ────────────────────────────────────────────
        val fgApp = usageTracker.resolveForegroundApp(
            selfPackage      = packageName,
            launcherPackages = launcherPackages,
        )
        // clean is the corrected package used for every decision. rawFgApp is used only in the
        // correction log line.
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

        // The null test comes first, so the later launcher and classifier checks always receive a
        // package name.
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
            // The branches repeat the tests of isSafe in order, so the logged reason names the
            // first rule that matched.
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
            return IDLE_POLL_MS
        }

        // isSafe == false implies clean != null.
        val currentApp = clean!!
        lastEvaluatedApp = currentApp
        // Reset the watch-log signature when onCycle reports a change.
        if (sessionBehavior.onCycle(currentApp, now, cfg.sessionDecayPerMinuteAway)) {
            lastWatchSig = null
        }

        // Whitelisted apps pass through onCycle above, so their time still counts in the session
        // tracker even though no detector runs for them.
        if (whitelistManager.isWhitelisted(currentApp)) {
            logSkip("current-app-whitelisted app=$currentApp")
            return IDLE_POLL_MS
        }

        // Allow-list enforcement runs before any detector.
        if (AllowListPolicy.isBlocked(currentApp, cfg.allowListModeEnabled, cfg.allowListPackages)) {
            // A fixed observed value of 1.0 against a threshold of 0.0 marks an allow-list breach.
            // The snapshot carries no readings because no detector has run yet.
            val allowListFired = executeTrigger(now, cfg, TriggerCandidate(
                reason = TriggerReason.ALLOW_LIST,
                app    = currentApp,
                observed = 1.0,
                threshold = 0.0,
                detail = "${currentApp.substringAfterLast('.')} is not allowed in ${cfg.presetName}",
            ), snapshotOf(now, cfg, currentApp, emptyList()))
            // If the trigger did not fire, for example because the gate is busy, evaluation falls
            // through to the detectors for this app.
            if (allowListFired) return ACTIVE_POLL_MS
        }

        // Fold the running screen-on session into the daily base and persist it.
        if (screenOnBehavior.screenOn) {
            screenOnBehavior.commitSessionToBase(now)
            persistScreenOn(false)
        }

        // ── Retention: post-unlock / post-block grace ────────────────────
        val inPostUnlockGrace =
            (lastUserPresentAtMs > 0 && now < lastUserPresentAtMs + 7_000L) ||
            (lastBlockEndedAtMs > 0 && now < lastBlockEndedAtMs + 7_000L)

        // ── Daily / continuous screen-on enforcement ────────────────────
        val dailyResult  = screenOnBehavior.evaluateDaily(now, cfg.maxScreenOnDailyEnabled, cfg.maxScreenOnMinutesDaily, dailyArmedAtMs)
        val streakResult = screenOnBehavior.evaluateStreak(now, cfg.maxScreenOnStreakMinutes)
        val unlockResult = unlockBehavior.evaluate(now, cfg.unlockBurstEnabled, cfg.unlockBurstThreshold, cfg.unlockBurstWindowSeconds)

        // ── Detectors ────────────────────────────────────────────────────
        switchDetector.reconfigure(cfg.switchWindowMinutes, cfg.switchThreshold)
        switchDetector.update(switchEvents)
        val switchesInWindow = switchDetector.switchesInWindow()

        reopenDetector.reconfigure(cfg.reopenCount, cfg.reopenWindowSeconds)
        reopenDetector.update(reopenEvents, now)
        // The reopen count is read for the current app only. Reopens of other apps do not add to
        // this cycle's reading.
        val reopenCount = reopenDetector.reopenCount(currentApp)

        // ── Cross-app hop detection ──────────────────────────────────────
        // Only evaluated when hopping is enabled; otherwise Result.NONE.
        val hopResult: AppHoppingDetector.Result =
            if (hopEnabledNow) {
                AppHoppingDetector.evaluate(
                    events       = hopEvents,
                    nowMs        = now,
                    windowSeconds = cfg.hopWindowSeconds,
                    distinctThreshold = cfg.hopDistinctApps,
                )
            } else {
                AppHoppingDetector.Result.NONE
            }

        // ── Long Session — continuous foreground time on currentApp ──────
        // The event-derived session start is only used when the event's
        // package matches currentApp; otherwise 0 is passed.
        val currentAppEv = usageTracker.getForegroundInfoFromEvents()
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
        // The row is upserted only when the whole minute passes the last written value. For
        // example, 12.9 minutes writes 12 once, and 13 follows a minute later.
        if (sessionMinutesInt > lastLongestSessionWritten) {
            lastLongestSessionWritten = sessionMinutesInt
            serviceScope.launch {
                // maxOf keeps a longer value already stored for the day, for example one written
                // before the service restarted.
                upsertDailyStats { it.copy(longestSessionMinutes = maxOf(it.longestSessionMinutes, sessionMinutesInt)) }
            }
        }

        // Compulsion scroll detection — always evaluated; the trigger
        // branches below gate on scrollEnabled + SCROLL_RATE themselves.
        val scrollResult = scrollBehavior.evaluate(
            enabled               = cfg.scrollEnabled,
            currentApp            = currentApp,
            scrollWindowMinutes   = cfg.scrollWindowMinutes,
            compulsionThreshold   = riskEngine.scrollCompulsionThreshold,
            now                   = now,
            scrollHardTriggerEventsPerMin = cfg.scrollHardTriggerEventsPerMin,
        )

        // When a trigger is disabled in the preset, its score and hard flag are passed as 0 or
        // false here, so the engine cannot report that reason.
        val combined = riskEngine.evaluate(
            switchScore = if (isTriggerEnabled(cfg, TriggerReason.RAPID_APP_SWITCHING)) switchDetector.normalizedScore() else 0f,
            reopenScore = if (isTriggerEnabled(cfg, TriggerReason.REOPEN_LOOP)) reopenDetector.normalizedScoreForApp(currentApp) else 0f,
            hardSwitchTriggered = isTriggerEnabled(cfg, TriggerReason.RAPID_APP_SWITCHING) && switchesInWindow >= cfg.switchThreshold,
            hardReopenTriggered = isTriggerEnabled(cfg, TriggerReason.REOPEN_LOOP) && reopenDetector.hasReopenLoop(currentApp),
            sessionMinutes  = if (isTriggerEnabled(cfg, TriggerReason.LONG_SESSION)) sessionMinutes else 0f,
            sessionThresholdMinutes = if (isTriggerEnabled(cfg, TriggerReason.LONG_SESSION) && sessionResult.triggered) cfg.sessionThresholdMinutes else 0,
            hardScrollOverride  = cfg.scrollEnabled
                && isTriggerEnabled(cfg, TriggerReason.SCROLL_RATE)
                && scrollResult.hardScrollTriggered,
            compulsionProbability = if (cfg.scrollEnabled && isTriggerEnabled(cfg, TriggerReason.SCROLL_RATE))
                               scrollResult.compulsionProbability else 0f,
            scrollEventsPerMin = scrollResult.scrollRateCurrentApp,
            scrollHardTriggerEventsPerMin = cfg.scrollHardTriggerEventsPerMin,
            hopScore = if (hopEnabledNow)
                            (hopResult.distinctApps.toFloat() /
                                cfg.hopDistinctApps.coerceAtLeast(1)).coerceIn(0f, 1f)
                        else 0f,
            hardHopTriggered = hopEnabledNow && hopResult.triggered,
            combinedEnabled = isTriggerEnabled(cfg, TriggerReason.COMBINED),
        )

        // ── Cycle logging ────────────────────────────────────────────────
        // The snapshot is kept in lastSnapshot.
        val chain = hopResult.describeChain()
        // One reading per signal: the observed value, the threshold, whether it is enabled and its
        // unit. describe() on the snapshot turns them into the log text.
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
        // hopChain is null unless more than one visit was seen, so a single-app chain is not
        // logged as a hop.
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

        // A score of 0.5 or more, or any trigger, forces a full cycle line and clears the WATCH
        // signature, so the next quiet cycle prints WATCH again.
        val shouldLog =
            (combined.score >= 0.5f) || (combined.triggered)

        if (shouldLog) {
            lastWatchSig = null
            logger.log(
                "cycle preset=${cfg.presetName} app=$currentApp ${snapshot.describe()} " +
                    "triggered=${combined.triggered} reason=${combined.reason} hop=[${chain}]"
            )
            // coerceAtLeast keeps the day's highest window count. The stored value is a peak, not
            // a total.
            serviceScope.launch {
                upsertDailyStats { it.copy(switchCount = switchesInWindow.coerceAtLeast(it.switchCount)) }
            }
        } else {
            // Low-activity cycles log a HEARTBEAT at most every 30 s;
            // anything else logs a WATCH line when its signature changes.
            val lowActivity = switchesInWindow <= 1 && reopenCount <= 0 && hopResult.distinctApps <= 2
            if (lowActivity) {
                if (now - lastHeartbeatLogMs >= 30_000L) {
                    lastHeartbeatLogMs = now
                    logger.log("HEARTBEAT preset=${cfg.presetName} app=$currentApp ${snapshot.describe()}")
                }
            } else {
                // The signature leaves out the session and scroll values, so WATCH is printed
                // again only when the app or a switch, reopen or hop count changes.
                val sig = "app=$currentApp switch=$switchesInWindow reopen=$reopenCount hop=${hopResult.distinctApps}"
                if (sig != lastWatchSig) {
                    logger.log("WATCH preset=${cfg.presetName} ${snapshot.describe()} app=$currentApp")
                    lastWatchSig = sig
                }
            }
        }

        // ── Toast usage warnings ────────────────────────────────────────
        if (cfg.toastUsageWarnings && !combined.triggered) {
            showUsageToastsIfNeeded(
                cfg, reopenCount, sessionMinutes, scrollResult.scrollRateCurrentApp,
                switchesInWindow, dailyResult.screenOnMinutes.toDouble()
            )
        }

        // ── Priority 1: Daily screen-on limit ────────────────────────────
        if (dailyResult.triggered && !inPostUnlockGrace &&
            isTriggerEnabled(cfg, TriggerReason.DAILY_SCREEN_ON_LIMIT)) {
            if (executeTrigger(now, cfg, TriggerCandidate(
                    reason    = TriggerReason.DAILY_SCREEN_ON_LIMIT,
                    app       = currentApp,
                    observed = dailyResult.screenOnMinutes.toDouble(),
                    threshold = dailyResult.limitMinutes.toDouble(),
                    detail    = "${dailyResult.screenOnMinutes} min today / ${dailyResult.limitMinutes} min daily limit",
                ), snapshot)) return ACTIVE_POLL_MS
        } else if (dailyResult.pending) {
            logSkip("daily-limit-pending armedAt=${fmtTime(dailyArmedAtMs)}")
        }

        // ── Priority 2: Continuous streak ────────────────────────────────
        if (streakResult.triggered && !inPostUnlockGrace &&
            isTriggerEnabled(cfg, TriggerReason.SCREEN_ON_STREAK)) {
            if (executeTrigger(now, cfg, TriggerCandidate(
                    reason    = TriggerReason.SCREEN_ON_STREAK,
                    app       = currentApp,
                    observed = streakResult.screenOnMinutes.toDouble(),
                    threshold = streakResult.limitMinutes.toDouble(),
                    detail    = "${streakResult.screenOnMinutes} min continuous / ${streakResult.limitMinutes} min limit",
                ), snapshot)) return ACTIVE_POLL_MS
        }

        // ── Priority 3: Rapid Unlocks ──────────────────────────────────
        if (unlockResult.triggered && isTriggerEnabled(cfg, TriggerReason.RAPID_UNLOCKS)) {
            if (executeTrigger(now, cfg, TriggerCandidate(
                    reason    = TriggerReason.RAPID_UNLOCKS,
                    app       = currentApp,
                    observed = unlockResult.unlockCount.toDouble(),
                    threshold = cfg.unlockBurstThreshold.toDouble(),
                    detail    = "${unlockResult.unlockCount} unlocks in ${unlockResult.windowSeconds}s (limit ${cfg.unlockBurstThreshold})",
                ), snapshot)) return ACTIVE_POLL_MS
        }

        // ── Priority 4: Compulsion ────────────────────────────────────────
        if (scrollResult.compulsionTriggered && cfg.scrollEnabled &&
            isTriggerEnabled(cfg, TriggerReason.SCROLL_RATE)) {
            if (executeTrigger(now, cfg, TriggerCandidate(
                    reason    = TriggerReason.COMPULSION,
                    app       = currentApp,
                    observed = round2(scrollResult.compulsionProbability),
                    threshold = round2(scrollResult.compulsionThreshold),
                    detail    = "${currentApp.substringAfterLast('.')}: compulsive scrolling for ${"%.1f".format(Locale.US, scrollResult.compulsionActiveMinutes)} min (window ${cfg.scrollWindowMinutes} min)",
                ), snapshot)) return ACTIVE_POLL_MS
        }

        // ── Priority 5: Cumulative Risk (COMBINED) ───────────────────────────
        if (combined.triggered) {
            // Attribute the risk to the reason reported by the engine.
            val shortApp = currentApp.substringAfterLast('.')
            // Attribution maps the engine's reason to a candidate with that signal's numbers. A
            // reason not listed here, including COMBINED, falls to the combined score against the
            // effective threshold.
            val cand = when (combined.reason) {
                TriggerReason.REOPEN_LOOP -> TriggerCandidate(
                    reason = TriggerReason.REOPEN_LOOP,
                    app    = currentApp,
                    observed = reopenCount.toDouble(),
                    threshold = cfg.reopenCount.toDouble(),
                    detail = "$shortApp re-opened ${reopenCount}× in ${cfg.reopenWindowSeconds}s (limit ${cfg.reopenCount})",
                )
                TriggerReason.CROSS_APP_HOP -> TriggerCandidate(
                    reason = TriggerReason.CROSS_APP_HOP,
                    app    = currentApp,
                    observed = hopResult.distinctApps.toDouble(),
                    threshold = cfg.hopDistinctApps.toDouble(),
                    detail = "Hopped through ${hopResult.distinctApps} apps: ${hopResult.describeChain()} (limit ${cfg.hopDistinctApps})",
                )
                TriggerReason.RAPID_APP_SWITCHING -> TriggerCandidate(
                    reason = TriggerReason.RAPID_APP_SWITCHING,
                    app    = currentApp,
                    observed = switchesInWindow.toDouble(),
                    threshold = cfg.switchThreshold.toDouble(),
                    detail = "$switchesInWindow switches in ${cfg.switchWindowMinutes} min (limit ${cfg.switchThreshold})",
                )
                TriggerReason.SCROLL_RATE -> TriggerCandidate(
                    reason = TriggerReason.SCROLL_RATE,
                    app    = currentApp,
                    observed = scrollResult.scrollRateCurrentApp.toDouble(),
                    threshold = cfg.scrollHardTriggerEventsPerMin.toDouble(),
                    detail = "$shortApp: ${scrollResult.scrollWindowCountCurrentApp} scrolls in ${cfg.scrollWindowMinutes} min (limit ${cfg.scrollHardTriggerEventsPerMin}/min)",
                )
                TriggerReason.LONG_SESSION -> TriggerCandidate(
                    reason = TriggerReason.LONG_SESSION,
                    app    = currentApp,
                    observed = round1(sessionMinutes),
                    threshold = cfg.sessionThresholdMinutes.toDouble(),
                    detail = "$shortApp open ${"%.1f".format(Locale.US, sessionMinutes)} min (limit ${cfg.sessionThresholdMinutes} min)",
                )
                else -> TriggerCandidate(
                    reason = TriggerReason.COMBINED,
                    app    = currentApp,
                    observed = round2(combined.score),
                    threshold = riskEngine.effectiveThreshold().toDouble(),
                    detail = "$shortApp: combined risk ${(combined.score * 100).toInt()}% (limit ${(riskEngine.effectiveThreshold() * 100).toInt()}%)",
                )
            }
            // A failed combined trigger falls through to the same 1.5 s delay as a cycle that
            // fired nothing.
            if (executeTrigger(now, cfg, cand, snapshot)) return ACTIVE_POLL_MS
        }

        return ACTIVE_POLL_MS
    }

    /** Builds a SignalSnapshot for the given readings. */
    private fun snapshotOf(
        now: Long,
        cfg: MonitoringConfig?,
        app: String?,
        readings: List<SignalSnapshot.Reading>,
        extras: Map<String, Any?> = emptyMap(),
    ): SignalSnapshot {
        // LEARNING while the learning week is active on a calibration-context preset.
        val phase = if (learningWeekActive(now) && PresetFactory.isCalibrationContextPreset(cfg?.presetId))
            // A null config or a non-calibration preset always yields ACTIVE, so learning popups
            // appear only under calibration-context presets during the learning week.
            LearningModel.Phase.LEARNING else LearningModel.Phase.ACTIVE
        return SignalSnapshot(
            atMs          = now,
            app           = app,
            presetId      = cfg?.presetId,
            presetName    = cfg?.presetName,
            phase         = phase,
            readings      = readings,
            extras        = extras,
        )
    }

    /**
     * Runs the gates in order: disabled in preset, active preset exists, learning spacing, gate
     * reservation. It then resets detection, shows the overlay, records the block and writes the
     * logs in the background. It returns true only when the overlay was shown.
     */
    private suspend fun executeTrigger(now: Long, cfg: MonitoringConfig, c: TriggerCandidate,
                                       snapshot: SignalSnapshot): Boolean {
        val reasonName = c.reason.name
        // Manual flags and allow-list breaches bypass the per-preset disabled list, so they can
        // fire even when every detector trigger is off.
        if (c.reason != TriggerReason.MANUAL && c.reason != TriggerReason.ALLOW_LIST &&
            cfg.isDisabled(reasonName)) {
            logger.decision("TRIGGER_SUPPRESSED", mapOf("why" to "disabled-in-preset",
                "reason" to reasonName, "preset" to cfg.presetName))
            return false
        }
        // The preset is read again here. If it disappeared between the config being built and this
        // call, the trigger is dropped without reserving the gate.
        val preset = getActivePreset() ?: return false

        // Allow-list and manual triggers are never learning popups, even during the learning week,
        // so they always get a real block.
        val isCalibration = snapshot.phase == LearningModel.Phase.LEARNING &&
            c.reason != TriggerReason.ALLOW_LIST && c.reason != TriggerReason.MANUAL
        // Space out learning popups, both overall and per trigger reason.
        if (isCalibration) {
            val sinceAny = now - lastLearningPopupAtMs
            val sinceReason = now - (lastLearningPopupByReason[c.reason] ?: 0L)
            // For example, a SCROLL_RATE popup at t=0 lets a LONG_SESSION popup through at t=70 s,
            // since 70 s is at least 60 s and that reason has no stamp. Another SCROLL_RATE popup
            // at t=120 s is refused, because 120 s is under 180 s.
            if (sinceAny < LEARNING_INTERVAL_MS || sinceReason < LEARNING_SAME_REASON_GAP_MS) {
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
        val cooldownSeconds = decision?.seconds ?: ConfigDefaults.CALIBRATION_POPUP_SECONDS
        // A refused reservation returns before any reset, so detection state survives a trigger
        // that could not fire.
        if (!triggerGate.reserve(now, cooldownSeconds)) {
            logger.decision("TRIGGER_SUPPRESSED", mapOf("why" to "gate-busy", "reason" to reasonName))
            return false
        }

        // For example, a 300 s decision at 10:00:00 gives endsAt 10:05:00. That value is logged,
        // stored on the block and sent to the overlay.
        val endsAt = now + cooldownSeconds * 1000L
        // Reset detection state up to the predicted end of the reserved block.
        resetDetectionStateAfterTrigger(triggerGate.predictedBlockEnd(), cfg, c.app)
        // A new trigger closes any outcome probe still open from the previous block as LEFT,
        // before that probe can be overwritten.
        forceResolvePendingOutcomeAsLeft(now)
        val resolution = activeResolution
        // Anchor of the current phase: learning start for popups, baseline otherwise.
        val phaseAnchor = if (isCalibration) preset.learningAnchorAtMs else preset.baselineAtMs
        val phaseAnchorText = (if (isCalibration) "learning-start@" else "baseline@") + phaseAnchor
        logger.log("TRIGGER reason=$reasonName app=${c.app} cooldown=${cooldownSeconds}s " +
            "calibration=$isCalibration preset=${preset.name}")
        logger.decision(if (isCalibration) "LEARNING_POPUP" else "BLOCK", mapOf(
            "reason" to reasonName, "app" to c.app, "preset" to "${preset.name}[${preset.id}]",
            "presetWhy" to (resolution?.humanReason ?: "?"),
            "observed" to c.observed, "threshold" to c.threshold, "detail" to c.detail,
            "signals" to snapshot.describe(),
            "phase" to snapshot.phase, "anchor" to phaseAnchorText,
            "duration" to (decision?.explain() ?: "learning-popup ${cooldownSeconds}s"),
            "endsAt" to fmtTime(endsAt)
        ))

        // The block id is the trigger timestamp, which is never 0. That keeps it apart from the 0
        // that onBlockEnded treats as "current block".
        val id = now
        // Regular blocks apply their consequences (volume/DND/music pause) before the overlay
        // is shown; they are undone below if the overlay fails.
        val shown = if (isCalibration) {
            overlayController.show(id, cooldownSeconds, c.reason,
                savedVolume = -1, savedInterruptionFilter = -1,
                silenceDuringBlock = false, airplaneDuringBlock = false,
                emergencyUnlock = false, showUrgentCall = false, showUrgentCallReset = false,
                isCalibration = true, detail = c.detail,
                sourcePresetId = preset.id, sourcePresetName = preset.name, endsAtMs = endsAt)
        } else {
            // Was media playing before the overlay takes over?
            var phoneHadMediaActive = false
            // Media state is read before the consequences are applied, because applying them may
            // pause the media. A failure to read it leaves the flag false.
            try {
                phoneHadMediaActive = (getSystemService(Context.AUDIO_SERVICE) as AudioManager).isMusicActive
            } catch (_: Exception) {}

            // The consequences are applied before the overlay so the saved volume and interruption
            // filter can be passed to it for restoring later.
            consequenceCoordinator.apply(cfg.pauseMediaOnBlock, cfg.silenceDuringBlock)

            overlayController.show(id, cooldownSeconds, c.reason,
                savedVolume = consequenceCoordinator.savedMediaVolume, savedInterruptionFilter = consequenceCoordinator.savedInterruptionFilter,
                silenceDuringBlock = cfg.silenceDuringBlock, airplaneDuringBlock = cfg.fullAirplaneDuringBlock,
                emergencyUnlock = cfg.emergencyUnlockEnabled, showUrgentCall = cfg.showUrgentCall,
                showUrgentCallReset = cfg.showUrgentCallReset, isCalibration = false,
                hadMediaActive = cfg.pauseMediaOnBlock || phoneHadMediaActive,
                detail = c.detail,
                sourcePresetId = preset.id, sourcePresetName = preset.name,
                showLocationCheck = cfg.dismissBlockOnPresetChange && preset.locationEnabled,
                endsAtMs = endsAt,
                allowedDuringBlock = cfg.allowedDuringBlock,
                tasksMode = cfg.tasksMode,
                escalationLevel = decision?.levelAfter ?: 0)
        }
        // On failure the gate reservation is released. The detection reset above is not undone, so
        // the next cycle starts from cleared counters.
        if (!shown) {
            logger.decision("TRIGGER_FAILED", mapOf("why" to "overlay-not-shown",
                "reason" to reasonName, "overlayPermission" to Settings.canDrawOverlays(this)))
            triggerGate.release()
            // Undo only if the consequences were applied (never for a learning popup).
            if (!isCalibration) consequenceCoordinator.restore(cfg.silenceDuringBlock)
            // The gate reservation and any applied consequences are undone before this return, so
            // a lower-priority trigger starts from a free gate.
            return false
        }

        // The block is recorded only after the overlay is shown. Its logId stays 0 until the
        // background insert below fills it in.
        val block = ActiveBlock(id, preset.id, preset.name, c.reason, c.app,
            cooldownSeconds, now, endsAt, isCalibration, c.detail)
        activeBlock = block
        // Spacing stamps are written only after a popup was shown, so a refused or failed popup
        // does not delay the next one.
        if (isCalibration) {
            lastLearningPopupAtMs = now
            lastLearningPopupByReason[c.reason] = now
        } else if (decision != null) {
            // Advance and persist the escalation state only once the overlay is shown.
            escalationState = decision.newState
            // The in-memory state is updated at once. The preference write runs later on
            // serviceScope.
            serviceScope.launch { prefs.setEscalationState(decision.newState) }
        }
        notifier.update(currentNotificationText(now))

        // ALLOW_LIST is checked first, but isCalibration is already false for allow-list triggers,
        // so their kind never becomes LEARNING.
        val kind = when {
            c.reason == TriggerReason.ALLOW_LIST -> "ALLOW_LIST"
            isCalibration -> "LEARNING"
            else -> "BLOCK"
        }
        // The stored context is the snapshot JSON plus detail and preset reason. Escalation fields
        // are added only for regular blocks that had a duration decision.
        val context = JSONObject(snapshot.toJson()).apply {
            put("detail", c.detail)
            put("presetWhy", resolution?.humanReason)
            decision?.let {
                put("durationMode", it.mode)
                put("escalationLevel", it.levelAfter)
                put("relapse", it.relapse)
            }
        }.toString()
        // Database and preference writes run later on serviceScope. If the block ends before the
        // insert returns, onBlockEnded copies a logId of 0 and no outcome is recorded for that
        // block.
        serviceScope.launch {
            val logId = try {
                interventionLogDao.insert(InterventionLog(
                    startedAtMs = now, endedAtMs = endsAt, presetId = preset.id,
                    reason = reasonName, kind = kind, packageName = c.app,
                    observedValue = c.observed, thresholdValue = c.threshold,
                    cooldownSeconds = cooldownSeconds, contextJson = context))
            } catch (e: Exception) {
                logger.log("INTERVENTION_LOG_FAILED ${e.javaClass.simpleName}: ${e.message}")
                // A failed insert returns 0, so the lock counters and stats below are still
                // updated, but no outcome probe follows for this block.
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

    /**
     * Moves the event floor and the session, scroll and streak anchors to the block end and clears
     * reopens. Switch counts survive only when keepCountersAfterPopup is on, and toast and WATCH
     * state are cleared so warnings start over.
     */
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

    /**
     * Ends the tracked block when the id is 0 or matches. A null current block or a different
     * non-zero id is logged as untracked. In that case only the overlay marker, the gate and the
     * event floor are touched, and the current block keeps running.
     */
    private suspend fun onBlockEnded(blockId: Long, reason: String, now: Long) {
        val block = activeBlock
        // For example, with block 1700 active: id 0 and id 1700 both end it, while id 1600 only
        // logs BLOCK_END_UNTRACKED.
        if ((block == null) || (blockId == 0L) || (blockId == block.blockId)) {
            overlayController.markEnded()
        }
        if ((block == null) || ((blockId != 0L) && (blockId != block.blockId))) {
            // With no tracked block, a gate that still blocks is ended here, so a block restored
            // from preferences without an ActiveBlock can still be closed by the overlay.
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
        // Clearing the block and ending the gate together is what lets the next cycle run
        // detectors again without the post-block quiet.
        activeBlock = null
        triggerGate.endBlock(now)
        lastBlockEndedAtMs = now
        postPopupEventFloorMs = now
        scrollBehavior.resetAfterPopup(now)
        // The session is realigned to the last app evaluated before the block, because the
        // foreground app is not resolved here.
        sessionBehavior.realignAfterBlock(now, lastEvaluatedApp)
        reopenDetector.clear()
        switchDetector.clear()
        // The block's minutes were never added to the day: at the trigger the screen-on anchor
        // moved to the block's end (resetStreakAfterPopup).
        screenOnBehavior.restartStreakFrom(now)
        resetToastState()
        // Learning popups applied no consequences and do not count toward escalation, so only
        // regular blocks restore sound and stamp the end. The restore uses the global silence
        // flag.
        if (!block.learning) {
            escalationState = escalationState.copy(lastBlockEndMs = now)
            prefs.recordBlockEnded(now)
            consequenceCoordinator.restore(globals.silenceDuringBlock)
        }
        // Opens the outcome probe. resolvePendingOutcome later decides whether the user went back
        // to the blocked app quickly or left it.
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

    /**
     * Runs on the caller's thread. Updates with a different block id or a non-positive end are
     * ignored, so a late update for an older block cannot move the current one.
     */
    private fun onBlockUpdated(blockId: Long, endsAtMs: Long) {
        val block = activeBlock ?: return
        if (block.blockId != blockId || endsAtMs <= 0L) return
        block.endsAtMs = endsAtMs
        triggerGate.moveBlockEnd(endsAtMs)
        logger.decision("BLOCK_UPDATED", mapOf("blockId" to blockId, "endsAt" to fmtTime(endsAtMs)))
        notifier.update(currentNotificationText(System.currentTimeMillis()))
    }

    /**
     * For example, a block ending at 10:05:00 is closed on the first cycle after 10:05:20 if the
     * overlay never reported its end.
     */
    private suspend fun reconcileBlockExpiry(now: Long) {
        val block = activeBlock ?: return
        if (now > block.endsAtMs + BLOCK_END_REPORT_GRACE_MS) {
            onBlockEnded(block.blockId, "expired-without-overlay-report", now)
        }
    }

    /**
     * Returns when there is neither a block nor a blocking gate. Otherwise it dismisses the
     * overlay, ends any tracked block and releases the gate, in that order.
     */
    private suspend fun dismissActiveBlock(reason: String, now: Long) {
        val block = activeBlock
        if (block == null && !triggerGate.isBlocking(now)) return
        overlayController.dismiss(reason)
        block?.let { onBlockEnded(it.blockId, reason, now) }
        triggerGate.release()
    }

    /**
     * Builds the time context, resolves presets while recording location checks, and updates the
     * inside-times and status text. It then either refreshes the reason for the same preset, or
     * switches presets, resets detection and may dismiss a running block.
     */
    private suspend fun evaluatePresets(now: Long, source: String, manualBlockCheck: Boolean = false) {
        // Calendar.getInstance uses the default time zone and locale, so minuteOfDay and the day
        // bits follow the device's local time.
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        // DAY_OF_WEEK runs 1 to 7 from Sunday, so dow is 0 to 6. For example, Sunday gives dayBit
        // 1 and previousDayBit 1 shl 6 = 64, and Monday 09:30 gives dayBit 2 and minuteOfDay 570.
        val dow = cal.get(Calendar.DAY_OF_WEEK) - 1
        val ctx = PresetResolver.Context(
            now,
            cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE),
            1 shl dow,
            1 shl ((dow + 6) % 7),
            activePresetId,
            learningWeekActive(now),
            lastInsideAtMs.toMap()
        )
        // The lambda records every location check the resolver actually makes, in order, so the
        // loop below updates inside-times only for presets whose location was evaluated.
        val checks = LinkedHashMap<String, PresetResolver.LocationCheck>()
        val resolution = PresetResolver.resolve(allPresets, ctx) { preset ->
            locationTracker.check(preset, now).also { checks[preset.id] = it }
        }
        for ((id, check) in checks) {
            if (check.status == PresetResolver.LocationStatus.INSIDE) {
                lastInsideAtMs[id] = now
            }
            if (check.status == PresetResolver.LocationStatus.OUTSIDE) {
                lastInsideAtMs.remove(id)
            }
        }
        // The status text is refreshed on every evaluation, including ones that keep the same
        // preset, so distances stay current.
        updateLocationStatusText(resolution)

        val previous = getActivePreset()
        val previousId = activePresetId
        val newPreset = resolution.preset
        // The resolution is stored even when the preset does not change, so humanReason in the
        // notification tracks the latest evaluation.
        activeResolution = resolution

        // A null id on both sides also counts as unchanged, so staying idle does not reset
        // detection.
        if (newPreset?.id == previousId) {
            // Same preset stays active; only refresh the stored reason if it changed.
            if (resolution.humanReason != lastActiveReasonText && newPreset != null) {
                lastActiveReasonText = resolution.humanReason
                prefs.setActivePreset(newPreset.id, newPreset.name, resolution.humanReason)
            }
            logger.verbose(
                "PRESET_EVAL source=$source keep=${newPreset?.name ?: "none"} " +
                    resolution.evaluations.joinToString(" | ") { it.describe() }
            )
            if (manualBlockCheck) {
                logger.decision(
                    "LOCATION_RECHECK_RESULT",
                    mapOf(
                        "changed" to false,
                        "preset" to newPreset?.name,
                        "blockKept" to (activeBlock != null)
                    )
                )
            }
            return
        }

        activePresetId = newPreset?.id
        lastActiveReasonText = resolution.humanReason
        // The geofence follows the newly active preset. Null clears it when no preset matches.
        locationTracker.setActivePresetGeofence(newPreset)
        if (newPreset != null) {
            prefs.setActivePreset(newPreset.id, newPreset.name, resolution.humanReason)
        } else {
            prefs.clearActivePreset()
        }

        // A transition is "proven" unless it may stem from a stale or unknown location reading.
        val check = previous?.let { checks[it.id] }
        // For example, leaving a location-only preset whose last check was UNKNOWN is not proven,
        // so a running block survives. The same exit is proven if its location check was OUTSIDE.
        val provenTransition = !resolution.dependsOnStaleLocation && (
            previous == null ||
                !previous.locationEnabled ||
                check?.status != PresetResolver.LocationStatus.UNKNOWN ||
                (previous.scheduleEnabled && previous.requireBothTimeAndLocation &&
                    !PresetSchedule.matches(previous, ctx.minuteOfDay, ctx.dayBit, ctx.previousDayBit))
            )

        logger.decision(
            "PRESET_TRANSITION",
            mapOf(
                "source" to source,
                "from" to (previous?.let { "${it.name}[${it.id}]" } ?: previousId ?: "none"),
                "to" to (newPreset?.let { "${it.name}[${it.id}]" } ?: "none"),
                "reason" to resolution.reason,
                "why" to resolution.humanReason,
                "proven" to provenTransition,
                "learningWeek" to ctx.learningWeekActive
            )
        )
        for (evaluation in resolution.evaluations) {
            logger.log("PRESET_EVAL ${evaluation.describe()}")
        }
        newPreset?.let {
            logger.log("CONFIG ${MonitoringConfig.from(it, globals).signature()}")
        }

        // Every detector baseline is reset on a switch, so counts gathered under the old preset
        // never fire under the new one's thresholds.
        lastConfigSignature = null
        reopenDetector.clear()
        switchDetector.clear()
        // maxOf keeps a later floor set at a trigger, so events inside a running block stay
        // excluded.
        postPopupEventFloorMs = maxOf(postPopupEventFloorMs, now)
        sessionBehavior.resetAll(now)
        resetToastState()
        lastWatchSig = null

        val block = activeBlock
        // Only regular blocks can be dismissed here. A learning popup always runs its fixed
        // length.
        if (block != null && !block.learning) {
            val age = now - block.startedAtMs
            // Only dismiss after the block has lasted 30 s, unless a manual recheck asked for it.
            val dismiss = globals.dismissBlockOnPresetChange && provenTransition &&
                (manualBlockCheck || age >= ConfigDefaults.PRESET_DISMISS_GRACE_MS)
            logger.decision(
                "BLOCK_PRESET_CHANGE",
                mapOf(
                    "blockId" to block.blockId,
                    "dismiss" to dismiss,
                    "dismissSetting" to globals.dismissBlockOnPresetChange,
                    "proven" to provenTransition,
                    "ageSeconds" to age / 1000,
                    "note" to "block keeps its own duration; the new preset applies to detection only"
                )
            )
            // Dismissal goes through dismissActiveBlock, so the gate is released and the block's
            // consequences are restored like any other block end.
            if (dismiss) {
                dismissActiveBlock("preset-changed", now)
            }
        } else if (manualBlockCheck) {
            logger.decision(
                "LOCATION_RECHECK_RESULT",
                mapOf(
                    "changed" to true,
                    "blockActive" to (block != null)
                )
            )
        }
        notifier.update(currentNotificationText(now))
    }

    /**
     * Picks the active preset's location evaluation, or else the first one that has a location,
     * and writes a one-line status to preferences only when it changes. With no location
     * evaluation, the status is cleared once.
     */
    private suspend fun updateLocationStatusText(resolution: PresetResolver.Resolution) {
        // Prefer the active preset's location evaluation, then any evaluation with a location.
        val locationEval = resolution.evaluations.firstOrNull {
            it.preset.id == resolution.preset?.id && it.location != null
        } ?: resolution.evaluations.firstOrNull { it.location != null }
            ?: run {
                if (lastLocationStatusText != null) {
                    lastLocationStatusText = null
                    prefs.setLocationPresetStatus("")
                }
                return
            }
        // Both searches above require a non-null location, so this value is set.
        val loc = locationEval.location!!
        val p = locationEval.preset
        // For example, INSIDE at 85.6 m with a 150 m radius shows as 85 m / 150 m, because toInt
        // truncates.
        val text = when (loc.status) {
            PresetResolver.LocationStatus.INSIDE ->
                "${p.name}: inside (${loc.distanceMeters.toInt()} m / ${p.locationRadiusMeters.toInt()} m) \u2713"
            PresetResolver.LocationStatus.OUTSIDE ->
                "${p.name}: ${loc.distanceMeters.toInt()} m away \u2014 needs \u2264 ${p.locationRadiusMeters.toInt()} m"
            PresetResolver.LocationStatus.UNKNOWN ->
                "${p.name}: location unavailable (${loc.detail})" +
                    (if (locationEval.viaGrace) " \u2014 kept for now" else "")
        }
        // Avoids a preference write on every evaluation when the text has not changed.
        if (text != lastLocationStatusText) {
            lastLocationStatusText = text
            prefs.setLocationPresetStatus(text)
        }
    }

    /** Turns location (and altitude) tracking on only while a candidate preset needs it. */
    private fun updateSensors(now: Long, interactive: Boolean) {
        // Monitoring counts as active only when it is enabled and any pause has expired. With
        // monitoring off, location tracking is switched off whatever the presets need.
        val monitoringActive = monitoringEnabledCached && now >= pausedUntilCached
        // Candidates come from the full preset list, not only the active preset, so location stays
        // on while any candidate preset could start matching.
        val candidates = PresetResolver.candidates(allPresets, learningWeekActive(now))
        // Location also needs the screen on. With the screen off, the tracker is told to stop and
        // the screen_off_battery reason is passed.
        val needLocation = monitoringActive && interactive && candidates.any { it.locationEnabled }
        // Altitude is requested only when location is already needed and some location-enabled
        // candidate asks for altitude.
        val needAltitude = needLocation && candidates.any { it.locationEnabled && it.locationAltitudeEnabled }
        // The third argument names the first failed condition, checked in the order monitoring,
        // then screen.
        locationTracker.update(
            needLocation,
            needAltitude,
            if (!monitoringActive) "monitoring_off_or_paused"
            else if (!interactive) "screen_off_battery"
            else "no_location_presets"
        )
        // Warn once when background location is missing while it is needed.
        if (needLocation && !warnedBackgroundLocation && !locationTracker.hasBackgroundPermission()) {
            // The flag is set before logging, so the warning and its notification are raised at
            // most once per service instance.
            warnedBackgroundLocation = true
            logger.log("LOCATION ⚠️ ACCESS_BACKGROUND_LOCATION not granted — fixes may go stale when the app is not visible")
            notifier.sendLocationPermissionNotification()
        }
    }

    /** Records a manual "take a break" flag, tunes the learning targets and may start a block. */
    private suspend fun handleManualFlag(source: String) {
        // Builds a snapshot and recent-app context, lets LearningCoordinator tune its targets, and
        // then either posts a banner or starts a MANUAL block, depending on the conditions checked
        // below.
        val now = System.currentTimeMillis()
        val cfg = getActiveConfig()
        // Reuse the last snapshot only if it is at most 30 seconds old.
        val fresh = lastSnapshot?.takeIf { now - it.atMs <= 30_000L }
        val app = fresh?.app ?: lastEvaluatedApp
        val snapshot = fresh ?: snapshotOf(now, cfg, app, lastSnapshot?.readings ?: emptyList())

        // Collects up to 8 package names from the last 600,000 ms of events, excluding this app,
        // system noise and launchers. asReversed before distinct keeps each package at its
        // position nearest the end of the returned list.
        val recentApps: List<String> = try {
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
            // A failure to read usage events leaves the list empty, and the flag is still
            // recorded.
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
        // The returned targets name the signals that were tightened. Their short names appear in
        // the banner or in the block's detail text.
        val targets = LearningCoordinator.onManualFlag(applicationContext, prefs, logger, snapshot, extras)
        val tuned = targets.joinToString(", ") { SignalSnapshot.shortName(it.reason) }

        // A manual flag starts a block only with an active preset, the global setting on, no
        // running block, the ACTIVE phase, monitoring enabled and no pause. Otherwise it is only
        // recorded.
        val shouldBlock = cfg != null && globals.manualFlagStartsBlock && activeBlock == null &&
            snapshot.phase == LearningModel.Phase.ACTIVE && monitoringEnabledCached &&
            now >= pausedUntilCached
        if (!shouldBlock) {
            notifier.banner(
                when {
                    // These branches cover every case where no block starts. The message depends
                    // only on the config and on whether anything was tuned.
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
        // shouldBlock requires cfg to be non-null, so the assertion holds here. MANUAL skips the
        // disabled-trigger and learning checks in executeTrigger.
        val started = executeTrigger(now, cfg!!, candidate, snapshot)
        if (!started) {
            // executeTrigger returns false for a busy gate and also for an overlay that failed to
            // show. The banner uses the same text for both.
            notifier.banner("Noted. Couldn't start a block right now (another block is ending).")
        }
    }

    /** Starts the learning week if it has no start stamp, and finalizes it once it has run its length. */
    private suspend fun learningWeekHousekeeping(now: Long) {
        // Called at most once a minute from enabled cycles. It starts the week if it has no stamp,
        // applies the strict start while the week runs, and finalizes the week once 7 days have
        // passed.
        if (!calibrationEnabledCached) return
        if (calibrationStartCached == 0L) {
            // Enabled with no start stamp: start the week now.
            prefs.startCalibration()
            logger.decision("LEARNING_WEEK_STARTED", mapOf("source" to "wizard-restart"))
            return
        }
        LearningCoordinator.applyStrictStartIfNeeded(applicationContext, prefs, logger)
        // For example, a start 6 days ago returns here, while one 7 days and 1 ms ago reaches
        // finalize. finalize then runs on every later 60 s check until calibration stops being
        // enabled.
        if (now - calibrationStartCached < LEARNING_WEEK_MS) return
        CalibrationFinalizer.finalize(applicationContext, prefs)
        logger.decision("LEARNING_WEEK_AUTO_FINALIZED", mapOf("startedAt" to calibrationStartCached))
    }

    /**
     * On the first call of a new date it zeroes the lock count and screen minutes, stores the
     * reset date, resets in-memory day state and trims rows older than 180 days. Later calls that
     * day return early.
     */
    private suspend fun ensureDailyCountersForToday(now: Long) {
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        // Fast path: once the counters have been checked for this day in this
        // process, the preference read below is skipped.
        if (countersDate == today) return
        val lastReset = prefs.dailyLockResetDate.first()
        // The date is cached before the comparison, so even when preferences already show today's
        // reset, later calls skip the preference read.
        countersDate = today
        if (lastReset == today) return

        // The stored reset date is written after the counters, so if the process dies mid-reset
        // the next run resets again instead of skipping.
        prefs.resetDailyLockCount()
        prefs.setScreenOnMinutesToday(0)
        prefs.setDailyLockResetDate(today)
        screenOnBehavior.resetDaily(now)
        lastLongestSessionWritten = 0
        lastPersistedScreenMinutes = -1
        upsertDailyStats { it.copy(screenOnMinutes = 0, longestSessionMinutes = 0) }

        // The cutoff uses the same ISO date format as the daily_stats date keys written by
        // upsertDailyStats.
        val cutoffDate = LocalDate.now().minusDays(LOG_RETENTION_DAYS)
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
        statsDao.deleteOlderThan(cutoffDate)

        // Rolling retention for intervention logs + completed block tasks
        val cutoffMs = now - LOG_ROWS_MAX_AGE_DAYS * 24 * 60 * 60 * 1000L
        interventionLogDao.deleteOlderThan(cutoffMs)
        try {
            // A failure to trim block tasks is ignored, so it cannot stop the counter reset from
            // being logged.
            AppDatabase.getInstance(applicationContext).blockTaskDao().deleteCompletedOlderThan(cutoffMs)
        } catch (_: Exception) {}

        logger.log("STATE daily-counters-reset date=$today previous=$lastReset retention=${LOG_RETENTION_DAYS}d")
    }

    /**
     * Writes only when the whole-minute total has changed, unless forced. The screen-off paths
     * force it so that the last session is always stored.
     */
    private suspend fun persistScreenOn(force: Boolean = false) {
        val minutes = screenOnBehavior.effectiveDailyMinutes(System.currentTimeMillis())
        if (force || minutes != lastPersistedScreenMinutes) {
            lastPersistedScreenMinutes = minutes
            screenOnBehavior.persist()
        }
    }

    /**
     * Closes an open outcome probe as LEFT with no return time and counts a broken loop. The
     * pending fields are cleared before the background update starts.
     */
    private fun forceResolvePendingOutcomeAsLeft(now: Long) {
        val logId = pendingOutcomeLogId
        if (logId == 0L) return
        pendingOutcomeLogId = 0
        pendingOutcomeApp = null
        pendingOutcomeEndAtMs = 0
        serviceScope.launch {
            interventionLogDao.updateOutcome(logId, "LEFT", null, now)
            upsertDailyStats { it.copy(loopsBroken = it.loopsBroken + 1) }
        }
    }

    /**
     * Resolves the probe on a later evaluated cycle. Returning to the blocked app within 2 minutes
     * is RETURNED_FAST, and a later return is LEFT with its delay. Being elsewhere resolves to
     * LEFT only after 20 minutes.
     */
    private fun resolvePendingOutcome(currentApp: String?, now: Long) {
        val logId = pendingOutcomeLogId
        val endAt = pendingOutcomeEndAtMs
        val pendingApp = pendingOutcomeApp
        if (logId == 0L || pendingApp == null || endAt == 0L) return
        // A cycle whose clock is before the recorded end leaves the probe open.
        if (now < endAt) return

        val elapsed = now - endAt
        val outcome: String
        val returnedMs: Long?
        if (currentApp == pendingApp) {
            // For example, returning 90 s after the end gives RETURNED_FAST with 90,000 ms, while
            // returning after 5 minutes gives LEFT with 300,000 ms.
            returnedMs = elapsed
            outcome = if (elapsed <= OUTCOME_RECENT_WINDOW_MS) "RETURNED_FAST" else "LEFT"
        } else if (elapsed < OUTCOME_DEFERRED_MIN_MS) {
            // Being in another app for under 20 minutes keeps the probe open, so a return at
            // minute 15 is still caught as LEFT with its delay.
            return
        } else {
            returnedMs = null
            outcome = "LEFT"
        }

        // The preset id is copied before the fields are cleared, because the background recompute
        // below needs it.
        val resolvedPresetId = pendingOutcomePresetId
        // Clear pending fields before the asynchronous update is launched.
        pendingOutcomeLogId = 0
        pendingOutcomeApp = null
        pendingOutcomeEndAtMs = 0

        serviceScope.launch {
            interventionLogDao.updateOutcome(logId, outcome, returnedMs, now)
            // Keep DailyStats metrics (fastReturns / loopsBroken) in sync with outcomes
            upsertDailyStats { stats ->
                when (outcome) {
                    "RETURNED_FAST" -> stats.copy(fastReturns = stats.fastReturns + 1)
                    "LEFT" -> stats.copy(loopsBroken = stats.loopsBroken + 1)
                    else -> stats
                }
            }
            logger.log("OUTCOME id=$logId app=$pendingApp outcome=$outcome afterMs=${returnedMs ?: "n/a"}")

            // Targets are recomputed only when the user had marked this block TOO_SOON and then
            // came back fast. A null row or other feedback changes nothing.
            val row = interventionLogDao.getById(logId)
            if (row?.feedback == "TOO_SOON" && outcome == "RETURNED_FAST") {
                LearningCoordinator.recompute(
                    applicationContext, prefs, logger, resolvedPresetId, "outcome-fast-return"
                )
            }
        }
    }

    /**
     * Adds one to the day's lock count and, when an app is known, to that app's tally in
     * topAppsJson.
     */
    private suspend fun recordTriggerToDb(app: String?) {
        upsertDailyStats { current ->
            if (!app.isNullOrEmpty()) {
                // A missing or unparsable topAppsJson starts a new object instead of failing,
                // which drops the earlier tallies.
                val obj = try {
                    JSONObject(current.topAppsJson)
                } catch (_: Exception) {
                    JSONObject()
                }
                // optInt returns 0 for a new app. For example, {"a.b":2} becomes {"a.b":3} after
                // another block in a.b.
                obj.put(app, obj.optInt(app, 0) + 1)
                current.copy(lockCount = current.lockCount + 1, topAppsJson = obj.toString())
            } else {
                current.copy(lockCount = current.lockCount + 1)
            }
        }
    }

    /** Read-modify-write today's `daily_stats` row, creating an empty row when none exists yet. */
    private suspend fun upsertDailyStats(transform: (DailyStats) -> DailyStats) {
        // The date comes from LocalDate.now() in the default zone, matching the date key that
        // ensureDailyCountersForToday resets.
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        val current = statsDao.getByDate(today) ?: DailyStats(today)
        statsDao.upsert(transform(current))
    }

    /**
     * The text is chosen in priority order: learning popup, block, monitoring off, paused, active
     * preset, idle. A running block therefore shows even while monitoring is off or paused.
     */
    private fun currentNotificationText(now: Long): String {
        val block = activeBlock
        val active = getActivePreset()
        return when {
            block != null && block.learning ->
                "Learning popup \u2014 ${block.presetName ?: "?"}: ${block.detail}"
            block != null ->
                "Blocked until ${fmtTime(block.endsAtMs)} \u2014 ${block.presetName ?: "?"} \u00b7 ${block.detail}"
            !monitoringEnabledCached -> "Monitoring off"
            pausedUntilCached > now -> "Paused until ${fmtTime(pausedUntilCached)}"
            // trimEnd drops the trailing separator when the reason is empty. For example, "Active:
            // Home — " becomes "Active: Home".
            active != null -> {
                val state = if (learningWeekActive(now) && PresetFactory.isCalibrationContextPreset(active.id))
                    "Learning" else "Active"
                "$state: ${active.name} \u2014 ${activeResolution?.humanReason ?: ""}".trimEnd(' ', '\u2014')
            }
            else -> "Idle \u2014 no preset matches here, nothing is blocked"
        }
    }

    /** Detect all home/launcher packages, not just the default one. */
    private fun detectLauncherPackages(): Set<String> {
        // Any activity answering MAIN with the HOME category counts, so every installed launcher
        // is included, not only the default one.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return packageManager.queryIntentActivities(intent, 0)
            .mapNotNull { it.activityInfo?.packageName }
            .toSet()
    }

    /**
     * isInteractive is true when the device is awake for interaction. It is not the same as being
     * unlocked.
     */
    private fun isScreenCurrentlyOn(): Boolean {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isInteractive
    }

    /** Logs a skip reason; a repeated reason is logged again only after five minutes. */
    private fun logSkip(reason: String) {
        // For example, no-active-preset logged at 10:00 is silent on later identical calls until
        // 10:05, when it logs "(still, 5min)". A different reason logs at once and restarts the
        // timer.
        val now = System.currentTimeMillis()
        val isSameReason = reason == lastSkipReason
        val shouldLog = !isSameReason || (now - lastSkipLogTimeMs >= 300_000L)
        if (shouldLog) {
            val msg = if (isSameReason && now - lastSkipLogTimeMs >= 300_000L) {
                val minutes = (now - lastSkipLogTimeMs) / 60_000
                "SKIP $reason (still, ${minutes}min)"
            } else {
                "SKIP $reason"
            }
            logger.log(msg)
            lastSkipReason = reason
            lastSkipLogTimeMs = now
        }
    }

    /**
     * A new SimpleDateFormat is built on every call, since that class is not thread-safe. Times
     * are shown in the default time zone.
     */
    private fun fmtTime(ms: Long): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(ms))

    /**
     * Rounds to one decimal. For example, 12.345 becomes 123.45, rounds to 123 and returns 12.3.
     */
    private fun round1(v: Float): Double = Math.round(v * 10.0) / 10.0
    /**
     * Rounds to two decimals. For example, 0.6789 becomes 67.89, rounds to 68 and returns 0.68.
     */
    private fun round2(v: Float): Double = Math.round(v * 100.0) / 100.0

    // -------------------------------------------------------------------------
    // Usage toasts — informational only
    // -------------------------------------------------------------------------

    private fun showUsageToastsIfNeeded(
        cfg: MonitoringConfig,
        reopens: Int,
        sessionMinutes: Float,
        scrollRate: Int,
        switchCount: Int,
        dailyUsedMinutes: Double
    ) {
        // Each warning fires once per new value or milestone, tracked in the lastToast fields, and
        // only below the point where the matching trigger would block.
        val reopenMax = cfg.reopenCount
        // For example, with a limit of 3, reopens of 1 and 2 toast "2 left" and then "1 left". A
        // count of 3 updates the cache but shows nothing.
        if (!cfg.isDisabled("REOPEN_LOOP") && reopens > 0 && reopens != lastToastReopenCount) {
            lastToastReopenCount = reopens
            if (reopens < reopenMax) {
                showToast("$reopens/$reopenMax re-opens \u2014 ${reopenMax - reopens} left before a block")
            }
        }

        val sessionPctLimit = cfg.sessionThresholdMinutes
        if (!cfg.isDisabled("LONG_SESSION") && sessionPctLimit > 0) {
            // For example, 16 minutes of a 20 minute limit is 80%, so milestone 75 shows "4min
            // left". Reaching 90% later shows once more.
            val pct = (sessionMinutes / sessionPctLimit * 100).toInt()
            val milestone = when {
                pct >= 90 -> 90
                pct >= 75 -> 75
                pct >= 50 -> 50
                else -> 0
            }
            if (milestone > 0 && milestone != lastToastSessionPct) {
                lastToastSessionPct = milestone
                showToast("Session: $milestone% of ${sessionPctLimit}min used \u2014 ${(sessionPctLimit - sessionMinutes).toInt().coerceAtLeast(0)}min left")
            }
        }

        // Scroll milestones compare the current rate with the hard-trigger rate. For example, 45
        // against 60 per minute is 75%.
        if (cfg.scrollEnabled && !cfg.isDisabled("SCROLL_RATE") && cfg.scrollHardTriggerEventsPerMin > 0 && scrollRate > 0) {
            val pct = (scrollRate.toFloat() / cfg.scrollHardTriggerEventsPerMin * 100).toInt()
            val milestone = if (pct >= 90) 90 else if (pct >= 75) 75 else if (pct >= 50) 50 else 0
            if (milestone > 0 && milestone != lastToastScrollPct) {
                lastToastScrollPct = milestone
                showToast("Scroll rate: $scrollRate events/min ($milestone% of ${cfg.scrollHardTriggerEventsPerMin}/min limit)")
            }
        }

        if (!cfg.isDisabled("RAPID_APP_SWITCHING") && cfg.switchThreshold > 0 && switchCount > 0 && switchCount != lastToastSwitchCount) {
            lastToastSwitchCount = switchCount
            // Switch warnings cover the upper half below the limit. For example, a threshold of 10
            // toasts at counts 5 to 9.
            if (switchCount in ((cfg.switchThreshold + 1) / 2) until cfg.switchThreshold) {
                showToast("$switchCount/${cfg.switchThreshold} app switches \u2014 ${cfg.switchThreshold - switchCount} left before a block")
            }
        }

        if (cfg.unlockBurstEnabled && unlockBehavior.currentCount() > 0) {
            val count = unlockBehavior.currentCount()
            // The limit is raised to at least 2 for the warning. For example, a threshold of 6
            // toasts at counts 3 to 5, and a threshold of 1 toasts at count 1.
            val max = cfg.unlockBurstThreshold.coerceAtLeast(2)
            if (count != lastToastUnlockCount && count < max && count >= (max + 1) / 2) {
                lastToastUnlockCount = count
                showToast("$count/$max unlocks \u2014 ${max - count} left before a block")
            }
        }

        if (cfg.maxScreenOnDailyEnabled && cfg.maxScreenOnMinutesDaily > 0) {
            val budgetMin = cfg.maxScreenOnMinutesDaily.toDouble()
            val pct = (dailyUsedMinutes / budgetMin * 100).toInt()
            // The daily budget has no 50% milestone, so the first warning comes at 75%.
            val milestone = if (pct >= 90) 90 else if (pct >= 75) 75 else 0
            if (milestone > 0 && milestone != lastToastDailyPct) {
                lastToastDailyPct = milestone
                showToast("Today's screen budget: $milestone% used \u2014 ${(budgetMin - dailyUsedMinutes).toInt().coerceAtLeast(0)}min left")
            }
        }
    }

    /**
     * Usage warnings are shown as notifier banners rather than system toasts.
     */
    private fun showToast(message: String) {
        notifier.banner(message)
    }

    /**
     * Zeroing the caches makes every milestone eligible again.
     */
    internal fun resetToastState() {
        lastToastReopenCount = 0; lastToastSessionPct = 0
        lastToastScrollPct = 0; lastToastSwitchCount = 0
        lastToastUnlockCount = 0; lastToastDailyPct = 0
    }

    // -------------------------------------------------------------------------
    // Currently active block
    // -------------------------------------------------------------------------

    private data class ActiveBlock(
        val blockId: Long,
        val presetId: String?,
        val presetName: String?,
        val reason: TriggerReason,
        val app: String,
        val durationSeconds: Int,
        val startedAtMs: Long,
        @Volatile var endsAtMs: Long,
        val learning: Boolean,
        val detail: String,
        @Volatile var logId: Long = 0,
    )

    // One trigger candidate: its reason, app, observed and threshold values, and detail text.
    private data class TriggerCandidate(
        val reason: TriggerReason,
        val app: String,
        val observed: Double,
        val threshold: Double,
        val detail: String
    )

    /**
     * Action and extra names are public so other components can build the intents. The poll delays
     * and outcome windows stay private to this service.
     */
    companion object {
        const val ACTION_BLOCK_ENDED = "com.telrero.BLOCK_ENDED"
        const val ACTION_BLOCK_UPDATED = "com.telrero.BLOCK_UPDATED"
        const val ACTION_MANUAL_FLAG = "com.telrero.MANUAL_FLAG"
        const val ACTION_RECHECK_BLOCK_LOCATION = "com.telrero.RECHECK_BLOCK_LOCATION"
        const val ACTION_REFRESH_PRESETS = "com.telrero.REFRESH_PRESETS"
        const val ACTION_START = "com.telrero.START_MONITOR"
        const val ACTION_STOP = "com.telrero.STOP_MONITOR"
        /**
         * Delay used after arming, during the grace, in post-block quiet, with no active preset,
         * after a trigger and after a normal evaluation.
         */
        private const val ACTIVE_POLL_MS = 1500L
        /**
         * How long past its end a block may run without an end report before reconcileBlockExpiry
         * closes it.
         */
        private const val BLOCK_END_REPORT_GRACE_MS = 20000L
        const val EXTRA_BLOCK_END_AT_MS = "block_end_at_ms"
        const val EXTRA_BLOCK_ID = "block_id"
        const val EXTRA_END_REASON = "end_reason"
        const val EXTRA_FLAG_SOURCE = "flag_source"
        /**
         * Limits heartbeat writes to one per 15 s, so a live loop refreshes the stored heartbeat
         * at least that often.
         */
        private const val HEARTBEAT_WRITE_INTERVAL_MS = 15000L
        /**
         * Delay used while a block runs with the screen on, for skipped apps, and while monitoring
         * is paused or off with the screen on.
         */
        private const val IDLE_POLL_MS = 3000L
        /**
         * Minimum gap of 3 minutes between two learning popups that share a trigger reason.
         */
        private const val LEARNING_SAME_REASON_GAP_MS = 180000L
        const val NOTIFICATION_ID = 1001
        private const val RESTART_REQUEST_CODE = 1002
        /**
         * The 30 s screen-off delay with a block keeps block expiry checks frequent. Without a
         * block the screen-off delay is 60 s.
         */
        private const val SCREEN_OFF_BLOCK_POLL_MS = 30000L
        private const val SCREEN_OFF_POLL_MS = 60000L
        // Minimum gap between learning popups, overall.
        const val LEARNING_INTERVAL_MS = 60_000L
        /**
         * 604,800,000 ms. It is used both for the active test and for the automatic finalize.
         */
        private const val LEARNING_WEEK_MS = 7L * 24L * 60L * 60L * 1000L // 7 days
        /**
         * Returning to the blocked app within this 2 minute window counts as RETURNED_FAST.
         */
        private const val OUTCOME_RECENT_WINDOW_MS = 2 * 60 * 1000L
        /**
         * Time spent away before a probe resolves as LEFT without a return, which is 1,200,000 ms.
         */
        private const val OUTCOME_DEFERRED_MIN_MS = 20 * 60 * 1000L
        /**
         * Days of daily_stats rows to keep. LOG_ROWS_MAX_AGE_DAYS sets the same 180 day span for
         * intervention and block-task rows.
         */
        private const val LOG_RETENTION_DAYS = 180L
        private const val LOG_ROWS_MAX_AGE_DAYS = 180L

        /**
         * A trigger counts as enabled unless its enum name appears in the preset's disabled set,
         * so a reason missing from that set is treated as on.
         */
        private fun isTriggerEnabled(
            cfg: MonitoringConfig, reason: TriggerReason
        ): Boolean = !cfg.isDisabled(reason.name)
    }
}
