/*
 * Keeps the app's settings in one Preferences DataStore and serves them three ways: as flows built
 * on a shared data flow in which read errors become empty preferences, as blocking getters that
 * take the first value of such a flow on the calling thread, and as suspend setters that each run
 * one transform inside DataStore's edit. A SharedPreferences mirror holds the last values of the
 * keys in STICKY_KEYS and is filled by reconcileStickyMirror and mirror. The flows that also
 * receive this instance are exactly those whose keys are in STICKY_KEYS. Snapshot export turns
 * every stored key outside BACKUP_EXCLUDED_KEY_NAMES into a typed JSON entry. The migration step
 * runs inside one edit guarded by KEY_V18_MIGRATED.
 */
package com.telrero.data

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.telrero.data.db.PresetDao
import com.telrero.engine.BlockDurationPolicy.EscalationState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/**
 * The delegate gives a single DataStore for this file name, shared by every Context that reads it.
 * When the file can't be parsed, the handler logs a warning and replaces the content with empty
 * preferences. Every key then reads as absent, and callers get their defaults.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "telrero_prefs",
    corruptionHandler = ReplaceFileCorruptionHandler { ex ->
        Log.w("TelreRo", "Preferences DataStore corrupted — resetting to defaults", ex)
        // The empty preferences become the new stored content, so keys stay absent for all later
        // reads and not just for this one.
        emptyPreferences()
    },
)

/**
 * Turns an IOException from reading into a single empty Preferences value, so collectors see
 * default values instead of a failure. Any other error is rethrown and still reaches the
 * collector.
 */
internal fun Flow<Preferences>.catchIO(): Flow<Preferences> = catch { e ->
    if (e is IOException) {
        // After the handler emits, the flow completes without retrying, so this collection sees no
        // later changes to the file.
        emit(emptyPreferences())
    } else {
        throw e
    }
}

/**
 * The app's settings: DataStore "telrero_prefs", read through the flow and collector pieces of this
 * package and written through their edit pieces. A few flags are also kept in a small sticky
 * mirror (SharedPreferences "telrero_sticky") that the collectors fall back on when DataStore
 * lacks the key, e.g. after the corruption handler reset it.
 */
class AppPreferences(private val context: Context) {

    /**
     * This is a getter, so each access wraps the shared DataStore flow in a new catchIO flow.
     * Every reader still observes the same underlying file.
     */
    private val data: Flow<Preferences> get() = context.dataStore.data.catchIO()
    /**
     * This mirror is read without suspending. In the code shown, it is written only by
     * reconcileStickyMirror and mirror.
     */
    private val sticky = context.getSharedPreferences("telrero_sticky", Context.MODE_PRIVATE)

    /**
     * Each call is one read-modify-write. DataStore runs edits one at a time, so the transform
     * sees the latest stored values, and its changes are written together or, if it throws, not at
     * all.
     */
    private suspend fun edit(transform: suspend (MutablePreferences) -> Unit) {
        context.dataStore.edit(transform)
    }

    /**
     * Wraps data with reader in AppPreferencesBlockingReadMapFlow and blocks until current gets
     * its first value. It serves keys that have no flow property of their own.
     */
    private fun <T> blocking(reader: (Preferences) -> T): T = current(AppPreferencesBlockingReadMapFlow(data, reader))

    /** The value [flow] holds now, read on the calling thread. */
    private fun <T> current(flow: Flow<T>): T = runBlocking { flow.first() }

    // ── Sticky mirror ─────────────────────────────────────────────────────────
    fun stickyBool(name: String, default: Boolean): Boolean = sticky.getBoolean(name, default)
    /**
     * Reads go straight to the mirror with the caller's default and never consult DataStore.
     */
    fun stickyInt(name: String, default: Int): Int = sticky.getInt(name, default)
    fun stickyLong(name: String, default: Long): Long = sticky.getLong(name, default)
    /**
     * Writes one long asynchronously through apply and leaves DataStore untouched, so the two
     * stores can differ until reconcileStickyMirror runs.
     */
    fun mirror(name: String, value: Long) = sticky.edit().putLong(name, value).apply()

    /** Copies the sticky keys that DataStore holds into the mirror. */
    suspend fun reconcileStickyMirror() {
        // Takes one snapshot of DataStore. A key missing from it leaves the mirror's old entry in
        // place rather than clearing it, so after a reset the mirror still holds the last known
        // value.
        val stored = data.first().asMap()
        val editor = sticky.edit()
        // Only Boolean, Int and Long values are copied. Every key in STICKY_KEYS has one of those
        // types, so no listed key is skipped because of its type.
        for (key in STICKY_KEYS) {
            when (val value = stored[key]) {
                is Boolean -> editor.putBoolean(key.name, value)
                is Int -> editor.putInt(key.name, value)
                is Long -> editor.putLong(key.name, value)
            }
        }
        // apply updates the in-memory map at once and writes to disk in the background, so
        // stickyBool and the other readers see the new values immediately.
        editor.apply()
    }

