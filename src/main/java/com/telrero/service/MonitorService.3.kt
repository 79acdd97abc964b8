package com.telrero.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.Preset
import com.telrero.data.db.PresetDao
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class MonitorService : Service() {

    private lateinit var prefs: AppPreferences
    private lateinit var presetDao: PresetDao
    private lateinit var logger: DiagnosticsLogger

    /**
     * Single-threaded dispatch runs all collectors and the loop one at a time. SupervisorJob keeps
     * one failed collector from cancelling the others.
     */
    private val serviceScope = CoroutineScope(
        Dispatchers.Default.limitedParallelism(1) + SupervisorJob()
    )

    // Conflated wake-up signal for the monitor loop: pending wakes coalesce into one.
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    @Volatile private var monitoringEnabledCached: Boolean = false
    @Volatile private var allPresets: List<Preset>? = null
    @Volatile private var stopRequestedByUser: Boolean = false
    @Volatile private var presetCheckRequested: String? = null

    private fun scheduleSelfRestartIfNeeded(reason: String) {
        if (stopRequestedByUser) return

        // The cached flag stays false until the first emission arrives, so a false cache falls
        // back to a blocking read of the stored preference.
        val shouldRestart = monitoringEnabledCached || runBlocking {
            prefs.monitoringEnabled.first()
        }
        if (!shouldRestart) return

        try {
            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            val restartIntent = Intent(applicationContext, MonitorService::class.java).apply {
                action = "com.telrero.START_MONITOR"
            }
            // A fixed request code with FLAG_UPDATE_CURRENT replaces any pending restart instead
            // of stacking alarms.
            val pendingIntent = PendingIntent.getForegroundService(
                applicationContext, 1002, restartIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val triggerAt = System.currentTimeMillis() + 5_000L
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            logger.log("SERVICE restart-scheduled reason=$reason in=5s")
        } catch (e: Exception) {
            logger.log("SERVICE restart-schedule-failed reason=$reason error=${e.javaClass.simpleName}")
        }
    }

    private fun observeInputs() {
        serviceScope.launch {
            presetDao.getAllPresets().collect { presets ->
                allPresets = presets
                wake.trySend(Unit)
            }
        }
        serviceScope.launch {
            prefs.monitoringGlobals.collect {
                DiagnosticsLogger.verbose = it.verboseLogs
                wake.trySend(Unit)
            }
        }
        serviceScope.launch {
            prefs.monitoringEnabled.collect { enabled ->
                monitoringEnabledCached = enabled
                wake.trySend(Unit)
                // Turning monitoring off cancels the loop and stops the service.
                if (!enabled) {
                    monitorJob?.cancel()
                    monitorJob = null
                    stopSelf()
                }
            }
        }
        serviceScope.launch {
            prefs.monitorPausedUntilMs.collect {
                wake.trySend(Unit)
            }
        }
        serviceScope.launch {
            prefs.calibrationEnabled.collect {
                wake.trySend(Unit)
            }
        }
        serviceScope.launch {
            prefs.calibrationStartMs.collect {
                wake.trySend(Unit)
            }
        }
    }

    // ================================================================
    // External triggers
    // ================================================================

    /** Request an immediate preset check from a source. Survives coalescing. */
    fun requestPresetCheck(source: String) {
        // The source is stored before the wake so a coalesced signal still carries the request.
        presetCheckRequested = source
        wake.trySend(Unit) // conflated channel: never suspends, repeated wakes coalesce
    }

    // ================================================================
    // Monitor loop (single consumer, owns all timing)
    // ================================================================

    @Volatile private var monitorJob: Job? = null

    private fun startMonitorLoop() {
        // Keeps a second loop from competing for the same wake channel.
        if (monitorJob?.isActive == true) return
        monitorJob = serviceScope.launch {
            while (isActive) {
                // If the cycle throws, the next attempt comes after 1500 ms.
                var nextDelay = 1500L
                try {
                    nextDelay = runMonitorCycle()
                } catch (e: CancellationException) {
                    // Rethrown so cancelling monitorJob ends the loop instead of being logged as a
                    // cycle error.
                    throw e
                } catch (e: Exception) {
                    logger.log("CYCLE_ERROR ${e.javaClass.simpleName}: ${e.message} at ${e.stackTrace.firstOrNull()}")
                }
                // Sleeps nextDelay ms unless a wake arrives first; an already pending wake ends
                // the wait at once.
                withTimeoutOrNull(nextDelay) {
                    wake.receive() // ends the wait early when another coroutine signals a wake
                }
            }
        }
    }

}
