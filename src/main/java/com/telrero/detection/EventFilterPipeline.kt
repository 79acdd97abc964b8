package com.telrero.detection

import com.telrero.data.ConfigDefaults
import com.telrero.data.UsageEvent

/**
 * Event-filtering pipeline for usage event analysis.
 */
object EventFilterPipeline {

    /** Result holding switch, reopen and hop events after filtering. */
    data class FilteredEvents(
        val switchEvents: List<UsageEvent>,
        val reopenEvents: List<UsageEvent>,
        /** Events from the extended hop window. */
        val hopEvents: List<UsageEvent> = emptyList()
    )

    /**
     * Apply the full event-filtering pipeline, removing self / system / safe-utility / whitelist
     * (and, for switch and hop events, launcher) packages. Returns filtered switch, reopen and
     * hop events ready for analysis.
     *
     * @param eventFloorMs When > 0, filter out events with timestamp < eventFloorMs.
     */
    fun filter(
        usageTracker: UsageTracker,
        selfPackage: String,
        launcherPackages: Set<String>,
        whitelistPackages: Set<String>,
        switchWindowMs: Long,
        reopenWindowMs: Long,
        minAppDwellMs: Long,
        bounceFilterEnabled: Boolean,
        bounceMaxMs: Long = ConfigDefaults.SUB_ACTIVITY_BOUNCE_MAX_MS,
        eventFloorMs: Long,
        now: Long,
        hopWindowMs: Long = 0L  // extended window for hop events; 0 disables them
    ): FilteredEvents {
        // 1. Switch events — filter order: self → system noise → safe utility → launcher → whitelist → dwell → bounce → dedup
        val switchEventsRaw = usageTracker.getRecentEvents(switchWindowMs)
            .filter { it.packageName != selfPackage }
            .filterNot { AppClassifier.isSystemNoise(it.packageName) }
            .filterNot { AppClassifier.isSafeUtility(it.packageName) }
            .filterNot { launcherPackages.contains(it.packageName) }  // Exclude launcher packages
            .filterNot { it.packageName in whitelistPackages }         // User-configured safe apps
            .let { applyMinDwellFilter(it, minAppDwellMs, now) }      // drop sub-threshold visits
            .let { if (bounceFilterEnabled) filterSubActivityBounces(it, bounceMaxMs, now) else it }  // drop A→short-B→A bounces
            .let { deduplicateConsecutive(it) }  // Collapse consecutive duplicates after filtering
        // 2. Reopen events — the window covers the longer of reopenWindowMs and switchWindowMs.
        val reopenEventsRaw = usageTracker.getRawEvents(reopenWindowMs.coerceAtLeast(switchWindowMs))
            .filter { it.packageName != selfPackage }
            .filterNot { AppClassifier.isSystemNoise(it.packageName) }
            .filterNot { AppClassifier.isSafeUtility(it.packageName) }
            .filterNot { it.packageName in whitelistPackages }  // whitelisted apps don't count as reopens
            .let { if (minAppDwellMs > 0) applyMinDwellFilter(it, minAppDwellMs, now) else it }
            .let { if (bounceFilterEnabled) filterSubActivityBounces(it, bounceMaxMs, now) else it }

        // 3. Drop switch events that occurred before the event floor.
        val switchEvents = if (eventFloorMs > 0L) {
            // The floor is applied after dwell, bounce and dedup, so events before it still serve
            // as neighbours in those steps.
            switchEventsRaw.filter { it.timestamp >= eventFloorMs }
        } else {
            switchEventsRaw
        }

        // Same floor for reopen events.
        val reopenEvents = if (eventFloorMs > 0L) {
            reopenEventsRaw.filter { it.timestamp >= eventFloorMs }
        } else {
            reopenEventsRaw
        }

        // Hop events from the extended hop window
        val hopEvents = if (hopWindowMs > 0L) {
            // Hop events skip dwell, bounce and dedup filtering.
            usageTracker.getRecentEvents(hopWindowMs + 60_000L)  // +60s buffer
                .filter { it.packageName != selfPackage }
                .filterNot { AppClassifier.isSystemNoise(it.packageName) }
                .filterNot { AppClassifier.isSafeUtility(it.packageName) }
                .filterNot { launcherPackages.contains(it.packageName) }
                .filterNot { it.packageName in whitelistPackages }
                .let { if (eventFloorMs > 0) it.filter { e -> e.timestamp >= eventFloorMs } else it }
        } else emptyList()

        return FilteredEvents(switchEvents, reopenEvents, hopEvents)
    }

