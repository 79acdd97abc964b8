package com.telrero.detection

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import com.telrero.data.UsageEvent

/**
 * Usage tracker: the foreground app is found in this order:
 *
 * 0. the accessibility service's foreground package (the events may correct this app or the launcher)
 *
 * 1. queryEvents(last 30 s) → the package of the latest MOVE_TO_FOREGROUND/ACTIVITY_RESUMED
 *
 * 2. queryEvents(last 2 h) → the last app to come to the foreground and its session's start
 *
 * 3. queryUsageStats(last 12 h) → getLastTimeUsed() as a fallback
 *
 * 4. the last known foreground app within 2 h
 */
class UsageTracker(context: Context) {

    /**
     * All of these are milliseconds counted back from System.currentTimeMillis(). The long event
     * window and the cache TTL are equal, so the last-known fallback lasts as long as the event
     * history that the long-window scan reads.
     */
    companion object {
        private const val RECENT_EVENTS_WINDOW_MS = 30_000L
        private const val LONG_EVENTS_WINDOW_MS = 7_200_000L           // 2h
        private const val CACHED_FOREGROUND_TTL_MS = 7_200_000L        // 2 h cache TTL
        private const val USAGE_STATS_FALLBACK_WINDOW_MS = 12 * 60L * 60_000L  // 12h
    }

    private val usageStatsManager =
        context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

    /**
     * Holds the result of the last long-window event scan and the wall-clock time it was taken.
     * Only getForegroundInfoFromEvents reads these, for its short reuse window.
     */
    private var cachedFgInfo: ForegroundInfo? = null
    private var cachedFgInfoAt: Long = 0L
    /**
     * Holds the last package that any resolution step produced, and when it was produced.
     * resolveForegroundApp falls back to it while it is at most CACHED_FOREGROUND_TTL_MS old. The
     * long-window scan also writes it without a noise check.
     */
    private var lastKnownForegroundApp: String? = null
    private var lastKnownForegroundAtMs: Long = 0L

    /**
     * sessionStartMs is the timestamp of the first foreground event in the final unbroken run of
     * events for that package.
     */
    data class ForegroundInfo(
        val packageName: String,
        val sessionStartMs: Long
    )

    /**
     * packageName is null only when every step fails. rawPackage always carries the accessibility
     * value read at the start, even when a later step gave the answer. source names the step that
     * answered, and correctedFromSkipTarget is true only for "events-correction".
     */
    data class ResolvedForegroundInfo(
        val packageName: String?,
        val rawPackage: String?,
        val source: String,
        val correctedFromSkipTarget: Boolean
    )

    private fun isSystemNoise(pkg: String) = AppClassifier.isSystemNoise(pkg)

    /**
     * System noise is not part of this test; callers check it separately.
     */
    private fun isSkipTarget(pkg: String, selfPackage: String, launcherPackages: Set<String>): Boolean {
        return pkg == selfPackage || launcherPackages.contains(pkg)
    }

    private fun chooseFromEventsExcluding(
        selfPackage: String,
        launcherPackages: Set<String>
    ): ForegroundInfo? {
        // Reuses the long-window scan, which may be up to 1.5 s old. Only the single latest app is
        // examined, so if that app is filtered out, no earlier app is tried and null is returned.
        val info = getForegroundInfoFromEvents() ?: return null
        val pkg = info.packageName
        if (pkg == selfPackage) return null
        if (launcherPackages.contains(pkg)) return null
        if (isSystemNoise(pkg)) return null
        // Safe utilities are rejected here as well, so a correction never reports one.
        if (AppClassifier.isSafeUtility(pkg)) return null
        return info
    }

