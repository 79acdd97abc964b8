package com.telrero.detection

import com.telrero.data.ConfigDefaults
import com.telrero.data.UsageEvent

/**
 * Rule-based App Hopping detection.
 *
 * Fires when the most recent chain of visits contains at least
 * [distinctThreshold] distinct apps. Tiny flash-through foregrounds
 * (dwell < [minDwellMs]) are ignored, and the threshold is clamped to [3, 15].
 */
object AppHoppingDetector {

    /**
     * Builds the most recent visit chain: visits within the last [windowSeconds]
     * seconds (at least 10) whose gap to the next visit does not exceed
     * [maxIntermediateDwellMs].
     */
    fun evaluate(
        events: List<UsageEvent>,
        nowMs: Long,
        windowSeconds: Int,
        distinctThreshold: Int,
        maxIntermediateDwellMs: Long = ConfigDefaults.HOP_MAX_INTERMEDIATE_DWELL_MS,
        minDwellMs: Long = ConfigDefaults.HOP_MIN_DWELL_MS
    ): Result {
        // A threshold of 1 becomes 3 and 20 becomes 15.
        val safeThreshold = distinctThreshold.coerceIn(ConfigDefaults.HOP_DISTINCT_APPS_MIN, ConfigDefaults.HOP_DISTINCT_APPS_MAX)
        // A 5 s window widens to 10_000 ms, while the Result reports the caller's raw
        // windowSeconds. Multiplying by 1000L keeps the product in Long.
        val windowMs = windowSeconds.coerceAtLeast(10) * 1000L
        val sinceFilter = nowMs - windowMs

        // Events after nowMs are dropped. sortedBy is stable, so equal timestamps keep input
        // order.
        val sorted = events
            .filter { it.timestamp <= nowMs }
            .sortedBy { it.timestamp }

        // Collapse consecutive same-package and drop ultra-short flash-throughs.
        val normalized = ArrayList<UsageEvent>(sorted.size)
        for (i in sorted.indices) {
            val curr = sorted[i]
            val next = sorted.getOrNull(i + 1)
            val dwellMs = if (next != null) next.timestamp - curr.timestamp else nowMs - curr.timestamp
            // The last event is never dropped as a flash, so normalized is empty only when no
            // event is at or before nowMs.
            if (dwellMs < minDwellMs && next != null) continue  // skip flash
            // Compared with the last kept visit, so A, a flash of B, then A collapses to one A.
            if (normalized.isNotEmpty() && normalized.last().packageName == curr.packageName) continue
            normalized.add(curr)
        }
        if (normalized.isEmpty()) return Result.NONE.copy(
            threshold = safeThreshold, windowSeconds = windowSeconds
        )

        // Walk backwards from now, grouping within the window AND within each
        // intermediate dwell limit. If any two consecutive visits have a dwell
        // gap larger than this, they are considered separate "sessions" —
        // we only count the TAIL chain (most recent contiguous run).
        val selected = ArrayList<UsageEvent>()
        // The newest visit is always kept even if older than the window. Only earlier visits are
        // window-limited, so chainSpanMs can exceed the window.
        selected.add(normalized.last())
        for (i in normalized.lastIndex - 1 downTo 0) {
            val curr = normalized[i]
            if (curr.timestamp < sinceFilter) break
            val next = normalized[i + 1]
            val dwell = next.timestamp - curr.timestamp
            // Gaps are measured between kept visits, so a dropped flash adds its time to the gap.
            // With the 60 s limit, visits at 0, 30 s and 100 s keep only the 100 s visit.
            if (dwell > maxIntermediateDwellMs) break
            selected.add(curr)
        }
        selected.reverse()
        // A → B → A gives 3 visits but 2 distinct apps.
        val distinct = selected.map { it.packageName }.distinct()
        // Measured to nowMs, not to the last visit.
        val chainSpanMs = nowMs - selected.first().timestamp
        return Result(
            distinctApps = distinct.size,
            visits = selected.size,
            chain = selected.map { it.packageName },
            chainSpanMs = chainSpanMs,
            threshold = safeThreshold,
            windowSeconds = windowSeconds,
            triggered = distinct.size >= safeThreshold
        )
    }

    data class Result(
        val distinctApps: Int,
        val visits: Int,
        val chain: List<String>,
        val chainSpanMs: Long,
        val threshold: Int,
        val windowSeconds: Int,
        val triggered: Boolean
    ) {
        /**
         * Keeps only the last name segment, so "com.example.app" shows as "app".
         */
        fun describeChain(): String = chain.joinToString(" → ") { it.substringAfterLast('.') }

        companion object {
            val NONE = Result(0, 0, emptyList(), 0, 0, 0, false)
        }
    }
}
