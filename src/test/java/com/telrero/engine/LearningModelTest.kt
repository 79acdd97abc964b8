/*
 * Checks how LearningModel turns intervention log rows into threshold votes and how those votes
 * move a baseline's thresholds. Rows pass through votesFrom to become Vote lists. compute folds
 * the votes into new BaselineSnapshot values, starting from a copy of anchor, and applyToPreset
 * writes those values back onto the preset. The tests pin down each vote's direction, phase and
 * weight, the LEARNING momentum ramp, the ACTIVE carry and its soft clamp to a base, manual flags
 * pulling toward an observed value, and the daily-limit exclusion.
 */
package com.telrero.engine

import com.telrero.data.BaselineSnapshot
import com.telrero.data.ConfigDefaults
import com.telrero.data.db.InterventionLog
import com.telrero.engine.LearningModel.Phase
import com.telrero.engine.LearningModel.Vote
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LearningModelTest {

    /** switch 10, reopen 1, session 10, scroll 80, risk 0.7, daily 120, hop 5. */
    private val preset = ConfigDefaults.QUICK_BALANCED
    /**
     * Built from the same preset, so learned values can be compared directly against the preset
     * numbers listed above.
     */
    private val anchor = BaselineSnapshot.fromPreset(preset)

    private fun row(id: Long, at: Long, reason: String, kind: String = InterventionLog.KIND_BLOCK,
                    feedback: String? = null, context: String? = null) =
        InterventionLog(id = id, startedAtMs = at, reason = reason, kind = kind, feedback = feedback, contextJson = context)

    /**
     * Each direction becomes one vote whose id is its index. Every vote in the list shares one
     * reason, weight and phase.
     */
    private fun votes(reason: String, phase: Phase, vararg directions: Int, weight: Float = 1f) =
        directions.mapIndexed { i, d -> Vote(i.toLong(), reason, d, weight, phase) }

    /**
     * The switch threshold starts at 20 unless a test gives another start, and only the learned
     * switch threshold is returned. clampBase is passed through and is null unless a test sets a
     * base.
     */
    private fun switchAfter(votes: List<Vote>, start: Int = 20, clampBase: BaselineSnapshot? = null) =
        LearningModel.compute(anchor.copy(switchThreshold = start), votes, clampBase = clampBase).values.switchThreshold

    @Test
    fun feedbackVotesMoveThresholdsOntoThePreset() {
        val rows = listOf(
            row(1, 100, "RAPID_APP_SWITCHING", feedback = "TOO_SOON"),
            row(2, 200, "RAPID_APP_SWITCHING", feedback = "TOO_SOON"),
            row(3, 300, "LONG_SESSION", kind = InterventionLog.KIND_LEARNING, feedback = "TOO_LATE"),
        )
        // Uses the preset baseline itself as the clamp base for ACTIVE movement.
        val result = LearningModel.compute(anchor, LearningModel.votesFrom(rows), clampBase = anchor)
        val updated = LearningModel.applyToPreset(preset, result.values, excludeDaily = false)
        // Two ACTIVE votes make one step up; one LEARNING vote is a full step down (15% of 10 -> 2).
        assertEquals(11, updated.switchThreshold)
        assertEquals(8, updated.sessionThresholdMinutes)
        // Comparing whole presets proves that no other field moved, including thresholds that got
        // no votes.
        assertEquals(preset.copy(switchThreshold = 11, sessionThresholdMinutes = 8), updated)
    }

    @Test
    fun votesFromMapsFeedbackDirectionPhaseWeightAndOrder() {
        val rows = listOf(
            row(3, 100, "RAPID_APP_SWITCHING", feedback = "TOO_LATE"),
            row(2, 100, "LONG_SESSION", kind = InterventionLog.KIND_LEARNING, feedback = "TOO_SOON").copy(
                outcome = InterventionLog.OUTCOME_RETURNED_FAST, returnedAfterMs = 60_000,
                intent = InterventionLog.INTENT_OPENED_AUTOMATICALLY),
            row(1, 200, "REOPEN_LOOP", feedback = "JUST_RIGHT", context = """{"phase":"LEARNING"}"""),
            row(4, 50, "ALLOW_LIST", feedback = "TOO_SOON"),
            row(5, 60, "COMBINED"),
            row(6, 70, "COMBINED", feedback = "MAYBE"),
            row(7, 300, "SCROLL_RATE", kind = InterventionLog.KIND_MISSED),
        )
        val got = LearningModel.votesFrom(rows).map { listOf(it.reason, it.direction, it.phase, it.weight, it.source) }
        // Output is sorted by start time, with the tie at 100 broken by row id (2 before 3). The
        // ALLOW_LIST row, the row without feedback and the unknown feedback word give no vote.
        // TOO_SOON maps to +1, TOO_LATE and a MISSED row map to -1, and JUST_RIGHT maps to 0.
        // Phase comes from the LEARNING kind or from the context JSON, and the LEARNING row with a
        // fast-return outcome is expected at weight 0.25.
        assertEquals(listOf(
            listOf("LONG_SESSION", 1, Phase.LEARNING, 0.25f, LearningModel.SOURCE_FEEDBACK),
            listOf("RAPID_APP_SWITCHING", -1, Phase.ACTIVE, 1f, LearningModel.SOURCE_FEEDBACK),
            listOf("REOPEN_LOOP", 0, Phase.LEARNING, 1f, LearningModel.SOURCE_FEEDBACK),
            listOf("SCROLL_RATE", -1, Phase.ACTIVE, 1f, LearningModel.SOURCE_MISSED),
        ), got)
    }

    /**
     * From 20, the five-down run totals 9 and reaches 11. In the JUST_RIGHT case, 20 - 1 - 1 - 1 =
     * 17, so the 0 vote moves nothing itself and only restarts the ramp.
     */
    @Test
    fun learningMomentumRampsAndResetsOnChangeOrConfirmation() {
        // Runs 1..5 step 1, 1, 2, 2, 3.
        assertEquals(11, switchAfter(votes("RAPID_APP_SWITCHING", Phase.LEARNING, -1, -1, -1, -1, -1)))
        // A change of direction restarts at 1x: 20 -1 -1 -2 +1.
        assertEquals(17, switchAfter(votes("RAPID_APP_SWITCHING", Phase.LEARNING, -1, -1, -1, 1)))
        // JUST_RIGHT restarts momentum: 1 + 1 + 1.
        assertEquals(17, switchAfter(votes("RAPID_APP_SWITCHING", Phase.LEARNING, -1, -1, 0, -1)))
        // A light LEARNING vote still moves a whole step.
        assertEquals(21, switchAfter(votes("RAPID_APP_SWITCHING", Phase.LEARNING, 1, weight = 0.25f)))
    }

    /**
     * In +1, -1, +1 the net is a single ACTIVE vote, which is half a step, so the threshold stays
     * at 20.
     */
    @Test
    fun activeVotesCarryAndAreSoftClampedToTheBase() {
        // Opposite ACTIVE votes cancel out.
        assertEquals(20, switchAfter(votes("RAPID_APP_SWITCHING", Phase.ACTIVE, 1, -1, 1)))
        // COMPULSION and SCROLL_RATE share one carry: two half votes make one step (80 + 12% -> 90).
        val shared = listOf(Vote(1, "COMPULSION", 1, 1f, Phase.ACTIVE), Vote(2, "SCROLL_RATE", 1, 1f, Phase.ACTIVE))
        // 80 raised by 12% is 89.6, asserted as 90.
        assertEquals(90, LearningModel.compute(anchor, shared).values.scrollHardTriggerEventsPerMin)
        // From base 10, six ACTIVE steps down stop at 0.5x = 5; LEARNING (1+1+2+2) is not clamped.
        val base = anchor.copy(switchThreshold = 10)
        // Twelve votes make six steps down, and the threshold stops at 5, half of the clamp base's
        // 10.
        assertEquals(5, switchAfter(votes("RAPID_APP_SWITCHING", Phase.ACTIVE, *IntArray(12) { -1 }), 10, base))
        // Four LEARNING downs total 6, so 10 becomes 4, below the 5 that bounds ACTIVE votes.
        assertEquals(4, switchAfter(votes("RAPID_APP_SWITCHING", Phase.LEARNING, -1, -1, -1, -1), 10, base))
    }

    @Test
    fun manualFlagsPullTowardTheObservedValue() {
        // Builds a single manual-flag vote down on switching, with an optional observed reading,
        // against the helper's start of 20.
        fun flag(phase: Phase, observed: Double?) =
            listOf(Vote(1, "RAPID_APP_SWITCHING", -1, 1f, phase, LearningModel.SOURCE_MANUAL_FLAG, observed))
        // LEARNING jumps straight to the observed 10. ACTIVE toward 10 covers half of the 10-point
        // gap, giving 15.
        assertEquals(10, switchAfter(flag(Phase.LEARNING, 10.0)))
        // ACTIVE goes halfway when that is past one step, else one step.
        assertEquals(15, switchAfter(flag(Phase.ACTIVE, 10.0)))
        // Toward 18 the ACTIVE result is 19, one below the start.
        assertEquals(19, switchAfter(flag(Phase.ACTIVE, 18.0)))
        // An observation at or above the threshold, or none, gives one step down.
        assertEquals(19, switchAfter(flag(Phase.LEARNING, 25.0)))
        assertEquals(19, switchAfter(flag(Phase.LEARNING, null)))
    }

    @Test
    fun manualFlagRowsVoteOncePerSnapshotTarget() {
        // A LEARNING snapshot with two readings whose first numbers, 6 and 4, turn out to be the
        // learned thresholds.
        val snap = SignalSnapshot(1_000L, "com.app", preset.id, preset.name, Phase.LEARNING, listOf(
            SignalSnapshot.Reading("RAPID_APP_SWITCHING", 6.0, 10.0, true, ""),
            SignalSnapshot.Reading("CROSS_APP_HOP", 4.0, 5.0, true, "apps"),
        ))
        val targets = snap.manualFlagTargets()
        // The row's own reason and observed value come from the first target, while the context
        // carries all targets as JSON.
        val flagged = row(1, 1_000L, targets.first().reason, InterventionLog.KIND_MANUAL_FLAG, context = snap.toJson(targets))
            .copy(observedValue = targets.first().observed)
        val learned = LearningModel.compute(anchor, LearningModel.votesFrom(listOf(flagged))).values
        assertEquals(6, learned.switchThreshold)
        // Both targets vote: switching moves from 10 to 6 and hop moves from 5 to 4, each landing
        // on its observed value because the phase is LEARNING.
        assertEquals(4, learned.hopDistinctApps)

        // Without targets the row's own reason votes; no observed value means one step (no phase: ACTIVE).
        val bare = LearningModel.votesFrom(listOf(row(2, 2_000L, "REOPEN_LOOP", InterventionLog.KIND_MANUAL_FLAG)))
        // The expected vote's first field is 2_000, the row's start time, not its id 2.
        assertEquals(listOf(Vote(2_000L, "REOPEN_LOOP", -1, 1f, Phase.ACTIVE, LearningModel.SOURCE_MANUAL_FLAG, null)), bare)

        // A target's observed value that is no positive number counts as none: one step.
        val unusable = row(3, 3_000L, "COMBINED", InterventionLog.KIND_MANUAL_FLAG,
            context = """{"targets":[{"reason":"COMBINED","observed":"n/a"},{"reason":"RAPID_APP_SWITCHING","observed":0}]}""")
        val oneStep = listOf("COMBINED", "RAPID_APP_SWITCHING").map { Vote(3_000L, it, -1, 1f, Phase.ACTIVE, LearningModel.SOURCE_MANUAL_FLAG) }
        // The string and the zero observation both reduce to plain one-step votes, so the learned
        // values must equal those of the hand-built list.
        assertEquals(LearningModel.compute(anchor, oneStep).values, LearningModel.compute(anchor, LearningModel.votesFrom(listOf(unusable))).values)
    }

    @Test
    fun excludeDailyLeavesTheDailyLimitToThePreset() {
        // One LEARNING step down on the daily limit moves 120 minutes to 105.
        val daily = listOf(Vote(1, "DAILY_SCREEN_ON_LIMIT", -1, 1f, Phase.LEARNING))
        assertEquals(105, LearningModel.compute(anchor, daily).values.maxScreenOnMinutesDaily)
        val skipped = LearningModel.compute(anchor, daily, excludeDaily = true)
        assertEquals(120, skipped.values.maxScreenOnMinutesDaily)
        val learned = anchor.copy(maxScreenOnMinutesDaily = 45)
        // With excludeDaily the preset's 120 wins over the learned 45; without it the 45 is copied
        // onto the preset.
        assertEquals(120, LearningModel.applyToPreset(preset, learned, excludeDaily = true).maxScreenOnMinutesDaily)
        assertEquals(45, LearningModel.applyToPreset(preset, learned, excludeDaily = false).maxScreenOnMinutesDaily)
        // A disabled (0) daily limit is never enabled by a vote.
        assertEquals(0, LearningModel.compute(anchor.copy(maxScreenOnMinutesDaily = 0), daily).values.maxScreenOnMinutesDaily)
    }
}