    // ── Flows ─────────────────────────────────────────────────────────────────
    val adaptiveEnabled: Flow<Boolean> = AdaptiveEnabledFlow(data, this)
    val adaptiveGoalMinutes: Flow<Int> = AdaptiveGoalMinutesFlow(data, this)
    val adaptiveCurrentLimit: Flow<Int> = CurrentLimitFlow(data)
    val adaptiveBaselineMinutes: Flow<Int> = AdaptiveBaselineMinutesFlow(data)
    val adaptiveLastResult: Flow<String> = LastResultFlow(data)
    val adaptiveStartedMs: Flow<Long> = StartedMsFlow(data)
    val adaptiveLastEvalMs: Flow<Long> = LastEvalMsFlow(data)
    val screenOnMinutesToday: Flow<Int> = ScreenOnTodayFlow(data)
    val activePresetId: Flow<String?> = ActivePresetIdFlow(data)
    val activePresetName: Flow<String?> = ActivePresetNameFlow(data)
    val activePresetReason: Flow<String?> = ActivePresetReasonFlow(data)
    val onboardingComplete: Flow<Boolean> = OnboardingCompleteFlow(data, this)
    val monitoringEnabled: Flow<Boolean> = MonitoringEnabledFlow(data, this)
    val monitoringGlobals: Flow<MonitoringGlobals> = MonitoringGlobalsFlow(data)
    val monitorPausedUntilMs: Flow<Long> = MonitorPausedUntilFlow(data)
    val calibrationEnabled: Flow<Boolean> = CalibrationEnabledFlow(data, this)
    val calibrationStartMs: Flow<Long> = CalibrationStartMsFlow(data, this)
    val dailyLockResetDate: Flow<String?> = DailyLockResetDateFlow(data)
    val serviceHeartbeatMs: Flow<Long> = ServiceHeartbeatFlow(data)
    val maxScreenOnMinutesDaily: Flow<Int> = MaxScreenOnMinutesFlow(data)
    val maxScreenOnStreakMinutes: Flow<Int> = ScreenOnStreakMinutesFlow(data)
    val maxScreenOnDailyEnabled: Flow<Boolean> = MaxScreenOnDailyEnabledFlow(data)
    val sessionThresholdMinutes: Flow<Int> = AppPreferencesSessionThresholdFlow(data)
    val switchThreshold: Flow<Int> = SwitchThresholdFlow(data)
    val switchWindowMinutes: Flow<Int> = SwitchWindowMinutesFlow(data)
    val minAppDwellSeconds: Flow<Int> = MinAppDwellSecondsFlow(data)
    val reopenCountThreshold: Flow<Int> = ReopenCountThresholdFlow(data)
    val reopenWindowSeconds: Flow<Int> = ReopenWindowSecondsFlow(data)
    val cooldownSeconds: Flow<Int> = CooldownSecondsFlow(data)
    val escalationEnabled: Flow<Boolean> = EscalationEnabledFlow(data)
    val escalationMultiplier: Flow<Float> = EscalationMultiplierFlow(data)
    val escalationMaxSeconds: Flow<Int> = EscalationMaxSecondsFlow(data)
    val riskThreshold: Flow<Float> = RiskThresholdFlow(data)
    val scrollDetectionEnabled: Flow<Boolean> = AppPreferencesScrollDetectionFlow(data)
    val scrollDirectionFilter: Flow<String> = AppPreferencesScrollDirectionFlow(data)
    val scrollScoreWeight: Flow<Float> = AppPreferencesScrollScoreWeightFlow(data)
    val scrollTriggerEventsPerMin: Flow<Int> = AppPreferencesScrollTriggerFlow(data)
    val scrollWindowMinutes: Flow<Int> = ScrollWindowMinutesFlow(data)
    val keepCountersAfterPopup: Flow<Boolean> = KeepCountersAfterPopupFlow(data)
    val unlockBurstEnabled: Flow<Boolean> = UnlockBurstEnabledFlow(data)
    val unlockBurstThreshold: Flow<Int> = UnlockBurstThresholdFlow(data)
    val unlockBurstWindowSeconds: Flow<Int> = UnlockBurstWindowSecondsFlow(data)
    val emergencyUnlockEnabled: Flow<Boolean> = EmergencyUnlockEnabledFlow(data, this)
    val showUrgentCall: Flow<Boolean> = ShowUrgentCallFlow(data, this)
    val showUrgentCallReset: Flow<Boolean> = ShowUrgentCallResetFlow(data, this)
    val whitelist: Flow<Set<String>> = AppPreferencesWhitelistFlow(data)
    val appMode: Flow<AppMode> = AppModeFlow(data)
    val pinHash: Flow<String?> = PinHashFlow(data)
    val pinSalt: Flow<String?> = PinSaltFlow(data)

    /**
     * This is a function rather than a property, so each call creates a new flow object over the
     * same key.
     */
    fun getCalibrationChoiceMade(): Flow<Boolean> = CalibrationChoiceMadeFlow(data, this)

