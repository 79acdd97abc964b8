package com.telrero.service

import android.app.Service
import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.db.AppDatabase
import com.telrero.data.db.DailyStatsDao
import com.telrero.data.db.InterventionLogDao
import com.telrero.detection.ScreenOnBehavior
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MonitorService : Service() {

    companion object {
        private const val OUTCOME_RECENT_WINDOW_MS = 2 * 60 * 1000L
        private const val OUTCOME_DEFERRED_MIN_MS = 20 * 60 * 1000L
        private const val LOG_RETENTION_DAYS = 180L
        private const val LOG_ROWS_MAX_AGE_DAYS = 180L
    }

    /**
     * One-at-a-time dispatcher makes launched updates to daily stats and logs run in order without
     * overlap. SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1) + SupervisorJob())

    private lateinit var prefs: AppPreferences
    private lateinit var logger: DiagnosticsLogger
    private lateinit var statsDao: DailyStatsDao
    private lateinit var screenOnBehavior: ScreenOnBehavior
    private lateinit var interventionLogDao: InterventionLogDao

    // Outcome tracking
    private var pendingOutcomeLogId: Long = 0
    private var pendingOutcomeApp: String? = null
    private var pendingOutcomeEndAtMs: Long = 0
    private var pendingOutcomePresetId: String? = null
    private var countersDate: String? = null
    private var lastPersistedScreenMinutes: Int = -1
    private var lastLongestSessionWritten: Int = 0

    private suspend fun ensureDailyCountersForToday(now: Long) {
        // LocalDate.now() uses the default time zone, so the day rolls over at local midnight.
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        // Fast path: once the counters have been checked for this day in this
        // process, the preference read below is skipped.
        if (countersDate == today) return
        val lastReset = prefs.dailyLockResetDate.first()
        countersDate = today
        // countersDate is set first, so the stored date is read at most once per day per process.
        if (lastReset == today) return

        prefs.resetDailyLockCount()
        prefs.setScreenOnMinutesToday(0)
        prefs.setDailyLockResetDate(today)
        screenOnBehavior.resetDaily(now)
        lastLongestSessionWritten = 0
        // -1 equals no minute count, so the next persistScreenOn writes even a value of 0.
        lastPersistedScreenMinutes = -1
        upsertDailyStats { it.copy(screenOnMinutes = 0, longestSessionMinutes = 0) }

        val cutoffDate = LocalDate.now().minusDays(LOG_RETENTION_DAYS)
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
        statsDao.deleteOlderThan(cutoffDate)

        // Rolling retention for intervention logs + completed block tasks
        val cutoffMs = now - LOG_ROWS_MAX_AGE_DAYS * 24 * 60 * 60 * 1000L
        interventionLogDao.deleteOlderThan(cutoffMs)
        try {
            val app = AppDatabase.getInstance(applicationContext)
            val sixMonAgo = now - (30L * 24 * 60 * 60 * 1000L)
            app.blockTaskDao().deleteCompletedOlderThan(sixMonAgo)
        } catch (_: Exception) {}

        logger.log("STATE daily-counters-reset date=$today previous=$lastReset retention=${LOG_RETENTION_DAYS}d")
    }

    private suspend fun persistScreenOn(force: Boolean = false) {
        val minutes = screenOnBehavior.effectiveDailyMinutes(System.currentTimeMillis())
        if (force || minutes != lastPersistedScreenMinutes) {
            lastPersistedScreenMinutes = minutes
            screenOnBehavior.persist()
        }
    }

    private fun forceResolvePendingOutcomeAsLeft(now: Long) {
        val logId = pendingOutcomeLogId
        if (logId == 0L) return
        // Cleared before launching, so a repeated call returns at the zero check.
        pendingOutcomeLogId = 0
        pendingOutcomeApp = null
        pendingOutcomeEndAtMs = 0
        serviceScope.launch {
            interventionLogDao.updateOutcome(logId, "LEFT", null, now)
            upsertDailyStats { it.copy(loopsBroken = it.loopsBroken + 1) }
        }
    }

    private fun resolvePendingOutcome(currentApp: String, now: Long) {
        val logId = pendingOutcomeLogId
        val endAt = pendingOutcomeEndAtMs
        val pendingApp = pendingOutcomeApp
        if (logId == 0L || pendingApp == null || endAt == 0L) return
        // Nothing is scored until the intervention's end time has passed.
        if (now < endAt) return

        val elapsed = now - endAt
        val outcome: String
        val returnedMs: Long?
        if (currentApp == pendingApp) {
            returnedMs = elapsed
            // Back in the same app within 2 minutes of endAt counts as RETURNED_FAST (for example,
            // elapsed 90,000 ms). From then on it counts as LEFT, with elapsed still recorded.
            outcome = if (elapsed <= OUTCOME_RECENT_WINDOW_MS) "RETURNED_FAST" else "LEFT"
        } else if (elapsed < OUTCOME_DEFERRED_MIN_MS) {
            return
        } else {
            returnedMs = null
            outcome = "LEFT"
        }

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

            val row = interventionLogDao.getById(logId)
            // Recompute only when the row's feedback is TOO_SOON and the user came back fast.
            if (row?.feedback == "TOO_SOON" && outcome == "RETURNED_FAST") {
                LearningCoordinator.recompute(
                    applicationContext, prefs, logger, resolvedPresetId, "outcome-fast-return"
                )
            }
        }
    }

}
