/*
 * Checks which readings of a SignalSnapshot manualFlagTargets picks, ranking each by observed
 * divided by threshold as the inline ratios show, and keeping at most two, closest first.
 */
package com.telrero.engine

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignalSnapshotTest {

    /**
     * Only the readings vary: the time, package, preset and ACTIVE phase stay fixed.
     */
    private fun snapshot(vararg readings: SignalSnapshot.Reading) =
        SignalSnapshot(1_000L, "com.app", "p1", "Preset", LearningModel.Phase.ACTIVE, readings.toList())

    private fun r(reason: String, observed: Double, threshold: Double, enabled: Boolean = true) =
        SignalSnapshot.Reading(reason, observed, threshold, enabled, "")

    @Test
    fun manualFlagTargetsKeepTheTwoClosestEnabledLearnableSignals() {
        val snap = snapshot(
            r("RAPID_APP_SWITCHING", 5.0, 10.0),      // 0.50
            r("SCROLL_RATE", 100.0, 120.0),           // 0.83
            r("COMBINED", 0.65, 0.7),                 // 0.93
            r("LONG_SESSION", 9.9, 10.0, enabled = false),
            r("ALLOW_LIST", 100.0, 1.0),              // not learnable
            r("DAILY_SCREEN_ON_LIMIT", 58.0, 0.0),    // limit off
        )
        // Disabled, allow-list and zero-threshold readings are skipped. RAPID_APP_SWITCHING, third
        // at 0.50, is dropped.
        assertEquals(listOf("COMBINED", "SCROLL_RATE"), snap.manualFlagTargets().map { it.reason })
    }

    @Test
    fun manualFlagTargetsIncludeFortyPercentElseFallBackToTheHighest() {
        // Ratios 0.5, 0.4 and 0.3: the two at or above 0.4 are kept.
        val close = snapshot(r("RAPID_APP_SWITCHING", 5.0, 10.0), r("CROSS_APP_HOP", 2.0, 5.0), r("REOPEN_LOOP", 3.0, 10.0))
        assertEquals(listOf("RAPID_APP_SWITCHING", "CROSS_APP_HOP"), close.manualFlagTargets().map { it.reason })
        // Ratios 0.2, 0.3 and 0.0: none reaches 0.4, so only the highest, 0.3, is expected.
        val far = snapshot(r("CROSS_APP_HOP", 1.0, 5.0), r("REOPEN_LOOP", 3.0, 10.0), r("RAPID_UNLOCKS", 0.0, 3.0))
        assertEquals(listOf("REOPEN_LOOP"), far.manualFlagTargets().map { it.reason })
    }
}
