package com.telrero.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.MonitoringConfig
import com.telrero.data.PresetFactory
import com.telrero.data.db.DailyStats
import com.telrero.data.db.DailyStatsDao
import com.telrero.detection.UnlockBehavior
import com.telrero.engine.PresetResolver
import com.telrero.engine.TriggerReason
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class MonitorService : Service() {

    companion object

    @Volatile private var activeResolution: PresetResolver.Resolution? = null

    private var lastSkipReason = ""
    private var lastSkipLogTimeMs = 0L

    private lateinit var logger: DiagnosticsLogger
    private lateinit var notifier: MonitorNotifier
    private lateinit var statsDao: DailyStatsDao

    /**
     * A missing or unparsable topAppsJson falls back to an empty object, so the count restarts
     * rather than the write failing. A null or empty app only bumps lockCount. For example,
     * {"x":2} for app x becomes {"x":3}.
     */
    private suspend fun recordTriggerToDb(app: String?) {
        upsertDailyStats { current ->
            if (!app.isNullOrEmpty()) {
                val obj = try {
                    JSONObject(current.topAppsJson)
                } catch (_: Exception) {
                    JSONObject()
                }
                obj.put(app, obj.optInt(app, 0) + 1)
                current.copy(lockCount = current.lockCount + 1, topAppsJson = obj.toString())
            } else {
                current.copy(lockCount = current.lockCount + 1)
            }
        }
    }

    /** Read-modify-write today's `daily_stats` row, creating an empty row when none exists yet. */
    private suspend fun upsertDailyStats(transform: (DailyStats) -> DailyStats) {
        // Rows are keyed by the local ISO date (yyyy-MM-dd), so the first write after midnight
        // goes to a fresh row.
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        val current = statsDao.getByDate(today) ?: DailyStats(today)
        statsDao.upsert(transform(current))
    }

    private fun currentNotificationText(now: Long): String {
        val block = activeBlock
        val active = getActivePreset()
        // Order sets precedence: a learning block, then a block, then monitoring off, then pause,
        // then the active preset.
        return when {
            block != null && block.learning ->
                "Learning popup \u2014 ${block.presetName ?: "?"}: ${block.detail}"
            block != null ->
                "Blocked until ${fmtTime(block.endsAtMs)} \u2014 ${block.presetName ?: "?"} \u00b7 ${block.detail}"
            !monitoringEnabledCached -> "Monitoring off"
            pausedUntilCached > now -> "Paused until ${fmtTime(pausedUntilCached)}"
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
        // Flags 0 returns every HOME handler, not only the default launcher.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return packageManager.queryIntentActivities(intent, 0)
            .mapNotNull { it.activityInfo?.packageName }
            .toSet()
    }

    @Volatile internal var monitoringEnabledCached = false
    @Volatile internal var pausedUntilCached = 0L

    private fun isScreenCurrentlyOn(): Boolean {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isInteractive
    }

    /** Logs a skip reason; a repeated reason is logged again only after five minutes. */
    private fun logSkip(reason: String) {
        val now = System.currentTimeMillis()
        val isSameReason = reason == lastSkipReason
        // For a repeated reason seen 7 minutes after its last log, this writes "SKIP r (still,
        // 7min)". Any new reason logs at once and restarts the timer.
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
     * Locale.US keeps the digits ASCII. The time is shown in the device's default zone.
     */
    private fun fmtTime(ms: Long): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(ms))

    /**
     * For example, round1(3.14159f) gives 3.1 and round2 gives 3.14.
     */
    private fun round1(v: Float): Double = Math.round(v * 10.0) / 10.0
    private fun round2(v: Float): Double = Math.round(v * 100.0) / 100.0

    // -------------------------------------------------------------------------
    // Usage toasts — informational only
    // -------------------------------------------------------------------------

    private var lastToastReopenCount = 0
    private var lastToastSessionPct = 0
    private var lastToastScrollPct = 0
    private var lastToastDailyPct = 0

    private fun showUsageToastsIfNeeded(
        cfg: MonitoringConfig,
        reopens: Int,
        sessionMinutes: Float,
        scrollRate: Int,
        switchCount: Int,
        dailyUsedMinutes: Double
    ) {
        val reopenMax = cfg.reopenCount
        // The count is recorded even at or past the limit, so the same count never toasts twice.
        if (!cfg.isDisabled("REOPEN_LOOP") && reopens > 0 && reopens != lastToastReopenCount) {
            lastToastReopenCount = reopens
            if (reopens < reopenMax) {
                showToast("$reopens/$reopenMax re-opens \u2014 ${reopenMax - reopens} left before a block")
            }
        }

        val sessionPctLimit = cfg.sessionThresholdMinutes
        if (!cfg.isDisabled("LONG_SESSION") && sessionPctLimit > 0) {
            // For example, 12 of 20 minutes is 60%, which maps to the 50 milestone with "8min
            // left". Falling back below a milestone lets it toast again when it is reached later.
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
            // With a threshold of 10, only counts 5 to 9 toast.
            if (switchCount in ((cfg.switchThreshold + 1) / 2) until cfg.switchThreshold) {
                showToast("$switchCount/${cfg.switchThreshold} app switches \u2014 ${cfg.switchThreshold - switchCount} left before a block")
            }
        }

        if (cfg.unlockBurstEnabled && unlockBehavior.currentCount() > 0) {
            val count = unlockBehavior.currentCount()
            // The floor of 2 keeps the half-way window non-empty. With a threshold of 5, only
            // counts 3 and 4 toast.
            val max = cfg.unlockBurstThreshold.coerceAtLeast(2)
            if (count != lastToastUnlockCount && count < max && count >= (max + 1) / 2) {
                lastToastUnlockCount = count
                showToast("$count/$max unlocks \u2014 ${max - count} left before a block")
            }
        }

        if (cfg.maxScreenOnDailyEnabled && cfg.maxScreenOnMinutesDaily > 0) {
            val budgetMin = cfg.maxScreenOnMinutesDaily.toDouble()
            val pct = (dailyUsedMinutes / budgetMin * 100).toInt()
            // The daily budget has no 50% milestone.
            val milestone = if (pct >= 90) 90 else if (pct >= 75) 75 else 0
            if (milestone > 0 && milestone != lastToastDailyPct) {
                lastToastDailyPct = milestone
                showToast("Today's screen budget: $milestone% used \u2014 ${(budgetMin - dailyUsedMinutes).toInt().coerceAtLeast(0)}min left")
            }
        }
    }

    private fun showToast(message: String) {
        notifier.banner(message)
    }

    private var lastToastSwitchCount = 0
    private var lastToastUnlockCount = 0
    internal val unlockBehavior = UnlockBehavior()

    /**
     * Clears every milestone so each toast can fire again.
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

    /**
     * This is read and replaced across threads. Its endsAtMs and logId are mutable in place.
     */
    @Volatile private var activeBlock: ActiveBlock? = null

}
