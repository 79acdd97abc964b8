/*
 * Runs a full-screen blocking layer over other apps for one block at a time, driven only by start
 * intents whose extras carry the block's settings. onStartCommand copies the extras into fields,
 * resets per-block state and calls showOverlay. showOverlay adds a Compose view to the window
 * manager and starts coroutine loops on a main-thread scope: a wall-clock end timer and a
 * foreground watcher always, plus do-not-disturb and network enforcers when the block asks for
 * them. The watcher, the allowed-app path and the urgent-call path move the overlay between shown
 * and stepped aside by toggling window flags, while the block clock keeps running. Teardown goes
 * through dismiss or onDestroy, which cancel the loops, undo silence and network changes from
 * saved values, remove the view and tell MonitorService the block ended at most once.
 */
package com.telrero.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.IBinder
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.core.app.NotificationCompat
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.db.AppDatabase
import com.telrero.data.db.BlockTask
import com.telrero.data.db.BlockTaskDao
import com.telrero.detection.AppClassifier
import com.telrero.detection.ScrollDetectorService
import com.telrero.engine.BlockTaskPolicy
import com.telrero.ui.screens.BlockAppOption
import com.telrero.ui.theme.TelreRoTheme
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Not bindable, since onBind returns null. Other components reach it only through startService
 * intents, and the Compose content calls back through the internal members.
 */
class OverlayService : Service() {

    companion object {
        /**
         * Intent extra keys read by onStartCommand. A missing key falls back to the default used
         * there, such as 60 seconds for the cooldown, "COMBINED" for the reason and "OFF" for the
         * tasks mode.
         */
        const val EXTRA_COOLDOWN_SECONDS = "cooldown_seconds"
        const val EXTRA_BLOCK_ID = "block_id"
        const val EXTRA_REASON = "reason"
        const val EXTRA_SAVED_VOLUME = "saved_volume"
        const val EXTRA_SAVED_INTERRUPTION_FILTER = "saved_interruption_filter"
        const val EXTRA_SILENCE_ENABLED = "silence_enabled"
        const val EXTRA_FULL_AIRPLANE_MODE = "full_airplane_mode"
        const val EXTRA_EMERGENCY_UNLOCK_ENABLED = "emergency_unlock_enabled"
        const val EXTRA_SHOW_URGENT_CALL = "show_urgent_call"
        const val EXTRA_SHOW_URGENT_CALL_RESET = "show_urgent_call_reset"
        const val EXTRA_IS_CALIBRATION = "is_calibration"
        const val EXTRA_PAUSE_MEDIA_ON_BLOCK = "pause_media_on_block"
        /**
         * Absolute wall-clock end in milliseconds. When present and above zero it overrides
         * EXTRA_COOLDOWN_SECONDS.
         */
        const val EXTRA_END_AT_MS = "end_at_ms"
        const val EXTRA_BLOCK_DETAIL = "block_detail"
        const val EXTRA_PRESET_ID = "preset_id"
        const val EXTRA_PRESET_NAME = "preset_name"
        const val EXTRA_SHOW_LOCATION_CHECK = "show_location_check"
        /**
         * Sent as a String array and stored as a Set, so repeated package names collapse to one.
         */
        const val EXTRA_ALLOWED_APPS = "allowed_apps"
        /**
         * Only "REDUCE" asks for BlockTaskPolicy.REDUCE_TASK_COUNT tasks and shows the policy's
         * explanation after a task. Any other value except "OFF" loads a single task.
         */
        const val EXTRA_TASKS_MODE = "tasks_mode"

        /**
         * Starting the service with this action ends the current block from outside.
         * EXTRA_DISMISS_REASON is optional and defaults to "monitor-request".
         */
        const val ACTION_DISMISS = "com.telrero.OVERLAY_DISMISS"
        const val EXTRA_DISMISS_REASON = "dismiss_reason"

        private const val OVERLAY_CHANNEL_ID = "telrero_overlay"
        /**
         * The same id is passed to startForeground on every start, so repeated starts keep a
         * single ongoing notification.
         */
        private const val OVERLAY_NOTIFICATION_ID = 1002

        // Reasons for which a calibration block may ask the intention question
        private val INTENTION_REASONS = setOf("LONG_SESSION", "SCROLL_RATE", "COMPULSION")

        // Messaging/call apps offered for an urgent call during a block.
        val CALL_APPS = listOf(
            "com.whatsapp",
            "com.whatsapp.w4b",
            "com.facebook.orca",
            "org.thoughtcrime.securesms",
            "org.telegram.messenger",
            "com.google.android.apps.tachyon",
            "com.skype.raider",
            "com.viber.voip"
        )
    }

    /**
     * Assigned in onCreate. Any use before onCreate would throw, because it is lateinit.
     */
    private lateinit var windowManager: WindowManager
    /**
     * Non-null from view creation in showOverlay until removeOverlay. The enforcer and watcher
     * loops use it as their keep-running condition, and onStartCommand uses it to spot a duplicate
     * or replacing start.
     */
    private var overlayView: ComposeView? = null
    // Kept to flip the window flags when stepping aside and restoring.
    private var overlayParams: WindowManager.LayoutParams? = null
    /**
     * Uses the Main dispatcher with a SupervisorJob, so one failing child coroutine does not
     * cancel the others. The scope is cancelled only in onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * The block id from the intent. When positive it also serves as the block's start time in ms
     * for blockStartMs, and as the key that applyIntentionAnswer uses to find the intervention log
     * row.
     */
    private var blockId: Long = 0
    internal var reason: String = "COMBINED"
    internal var blockDetail: String = ""

    /**
     * -1 means no volume was saved. restoreConsequences writes the volume back only when this is 0
     * or more.
     */
    private var savedMediaVolume = -1
    /**
     * -1 means no filter was saved. restoreConsequences maps -1, or any value outside the four
     * known filters, to INTERRUPTION_FILTER_ALL.
     */
    private var savedInterruptionFilter = -1
    internal var silenceEnabled = false
    private var fullAirplaneModeEnabled = false
    /**
     * -1 means not captured yet, 0 means airplane mode was off and 1 means it was on.
     * applyFullAirplaneRestrictions captures only while this is -1, so repeated applies keep the
     * first reading.
     */
    private var savedAirplaneMode = -1
    /**
     * null means not captured. Like savedAirplaneMode, it is captured once per apply cycle and set
     * back to null by restoreNetworkRestrictions.
     */
    private var savedWifiEnabled: Boolean? = null
    private var savedMobileData: Boolean? = null
    private var savedTetheringOn: Boolean? = null
    private var savedBluetoothEnabled: Boolean? = null
    /**
     * Replaced on each showOverlay and cancelled by dismiss and onDestroy. The loop also exits on
     * its own once overlayView becomes null.
     */
    private var networkEnforcerJob: Job? = null
    internal var emergencyUnlockEnabled = false
    internal var showUrgentCall = false
    internal var showUrgentCallReset = false
    internal var isCalibration = false
    /**
     * Filled from EXTRA_PAUSE_MEDIA_ON_BLOCK. Only restoreConsequences reads it.
     */
    private var wasMusicActiveBeforeMute = false

