package com.telrero.data

import android.content.Context
import com.telrero.data.db.AppDatabase
import kotlinx.coroutines.flow.first

/**
 * Maps effective [AppPreferences] onto a [Preset] and pushes per-trigger and toggle changes
 * into the stored presets.
 */
object PresetMapper {

    /** Copy the live preference values into [preset], leaving its other fields as they are. */
    suspend fun seedFromLivePrefs(preset: Preset, prefs: AppPreferences): Preset = preset.copy(
        appMode = prefs.appMode.first(),
        switchThreshold = prefs.switchThreshold.first(),
        switchWindowMinutes = prefs.switchWindowMinutes.first(),
        minAppDwellSeconds = prefs.minAppDwellSeconds.first(),
        reopenCountThreshold = prefs.reopenCountThreshold.first().coerceAtLeast(1),
        reopenWindowSeconds = prefs.reopenWindowSeconds.first(),
        cooldownSeconds = prefs.cooldownSeconds.first(),
        escalationEnabled = prefs.escalationEnabled.first(),
        escalationMultiplier = prefs.escalationMultiplier.first(),
        escalationMaxSeconds = prefs.escalationMaxSeconds.first(),
        sessionThresholdMinutes = prefs.sessionThresholdMinutes.first(),
        // A disabled daily limit is stored as 0.
        maxScreenOnMinutesDaily =
            if (!prefs.maxScreenOnDailyEnabled.first()) 0
            else prefs.maxScreenOnMinutesDaily.first(),
        maxScreenOnStreakMinutes = prefs.maxScreenOnStreakMinutes.first(),
        riskThreshold = prefs.riskThreshold.first(),
        scrollDetectionEnabled = prefs.scrollDetectionEnabled.first(),
        scrollDirectionFilter = prefs.scrollDirectionFilter.first(),
        scrollScoreWeight = prefs.scrollScoreWeight.first(),
        scrollTriggerEventsPerMin = prefs.scrollTriggerEventsPerMin.first(),
        scrollWindowMinutes = prefs.scrollWindowMinutes.first(),
        keepCountersAfterPopup = prefs.keepCountersAfterPopup.first(),
        unlockBurstEnabled = prefs.unlockBurstEnabled.first(),
        unlockBurstThreshold = prefs.unlockBurstThreshold.first(),
        unlockBurstWindowSeconds = prefs.unlockBurstWindowSeconds.first(),
        emergencyUnlockEnabled = prefs.emergencyUnlockEnabled.first(),
        showUrgentCall = prefs.showUrgentCall.first(),
        showUrgentCallReset = prefs.showUrgentCallReset.first(),
        allowListModeEnabled = prefs.allowListModeEnabledSync(),
        allowListPackages = prefs.allowListPackagesSync(),
        disabledRapidSwitching = prefs.isTriggerDisabledSync("RAPID_APP_SWITCHING"),
        disabledReopen = prefs.isTriggerDisabledSync("REOPEN_LOOP"),
        disabledLongSession = prefs.isTriggerDisabledSync("LONG_SESSION"),
        disabledScrollRate = prefs.isTriggerDisabledSync("SCROLL_RATE"),
        disabledDailyScreenOn = prefs.isTriggerDisabledSync("DAILY_SCREEN_ON_LIMIT"),
        disabledStreak = prefs.isTriggerDisabledSync("SCREEN_ON_STREAK"),
        disabledRapidUnlocks = prefs.isTriggerDisabledSync("RAPID_UNLOCKS"),
        disabledCombined = prefs.isTriggerDisabledSync("COMBINED"),
    )