    // ── Blocking reads ────────────────────────────────────────────────────────
    val calibrationStartMsSync: Long get() = current(calibrationStartMs)
    val calibrationEnabledSync: Boolean get() = current(calibrationEnabled)
    /**
     * An absent key reads as 0L.
     */
    val strictAppliedForStartSync: Long get() = blocking { it[KEY_STRICT_APPLIED_FOR_START_MS] ?: 0L }
    val adaptiveEnabledSync: Boolean get() = current(adaptiveEnabled)
    /**
     * There is no flow property for targets, so each read builds a fresh CalibrationTargetsFlow.
     */
    val calibrationTargetsSync: Set<String> get() = current(CalibrationTargetsFlow(data))
    val triggerIgnoreUntilMsSync: Long get() = current(TriggerIgnoreUntilMsFlow(data))
    val intentionAskedDateSync: String? get() = blocking { it[KEY_INTENTION_ASKED_DATE] }

    fun getActivePresetIdSync(): String? = current(activePresetId)
    fun getActivePresetNameSync(): String? = current(ActivePresetNameFlow(data))
    fun getAdaptiveBaselineMinutesSync(): Int = current(adaptiveBaselineMinutes)
    fun getAdaptiveCurrentLimitSync(): Int = current(adaptiveCurrentLimit)
    fun getAdaptiveDebugModeSync(): Boolean = current(DebugModeFlow(data))
    fun getAdaptiveGoalMinutesSync(): Int = current(adaptiveGoalMinutes)
    fun getAdaptiveLastEvalMsSync(): Long = current(adaptiveLastEvalMs)
    /**
     * A missing level or timestamp reads as 0, so with nothing stored the state is level 0 with
     * both times 0L.
     */
    fun getEscalationStateSync(): EscalationState = blocking {
        EscalationState(
            it[KEY_ESCALATION_LEVEL] ?: 0,
            it[KEY_ESCALATION_LAST_START_MS] ?: 0L,
            it[KEY_ESCALATION_LAST_END_MS] ?: 0L,
        )
    }
    /**
     * The set is parsed with shownMilestones, the same parser markMilestoneShown uses inside its
     * edit.
     */
    fun getShownMilestonesSync(): Set<String> = blocking { shownMilestones(it) }
    fun allowListModeEnabledSync(): Boolean = blocking { it[KEY_ALLOW_LIST_MODE_ENABLED] ?: false }
    fun allowListPackagesSync(): String = blocking { it[KEY_ALLOW_LIST_PACKAGES] ?: "" }
    /**
     * The reason goes through triggerKey. An unknown reason and an unset flag both read as false,
     * meaning the trigger is not disabled.
     */
    fun isTriggerDisabledSync(reason: String): Boolean =
        triggerKey(reason)?.let { key -> blocking { it[key] ?: false } } ?: false

    /**
     * The value is one comma-joined string, and empty pieces are dropped. For example, "a,,b"
     * gives {a, b}, and an absent or empty value gives an empty set.
     */
    private fun shownMilestones(p: Preferences): Set<String> =
        p[KEY_MILESTONES_SHOWN]?.split(",")?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()

    // ── Setters ───────────────────────────────────────────────────────────────
    suspend fun setActivePreset(id: String, name: String, reason: String) =
        edit { com.telrero.data.setActivePreset(it, id, name, reason) }
    suspend fun clearActivePreset() = edit { clearActivePresetPrefs(it) }
    /**
     * The pause end is computed once, from the wall clock at call time. Because minutes * 60_000L
     * is done in Long, a value like 60 gives now + 3,600,000 ms without Int overflow.
     */
    suspend fun pauseMonitoringForMinutes(minutes: Int) =
        edit { pauseMonitoringPrefs(it, System.currentTimeMillis() + minutes * 60_000L) }
    suspend fun clearMonitoringPause() = edit { clearMonitoringPausePrefs(it) }
    suspend fun setTriggerIgnoreUntilMs(value: Long) = edit { setTriggerIgnoreUntilMs(it, value) }
    suspend fun clearTriggerIgnoreUntilMs() = edit { clearTriggerIgnoreUntilMsPrefs(it) }
    suspend fun debugRewindCalibrationStart(ms: Long) = edit { debugRewindCalibrationStartPrefs(it, ms) }
    suspend fun incrementDailyLockCount() = edit { incrementDailyLockCountPrefs(it) }
    suspend fun resetDailyLockCount() = edit { com.telrero.data.resetDailyLockCount(it) }
    suspend fun setDailyLockResetDate(value: String) = edit(setDailyLockResetDateEdit(value))
    suspend fun setScreenOnMinutesToday(minutes: Int) = edit { setScreenOnMinutesToday(it, minutes) }
    suspend fun setServiceHeartbeatMs(ms: Long) = edit { setServiceHeartbeatMs(it, ms) }
    suspend fun setEscalationState(state: EscalationState) = edit { it.setEscalationState(state) }
    suspend fun recordBlockEnded(endMs: Long) = edit { recordBlockEndedPrefs(it, endMs) }
    suspend fun setLocationPresetStatus(status: String) = edit { it.setLocationPresetStatus(status) }
    suspend fun setIntentionAskedDate(date: String) = edit { it.setIntentionAskedDate(date) }
    suspend fun setStrictAppliedForStart(startMs: Long) = edit { setStrictAppliedForStart(it, startMs) }

