/*
 * Renders a scrolling statistics page from recent daily stats rows, three adaptive-limit
 * preference flows and a diagnostics report, and offers a dialog that hands the diagnostic log to
 * an email app. The DAO flow is collected into recentStats, and every section is derived from that
 * list on each recomposition: today's counters, two bar charts and a merged top-apps ranking. The
 * report is computed once off the main thread and, if detection looks unreliable, adds a warning
 * banner. Two buttons set showSendDialog to open SendLogsDialog. That dialog shares its sending
 * and sent MutableState objects with sendLogs and SendLogsLabel, and sendLogs writes them back on
 * the main thread.
 */
package com.telrero.ui.screens

import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.RowScope
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.db.AppDatabase
import com.telrero.data.db.DailyStats
import com.telrero.ui.theme.Amber500
import com.telrero.ui.theme.DeepSpace
import com.telrero.ui.theme.Forest500
import com.telrero.ui.theme.NeonAmber
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONObject

/**
 * Stateless entry point. It owns the screen's local state and draws everything inside one Box with
 * a vertically scrolling Column, so sections appear in the order they are written below.
 */
@Composable
fun StatsScreen() {
    val context = LocalContext.current
    // remember keeps one database handle, logger and preferences object across recompositions
    // instead of building new ones every frame.
    val db = remember { AppDatabase.getInstance(context) }
    val logger = remember { DiagnosticsLogger(context) }
    val prefs = remember { AppPreferences(context) }
    val scope = rememberCoroutineScope()
    // The initial values are shown until each preference flow emits. With false and 0 the adaptive
    // line stays hidden on the first frames.
    val adaptiveEnabled by prefs.adaptiveEnabled.collectAsState(initial = false)
    val adaptiveGoal by prefs.adaptiveGoalMinutes.collectAsState(initial = 0)
    val adaptiveLimit by prefs.adaptiveCurrentLimit.collectAsState(initial = 0)

    var recentStats by remember { mutableStateOf<List<DailyStats>>(emptyList()) }
    var showSendDialog by remember { mutableStateOf(false) }
    var diagReport by remember { mutableStateOf<DiagnosticsLogger.DiagnosticReport?>(null) }

    // collectLatest updates recentStats on every DAO emission for the last 7 days. Because the key
    // is Unit, the collection starts once and lasts as long as the screen stays in composition.
    LaunchedEffect(Unit) {
        db.dailyStatsDao().getRecentDays(7).collectLatest { recentStats = it }
    }
    // diagnose() runs on Dispatchers.IO in the remembered scope. The assignment to diagReport
    // later recomposes the screen, which shows the warning banner if needed.
    LaunchedEffect(Unit) {
        scope.launch(Dispatchers.IO) { diagReport = logger.diagnose() }
    }

    // Only a row whose date string equals today's ISO yyyy-MM-dd form matches. If no row matches,
    // todayStats is null and the three counters below show 0.
    val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
    val todayStats = recentStats.find { it.date == today }

    if (showSendDialog) {
        SendLogsDialog(logger = logger, onDismiss = { showSendDialog = false })
    }

    Box(Modifier.fillMaxSize().background(DeepSpace), contentAlignment = Alignment.TopStart) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 8.dp)
    ) {
        Spacer(Modifier.height(16.dp))
        Text(
            "Stats",
            style = MaterialTheme.typography.displaySmall.copy(
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-0.5).sp,
            ),
            color = Color.White,
        )
        Text(
            "Your monitoring history.",
            color = Color(0xFFA09088),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Shown only when adaptive mode is on and a positive goal exists.
        if (adaptiveEnabled && adaptiveGoal > 0) {
            // A non-positive current limit falls back to the goal. For example, goal 60 and limit
            // 0 display "limit 60".
            val displayLimit = if (adaptiveLimit > 0) adaptiveLimit else adaptiveGoal
            Text(
                "Goal $adaptiveGoal · limit $displayLimit min/day",
                color = Amber500,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(24.dp))

        // ── Detection warning ────────────────────────────────────────
        diagReport?.let { report ->
            if (report.detectionUnreliable) {
                // Banner shown only when the report flags detection as unreliable. It sits above
                // the TODAY section and has its own divider.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        Icons.Default.Warning,
                        contentDescription = null,
                        tint = NeonAmber,
                        modifier = Modifier.size(18.dp).padding(top = 2.dp),
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            "Detection may be unreliable",
                            style = MaterialTheme.typography.titleSmall,
                            color = NeonAmber,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // noneSkipCount comes from the report and is printed as is, so 0 would
                        // read "0 gaps detected".
                        Text(
                            "${report.noneSkipCount} gaps detected. Usage Stats permission may have been revoked.",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFFAA8040),
                        )
                        // Opens the same SendLogsDialog as the button in the Diagnostics section.
                        TextButton(
                            onClick = { showSendDialog = true },
                            contentPadding = PaddingValues(0.dp),
                        ) { Text("Send diagnostics") }
                    }
                }
                HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF272220))
                Spacer(Modifier.height(16.dp))
            }
        }

        // ── Today's stats ─────────────────────────────────────────────
        Text(
            "TODAY",
            style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.sp, fontWeight = FontWeight.Medium),
            color = Color(0xFF666666),
        )
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // The elvis operators turn a missing today row into zeros rather than blanks.
            StatItem("Locks", "${todayStats?.lockCount ?: 0}")
            StatItem("Switches", "${todayStats?.switchCount ?: 0}")
            StatItem("Screen time", "${todayStats?.screenOnMinutes ?: 0}m")
        }
        Spacer(Modifier.height(16.dp))
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF272220))
        Spacer(Modifier.height(20.dp))

        // ── 7-day lock chart ──────────────────────────────────────────
        if (recentStats.isNotEmpty()) {
            Text(
                "7-DAY LOCK HISTORY",
                style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.sp, fontWeight = FontWeight.Medium),
                color = Color(0xFF666666),
            )
            Spacer(Modifier.height(12.dp))

            // Bars are scaled to the week's largest lock count. coerceAtLeast(1) keeps the divisor
            // from being zero when every day has 0 locks, so all bars then read 0/1 = 0.
            val maxLocks = recentStats.maxOf { it.lockCount }.coerceAtLeast(1)
            // Rows are drawn in the reverse of the order the DAO emits them. Each label keeps the
            // last five characters of the date, which is the MM-dd part of an ISO date.
            recentStats.reversed().forEach { day ->
                val label = day.date.takeLast(5)
                // Fraction of the longest bar. For example, 3 locks against a maximum of 12 gives
                // 0.25.
                val frac = day.lockCount.toFloat() / maxLocks
                Row(
                    modifier = Modifier.padding(vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        label,
                        modifier = Modifier.width(40.dp),
                        color = Color(0xFFA09088),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    LinearProgressIndicator(
                        progress = { frac },
                        modifier = Modifier.weight(1f).height(8.dp),
                        color = Amber500,
                        trackColor = Color(0xFF272220),
                    )
                    Text(
                        "${day.lockCount}",
                        color = Color(0xFFA09088),
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.width(24.dp),
                    )
                }
            }
        } else {
            Text(
                "No data yet. Start monitoring to collect stats.",
                color = Color(0xFF555555),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(16.dp))
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF272220))
        Spacer(Modifier.height(20.dp))

        // ── Screen time chart ────────────────────────────────────────
        if (recentStats.isNotEmpty()) {
            Text(
                "7-DAY SCREEN TIME",
                style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.sp, fontWeight = FontWeight.Medium),
                color = Color(0xFF666666),
            )
            Spacer(Modifier.height(12.dp))
            // Same scaling as the lock chart, applied to screen-on minutes. When the list is empty
            // this section, including its heading, is skipped entirely.
            val maxMinutes = recentStats.maxOf { it.screenOnMinutes }.coerceAtLeast(1)
            recentStats.reversed().forEach { day ->
                val label = day.date.takeLast(5)
                val frac = day.screenOnMinutes.toFloat() / maxMinutes
                // Integer division splits the minutes into hours and a remainder.
                val h = day.screenOnMinutes / 60
                val m = day.screenOnMinutes % 60
                // Hours appear only when nonzero. For example, 135 minutes gives h=2, m=15 and
                // "2h15m", while 45 minutes gives "45m".
                val timeLabel = if (h > 0) "${h}h${m}m" else "${m}m"
                Row(
                    modifier = Modifier.padding(vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        label,
                        modifier = Modifier.width(40.dp),
                        color = Color(0xFFA09088),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    LinearProgressIndicator(
                        progress = { frac },
                        modifier = Modifier.weight(1f).height(8.dp),
                        color = Forest500,
                        trackColor = Color(0xFF272220),
                    )
                    Text(
                        timeLabel,
                        color = Color(0xFFA09088),
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.width(40.dp),
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF272220))
        Spacer(Modifier.height(20.dp))

        // ── Hall of Shame ─────────────────────────────────────────────
        val topApps = remember(recentStats) {
            // The merged ranking is recomputed only when recentStats changes, not on every
            // recomposition.
            val merged = mutableMapOf<String, Int>()
            recentStats.forEach { day ->
                try {
                    // Each day's topAppsJson is read as an object mapping package names to counts.
                    // A blank string becomes an empty object, and a day whose JSON fails to parse
                    // is skipped by the empty catch.
                    val json = JSONObject(day.topAppsJson.ifBlank { "{}" })
                    // Counts for the same package are summed across days. For example, {a:3} and
                    // {a:2,b:4} merge to a=5 and b=4. Missing or non-numeric values add 0 through
                    // optInt.
                    json.keys().forEach { pkg ->
                        merged[pkg] = (merged[pkg] ?: 0) + json.optInt(pkg, 0)
                    }
                } catch (_: Exception) {}
            }
            // Keeps the five packages with the highest totals, in descending order.
            merged.entries.sortedByDescending { it.value }.take(5)
        }
        // The empty and non-empty branches are mutually exclusive. Each repeats the heading and
        // ends with its own divider.
        if (topApps.isEmpty()) {
            Text(
                "HALL OF SHAME",
                style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.sp, fontWeight = FontWeight.Medium),
                color = Color(0xFF666666),
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "App names will appear here after your next block",
                color = Color(0xFF444444),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(16.dp))
            HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF272220))
            Spacer(Modifier.height(20.dp))
        }
        if (topApps.isNotEmpty()) {
            Text(
                "HALL OF SHAME",
                style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.sp, fontWeight = FontWeight.Medium),
                color = Color(0xFF666666),
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Apps that triggered the most blocks (last 7 days)",
                color = Color(0xFF555555),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            // Bars are scaled to the top app's total. Since entries are sorted, this is the first
            // one, and the floor of 1 guards the division.
            val maxCount = topApps.maxOf { it.value }.coerceAtLeast(1)
            // Labels are looked up on every recomposition, once for each of up to five packages.
            val pm = context.packageManager
            topApps.forEach { (pkg, count) ->
                val name = try {
                    // Resolves the installed app's display label for the package.
                    pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
                } catch (_: Exception) {
                    // If the lookup throws, for example because the package is not installed, the
                    // name falls back to the last dotted segment, so a.b.reader shows "reader".
                    pkg.substringAfterLast('.')
                }
                Row(
                    modifier = Modifier.padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A fixed 90dp width, a single line and an ellipsis keep long app names from
                    // pushing the bar off the row.
                    Text(
                        name,
                        modifier = Modifier.width(90.dp),
                        color = Color(0xFFA09088),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                    LinearProgressIndicator(
                        progress = { count.toFloat() / maxCount },
                        modifier = Modifier.weight(1f).height(8.dp),
                        color = Color(0xFFCC4422),
                        trackColor = Color(0xFF272220),
                    )
                    Text(
                        "$count",
                        color = Color(0xFFA09088),
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.width(24.dp),
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF272220))
            Spacer(Modifier.height(20.dp))
        }

        // ── Diagnostics ───────────────────────────────────────────────
        Text(
            "DIAGNOSTICS",
            style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.sp, fontWeight = FontWeight.Medium),
            color = Color(0xFF666666),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Having issues? Send your diagnostic log.",
            color = Color(0xFF555555),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // Sets the same flag as the banner's button, so the dialog is composed at the top of
        // StatsScreen.
        TextButton(
            onClick = { showSendDialog = true },
            contentPadding = PaddingValues(0.dp),
        ) { Text("Send diagnostic logs →") }

        Spacer(Modifier.height(24.dp))
    }
    }
}

