package com.telrero.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every constructor call that omits createdAt stamps the current wall-clock time, but copy() keeps
 * the existing createdAt. Equality and hashCode cover every property, including createdAt and the
 * baseline JSON strings, so two presets sharing an id are unequal when any field differs. The
 * detector, cooldown, session, budget, risk and scroll fields have no defaults and must always be
 * passed. The default scheduleDaysMask of 0b1111111 equals 127, with all seven low bits set.
 * scheduleHour, scheduleStartMin and scheduleEndMin use -1 for unset.
 */
@Entity(tableName = "presets")
data class Preset(
    @PrimaryKey val id: String,
    val name: String,
    val priority: Int = 0,

    val isDefault: Boolean = false,

    val mode: AppMode = AppMode.NORMAL,

    // App switch detector
    val switchThreshold: Int,
    val switchWindowMinutes: Int,

    // Reopen trap
    val minAppDwellSeconds: Int,
    val reopenCount: Int,
    val reopenWindowSeconds: Int,

    // Cooldown + escalation
    val cooldownSeconds: Int,
    val escalationEnabled: Boolean,
    val escalationMultiplier: Float = 2.0f,
    val escalationMaxSeconds: Int = 0,

    // Session monitor
    val sessionThresholdMinutes: Int,

    // Daily budget
    val maxScreenOnMinutesDaily: Int,

    // Risk scoring
    val riskThreshold: Float,

    // Scroll detector
    val scrollEnabled: Boolean,
    val scrollDirectionFilter: String,
    val scrollScoreWeight: Float,
    val scrollHardTriggerEventsPerMin: Int,

    // Unlock Burst detector
    val unlockBurstEnabled: Boolean = false,
    val unlockBurstThreshold: Int = 3,
    val unlockBurstWindowSeconds: Int = 60,

    // Max Screen-On Streak
    val maxScreenOnStreakMinutes: Int = 0,

    // Urgent Call
    val showUrgentCall: Boolean = true,
    val showUrgentCallReset: Boolean = false,

    // Emergency unlock
    val emergencyUnlockEnabled: Boolean = false,

    // Scheduling
    val scheduleEnabled: Boolean = false,
    val scheduleHour: Int = -1,
    val scheduleMinute: Int = 0,
    val scheduleDaysMask: Int = 0b1111111, // Bit mask of days, all seven set by default

    // Location scheduling
    val locationEnabled: Boolean = false,
    val locationLatitude: Double = 0.0,
    val locationLongitude: Double = 0.0,
    val locationRadiusMeters: Float = 900f,
    val locationAltitudeEnabled: Boolean = false,
    val locationAltitudeMeters: Double = 0.0,
    val locationAltitudeMarginMeters: Float = 9f,
    val requireBothTimeAndLocation: Boolean = false,

    val isEnabled: Boolean = true,
    val disableAppSwitch: Boolean = false,
    val disableReopen: Boolean = false,
    val disableSession: Boolean = false,
    val disableScroll: Boolean = false,
    val disableDaily: Boolean = false,
    val disableStreak: Boolean = false,
    val disableUnlock: Boolean = false,
    val disableCombined: Boolean = false,

    // Optional allow-list mode
    val allowListModeEnabled: Boolean = false,
    val allowListPackages: String = "",

    // Adaptive baseline (JSON, stored per preset).
    val baselineJson: String = "",
    val baselineAtMs: Long = 0L,

    // Baseline/learning snapshot captured at start of the most recent learning period.
    val learningStartJson: String = "",

    // Time schedule: minutes since midnight, -1 when unset.
    val scheduleStartMin: Int = -1,
    val scheduleEndMin: Int = -1,

    // Duration modes
    val durationMode: String = "FIXED",
    val relapseWindowMinutes: Int = 10,
    val calmResetMinutes: Int = 30,

    // App hopping trigger
    val hopEnabled: Boolean = true,
    val hopDistinctApps: Int = 5,
    val hopWindowSeconds: Int = 180,

    val disableHop: Boolean = false,
    val scrollWindowMinutes: Int = 5,
    val keepCountersAfterPopup: Boolean = false,

    // Allowed apps during block (package names)
    val allowedDuringBlock: String = "",

    // Tasks panel mode
    val tasksMode: String = "SHOW",

    // Baseline window
    val learningAnchorAtMs: Long = 0L, // timestamp when learning baseline window starts

    val createdAt: Long = System.currentTimeMillis(),
)