    /**
     * Parsing, incrementing and rewriting all happen in one edit, so two concurrent increments
     * cannot both start from the same old count.
     */
    suspend fun incrementPresetLockCount(presetId: String) = edit { p ->
        // Stored as "presetId=count" pairs joined by commas; resetDailyLockCount empties it.
        val counts = (p[KEY_DAILY_LOCK_COUNTS_BY_PRESET] ?: "").split(",")
            .filter { it.contains('=') }
            .associate { it.substringBefore('=') to (it.substringAfter('=').toIntOrNull() ?: 0) }
            .toMutableMap()
        // An id that is absent, or whose count is not a number, starts at 0. For example,
        // "a=2,b=x" parses to a=2, b=0, and incrementing b stores "a=2,b=1". Pieces without '='
        // are dropped.
        counts[presetId] = (counts[presetId] ?: 0) + 1
        // associate keeps the last count for a repeated id. The map keeps insertion order, so
        // existing ids stay where they were and a new id is appended at the end.
        p[KEY_DAILY_LOCK_COUNTS_BY_PRESET] = counts.entries.joinToString(",") { "${it.key}=${it.value}" }
    }

    /**
     * The start time comes from the wall clock at call time and is passed, together with this
     * instance, into StartCalibrationEdit.
     */
    suspend fun startCalibration() = edit(StartCalibrationEdit(System.currentTimeMillis(), this))
    suspend fun stopCalibration() = edit(StopCalibrationEdit())
    suspend fun resetCalibrationForRestart() = edit { resetCalibrationForRestartPrefs(it) }
    suspend fun setCalibrationChoice(enabled: Boolean) = edit(setCalibrationChoiceEdit(enabled))
    suspend fun setCalibrationTargets(targets: Set<String>) = edit(setCalibrationTargetsEdit(targets))
    suspend fun setCalibGoalAsked(asked: Boolean) = edit { com.telrero.data.setCalibGoalAsked(it, asked) }
    suspend fun setCalibTimeLocationAsked(asked: Boolean) = edit(setCalibTimeLocationAskedEdit(asked))

    /** Unknown reasons (and CROSS_APP_HOP, which has no live setting) are ignored. */
    suspend fun setTriggerDisabled(reason: String, disabled: Boolean) {
        // The early return happens before edit, so a reason with no key causes no DataStore write
        // at all.
        val key = triggerKey(reason) ?: return
        edit { setTriggerDisabled(it, key, disabled) }
    }

    suspend fun setAdaptiveEnabled(enabled: Boolean) = edit { com.telrero.data.setAdaptiveEnabled(it, enabled) }
    suspend fun setAdaptiveGoalMinutes(minutes: Int) =
        edit { com.telrero.data.setAdaptiveGoalMinutes(it, minutes) }
    suspend fun setAdaptiveDebugMode(enabled: Boolean) =
        edit { com.telrero.data.setAdaptiveDebugMode(it, enabled) }
    /**
     * Baseline, starting limit and the current wall-clock time go into one transform, so they are
     * stored in a single update.
     */
    suspend fun initializeAdaptiveProgram(baselineMinutes: Int, startingLimitMinutes: Int) =
        edit { initializeAdaptiveProgramPrefs(it, baselineMinutes, startingLimitMinutes, System.currentTimeMillis()) }
    suspend fun recordAdaptiveEvaluation(newLimitMinutes: Int, result: String) =
        edit { recordAdaptiveEvaluationPrefs(it, newLimitMinutes, result) }
    suspend fun resetAdaptiveProgram() = edit { resetAdaptiveProgramPrefs(it) }
    /**
     * The current set is read from the MutablePreferences the edit holds, so the new key is merged
     * with what is stored now rather than with an earlier read.
     */
    suspend fun markMilestoneShown(key: String) = edit { markMilestoneShownPrefs(it, shownMilestones(it), key) }

