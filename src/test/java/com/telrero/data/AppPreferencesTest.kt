/*
 * Checks AppPreferences against the real DataStore under Robolectric. Each test writes through the
 * setters and reads back through the flows, the Sync getters or a second instance. The tests cover
 * clamping, trigger flags, the sticky mirror, pause and learning-week state, snapshots, the v18
 * migration, escalation state, preset mapping, PIN hashing and the whitelist manager. Every test
 * relies on setUp emptying the shared store first.
 */
package com.telrero.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.telrero.data.db.freshDatabase
import com.telrero.engine.BlockDurationPolicy.EscalationState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var prefs: AppPreferences

    @Before
    fun setUp() = runBlocking {
        // The DataStore outlives a test; start each one from an empty store.
        context.dataStore.edit { it.clear() }
        // Built only after the clear, so each test starts from defaults.
        prefs = AppPreferences(context)
    }

    @Test
    fun settingIsReadBackByItsFlowItsSyncReadAndANewInstance() = runBlocking {
        prefs.setAdaptiveGoalMinutes(90)
        assertEquals(90, prefs.adaptiveGoalMinutes.first())
        assertEquals(90, prefs.getAdaptiveGoalMinutesSync())
        // A second instance also reads 90, so the value was stored and not only held by prefs.
        assertEquals(90, AppPreferences(context).getAdaptiveGoalMinutesSync())

        prefs.setCalibrationTargets(setOf("REOPEN_LOOP", "COMBINED"))
        assertEquals(setOf("REOPEN_LOOP", "COMBINED"), AppPreferences(context).calibrationTargetsSync)

        // Each trigger reason has its own flag; COMPULSION shares the scroll-rate one.
        prefs.setTriggerDisabled("COMBINED", true)
        prefs.setTriggerDisabled("COMPULSION", true)
        assertTrue(prefs.isTriggerDisabledSync("COMBINED"))
        assertTrue(prefs.isTriggerDisabledSync("SCROLL_RATE"))
        assertFalse(prefs.isTriggerDisabledSync("REOPEN_LOOP"))
        // A reason without a live flag is ignored.
        prefs.setTriggerDisabled("CROSS_APP_HOP", true)
        assertFalse(prefs.isTriggerDisabledSync("CROSS_APP_HOP"))
    }

    @Test
    fun collectorsFallBackOnTheStickyMirrorAndAStoredFalseWins() = runBlocking {
        prefs.startCalibration()
        val start = prefs.calibrationStartMsSync
        prefs.setMonitoringEnabled(true)
        // Copies the calibration start and the monitoring flag into the mirror that the flows fall
        // back on once the store loses them.
        prefs.reconcileStickyMirror()

        // DataStore reset to defaults (as its corruption handler does): the mirror still knows.
        context.dataStore.edit { it.clear() }
        assertEquals(start, prefs.calibrationStartMs.first())
        assertTrue(prefs.monitoringEnabled.first())

        // After a stored false the flow reads false, even though the mirror still holds true.
        prefs.setMonitoringEnabled(false)
        assertFalse(prefs.monitoringEnabled.first())
    }

    @Test
    fun monitoringGlobalsAreBuiltFromTheStoredSettings() = runBlocking {
        assertEquals(AppPreferences.DEFAULT_WHITELIST, prefs.monitoringGlobals.first().whitelistPackages)

        prefs.setWhitelist(setOf("com.example.maps"))
        // 500 s and a factor of 0.5 both lie outside the clamped ranges, so they read back as 180
        // and 0.9. The 2.5 for compulsionW2 is kept as given.
        prefs.setBounceThresholdSeconds(500)
        prefs.setSessionDecayFactor(0.5f)
        prefs.setCompulsionW2(2.5f)
        prefs.setPauseMediaOnBlock(false)
        prefs.incrementDailyLockCount()
        // Two increments give 2, and resetDailyLockCount below brings the count back to 0.
        prefs.incrementDailyLockCount()

        val globals = prefs.monitoringGlobals.first()
        assertEquals(setOf("com.example.maps"), globals.whitelistPackages)
        // Setters clamp: bounce threshold to 10..180 s, decay factor to 0.9..1.
        assertEquals(180, globals.bounceThresholdSeconds)
        assertEquals(0.9f, globals.sessionDecayPerMinuteAway, 0f)
        assertEquals(2.5f, globals.compulsionW2, 0f)
        assertFalse(globals.pauseMediaOnBlock)
        assertEquals(2, globals.dailyLockCount)

        prefs.resetDailyLockCount()
        assertEquals(0, prefs.monitoringGlobals.first().dailyLockCount)
    }

    @Test
    fun pauseAndLearningWeekFlags() = runBlocking {
        val before = System.currentTimeMillis()
        prefs.pauseMonitoringForMinutes(120)
        val until = prefs.monitorPausedUntilMs.first()
        // 120 minutes is 7,200,000 ms, so the end must lie between that much after the time read
        // before the call and that much after now.
        assertTrue(until >= before + 120 * 60_000L && until <= System.currentTimeMillis() + 120 * 60_000L)
        prefs.clearMonitoringPause()
        assertEquals(0L, prefs.monitorPausedUntilMs.first())

        // Calibration is on by default but not started.
        assertTrue(prefs.calibrationEnabledSync)
        assertEquals(0L, prefs.calibrationStartMsSync)
        prefs.startCalibration()
        val start = prefs.calibrationStartMsSync
        assertTrue(start >= before)
        // Starting again keeps the running week's start.
        prefs.debugRewindCalibrationStart(start - 1_000L)
        // The start was moved back one second just above, so a restart that overwrote it would
        // read about now instead of start - 1,000.
        prefs.startCalibration()
        assertEquals(start - 1_000L, prefs.calibrationStartMs.first())

        // Stopping only clears the flag.
        prefs.stopCalibration()
        assertFalse(prefs.calibrationEnabled.first())
        assertEquals(start - 1_000L, prefs.calibrationStartMsSync)

        // Restarting turns calibration back on, clears the start to 0 and records that the choice
        // was made.
        prefs.resetCalibrationForRestart()
        assertTrue(prefs.calibrationEnabledSync)
        assertEquals(0L, prefs.calibrationStartMsSync)
        assertTrue(prefs.getCalibrationChoiceMade().first())
    }

    @Test
    fun snapshotExportsTypedValuesAndImportRestoresThem() = runBlocking {
        prefs.setAdaptiveGoalMinutes(75)
        prefs.setRiskThreshold(0.55f)
        prefs.setWhitelist(setOf("a.b", "c.d"))
        prefs.setAdaptiveEnabled(true)
        prefs.setServiceHeartbeatMs(123L)
        prefs.setPinHash("hash", "salt")
        val snapshot = prefs.exportPreferencesSnapshot()

        // Device-bound keys stay out of the backup.
        assertFalse(snapshot.has("service_heartbeat_ms"))
        assertFalse(snapshot.has("pin_hash"))
        // Each key is exported as an object holding a type tag next to its value.
        assertEquals("float", snapshot.getJSONObject("risk_threshold").getString("type"))

        context.dataStore.edit { it.clear() }
        prefs.importPreferencesSnapshot(snapshot)
        assertEquals(75, prefs.adaptiveGoalMinutes.first())
        assertEquals(0.55f, prefs.riskThreshold.first(), 0f)
        assertEquals(setOf("a.b", "c.d"), prefs.whitelist.first())
        assertTrue(prefs.adaptiveEnabledSync)
        // The heartbeat was not in the snapshot, so after the clear it keeps its default of 0.
        assertEquals(0L, prefs.serviceHeartbeatMs.first())
    }

    @Test
    fun v18MigrationRunsOnce() = runBlocking {
        val presetDao = freshDatabase(context).presetDao()
        prefs.startCalibration()
        val start = prefs.calibrationStartMsSync

        // The first call reports that it migrated. The store was cleared in setUp, so the
        // threshold it rewrites is the default.
        assertTrue(prefs.migrateToV18IfNeeded(presetDao))
        // The old default of 3 reopens becomes 2; a running week is marked as applied.
        assertEquals(2, prefs.reopenCountThreshold.first())
        assertEquals(start, prefs.strictAppliedForStartSync)

        // A second call reports false and leaves the threshold at 2.
        assertFalse(prefs.migrateToV18IfNeeded(presetDao))
        assertEquals(2, prefs.reopenCountThreshold.first())
    }

    @Test
    fun escalationStateAndMilestonesAreKept() = runBlocking {
        prefs.setEscalationState(EscalationState(level = 2, lastBlockStartMs = 5_000L, lastBlockEndMs = 4_000L))
        // An end before the last start is ignored.
        prefs.recordBlockEnded(4_500L)
        assertEquals(EscalationState(2, 5_000L, 4_000L), prefs.getEscalationStateSync())
        // 6,000 lies after the start at 5,000, so it replaces the end of 4,000.
        prefs.recordBlockEnded(6_000L)
        assertEquals(6_000L, prefs.getEscalationStateSync().lastBlockEndMs)

        prefs.markMilestoneShown("first_week")
        // The second mark of first_week adds nothing, since the shown milestones form a set.
        prefs.markMilestoneShown("first_week")
        prefs.markMilestoneShown("ten_blocks")
        assertEquals(setOf("first_week", "ten_blocks"), prefs.getShownMilestonesSync())
    }

    @Test
    fun presetAppliedToTheLiveSettingsSeedsTheSamePresetBack() = runBlocking {
        val preset = ConfigDefaults.QUICK_STRICT.copy(
            reopenCount = 2, disableReopen = true, disableCombined = true, allowListModeEnabled = true,
            allowListPackages = "a.b,c.d", unlockBurstEnabled = true, scrollWindowMinutes = 7,
        )
        PresetMapper.applyToPrefs(preset, prefs)
        // The preset passed in differs in disableReopen and switchThreshold. Getting the applied
        // preset back shows both fields are taken from the live settings.
        assertEquals(preset, PresetMapper.syncPrefsToPreset(preset.copy(disableReopen = false, switchThreshold = 1), prefs))

        // A daily limit of 0 is stored as "limit off".
        PresetMapper.applyToPrefs(preset.copy(maxScreenOnMinutesDaily = 0), prefs)
        assertFalse(prefs.maxScreenOnDailyEnabled.first())
        // The preset passed in still carries its own limit, yet the result is 0, read from the
        // switched-off live limit.
        assertEquals(0, PresetMapper.syncPrefsToPreset(preset, prefs).maxScreenOnMinutesDaily)
    }

    @Test
    fun pinStoredThroughSetPinHashVerifiesOnlyTheRightPin() = runBlocking {
        val (hash, salt) = PinManager.hashPin("4821")
        prefs.setPinHash(hash, salt)

        // Reads through the flows, so verification uses what setPinHash stored.
        val storedHash = prefs.pinHash.first()!!
        val storedSalt = prefs.pinSalt.first()!!
        assertTrue(PinManager.verifyPin("4821", storedHash, storedSalt))
        assertFalse(PinManager.verifyPin("4822", storedHash, storedSalt))
        // A fresh salt each time: the same PIN hashes differently.
        assertFalse(PinManager.hashPin("4821").first == hash)
    }

    @Test
    fun whitelistStartsFromTheDefaultAndFollowsAddAndRemove() = runBlocking {
        // With no whitelist stored, the manager starts from the default whitelist.
        val manager = WhitelistManager(context, prefs)
        val defaultApp = AppPreferences.DEFAULT_WHITELIST.first()
        assertTrue(manager.isWhitelisted(defaultApp))
        assertFalse(manager.isWhitelisted("com.example.reader"))

        manager.addToWhitelist("com.example.reader")
        assertTrue(manager.isWhitelisted("com.example.reader"))
        assertTrue(manager.isWhitelisted(defaultApp))

        manager.removeFromWhitelist(defaultApp)
        assertFalse(manager.isWhitelisted(defaultApp))
        // The result is the default list with the reader added and the removed default entry gone.
        assertEquals(setOf("com.example.reader") + AppPreferences.DEFAULT_WHITELIST - defaultApp,
            manager.whitelistedPackages.first())
    }
}
