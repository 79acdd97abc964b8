/*
 * Exercises DiagnosticsLogger on its real files. It checks the format of plain and decision lines,
 * rotation by size, and the static verbose switch.
 */
package com.telrero.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticsLoggerTest {

    private val logger = DiagnosticsLogger(ApplicationProvider.getApplicationContext<Context>())

    @Test
    fun linesAreWrittenRotatedAndReadBack() {
        // Clearing first keeps lines from earlier tests out of readLastLines.
        logger.clear()
        logger.log("TRIGGER app=com.example.video")
        logger.decision("BLOCKED", mapOf("app" to "com.example.video", "note" to "say \"a b\"", "skip" to null))
        val lines = logger.readLastLines(2).lines()
        assertTrue(lines[0].endsWith("] TRIGGER app=com.example.video"))
        // Values with spaces are quoted, inner quotes become single quotes, nulls are left out.
        assertTrue(lines[1].endsWith("] DECISION BLOCKED app=com.example.video note=\"say 'a b'\""))

        // Past 4 MiB the log moves to the rotated file and a new one starts.
        // The size is checked every 200 lines.
        logger.rotatedLogFile.delete()
        // 4 MiB is 4,194,304 bytes. At 25,000 characters a line, at least 168 lines must be
        // written before the log is that large, which the check on written confirms.
        val big = "x".repeat(25_000)
        var written = 0
        // The rotated file was deleted above, so its reappearance marks the rotation. The cap of
        // 400 lines spans two size checks.
        while (!logger.rotatedLogFile.exists() && written < 400) { logger.log(big); written++ }
        assertTrue(written >= 168)
        assertTrue(logger.rotatedLogFile.length() > 4L * 1024 * 1024)
        logger.log("after rotation")
        // Only the line written after rotation is in the new log.
        assertEquals(1, logger.readLastLines(10).lines().size)
        assertTrue(logger.readLastLines(1).endsWith("after rotation"))
    }

    @Test
    fun verboseLinesFollowTheVerboseSwitch() {
        logger.clear()
        // The switch sits on the class, not on the instance, so it governs every logger.
        DiagnosticsLogger.verbose = false
        logger.verbose("hidden")
        DiagnosticsLogger.verbose = true
        logger.verbose("shown")
        val text = logger.readLastLines()
        assertFalse(text.contains("hidden"))
        assertTrue(text.contains("] V shown"))
    }
}
