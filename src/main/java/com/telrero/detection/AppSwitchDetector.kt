package com.telrero.detection

import com.telrero.data.ConfigDefaults
import com.telrero.data.UsageEvent
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Sliding-window app-switch frequency detector.
 */
class AppSwitchDetector(private var windowMinutes: Int = ConfigDefaults.SWITCH_WINDOW_MINUTES, private var switchThreshold: Int = ConfigDefaults.SWITCH_THRESHOLD) {

    private val eventBuffer = ConcurrentLinkedDeque<UsageEvent>()

    fun reconfigure(newWindowMinutes: Int, newThreshold: Int) {
        windowMinutes   = newWindowMinutes
        switchThreshold = newThreshold
    }

    fun update(events: List<UsageEvent>) {
        eventBuffer.clear()
        // The buffer holds only events from the latest call, and windowMinutes times the Long
        // constant is computed as a Long; a 5-minute window gives a cutoff 300000 ms before now.
        val cutoff = System.currentTimeMillis() - windowMinutes * 60_000L
        events.filter { it.timestamp >= cutoff }.forEach { eventBuffer.add(it) }
    }

    fun distinctAppsInWindow(): Int {
        val sorted = eventBuffer.toList().sortedBy { it.timestamp }
        if (sorted.isEmpty()) return 0
        return sorted.map { it.packageName }.distinct().size
    }

    fun switchesInWindow(): Int {
        val sorted = eventBuffer.toList().sortedBy { it.timestamp }
        if (sorted.size < 2) return 0
        var switches = 0
        var prev = sorted.first().packageName
        for (i in 1 until sorted.size) {
            val next = sorted[i].packageName
            // Only a change of package counts, so repeated events from one app add nothing; the
            // sequence A, A, B, A gives 2 switches.
            if (next != prev) { switches++; prev = next }
        }
        return switches
    }

    /**
     * A new threshold from reconfigure applies here at once, while a new window applies only from
     * the next update.
     */
    fun isThresholdExceeded(): Boolean = switchesInWindow() >= switchThreshold

    /** Returns a normalized score [0, 1] relative to the threshold. */
    fun normalizedScore(): Float {
        // With 3 switches and a threshold of 6 the score is 0.5; 9 switches is clamped to 1.
        return (switchesInWindow().toFloat() / switchThreshold).coerceIn(0f, 1f)
    }

    fun clear() { eventBuffer.clear() }
}
