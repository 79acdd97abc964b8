/*
 * An accessibility service counts scroll events from every app and keeps rolling averages of the
 * gap between scrolls and of scroll distance relative to screen height, publishing them through
 * StateFlows in the companion. Each TYPE_VIEW_SCROLLED event first goes through inferMovement, and
 * then the direction filter decides whether the event counts. All mutable state lives in the
 * companion, so it outlives any one service instance until resetMinuteCount clears it.
 * Window-state events record the foreground package, skipping packages that AppClassifier flags as
 * system noise.
 */
package com.telrero.detection

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Build
import android.view.accessibility.AccessibilityEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.sqrt

/**
 * AccessibilityService that detects scroll events (doomscrolling) across all apps.
 * Tracks scroll dwell time between consecutive scroll events.
 * Tracks the current foreground package.
 */
class ScrollDetectorService : AccessibilityService() {

    /**
     * UP_ONLY and DOWN_ONLY need a known direction, so a movement whose isUp is null passes only
     * ANY, VERTICAL_ONLY or HORIZONTAL_ONLY, depending on its axis flags.
     */
    enum class ScrollDirectionFilter {
        ANY,
        UP_ONLY,
        DOWN_ONLY,
        VERTICAL_ONLY,
        HORIZONTAL_ONLY,
    }

    /**
     * isUp stays null when no step of inferMovement could tell the direction, for example a
     * movement seen only on the horizontal axis.
     */
    private data class ScrollMovement(
        val verticalMoved: Boolean,
        val horizontalMoved: Boolean,
        val isUp: Boolean?,
    )

