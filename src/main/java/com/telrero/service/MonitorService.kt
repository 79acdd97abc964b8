package com.telrero.service

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.MonitoringGlobals
import com.telrero.data.Preset
import com.telrero.data.WhitelistManager
import com.telrero.data.db.AppDatabase
import com.telrero.data.db.DailyStatsDao
import com.telrero.data.db.InterventionLogDao
import com.telrero.data.db.PresetDao
import com.telrero.detection.AppSwitchDetector
import com.telrero.detection.ReopenDetector
import com.telrero.detection.ScreenOnBehavior
import com.telrero.detection.ScrollBehavior
import com.telrero.detection.ScrollDetectorService
import com.telrero.detection.SessionBehavior
import com.telrero.detection.UnlockBehavior
import com.telrero.detection.UsageTracker
import com.telrero.engine.AdaptiveLimitManager
import com.telrero.engine.BlockDurationPolicy
import com.telrero.engine.PresetResolver
import com.telrero.engine.RiskEngine
import com.telrero.engine.SignalSnapshot
import com.telrero.engine.TriggerGate
import com.telrero.engine.TriggerReason
import com.telrero.receiver.ScreenStateReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Service that wires detectors, preferences, database DAOs, the trigger gate and overlay control,
 * and receives screen on, screen off and unlock broadcasts. Work from those broadcasts runs on
 * serviceScope, which runs one task at a time.
 */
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
    internal val reopenDetector = ReopenDetector()
    private val riskEngine = RiskEngine()

    internal val unlockBehavior = UnlockBehavior()
    /**
     * Built on first access from riskEngine's compulsionCalculator, so riskEngine must exist
     * first. Its declaration order above guarantees that.
     */
    internal val scrollBehavior by lazy { ScrollBehavior(riskEngine.compulsionCalculator) }
    internal val sessionBehavior = SessionBehavior()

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

    internal lateinit var triggerGate: TriggerGate
    private lateinit var overlayController: OverlayController
    private lateinit var consequenceCoordinator: ConsequenceCoordinator
    internal lateinit var screenOnBehavior: ScreenOnBehavior
    private lateinit var adaptiveLimitManager: AdaptiveLimitManager
    private var lastAdaptiveCheckMs: Long = 0L
    @Volatile internal var monitoringEnabledCached = false
    internal var wasMonitoringEnabled = false
    @Volatile private var startupDone = false
    @Volatile private var escalationState = BlockDurationPolicy.EscalationState()
    /**
     * -1 means no limit recorded yet, so the first real value, even 0, differs from it.
     */
    private var lastEffectiveDailyLimit = -1
    private var lastHeartbeatLogMs = 0L
    private var lastHeartbeatWriteMs = 0L
    /**
     * -1 means nothing persisted yet, so a first reading of 0 minutes still differs from it.
     */
    private var lastPersistedScreenMinutes = -1
    @Volatile private var stopRequestedByUser = false
    internal var monitoringArmedAt = 0L
    internal var lastUserPresentAtMs = 0L
    private var dailyArmedAtMs = 0L
    private var lastSkipLogTimeMs = 0L
    private var lastSkipReason: String? = null
    // Daily counters
    private var countersDate: String? = null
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
    @Volatile internal var globals = MonitoringGlobals()
    private var lastConfigSignature: String? = null
    // Current preset resolution
    @Volatile private var activeResolution: PresetResolver.Resolution? = null
    @Volatile private var activePresetId: String? = null
    @Volatile internal var presetsLoaded = false
    /**
     * Starts non-null with reason "startup", so a preset check is already pending before any
     * location or refresh request arrives.
     */
    @Volatile private var presetCheckRequested: String? = "startup"
    /**
     * -1 is never a real minute value, so the first check always sees a new minute.
     */
    private var lastPresetCheckMinute = -1
    private val lastInsideAtMs: MutableMap<String, Long> = mutableMapOf()
    private var lastLocationStatusText: String? = null
    private var warnedBackgroundLocation = false
    @Volatile internal var calibrationEnabledCached = false
    @Volatile internal var calibrationStartCached = 0L
    private var lastCalibrationCheckMs = 0L
    @Volatile internal var pausedUntilCached = 0L
    // Active block tracking
    @Volatile private var activeBlock: ActiveBlock? = null
    private var lastBlockEndedAtMs = 0L
    private var lastActiveReasonText: String? = null
    @Volatile private var lastEvaluatedApp: String? = null
    @Volatile private var lastSnapshot: SignalSnapshot? = null
    private var lastWatchSig: String? = null
    private var lastOrientation = 0
    private var postPopupEventFloorMs = 0L
    private var lastLearningPopupAtMs = 0L
    private val lastLearningPopupByReason: MutableMap<TriggerReason, Long> = mutableMapOf()
    private var pendingOutcomeLogId = 0L
    private var pendingOutcomeApp: String? = null
    private var pendingOutcomePresetId: String? = null
    private var pendingOutcomeEndAtMs = 0L
    internal var launcherPackages: Set<String> = emptySet()

    override fun onCreate() {
        super.onCreate()
        prefs = AppPreferences(applicationContext)
        logger = DiagnosticsLogger(applicationContext)
        usageTracker = UsageTracker(applicationContext)
        whitelistManager = WhitelistManager(applicationContext, prefs)
        val db = AppDatabase.getInstance(applicationContext)
        statsDao = db.dailyStatsDao()
        presetDao = db.presetDao()
        interventionLogDao = db.interventionLogDao()
        // The launcher set is computed once here at creation.
        launcherPackages = detectLauncherPackages()
        // The gate gets serviceScope, so any work it launches there shares the same one-at-a-time
        // dispatcher.
        triggerGate = TriggerGate(prefs, logger, serviceScope)
        overlayController = OverlayController(applicationContext, logger)
        consequenceCoordinator = ConsequenceCoordinator(applicationContext, logger)
        screenOnBehavior = ScreenOnBehavior(prefs, statsDao)
        adaptiveLimitManager = AdaptiveLimitManager(applicationContext, prefs)
        notifier = MonitorNotifier(applicationContext, logger)
        locationTracker = LocationTracker(applicationContext, logger) { reason ->
            // A location transition can change which preset applies.
            requestPresetCheck(reason)
        }
        // Tell ScrollDetectorService the actual screen height. Read once; rotation is not handled here.
        ScrollDetectorService.setScreenHeightPixels(resources.displayMetrics.heightPixels)
        // Must run before the blockUntilMs check below, which reads the restored value.
        triggerGate.restoreFromPrefs()
        // If a restored block is still running, start the post-popup event floor at its end.
        val restoredGateAt = System.currentTimeMillis()
        // Only a block whose end is still in the future moves the floor. An expired or absent
        // block leaves it at 0.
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
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        registerReceiver(screenStateReceiver, intentFilter)

        // The receiver only fires when the screen state changes, so seed the
        // current screen state at startup.
        serviceScope.launch { screenOnBehavior.initialize(isScreenCurrentlyOn(), System.currentTimeMillis()) }

        // On API 26 and above, a notification needs its channel to exist before it is posted.
        notifier.createChannel()
        observeInputs()
        // Logs device, SDK level and overlay permission once per service creation.
        logger.log("SERVICE start monitor-created device=${Build.MANUFACTURER}/${Build.MODEL} " +
            "sdk=${Build.VERSION.SDK_INT} overlay=${Settings.canDrawOverlays(this)} " +
            "build=2.15.0-debug/debug")
        logger.log("SERVICE launchers=${launcherPackages.joinToString(",")}")
    }

    companion object {
        const val ACTION_BLOCK_ENDED = "com.telrero.BLOCK_ENDED"
        const val ACTION_BLOCK_UPDATED = "com.telrero.BLOCK_UPDATED"
        const val ACTION_MANUAL_FLAG = "com.telrero.MANUAL_FLAG"
        const val ACTION_RECHECK_BLOCK_LOCATION = "com.telrero.RECHECK_BLOCK_LOCATION"
        const val ACTION_REFRESH_PRESETS = "com.telrero.REFRESH_PRESETS"
        const val ACTION_START = "com.telrero.START_MONITOR"
        const val ACTION_STOP = "com.telrero.STOP_MONITOR"
        /**
         * 1500 ms = 1.5 s between checks while a monitored app is active, against 3 s when idle.
         */
        private const val ACTIVE_POLL_MS = 1500L
        /**
         * 20000 ms = 20 s allowed after a block's end time.
         */
        private const val BLOCK_END_REPORT_GRACE_MS = 20000L
        const val EXTRA_BLOCK_END_AT_MS = "block_end_at_ms"
        const val EXTRA_BLOCK_ID = "block_id"
        const val EXTRA_END_REASON = "end_reason"
        const val EXTRA_FLAG_SOURCE = "flag_source"
        /**
         * 15000 ms = 15 s between heartbeat writes.
         */
        private const val HEARTBEAT_WRITE_INTERVAL_MS = 15000L
        private const val IDLE_POLL_MS = 3000L
        /**
         * 180000 ms = 3 minutes, the minimum gap between learning popups for the same reason.
         */
        private const val LEARNING_SAME_REASON_GAP_MS = 180000L
        const val NOTIFICATION_ID = 1001
        private const val RESTART_REQUEST_CODE = 1002
        /**
         * 30000 ms = 30 s while the screen is off during a block, against 60 s when the screen is
         * off with no block.
         */
        private const val SCREEN_OFF_BLOCK_POLL_MS = 30000L
        private const val SCREEN_OFF_POLL_MS = 60000L
    }
}
