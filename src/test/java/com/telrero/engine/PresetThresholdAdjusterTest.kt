/*
 * Checks that PresetThresholdAdjuster moves one threshold per trigger reason by a fixed step and
 * keeps each result within bounds. It does this both on a Preset copy through adjustPreset and on
 * stored settings through adjustLive. The base preset sits at or near several bounds, so clamping
 * shows up in single calls.
 */
package com.telrero.engine

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.telrero.data.AppPreferences
import com.telrero.data.Preset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresetThresholdAdjusterTest {

    /**
     * Values sit at or near bounds: reopen count 15, daily limit 1430 of 1440, and unlock count
     * 10.
     */
    private val base = Preset(
        id = "p", name = "p", switchThreshold = 10, switchWindowMinutes = 5, minAppDwellSeconds = 3,
        reopenCount = 15, reopenWindowSeconds = 120, cooldownSeconds = 60, escalationEnabled = false,
        sessionThresholdMinutes = 10, maxScreenOnMinutesDaily = 1430, riskThreshold = 0.7f,
        scrollEnabled = true, scrollDirectionFilter = "ANY", scrollScoreWeight = 0.2f,
        scrollHardTriggerEventsPerMin = 100, unlockBurstThreshold = 10, unlockBurstWindowSeconds = 300,
        maxScreenOnStreakMinutes = 30, createdAt = 0L,
    )

    private fun adjust(reason: String, direction: Int) = PresetThresholdAdjuster.adjustPreset(base, reason, direction)

    @Test
    fun adjustPresetMovesOnlyTheReasonsThresholdByItsStep() {
        assertEquals(base.copy(sessionThresholdMinutes = 11), adjust("LONG_SESSION", 1))
        // The streak steps by 5 minutes, the daily limit by 15, the scroll rate by 5 events per
        // minute and risk by 0.05.
        assertEquals(35, adjust("SCREEN_ON_STREAK", 1).maxScreenOnStreakMinutes)
        assertEquals(1415, adjust("DAILY_SCREEN_ON_LIMIT", -1).maxScreenOnMinutesDaily)
        // COMPULSION shares the scroll threshold.
        assertEquals(95, adjust("COMPULSION", -1).scrollHardTriggerEventsPerMin)
        assertEquals(0.75f, adjust("COMBINED", 1).riskThreshold, 1e-4f)
        // assertSame shows that a reason with no mapped threshold returns the very same instance,
        // not a copy.
        assertSame(base, adjust("CROSS_APP_HOP", 1))
        // The screen-on limits take no normal feedback.
        assertTrue(PresetThresholdAdjuster.supportsNormalFeedback("RAPID_UNLOCKS"))
        assertFalse(PresetThresholdAdjuster.supportsNormalFeedback("SCREEN_ON_STREAK"))
        assertFalse(PresetThresholdAdjuster.supportsNormalFeedback("DAILY_SCREEN_ON_LIMIT"))
    }

    @Test
    fun adjustPresetClampsEveryValue_unlockWindowMovesOpposite() {
        // 1430 + 15 = 1445 is clamped to 1440. The reopen count stays at its bound of 15, and risk
        // stops at 0.95 even with direction 10.
        assertEquals(1440, adjust("DAILY_SCREEN_ON_LIMIT", 1).maxScreenOnMinutesDaily)
        assertEquals(15, adjust("REOPEN_LOOP", 1).reopenCount)
        assertEquals(0.95f, adjust("COMBINED", 10).riskThreshold, 1e-4f)
        // The count at its upper bound stays while the window still shrinks by 10 s.
        val tighter = adjust("RAPID_UNLOCKS", 1)
        assertEquals(10 to 290, tighter.unlockBurstThreshold to tighter.unlockBurstWindowSeconds)
        val looser = adjust("RAPID_UNLOCKS", -1)
        // Loosening lowers the count from 10 to 9 and leaves the window at 300.
        assertEquals(9 to 300, looser.unlockBurstThreshold to looser.unlockBurstWindowSeconds)
    }

    @Test
    fun adjustLiveAppliesTheSameStepsAndBoundsToTheSettings() = runBlocking {
        // Uses Robolectric's application context, and runBlocking lets the test call the setters
        // and read each flow's first value.
        val prefs = AppPreferences(ApplicationProvider.getApplicationContext<Context>())
        prefs.setMaxScreenOnMinutesDaily(1430)
        prefs.setUnlockBurstThreshold(10)
        prefs.setUnlockBurstWindowSeconds(300)
        prefs.setScrollTriggerEventsPerMin(100)
        prefs.setRiskThreshold(0.9f)
        prefs.setReopenCountThreshold(1)
        // These run against the same bounds as the preset path. 1430 clamps to 1440. The unlock
        // count holds at 10 while the window goes from 300 to 290. Scroll drops from 100 to 95,
        // risk stops at 0.95 from 0.9 with direction 3, and a reopen count of 1 does not go lower.
        for ((reason, dir) in listOf("DAILY_SCREEN_ON_LIMIT" to 1, "RAPID_UNLOCKS" to 1, "SCROLL_RATE" to -1,
                "COMBINED" to 3, "REOPEN_LOOP" to -1)) {
            PresetThresholdAdjuster.adjustLive(prefs, reason, dir)
        }
        assertEquals(1440, prefs.maxScreenOnMinutesDaily.first())
        assertEquals(10, prefs.unlockBurstThreshold.first())
        assertEquals(290, prefs.unlockBurstWindowSeconds.first())
        assertEquals(95, prefs.scrollTriggerEventsPerMin.first())
        assertEquals(0.95f, prefs.riskThreshold.first(), 1e-4f)
        assertEquals(1, prefs.reopenCountThreshold.first())
    }
}
