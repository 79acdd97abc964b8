/*
 * Holds fixed tuning values: polling intervals, scoring weights and thresholds, calibration and
 * adaptive-goal timings, block-policy flags, and three ready-made presets. The per-mode functions
 * return literal values keyed by AppMode, and they get stricter from NORMAL through FOCUS to
 * OUTDOOR: a lower switch threshold, a longer cooldown and a lower risk threshold. The presets mix
 * their own literals with shared constants such as MIN_APP_DWELL_SECONDS and SCROLL_ENABLED, so
 * changing one of those constants changes all three presets at once.
 */
package com.telrero.data

object ConfigDefaults {
    /**
     * These three top-level values equal the NORMAL branches of the per-mode functions below (10,
     * 60 and 0.7f), but they are separate literals, so editing one does not update the other.
     */
    const val SWITCH_THRESHOLD = 10
    const val COOLDOWN_SECONDS = 60
    const val RISK_THRESHOLD = 0.7f
    const val ACTIVE_POLL_MS = 1500L
    const val IDLE_POLL_MS = 3000L
    const val SCREEN_OFF_POPUP_POLL_MS = 30_000L
    const val SCREEN_OFF_POLL_MS = 15_000L
    const val SESSION_THRESHOLD_MINUTES = 10
    const val SESSION_WEIGHT = 0.2f
    const val SESSION_SCORE_MAX_MINUTES = 60f
    const val REOPEN_WINDOW_SECONDS = 120
    const val REOPEN_COUNT = 2
    const val REOPEN_WEIGHT = 0.35f
    const val SWITCH_WINDOW_MINUTES = 5
    /**
     * The session, reopen and switch weights add up to 0.2 + 0.35 + 0.35 = 0.9.
     */
    const val SWITCH_WEIGHT = 0.35f
    const val MIN_REOPEN_EVENT_GAP_MS = 1_500L
    const val INTERVENTION_FAST_RETURN_MS = 120_000L
    /**
     * 20 × 60,000 = 1,200,000 ms, which is 20 minutes.
     */
    const val INTERVENTION_LEFT_MS = 20 * 60_000L
    /**
     * 7 days × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week; the leading 7L makes the whole
     * product Long.
     */
    const val CALIBRATION_DURATION_MS = 7L * 24 * 60 * 60 * 1000L
    const val CALIBRATION_POPUP_SECONDS = 15
    const val MIN_RETRIGGER_COOLDOWN_SECONDS = 5
    const val POST_OVERLAY_REARM_SECONDS = 12
    const val RELAPSE_WINDOW_MINUTES = 10
    const val MAX_SEED_LOCATION_ACCURACY_M = 200f
    const val MAX_SEED_LOCATION_AGE_MS = 60_000L
    const val SCORE_EPSILON = 0.0001f
    const val HOME_PRESET_RADIUS_METERS = 300f
    /**
     * This is the same three-minute span as FRESH_LOCATION_FOR_DECISION_MS, but it is in seconds
     * rather than milliseconds.
     */
    const val MAX_LOCATION_AGE_SECONDS = 180L
    /**
     * 10 × 60 × 1,000 = 600,000 ms, which is 10 minutes.
     */
    const val LOCATION_GRACE_PERIOD_MS = 10 * 60 * 1_000L
    const val PRESET_DISMISS_GRACE_MS = 30_000L
    const val DISMISS_BLOCK_ON_PRESET_CHANGE = false
    const val ESCALATION_MULTIPLIER = 2f
    /**
     * 24 × 60 × 60 = 86,400 seconds, one day.
     */
    const val MAX_ESCALATED_COOLDOWN_SECONDS = 24 * 60 * 60

    /**
     * A read-only set of package names; lookups match exact package strings.
     */
    val DEFAULT_WHITELIST = setOf(
        "com.android.dialer",
        "com.google.android.dialer",
        "com.android.mms",
        "com.google.android.apps.messaging",
        "com.google.android.maps",
        "com.google.android.apps.maps",
        "com.android.camera",
        "com.android.camera2",
        "com.android.settings",
        "com.google.android.apps.photos",
    )

    /** Default switch threshold per mode. */
    fun switchThresholdForMode(mode: AppMode): Int = when (mode) {
        AppMode.NORMAL -> 10
        AppMode.FOCUS -> 5
        AppMode.OUTDOOR -> 3
    }

    fun cooldownSecondsForMode(mode: AppMode): Int = when (mode) {
        AppMode.NORMAL -> 60
        AppMode.FOCUS -> 120
        AppMode.OUTDOOR -> 300
    }

    fun riskThresholdForMode(mode: AppMode): Float = when (mode) {
        AppMode.NORMAL -> 0.7f
        AppMode.FOCUS -> 0.5f
        AppMode.OUTDOOR -> 0.2f
    }