    /**
     * The latest MOVE_TO_FOREGROUND/ACTIVITY_RESUMED package of the last 30 s (system noise left out).
     */
    private fun getRecentForegroundFromEvents(): String? {
        val now = System.currentTimeMillis()
        val events = usageStatsManager.queryEvents(now - RECENT_EVENTS_WINDOW_MS, now)
        // A single Event object is reused, and each getNextEvent call overwrites its fields.
        val event = UsageEvents.Event()
        var lastPackage: String? = null

        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType != UsageEvents.Event.MOVE_TO_FOREGROUND &&
                event.eventType != UsageEvents.Event.ACTIVITY_RESUMED) continue
            val pkg = event.packageName
            // Later matches overwrite earlier ones, so the result is the last qualifying package
            // in iteration order. This app and launchers are not excluded at this step.
            if (pkg != null && !isSystemNoise(pkg)) {
                lastPackage = pkg
            }
        }
        return lastPackage
    }

    /**
     * queryUsageStats getLastTimeUsed() as a fallback.
     */
    private fun getForegroundFromUsageStats(now: Long): String? {
        val stats = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            now - USAGE_STATS_FALLBACK_WINDOW_MS,
            now
        )
        // Only packages with some foreground time and a nonzero last-used stamp count, and the
        // most recently used one wins. Example: A used at 500 and B at 900 gives B. An empty list
        // gives null.
        return stats
            .filter { it.totalTimeInForeground > 0 && it.lastTimeUsed > 0 }
            .filterNot { isSystemNoise(it.packageName) }
            .maxByOrNull { it.lastTimeUsed }
            ?.packageName
    }

    /**
     * The last app to come to the foreground in 2 h, and when its unbroken foreground time began.
     * The result is cached for 1.5 s.
     */
    fun getForegroundInfoFromEvents(): ForegroundInfo? {
        val now = System.currentTimeMillis()
        // Only a non-null result is reused. A scan that found nothing is repeated on the next
        // call.
        if (cachedFgInfo != null && now - cachedFgInfoAt < 1_500L) {
            return cachedFgInfo
        }

        val events = usageStatsManager.queryEvents(now - LONG_EVENTS_WINDOW_MS, now)
        val event = UsageEvents.Event()
        var lastPkg: String? = null
        var sessionStart = 0L

        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType != UsageEvents.Event.MOVE_TO_FOREGROUND &&
                event.eventType != UsageEvents.Event.ACTIVITY_RESUMED) continue
            val pkg = event.packageName
            // The session start moves only when the package changes. Example: A at 100, B at 200,
            // B at 300 gives (B, 200), while A at 100, B at 200, A at 300 gives (A, 300).
            if (pkg != lastPkg) sessionStart = event.timeStamp
            lastPkg = pkg
        }

        // Returns null when the 2 h window holds no foreground event.
        val info = if (lastPkg != null && sessionStart > 0L) {
            ForegroundInfo(lastPkg, sessionStart)
        } else null

        cachedFgInfo = info
        cachedFgInfoAt = now
        if (info != null) {
            lastKnownForegroundApp = info.packageName
            lastKnownForegroundAtMs = now
        }
        return info
    }

    /**
     * The foreground package: the accessibility service, recent events, long-window events, usage stats, cache.
     */
    fun getCurrentForegroundApp(): String? {
        // The launcher set is empty, so the launcher case of the correction cannot apply. Only the
        // package name is returned and the source is dropped.
        return resolveForegroundApp(selfPackage = "", launcherPackages = emptySet()).packageName
    }

    fun resolveForegroundApp(selfPackage: String, launcherPackages: Set<String>): ResolvedForegroundInfo {
        val now = System.currentTimeMillis()
        // Read once, and this same value becomes rawPackage in every result below.
        val rawAccessibility = ScrollDetectorService.currentForegroundPackage

        // A noise package from the service is treated like no value, so resolution falls through
        // to the event steps.
        if (rawAccessibility != null && !isSystemNoise(rawAccessibility)) {
            if (isSkipTarget(rawAccessibility, selfPackage, launcherPackages)) {
                // When the service reports this app or a launcher, the events may name the real
                // app. If they give nothing usable, the skip-target package itself is returned
                // below with source "accessibility".
                val corrected = chooseFromEventsExcluding(selfPackage, launcherPackages)
                if (corrected != null) {
                    lastKnownForegroundApp = corrected.packageName
                    lastKnownForegroundAtMs = now
                    return ResolvedForegroundInfo(corrected.packageName, rawAccessibility, "events-correction", true)
                }
            }
            lastKnownForegroundApp = rawAccessibility
            lastKnownForegroundAtMs = now
            return ResolvedForegroundInfo(rawAccessibility, rawAccessibility, "accessibility", false)
        }

        val fromRecentEvents = getRecentForegroundFromEvents()
        if (fromRecentEvents != null) {
            lastKnownForegroundApp = fromRecentEvents
            lastKnownForegroundAtMs = now
            return ResolvedForegroundInfo(fromRecentEvents, rawAccessibility, "recent-events", false)
        }

        // Reached only when the 30 s window found nothing. The noise check is needed here because
        // the long-window scan does not filter noise itself.
        val longInfo = getForegroundInfoFromEvents()
        if (longInfo != null && !isSystemNoise(longInfo.packageName)) {
            lastKnownForegroundApp = longInfo.packageName
            lastKnownForegroundAtMs = now
            return ResolvedForegroundInfo(longInfo.packageName, rawAccessibility, "long-events", false)
        }

        val fromStats = getForegroundFromUsageStats(now)
        if (fromStats != null) {
            lastKnownForegroundApp = fromStats
            lastKnownForegroundAtMs = now
            return ResolvedForegroundInfo(fromStats, rawAccessibility, "usage-stats", false)
        }

        // This step does not refresh the timestamp, so the value expires 2 h after the last step
        // that succeeded. Example: set at t, a call at t + 7,200,000 still returns it, but a call
        // at t + 7,200,001 gets "none".
        if (lastKnownForegroundApp != null && now - lastKnownForegroundAtMs <= CACHED_FOREGROUND_TTL_MS) {
            return ResolvedForegroundInfo(lastKnownForegroundApp, rawAccessibility, "cache", false)
        }

        return ResolvedForegroundInfo(null, rawAccessibility, "none", false)
    }

    /** Foreground events of the last N ms, consecutive repeats removed */
    fun getRecentEvents(windowMillis: Long = 10 * 60 * 1000L): List<UsageEvent> {
        val now = System.currentTimeMillis()
        val events = usageStatsManager.queryEvents(now - windowMillis, now)
        val event = UsageEvents.Event()
        val result = mutableListOf<UsageEvent>()
        var lastPackage: String? = null

        // The time of each package's latest CONFIGURATION_CHANGE
        // a foreground event within 2 s after it is rotation/fold noise and is skipped
        val configChangeTimestamps = mutableMapOf<String, Long>()
        val CONFIG_CHANGE_SUPPRESSION_MS = 2_000L

        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            val pkg = event.packageName ?: continue

            // Only the latest change per package is kept, and the change event itself is never
            // added to the result.
            if (event.eventType == UsageEvents.Event.CONFIGURATION_CHANGE) {
                configChangeTimestamps[pkg] = event.timeStamp
                continue
            }

            if (event.eventType != UsageEvents.Event.MOVE_TO_FOREGROUND &&
                event.eventType != UsageEvents.Event.ACTIVITY_RESUMED) continue
            // The repeat check runs before suppression, and a suppressed event does not update
            // lastPackage. Example: A at 0, a config change for B at 1,000, then B at 1,500 is
            // suppressed, and A at 3,000 counts as a repeat of A, so B never appears.
            if (pkg == lastPackage) continue

            val lastConfigChange = configChangeTimestamps[pkg]
            // Example: a config change at 10,000 and a resume at 11,500 differ by 1,500, which is
            // under 2,000, so the resume is skipped. A resume at 12,000 is kept.
            if (lastConfigChange != null && event.timeStamp - lastConfigChange < CONFIG_CHANGE_SUPPRESSION_MS) {
                continue
            }

            lastPackage = pkg
            result.add(UsageEvent(
                packageName = pkg,
                timestamp = event.timeStamp,
                eventType = event.eventType
            ))
        }
        // sortedBy is stable, so events with equal timestamps keep their iteration order.
        return result.sortedBy { it.timestamp }
    }

    /** Foreground events of the last N ms, repeats kept */
    fun getRawEvents(windowMillis: Long = 10 * 60 * 1000L): List<UsageEvent> {
        val now = System.currentTimeMillis()
        val events = usageStatsManager.queryEvents(now - windowMillis, now)
        val event = UsageEvents.Event()
        val result = mutableListOf<UsageEvent>()
        val configChangeTimestamps = mutableMapOf<String, Long>()
        val CONFIG_CHANGE_SUPPRESSION_MS = 2_000L

        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            val pkg = event.packageName ?: continue

            if (event.eventType == UsageEvents.Event.CONFIGURATION_CHANGE) {
                configChangeTimestamps[pkg] = event.timeStamp
                continue
            }

            // Unlike getRecentEvents, consecutive events of one package are all kept. Only the 2 s
            // config-change suppression filters them.
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND ||
                event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                val lastConfigChange = configChangeTimestamps[pkg]
                if (lastConfigChange != null && event.timeStamp - lastConfigChange < CONFIG_CHANGE_SUPPRESSION_MS) {
                    continue
                }
                result.add(UsageEvent(
                    packageName = pkg,
                    timestamp = event.timeStamp,
                    eventType = event.eventType
                ))
            }
        }
        return result.sortedBy { it.timestamp }
    }

    /** The number of CONFIGURATION_CHANGE events in the last N ms */
    fun getRecentConfigChangeCount(windowMillis: Long = 10 * 60 * 1000L): Int {
        val now = System.currentTimeMillis()
        val events = usageStatsManager.queryEvents(now - windowMillis, now)
        val event = UsageEvents.Event()
        var count = 0
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            // Counts changes across all packages, including events whose package name is null,
            // since the package is not read here.
            if (event.eventType == UsageEvents.Event.CONFIGURATION_CHANGE) count++
        }
        return count
    }

    fun hasPermission(context: Context): Boolean {
        val now = System.currentTimeMillis()
        val stats = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY, now - 1000, now
        )
        // Returns true only when the last second yields at least one stats entry; a null or empty
        // list gives false.
        return stats != null && stats.isNotEmpty()
    }

}