    suspend fun setMaxScreenOnDailyEnabled(enabled: Boolean) =
        edit { com.telrero.data.setMaxScreenOnDailyEnabled(it, enabled) }
    suspend fun setMaxScreenOnMinutesDaily(value: Int) = edit { com.telrero.data.setMaxScreenOnMinutesDaily(it, value) }
    suspend fun setMaxScreenOnStreakMinutes(value: Int) =
        edit { com.telrero.data.setMaxScreenOnStreakMinutes(it, value) }
    suspend fun setSessionThresholdMinutes(value: Int) = edit { setSessionThresholdMinutes(it, value) }
    suspend fun setSwitchThreshold(value: Int) = edit { setSwitchThreshold(it, value) }
    suspend fun setSwitchWindowMinutes(value: Int) = edit { setSwitchWindowMinutes(it, value) }
    suspend fun setMinAppDwellSeconds(value: Int) = edit { com.telrero.data.setMinAppDwellSeconds(it, value) }
    suspend fun setReopenCountThreshold(value: Int) = edit { com.telrero.data.setReopenCountThreshold(it, value) }
    suspend fun setReopenWindowSeconds(value: Int) = edit { setReopenWindowSeconds(it, value) }
    suspend fun setCooldownSeconds(value: Int) = edit(setCooldownSecondsEdit(value))
    suspend fun setEscalationEnabled(enabled: Boolean) = edit { it.setEscalationEnabled(enabled) }
    suspend fun setEscalationMultiplier(value: Float) = edit { it.setEscalationMultiplier(value) }
    suspend fun setEscalationMaxSeconds(value: Int) = edit { it.setEscalationMaxSeconds(value) }
    suspend fun setRiskThreshold(value: Float) = edit { setRiskThreshold(it, value) }
    suspend fun setScrollDetectionEnabled(enabled: Boolean) = edit { setScrollDetectionEnabled(it, enabled) }
    suspend fun setScrollDirectionFilter(value: String) = edit { setScrollDirectionFilter(it, value) }
    suspend fun setScrollScoreWeight(value: Float) = edit { setScrollScoreWeight(it, value) }
    suspend fun setScrollTriggerEventsPerMin(value: Int) = edit { setScrollTriggerEventsPerMin(it, value) }
    suspend fun setScrollWindowMinutes(value: Int) = edit { setScrollWindowMinutes(it, value) }
    suspend fun setKeepCountersAfterPopup(enabled: Boolean) = edit { it.setKeepCountersAfterPopup(enabled) }
    suspend fun setUnlockBurstEnabled(enabled: Boolean) = edit { setUnlockBurstEnabled(it, enabled) }
    suspend fun setUnlockBurstThreshold(value: Int) = edit { setUnlockBurstThreshold(it, value) }
    suspend fun setUnlockBurstWindowSeconds(value: Int) = edit(SetUnlockBurstWindowSecondsEdit(value))
    suspend fun setAppMode(mode: AppMode) = edit { com.telrero.data.setAppMode(it, mode) }
    /**
     * The flag and the package string reach one transform, so whatever it writes lands in a single
     * update.
     */
    suspend fun setAllowListMode(enabled: Boolean, packages: String) =
        edit { com.telrero.data.setAllowListMode(it, enabled, packages) }
    suspend fun setMonitoringEnabled(enabled: Boolean) = edit { com.telrero.data.setMonitoringEnabled(it, enabled) }
    suspend fun setOnboardingComplete(complete: Boolean) = edit { com.telrero.data.setOnboardingComplete(it, complete) }
    suspend fun setBounceFilterEnabled(enabled: Boolean) =
        edit { com.telrero.data.setBounceFilterEnabled(it, enabled) }
    suspend fun setBounceThresholdSeconds(seconds: Int) =
        edit { com.telrero.data.setBounceThresholdSeconds(it, seconds) }
    suspend fun setCompulsionBias(value: Float) = edit(setCompulsionBiasEdit(value))
    suspend fun setCompulsionW1(value: Float) = edit(setCompulsionW1Edit(value))
    suspend fun setCompulsionW2(value: Float) = edit(setCompulsionW2Edit(value))
    suspend fun setCompulsionW3(value: Float) = edit(setCompulsionW3Edit(value))
    suspend fun setSessionDecayFactor(value: Float) = edit { setSessionDecayFactor(it, value) }
    suspend fun setDismissBlockOnPresetChange(enabled: Boolean) = edit { it.setDismissBlockOnPresetChange(enabled) }
    suspend fun setFullAirplaneDuringBlock(enabled: Boolean) = edit { it.setFullAirplaneDuringBlock(enabled) }
    suspend fun setPauseMediaOnBlock(enabled: Boolean) = edit { com.telrero.data.setPauseMediaOnBlock(it, enabled) }
    suspend fun setSilenceDuringBlock(enabled: Boolean) = edit { setSilenceDuringBlock(it, enabled) }
    suspend fun setToastUsageWarnings(enabled: Boolean) = edit { setToastUsageWarnings(it, enabled) }
    suspend fun setWhitelist(packages: Set<String>) = edit(SetWhitelistEdit(packages))
    suspend fun setShowUrgentCall(enabled: Boolean) = edit { setShowUrgentCall(it, enabled) }
    suspend fun setShowUrgentCallReset(enabled: Boolean) = edit { setShowUrgentCallReset(it, enabled) }
    suspend fun setEmergencyUnlockEnabled(enabled: Boolean) = edit { it.setEmergencyUnlockEnabled(enabled) }
    /**
     * Hash and salt go into one edit. Both keys are in BACKUP_EXCLUDED_KEY_NAMES, so exported
     * snapshots never contain them.
     */
    suspend fun setPinHash(hash: String, salt: String) = edit { com.telrero.data.setPinHash(it, hash, salt) }

