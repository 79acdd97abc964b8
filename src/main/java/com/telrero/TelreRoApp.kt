/*
 * Sets up process-wide state at app start: it creates the shared AppPreferences, installs a crash
 * handler that logs to DiagnosticsLogger, starts MonitorService in the foreground and schedules a
 * periodic ServiceWatchdogWorker. Reading prefs before onCreate assigns it throws.
 */
package com.telrero

import android.app.Application
import android.content.Intent
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import com.telrero.service.MonitorService
import com.telrero.service.ServiceWatchdogWorker
import java.util.concurrent.TimeUnit

class TelreRoApp : Application(), Configuration.Provider {
    lateinit var prefs: AppPreferences
        private set

    // WorkManager builds itself from this on first use; no startup provider initializes it.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        prefs = AppPreferences(applicationContext)
        // Installed before the service start and scheduling, so failures later in onCreate are
        // also logged.
        installCrashLogger()

        try {
            val intent = Intent(applicationContext, MonitorService::class.java).apply {
                action = MonitorService.ACTION_START
            }
            startForegroundService(intent)
        } catch (_: Exception) {}

        val watchdogRequest = PeriodicWorkRequest.Builder(
            ServiceWatchdogWorker::class.java, 15, TimeUnit.MINUTES
        ).build()
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            "service_watchdog",
            ExistingPeriodicWorkPolicy.KEEP,
            watchdogRequest
        )
    }

    private fun installCrashLogger() {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val logger = DiagnosticsLogger(applicationContext)
                val trace = throwable.stackTraceToString().take(2000)
                logger.log("CRASH thread=${thread.name} exception=${throwable.javaClass.simpleName}: ${throwable.message}")
                logger.log("CRASH_TRACE $trace")
            } catch (_: Exception) {}
            // Logging errors are swallowed, so the previous handler still receives the crash and
            // keeps the default behaviour.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