/**
 * Two-phase dialog. Before sending it explains the log and offers Send or Cancel. After sendLogs
 * sets sent, it shows a thank-you text with only a Done button. Both Done and Cancel call
 * onDismiss, and the caller must then stop composing the dialog.
 */
@Composable
private fun SendLogsDialog(logger: DiagnosticsLogger, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as MutableState objects rather than plain delegates, so sendLogs and SendLogsLabel can
    // read and write the same state the dialog observes.
    val sendingState = remember { mutableStateOf(false) }
    val sentState = remember { mutableStateOf(false) }
    // sending is a writable delegate for the click handler. sent is read-only here and changes
    // only through sentState inside sendLogs.
    var sending by sendingState
    val sent by sentState

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Send diagnostics") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (sent) {
                    Text("Your email app has opened with the log attached. Thank you for helping improve Pause.ai!")
                } else {
                    Text("This will open your email app with the last 300 lines of your diagnostic log pre-filled for support@pause.example.\n\nThe log contains app package names and timestamps from your monitoring session — no personal data.")

                    // The report is computed once for each time the dialog is composed, and only
                    // while the pre-send text is shown.
                    val report = remember { logger.diagnose() }
                    if (report.detectionUnreliable) {
                        Spacer(Modifier.height(4.dp))
                        Surface(
                            color = Color(0xFF1A1200),
                            shape = MaterialTheme.shapes.small,
                        ) {
                            Text(
                                "⚠ ${report.noneSkipCount} detection gaps detected. Usage Stats permission may be intermittent on this device.",
                                color = NeonAmber,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(8.dp),
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (!sent) {
                // The click sets sending before launching the work, so the button is disabled on
                // the very next recomposition. The IO coroutine belongs to the dialog's scope, so
                // it ends if the dialog leaves composition.
                Button(
                    onClick = {
                        sending = true
                        scope.launch(Dispatchers.IO) { sendLogs(logger, context, sentState, sendingState) }
                    },
                    enabled = !sending,
                ) {
                    // The label reads "Opening…" while the button is disabled by sending, which stops
                    // a second tap from starting another send.
                    with(SendLogsLabel(sendingState)) { invoke() }
                }
            } else {
                // Once sent is true, the confirm slot becomes Done and the dismiss slot is left
                // empty.
                TextButton(onClick = onDismiss) { Text("Done") }
            }
        },
        dismissButton = {
            if (!sent) TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}

/**
 * Centers a large value over a small caption. It is used for the three counters in the TODAY row.
 */
@Composable
private fun StatItem(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.headlineSmall)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Builds the email intent on the caller's dispatcher (IO when launched from the dialog), then
 * switches to Main to start the chooser and update dialog state.
 */
private suspend fun sendLogs(logger: DiagnosticsLogger, context: Context, sent: MutableState<Boolean>, sending: MutableState<Boolean>) {
    val intent = logger.emailIntent()
    // The MutableState writes below happen on the main thread, together with the activity start.
    withContext(Dispatchers.Main) {
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a Context that may not be an
            // Activity. runCatching swallows any exception thrown by the start.
            context.startActivity(Intent.createChooser(intent, "Open email app").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // These two writes run whether or not startActivity threw, so the dialog always moves to
        // its sent phase and sending is cleared.
        sent.value = true
        sending.value = false
    }
}

/**
 * Holds the dialog's sending state and draws the confirm button's label inside the button's
 * RowScope. Because it reads sending.value during composition, the label recomposes when sendLogs
 * clears the flag.
 */
private class SendLogsLabel(private val sending: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Shows "Opening…" while a send is in progress and "Send" otherwise.
        Text(if (sending.value) "Opening…" else "Send")
    }
}
