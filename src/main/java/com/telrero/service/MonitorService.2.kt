package com.telrero.service

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.db.PresetDao
import com.telrero.engine.BlockDurationPolicy
import com.telrero.receiver.ScreenStateReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MonitorService : Service() {

    companion object {
        const val NOTIF_ID = 1001

        const val ACTION_MANUAL_FLAG = "com.telrero.MANUAL_FLAG"
        const val ACTION_STOP_MONITOR = "com.telrero.STOP_MONITOR"
        const val ACTION_BLOCK_ENDED   = "com.telrero.BLOCK_ENDED"
        const val ACTION_BLOCK_UPDATED = "com.telrero.BLOCK_UPDATED"
        const val ACTION_REFRESH_PRESETS = "com.telrero.REFRESH_PRESETS"
        const val ACTION_RECHECK_BLOCK_LOCATION = "com.telrero.RECHECK_BLOCK_LOCATION"

    }

    /**
     * The single-thread dispatcher makes startup, manual flags, block-end handling and preset
     * checks run one at a time. SupervisorJob keeps one failing child from cancelling the others.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1) + SupervisorJob())
    @Volatile private var startupDone = false

    @Volatile private var stopRequestedByUser = false
    @Volatile private var activeBlock: ActiveBlock? = null
    @Volatile private var escalationState: BlockDurationPolicy.EscalationState? = null
    private lateinit var locationTracker: LocationTracker
    private lateinit var logger: DiagnosticsLogger
    private lateinit var notifier: MonitorNotifier
    private lateinit var prefs: AppPreferences
    private lateinit var presetDao: PresetDao
    private lateinit var screenStateReceiver: ScreenStateReceiver
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request returns before ensureForeground, so stopping never promotes the service
        // to foreground first. Any other start command clears the flag again.
        if (intent?.action == ACTION_STOP_MONITOR) {
            stopRequestedByUser = true
            logger.log("SERVICE stop requested")
            stopSelf()
            return START_NOT_STICKY
        }
        stopRequestedByUser = false
        ensureForeground()
        if (intent != null) when (intent.action) {
            ACTION_MANUAL_FLAG -> {
                val source = intent.getStringExtra("flag_source") ?: "unknown"
                serviceScope.launch { handleManualFlag(source) }
            }
            ACTION_REFRESH_PRESETS -> {
                logger.log("SERVICE preset-refresh requested by UI")
                requestPresetCheck("ui-refresh")
            }
            ACTION_BLOCK_ENDED -> {
                // A missing extra yields block id 0.
                val blockId = intent.getLongExtra("block_id", 0L)
                val reason  = intent.getStringExtra("end_reason") ?: "unknown"
                serviceScope.launch { onBlockEnded(blockId, reason, System.currentTimeMillis()) }
            }
            ACTION_BLOCK_UPDATED -> {
                val blockId = intent.getLongExtra("block_id", 0L)
                val endAt   = intent.getLongExtra("block_end_at_ms", 0L)
                // This runs directly on the calling thread, not in serviceScope.
                onBlockUpdated(blockId, endAt)
            }
            ACTION_RECHECK_BLOCK_LOCATION -> {
                serviceScope.launch {
                    val block = activeBlock
                    logger.decision("LOCATION_RECHECK_REQUESTED", mapOf("block" to block?.blockId))
                    // forza un fix fresco prima di ri-valutare
                    locationTracker.requestFreshFix("manual-block-check", true)
                    // This gives the fresh fix requested above five seconds before presets are
                    // re-evaluated.
                    delay(5_000L)
                    evaluatePresets(System.currentTimeMillis(), "manual-block-location-check", manualBlockCheck = true)
                }
            }

        }
        // startup eseguito una sola volta, in background nello scope del servizio
        if (!startupDone) {
            // The flag is set on the main thread before launching, so a second start command
            // arriving before startup finishes does not run it twice. It stays set even if startup
            // throws.
            startupDone = true
            serviceScope.launch {
                startup()
            }
        }
        startMonitorLoop()
        // With START_STICKY the system may recreate the service with a null intent. That skips the
        // action dispatch but still goes foreground and runs startup.
        return START_STICKY
    }

    private suspend fun startup() {
        // riconcilia lo specchio dello stato sticky
        prefs.reconcileStickyMirror()
        if (prefs.migrateToV18IfNeeded(presetDao)) {
            LearningCoordinator.upgradeAnchorsV18(applicationContext, prefs, logger)
        }
        // carica lo stato di escalation persistito
        escalationState = prefs.getEscalationStateSync()

        // calibrazione: parte solo se abilitata, non ancora avviata e scelta dall'utente
        val calibStart = prefs.calibrationStartMsSync
        // A start time of 0 means calibration has not started yet.
        if (prefs.calibrationEnabledSync && calibStart == 0L) {
            if (prefs.getCalibrationChoiceMade().first()) {
                prefs.startCalibration()
                logger.decision("LEARNING_WEEK_STARTED", mapOf("source" to "service-start"))
            }
        }

        LearningCoordinator.applyStrictStartIfNeeded(applicationContext, prefs, logger)

        requestPresetCheck("startup-complete")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scheduleSelfRestartIfNeeded("destroy")
        notifier.removeBanner()
        // unregisterReceiver throws if the receiver is not registered, so that case is ignored.
        try { unregisterReceiver(screenStateReceiver) } catch (e: Exception) { /* già deregistrato */ }
        locationTracker.shutdown()
        // Cancelling also drops pending work, such as the five-second location recheck delay.
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        scheduleSelfRestartIfNeeded("task-removed")
        super.onTaskRemoved(rootIntent)
    }

    private fun ensureForeground() {
        val notif: Notification = notifier.build(currentNotificationText(System.currentTimeMillis()))
        try {
            // Android 14 and later need an explicit foreground service type here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(NOTIF_ID, notif)
            }
        } catch (e: Exception) {
            logger.log("SERVICE startForeground failed ${e::class.java.simpleName}: ${e.message}")
        }
    }

}
