package com.telrero.data

/**
 * Global monitoring configuration.
 */
data class MonitoringGlobals(
    // ── Session decay ──────────────────────────────────────────────────────────
    val sessionDecayPerMinuteAway: Float = 0.98f,

    // ── Block behaviour ────────────────────────────────────────────────────────
    val dismissBlockOnPresetChange: Boolean = false,
    val silenceDuringBlock: Boolean = false,
    val pauseMediaOnBlock: Boolean = true,
    val fullAirplaneDuringBlock: Boolean = false,
    val toastUsageWarnings: Boolean = true,

    // ── Bounce / whitelist ─────────────────────────────────────────────────────
    val bounceFilterEnabled: Boolean = true,
    val bounceThresholdSeconds: Int = 90,
    val whitelistPackages: Set<String> = ConfigDefaults.DEFAULT_WHITELIST,

    // ── Lock count / compulsion weights ────────────────────────────────────────
    val dailyLockCount: Int = 0,
    val compulsionW1: Float = 0.15f,
    val compulsionW2: Float = 1.5f,
    val compulsionW3: Float = 0.3f,
    val compulsionBias: Float = -2.5f,

    // ── Misc ───────────────────────────────────────────────────────────────────
    val manualFlagStartsBlock: Boolean = true,
    val verboseLogs: Boolean = false,
)