    // Set once the user opens an allowed app for this block; the overlay
    // steps aside while they stay in it.
    private var userOpenedAllowedApp = false
    /**
     * Counts watcher readings that mean the stepped-aside context was left. It goes back to 0 on
     * any interrupt, allowed-app or call reading, and again when it reaches 2. Neutral readings
     * neither add to it nor clear it.
     */
    private var notAllowedStreak = 0

    // When non-null, the overlay is "stepped aside" (hidden and passing
    // touches through) and the watcher restores it once the user leaves that
    // context. The block clock and enforced state keep running.
    private enum class AsideReason { INTERRUPT, ALLOWED_APP, URGENT_CALL }
    /**
     * null while the overlay is shown. stepAside sets it and restoreOverlay clears it. The DND and
     * network enforcers skip their writes while it is URGENT_CALL.
     */
    private var asideReason: AsideReason? = null
    /**
     * True from startUrgentCall until restoreOverlay or a failed launch. While true, the watcher
     * treats call packages and call audio as staying in context.
     */
    private var urgentCallActive = false
    /**
     * When true, restoreOverlay after the call restarts the full originalDurationMs from that
     * moment. It is then cleared so the restart happens once.
     */
    private var urgentCallResetOnReturn = false

    // The moment the block started and its planned length. Completed tasks
    // can pull the end earlier (see BlockTaskPolicy).
    private var blockStartMs = 0L
    /**
     * Starts at 1 and is set per block by onStartCommand to at least 1000 ms.
     * BlockTaskPolicy.evaluate reads it, and an urgent-call reset uses it.
     */
    internal var originalDurationMs = 1L
    /**
     * Total credit already given by completed tasks in this block, passed to
     * BlockTaskPolicy.evaluate. onStartCommand sets it back to 0 for each block.
     */
    private var taskReducedMs = 0L

    private var presetId: String? = null
    internal var presetName: String? = null
    internal var showLocationCheck = false
    /**
     * Packages the user may open during the block. The watcher accepts them only after
     * openAllowedApp has set userOpenedAllowedApp.
     */
    private var allowedApps: Set<String> = emptySet()
    internal var tasksMode: String = "OFF"

    // Wall-clock end of the block. With tasks enabled this moves earlier as
    // tasks complete; the countdown + hard-dismiss timer read it live.
    internal val endsAtState = mutableLongStateOf(0L)
    /**
     * Tasks still open for this block. loadTasks fills it asynchronously, and completeTask removes
     * each finished task by id.
     */
    internal val tasksState = mutableStateOf<List<BlockTask>>(emptyList())
    /**
     * A one-line message shown after a task is completed. It is set to null for each new block.
     */
    internal val taskMessageState = mutableStateOf<String?>(null)

    // True while the overlay is stepped aside.
    private val steppedAsideState = mutableStateOf(false)

    private var watcherJob: Job? = null
    /**
     * Called by the watcher on the IO dispatcher. Its result is destructured into the foreground
     * package and an interrupt flag.
     */
    private val foregroundSnapshot = ForegroundSnapshot(this)
    private var hardDismissJob: Job? = null
    private var dndEnforcerJob: Job? = null

    @Volatile
    private var dismissing = false
    /**
     * Lets reportEnd send at most one ACTION_BLOCK_ENDED per block. onStartCommand clears it once
     * the previous block has been reported.
     */
    @Volatile
    private var endReported = false