    companion object {
        private val _scrollEventsThisMinute = MutableStateFlow(0)
        val scrollEventsThisMinute: StateFlow<Int> = _scrollEventsThisMinute

        /** Per-package scroll count for the current minute window. */
        private val _currentAppScrollRate = MutableStateFlow<Map<String, Int>>(emptyMap())
        val currentAppScrollRate: StateFlow<Map<String, Int>> = _currentAppScrollRate
        /**
         * The working counts are changed in place, and the flow gets a separate copy made by
         * toMap, so collectors never see later changes to this map.
         */
        private val minuteScrollCounts = mutableMapOf<String, Int>()
        /**
         * The last (scrollX, scrollY) seen for each package, compared with the next event from the
         * same package.
         */
        private val lastScrollPositionByPkg = mutableMapOf<String, Pair<Int, Int>>()
        private val lastFromIndexByPkg = mutableMapOf<String, Int>()

        /**
         * Both sample queues keep at most this many entries by dropping the oldest, so each
         * average covers only the latest 60 accepted samples.
         */
        private const val MAX_SAMPLES = 60

        /** Average scroll vigor in scaled screen-heights per scroll event. */
        private val _avgVelocity = MutableStateFlow(0f)
        val avgVelocity: StateFlow<Float> = _avgVelocity

        /** Average scroll dwell time (seconds) — gap between consecutive scrolls. */
        private val _avgDwellSeconds = MutableStateFlow(0f)
        val avgDwellSeconds: StateFlow<Float> = _avgDwellSeconds
        /**
         * Used as the divisor for scroll distance; a value of zero or less skips velocity sampling
         * entirely.
         */
        @Volatile var screenHeightPixels: Int = 2400
        /**
         * Zero means no scroll has been seen since the last reset, so the first scroll records no
         * dwell sample.
         */
        private var lastScrollTimestampMs: Long = 0L
        private val dwellSamples = ArrayDeque<Float>(64)
        private val velocitySamples = ArrayDeque<Float>(64)
        private var lastDwellEmitMs = 0L
        private var lastVelocityEmitMs = 0L
        private var lastRateMapEmitMs = 0L
        /**
         * Each flow is updated at most once per 100 ms, but samples are still stored in between,
         * so the next emission includes them.
         */
        private const val EMISSION_DEBOUNCE_MS = 100L
        private var directionFilter: ScrollDirectionFilter = ScrollDirectionFilter.ANY

        /** Current foreground package — updated by TYPE_WINDOW_STATE_CHANGED. */
        @Volatile
        var currentForegroundPackage: String? = null
            private set

        fun setDirectionFilter(filter: ScrollDirectionFilter) {
            directionFilter = filter
        }

        /**
         * This also clears the position and index history, so the first scroll of each package
         * after a reset can be detected only through its scroll deltas.
         */
        fun resetMinuteCount() {
            _scrollEventsThisMinute.value = 0
            minuteScrollCounts.clear()
            lastScrollPositionByPkg.clear()
            lastFromIndexByPkg.clear()
            _currentAppScrollRate.value = emptyMap()
            _avgDwellSeconds.value = 0f
            _avgVelocity.value = 0f
            lastScrollTimestampMs = 0L
            dwellSamples.clear()
            velocitySamples.clear()
            lastDwellEmitMs = 0L
            lastVelocityEmitMs = 0L
            lastRateMapEmitMs = 0L
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        // Events with a null or blank package name are dropped before any state changes.
        val pkg = event.packageName?.toString()?.takeIf { it.isNotBlank() } ?: return

        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                // Track the current foreground package
                if (!AppClassifier.isSystemNoise(pkg)) {
                    currentForegroundPackage = pkg
                }
            }

            AccessibilityEvent.TYPE_VIEW_SCROLLED -> {
                val movement = inferMovement(event, pkg) ?: return
                val allow = when (directionFilter) {
                    ScrollDirectionFilter.ANY -> true
                    ScrollDirectionFilter.UP_ONLY -> movement.isUp == true
                    ScrollDirectionFilter.DOWN_ONLY -> movement.isUp == false
                    ScrollDirectionFilter.VERTICAL_ONLY -> movement.verticalMoved
                    ScrollDirectionFilter.HORIZONTAL_ONLY -> movement.horizontalMoved
                }
                if (!allow) return

                val now = System.currentTimeMillis()

                // Dwell time: time since the last scroll event
                if (lastScrollTimestampMs > 0L) {
                    val gapMs = now - lastScrollTimestampMs
                    val gapSec = gapMs / 1000f
                    // Gaps outside 0.05 to 120 seconds are discarded, e.g. 30 ms or 150 s, but the
                    // timestamp below still moves forward.
                    if (gapSec in 0.05f..120f) {
                        if (dwellSamples.size >= MAX_SAMPLES) dwellSamples.removeFirst()
                        dwellSamples.addLast(gapSec)
                        if (now - lastDwellEmitMs >= EMISSION_DEBOUNCE_MS) {
                            lastDwellEmitMs = now
                            _avgDwellSeconds.value = dwellSamples.average().toFloat()
                        }
                    }
                }
                lastScrollTimestampMs = now

                // Velocity: scroll distance in screen heights, scaled by 10
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val dy = event.scrollDeltaY
                    val dx = event.scrollDeltaX
                    // Example: dx 0, dy 600 on a 2400 px screen gives 0.25 screen heights, which
                    // becomes a vigor of 2.5.
                    val distancePx = sqrt(dx.toFloat() * dx + dy.toFloat() * dy)
                    if (distancePx > 0f && screenHeightPixels > 0) {
                        val distanceInHeights = distancePx / screenHeightPixels
                        val vigor = distanceInHeights * 10f
                        if (velocitySamples.size >= MAX_SAMPLES) velocitySamples.removeFirst()
                        velocitySamples.addLast(vigor)
                        if (now - lastVelocityEmitMs >= EMISSION_DEBOUNCE_MS) {
                            lastVelocityEmitMs = now
                            _avgVelocity.value = velocitySamples.average().toFloat()
                        }
                    }
                }

                // Scroll counting
                _scrollEventsThisMinute.value += 1
                val appCount = (minuteScrollCounts[pkg] ?: 0) + 1
                minuteScrollCounts[pkg] = appCount
                // Only the per-package map is debounced; the total count above is updated on every
                // accepted event.
                if (now - lastRateMapEmitMs >= EMISSION_DEBOUNCE_MS) {
                    lastRateMapEmitMs = now
                    _currentAppScrollRate.value = minuteScrollCounts.toMap()
                }
            }
        }
    }

    /**
     * Movement is checked in order: scroll deltas on API 28 and up, then a change of fromIndex,
     * then a change of scrollX or scrollY. When none of these shows movement the method returns
     * null, and the event is neither counted nor sampled.
     */
    private fun inferMovement(event: AccessibilityEvent, pkg: String): ScrollMovement? {
        var verticalMoved = false
        var horizontalMoved = false
        var isUp: Boolean? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val dy = event.scrollDeltaY
            val dx = event.scrollDeltaX
            verticalMoved = dy != 0
            horizontalMoved = dx != 0
            if (dy != 0) {
                // A positive scrollDeltaY sets isUp to true and a negative one sets it to false.
                isUp = dy > 0
            }
        }

        // Item indices are used only when deltas showed no movement: the first shown item moving
        // on from the package's last scroll gives the direction. A negative index means the range
        // is unknown.
        val prevFromIndex = lastFromIndexByPkg[pkg]
        if (!verticalMoved && !horizontalMoved && event.fromIndex >= 0 && prevFromIndex != null && event.fromIndex != prevFromIndex) {
            verticalMoved = true
            isUp = event.fromIndex > prevFromIndex
        }
        // The index is stored even when the deltas already gave the answer, so the next event from
        // this package has a baseline.
        if (event.fromIndex >= 0) lastFromIndexByPkg[pkg] = event.fromIndex

        val current = event.scrollX to event.scrollY
        val prev = lastScrollPositionByPkg[pkg]
        if (prev != null) {
            val dx = current.first - prev.first
            val dy = current.second - prev.second
            if (!horizontalMoved && dx != 0) horizontalMoved = true
            if (!verticalMoved && dy != 0) {
                verticalMoved = true
                // A position change sets the direction only if the deltas and item indices left it
                // unknown.
                if (isUp == null) isUp = dy > 0
            }
        }
        // The position is stored on every event, including ones that return null below.
        lastScrollPositionByPkg[pkg] = current

        if (!verticalMoved && !horizontalMoved) return null

        return ScrollMovement(
            verticalMoved = verticalMoved,
            horizontalMoved = horizontalMoved,
            isUp = isUp,
        )
    }

    override fun onInterrupt() {}

    override fun onServiceConnected() {
        super.onServiceConnected()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Companion state outlives the service instance, so it is cleared when the service
        // unbinds; without the foreground package the monitor reads the app in front from usage
        // events again.
        resetMinuteCount()
        currentForegroundPackage = null
        return super.onUnbind(intent)
    }
}
