/*
 * Collects diagnostic state and log files into a single zip in the app's private logs directory,
 * then wraps that zip for sharing. export first builds one JSON object from preference reads and
 * database queries before it touches the filesystem. It then removes earlier bundles and writes
 * the log files, followed by state.json, into a new archive. shareIntent takes the File that
 * export returns and exposes it through a FileProvider content URI in a send intent, so callers
 * run export first and pass its result on.
 */
package com.telrero.data

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import com.telrero.BuildConfig
import com.telrero.data.db.AppDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Builds a shareable diagnostic bundle.
 * Contains the current and rotated plain-text logs plus a JSON snapshot of app state
 * (preferences, presets, escalation, recent interventions).
 */
object DebugBundleExporter {

    suspend fun export(context: Context): File {
        val app = context.applicationContext
        val logger = DiagnosticsLogger(app)
        val prefs = AppPreferences(app)
        val db = AppDatabase.getInstance(app)

        logger.log("DEBUG_BUNDLE export started")

        val state = JSONObject()
        // This is a readable export time in the device's local zone; the filename stamp below is
        // formatted from its own separate Date.
        val nowFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        state.put("exportedAt", nowFmt)
        state.put("appVersion", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) ${BuildConfig.BUILD_TYPE}")
        state.put("device", "${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE} SDK ${Build.VERSION.SDK_INT}")
        state.put("activePresetId", prefs.getActivePresetIdSync())
        state.put("activePresetName", prefs.getActivePresetNameSync())
        state.put("calibrationEnabled", prefs.calibrationEnabledSync)
        state.put("calibrationStartMs", prefs.calibrationStartMsSync)
        state.put("strictAppliedForStartMs", prefs.strictAppliedForStartSync)
        prefs.getEscalationStateSync().let { e ->
            state.put("escalation", JSONObject().apply {
                put("level", e.level)
                put("lastBlockStartMs", e.lastBlockStartMs)
                put("lastBlockEndMs", e.lastBlockEndMs)
            })
        }
        state.put("preferences", prefs.exportPreferencesSnapshot())
        state.put("presets", JSONArray(db.presetDao().getAllOnce().map { SettingsBackupManager.presetToJson(it) }))
        // At most 500 rows are requested. Some keys differ from the entity fields, for example
        // packageName becomes app and cooldownSeconds becomes durationSeconds.
        state.put("interventions", JSONArray(db.interventionLogDao().getRecent(500).map { e ->
            JSONObject().apply {
                put("id", e.id)
                put("startedAtMs", e.startedAtMs)
                put("endedAtMs", e.endedAtMs)
                put("presetId", e.presetId)
                put("reason", e.reason)
                put("kind", e.kind)
                put("app", e.packageName)
                put("observed", e.observedValue)
                put("threshold", e.thresholdValue)
                put("durationSeconds", e.cooldownSeconds)
                put("feedback", e.feedback)
                put("weight", e.feedbackWeight)
                put("intent", e.intent)
                put("outcome", e.outcome)
                put("returnedAfterMs", e.returnedAfterMs)
                // Unparseable context JSON is kept verbatim under "raw".
                e.contextJson?.let { raw -> put("context", runCatching { JSONObject(raw) }.getOrElse { JSONObject().put("raw", raw) }) }
            }
        }))

        val dir = File(app.filesDir, "logs").apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        // The name uses the same prefix and suffix as the deletion filter below, but the file does
        // not exist until the zip is opened, so the cleanup cannot remove it.
        val out = File(dir, "pause-ai-debug-$stamp.zip")
        // Delete previously exported bundles.
        dir.listFiles { f -> f.name.startsWith("pause-ai-debug-") && f.name.endsWith(".zip") }
            ?.forEach { it.delete() }

        ZipOutputStream(FileOutputStream(out).buffered()).use { zip ->
            for (file in listOf(logger.rotatedLogFile, logger.currentLogFile)) {
                if (file.exists()) {
                    zip.putNextEntry(ZipEntry(file.name))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            zip.putNextEntry(ZipEntry("state.json"))
            // The JSON is indented by two spaces, and Kotlin's toByteArray encodes it as UTF-8.
            zip.write(state.toString(2).toByteArray())
            zip.closeEntry()
        }
        return out
    }

    fun shareIntent(context: Context, file: File): Intent {
        // getUriForFile throws IllegalArgumentException unless a provider with this authority
        // declares paths that cover filesDir/logs.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        return Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_SUBJECT, "Pause.ai debug bundle ${file.name}")
            putExtra(Intent.EXTRA_STREAM, uri)
            // This lets the chosen receiver read the content URI for the life of its task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