    /**
     * Sets up the logger before any onStartCommand can log. The notification channel must exist
     * before buildOverlayNotification posts to it.
     */
    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        logger = DiagnosticsLogger(applicationContext)
        createOverlayNotificationChannel()
    }

    /**
     * Declared after onCreate but assigned there, which is before every other use.
     */
    private lateinit var logger: DiagnosticsLogger

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Handles three cases in order: an outside dismiss, a repeated start for the block already
     * shown, and a new block that may replace a shown one.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // DISMISS action: a clean exit requested from outside.
        if (intent?.action == ACTION_DISMISS) {
            val dismissReason = intent.getStringExtra(EXTRA_DISMISS_REASON) ?: "monitor-request"
            logger.log("OVERLAY_DISMISS_ACTION reason=$dismissReason")
            // Marked as reported before dismiss runs. reportEnd inside dismiss then returns early,
            // so no ACTION_BLOCK_ENDED goes back for an outside request.
            endReported = true
            dismiss(dismissReason)
            return START_NOT_STICKY
        }

        // A null intent or a missing id gives 0, which never counts as a duplicate.
        val startBlockId = intent?.getLongExtra(EXTRA_BLOCK_ID, 0L) ?: 0L
        // The same non-zero id while a view is up is ignored, so a re-sent start does not reset
        // the clock or the tasks. For example, two starts both carrying block id 5 leave the first
        // block untouched.
        if (overlayView != null && startBlockId == blockId && startBlockId != 0L) {
            logger.log("OVERLAY_DUPLICATE_IGNORED blockId=$startBlockId")
            return START_NOT_STICKY
        }

        // startForeground at the top of every onStartCommand, not just the first.
        startForeground(OVERLAY_NOTIFICATION_ID, buildOverlayNotification())

        // A different block is arriving while one is shown. The old block, still held in blockId
        // here, is reported as "replaced" before its fields are overwritten below.
        if (overlayView != null && blockId != 0L && !endReported) {
            reportEnd("replaced")
        }

        // 60 seconds is used when the extra or the whole intent is missing. It only matters when
        // EXTRA_END_AT_MS is absent.
        val cooldownSeconds = intent?.getIntExtra(EXTRA_COOLDOWN_SECONDS, 60) ?: 60
        blockId = startBlockId
        reason = intent?.getStringExtra(EXTRA_REASON) ?: "COMBINED"
        savedMediaVolume = intent?.getIntExtra(EXTRA_SAVED_VOLUME, -1) ?: -1
        savedInterruptionFilter = intent?.getIntExtra(
            EXTRA_SAVED_INTERRUPTION_FILTER,
            -1
        ) ?: -1
        // Comparing with == true turns a null intent into false.
        silenceEnabled = intent?.getBooleanExtra(EXTRA_SILENCE_ENABLED, false) == true
        fullAirplaneModeEnabled = intent?.getBooleanExtra(EXTRA_FULL_AIRPLANE_MODE, false) == true
        emergencyUnlockEnabled = intent?.getBooleanExtra(EXTRA_EMERGENCY_UNLOCK_ENABLED, false) == true
        showUrgentCall = intent?.getBooleanExtra(EXTRA_SHOW_URGENT_CALL, false) == true
        showUrgentCallReset = intent?.getBooleanExtra(EXTRA_SHOW_URGENT_CALL_RESET, false) == true
        isCalibration = intent?.getBooleanExtra(EXTRA_IS_CALIBRATION, false) == true

        wasMusicActiveBeforeMute = intent?.getBooleanExtra(EXTRA_PAUSE_MEDIA_ON_BLOCK, false) == true

        blockDetail = intent?.getStringExtra(EXTRA_BLOCK_DETAIL) ?: ""
        presetId = intent?.getStringExtra(EXTRA_PRESET_ID)
        presetName = intent?.getStringExtra(EXTRA_PRESET_NAME)
        showLocationCheck = intent?.getBooleanExtra(EXTRA_SHOW_LOCATION_CHECK, false) == true

        allowedApps = intent?.getStringArrayExtra(EXTRA_ALLOWED_APPS)?.toSet() ?: emptySet()
        tasksMode = intent?.getStringExtra(EXTRA_TASKS_MODE) ?: "OFF"
        // When blockId is positive it is used as the start timestamp, otherwise the current time
        // is used.
        blockStartMs = if (blockId > 0) blockId else System.currentTimeMillis()
        // takeIf drops 0 and negative values, so they fall through to the cooldown.
        val incomingEndAt = intent?.getLongExtra(EXTRA_END_AT_MS, 0L)?.takeIf { it > 0L }
        // Example: with no end extra and a cooldown of 90, the block ends 90_000 ms from now.
        val endAt = incomingEndAt ?: (System.currentTimeMillis() + cooldownSeconds * 1000L)
        endsAtState.longValue = endAt
        // Example: a start of 1_000_000 and an end of 1_045_000 give 45_000. An end at or before
        // the start is raised to 1_000.
        originalDurationMs = (endAt - blockStartMs).coerceAtLeast(1_000L)
        // Per-block state is cleared here. A replaced block would otherwise carry its task credit,
        // message, aside reason or urgent-call flag into the new one.
        taskReducedMs = 0L
        taskMessageState.value = null
        endReported = false
        userOpenedAllowedApp = false
        urgentCallActive = false
        asideReason = null
        logger.decision("OVERLAY_START", mapOf("blockId" to blockId, "reason" to reason, "learning" to isCalibration, "preset" to presetName, "seconds" to cooldownSeconds, "silence" to silenceEnabled, "airplane" to fullAirplaneModeEnabled, "emergency" to emergencyUnlockEnabled, "urgentCall" to showUrgentCall, "urgentCallReset" to showUrgentCallReset, "allowedApps" to allowedApps.size, "tasks" to tasksMode, "overlayPermission" to Settings.canDrawOverlays(this)))

        // Drops the previous view before the permission check, so a block that aborts below leaves
        // nothing drawn. Loops keyed on overlayView stop at their next check.
        removeOverlay()

        // Without overlay permission, the block is reported as ended and the service stops before
        // any silence or network change is made.
        if (!Settings.canDrawOverlays(this)) {
            logger.log("OVERLAY_ABORT no overlay permission")
            reportEnd("no-overlay-permission")
            stopSelf()
            return START_NOT_STICKY
        }

        // Calibration blocks and blocks with tasks off load no tasks. Loading is asynchronous, so
        // the overlay may first appear with an empty list.
        if (!isCalibration && tasksMode != "OFF") {
            loadTasks()
        }

        showOverlay()
        return START_NOT_STICKY
    }

    /**
     * Reports an end only when a view is still up and nothing has been reported, such as when the
     * service is stopped without going through dismiss.
     */
    override fun onDestroy() {
        if (overlayView != null && !endReported) reportEnd("overlay-service-destroyed")
        dndEnforcerJob?.cancel()
        networkEnforcerJob?.cancel()
        watcherJob?.cancel()
        hardDismissJob?.cancel()
        // Cancels every remaining child coroutine, including feedback and task work still in
        // flight.
        serviceScope.cancel()
        // When dismiss has already run, the network saves are back to null and -1, so the network
        // part writes nothing the second time.
        restoreConsequences()
        removeOverlay()
        logger.log("OVERLAY destroyed")
        super.onDestroy()
    }

    /**
     * Builds the view and its window, then starts the loops. It must run after onStartCommand has
     * set the block fields, because the composition and every loop read them.
     */
    private fun showOverlay() {
        // Cleared first, because a previous dismiss would otherwise stop the new timer and make
        // reapplyConsequences return.
        dismissing = false
        removeOverlay()

        // A full-screen application overlay that ignores screen limits, keeps the screen on, shows
        // over the lock screen and turns the screen on. Without FLAG_NOT_TOUCHABLE and
        // FLAG_NOT_FOCUSABLE it takes touches and focus until stepAside adds them.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            PixelFormat.TRANSLUCENT
        )

        try {
            // The intention question appears only on calibration blocks for the listed reasons,
            // and at most once per local date. Today's ISO date string is compared with the stored
            // one, which applyIntentionAnswer writes.
            val shouldShowIntentionQuestion = if (isCalibration && reason in INTENTION_REASONS) {
                val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
                AppPreferences(applicationContext).intentionAskedDateSync != today
            } else false

            // Allowed packages that are not installed are dropped by appOptions.
            val availableAllowedApps = appOptions(allowedApps)
            val availableCallApps = if (showUrgentCall || showUrgentCallReset) {
                callOptions()
            } else {
                emptyList()
            }

            overlayView = ComposeView(this).apply {
                setContent {
                    TelreRoTheme {
                        OverlayContent(
                            this@OverlayService,
                            showIntentionQuestion = shouldShowIntentionQuestion,
                            allowedOptions = availableAllowedApps,
                            callOptions = availableCallApps
                        )()
                    }
                }
                // A ComposeView added directly to the WindowManager has no activity above it. The
                // lifecycle, view-model and saved-state owners are therefore set by hand before
                // addView so composition can run.
                setViewTreeLifecycleOwner(OverlayLifecycleOwner())
                setViewTreeViewModelStoreOwner(OverlayViewModelStoreOwner())
                setViewTreeSavedStateRegistryOwner(OverlaySavedStateRegistryOwner())
            }
            // Kept so stepAside and restoreOverlay can change the flags on this exact params
            // object.
            overlayParams = params
            steppedAsideState.value = false
            windowManager.addView(overlayView, params)

            // Started after addView, because the enforcer and watcher loops exit at once while
            // overlayView is null.
            startDndEnforcerIfNeeded()
            startNetworkEnforcerIfNeeded()
            startHardDismissTimer()
            startWatcher()

            logger.log("OVERLAY_SHOWN ends=${endsAtState.longValue}")
        } catch (e: Exception) {
            // Any failure undoes consequences, reports "show-failed" and stops the service.
            // onDestroy then removes a view that may have been created but not attached.
            logger.log("OVERLAY_SHOW_FAILED ${e.javaClass.simpleName}: ${e.message}")
            restoreConsequences()
            reportEnd("show-failed")
            stopSelf()
        }
    }

    /**
     * Does nothing when there is no view. A failing removeView, such as for a view that was never
     * attached, is ignored, and both fields are cleared either way.
     */
    private fun removeOverlay() {
        overlayView?.let {
            try { windowManager.removeView(it) } catch (_: Exception) {}
            overlayView = null
            overlayParams = null
        }
    }

    private fun reportEnd(why: String) {
        if (endReported) return
        endReported = true
        try {
            // A failure is only logged. endReported stays true, so the report is not retried.
            startService(Intent(this, MonitorService::class.java).apply {
                action = MonitorService.ACTION_BLOCK_ENDED
                putExtra(MonitorService.EXTRA_BLOCK_ID, blockId)
                putExtra(MonitorService.EXTRA_END_REASON, why)
            })
        } catch (e: Exception) {
            logger.log("OVERLAY end-report failed ${e.javaClass.simpleName}")
        }
    }

    /**
     * Tells MonitorService the current end after it moves. It has no guard, so each task credit or
     * urgent-call reset sends one.
     */
    private fun reportEndMoved() {
        try {
            startService(Intent(this, MonitorService::class.java).apply {
                action = MonitorService.ACTION_BLOCK_UPDATED
                putExtra(MonitorService.EXTRA_BLOCK_ID, blockId)
                putExtra(MonitorService.EXTRA_BLOCK_END_AT_MS, endsAtState.longValue)
            })
        } catch (_: Exception) {}
    }

    /**
     * Re-entry is blocked by dismissing, so the timer, a feedback answer and an outside request
     * cannot tear down twice.
     */
    internal fun dismiss(why: String) {
        if (dismissing) return
        dismissing = true
        // Example: an end 30_500 ms away logs 30 seconds. A past end logs 0.
        logger.decision("OVERLAY_DISMISSED", mapOf("blockId" to blockId, "why" to why, "remainingSeconds" to ((endsAtState.longValue - System.currentTimeMillis()) / 1000).coerceAtLeast(0L)))
        // Stop every enforcement loop and timer before the view is removed.
        dndEnforcerJob?.cancel()
        networkEnforcerJob?.cancel()
        hardDismissJob?.cancel()
        watcherJob?.cancel()
        // Consequences are undone while the view is still attached, then the view is removed, and
        // the end is reported last.
        restoreConsequences()
        removeOverlay()
        reportEnd(why)
        // onDestroy follows and finds overlayView null and endReported true, so it does not report
        // again.
        stopSelf()
    }

    internal fun handleFeedback(
        feedback: String,
        disablePreset: Boolean,
        dismissAfter: Boolean
    ) {
        // These are captured before the coroutine starts, so a new block arriving during the IO
        // work does not change which block the feedback is recorded for.
        val id = blockId
        val preset = presetId
        val reason = reason
        serviceScope.launch {
            try {
                // Errors are logged, and the dismiss below still runs when dismissAfter is set.
                withContext(Dispatchers.IO) {
                    applyLearningFeedback(id, preset, reason, feedback, disablePreset)
                }
            } catch (e: Exception) {
                logger.log("FEEDBACK_ERROR ${e.javaClass.simpleName}: ${e.message}")
            }
            // Runs back on Main because serviceScope uses Dispatchers.Main. The reason tag
            // includes the feedback value.
            if (dismissAfter) dismiss("learning-feedback:$feedback")
        }
    }

    internal fun handleIntentionAnswer(answer: String) {
        val id = blockId
        // Captures blockId first for the same reason as handleFeedback. The work runs on IO
        // because it touches the database and preferences.
        serviceScope.launch(Dispatchers.IO) {
            applyIntentionAnswer(id, answer)
        }
    }

    private suspend fun applyLearningFeedback(
        id: Long,
        preset: String?,
        why: String,
        feedback: String,
        disable: Boolean
    ) {
        // Uses a fresh AppPreferences on each call and passes the ids and reason captured by
        // handleFeedback.
        LearningCoordinator.onFeedback(
            applicationContext,
            AppPreferences(applicationContext),
            logger,
            id,
            preset,
            why,
            feedback,
            disable
        )
    }

    private suspend fun applyIntentionAnswer(id: Long, answer: String) {
        try {
            // The intervention log row is looked up by its start time, which is the block id. Only
            // the intent field changes, and the existing feedback and weight are written back
            // unchanged.
            if (id > 0L) {
                val dao = AppDatabase.getInstance(applicationContext).interventionLogDao()
                val existing = dao.getByStartedAt(id)
                if (existing != null) {
                    dao.updateFeedbackAndIntent(
                        existing.id,
                        existing.feedback,
                        answer,
                        existing.feedbackWeight
                    )
                }
            }
            // Today's date is stored even when the id is 0 or no row exists, so showOverlay will
            // not ask again on the same date.
            val prefs = AppPreferences(applicationContext)
            val today = LocalDate.now()
            prefs.setIntentionAskedDate(today.format(DateTimeFormatter.ISO_LOCAL_DATE))
            logger.log("INTENTION_ANSWERED intent=$answer")
        } catch (e: Exception) {
            logger.log("INTENTION_ERROR ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Asks MonitorService to check the block's location again. This service does not wait for or
     * read a reply.
     */
    internal fun requestBlockLocationRecheck() {
        try {
            startService(Intent(this, MonitorService::class.java).apply {
                action = MonitorService.ACTION_RECHECK_BLOCK_LOCATION
            })
            logger.log("OVERLAY manual location recheck sent")
        } catch (e: Exception) {
            logger.log("OVERLAY location recheck failed ${e.javaClass.simpleName}")
        }
    }

    private fun loadTasks() {
        serviceScope.launch {
            tasksState.value = withContext(Dispatchers.IO) {
                // Picks BlockTaskPolicy.REDUCE_TASK_COUNT tasks in REDUCE mode, otherwise 1. The
                // result replaces tasksState on Main.
                BlockTaskBank.pickTasks(
                    applicationContext,
                    if (tasksMode == "REDUCE") BlockTaskPolicy.REDUCE_TASK_COUNT else 1
                )
            }
        }
    }

    internal fun completeTask(taskId: Long) {
        serviceScope.launch {
            // The time is taken once, before the database read, and used both for evaluation and
            // as the completion time.
            val now = System.currentTimeMillis()
            val taskDao = AppDatabase.getInstance(applicationContext).blockTaskDao()
            // An unknown task id ends the coroutine here, and nothing changes.
            val task = withContext(Dispatchers.IO) {
                getTaskById(taskDao, taskId)
            } ?: return@launch

            val decision = BlockTaskPolicy.evaluate(
                tasksMode,
                task,
                blockStartMs,
                originalDurationMs,
                taskReducedMs,
                now
            )
            withContext(Dispatchers.IO) {
                upsertCompletedTask(taskDao, task, now, decision)
            }
            // The task leaves the visible list whether or not it earned credit.
            tasksState.value = tasksState.value.filterNot { it.id == taskId }
            logger.decision("TASK_COMPLETED", mapOf("blockId" to blockId, "task" to task.title.take(40), "credited" to decision.credited, "why" to decision.explanation))

            if (decision.credited) {
                // Pull the end earlier, but never closer than 3 s from now.
                val credit = decision.reductionMs
                taskReducedMs += credit
                // Example: with the end 120_000 ms away and a credit of 60_000, the end moves to
                // 60_000 ms away. With the end 10_000 ms away it becomes now plus 3_000. The end
                // timer sees the new value within one second.
                val newEnd = (endsAtState.longValue - credit).coerceAtLeast(3_000L + now)
                endsAtState.longValue = newEnd
                reportEndMoved()
                taskMessageState.value = "Nice. ${decision.explanation}"
            } else {
                taskMessageState.value = if (tasksMode == "REDUCE") "Done — ${decision.explanation}" else "Done ✓"
            }
        }
    }

    /**
     * Returns null when the DAO finds no row, which completeTask treats as nothing to do.
     */
    private suspend fun getTaskById(dao: BlockTaskDao, taskId: Long): BlockTask? =
        dao.getById(taskId)

    private suspend fun upsertCompletedTask(
        dao: BlockTaskDao,
        task: BlockTask,
        endedAt: Long,
        decision: BlockTaskPolicy.Decision
    ): Long {
        // Without credit, the task keeps whatever block it was credited to before. With credit, it
        // points at this block.
        val creditedBlockId = if (decision.credited) blockId else task.creditedBlockId
        return dao.upsert(
            task.copy(
                completedAtMs = endedAt,
                creditedBlockId = creditedBlockId
            )
        )
    }

    private fun appOptions(packages: Collection<String>): List<BlockAppOption> {
        // A package that getApplicationInfo cannot resolve is dropped rather than shown with no
        // label.
        return packages.mapNotNull { pkg ->
            try {
                val info = packageManager.getApplicationInfo(pkg, 0)
                BlockAppOption(pkg, packageManager.getApplicationLabel(info).toString())
            } catch (_: Exception) {
                null
            }
        }.sortedWith(AppOptionsLabelComparator())
    }

    private fun callOptions(): List<BlockAppOption> {
        // The system dialer first, then whichever call apps are installed.
        val dialer = BlockAppOption("tel:", "Phone")
        // "tel:" stands for the system dialer. startUrgentCall checks for it and builds an
        // ACTION_DIAL intent instead of a launch intent.
        return listOf(dialer) + appOptions(CALL_APPS)
    }

    internal fun openAllowedApp(pkg: String) {
        // With no launch intent, nothing changes: the overlay stays up and userOpenedAllowedApp
        // stays false.
        val intent = packageManager.getLaunchIntentForPackage(pkg) ?: run {
            logger.log("OVERLAY allowed-app not launchable pkg=$pkg")
            return
        }
        // Set before stepping aside so the watcher's first reading can already count the allowed
        // app as in context.
        userOpenedAllowedApp = true
        // Step aside while the allowed app is in use; the watcher restores
        // the blocking layer when the user leaves it.
        stepAside(AsideReason.ALLOWED_APP)
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. A
            // failed start clears the flag and brings the overlay back.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            logger.decision("BLOCK_ALLOWED_APP_OPENED", mapOf("blockId" to blockId, "app" to pkg))
        } catch (e: Exception) {
            userOpenedAllowedApp = false
            restoreOverlay("allowed-app-launch-failed")
        }
    }

    internal fun startUrgentCall(pkg: String, resetOnReturn: Boolean) {
        // The dialer opens with an empty number. An app with no launch intent makes this return
        // before any state or consequence changes.
        val intent = if (pkg == "tel:") {
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:"))
        } else {
            packageManager.getLaunchIntentForPackage(pkg)
        } ?: return
        urgentCallActive = true
        urgentCallResetOnReturn = resetOnReturn
        // Free the phone itself for the call while keeping the block clock
        // and blocking target intact underneath.
        restoreConsequences()
        // With URGENT_CALL as the aside reason, the DND and network enforcers skip their writes,
        // so the settings just restored stay restored during the call.
        stepAside(AsideReason.URGENT_CALL)
        try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            logger.decision("BLOCK_URGENT_CALL", mapOf("blockId" to blockId, "app" to pkg, "resetOnReturn" to resetOnReturn))
        } catch (e: Exception) {
            urgentCallActive = false
            // reapplyConsequences saves the current, just-restored state before silencing again,
            // so a later restore brings back these values.
            reapplyConsequences()
            restoreOverlay("urgent-call-launch-failed")
        }
    }

    private fun isCallPackage(pkg: String): Boolean {
        // A package counts as a call app if AppClassifier says it is a phone package or if it is
        // in CALL_APPS.
        return AppClassifier.isPhonePackage(pkg) || pkg in CALL_APPS
    }

    // Polls the foreground app and the audio mode while the overlay is up:
    // steps aside for critical interrupts, and restores the overlay once the
    // user leaves an allowed app or urgent call.
    private fun startWatcher() {
        // Any previous watcher is cancelled first, so a replaced block never has two watchers.
        watcherJob?.cancel()
        watcherJob = serviceScope.launch {
            // Also stops once dismiss begins or the view is removed.
            while (isActive && !dismissing && overlayView != null) {
                // Each reading is 700 ms apart, so with the two-reading rule the overlay comes
                // back about 1.4 s after the user leaves.
                delay(700)
                // The snapshot runs on IO, and the decisions below use fields on Main.
                val (fg, interrupt) = withContext(Dispatchers.IO) { foregroundSnapshot() }
                val inAllowedApp = fg != null && userOpenedAllowedApp && fg in allowedApps
                val inCall = urgentCallActive && ((fg != null && isCallPackage(fg)) || inCallAudio())
                // A neutral reading (this app, system noise, or no foreground
                // at all) is not a real leave, except while stepped aside for
                // an interrupt.
                val isNeutralForeground = fg == null || fg == packageName
                    || AppClassifier.isSystemNoise(fg)
                // Order matters here: an interrupt wins, then staying in an allowed app or call.
                // Only while stepped aside does a reading count toward restoring. Example: stepped
                // aside for ALLOWED_APP, two readings of a non-neutral package X in a row restore
                // the overlay with reason "left:X". While stepped aside for INTERRUPT, neutral
                // readings also count.
                when {
                    interrupt -> {
                        notAllowedStreak = 0
                        // Steps aside only from the shown state. An interrupt while already
                        // stepped aside keeps the existing reason.
                        if (asideReason == null) stepAside(AsideReason.INTERRUPT)
                    }
                    inAllowedApp || inCall -> {
                        notAllowedStreak = 0
                    }
                    asideReason != null &&
                        (!isNeutralForeground || asideReason == AsideReason.INTERRUPT) -> {
                        // Two consecutive readings outside the allowed context
                        // bring the overlay back.
                        notAllowedStreak += 1
                        if (notAllowedStreak >= 2) {
                            notAllowedStreak = 0
                            restoreOverlay("left:${fg ?: "none"}")
                        }
                    }
                }
            }
        }
    }

    private fun stepAside(why: AsideReason) {
        // Without a view or params there is nothing to hide, and the aside reason stays unchanged.
        val v = overlayView ?: return
        val p = overlayParams ?: return
        // The reason and the Compose state are set before the window update, so they stay set even
        // if the update throws.
        asideReason = why
        steppedAsideState.value = true
        // Hide the view and let touches and focus pass through to the app
        // underneath.
        p.flags = p.flags or
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        try {
            v.visibility = View.GONE
            windowManager.updateViewLayout(v, p)
            logger.decision("OVERLAY_STEP_ASIDE", mapOf("blockId" to blockId, "why" to why))
        } catch (_: Exception) {}
    }

    /**
     * Undoes stepAside. For an urgent call it also re-imposes consequences and may restart the
     * block's length.
     */
    private fun restoreOverlay(why: String) {
        val v = overlayView ?: return
        val p = overlayParams ?: return
        val previousReason = asideReason
        // Checks both fields, so a call counts as ended even when the overlay was stepped aside
        // for another reason while urgentCallActive was still true.
        val wasUrgentCall = previousReason == AsideReason.URGENT_CALL || urgentCallActive
        asideReason = null
        // Cleared so that a later visit to an allowed app keeps the overlay up unless the user
        // opens it again from the overlay.
        userOpenedAllowedApp = false
        steppedAsideState.value = false
        if (wasUrgentCall) {
            urgentCallActive = false
            reapplyConsequences()
            // Optionally restart the full block length after an urgent call.
            if (urgentCallResetOnReturn) {
                urgentCallResetOnReturn = false
                // Example: with originalDurationMs of 600_000, the block now ends ten minutes
                // after the return, whatever time was left before the call.
                endsAtState.longValue = System.currentTimeMillis() + originalDurationMs
                reportEndMoved()
            }
        }
        // Clears only the two pass-through flags, leaving the flags set in showOverlay in place.
        p.flags = p.flags and
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv() and
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
        try {
            v.visibility = View.VISIBLE
            windowManager.updateViewLayout(v, p)
            logger.decision("OVERLAY_RESTORE", mapOf("blockId" to blockId, "why" to why, "endsInSeconds" to (endsAtState.longValue - System.currentTimeMillis()) / 1000))
        } catch (_: Exception) {}
    }

    // True while the phone is ringing or in a call, whichever app hosts it.
    private fun inCallAudio(): Boolean = try {
        // Ringing, a regular call and VoIP communication mode all count. Any failure reads as not
        // in a call.
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        when (audio.mode) {
            AudioManager.MODE_RINGTONE,
            AudioManager.MODE_IN_CALL,
            AudioManager.MODE_IN_COMMUNICATION -> true
            else -> false
        }
    } catch (_: Exception) { false }

    internal fun isCriticalInterruptActive(): Boolean {
        // Call audio alone is enough. A critical interrupt package counts only when the user is
        // not in an allowed app or an urgent call.
        if (inCallAudio()) return true
        val fg = currentForeground()
        return fg != null && AppClassifier.isCriticalInterruptPackage(fg) &&
            !userOpenedAllowedApp && !urgentCallActive
    }

    // The accessibility service's foreground package, falling back to usage stats.
    internal fun currentForeground(): String? {
        // The accessibility service's static value wins. Usage stats are queried only when it is
        // null.
        return ScrollDetectorService.currentForegroundPackage ?: latestForegroundPackage()
    }

    // Most recent app resumed within the last five seconds, from usage stats.
    private fun latestForegroundPackage(): String? {
        // Events come in time order, so the last ACTIVITY_RESUMED in the five-second window wins.
        // It returns null when no resume event falls in that window or the query throws.
        var fg: String? = null
        try {
            val usm = getSystemService(USAGE_STATS_SERVICE) as? UsageStatsManager
                ?: return null
            val now = System.currentTimeMillis()
            val events = usm.queryEvents(now - 5_000, now)
            val evt = UsageEvents.Event()
            while (events.hasNextEvent()) {
                events.getNextEvent(evt)
                if (evt.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                    fg = evt.packageName
                }
            }
        } catch (_: Exception) {
            fg = null
        }
        return fg
    }

    private fun startHardDismissTimer() {
        hardDismissJob?.cancel()
        // Reads endsAtState live each tick, so task credit and urgent-call resets take effect
        // without restarting the timer.
        hardDismissJob = serviceScope.launch {
            while (isActive && !dismissing) {
                val remaining = endsAtState.longValue - System.currentTimeMillis()
                if (remaining <= 0) {
                    logger.log("OVERLAY_HARD_DISMISS wall-clock end reached")
                    // Calibration blocks end with their own reason so MonitorService can tell a
                    // timed-out learning popup from a finished block.
                    val endReason = if (isCalibration) "learning-popup-timeout" else "natural-end"
                    dismiss(endReason)
                    break
                }
                // Refresh the layout each tick unless stepped aside.
                if (!steppedAsideState.value) {
                    try { overlayView?.requestLayout() } catch (_: Exception) {}
                }
                // Sleeps at most one second. Example: with 2_400 ms left it waits 1_000, 1_000 and
                // 400 ms, then dismisses.
                delay(remaining.coerceAtMost(1000))
            }
        }
    }

    private fun startDndEnforcerIfNeeded() {
        // Enforcement runs only for real blocks with silence on. It re-checks every 1.5 s because
        // the filter can be changed from outside. A replaced block's loop stops either way.
        dndEnforcerJob?.cancel()
        // The loop is cancelled above before this check, so a block without silence never keeps
        // the previous block's loop.
        if (!silenceEnabled || isCalibration) return
        dndEnforcerJob = serviceScope.launch {
            // Stops once the view is removed. A new showOverlay starts a new loop.
            while (isActive && overlayView != null) {
                try {
                    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    // Without policy access it writes nothing, but keeps polling in case access is
                    // granted later.
                    if (nm.isNotificationPolicyAccessGranted) {
                        val before = nm.currentInterruptionFilter
                        // While an urgent call is open, let the call be heard.
                        if (!dismissing && asideReason != AsideReason.URGENT_CALL &&
                            before != NotificationManager.INTERRUPTION_FILTER_ALARMS &&
                            before != NotificationManager.INTERRUPTION_FILTER_NONE
                        ) {
                            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
                            logger.log("OVERLAY_DND_ENFORCED from=$before to=ALARMS")
                        }
                    }
                } catch (e: Exception) {
                    logger.log("OVERLAY_DND_ENFORCER_ERROR ${e.javaClass.simpleName}")
                }
                delay(1_500)
            }
        }
    }

    private fun startNetworkEnforcerIfNeeded() {
        // A replaced block's loop stops either way.
        networkEnforcerJob?.cancel()
        if (!fullAirplaneModeEnabled || isCalibration) return
        networkEnforcerJob = serviceScope.launch {
            // Apply immediately on block start. The settings writes and shell calls run on IO;
            // the loop's state is read on Main.
            withContext(Dispatchers.IO) { applyFullAirplaneRestrictions() }
            while (isActive && overlayView != null) {
                // The first re-check comes 3 s after the initial apply, and later ones every 3 s.
                delay(3_000)
                // Re-apply only when not intentionally in an active urgent-call window.
                if (asideReason != AsideReason.URGENT_CALL) {
                    withContext(Dispatchers.IO) { enforceNetworkState() }
                }
            }
        }
    }

    /**
     * Reads each setting before writing, so a tick where nothing has changed writes nothing.
     * Bluetooth is not touched here, and nothing is saved.
     */
    private fun enforceNetworkState() {
        // Re-checked on every enforcement tick so these settings can't drift
        // back on during the block.
        if (!isAirplaneModeOn()) setAirplaneMode(true)
        if (isWifiEnabled()) setWifiEnabled(false)
        if (isMobileDataEnabled()) setMobileDataEnabled(false)
        if (isTetheringOn()) {
            setTetheringMasterEnabled(false)
            stopAllTetheringBestEffort()
        }
    }

    /**
     * Captures each setting before any write. Reversing the order would save the forced state and
     * make restore bring back the block's own settings. Example: Wi-Fi on saves true, and a later
     * apply keeps true.
     */
    private fun applyFullAirplaneRestrictions() {
        if (savedAirplaneMode < 0) savedAirplaneMode = if (isAirplaneModeOn()) 1 else 0
        if (savedWifiEnabled == null) savedWifiEnabled = isWifiEnabled()
        if (savedMobileData == null) savedMobileData = isMobileDataEnabled()
        if (savedTetheringOn == null) savedTetheringOn = isTetheringOn()
        if (savedBluetoothEnabled == null) savedBluetoothEnabled = isBluetoothEnabled()

        // Runs the setters in full even when a setting is already off. Each setter decides for
        // itself whether to write.
        setAirplaneMode(true)
        setWifiEnabled(false)
        setMobileDataEnabled(false)
        setTetheringMasterEnabled(false)
        stopAllTetheringBestEffort()
    }

    private fun restoreNetworkRestrictions() {
        // Does nothing for blocks that never applied restrictions.
        if (!fullAirplaneModeEnabled || isCalibration) return

        // Only turns back on what was on at capture, and turns airplane mode off only when it was
        // off. Bluetooth is never switched off by this service, but it is switched back on if it
        // was on at capture.
        if (savedAirplaneMode == 0) setAirplaneMode(false)
        if (savedWifiEnabled == true) setWifiEnabled(true)
        if (savedMobileData == true) setMobileDataEnabled(true)
        if (savedTetheringOn == true) setTetheringMasterEnabled(true)
        if (savedBluetoothEnabled == true) setBluetoothEnabled(true)

        // Set back to unset, so the next apply, such as after an urgent call, captures fresh
        // values.
        savedAirplaneMode = -1
        savedWifiEnabled = null
        savedMobileData = null
        savedTetheringOn = null
        savedBluetoothEnabled = null
    }

    private fun isAirplaneModeOn(): Boolean {
        return try {
            // A missing setting or a read failure counts as off.
            Settings.Global.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns early when airplane mode is already in the requested state. A SecurityException from
     * the settings write is logged on its own, and the shell fallback is then not tried.
     */
    private fun setAirplaneMode(enabled: Boolean) {
        // Best effort: a direct Settings.Global write, then a shell
        // `cmd connectivity` fallback; the resulting state is read back for
        // the log.
        try {
            val before = isAirplaneModeOn()
            if (before == enabled) return
            Settings.Global.putInt(
                contentResolver,
                Settings.Global.AIRPLANE_MODE_ON,
                if (enabled) 1 else 0
            )
            contentResolver.notifyChange(
                Settings.Global.getUriFor(Settings.Global.AIRPLANE_MODE_ON),
                null
            )
            val shell = runShellCommandBestEffort(
                if (enabled) {
                    "cmd connectivity airplane-mode enable"
                } else {
                    "cmd connectivity airplane-mode disable"
                }
            )
            // Logs the shell exit code together with a re-read of the setting, whichever path took
            // effect.
            val after = isAirplaneModeOn()
            logger.log("OVERLAY_AIRPLANE_SET from=$before to=$enabled verify=$after shell=${shell.first}")
        } catch (_: SecurityException) {
            logger.log("OVERLAY_AIRPLANE_SET_BLOCKED SecurityException")
        } catch (e: Exception) {
            logger.log("OVERLAY_AIRPLANE_SET_ERROR ${e.javaClass.simpleName}")
        }
    }

    private fun isWifiEnabled(): Boolean {
        return try {
            // Any non-zero WIFI_ON value counts as enabled.
            Settings.Global.getInt(contentResolver, Settings.Global.WIFI_ON, 0) != 0
        } catch (_: Exception) {
            false
        }
    }

    private fun setWifiEnabled(enabled: Boolean) {
        try {
            val before = isWifiEnabled()
            // Same early return, write, notify, shell and read-back order as setAirplaneMode.
            if (before == enabled) return
            Settings.Global.putInt(
                contentResolver,
                Settings.Global.WIFI_ON,
                if (enabled) 1 else 0
            )
            contentResolver.notifyChange(Settings.Global.getUriFor(Settings.Global.WIFI_ON), null)
            val shell = runShellCommandBestEffort(
                if (enabled) {
                    "cmd wifi set-wifi-enabled enabled"
                } else {
                    "cmd wifi set-wifi-enabled disabled"
                }
            )
            val after = isWifiEnabled()
            logger.log("OVERLAY_WIFI_SET from=$before to=$enabled verify=$after shell=${shell.first}")
        } catch (_: SecurityException) {
            logger.log("OVERLAY_WIFI_SET_BLOCKED SecurityException")
        } catch (e: Exception) {
            logger.log("OVERLAY_WIFI_SET_ERROR ${e.javaClass.simpleName}")
        }
    }

    private fun isMobileDataEnabled(): Boolean {
        return try {
            // A missing key, or a failed read, counts as enabled. The enforcer then tries to turn
            // mobile data off.
            Settings.Global.getInt(contentResolver, "mobile_data", 1) == 1
        } catch (_: Exception) {
            true
        }
    }

    private fun setMobileDataEnabled(enabled: Boolean) {
        // Same write + shell fallback + read-back as setWifiEnabled().
        try {
            // Unlike the Wi-Fi and airplane setters, this one has no early return, so every call
            // writes the setting and runs the shell command.
            val before = isMobileDataEnabled()
            Settings.Global.putInt(
                contentResolver,
                "mobile_data",
                if (enabled) 1 else 0
            )
            contentResolver.notifyChange(Settings.Global.getUriFor("mobile_data"), null)
            val shell = runShellCommandBestEffort(
                if (enabled) {
                    "cmd phone data enable"
                } else {
                    "cmd phone data disable"
                }
            )
            val after = isMobileDataEnabled()
            logger.log("OVERLAY_MOBILE_DATA_SET from=$before to=$enabled verify=$after shell=${shell.first}")
        } catch (e: Exception) {
            logger.log("OVERLAY_MOBILE_DATA_SET_ERROR ${e.javaClass.simpleName}")
        }
    }

    private fun isTetheringOn(): Boolean {
        return try {
            // Any non-zero value counts as on. A failed read counts as off.
            Settings.Global.getInt(contentResolver, "tethering_on", 0) != 0
        } catch (_: Exception) {
            false
        }
    }

    private fun setTetheringMasterEnabled(enabled: Boolean) {
        // Only writes the setting and notifies observers. Neither a shell fallback nor a read-back
        // is used.
        try {
            Settings.Global.putInt(
                contentResolver,
                "tethering_on",
                if (enabled) 1 else 0
            )
            contentResolver.notifyChange(Settings.Global.getUriFor("tethering_on"), null)
        } catch (e: Exception) {
            logger.log("OVERLAY_TETHER_MASTER_SET_ERROR ${e.javaClass.simpleName}")
        }
    }

    private fun isBluetoothEnabled(): Boolean {
        return try {
            val manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            // A device with no adapter, or a failed lookup, reads as disabled.
            manager.adapter?.isEnabled == true
        } catch (_: Exception) {
            false
        }
    }

    private fun setBluetoothEnabled(enabled: Boolean) {
        // Best effort; the result of enable()/disable() is not verified.
        try {
            val manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            // No adapter, or an adapter already in the requested state, means no call is made.
            val adapter = manager.adapter ?: return
            if (adapter.isEnabled == enabled) return
            if (enabled) adapter.enable() else adapter.disable()
        } catch (e: Exception) {
            logger.log("OVERLAY_BLUETOOTH_SET_ERROR ${e.javaClass.simpleName}")
        }
    }

    private fun stopAllTetheringBestEffort() {
        // Best effort for non-master tethering methods. Some devices can honor one
        // path and ignore another, hence the fallbacks.
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // stopTethering is looked up by reflection. If the lookup or any of the three calls
            // throws, the remaining calls are skipped and the soft-AP fallback runs instead.
            val stopTethering = cm.javaClass.getMethod("stopTethering", Int::class.java)
            // Tethering types: Wi-Fi, USB, Bluetooth
            stopTethering.invoke(cm, 0)
            stopTethering.invoke(cm, 1)
            stopTethering.invoke(cm, 2)
        } catch (_: Throwable) {
            try {
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val stopSoftAp = wm.javaClass.getMethod("stopSoftAp")
                stopSoftAp.invoke(wm)
            } catch (e2: Throwable) {
                logger.log("OVERLAY_TETHER_OFF_ERROR ${e2.javaClass.simpleName}")
            }
        }
    }

    /**
     * Returns the exit code with stdout and stderr joined on one line, trimmed and cut to 160
     * characters, or -1 with the exception text. Example: exit 0 with output "ok" followed by a
     * newline gives the pair 0 and "ok". The output is read before waitFor.
     */
    private fun runShellCommandBestEffort(command: String): Pair<Int, String> {
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", command))
            val out = process.inputStream.bufferedReader().use { it.readText() }
            val err = process.errorStream.bufferedReader().use { it.readText() }
            val code = process.waitFor()
            code to (out + " " + err).trim().replace("\n", " ").take(160)
        } catch (e: Exception) {
            -1 to "${e.javaClass.simpleName}: ${e.message}"
        }
    }

    // Undoes the block's silence and network consequences using the values
    // saved when they were applied.
    private fun restoreConsequences() {
        // Silence is undone only for non-calibration blocks that applied it. Each step has its own
        // try, so one failure does not skip the next.
        if (silenceEnabled && !isCalibration) {
            try {
                val audio = getSystemService(AUDIO_SERVICE) as AudioManager
                if (savedMediaVolume >= 0) {
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, savedMediaVolume, 0)
                }
            } catch (_: Exception) {}

            try {
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                if (nm.isNotificationPolicyAccessGranted) {
                    // Only the four known filter values are restored as they are. Anything else,
                    // including the unset -1, becomes INTERRUPTION_FILTER_ALL.
                    nm.setInterruptionFilter(
                        when (savedInterruptionFilter) {
                            NotificationManager.INTERRUPTION_FILTER_ALL,
                            NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                            NotificationManager.INTERRUPTION_FILTER_NONE,
                            NotificationManager.INTERRUPTION_FILTER_ALARMS -> savedInterruptionFilter
                            else -> NotificationManager.INTERRUPTION_FILTER_ALL
                        }
                    )
                }
            } catch (_: Exception) {}

            if (wasMusicActiveBeforeMute) {
                try {
                    val audio = getSystemService(AUDIO_SERVICE) as AudioManager
                    // A down and up pair forms one complete MEDIA_PAUSE key press for the active
                    // media session.
                    audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))
                    audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE))
                } catch (_: Exception) {}
            }
        }
        // Runs outside the silence check, because network restrictions depend only on
        // fullAirplaneModeEnabled and isCalibration, which restoreNetworkRestrictions checks
        // itself.
        restoreNetworkRestrictions()
    }

    // Re-imposes the block's silence and network consequences when an urgent
    // call ends or fails to start.
    private fun reapplyConsequences() {
        // Returns during dismissal, so a call returning late cannot re-impose settings after
        // teardown.
        if (isCalibration || dismissing) return
        if (silenceEnabled) {
            try {
                val audio = getSystemService(AUDIO_SERVICE) as AudioManager
                // Saves the current volume before muting. Example: a volume of 7 is saved, music
                // goes to 0, and a later restore sets 7 again.
                savedMediaVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            } catch (_: Exception) {}
            try {
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                if (nm.isNotificationPolicyAccessGranted) {
                    savedInterruptionFilter = nm.currentInterruptionFilter
                    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
                }
            } catch (_: Exception) {}
        }
        // Runs on the caller's thread, which is Main from restoreOverlay and from a failed
        // urgent-call launch. Network values are captured fresh because restoreNetworkRestrictions
        // cleared them.
        if (fullAirplaneModeEnabled) applyFullAirplaneRestrictions()
    }

    private fun createOverlayNotificationChannel() {
        // Low importance with no sound and no badge, matching the silent low-priority
        // notification. Creating the same channel id again updates it instead of adding a second
        // channel.
        val channel = NotificationChannel(
            OVERLAY_CHANNEL_ID,
            "Screen block active",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shown while Breather is blocking your screen"
            setShowBadge(false)
            setSound(null, null)
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun buildOverlayNotification(): Notification {
        // An ongoing, silent, low-priority notification with a system lock icon. startForeground
        // needs it before the overlay is shown.
        return NotificationCompat.Builder(this, OVERLAY_CHANNEL_ID)
            .setContentTitle("Take a break")
            .setContentText("Screen block active")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