    /** Toggle the per-trigger `disabled<X>` flag that belongs to [reason]; unknown reasons are ignored. */
    fun withTriggerDisabled(p: Preset, reason: String, disabled: Boolean): Preset = when (reason) {
        "RAPID_APP_SWITCHING" -> p.copy(disabledRapidSwitching = disabled)
        "REOPEN_LOOP" -> p.copy(disabledReopen = disabled)
        "LONG_SESSION" -> p.copy(disabledLongSession = disabled)
        // COMPULSION shares the scroll-rate flag.
        "SCROLL_RATE", "COMPULSION" -> p.copy(disabledScrollRate = disabled)
        "DAILY_SCREEN_ON_LIMIT" -> p.copy(disabledDailyScreenOn = disabled)
        "SCREEN_ON_STREAK" -> p.copy(disabledStreak = disabled)
        "RAPID_UNLOCKS" -> p.copy(disabledRapidUnlocks = disabled)
        "COMBINED" -> p.copy(disabledCombined = disabled)
        "CROSS_APP_HOP" -> p.copy(disabledCrossAppHop = disabled)
        else -> p
    }

    /** Apply per-trigger checkbox mirror to every calibration-context preset (learning week). */
    suspend fun setTriggersOnLearningProfiles(
        context: Context,
        enabledByReason: Map<String, Boolean>,
    ) {
        val dao = AppDatabase.getInstance(context).presetDao()
        // Only calibration-context presets are changed; every other stored preset keeps its
        // trigger flags.
        val learningIds = dao.getAllOnce()
            .filter { PresetFactory.isCalibrationContextPreset(it.id) }
        for (p in learningIds) {
            // Each reason is applied on top of the previous result, so every matching entry in the
            // map ends up in one upserted preset.
            var updated = p
            // The map holds enabled states, so each is inverted into a disabled flag. SCROLL_RATE
            // and COMPULSION set the same flag; if both are present, whichever entry is applied
            // last wins.
            enabledByReason.forEach { (reason, enabled) ->
                updated = withTriggerDisabled(updated, reason, disabled = !enabled)
            }
            // Data-class equality means presets are written only when a flag actually changed, so
            // reasons that match no flag, or values already in place, cause no write.
            if (updated != p) dao.upsert(updated)
        }
    }

    /**
     * Record a manual edit: store a baseline snapshot of [edited] and the edit time.
     * Calibration-context presets edited during the learning week use their own snapshot and time fields.
     */
    fun withManualEdit(edited: Preset, learningWeekActive: Boolean, nowMs: Long): Preset {
        // The snapshot is built once from the preset as passed in, so both branches store the same
        // content and differ only in which fields receive it.
        val snapshot = BaselineSnapshot.fromPreset(edited).toJson()
        // The learning-week fields are used only when both conditions hold. Editing a
        // calibration-context preset outside the learning week updates the regular baseline and
        // modified time instead.
        return if (learningWeekActive && PresetFactory.isCalibrationContextPreset(edited.id)) {
            edited.copy(
                learningBaselineSnapshot = snapshot,
                learningEditedAtMillis = nowMs,
            )
        } else {
            edited.copy(
                baselineSnapshot = snapshot,
                modifiedAtMillis = nowMs,
            )
        }
    }

    /** Write the "show urgent call" flag into [prefs] and every preset. */
    suspend fun setShowUrgentCallEverywhere(
        context: Context,
        prefs: AppPreferences,
        enabled: Boolean,
    ) {
        // Preferences are written before the presets; if the DAO call throws, the preference keeps
        // the new value and the presets keep the old one.
        prefs.setShowUrgentCall(enabled)
        AppDatabase.getInstance(context).presetDao().setShowUrgentCallAll(enabled)
    }

    /** Write the "show urgent call reset" flag into [prefs] and every preset. */
    suspend fun setShowUrgentCallResetEverywhere(
        context: Context,
        prefs: AppPreferences,
        enabled: Boolean,
    ) {
        // Same order as above: preferences first, then every preset.
        prefs.setShowUrgentCallReset(enabled)
        AppDatabase.getInstance(context).presetDao().setShowUrgentCallResetAll(enabled)
    }

    /** Write the emergency-unlock flag into [prefs] and every preset. */
    suspend fun setEmergencyUnlockEnabledEverywhere(
        context: Context,
        prefs: AppPreferences,
        enabled: Boolean,
    ) {
        // Same order as above: preferences first, then every preset.
        prefs.setEmergencyUnlockEnabled(enabled)
        AppDatabase.getInstance(context).presetDao().setEmergencyUnlockEnabledAll(enabled)
    }
}
