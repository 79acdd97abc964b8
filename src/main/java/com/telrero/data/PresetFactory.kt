/*
 * Holds the preset IDs and builds Preset values. fromLivePrefs fills a new preset with
 * ConfigDefaults, then passes it to PresetMapper.seedFromLivePrefs to take values from
 * AppPreferences. The with* helpers return copies with a schedule, a geofence or both.
 * withSchedule clamps each hour to 0–23 and turns it into minutes of the day, so an endHour of 25
 * becomes 23 * 60 = 1380. Its default daysMask of 127 has the seven low bits set.
 * withScheduleAndLocation applies the schedule, then the geofence, and last sets
 * requireBothTimeAndLocation.
 */
package com.telrero.data

/** Standard calibration-context preset IDs and preset builders. */
object PresetFactory {
    /**
     * Every context ID below starts with this string, the custom prefix included.
     */
    const val CALIBRATION_CONTEXT_PREFIX = "calibration-context-"
    const val HOME_PRESET_ID = "calibration-context-home"
    const val WORK_PRESET_ID = "calibration-context-work"
    const val OUTSIDE_PRESET_ID = "calibration-context-outside"
    /**
     * Shares the context prefix, so isCalibrationContextPreset treats the default preset as a
     * context preset.
     */
    const val CALIBRATION_DEFAULT_PRESET_ID = "calibration-context-default"
    /**
     * This prefix begins with CALIBRATION_CONTEXT_PREFIX, so any custom context ID also passes
     * isCalibrationContextPreset.
     */
    const val CUSTOM_CONTEXT_PREFIX = "calibration-context-custom-"
    /**
     * "calibrated-preset" does not start with "calibration-context-", so
     * isCalibrationContextPreset returns false for it.
     */
    const val CALIBRATED_PRESET_ID = "calibrated-preset"

    /** Legacy preset IDs. */
    const val LEGACY_HOME_PRESET_ID = "home-preset"
    /**
     * Neither legacy ID carries the context prefix, so both give false in
     * isCalibrationContextPreset.
     */
    const val LEGACY_NIGHT_PRESET_ID = "night-preset"

    /**
     * A null ID returns false without a prefix test. The match is case-sensitive, so
     * "Calibration-context-home" gives false.
     */
    fun isCalibrationContextPreset(id: String?): Boolean =
        id != null && id.startsWith(CALIBRATION_CONTEXT_PREFIX)

    /**
     * Builds a new preset seeded from the current live monitor preferences.
     */
    suspend fun fromLivePrefs(
        prefs: AppPreferences,
        id: String,
        name: String,
        priority: Int = 0,
        isDefault: Boolean = false,
    ): Preset = PresetMapper.seedFromLivePrefs(
        Preset(
            id = id,
            name = name,
            priority = priority,
            isDefault = isDefault,
            // Seeding overwrites these with the live values.
            switchThreshold = ConfigDefaults.SWITCH_THRESHOLD,
            switchWindowMinutes = ConfigDefaults.SWITCH_WINDOW_MINUTES,
            minAppDwellSeconds = ConfigDefaults.MIN_APP_DWELL_SECONDS,
            reopenCount = ConfigDefaults.REOPEN_COUNT,
            reopenWindowSeconds = ConfigDefaults.REOPEN_WINDOW_SECONDS,
            cooldownSeconds = ConfigDefaults.COOLDOWN_SECONDS,
            escalationEnabled = ConfigDefaults.ESCALATION_ENABLED,
            sessionThresholdMinutes = ConfigDefaults.SESSION_THRESHOLD_MINUTES,
            maxScreenOnMinutesDaily = ConfigDefaults.MAX_SCREEN_ON_MINUTES_DAILY,
            riskThreshold = ConfigDefaults.RISK_THRESHOLD,
            scrollEnabled = ConfigDefaults.SCROLL_ENABLED,
            scrollDirectionFilter = ConfigDefaults.SCROLL_DIRECTION_FILTER,
            scrollScoreWeight = ConfigDefaults.SCROLL_SCORE_WEIGHT,
            scrollHardTriggerEventsPerMin = ConfigDefaults.SCROLL_HARD_TRIGGER_EVENTS_PER_MIN,
        ),
        prefs,
    )

    /** Applies an hour-range schedule to a preset. */
    fun withSchedule(preset: Preset, startHour: Int, endHour: Int, daysMask: Int = 127): Preset =
        PresetSchedule.withRange(
            preset,
            startMinute = startHour.coerceIn(0, 23) * 60,
            endMinute = endHour.coerceIn(0, 23) * 60,
            daysMask = daysMask,
        )

    /** Applies a geofence to a preset; keeps its other settings. */
    fun withLocation(preset: Preset, latitude: Double, longitude: Double, radiusMeters: Float): Preset =
        preset.copy(
            locationEnabled = true,
            locationLatitude = latitude,
            locationLongitude = longitude,
            locationRadiusMeters = radiusMeters,
        )

    /** Applies both schedule and geofence to a preset and marks it to require both. */
    fun withScheduleAndLocation(
        preset: Preset,
        startHour: Int,
        endHour: Int,
        daysMask: Int,
        latitude: Double,
        longitude: Double,
        radiusMeters: Float,
    ): Preset = withLocation(
        withSchedule(preset, startHour, endHour, daysMask),
        latitude,
        longitude,
        radiusMeters,
    ).copy(requireBothTimeAndLocation = true)
}