    // ── Snapshot, migration ───────────────────────────────────────────────────
    /** Every stored key but [BACKUP_EXCLUDED_KEY_NAMES], as {"type", "value"} for importPreferencesSnapshot. */
    suspend fun exportPreferencesSnapshot(): JSONObject {
        val out = JSONObject()
        // Walks one snapshot of the store. Fields are written under key.name, so the JSON uses the
        // same identifiers as the stored file.
        for ((key, value) in data.first().asMap()) {
            if (key.name in BACKUP_EXCLUDED_KEY_NAMES) continue
            // Each stored type gets a tag that the import side can dispatch on. A string set
            // becomes a JSON array in the set's iteration order. A float is widened to Double, so
            // 0.7f is stored as 0.699999988079071. A value of any other type is skipped by
            // continue.
            val entry = when (value) {
                is String -> JSONObject().put("type", "string").put("value", value)
                is Set<*> -> JSONObject().put("type", "stringSet").put("value", JSONArray(value.toList()))
                is Int -> JSONObject().put("type", "int").put("value", value)
                is Boolean -> JSONObject().put("type", "bool").put("value", value)
                is Long -> JSONObject().put("type", "long").put("value", value)
                is Float -> JSONObject().put("type", "float").put("value", value.toDouble())
                else -> continue
            }
            // Keys in asMap are unique, so put never overwrites an earlier entry.
            out.put(key.name, entry)
        }
        return out
    }

    /**
     * The whole snapshot is applied inside one edit, so it is stored as a single update, or not at
     * all if the transform throws.
     */
    suspend fun importPreferencesSnapshot(json: JSONObject) = edit { importPreferencesSnapshotPrefs(it, json) }

    /** Runs the v1.8 settings migration once; true when it ran now. */
    suspend fun migrateToV18IfNeeded(@Suppress("UNUSED_PARAMETER") presetDao: PresetDao): Boolean {
        // ran is set inside the transform and read after edit returns. It stays false when
        // KEY_V18_MIGRATED is already true.
        var ran = false
        edit { p ->
            if (p[KEY_V18_MIGRATED] == true) return@edit
            // An unset threshold is the pre-1.8 default of 3, read the same way as reopenCountThreshold.
            migrateReopenCountPrefs(p, p[KEY_REOPEN_COUNT_THRESHOLD] ?: 3)
            // When DataStore lacks a calibration value, it falls back to the sticky mirror, then
            // to true and 0L. For example, after a reset with the mirror holding
            // calibration_enabled=false, the migration receives false.
            migrateCalibrationPrefs(
                p,
                p[KEY_CALIBRATION_ENABLED] ?: stickyBool("calibration_enabled", true),
                p[KEY_CALIBRATION_START_MS] ?: stickyLong("calibration_start_ms", 0L),
            )
            // This line is reached only when the guard key was not true, so the method returns
            // true only for a call that applied both migrate steps.
            ran = true
        }
        return ran
    }

    /**
     * SCROLL_RATE and COMPULSION share KEY_DISABLE_TRIGGER_SCROLL, so disabling either one also
     * disables the other. Any other string gives null.
     */
    private fun triggerKey(reason: String): Preferences.Key<Boolean>? = when (reason) {
        "RAPID_APP_SWITCHING" -> KEY_DISABLE_TRIGGER_APP_SWITCH
        "REOPEN_LOOP" -> KEY_DISABLE_TRIGGER_REOPEN
        "LONG_SESSION" -> KEY_DISABLE_TRIGGER_SESSION
        "SCROLL_RATE", "COMPULSION" -> KEY_DISABLE_TRIGGER_SCROLL
        "DAILY_SCREEN_ON_LIMIT" -> KEY_DISABLE_TRIGGER_DAILY
        "SCREEN_ON_STREAK" -> KEY_DISABLE_TRIGGER_STREAK
        "RAPID_UNLOCKS" -> KEY_DISABLE_TRIGGER_UNLOCK
        "COMBINED" -> KEY_DISABLE_TRIGGER_COMBINED
        else -> null
    }

