/*
 * Rebuilds, from a batch of usage events, each package's open times inside a sliding window, then
 * derives reopen counts, a loop flag and a 0 to 1 score from them. Call update() before the
 * queries; each update discards earlier state, so answers reflect only the latest event list.
 */
package com.telrero.detection

import com.telrero.data.ConfigDefaults
import com.telrero.data.UsageEvent

/**
 * Tracks rapid foreground app opens and app reopen loops.
 *
 * - reopenCount() is the number of opens within the window minus the first one.
 * - hasReopenLoop() reports whether that count reached the threshold.
 */
class ReopenDetector(
    private var reopenThreshold: Int = ConfigDefaults.REOPEN_COUNT,
    private var windowSeconds: Int = ConfigDefaults.REOPEN_WINDOW_SECONDS,
) {

    /**
     * Keyed by package name; timestamps sit in ascending order because update() sorts events
     * first.
     */
    private val openTimestamps = mutableMapOf<String, ArrayDeque<Long>>()

    fun reconfigure(newReopenThreshold: Int, newWindowSeconds: Int) {
        reopenThreshold = newReopenThreshold.coerceAtLeast(1)
        windowSeconds = newWindowSeconds
    }

    fun update(events: List<UsageEvent>, now: Long = System.currentTimeMillis()) {
        val cutoff = now - windowSeconds * 1000L
        openTimestamps.clear()

        var prevPkg: String? = null
        val sorted = events.sortedBy { it.timestamp }
        for (ev in sorted) {
            // Only a change of package counts as an open: events A, A, B, A give A two opens and B
            // one.
            if (ev.packageName != prevPkg) {
                prevPkg = ev.packageName
                val stack = openTimestamps.getOrPut(ev.packageName) { ArrayDeque() }
                val lastTs = stack.lastOrNull()
                // Opens less than 1.5 s after the previous one count as the same launch
                if (lastTs != null && ev.timestamp - lastTs < ConfigDefaults.MIN_REOPEN_EVENT_GAP_MS) continue
                // Events older than the cutoff still change prevPkg but are not stored.
                if (ev.timestamp >= cutoff) stack.addLast(ev.timestamp)
            }
        }
    }

    fun recentOpenCount(packageName: String?): Int {
        if (packageName.isNullOrBlank()) return 0
        return openTimestamps[packageName]?.size ?: 0
    }

    fun reopenCount(packageName: String?): Int {
        // Four stored opens give 3 reopens; with threshold 3 that is a loop and a score of 1.0.
        return (recentOpenCount(packageName) - 1).coerceAtLeast(0)
    }

    fun hasReopenLoop(packageName: String): Boolean {
        return reopenCount(packageName) >= reopenThreshold
    }

    fun normalizedScoreForApp(packageName: String?): Float {
        // The constructor threshold is not clamped like reconfigure's, so zero or below is guarded
        // here.
        if (reopenThreshold <= 0) return 0f
        val score = reopenCount(packageName).toFloat() / reopenThreshold.toFloat()
        return score.coerceIn(0f, 1f)
    }

    /**
     * Lists only packages with at least one reopen, most first, as the name's last 18 characters
     * and the reopen count.
     */
    fun debugTopOffenders(limit: Int = 3): String {
        return openTimestamps
            .filter { it.value.size > 1 }
            .toList()
            .sortedByDescending { it.second.size }
            .take(limit)
            .joinToString(",") { (pkg, stack) ->
                "${pkg.takeLast(18)}:${stack.size - 1}"
            }
    }

    fun debugRecentTimestamps(packageName: String?, limit: Int = 5): String {
        if (packageName.isNullOrBlank()) return ""
        return openTimestamps[packageName]?.takeLast(limit)?.joinToString(",") ?: ""
    }

    fun clear() {
        openTimestamps.clear()
    }
}
