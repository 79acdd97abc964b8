/*
 * Turns cumulative per-app scroll counters into 15-second buckets and decides whether the current
 * app has crossed a hard scroll-rate trigger or a sustained compulsion trigger. Each evaluate call
 * first converts raw counts into deltas, then drops buckets older than the window, counts recent
 * events for the current app and builds up the time spent at or above the compulsion threshold.
 * reset clears all buckets and timing state, and resetAfterPopup also discards deltas that arrive
 * before the popup end.
 */
package com.telrero.detection

import com.telrero.engine.CompulsionScoreCalculator
import com.telrero.engine.TriggerReason

class ScrollBehavior(
    val compulsionCalculator: CompulsionScoreCalculator = CompulsionScoreCalculator()
) {
    data class Result(
        val scrollRateCurrentApp: Int = 0,
        val scrollLastMinuteCurrentApp: Int = 0,
        val scrollWindowCountCurrentApp: Int = 0,
        val scrollRequiredEvents: Int = 0,
        val scrollRawGlobal: Int = 0,
        val scrollVelocity: Float = 0f,
        val scrollDwell: Float = 0f,
        val compulsionProbability: Float = 0f,
        val compulsionThreshold: Float = 0f,
        val compulsionActiveMinutes: Float = 0f,
        val hardScrollTriggered: Boolean = false,
        val compulsionTriggered: Boolean = false,
        val windowMinutes: Int = 0,
        val reason: TriggerReason? = null
    ) {
        companion object {
            val DISABLED = Result()
        }
    }

    private val bucketsByApp = mutableMapOf<String, ArrayDeque<Bucket>>()
    private val trackedSinceByApp = mutableMapOf<String, Long>()
    /**
     * Previous snapshot of the cumulative per-app counts, and the baseline that ingest subtracts
     * from.
     */
    private var lastRawByApp: Map<String, Int> = emptyMap()
    private var compulsionApp: String? = null
    private var compulsionActiveMs = 0L
    private var lastCompulsionCheckMs = 0L
    /**
     * Until this time, ingest discards deltas and compulsion time is neither added nor decayed.
     */
    private var ignoreEventsUntilMs = 0L

    fun initialize(now: Long, rawCounts: Map<String, Int>? = null) {
        reset(now, rawCounts)
    }

    fun evaluate(
        enabled: Boolean,
        currentApp: String,
        scrollWindowMinutes: Int,
        compulsionThreshold: Float,
        now: Long,
        scrollHardTriggerEventsPerMin: Int = 0,
        rawCounts: Map<String, Int> = ScrollDetectorService.currentAppScrollRate.value,
        velocity: Float = ScrollDetectorService.avgVelocity.value,
        dwellSeconds: Float = ScrollDetectorService.avgDwellSeconds.value,
        globalRaw: Int = ScrollDetectorService.scrollEventsThisMinute.value
    ): Result {
        // Ingesting before the enabled check keeps the baseline current while disabled, so counts
        // gathered then do not arrive as one large delta when re-enabled.
        ingest(rawCounts, now)
        if (!enabled) return Result.DISABLED
        val windowMinutes = scrollWindowMinutes.coerceAtLeast(1)
        val windowMs = windowMinutes * 60_000L
        prune(now, windowMs)

        val windowCount = countSince(currentApp, now - windowMs)
        val lastMinuteCount = countSince(currentApp, now - 60_000L)
        // Counts are divided by minutes actually tracked, clamped to the window. If tracking began
        // 90 s ago with a 5-minute window, 30 events give a rate of 20. If it began 20 s ago, the
        // divisor is 1 and the rate equals the count.
        val observedMinutes = ((now - (trackedSinceByApp[currentApp] ?: now)) / 60_000f)
            .coerceIn(1f, windowMinutes.toFloat())
        val windowRate = (windowCount / observedMinutes).toInt()

        val probability = compulsionCalculator.probability(lastMinuteCount.toFloat(), velocity, dwellSeconds)
        if (compulsionApp != currentApp) {
            compulsionApp = currentApp
            compulsionActiveMs = 0L
            lastCompulsionCheckMs = now
        }
        // On the first check after a reset, or right after switching apps, elapsed is 0, so no
        // time is added for that cycle.
        val elapsed = if (lastCompulsionCheckMs > 0L) now - lastCompulsionCheckMs else 0L
        lastCompulsionCheckMs = now
        if (now >= ignoreEventsUntilMs) {
            // Only short gaps between checks count as active compulsive time
            if (probability >= compulsionThreshold && lastMinuteCount > 0 && elapsed in 1..MAX_ELAPSED_PER_CYCLE_MS) {
                compulsionActiveMs += elapsed
            } else if (probability < compulsionThreshold && compulsionActiveMs > 0L) {
                // Decay accumulated time by half; small remainders are cleared
                compulsionActiveMs /= 2
                // For example, 12,000 ms halves to 6,000 and is kept, while 8,000 ms halves to
                // 4,000 and is cleared.
                if (compulsionActiveMs < 5_000L) compulsionActiveMs = 0L
            }
        }
        val compulsionMinutes = compulsionActiveMs / 60_000f
        val requiredEvents = scrollHardTriggerEventsPerMin.coerceAtLeast(0) * windowMinutes
        // With 30 events per minute over a 5-minute window, 150 events are required. A setting of
        // 0 or less disables the hard trigger.
        val hardTriggered = scrollHardTriggerEventsPerMin > 0 && windowCount >= requiredEvents
        // The hard trigger takes precedence. Compulsion fires only when active minutes reach the
        // window length.
        val compulsionTriggered = !hardTriggered && compulsionMinutes >= windowMinutes

        return Result(
            windowRate, lastMinuteCount, windowCount, requiredEvents, globalRaw,
            velocity, dwellSeconds, probability, compulsionThreshold, compulsionMinutes,
            hardTriggered, compulsionTriggered, windowMinutes,
            when {
                hardTriggered -> TriggerReason.SCROLL_RATE
                compulsionTriggered -> TriggerReason.COMPULSION
                else -> null
            }
        )
    }

    fun reset(now: Long, rawCounts: Map<String, Int>? = null) {
        bucketsByApp.clear()
        trackedSinceByApp.clear()
        if (rawCounts != null) {
            // The given snapshot becomes the baseline, so counts already accumulated are not
            // treated as new events.
            lastRawByApp = rawCounts.toMap()
        } else {
            ScrollDetectorService.resetMinuteCount()
            lastRawByApp = emptyMap()
        }
        compulsionApp = null
        compulsionActiveMs = 0L
        lastCompulsionCheckMs = 0L
        ignoreEventsUntilMs = 0L
    }

    fun resetAfterPopup(popupEndMs: Long, rawCounts: Map<String, Int>? = null) {
        reset(popupEndMs, rawCounts)
        // Set after reset, because reset zeroes this field.
        ignoreEventsUntilMs = popupEndMs
    }

    fun updateWeights(w1: Float, w2: Float, w3: Float, bias: Float) =
        compulsionCalculator.updateWeights(w1, w2, w3, bias)

    private fun ingest(rawCounts: Map<String, Int>, now: Long) {
        for ((app, raw) in rawCounts) {
            val previous = lastRawByApp[app] ?: 0
            // A raw count below the previous one means the source counter was reset
            val delta = if (raw >= previous) raw - previous else raw
            if (delta <= 0 || now < ignoreEventsUntilMs) continue

            trackedSinceByApp.putIfAbsent(app, now)
            val buckets = bucketsByApp.getOrPut(app) { ArrayDeque() }
            // Aligns to a 15 s boundary, so now = 47,000 falls in the bucket starting at 45,000.
            val bucketStart = now - now % BUCKET_MS
            val last = buckets.lastOrNull()
            if (last != null && last.startMs == bucketStart) {
                last.count += delta
            } else {
                buckets.addLast(Bucket(bucketStart, delta))
            }
        }
        // The whole baseline is replaced. An app missing from this snapshot has its next count
        // taken as a full delta.
        lastRawByApp = rawCounts.toMap()
    }

    private fun prune(now: Long, windowMs: Long) {
        // The extra bucket length keeps a bucket that straddles the window start.
        val cutoff = now - windowMs - BUCKET_MS
        val appIterator = bucketsByApp.entries.iterator()
        while (appIterator.hasNext()) {
            val (app, buckets) = appIterator.next()
            while (buckets.isNotEmpty() && buckets.first().startMs < cutoff) buckets.removeFirst()
            if (buckets.isEmpty()) {
                appIterator.remove()
                // Dropping the start time means that when an app returns after going idle, its
                // observed duration starts over.
                trackedSinceByApp.remove(app)
            }
        }
    }

    private fun countSince(app: String, sinceMs: Long): Int =
        bucketsByApp[app].orEmpty()
            .filter { it.startMs + BUCKET_MS > sinceMs }
            .sumOf { it.count }

    private class Bucket(val startMs: Long, var count: Int)

    private companion object {
        const val BUCKET_MS = 15_000L
        const val MAX_ELAPSED_PER_CYCLE_MS = 10_000L
    }
}
