/*
 * A WorkManager coroutine job that restarts MonitorService when monitoring is on but the service
 * heartbeat is missing or stale.
 */
package com.telrero.service

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.telrero.data.AppPreferences
import kotlinx.coroutines.flow.first

class ServiceWatchdogWorker(
    private val appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val prefs = AppPreferences(appContext)
        // When monitoring is off, the job returns without checking the heartbeat.
        if (!prefs.monitoringEnabled.first()) return Result.success()
        
        val lastAlive = prefs.serviceHeartbeatMs.first()
        // For example, a heartbeat 200_000 ms old exceeds the limit and triggers a restart, while
        // one exactly 180_000 ms old does not.
        val now = System.currentTimeMillis()
        
        // No heartbeat yet or none in 3 minutes: restart the monitor service
        if (lastAlive == 0L || (now - lastAlive) > 180_000L) {
            try {
                val intent = Intent(appContext, MonitorService::class.java).apply {
                    action = MonitorService.ACTION_START
                }
                // Any Exception from starting the service is swallowed, so the job still ends
                // normally.
                appContext.startForegroundService(intent)
            } catch (e: Exception) {
                // Ignore
            }
        }
        
        // Success is reported whether or not a restart was attempted.
        return Result.success()
    }
}
