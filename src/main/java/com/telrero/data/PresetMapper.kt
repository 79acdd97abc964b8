/*
 * Moves settings between the live AppPreferences and Preset records, in both directions.
 * seedFromLivePrefs reads each preference's current value (the first emission of its flow, or a
 * sync getter) into a preset copy. applyToPrefs writes a preset's values back, and
 * syncPrefsToPreset is simply the reading direction again. withTriggerDisabled maps a trigger
 * reason string to one per-trigger flag, and setTriggersOnLearningProfiles applies it to every
 * calibration-context preset in the database. withManualEdit stamps a baseline snapshot, and the
 * three Everywhere functions write one flag to the preferences first and then to all stored
 * presets.
 */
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
        mode = prefs.appMode.first(),
        switchThreshold = prefs.switchThreshold.first(),
        switchWindowMinutes = prefs.switchWindowMinutes.first(),
        minAppDwellSeconds = prefs.minAppDwellSeconds.first(),
        reopenCount = prefs.reopenCountThreshold.first().coerceAtLeast(1),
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
        scrollEnabled = prefs.scrollDetectionEnabled.first(),
        scrollDirectionFilter = prefs.scrollDirectionFilter.first(),
        scrollScoreWeight = prefs.scrollScoreWeight.first(),
        scrollHardTriggerEventsPerMin = prefs.scrollTriggerEventsPerMin.first(),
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
        disableAppSwitch = prefs.isTriggerDisabledSync("RAPID_APP_SWITCHING"),
        disableReopen = prefs.isTriggerDisabledSync("REOPEN_LOOP"),
        disableSession = prefs.isTriggerDisabledSync("LONG_SESSION"),
        disableScroll = prefs.isTriggerDisabledSync("SCROLL_RATE"),
        disableDaily = prefs.isTriggerDisabledSync("DAILY_SCREEN_ON_LIMIT"),
        disableStreak = prefs.isTriggerDisabledSync("SCREEN_ON_STREAK"),
        disableUnlock = prefs.isTriggerDisabledSync("RAPID_UNLOCKS"),
        disableCombined = prefs.isTriggerDisabledSync("COMBINED"),
    )

    /** Refresh [preset] from the live preferences (same copy as [seedFromLivePrefs]). */
    suspend fun syncPrefsToPreset(preset: Preset, prefs: AppPreferences): Preset = seedFromLivePrefs(preset, prefs)

    /** Write [preset]'s values into the live preferences: the inverse of [seedFromLivePrefs]. */
    suspend fun applyToPrefs(preset: Preset, prefs: AppPreferences) {
        // Each setter is awaited in turn, so if a later one throws, the preferences already
        // written keep their new values and the rest keep their old ones.
        prefs.setAppMode(preset.mode)
        prefs.setSwitchThreshold(preset.switchThreshold)
        prefs.setSwitchWindowMinutes(preset.switchWindowMinutes)
        prefs.setMinAppDwellSeconds(preset.minAppDwellSeconds)
        // The value is written as stored, but seedFromLivePrefs raises anything below 1 to 1 on
        // the way back, so a reopen count of 0 reads back as 1.
        prefs.setReopenCountThreshold(preset.reopenCount)
        prefs.setReopenWindowSeconds(preset.reopenWindowSeconds)
        prefs.setCooldownSeconds(preset.cooldownSeconds)
        prefs.setEscalationEnabled(preset.escalationEnabled)
        prefs.setEscalationMultiplier(preset.escalationMultiplier)
        prefs.setEscalationMaxSeconds(preset.escalationMaxSeconds)
        // Session and streak thresholds are written unchanged, with no 0-means-off rule like the
        // daily limit's.
        prefs.setSessionThresholdMinutes(preset.sessionThresholdMinutes)
        // A daily limit of 0 means disabled.
        prefs.setMaxScreenOnDailyEnabled(preset.maxScreenOnMinutesDaily > 0)
        // With a limit of 0 only the enabled flag goes false and the stored minutes are left
        // alone. For example, live prefs at 90 minutes and a preset with 0 give disabled and 90.
        // Seeding then reports 0, and re-enabling restores 90.
        if (preset.maxScreenOnMinutesDaily > 0) prefs.setMaxScreenOnMinutesDaily(preset.maxScreenOnMinutesDaily)
        prefs.setMaxScreenOnStreakMinutes(preset.maxScreenOnStreakMinutes)
        prefs.setRiskThreshold(preset.riskThreshold)
        prefs.setScrollDetectionEnabled(preset.scrollEnabled)
        prefs.setScrollDirectionFilter(preset.scrollDirectionFilter)
        prefs.setScrollScoreWeight(preset.scrollScoreWeight)
        prefs.setScrollTriggerEventsPerMin(preset.scrollHardTriggerEventsPerMin)
        prefs.setScrollWindowMinutes(preset.scrollWindowMinutes)
        prefs.setKeepCountersAfterPopup(preset.keepCountersAfterPopup)
        prefs.setUnlockBurstEnabled(preset.unlockBurstEnabled)
        prefs.setUnlockBurstThreshold(preset.unlockBurstThreshold)
        prefs.setUnlockBurstWindowSeconds(preset.unlockBurstWindowSeconds)
        prefs.setEmergencyUnlockEnabled(preset.emergencyUnlockEnabled)
        prefs.setShowUrgentCall(preset.showUrgentCall)
        prefs.setShowUrgentCallReset(preset.showUrgentCallReset)
        // The allow-list mode and its package list are set together in one call, matching the two
        // separate sync reads in seedFromLivePrefs.
        prefs.setAllowListMode(preset.allowListModeEnabled, preset.allowListPackages)
        // These reason keys must match, character for character, the keys read by
        // isTriggerDisabledSync in seedFromLivePrefs, or a flag written here would not be read
        // back.
        prefs.setTriggerDisabled("RAPID_APP_SWITCHING", preset.disableAppSwitch)
        prefs.setTriggerDisabled("REOPEN_LOOP", preset.disableReopen)
        prefs.setTriggerDisabled("LONG_SESSION", preset.disableSession)
        prefs.setTriggerDisabled("SCROLL_RATE", preset.disableScroll)
        prefs.setTriggerDisabled("DAILY_SCREEN_ON_LIMIT", preset.disableDaily)
        prefs.setTriggerDisabled("SCREEN_ON_STREAK", preset.disableStreak)
        prefs.setTriggerDisabled("RAPID_UNLOCKS", preset.disableUnlock)
        prefs.setTriggerDisabled("COMBINED", preset.disableCombined)
    }

    /** Toggle the per-trigger `disabled<X>` flag that belongs to [reason]; unknown reasons are ignored. */
    fun withTriggerDisabled(p: Preset, reason: String, disabled: Boolean): Preset = when (reason) {
        "RAPID_APP_SWITCHING" -> p.copy(disableAppSwitch = disabled)
        "REOPEN_LOOP" -> p.copy(disableReopen = disabled)
        "LONG_SESSION" -> p.copy(disableSession = disabled)
        // COMPULSION shares the scroll-rate flag.
        "SCROLL_RATE", "COMPULSION" -> p.copy(disableScroll = disabled)
        "DAILY_SCREEN_ON_LIMIT" -> p.copy(disableDaily = disabled)
        "SCREEN_ON_STREAK" -> p.copy(disableStreak = disabled)
        "RAPID_UNLOCKS" -> p.copy(disableUnlock = disabled)
        "COMBINED" -> p.copy(disableCombined = disabled)
        "CROSS_APP_HOP" -> p.copy(disableHop = disabled)
        else -> p
    }

    /** Apply per-trigger checkbox mirror to every calibration-context preset (learning week). */
    suspend fun setTriggersOnLearningProfiles(
        context: Context,
        enabledByReason: Map<String, Boolean>,
    ) {
        // A database instance is fetched from the context on each call; the DAO does the reads and
        // writes below.
        val dao = AppDatabase.getInstance(context).presetDao()
        // All presets are read once and kept only when their id counts as a calibration context,
        // so other presets are never touched here.
        val learningIds = dao.getAllOnce()
            .filter { PresetFactory.isCalibrationContextPreset(it.id) }
        for (p in learningIds) {
            // The map's entries are folded into one running copy, so each preset gets every flag
            // change before any write.
            var updated = p
            // An enabled value of false sets the flag true. SCROLL_RATE and COMPULSION both set
            // disableScroll, so if both are present, the entry iterated later wins. Unknown
            // reasons leave the preset unchanged.
            enabledByReason.forEach { (reason, enabled) ->
                updated = withTriggerDisabled(updated, reason, disabled = !enabled)
            }
            // Preset is copied with copy, so this is a field-by-field comparison; presets that the
            // map leaves unchanged cause no database write.
            if (updated != p) dao.upsert(updated)
        }
    }

    /**
     * Record a manual edit: store a baseline snapshot of [edited] and the edit time.
     * Calibration-context presets edited during the learning week use their own snapshot and time fields.
     */
    fun withManualEdit(edited: Preset, learningWeekActive: Boolean, nowMs: Long): Preset {
        // The snapshot is serialized from the edited preset as passed in, before either timestamp
        // field is changed below.
        val snapshot = BaselineSnapshot.fromPreset(edited).toJson()
        // Both conditions are required. A calibration-context preset edited outside the learning
        // week, or any other preset edited during it, falls to the else branch.
        return if (learningWeekActive && PresetFactory.isCalibrationContextPreset(edited.id)) {
            // Only the learning snapshot and anchor time change; the baseline fields keep whatever
            // the preset already held.
            edited.copy(
                learningStartJson = snapshot,
                learningAnchorAtMs = nowMs,
            )
        } else {
            // Only the baseline snapshot and time change; the learning fields are left as they
            // were.
            edited.copy(
                baselineJson = snapshot,
                baselineAtMs = nowMs,
            )
        }
    }

    /** Write the "show urgent call" flag into [prefs] and every preset. */
    suspend fun setShowUrgentCallEverywhere(
        context: Context,
        prefs: AppPreferences,
        enabled: Boolean,
    ) {
        // The preference is written before the bulk preset update. If the DAO call throws, the
        // preference already holds the new value and the presets keep the old one.
        prefs.setShowUrgentCall(enabled)
        // A single DAO call sets the flag on all stored presets, with no filtering by id here.
        AppDatabase.getInstance(context).presetDao().setShowUrgentCallAll(enabled)
    }

    /** Write the "show urgent call reset" flag into [prefs] and every preset. */
    suspend fun setShowUrgentCallResetEverywhere(
        context: Context,
        prefs: AppPreferences,
        enabled: Boolean,
    ) {
        // Same order as the urgent-call flag: the preference first, then all stored presets.
        prefs.setShowUrgentCallReset(enabled)
        AppDatabase.getInstance(context).presetDao().setShowUrgentCallResetAll(enabled)
    }

    /** Write the emergency-unlock flag into [prefs] and every preset. */
    suspend fun setEmergencyUnlockEnabledEverywhere(
        context: Context,
        prefs: AppPreferences,
        enabled: Boolean,
    ) {
        // Same order as above: the preference first, then the bulk preset update through the DAO.
        prefs.setEmergencyUnlockEnabled(enabled)
        AppDatabase.getInstance(context).presetDao().setEmergencyUnlockEnabledAll(enabled)
    }
}
