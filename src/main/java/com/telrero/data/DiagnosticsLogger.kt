/*
 * Appends timestamped lines to a log file under the app's private files directory, and once that
 * file grows past a size limit it rotates it into a single older file. Plain, verbose-gated and
 * structured decision entries all pass through log, which holds a lock kept in the companion
 * object and so shared by every instance. The reader methods re-read the tail of the current file
 * only: they count marker substrings into a DiagnosticReport, flag anomalies, and assemble a
 * plain-text bug report from both. That report text and the current log file are handed to other
 * apps through send intents, the file via a FileProvider content URI.
 */
package com.telrero.data

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.telrero.BuildConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DiagnosticsLogger(private val context: Context) {

    /**
     * Companion state is shared by all DiagnosticsLogger instances, so the counter and lock apply
     * to writes from any instance in the process.
     */
    companion object {
        const val LOG_FILE_NAME = "telrero-diagnostics.log"
        const val ROTATED_FILE_NAME = "telrero-diagnostics.1.log"
        // Size past which the current log is moved to the rotated file.
        private const val MAX_LOG_BYTES = 4L * 1024 * 1024
        /**
         * The size is checked only on every 200th write, so the file can pass MAX_LOG_BYTES by up
         * to 199 lines before it rotates.
         */
        private const val ROTATION_CHECK_EVERY = 200

        // Cheap rotation-check cadence: checking file size on EVERY line
        // would mean a file.length() syscall per log call. Amortised to
        // once per ROTATION_CHECK_EVERY writes instead.
        @Volatile private var writesSinceCheck = 0
        /**
         * Guards the append, the counter and the rotation together, so no other writer in this
         * process can append between the size check and the rename.
         */
        private val writeLock = Any()

        /**
         * Verbose mode gate for high-volume lines written via [verbose].
         * Defaults to BuildConfig.DEBUG and can be changed at runtime.
         */
        @Volatile
        var verbose: Boolean = BuildConfig.DEBUG
    }

    /**
     * Recomputed on every access, recreating the directory if it is missing, so writes keep
     * working after the directory is deleted.
     */
    private val logDir: File get() = File(context.filesDir, "logs").also { if (!it.exists()) it.mkdirs() }
    private val logFile: File get() = File(logDir, LOG_FILE_NAME)

    val currentLogFile: File get() = logFile

    /**
     * The rotated (older) half of the log, if rotation has happened.
     */
    val rotatedLogFile: File get() = File(logDir, ROTATED_FILE_NAME)

    /**
     * The timestamp is taken before the lock is acquired, so lines from concurrent callers can
     * land in the file slightly out of timestamp order.
     */
    fun log(message: String) {
        try {
            // A new formatter is built per call because SimpleDateFormat is not thread-safe.
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            val line = "[$ts] $message\n"
            synchronized(writeLock) {
                // appendText creates the file if absent, so the first write after a rotation
                // starts a fresh current log.
                logFile.appendText(line)
                writesSinceCheck++
                if (writesSinceCheck >= ROTATION_CHECK_EVERY) {
                    // The counter resets whether or not rotation happens, so checks fall on the
                    // 200th, 400th, ... write overall.
                    writesSinceCheck = 0
                    if (logFile.length() > MAX_LOG_BYTES) {
                        // Only one older file is kept: any previous rotated file is deleted first.
                        // The result of renameTo is ignored, and if it fails the current file
                        // keeps growing until the next check.
                        rotatedLogFile.takeIf { it.exists() }?.delete()
                        logFile.renameTo(rotatedLogFile)
                    }
                }
            }
        } catch (_: Exception) { /* best-effort -- never crash the app over logging */ }
    }

    /**
     * Logs [message] ONLY if [verbose] is on. Use for high-volume lines
     * that would otherwise drown the log in normal use.
     */
    fun verbose(message: String) {
        // The "V " prefix keeps verbose lines distinguishable from ordinary ones in the same file.
        if (verbose) log("V $message")
    }

    /**
     * Logs a structured trigger-decision record. Always on (never
     * verbose-gated).
     *
     * The output format is built for triage-by-grep: a single greppable
     * "DECISION" token followed by `key=value` pairs, so `grep
     * 'DECISION BLOCKED'` or `grep 'app=youtube'` answer real questions
     * without manual parsing.
     */
    fun decision(event: String, fields: Map<String, Any?>) {
        // Example: event "BLOCKED" with fields app=youtube, reason="daily limit", x=null yields
        // DECISION BLOCKED app=youtube reason="daily limit"; null fields are dropped, and pairs
        // follow the map's iteration order.
        val sb = StringBuilder("DECISION ").append(event)
        for ((k, v) in fields) {
            if (v == null) continue
            val value = v.toString()
            sb.append(' ').append(k).append('=')
            // Quote if the value is empty or contains a space or '=' (would break
            // the key=value scanner); otherwise leave bare so short tokens like
            // app=youtube stay easy to grep.
            if (value.isEmpty() || value.any { it == ' ' || it == '=' }) {
                // Inner double quotes become single quotes so the closing quote stays unambiguous;
                // an empty value is written as "".
                sb.append('"').append(value.replace('"', '\'')).append('"')
            } else {
                sb.append(value)
            }
        }
        log(sb.toString())
    }

    fun clear() {
        // Only the current file is truncated; the rotated file stays as it is.
        if (logFile.exists()) logFile.writeText("")
    }

    fun diagnose(lineCount: Int = 200): DiagnosticReport {
        val deviceInfo = getDeviceInfo()
        // A missing log still yields a report with zero counts plus the device line.
        if (!logFile.exists()) return DiagnosticReport(false, 0, false, emptyList(), 0, 0, 0, deviceInfo)
        // The whole current file is read into memory and then trimmed, and lines in the rotated
        // file are never considered.
        val lines = logFile.useLines { it.toList() }.takeLast(lineCount)

        val noneSkipCount = lines.count { it.contains("SKIP current-app-none") }
        val detectionUnreliable = noneSkipCount >= 5

        val noisyPatterns = listOf("honeyboard", "intentresolver", "biometrics", "notilus")
        // Only lines whose message begins with "cycle " or "TRIGGER " right after the timestamp
        // bracket are scanned for noisy apps.
        val triggerLines = lines.filter { it.contains("] cycle ") || it.contains("] TRIGGER ") }
        val noisyLines = triggerLines.filter { noisyPatterns.any { p -> it.contains(p) } }
        val noisyAppExamples = noisyLines
            .mapNotNull { Regex("app=([\\w.]+)").find(it)?.groupValues?.get(1) }
            .distinct()
        val noisyAppsDetected = noisyAppExamples.isNotEmpty()

        val triggerCount = lines.count { it.contains("] TRIGGER ") }
        val overlayShownCount = lines.count { it.contains("OVERLAY_SHOWN") }
        // A line counts once even if it contains several of these markers.
        val overlayFailedCount = lines.count { it.contains("OVERLAY_SHOW_FAILED") || it.contains("OVERLAY_BLOCKED") || it.contains("OVERLAY_ABORT") }

        return DiagnosticReport(
            detectionUnreliable = detectionUnreliable,
            noneSkipCount = noneSkipCount,
            noisyAppsDetected = noisyAppsDetected,
            noisyAppExamples = noisyAppExamples,
            triggerCount = triggerCount,
            overlayShownCount = overlayShownCount,
            overlayFailedCount = overlayFailedCount,
            deviceInfo = deviceInfo
        )
    }

    data class DiagnosticReport(
        val detectionUnreliable: Boolean,
        val noneSkipCount: Int,
        val noisyAppsDetected: Boolean,
        val noisyAppExamples: List<String>,
        val triggerCount: Int,
        val overlayShownCount: Int,
        val overlayFailedCount: Int,
        val deviceInfo: String
    )

    fun getDeviceInfo(): String = buildString {
        append("${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
        append(" | Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        append(" | overlay=${Settings.canDrawOverlays(context)}")
    }

    fun detectAnomalies(lineCount: Int = 500): List<String> {
        if (!logFile.exists()) return emptyList()
        val lines = logFile.useLines { it.toList() }.takeLast(lineCount)
        val anomalies = mutableListOf<String>()

        // This totals every tracked line equal to the one before it across the whole window, not
        // the longest run, so two separate repeated pairs add up to 2.
        var consecutiveDups = 0
        var prevLine = ""
        for (line in lines) {
            // Strips the leading bracketed timestamp up to the first closing bracket, so identical
            // messages compare equal.
            val stripped = line.replace(Regex("^\\[.*?\\]\\s*"), "")
            if (stripped == prevLine && (stripped.startsWith("TRIGGER ") || stripped.startsWith("cycle ") || stripped.startsWith("OVERLAY_LAUNCHED"))) consecutiveDups++
            prevLine = stripped
        }
        if (consecutiveDups >= 3) anomalies.add("Duplicate monitor loop detected ($consecutiveDups repeated events). Update recommended.")

        val crashCount = lines.count { it.contains("] CRASH ") }
        if (crashCount > 0) anomalies.add("$crashCount app crash(es) logged.")

        val overlayFailures = lines.count { it.contains("OVERLAY_BLOCKED") || it.contains("OVERLAY_ERROR") || it.contains("TRIGGER_FAILED") }
        if (overlayFailures >= 2) anomalies.add("$overlayFailures overlay/trigger failure(s). Check overlay permission.")

        val timestampRegex = Regex("^\\[(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})")
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val eventLines = lines.filter { it.contains("] WATCH ") || it.contains("] cycle ") || it.contains("] TRIGGER ") }
        if (eventLines.size >= 2) {
            var prevTs = 0L
            var maxGapMs = 0L
            for (el in eventLines) {
                val m = timestampRegex.find(el) ?: continue
                // A failed parse yields 0, and the following line's gap is then skipped because
                // prevTs is 0.
                val ts = try { sdf.parse(m.groupValues[1])?.time ?: 0L } catch (_: Exception) { 0L }
                // Only forward gaps count; the regex drops milliseconds, so gaps are measured in
                // whole seconds.
                if (prevTs > 0 && ts > prevTs) { val gap = ts - prevTs; if (gap > maxGapMs) maxGapMs = gap }
                prevTs = ts
            }
            // Integer division truncates: a 2h59m gap gives 2 and is not reported, while exactly
            // 3h reports 3h.
            val maxGapHours = maxGapMs / 3600000
            if (maxGapHours >= 3) anomalies.add("Monitoring gap of ${maxGapHours}h detected. The service may have been killed.")
        }

        val cycleErrors = lines.count { it.contains("] CYCLE_ERROR ") }
        if (cycleErrors >= 3) anomalies.add("$cycleErrors monitoring cycle error(s). Possible code bug.")
        return anomalies
    }

    fun generateBugReport(): String = buildString {
        appendLine("=== Pause.ai Bug Report ===")
        appendLine("Generated: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
        appendLine()
        appendLine("--- Device ---")
        appendLine(getDeviceInfo())
        appendLine()
        // diagnose and detectAnomalies each re-read the file, so writes in between can make the
        // sections cover slightly different lines.
        val report = diagnose(300)
        appendLine("--- Diagnostics ---")
        appendLine("Detection unreliable: ${report.detectionUnreliable} (none-skips: ${report.noneSkipCount})")
        appendLine("Noisy apps detected: ${report.noisyAppsDetected} ${report.noisyAppExamples}")
        appendLine("Triggers: ${report.triggerCount} | Overlays shown: ${report.overlayShownCount} | Overlay failures: ${report.overlayFailedCount}")
        appendLine()
        val anomalies = detectAnomalies(500)
        if (anomalies.isNotEmpty()) { appendLine("--- Detected Issues ---"); anomalies.forEach { appendLine("\u2022 $it") }; appendLine() }
        appendLine("--- Recent Log (last 300 lines) ---")
        appendLine(readLastLines(300))
    }

    fun readLastLines(count: Int = 300): String {
        if (!logFile.exists()) return ""
        // Lines are joined without a trailing newline; the appendLine in generateBugReport
        // supplies the final one.
        return logFile.useLines { it.toList() }.takeLast(count).joinToString("\n")
    }

    fun shareIntent(): Intent? {
        // Returns null when there is nothing to share, for example right after clear.
        if (!logFile.exists() || logFile.length() == 0L) return null
        // The authority must match a FileProvider declared with that name whose paths cover the
        // logs directory.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", logFile)
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Pause.ai diagnostics")
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI for the duration of its
            // task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    fun emailIntent(): Intent {
        val body = generateBugReport().ifEmpty { "(no log data)" }
        return Intent(Intent.ACTION_SEND).apply {
            type = "message/rfc822"
            putExtra(Intent.EXTRA_EMAIL, arrayOf("bugreports@mail.example"))
            putExtra(Intent.EXTRA_SUBJECT, "Pause.ai Bug Report \u2013 ${getDeviceInfo()}")
            putExtra(Intent.EXTRA_TEXT, body)
        }
    }
}
