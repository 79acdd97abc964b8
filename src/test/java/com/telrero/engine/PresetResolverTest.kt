package com.telrero.engine

import com.telrero.data.Preset
import com.telrero.data.PresetFactory
import com.telrero.engine.PresetResolver.LocationCheck
import com.telrero.engine.PresetResolver.LocationStatus
import com.telrero.engine.PresetResolver.LocationStatus.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresetResolverTest {

    private val now = 1_700_000_000_000L

    private fun preset(id: String, priority: Int = 0, createdAt: Long = 0L, isDefault: Boolean = false) = Preset(
        id, id, priority, isDefault, switchThreshold = 10, switchWindowMinutes = 5, minAppDwellSeconds = 3,
        reopenCount = 2, reopenWindowSeconds = 120, cooldownSeconds = 60, escalationEnabled = false,
        sessionThresholdMinutes = 10, maxScreenOnMinutesDaily = 120, riskThreshold = 0.7f, scrollEnabled = false,
        scrollDirectionFilter = "", scrollScoreWeight = 0f, scrollHardTriggerEventsPerMin = 120, createdAt = createdAt,
    )

    /** 09:00–17:00 every day. */
    private fun Preset.office() = PresetFactory.withSchedule(this, 9, 17)
    private fun Preset.place(radius: Float = 200f) = PresetFactory.withLocation(this, 52.0, 13.0, radius)
    private fun both(id: String, radius: Float = 200f) =
        PresetFactory.withScheduleAndLocation(preset(id), 9, 17, 127, 52.0, 13.0, radius)

    /** At 10:00 (inside the office hours) or 20:00; "home" was last seen inside [insideAgoMs] ago. */
    private fun resolve(presets: List<Preset>, status: LocationStatus, inSchedule: Boolean = true,
                        current: String? = null, insideAgoMs: Long = 0, learning: Boolean = false) =
        PresetResolver.resolve(presets, PresetResolver.Context(now, if (inSchedule) 600 else 1200, 1, 64, current,
            learning, mapOf("home" to now - insideAgoMs))) { LocationCheck(status) }

    @Test
    fun orderIsPriorityThenSelectivityThenSmallerRadiusThenNewest() {
        val list = listOf(preset("old", createdAt = 1).office(), preset("wide").place(500f),
            preset("new", createdAt = 2).office(), preset("near").place(100f), both("and", 500f), preset("static", 1))
        assertEquals(listOf("static", "and", "near", "wide", "new", "old"), PresetResolver.order(list).map { it.id })
    }

    @Test
    fun firstMatchInOrderWinsOverStaticsAndStopsTheWalk() {
        val presets = listOf(preset("later", 1).place(), preset("always", 20), preset("office", 5).office(), preset("away", 9).place())
        val r = resolve(presets, OUTSIDE)
        // A static preset never beats a time/location match, whatever its priority.
        assertEquals("office" to "time", r.preset?.id to r.reason)
        // The walk stops at the first match: later presets are not evaluated.
        assertEquals(listOf("away", "office"), r.evaluations.map { it.preset.id })
    }

    @Test
    fun timeAndLocationCombineByAndOrMode() {
        val and = listOf(both("and"))
        val or = and.map { it.copy(requireBothTimeAndLocation = false) }
        // AND needs both: time alone is not enough.
        assertNull(resolve(and, OUTSIDE).preset)
        assertEquals("time+location", resolve(and, INSIDE).reason)
        // OR takes either condition.
        assertEquals("time", resolve(or, OUTSIDE).reason)
        assertEquals("location", resolve(or, INSIDE, inSchedule = false).reason)
        assertNull(resolve(or, OUTSIDE, inSchedule = false).preset)
    }

    @Test
    fun unknownLocationHoldsOnlyTheCurrentPresetWithinGrace() {
        val home = listOf(preset("home").place())
        val kept = resolve(home, UNKNOWN, current = "home", insideAgoMs = 540_000)
        assertTrue(kept.reason == "grace" && kept.dependsOnStaleLocation)
        // Past the 10 min grace the stale position no longer holds.
        val expired = resolve(home, UNKNOWN, current = "home", insideAgoMs = 660_000)
        assertEquals("none", expired.reason)
        assertEquals("grace expired 660s after last confirmed fix", expired.evaluations.single().note)
        // A stale position never activates a preset that is not current.
        val other = resolve(home, UNKNOWN, current = "x")
        assertNull(other.preset)
        assertEquals("needs a fresh fix to activate", other.evaluations.single().note)
        // In OR mode a matching schedule carries the preset, so it does not depend on the stale fix.
        val byTime = resolve(home.map { it.office() }, UNKNOWN, current = "home")
        assertTrue(byTime.reason == "time" && !byTime.dependsOnStaleLocation)
    }

    @Test
    fun fallbackPrefersTheDefaultStatic_learningWeekKeepsOnlyCalibrationPresets() {
        val high = preset("high", priority = 9)
        val off = preset("off", priority = 50).office().copy(isEnabled = false)
        // Disabled presets are dropped; the default static beats a higher-priority static.
        val r = resolve(listOf(high, preset("def", isDefault = true), off), INSIDE)
        assertEquals("def" to "default", r.preset?.id to r.reason)
        assertEquals("static", resolve(listOf(high), INSIDE).reason)

        val calib = preset(PresetFactory.CALIBRATION_DEFAULT_PRESET_ID)
        val learning = resolve(listOf(preset("office", 5).office(), calib), INSIDE, learning = true)
        assertEquals(calib.id, learning.preset?.id)
        assertTrue(learning.evaluations.isEmpty())
    }
}
