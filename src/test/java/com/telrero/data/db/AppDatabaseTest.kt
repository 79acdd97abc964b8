/*
 * Opens the Room database under Robolectric and checks its schema version. It also checks a
 * migration from a hand-built version 1 file. The rest covers the queries of the preset, daily
 * stats, intervention log, calibration feedback and block task DAOs. Each test gets its database
 * from freshDatabase and works only on rows it inserts itself.
 */
package com.telrero.data.db

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.telrero.data.ConfigDefaults
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val preset = ConfigDefaults.QUICK_BALANCED.copy(id = "p1", name = "Evening")

    @Test
    fun freshDatabaseOpensAtVersion18() = runBlocking {
        val db = freshDatabase(context)
        // The version is read from SQLite itself through the open helper.
        assertEquals(18, db.openHelper.writableDatabase.version)
        assertTrue(db.presetDao().getAllOnce().isEmpty())
    }

    @Test
    fun versionOneFileMigratesTo18AndPassesValidation() = runBlocking {
        // The database is closed and telrero.db deleted so the next open finds the hand-built file
        // below. The test relies on freshDatabase opening that name.
        freshDatabase(context).close()
        context.deleteDatabase("telrero.db")
        // Version 1 held only the daily stats.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("telrero.db"), null).use { v1 ->
            v1.execSQL("CREATE TABLE daily_stats (date TEXT NOT NULL PRIMARY KEY, lockCount INTEGER NOT NULL, switchCount INTEGER NOT NULL, screenOnMinutes INTEGER NOT NULL, topAppsJson TEXT NOT NULL)")
            v1.execSQL("INSERT INTO daily_stats VALUES ('2026-01-02', 3, 9, 44, '{}')")
            // Version 1 makes the next open run the migrations from 1 up to 18.
            v1.version = 1
        }
        val db = freshDatabase(context)
        // The row from the version 1 table survives the migration.
        assertEquals(DailyStats("2026-01-02", 3, 9, 44), db.dailyStatsDao().getByDate("2026-01-02"))
        assertEquals(18, db.openHelper.writableDatabase.version)
        // Writing a preset and a block task shows the tables added later exist and match the DAOs.
        db.presetDao().upsert(preset)
        assertEquals(preset, db.presetDao().getById("p1"))
        db.blockTaskDao().upsert(BlockTask(title = "Stretch"))
        assertEquals(1, db.blockTaskDao().getOpen().size)
    }

    @Test
    fun presets() = runBlocking {
        val dao = freshDatabase(context).presetDao()
        val other = preset.copy(id = "p2", name = "Work", mode = com.telrero.data.AppMode.FOCUS)
        dao.upsert(preset)
        dao.upsert(other)
        assertEquals(setOf(preset, other), dao.getAllPresets().first().toSet())
        assertEquals(other, dao.getById("p2"))
        assertNull(dao.getById("none"))

        dao.setEnabled("p1", false)
        // setEnabled changes only the named preset.
        assertFalse(dao.getById("p1")!!.isEnabled)
        assertTrue(dao.getById("p2")!!.isEnabled)

        dao.upsert(other.copy(isDefault = true))
        // Re-upserting p2 with isDefault replaces its row. clearDefaultFlag then leaves no
        // default.
        assertEquals("p2", dao.getDefaultPreset()?.id)
        dao.clearDefaultFlag()
        assertNull(dao.getDefaultPreset())

        dao.delete(other)
        assertEquals(listOf("p1"), dao.getAllOnce().map { it.id })
    }

    @Test
    fun dailyStats() = runBlocking {
        val dao = freshDatabase(context).dailyStatsDao()
        // Days 1 to 9 give single-digit, zero-padded dates, so they sort correctly as text.
        for (day in 1..9) dao.upsert(DailyStats("2026-03-0$day", screenOnMinutes = day))
        // Upserting an existing date replaces its row, giving 90.
        dao.upsert(DailyStats("2026-03-09", screenOnMinutes = 90))
        assertEquals(90, dao.getByDate("2026-03-09")?.screenOnMinutes)
        // The flow returns the newest seven days, the 9th down to the 3rd. The once variant takes
        // its limit as an argument.
        assertEquals((9 downTo 3).map { "2026-03-0$it" }, dao.getRecentDays().first().map { it.date })
        assertEquals(listOf("2026-03-09", "2026-03-08"), dao.getRecentDaysOnce(2).map { it.date })

        dao.incrementLockCount("2026-03-09")
        dao.incrementLockCount("2026-04-01")
        // The row for the 9th had no locks, so one increment makes 1.
        assertEquals(1, dao.getByDate("2026-03-09")?.lockCount)
        // Incrementing never creates a row.
        assertNull(dao.getByDate("2026-04-01"))

        // Removes the 1st to the 4th, leaving the 5th to the 9th: five rows.
        dao.deleteOlderThan("2026-03-05")
        assertNull(dao.getByDate("2026-03-04"))
        assertEquals(5, dao.getRecentDaysOnce(30).size)
    }

    @Test
    fun interventionLogAndLearningVotes() = runBlocking {
        val dao = freshDatabase(context).interventionLogDao()
        fun log(at: Long, kind: String, feedback: String? = null) =
            InterventionLog(startedAtMs = at, presetId = "p1", reason = "REOPEN_LOOP", kind = kind, feedback = feedback)
        // insert returns the new row id, used below for the updates and the duplicate insert.
        val blockId = dao.insert(log(1_000, InterventionLog.KIND_BLOCK))
        dao.insert(log(2_000, InterventionLog.KIND_MISSED))
        dao.insert(log(3_000, InterventionLog.KIND_MANUAL_FLAG))
        dao.insert(log(4_000, InterventionLog.KIND_LEARNING))
        dao.insert(log(5_000, InterventionLog.KIND_LEARNING, feedback = "USEFUL"))
        // Two rows now start at 5,000, and the lookup returns the block inserted last.
        val again = dao.insert(log(5_000, InterventionLog.KIND_BLOCK))
        assertEquals(again, dao.getByStartedAt(5_000)?.id)

        // An existing id is not replaced.
        try {
            dao.insert(log(9_000, InterventionLog.KIND_BLOCK).copy(id = blockId))
            fail()
        } catch (_: SQLiteConstraintException) {
        }

        dao.updateOutcome(blockId, InterventionLog.OUTCOME_RETURNED_FAST, 30_000L, 61_000L)
        dao.updateFeedbackAndIntent(blockId, "ANNOYING", null, 0.5f)
        val updated = dao.getById(blockId)!!
        // The null intent and the weight of 0.5 are stored next to the outcome and times.
        assertEquals(listOf("RETURNED_FAST", 30_000L, 61_000L, "ANNOYING", null, 0.5f),
            listOf(updated.outcome, updated.returnedAfterMs, updated.endedAtMs, updated.feedback, updated.intent, updated.feedbackWeight))

        // Votes: feedback of any kind, plus MISSED and MANUAL_FLAG rows; the bound is exclusive.
        assertEquals(listOf(2_000L, 3_000L, 5_000L), dao.getLearningVotes("p1", 1_000).map { it.startedAtMs })
        // With bound 1,000 above, the block at 1,000 sits on the bound and is left out. MISSED at
        // 2,000 and MANUAL_FLAG at 3,000 count. The LEARNING row at 4,000 has no feedback and is
        // left out. At 5,000 only the row with feedback counts. With bound 0, the block at 1,000
        // counts too, because it got ANNOYING feedback above.
        assertEquals(listOf(1_000L, 2_000L, 3_000L, 5_000L), dao.getLearningVotes("p1", 0).map { it.startedAtMs })
        assertTrue(dao.getLearningVotes("p2", 0).isEmpty())
    }

    @Test
    fun calibrationFeedbackCounts() = runBlocking {
        val dao = freshDatabase(context).calibrationFeedbackDao()
        dao.insert(CalibrationFeedback(triggerReason = "REOPEN_LOOP", feedback = "GOOD", presetId = "p1", calibrationStartedAtMs = 10))
        dao.insert(CalibrationFeedback(triggerReason = "REOPEN_LOOP", feedback = "BAD", presetId = "p1", calibrationStartedAtMs = 10))
        dao.insert(CalibrationFeedback(triggerReason = "REOPEN_LOOP", feedback = "GOOD", presetId = "p2", calibrationStartedAtMs = 20))
        dao.insert(CalibrationFeedback(triggerReason = "REOPEN_LOOP", feedback = "GOOD", presetId = "p1", source = "NORMAL", timestamp = 7))
        dao.insert(CalibrationFeedback(triggerReason = "SCROLL_RATE", feedback = "GOOD", presetId = "p1", source = "NORMAL", timestamp = 8))

        // All four REOPEN_LOOP rows count, whatever their source, and three of them are GOOD.
        assertEquals(4, dao.countByReason("REOPEN_LOOP"))
        assertEquals(3, dao.countByReasonAndFeedback("REOPEN_LOOP", "GOOD"))
        // Only the first row matches. The other p1 GOOD REOPEN_LOOP row was inserted with source
        // NORMAL and no calibration start.
        assertEquals(1, dao.countCalibrationFeedback("p1", "REOPEN_LOOP", "GOOD", 10))
        // p2's row started at 20, so only p1 is listed for start 10.
        assertEquals(listOf("p1"), dao.getCalibrationPresetIds(10))
        // Only the NORMAL row for p1 and REOPEN_LOOP matches, well under the limit of 5.
        assertEquals(listOf(7L), dao.getRecentNormalFeedback("p1", "REOPEN_LOOP", 5).map { it.timestamp })
        // Newest first: the three calibration rows carry the current time.
        assertEquals(listOf(8L, 7L), dao.getAll().first().takeLast(2).map { it.timestamp })
        assertEquals(8L, dao.getLatestForReason("SCROLL_RATE")?.timestamp)
    }

    @Test
    fun blockTasks() = runBlocking {
        val dao = freshDatabase(context).blockTaskDao()
        // upsert returns the row id, so the next upsert with id = read rewrites that task.
        val walk = dao.upsert(BlockTask(title = "Walk", createdAtMs = 1))
        val read = dao.upsert(BlockTask(title = "Read", createdAtMs = 2))
        dao.upsert(BlockTask(id = read, title = "Read a chapter", createdAtMs = 2))
        // The later-created task is listed first.
        assertEquals(listOf("Read a chapter", "Walk"), dao.getOpen().map { it.title })

        // Setting completedAtMs closes the task, so the open flow lists only read.
        dao.upsert(dao.getById(walk)!!.copy(completedAtMs = 5_000))
        assertEquals(listOf(read), dao.observeOpen().first().map { it.id })
        assertEquals(5_000L, dao.getById(walk)?.completedAtMs)

        // Only completed tasks older than the cutoff go; open ones stay.
        dao.deleteCompletedOlderThan(6_000)
        // walk was completed at 5,000, before the 6,000 cutoff, so it is gone.
        assertNull(dao.getById(walk))
        assertEquals(listOf(read), dao.getOpen().map { it.id })
    }
}