    // Remove consecutive events from the same package.
    private fun deduplicateConsecutive(events: List<UsageEvent>): List<UsageEvent> =
        events.fold(mutableListOf<UsageEvent>()) { acc, event ->
            if (acc.isEmpty() || acc.last().packageName != event.packageName) acc.add(event)
            else return@fold acc
            // Only adjacent repeats are merged, keeping the first of each run in the order given.
            acc
        }

    /**
     * Keeps only events whose dwell time ≥ [minDwellMs].
     *
     * An event's dwell time is the gap until the next event (or [now] for the last).
     * Apps opened but left again within [minDwellMs] are excluded.
     *
     * Set to 0 to keep all events (disabled).
     */
    fun applyMinDwellFilter(
        events: List<UsageEvent>,
        minDwellMs: Long,
        now: Long
    ): List<UsageEvent> {
        // A single event is kept even if its dwell until now is short, and early returns keep the
        // input order.
        if (minDwellMs <= 0L || events.size < 2) return events
        val sorted = events.sortedBy { it.timestamp }
        return sorted.mapIndexedNotNull { i, event ->
            val nextTs = if (i < sorted.lastIndex) sorted[i + 1].timestamp else now
            // Dwell is measured against the next event before filtering, even if that one is
            // dropped too. With events at 0, 5_000, 60_000, now 100_000 and minDwellMs 10_000,
            // only the first (5_000 dwell) is dropped.
            if (nextTs - event.timestamp >= minDwellMs) event else null
        }
    }

    /**
     * Remove sub-activity bounces (A → Bshort → A) from the events, sorted by timestamp.
     *
     * Detection criteria for event[i] (B) to be dropped:
     *  - The previous surviving event (A) and the next surviving event (C) have the same package
     *  - AND B's package differs from A's
     *  - AND (C.timestamp − B.timestamp) < [maxBounceDwellMs]  (B was briefly visited)
     *
     * Passes repeat until nothing more is dropped, so longer runs of brief visits
     * between the same app can be collapsed.
     *
     * Set [maxBounceDwellMs] to 0 to disable.
     */
    fun filterSubActivityBounces(
        events: List<UsageEvent>,
        maxBounceDwellMs: Long,
        now: Long
    ): List<UsageEvent> {
        // Fewer than three events cannot form A→B→A, so they are returned in input order.
        if (events.size < 3 || maxBounceDwellMs <= 0L) return events
        var working = events.sortedBy { it.timestamp }
        var changed = true
        while (changed) {
            changed = false
            val drop = BooleanArray(working.size)
            // The first and last events are never dropped, since each lacks one neighbour.
            for (i in 1 until working.lastIndex) {
                if (drop[i]) continue
                val b = working[i]
                // A is the nearest earlier event not yet dropped, so a drop made earlier in this
                // pass already changes A for later events.
                val a = working.getOrNull(((i - 1) downTo 0).firstOrNull { !drop[it] } ?: continue) ?: continue
                // C is the nearest later surviving event, so B's dwell below spans any events
                // already dropped between them.
                val c = working.getOrNull(((i + 1)..working.lastIndex).firstOrNull { !drop[it] } ?: continue) ?: continue
                if (a.packageName != c.packageName) continue  // not A→B→A
                if (b.packageName == a.packageName) continue  // B same as A — not a bounce
                val bDwellMs = c.timestamp - b.timestamp
                // Strictly less: with maxBounceDwellMs 90_000, A at 0, B at 10_000, A at 100_000
                // gives 90_000 and B is kept.
                if (bDwellMs < maxBounceDwellMs) {
                    drop[i] = true
                    changed = true
                }
            }
            // Drops are applied only between passes, and a pass that drops nothing ends the loop,
            // so it always terminates.
            if (changed) working = working.filterIndexed { idx, _ -> !drop[idx] }
        }
        return working
    }
}