    /**
     * The NORMAL cap equals the NORMAL risk threshold (0.7f), while the FOCUS cap (0.58f) and the
     * OUTDOOR cap (0.45f) sit above their risk thresholds (0.5f and 0.2f).
     */
    fun thresholdCapForMode(mode: AppMode): Float = when (mode) {
        AppMode.NORMAL -> 0.7f
        AppMode.FOCUS -> 0.58f
        AppMode.OUTDOOR -> 0.45f
    }

    /**
     * Delegates to cooldownSecondsForMode, so the floor for each mode is that mode's cooldown, for
     * example 300 seconds for OUTDOOR.
     */
    fun cooldownFloorForMode(mode: AppMode): Int =
        cooldownSecondsForMode(mode)

    const val EVENT_SESSION_SUPPRESS_MS = 30_000L
    const val LEARNING_POPUP_MIN_GAP_MS = 60_000L
    const val BOUNCE_FILTER_ENABLED = true
    const val KEEP_COUNTERS_AFTER_POPUP = false
    const val CONTEXT_PRESET_PRIORITY = 10
    /**
     * The night window wraps past midnight because the start hour (22) is greater than the end
     * hour (6), so a simple start ≤ hour < end test would match no hour.
     */
    const val NIGHT_PRESET_START_HOUR = 22
    const val NIGHT_PRESET_END_HOUR = 6
    const val SCROLL_SCORE_WEIGHT = 0.2f
    /**
     * Fed into scrollCompulsionThreshold, 120 events/min gives (80 / 160) × 0.35 + 0.4 = 0.575. At
     * 40 the result is 0.4, and the 0.8 cap is reached near 223; the 0.3 floor applies only below
     * about −5.7, so it never applies to a non-negative rate.
     */
    const val SCROLL_HARD_TRIGGER_EVENTS_PER_MIN = 120
    const val SCROLL_WEIGHT_MAX = 0.6f
    /**
     * The default of 5 distinct apps lies inside the allowed range of 3 to 15.
     */
    const val HOP_DISTINCT_APPS = 5
    const val HOP_DISTINCT_APPS_MIN = 3
    const val HOP_DISTINCT_APPS_MAX = 15
    const val HOP_WINDOW_SECONDS = 180
    const val HOP_MIN_DWELL_MS = 800L
    const val HOP_MAX_INTERMEDIATE_DWELL_MS = 60_000L
    const val SHOW_URGENT_CALL = true
    const val SHOW_URGENT_CALL_RESET = false
    /**
     * 12 × 60 × 60 = 43,200 is computed as Int, then × 1000L gives 43,200,000 ms (12 hours) as
     * Long.
     */
    const val CALIBRATION_MIN_DATA_MS = 12 * 60 * 60 * 1000L
    const val CALIBRATION_LEARNING_INTERVAL_MS = 12 * 60 * 60 * 1000L
    const val CALIBRATION_LEARNING_CHECK_INTERVAL_MS = 15 * 60 * 1000L
    /**
     * One week, the same span as CALIBRATION_DURATION_MS.
     */
    const val ADAPTIVE_EVAL_INTERVAL_MS = 7L * 24 * 60 * 60 * 1000L
    /**
     * 3,600,000 ms, one hour.
     */
    const val ADAPTIVE_CHECK_INTERVAL_MS = 60 * 60 * 1000L

    /**
     * Written as a fraction, 0.05 meaning five percent, alongside step bounds of 5 and 15 minutes.
     */
    const val ADAPTIVE_STEP_PERCENT = 0.05f
    const val ADAPTIVE_STEP_MIN_MINUTES = 5
    const val ADAPTIVE_STEP_MAX_MINUTES = 15
    /**
     * 20 × 60 = 1,200 seconds.
     */
    const val ADAPTIVE_DEFAULT_CAP_SECONDS = 20 * 60
    /**
     * Declared as a Double, unlike the Float fractions around it, so comparing it with a Float
     * needs an explicit conversion.
     */
    const val ADAPTIVE_FAST_STEP_AVG_FRACTION = 0.85

    const val ADAPTIVE_COMPLIANCE_TOTAL_DAYS = 7
    /**
     * Six of the seven days counted by ADAPTIVE_COMPLIANCE_TOTAL_DAYS.
     */
    const val ADAPTIVE_COMPLIANCE_MIN_DAYS = 6
    const val ADAPTIVE_MIN_HISTORY_DAYS = 4
    const val ADAPTIVE_DEBUG_EVAL_INTERVAL_MS = 30_000L

