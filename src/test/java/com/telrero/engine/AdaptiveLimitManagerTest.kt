/*
 * Tests the adaptive limit program. computeDecision maps the current limit, goal, baseline, this
 * week's daily minutes and the previous week's to an outcome and a new limit. AppPreferences
 * stores the program state, and AdaptiveLimitManager reads completed days from the Room daily
 * stats to set the baseline and write weekly decisions into presets.
 */
package com.telrero.engine

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.edit
import com.telrero.data.AppPreferences
import com.telrero.data.ConfigDefaults
import com.telrero.data.dataStore
import com.telrero.data.db.DailyStats
import com.telrero.data.db.freshDatabase
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdaptiveLimitManagerTest {

    /**
     * The default baseline of 200 sits above every limit used here, so relaxing is capped only
     * where a test passes a lower baseline.
     */
    private fun decide(limit: Int, days: List<Int>, previous: List<Int> = emptyList(), goal: Int = 60, baseline: Int = 200) =
        AdaptiveLimitManager.computeDecision(limit, goal, baseline, days, previous)

    @Test
    fun goalProgramStartsRecordsAWeeklyEvaluationAndResets() = runBlocking {
        val prefs = AppPreferences(ApplicationProvider.getApplicationContext<Context>())
        prefs.setAdaptiveEnabled(true)
        prefs.setAdaptiveGoalMinutes(60)
        prefs.initializeAdaptiveProgram(180, 180)
        assertEquals(180, prefs.adaptiveCurrentLimit.first())
        assertEquals("STARTED", prefs.adaptiveLastResult.first())
        assertTrue(prefs.adaptiveStartedMs.first() > 0L)

        // Six of seven days under 180 min: one normal step of 5% (9 min).
        val decision = decide(prefs.getAdaptiveCurrentLimitSync(), listOf(170, 175, 190, 160, 178, 179, 176))
        assertEquals(AdaptiveOutcome.REDUCE, decision.outcome)
        prefs.recordAdaptiveEvaluation(decision.newLimitMinutes, decision.reason)
        assertEquals(171, prefs.getAdaptiveCurrentLimitSync())
        // The stored result reads outcome, compliant days, days counted, old limit and new limit.
        assertEquals("REDUCE|6|7|180|171", prefs.adaptiveLastResult.first())

        prefs.resetAdaptiveProgram()
        assertFalse(prefs.adaptiveEnabledSync)
        assertEquals(0, prefs.adaptiveCurrentLimit.first())
        assertEquals(0L, prefs.adaptiveStartedMs.first())
        assertEquals("", prefs.adaptiveLastResult.first())
    }

    @Test
    fun baselineAndWeeklyCheckReadTheDailyStatsAndSetEveryPreset() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Clears preferences left by other tests run in the same process.
        context.dataStore.edit { it.clear() }
        val db = freshDatabase(context)
        val prefs = AppPreferences(context)
        db.presetDao().upsert(ConfigDefaults.QUICK_BALANCED.copy(id = "p1"))
        prefs.setMaxScreenOnMinutesDaily(60)
        prefs.setAdaptiveEnabled(true)
        prefs.setAdaptiveGoalMinutes(60)
        val today = LocalDate.now()
        suspend fun pastDays(vararg minutes: Int) = minutes.forEachIndexed { i, m ->
            db.dailyStatsDao().upsert(DailyStats(today.minusDays(i + 1L).toString(), screenOnMinutes = m))
        }
        // Today is not a completed day.
        db.dailyStatsDao().upsert(DailyStats(today.toString(), screenOnMinutes = 500))
        // The five past days give a baseline of 100, and today's 500 is left out of it.
        pastDays(100, 90, 95, 105, 110)
        val manager = AdaptiveLimitManager(context, prefs)
        manager.initializeBaseline(System.currentTimeMillis())
        assertEquals(100, prefs.getAdaptiveBaselineMinutesSync())
        // Setting the baseline also writes it as the preset's daily screen-on limit.
        assertEquals(100, db.presetDao().getById("p1")?.maxScreenOnMinutesDaily)

        // Five of five days within the limit: one step of 5 minutes.
        pastDays(80, 80, 80, 80, 80)
        // pastDays rewrites the same five dates at 80, all under 100, so 5 of 5 days comply and
        // the limit drops by 5 to 95, both in prefs and in the preset.
        manager.maybeEvaluateWeekly(System.currentTimeMillis(), force = true)
        assertEquals(95, prefs.getAdaptiveCurrentLimitSync())
        assertEquals(95, db.presetDao().getById("p1")?.maxScreenOnMinutesDaily)
    }

    @Test
    fun decisionRules() {
        // All seven days well under the limit: a double step, never below the goal or 30 min.
        assertEquals(108, decide(120, List(7) { 60 }).newLimitMinutes)
        // 120 with seven days at 60 drops by 12 to 108. From 65 the step would fall below the goal
        // of 60, so the limit stops at 60.
        assertEquals(60, decide(65, List(7) { 10 }).newLimitMinutes)
        // A goal of 20 is under 30, so the 30-minute floor is what stops the step.
        assertEquals(30, decide(40, List(7) { 10 }, goal = 20).newLimitMinutes)
        // Fewer than four days: hold; limit at the goal: done.
        assertEquals(AdaptiveOutcome.HOLD, decide(120, listOf(10, 10, 10)).outcome)
        assertEquals(AdaptiveOutcome.GOAL_REACHED, decide(60, List(7) { 10 }).outcome)
        // A part week needs ceil(n * 6/7) compliant days: 5 of 5 reduces, 4 of 5 holds.
        assertEquals(AdaptiveOutcome.REDUCE, decide(120, List(5) { 110 }).outcome)
        // The day at 130 breaks compliance, leaving 4 of the 5 compliant days needed.
        assertEquals(AdaptiveOutcome.HOLD, decide(120, listOf(110, 110, 110, 110, 130)).outcome)
    }

    @Test
    fun twoFailedWeeksRelaxUpToTheBaseline() {
        val over = List(7) { 150 }
        val relaxed = decide(120, over, previous = over)
        assertEquals(AdaptiveOutcome.RELAX, relaxed.outcome)
        // Two weeks of seven days at 150, over the limit of 120, relax it by 5%: 120 + 6 = 126.
        assertEquals(126, relaxed.newLimitMinutes)
        // A baseline of 122 caps the relaxed limit below 126.
        assertEquals(122, decide(120, over, previous = over, baseline = 122).newLimitMinutes)
        // One failed week alone, or a baseline not above the limit, holds.
        assertEquals(AdaptiveOutcome.HOLD, decide(120, over).outcome)
        assertEquals(AdaptiveOutcome.HOLD, decide(120, over, previous = over, baseline = 120).outcome)
    }
}