    /**
     * Each key's string name is its identity in the stored file, in exported snapshots, and in the
     * mirror for STICKY_KEYS. Renaming a key leaves its old value unread under the old name.
     */
    companion object {
        /**
         * Exposes the same set that ConfigDefaults holds.
         */
        val DEFAULT_WHITELIST: Set<String> = ConfigDefaults.DEFAULT_WHITELIST

        /**
         * A key's factory fixes its value type. Reading a stored name through a key of another
         * type makes DataStore's cast fail, so a name must keep one type.
         */
        val KEY_ACTIVE_PRESET_ID = stringPreferencesKey("active_preset_id")
        val KEY_ACTIVE_PRESET_NAME = stringPreferencesKey("active_preset_name")
        val KEY_ACTIVE_PRESET_REASON = stringPreferencesKey("active_preset_reason")
        val KEY_ADAPTIVE_LAST_RESULT = stringPreferencesKey("adaptive_last_result")
        val KEY_ALLOW_LIST_PACKAGES = stringPreferencesKey("allow_list_packages")
        val KEY_APP_MODE = stringPreferencesKey("app_mode")
        val KEY_CALIBRATION_TARGETS = stringPreferencesKey("calibration_targets")
        val KEY_DAILY_LOCK_COUNTS_BY_PRESET = stringPreferencesKey("daily_lock_counts_by_preset")
        val KEY_DAILY_LOCK_RESET_DATE = stringPreferencesKey("daily_lock_reset_date")
        val KEY_INTENTION_ASKED_DATE = stringPreferencesKey("intention_asked_date")
        val KEY_LOCATION_PRESET_STATUS = stringPreferencesKey("location_preset_status")
        /**
         * Comma-separated string parsed by shownMilestones.
         */
        val KEY_MILESTONES_SHOWN = stringPreferencesKey("milestones_shown")
        val KEY_PIN_HASH = stringPreferencesKey("pin_hash")
        val KEY_PIN_SALT = stringPreferencesKey("pin_salt")
        val KEY_SCROLL_DIRECTION_FILTER = stringPreferencesKey("scroll_direction_filter")

        val KEY_ADAPTIVE_BASELINE_MINUTES = intPreferencesKey("adaptive_baseline_minutes")
        val KEY_ADAPTIVE_CURRENT_LIMIT = intPreferencesKey("adaptive_current_limit")
        val KEY_ADAPTIVE_GOAL_MINUTES = intPreferencesKey("adaptive_goal_minutes")
        val KEY_BOUNCE_THRESHOLD_SECONDS = intPreferencesKey("bounce_threshold_seconds")
        val KEY_COOLDOWN_SECONDS = intPreferencesKey("cooldown_seconds")
        val KEY_DAILY_LOCK_COUNT = intPreferencesKey("daily_lock_count")
        val KEY_ESCALATION_LEVEL = intPreferencesKey("escalation_level")
        val KEY_ESCALATION_MAX_SECONDS = intPreferencesKey("escalation_max_seconds")
        val KEY_MAX_SCREEN_ON_MINUTES = intPreferencesKey("max_screen_on_minutes")
        val KEY_MAX_SCREEN_ON_STREAK_MINUTES = intPreferencesKey("max_screen_on_streak_minutes")
        val KEY_MIN_APP_DWELL_SECONDS = intPreferencesKey("min_app_dwell_seconds")
        val KEY_REOPEN_COUNT_THRESHOLD = intPreferencesKey("reopen_count_threshold")
        val KEY_REOPEN_WINDOW_SECONDS = intPreferencesKey("reopen_window_seconds")
        val KEY_SCREEN_ON_MINUTES_TODAY = intPreferencesKey("screen_on_minutes_today")
        val KEY_SCROLL_TRIGGER_EVENTS_PER_MIN = intPreferencesKey("scroll_trigger_events_per_min")
        val KEY_SCROLL_WINDOW_MINUTES = intPreferencesKey("scroll_window_minutes")
        val KEY_SESSION_THRESHOLD_MINUTES = intPreferencesKey("session_threshold_minutes")
        val KEY_SWITCH_THRESHOLD = intPreferencesKey("switch_threshold")
        val KEY_SWITCH_WINDOW_MINUTES = intPreferencesKey("switch_window_minutes")
        val KEY_UNLOCK_BURST_THRESHOLD = intPreferencesKey("unlock_burst_threshold")
        val KEY_UNLOCK_BURST_WINDOW_SECONDS = intPreferencesKey("unlock_burst_window_seconds")

        val KEY_ADAPTIVE_LAST_EVAL_MS = longPreferencesKey("adaptive_last_eval_ms")
        val KEY_ADAPTIVE_STARTED_MS = longPreferencesKey("adaptive_started_ms")
        val KEY_CALIBRATION_LEARNED_AT_MS = longPreferencesKey("calibration_learned_at_ms")
        val KEY_CALIBRATION_START_MS = longPreferencesKey("calibration_start_ms")
        val KEY_ESCALATION_LAST_END_MS = longPreferencesKey("escalation_last_end_ms")
        val KEY_ESCALATION_LAST_START_MS = longPreferencesKey("escalation_last_start_ms")
        val KEY_MAX_SCREEN_ON_DAILY_ARMED_AT_MS = longPreferencesKey("max_screen_on_daily_armed_at_ms")
        val KEY_MONITOR_PAUSED_UNTIL_MS = longPreferencesKey("monitor_paused_until_ms")
        val KEY_SERVICE_HEARTBEAT_MS = longPreferencesKey("service_heartbeat_ms")
        val KEY_STRICT_APPLIED_FOR_START_MS = longPreferencesKey("strict_applied_for_start_ms")
        val KEY_TRIGGER_IGNORE_UNTIL_MS = longPreferencesKey("trigger_ignore_until_ms")

        val KEY_COMPULSION_BIAS = floatPreferencesKey("compulsion_bias")
        val KEY_COMPULSION_W1 = floatPreferencesKey("compulsion_w1")
        val KEY_COMPULSION_W2 = floatPreferencesKey("compulsion_w2")
        val KEY_COMPULSION_W3 = floatPreferencesKey("compulsion_w3")
        val KEY_ESCALATION_MULTIPLIER = floatPreferencesKey("escalation_multiplier")
        val KEY_RISK_THRESHOLD = floatPreferencesKey("risk_threshold")
        val KEY_SCROLL_SCORE_WEIGHT = floatPreferencesKey("scroll_score_weight")
        val KEY_SESSION_DECAY_FACTOR = floatPreferencesKey("session_decay_factor")

        /**
         * The only string-set key. It exports as a JSON array tagged "stringSet".
         */
        val KEY_WHITELIST = stringSetPreferencesKey("whitelist")

        val KEY_ADAPTIVE_DEBUG_MODE = booleanPreferencesKey("adaptive_debug_mode")
        val KEY_ADAPTIVE_ENABLED = booleanPreferencesKey("adaptive_enabled")
        val KEY_ALLOW_LIST_MODE_ENABLED = booleanPreferencesKey("allow_list_mode_enabled")
        val KEY_BOUNCE_FILTER_ENABLED = booleanPreferencesKey("bounce_filter_enabled")
        val KEY_CALIBRATION_CHOICE_MADE = booleanPreferencesKey("calibration_choice_made")
        val KEY_CALIBRATION_ENABLED = booleanPreferencesKey("calibration_enabled")
        val KEY_CALIB_GOAL_ASKED = booleanPreferencesKey("calib_goal_asked")
        val KEY_CALIB_TIME_LOCATION_ASKED = booleanPreferencesKey("calib_time_location_asked")
        val KEY_DISABLE_TRIGGER_APP_SWITCH = booleanPreferencesKey("disable_trigger_app_switch")
        val KEY_DISABLE_TRIGGER_REOPEN = booleanPreferencesKey("disable_trigger_reopen")
        val KEY_DISABLE_TRIGGER_SESSION = booleanPreferencesKey("disable_trigger_session")
        val KEY_DISABLE_TRIGGER_SCROLL = booleanPreferencesKey("disable_trigger_scroll")
        val KEY_DISABLE_TRIGGER_DAILY = booleanPreferencesKey("disable_trigger_daily")
        val KEY_DISABLE_TRIGGER_STREAK = booleanPreferencesKey("disable_trigger_streak")
        val KEY_DISABLE_TRIGGER_UNLOCK = booleanPreferencesKey("disable_trigger_unlock")
        val KEY_DISABLE_TRIGGER_COMBINED = booleanPreferencesKey("disable_trigger_combined")
        val KEY_DISMISS_BLOCK_ON_PRESET_CHANGE = booleanPreferencesKey("dismiss_block_on_preset_change")
        val KEY_EMERGENCY_UNLOCK_ENABLED = booleanPreferencesKey("emergency_unlock_enabled")
        val KEY_ESCALATION_ENABLED = booleanPreferencesKey("escalation_enabled")
        val KEY_FULL_AIRPLANE_DURING_BLOCK = booleanPreferencesKey("full_airplane_during_block")
        val KEY_KEEP_COUNTERS_AFTER_POPUP = booleanPreferencesKey("keep_counters_after_popup")
        val KEY_MANUAL_FLAG_STARTS_BLOCK = booleanPreferencesKey("manual_flag_starts_block")
        val KEY_MAX_SCREEN_ON_DAILY_ENABLED = booleanPreferencesKey("max_screen_on_daily_enabled")
        val KEY_MONITORING_ENABLED = booleanPreferencesKey("monitoring_enabled")
        val KEY_ONBOARDING_COMPLETE = booleanPreferencesKey("onboarding_complete")
        val KEY_PAUSE_MEDIA_ON_BLOCK = booleanPreferencesKey("pause_media_on_block")
        val KEY_PER_PRESET_ESCALATION = booleanPreferencesKey("per_preset_escalation")
        val KEY_SCROLL_DETECTION_ENABLED = booleanPreferencesKey("scroll_detection_enabled")
        val KEY_SHOW_URGENT_CALL = booleanPreferencesKey("show_urgent_call")
        val KEY_SHOW_URGENT_CALL_RESET = booleanPreferencesKey("show_urgent_call_reset")
        val KEY_SILENCE_DURING_BLOCK = booleanPreferencesKey("silence_during_block")
        val KEY_TOAST_USAGE_WARNINGS = booleanPreferencesKey("toast_usage_warnings")
        val KEY_UNLOCK_BURST_ENABLED = booleanPreferencesKey("unlock_burst_enabled")
        /**
         * Guard read by migrateToV18IfNeeded. When it is true, the migration transform returns
         * without changing anything.
         */
        val KEY_V18_MIGRATED = booleanPreferencesKey("v18_migrated")
        val KEY_VERBOSE_LOGS = booleanPreferencesKey("verbose_logs")

        /** Device-bound values that a settings backup neither carries nor restores. */
        val BACKUP_EXCLUDED_KEY_NAMES: Set<String> =
            setOf(KEY_PIN_HASH.name, KEY_PIN_SALT.name, KEY_SERVICE_HEARTBEAT_MS.name)

        /** The keys whose last value the sticky mirror keeps, under the key's own name. */
        private val STICKY_KEYS: List<Preferences.Key<*>> = listOf(
            KEY_ADAPTIVE_ENABLED, KEY_ADAPTIVE_GOAL_MINUTES, KEY_CALIB_GOAL_ASKED,
            KEY_CALIB_TIME_LOCATION_ASKED, KEY_CALIBRATION_CHOICE_MADE, KEY_CALIBRATION_ENABLED,
            KEY_CALIBRATION_START_MS, KEY_EMERGENCY_UNLOCK_ENABLED, KEY_MONITORING_ENABLED,
            KEY_ONBOARDING_COMPLETE, KEY_SHOW_URGENT_CALL, KEY_SHOW_URGENT_CALL_RESET,
        )
    }
}