    const val ADAPTIVE_RELAX_MAX_COMPLIANT_DAYS = 2
    // Maximum level and daily goal (minutes).
    const val ADAPTIVE_MAX_LEVEL = 8
    const val ADAPTIVE_GOAL_STEP_MINUTES = 15
    // ── Monitored daily limit ─────────────────────────────────────────────────────
    const val MIN_DAILY_SCREEN_LIMIT_MINUTES = 30

    // The goal's floor: the minimum daily limit.
    const val ADAPTIVE_GOAL_MIN_MINUTES = MIN_DAILY_SCREEN_LIMIT_MINUTES
    /**
     * The goal range runs from 30 to 300 minutes; the default of 120 lies inside it and is eight
     * 15-minute steps.
     */
    const val ADAPTIVE_GOAL_MAX_MINUTES = 300
    const val ADAPTIVE_GOAL_DEFAULT_MINUTES = 120
    const val MIN_APP_DWELL_SECONDS = 3
    const val ARMING_GRACE_SECONDS = 15
    const val LOCATION_PRESET_CHECK_INTERVAL_MS = 60_000L

    // ── Screen-on limits ──────────────────────────────────────────────────────────
    const val MAX_SCREEN_ON_DAILY_ENABLED = false
    const val MAX_SCREEN_ON_MINUTES_DAILY = 120
    const val MAX_SCREEN_ON_STREAK_MINUTES = 0
    const val TOAST_USAGE_WARNINGS = true

    fun coerceDailyScreenLimit(raw: Int): Int =
        raw.coerceAtLeast(MIN_DAILY_SCREEN_LIMIT_MINUTES)

    // Maps the scroll rate to a compulsion threshold clamped to [0.3, 0.8].
    fun scrollCompulsionThreshold(eventsPerMin: Int): Float =
        ((eventsPerMin - 40f) / 160f * 0.35f + 0.4f).coerceIn(0.3f, 0.8f)

    // ── Compulsion scoring base ───────────────────────────────────────────────────
    const val COMPULSION_W1 = 0.15f
    const val COMPULSION_W2 = 1.5f
    const val COMPULSION_W3 = 0.3f
    const val COMPULSION_BIAS = -2.5f

    // ── Interventions ─────────────────────────────────────────────────────────────
    const val INTERVENTION_LOG_RETENTION_DAYS = 180

    // ── Sub-activity ──────────────────────────────────────────────────────────────
    const val SUB_ACTIVITY_BOUNCE_MAX_MS = 90_000L

    // ── Tasks ─────────────────────────────────────────────────────────────────────
    const val TASK_MAX_TOTAL_REDUCTION_FRACTION = 0.5f
    /**
     * The total cap of 0.5 equals two single reductions of 0.25.
     */
    const val TASK_REDUCTION_FRACTION = 0.25f
    const val TASK_MIN_ELAPSED_SECONDS = 30
    /**
     * 10 × 60 × 1000 = 600,000 ms, which is 10 minutes.
     */
    const val TASK_MIN_AGE_MS = 10L * 60L * 1000L

    // ── Calm recovery ─────────────────────────────────────────────────────────────
    const val CALM_RESET_MINUTES = 30

    // ── Location ──────────────────────────────────────────────────────────────────
    const val FRESH_LOCATION_FOR_DECISION_MS = 3L * 60L * 1000L

    // ── Active learning ───────────────────────────────────────────────────────────
    const val ACTIVE_LEARNING_MIN_FACTOR = 0.5f
    /**
     * The factor bounds run from halving (0.5) to doubling (2.0).
     */
    const val ACTIVE_LEARNING_MAX_FACTOR = 2.0f

    const val PAUSE_MEDIA_ON_BLOCK = true

    // ── Block policy ──────────────────────────────────────────────────────────────
    /** Full airplane mode during a block: off by default. */
    const val FULL_AIRPLANE_DURING_BLOCK = false

    const val EMERGENCY_UNLOCK_ENABLED = false
    const val SILENCE_DURING_BLOCK = false

    // ── Scroll ────────────────────────────────────────────────────────────────────
    const val DEFAULT_SCROLL_WEIGHT = 0.1f
    const val SCROLL_WINDOW_MINUTES = 5
    const val SCROLL_HARD_TRIGGER_MIN = 10
    const val SCROLL_ENABLED = false
    /**
     * A plain string, the same value that all three presets pass, so a misspelling compiles
     * without error.
     */
    const val SCROLL_DIRECTION_FILTER = "VERTICAL_ONLY"
    /**
     * 600,000 ms, which is 10 minutes.
     */
    const val DAILY_LIMIT_SAFETY_DELAY_MS = 10L * 60L * 1000L

