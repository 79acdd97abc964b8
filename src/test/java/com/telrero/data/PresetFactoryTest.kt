/*
 * Checks the PresetFactory builders and PresetSchedule helpers. A base preset is seeded from the
 * live settings, and the schedule and location builders are applied to it. The resulting minute
 * ranges, description and flags are then compared, and calibration context ids are checked as
 * well.
 */
package com.telrero.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresetFactoryTest {

    private val prefs = AppPreferences(ApplicationProvider.getApplicationContext<Context>())
    /**
     * The cooldown of 90 marks the base, so seeing it in a built preset shows the builder kept the
     * other fields.
     */
    private val base = runBlocking { PresetFactory.fromLivePrefs(prefs, "p", "p") }.copy(cooldownSeconds = 90)

    /**
     * The start and end minute of the day, as a pair.
     */
    private fun range(p: Preset) = PresetSchedule.startMinute(p) to PresetSchedule.endMinute(p)

    @Test
    fun calibrationContextIsRecognisedByIdPrefixOnly() {
        assertTrue(PresetFactory.isCalibrationContextPreset(PresetFactory.HOME_PRESET_ID))
        assertTrue(PresetFactory.isCalibrationContextPreset(PresetFactory.CUSTOM_CONTEXT_PREFIX + "gym"))
        assertFalse(PresetFactory.isCalibrationContextPreset(PresetFactory.CALIBRATED_PRESET_ID))
        assertFalse(PresetFactory.isCalibrationContextPreset(PresetFactory.LEGACY_HOME_PRESET_ID))
        assertFalse(PresetFactory.isCalibrationContextPreset(null))
    }

    @Test
    fun scheduleAndLocationBuildersSetTheConditionsAndKeepTheRest() {
        // Hours become minutes of the day; out-of-range hours are clamped to 0..23.
        val night = PresetFactory.withSchedule(base, 22, 7, daysMask = 62)
        // 22 h is 1,320 minutes and 7 h is 420. The end lies before the start, so the range wraps
        // past midnight, which describe marks as the next day.
        assertEquals(1320 to 420, range(night))
        assertEquals("22:00–07:00 (next day)", PresetSchedule.describe(night))
        assertEquals(62 to 90, night.scheduleDaysMask to night.cooldownSeconds)
        // -3 is clamped to 0, and 30 to 23, which is 1,380 minutes.
        assertEquals(0 to 1380, range(PresetFactory.withSchedule(base, -3, 30)))
        // A geofence keeps the schedule and does not require both conditions.
        val place = PresetFactory.withLocation(night, 52.5, 13.4, 250f)
        // place was built from night, so its schedule flag comes from there.
        assertTrue(place.locationEnabled && place.scheduleEnabled && !place.requireBothTimeAndLocation)
        assertEquals(250f, place.locationRadiusMeters, 0f)
        val both = PresetFactory.withScheduleAndLocation(base, 9, 17, 127, 52.5, 13.4, 250f)
        assertTrue(both.locationEnabled && both.requireBothTimeAndLocation)
        // 9 h and 17 h give 540 and 1,020 minutes.
        assertEquals(540 to 1020, range(both))
    }

    @Test
    fun fromLivePrefsSeedsThresholdsFromTheLiveSettings() = runBlocking {
        prefs.setAppMode(AppMode.FOCUS)
        prefs.setSwitchThreshold(7)
        prefs.setCooldownSeconds(45)
        prefs.setRiskThreshold(0.55f)
        prefs.setUnlockBurstThreshold(4)
        prefs.setReopenCountThreshold(0)
        prefs.setMaxScreenOnMinutesDaily(200)
        prefs.setMaxScreenOnDailyEnabled(false)
        prefs.setTriggerDisabled("REOPEN_LOOP", true)
        prefs.setTriggerDisabled("COMBINED", false)

        // The priority of 10 is passed through, and the seeded preset is not the default.
        val p = PresetFactory.fromLivePrefs(prefs, "calibration-context-home", "Home", priority = 10)
        assertEquals(listOf("calibration-context-home", "Home", 10, false), listOf(p.id, p.name, p.priority, p.isDefault))
        assertEquals(listOf(AppMode.FOCUS, 7, 45, 0.55f, 4), listOf(p.mode, p.switchThreshold, p.cooldownSeconds, p.riskThreshold, p.unlockBurstThreshold))
        // A stored reopen threshold below 1 is seeded as 1, a switched-off daily limit as 0.
        assertEquals(1 to 0, p.reopenCount to p.maxScreenOnMinutesDaily)
        // REOPEN_LOOP was switched off and COMBINED on above, and the disable flags follow them.
        assertTrue(p.disableReopen && !p.disableCombined)
        // A fresh preset has no time or place condition.
        assertFalse(p.scheduleEnabled || p.locationEnabled)
        prefs.setMaxScreenOnDailyEnabled(true)
        // Once the limit is switched on, the stored 200 minutes is seeded as is.
        assertEquals(200, PresetFactory.fromLivePrefs(prefs, "x", "x").maxScreenOnMinutesDaily)
    }
}
