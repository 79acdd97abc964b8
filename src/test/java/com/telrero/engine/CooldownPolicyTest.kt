package com.telrero.engine

import com.telrero.data.AppMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CooldownPolicyTest {

    @Test
    fun escalationGrowsWithDailyLocksUpToTheCap() {
        // 60 * 1.5^2 = 135.
        assertEquals(135, CooldownPolicy.compute(60, AppMode.NORMAL, true, 1.5f, 0, 2))
        assertEquals(300, CooldownPolicy.compute(60, AppMode.NORMAL, true, 2f, 300, 5))
        // No cap set: one day at most.
        assertEquals(86_400, CooldownPolicy.compute(60, AppMode.NORMAL, true, 4f, 0, 20))
        // A multiplier below 1 never shortens the cooldown.
        assertEquals(60, CooldownPolicy.compute(60, AppMode.NORMAL, true, 0.5f, 0, 3))
        // A cap below the base, or a base above one day, keeps the base.
        assertEquals(600, CooldownPolicy.compute(600, AppMode.NORMAL, true, 2f, 300, 3))
        assertEquals(90_000, CooldownPolicy.compute(90_000, AppMode.NORMAL, true, 2f, 0, 3))
    }

    @Test
    fun withoutEscalationOnlyTheModeFloorApplies() {
        assertEquals(90, CooldownPolicy.compute(90, AppMode.NORMAL, false, 2f, 0, 7))
        assertEquals(300, CooldownPolicy.compute(90, AppMode.OUTDOOR, false, 2f, 0, 7))
        // 0 means "no lock" and is not raised to the floor.
        assertEquals(0, CooldownPolicy.compute(0, AppMode.OUTDOOR, true, 2f, 0, 7))
        assertEquals(15, CooldownPolicy.calibrationCooldown())
    }
}
