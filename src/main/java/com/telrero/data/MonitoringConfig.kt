/*
 * MonitoringConfig flattens one Preset and the shared MonitoringGlobals into a single immutable
 * value for the detectors to read. The companion's from() builds it: it copies the preset fields,
 * clamps a few of them, parses the allowed-during-block CSV into a set and turns the preset's
 * disable flags into reason strings. Detectors call isDisabled(reason) to test whether a reason is
 * switched off. signature() renders the monitoring-relevant fields as text, so a caller can
 * compare old and new configs. Global settings are not copied; they are read through the globals
 * reference each time they are accessed.
 */
package com.telrero.data

/**
 * Immutable monitoring configuration: the fields of the active [Preset] plus the global
 * [MonitoringGlobals].
 *
 * Each detector (switch / reopen / session) has its own threshold, so a preset can watch for
 * quick app-flipping while ignoring session length, or vice versa.
 */
data class MonitoringConfig(
    val presetId: String? = null,
    val presetName: String? = null,
    val mode: AppMode = AppMode.NORMAL,
    val switchThreshold: Int = 10,
    val switchWindowMinutes: Int = 5,
    val minAppDwellSeconds: Int = 3,
    val reopenCount: Int = 2,
    val reopenWindowSeconds: Int = 120,
    val riskThreshold: Float = 0.7f,
    val cooldownSeconds: Int = 60,
    val durationMode: String = "FIXED",
    val escalationMultiplier: Float = 2.0f,
    val escalationMaxSeconds: Int = 0,
    val relapseWindowMinutes: Int = 10,
    val calmResetMinutes: Int = 30,
    val scrollScoreWeight: Float = 0.2f,
    val scrollHardTriggerEventsPerMin: Int = 120,
    val scrollWindowMinutes: Int = 5,
    val scrollDirection: String = "VERTICAL_ONLY",
    val scrollEnabled: Boolean = false,
    val sessionThresholdMinutes: Int = 10,
    val maxScreenOnDailyEnabled: Boolean = false,
    val maxScreenOnMinutesDaily: Int = 120,
    val maxScreenOnStreakMinutes: Int = 0,
    val unlockBurstEnabled: Boolean = false,
    val unlockBurstThreshold: Int = 3,
    val unlockBurstWindowSeconds: Int = 60,
    val hopEnabled: Boolean = true,
    val hopDistinctApps: Int = 5,
    val hopWindowSeconds: Int = 180,
    val keepCountersAfterPopup: Boolean = false,
    val emergencyUnlockEnabled: Boolean = false,
    val showUrgentCall: Boolean = true,
    val showUrgentCallReset: Boolean = false,
    val allowedDuringBlock: Set<String> = emptySet(),
    val tasksMode: String = "SHOW",
    val allowListModeEnabled: Boolean = false,
    val allowListPackages: String = "",
    /**
     * Detector reasons disabled by the active preset, built from the preset's `disable*` flags.
     */
    val disabledReasons: Set<String> = emptySet(),

    /** Global settings shared by all presets. */
    val globals: MonitoringGlobals = MonitoringGlobals(),
) {
    // These getters are not constructor parameters, so they have no separate part in the data
    // class's equals, hashCode, copy or componentN. Comparisons see them only through the globals
    // property.
    val sessionDecayPerMinuteAway: Float get() = globals.sessionDecayPerMinuteAway
    val dismissBlockOnPresetChange: Boolean get() = globals.dismissBlockOnPresetChange
    val silenceDuringBlock: Boolean get() = globals.silenceDuringBlock
    val pauseMediaOnBlock: Boolean get() = globals.pauseMediaOnBlock
    val fullAirplaneDuringBlock: Boolean get() = globals.fullAirplaneDuringBlock
    val toastUsageWarnings: Boolean get() = globals.toastUsageWarnings
    val bounceFilterEnabled: Boolean get() = globals.bounceFilterEnabled
    val whitelistPackages: Set<String> get() = globals.whitelistPackages

    // The match is an exact, case-sensitive string lookup. For example, a preset with only
    // disableScroll yields {"SCROLL_RATE"}, so isDisabled("COMPULSION") is true and
    // isDisabled("LONG_SESSION") is false.
    fun isDisabled(reason: String): Boolean =
        reason in disabledReasons ||
            // COMPULSION also counts as disabled when SCROLL_RATE is disabled.
            (reason == "COMPULSION" && "SCROLL_RATE" in disabledReasons)

    /**
     * A string of the monitoring-affecting fields, for change detection: comparing the previous
     * signature to the new one shows whether the config changed.
     */
    fun signature(): String = buildString {
        // Null preset fields print as "none" and "-", so a default config begins "preset=none[-]
        // mode=NORMAL ".
        append("preset=${presetName ?: "none"}[${presetId ?: "-"}] mode=$mode ")
        append("switch=$switchThreshold/${switchWindowMinutes}m dwell=${minAppDwellSeconds}s ")
        // When hop is off, only "off" is written, so changing hopDistinctApps or hopWindowSeconds
        // while hop stays off leaves the signature unchanged. The scroll, unlock and daily
        // segments below collapse the same way.
        append("hop=${if (hopEnabled) "$hopDistinctApps/${hopWindowSeconds}s" else "off"} ")
        append("reopen=$reopenCount/${reopenWindowSeconds}s session=${sessionThresholdMinutes}m risk=$riskThreshold ")
        append("scroll=${if (scrollEnabled) "$scrollHardTriggerEventsPerMin/min×${scrollWindowMinutes}m dir=$scrollDirection" else "off"} ")
        append("unlock=${if (unlockBurstEnabled) "$unlockBurstThreshold/${unlockBurstWindowSeconds}s" else "off"} ")
        // The streak value is written whether or not the daily limit is enabled.
        append("daily=${if (maxScreenOnDailyEnabled) "${maxScreenOnMinutesDaily}m" else "off"} streak=${maxScreenOnStreakMinutes}m ")
        append("block=$durationMode base=${cooldownSeconds}s ×$escalationMultiplier cap=${escalationMaxSeconds}s relapse=${relapseWindowMinutes}m calm=${calmResetMinutes}m ")
        append("buttons=[emergency=$emergencyUnlockEnabled call=$showUrgentCall callReset=$showUrgentCallReset] ")
        // Only the size of allowedDuringBlock is recorded. Replacing one package with another
        // keeps the count, and so keeps the same signature.
        append("allowed=${allowedDuringBlock.size} tasks=$tasksMode keepCounters=$keepCountersAfterPopup ")
        // This counts non-blank comma entries in the raw string without trimming them. For
        // example, "a, ,b" splits into "a", " " and "b", and the whitespace-only middle entry is
        // dropped, giving 2.
        append("allowList=${if (allowListModeEnabled) allowListPackages.split(',').count { it.isNotBlank() } else "off"} ")
        // Sorting makes the output independent of the set's iteration order, so equal sets always
        // produce equal text. An empty set prints "none".
        append("disabled=${disabledReasons.sorted().joinToString(",").ifEmpty { "none" }} ")
        append("silence=$silenceDuringBlock pauseMedia=$pauseMediaOnBlock airplane=$fullAirplaneDuringBlock ")
        // This is the last segment, so it has no trailing space.
        append("dismissOnPresetChange=$dismissBlockOnPresetChange")
    }

    companion object {
        /**
         * CROSS_APP_HOP is added either when its disable flag is set or when hop is turned off, so
         * hopEnabled=false suppresses that reason even if disableHop is false. No flag here
         * produces COMPULSION; that reason is derived from SCROLL_RATE in isDisabled.
         */
        fun disabledReasonsOf(p: Preset): Set<String> = buildSet {
            if (p.disableAppSwitch) add("RAPID_APP_SWITCHING")
            if (p.disableHop || !p.hopEnabled) add("CROSS_APP_HOP")
            if (p.disableReopen) add("REOPEN_LOOP")
            if (p.disableSession) add("LONG_SESSION")
            if (p.disableScroll) add("SCROLL_RATE")
            if (p.disableDaily) add("DAILY_SCREEN_ON_LIMIT")
            if (p.disableStreak) add("SCREEN_ON_STREAK")
            if (p.disableUnlock) add("RAPID_UNLOCKS")
            if (p.disableCombined) add("COMBINED")
        }

        /** Parses the comma-delimited allowed-packages string into a cleaned set. */
        fun parsePackages(csv: String): Set<String> = csv.split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()

        /**
         * reopenCount and scrollWindowMinutes are clamped to at least 1, so a stored 0 becomes 1.
         * The daily-limit enabled flag is computed from the raw preset value before that value is
         * coerced. The preset's scrollDirectionFilter is stored as scrollDirection.
         * allowedDuringBlock is parsed into a set, so " a, b,,a " becomes {"a","b"}, while
         * allowListPackages keeps the raw string.
         */
        fun from(preset: Preset, globals: MonitoringGlobals) = MonitoringConfig(
            presetId = preset.id,
            presetName = preset.name,
            mode = preset.mode,
            switchThreshold = preset.switchThreshold,
            switchWindowMinutes = preset.switchWindowMinutes,
            minAppDwellSeconds = preset.minAppDwellSeconds,
            reopenCount = preset.reopenCount.coerceAtLeast(1),
            reopenWindowSeconds = preset.reopenWindowSeconds,
            riskThreshold = preset.riskThreshold,
            cooldownSeconds = preset.cooldownSeconds,
            durationMode = preset.durationMode,
            escalationMultiplier = preset.escalationMultiplier,
            escalationMaxSeconds = preset.escalationMaxSeconds,
            relapseWindowMinutes = preset.relapseWindowMinutes,
            calmResetMinutes = preset.calmResetMinutes,
            scrollScoreWeight = preset.scrollScoreWeight,
            scrollHardTriggerEventsPerMin = preset.scrollHardTriggerEventsPerMin,
            scrollWindowMinutes = preset.scrollWindowMinutes.coerceAtLeast(1),
            scrollDirection = preset.scrollDirectionFilter,
            scrollEnabled = preset.scrollEnabled,
            sessionThresholdMinutes = preset.sessionThresholdMinutes,
            // Daily limit is on only from 30 minutes up; the stored value goes through
            // ConfigDefaults.coerceDailyScreenLimit.
            maxScreenOnDailyEnabled = preset.maxScreenOnMinutesDaily >= ConfigDefaults.MIN_DAILY_SCREEN_LIMIT_MINUTES,
            maxScreenOnMinutesDaily = ConfigDefaults.coerceDailyScreenLimit(preset.maxScreenOnMinutesDaily),
            maxScreenOnStreakMinutes = preset.maxScreenOnStreakMinutes,
            unlockBurstEnabled = preset.unlockBurstEnabled,
            unlockBurstThreshold = preset.unlockBurstThreshold,
            unlockBurstWindowSeconds = preset.unlockBurstWindowSeconds,
            hopEnabled = preset.hopEnabled,
            hopDistinctApps = preset.hopDistinctApps,
            hopWindowSeconds = preset.hopWindowSeconds,
            keepCountersAfterPopup = preset.keepCountersAfterPopup,
            emergencyUnlockEnabled = preset.emergencyUnlockEnabled,
            showUrgentCall = preset.showUrgentCall,
            showUrgentCallReset = preset.showUrgentCallReset,
            allowedDuringBlock = parsePackages(preset.allowedDuringBlock),
            tasksMode = preset.tasksMode,
            allowListModeEnabled = preset.allowListModeEnabled,
            allowListPackages = preset.allowListPackages,
            disabledReasons = disabledReasonsOf(preset),
            globals = globals,
        )
    }
}