    // ── Mode Unlock Burst ─────────────────────────────────────────────────────────
    const val UNLOCK_BURST_ENABLED = false
    /**
     * The defaults (3 unlocks in 60 seconds) lie inside their ranges of 2 to 10 unlocks and 10 to
     * 300 seconds.
     */
    const val UNLOCK_BURST_THRESHOLD = 3
    const val UNLOCK_BURST_THRESHOLD_MIN = 2
    const val UNLOCK_BURST_THRESHOLD_MAX = 10
    const val UNLOCK_BURST_WINDOW_SECONDS = 60
    const val UNLOCK_BURST_WINDOW_MIN = 10
    const val UNLOCK_BURST_WINDOW_MAX = 300

    const val UNLOCK_EVENT_FLOOR_BUFFER_MS = 3_000L

    // ── Escalation ────────────────────────────────────────────────────────────────
    const val ESCALATION_ENABLED = false
    /**
     * ESCALATION_MULTIPLIER (2f) and the multiplier of 2.0f in every preset fall inside these 1.0
     * to 4.0 bounds.
     */
    const val ESCALATION_MULTIPLIER_MIN = 1.0f
    const val ESCALATION_MULTIPLIER_MAX = 4.0f
    const val ESCALATION_MAX_SECONDS = 0

    // ── Quick presets ─────────────────────────────────────────────────────────────
    /** More permissive settings: more slips tolerated before the popup, short cooldown. */
    val QUICK_RELAXED: Preset = Preset(
        id = "template-relaxed",
        name = "Relaxed",
        mode = AppMode.NORMAL,
        switchThreshold = 20,
        switchWindowMinutes = 4,
        reopenCount = 2,
        reopenWindowSeconds = 4 * 60,
        cooldownSeconds = 75,
        escalationMultiplier = 2.0f,
        riskThreshold = 0.85f,
        scrollDirectionFilter = "VERTICAL_ONLY",
        scrollScoreWeight = 0.2f,
        scrollHardTriggerEventsPerMin = 120,
        escalationMaxSeconds = 0,
        hopDistinctApps = 10,
        minAppDwellSeconds = MIN_APP_DWELL_SECONDS,
        escalationEnabled = ESCALATION_ENABLED,
        sessionThresholdMinutes = SESSION_THRESHOLD_MINUTES,
        maxScreenOnMinutesDaily = MAX_SCREEN_ON_MINUTES_DAILY,
        scrollEnabled = SCROLL_ENABLED,
    )

    /** The app's current defaults. */
    val QUICK_BALANCED: Preset = Preset(
        id = "template-balanced",
        name = "Balanced",
        mode = AppMode.NORMAL,
        switchThreshold = 10,
        switchWindowMinutes = 5,
        reopenCount = 1,
        reopenWindowSeconds = 2 * 60,
        cooldownSeconds = 120,
        escalationMultiplier = 2.0f,
        riskThreshold = 0.7f,
        scrollDirectionFilter = "VERTICAL_ONLY",
        scrollScoreWeight = 0.2f,
        scrollHardTriggerEventsPerMin = 80,
        escalationMaxSeconds = 0,
        hopDistinctApps = 5,
        minAppDwellSeconds = MIN_APP_DWELL_SECONDS,
        escalationEnabled = ESCALATION_ENABLED,
        sessionThresholdMinutes = SESSION_THRESHOLD_MINUTES,
        maxScreenOnMinutesDaily = MAX_SCREEN_ON_MINUTES_DAILY,
        scrollEnabled = SCROLL_ENABLED,
    )

    /** Stricter settings: less tolerance before the popup, long cooldown. */
    val QUICK_STRICT: Preset = Preset(
        id = "template-strict",
        name = "Strict",
        mode = AppMode.FOCUS,
        switchThreshold = 5,
        switchWindowMinutes = 5,
        reopenCount = 0,
        reopenWindowSeconds = 1 * 60,
        cooldownSeconds = 180,
        escalationMultiplier = 2.0f,
        riskThreshold = 0.62f,
        scrollDirectionFilter = "VERTICAL_ONLY",
        scrollScoreWeight = 0.2f,
        scrollHardTriggerEventsPerMin = 50,
        escalationMaxSeconds = 0,
        hopDistinctApps = 3,
        minAppDwellSeconds = MIN_APP_DWELL_SECONDS,
        escalationEnabled = ESCALATION_ENABLED,
        sessionThresholdMinutes = SESSION_THRESHOLD_MINUTES,
        maxScreenOnMinutesDaily = MAX_SCREEN_ON_MINUTES_DAILY,
        scrollEnabled = SCROLL_ENABLED,
    )

    /**
     * Object properties are initialized in the order they are written, so this list must stay
     * below the three presets it reads; if it were moved above them, it would capture null
     * entries.
     */
    val PRESET_TEMPLATES: List<Preset> = listOf(QUICK_RELAXED, QUICK_BALANCED, QUICK_STRICT)
}
