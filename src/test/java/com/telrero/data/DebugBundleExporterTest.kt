/*
 * Builds a small state and exports the debug bundle. The state holds one preset, one intervention
 * row whose context is not JSON, a stored goal and one diagnostics line. The bundle is then opened
 * as a zip. The log entry comes first and state.json last, and the state holds presets, typed
 * preferences and interventions.
 */
package com.telrero.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.telrero.data.db.InterventionLog
import com.telrero.data.db.freshDatabase
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugBundleExporterTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun bundleHoldsTheLogAndAStateSnapshot() = runBlocking {
        val db = freshDatabase(context)
        db.presetDao().upsert(ConfigDefaults.QUICK_RELAXED.copy(id = "p1"))
        db.interventionLogDao().insert(InterventionLog(startedAtMs = 5, reason = "REOPEN_LOOP", kind = "BLOCK", contextJson = "not json"))
        AppPreferences(context).setAdaptiveGoalMinutes(80)
        DiagnosticsLogger(context).log("before export")

        // export returns the bundle file, which ZipFile opens directly.
        val bundle = DebugBundleExporter.export(context)
        ZipFile(bundle).use { zip ->
            val entries = zip.entries().toList().map { it.name }
            assertEquals("state.json", entries.last())
            val log = zip.getInputStream(zip.getEntry(entries.first())).reader().readText()
            // The exporter's own start line is in the log, so it logs before the log is copied
            // into the zip.
            assertTrue(log.contains("before export") && log.contains("DEBUG_BUNDLE export started"))
            val state = JSONObject(zip.getInputStream(zip.getEntry("state.json")).reader().readText())
            assertEquals("p1", state.getJSONArray("presets").getJSONObject(0).getString("id"))
            assertEquals(80, state.getJSONObject("preferences").getJSONObject("adaptive_goal_minutes").getInt("value"))
            val logged = state.getJSONArray("interventions").getJSONObject(0)
            // A context that does not parse as JSON is kept as plain text under "raw".
            assertEquals("not json", logged.getJSONObject("context").getString("raw"))
        }
    }
}
