/*
 * Builds a scrollable progress screen that compares the user's most recent completed week of daily
 * stats against an earlier baseline, and charts recent screen time. Daily rows arrive from the
 * database as a flow of up to 30 days and are sorted by date. Pure helper functions turn them into
 * comparison rows, one best-improvement sentence and milestone cards. Adaptive-limit settings from
 * preferences choose the chart's reference lines and the calendar colours. Milestones are filtered
 * against a set of keys already shown, and each newly displayed key is passed to
 * markMilestoneShown. Drawing is split into private composables for comparison rows, the bar chart
 * with its legend, and a 30-day colour grid.
 */
package com.telrero.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrero.data.AppPreferences
import com.telrero.data.db.AppDatabase
import com.telrero.data.db.DailyStats
import com.telrero.ui.theme.Amber500
import com.telrero.ui.theme.Black200
import com.telrero.ui.theme.Black300
import com.telrero.ui.theme.DeepSpace
import com.telrero.ui.theme.Forest500
import com.telrero.ui.theme.LabelSecondary
import kotlinx.coroutines.flow.collectLatest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

@Composable
fun ProgressScreen() {
    val context = LocalContext.current
    // Database and preferences handles are created once per composition and reused across
    // recompositions.
    val db = remember { AppDatabase.getInstance(context) }
    val prefs = remember { AppPreferences(context) }

    // Until each preference flow emits, these initial values apply. Zero means no goal, limit or
    // baseline, and every check below treats values of zero or less as absent.
    val adaptiveEnabled by prefs.adaptiveEnabled.collectAsState(initial = false)
    val goal by prefs.adaptiveGoalMinutes.collectAsState(initial = 0)
    val currentLimit by prefs.adaptiveCurrentLimit.collectAsState(initial = 0)
    val baselineMinutes by prefs.adaptiveBaselineMinutes.collectAsState(initial = 0)
    val lastResult by prefs.adaptiveLastResult.collectAsState(initial = "")

    // Starts empty, so the first frames show the collecting-baseline and no-data states until the
    // database emits.
    var last30 by remember { mutableStateOf<List<DailyStats>>(emptyList()) }
    // Keyed on Unit, the collection runs for as long as the screen is composed, and collectLatest
    // replaces the list on each database emission.
    LaunchedEffect(Unit) {
        db.dailyStatsDao().getRecentDays(30).collectLatest { last30 = it }
    }

    // Dates are compared as ISO yyyy-MM-dd strings, so DailyStats.date must use the same form for
    // today's row to be recognised. That form also makes the string sort below chronological.
    val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
    val ordered = remember(last30) { last30.sortedBy { it.date } }
    // Today's row is left out of all comparisons.
    val completed = remember(ordered) { ordered.filter { it.date != today } }
    // Holds up to the seven most recent completed days. With 29 completed rows, last7 holds 7 and
    // olderDays the earlier 22. With seven or fewer rows, olderDays is empty.
    val last7 = remember(completed) { completed.takeLast(7) }
    val olderDays = remember(completed) { completed.dropLast(7) }

    // Prefers the stored baseline minutes. Otherwise it averages older days only when there are at
    // least four, e.g. 120, 150, 90 and 140 give 125 min. With neither, null makes the screen-time
    // row show a dash.
    val baseScreen = when {
        baselineMinutes > 0 -> baselineMinutes.toFloat()
        olderDays.size >= 4 -> olderDays.map { it.screenOnMinutes }.average().toFloat()
        else -> null
    }

    // Chart reference lines: active limit, tapered goal, structural baseline.
    val chartLimit = when {
        // The adaptive current limit wins when adaptive mode is on, then the goal, then the
        // baseline. The chart and calendar may therefore treat the baseline as the limit, and 0
        // means no limit line and no green calendar days.
        adaptiveEnabled && currentLimit > 0 -> currentLimit
        goal > 0 -> goal
        else -> baselineMinutes
    }
    // The goal line only appears in adaptive mode, even when a goal is stored.
    val chartGoal = if (adaptiveEnabled && goal > 0) goal else 0
    val chartBaseline = baselineMinutes

    // Milestones — show each one exactly once.
    val shownMilestones = remember { prefs.getShownMilestonesSync() }
    val milestones = remember(last7, olderDays, baseScreen, lastResult, currentLimit, baselineMinutes) {
        buildMilestones(last7, olderDays, baseScreen, lastResult, currentLimit, baselineMinutes)
    }
    // shownMilestones is captured once by an unkeyed remember. Keys marked below therefore stay in
    // this filter's output, and the cards stay visible, until the screen is composed anew.
    val newMilestones = milestones.filter { it.key !in shownMilestones }
    // Keyed on the list of new keys, so the effect reruns only when that list changes; each newly
    // displayed milestone key is then marked shown.
    LaunchedEffect(newMilestones.map { it.key }) {
        newMilestones.forEach {
            prefs.markMilestoneShown(it.key)
        }
    }

    // Best-improvement sentence.
    val sentence = remember(last7, olderDays, baseScreen) {
        bestImprovementSentence(last7, olderDays, baseScreen)
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(DeepSpace)) {

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp)
        ) {
            Spacer(modifier = Modifier.height(16.dp))
            Text("Progress", color = Color.White,
                style = MaterialTheme.typography.displaySmall.copy(
                    fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp))
            Text("Baseline week vs your last 7 days.", color = LabelSecondary,
                style = MaterialTheme.typography.bodyMedium)

            // ── Auto-generated improvement sentence ───────────────────────────
            if (sentence != null) {
                Spacer(modifier = Modifier.height(16.dp))
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Black200,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(sentence, color = Color.White, style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(16.dp))
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // ── Baseline vs now ──────────────────────────────────────────────
            if (last7.size < 7) {
                // Below seven completed days the comparison block becomes a count of recorded
                // days. This matches the seven-day minimum in buildMilestones and
                // bestImprovementSentence, so none of the three show partial-week figures.
                Text("COLLECTING YOUR BASELINE", color = Color(0xFF666666),
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.Medium, letterSpacing = 1.sp))
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    "${last7.size} of 7 days recorded — comparisons appear once a full week of data exists.",
                    color = Color(0xFF555555), style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(16.dp))
                HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF272220))
                Spacer(modifier = Modifier.height(20.dp))
            } else {
                Text("THIS WEEK vs BASELINE", color = Color(0xFF666666),
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.Medium, letterSpacing = 1.sp))
                Spacer(modifier = Modifier.height(12.dp))

                // Screen time is rounded to whole minutes for display, but improvement compares
                // the unrounded averages. baseScreen!! is reached only when baseScreenVal is
                // non-null, which means baseScreen is non-null too.
                val baseScreenVal = baseScreen?.roundToInt()
                val screenNow = last7.map { it.screenOnMinutes }.average().roundToInt()
                ComparisonRow("Screen time / day",
                    baseline = baseScreenVal?.let { fmtMin(it) } ?: "—",
                    now = fmtMin(screenNow),
                    improved = baseScreenVal != null && last7.map { it.screenOnMinutes }.average() < baseScreen!!)

                // The intervention baseline ignores the stored baseline minutes and needs at least
                // four older days, so it can show a dash while the screen-time row has a value.
                val baseInterventions = if (olderDays.size >= 4) olderDays.map { it.interventionCount }.average() else null
                val nowInterventions = last7.map { it.interventionCount }.average()
                ComparisonRow("Interventions / day",
                    baseline = baseInterventions?.let { "%.1f".format(it) } ?: "—",
                    now = "%.1f".format(nowInterventions),
                    improved = baseInterventions != null && nowInterventions < baseInterventions)

                // Loops broken rate
                val baseLoops = loopsBrokenRate(olderDays)
                val nowLoops = loopsBrokenRate(last7)
                // Here the loop rate has no minimum day count, so a single older day with any
                // loops or fast returns yields a baseline. A higher rate counts as improved.
                ComparisonRow("Loops broken",
                    baseline = baseLoops?.let { "$it %" } ?: "—",
                    now = nowLoops?.let { "$it %" } ?: "—",
                    improved = rateImproved(baseLoops, nowLoops))

                // Longest session (week)
                val baseLongest = olderDays.maxOfOrNull { it.longestSessionMinutes } ?: 0
                val nowLongest = last7.maxOfOrNull { it.longestSessionMinutes } ?: 0
                // A longest session of zero counts as no data and shows a dash. A shorter current
                // peak counts as improved.
                ComparisonRow("Longest session / week",
                    baseline = if (baseLongest > 0) fmtMin(baseLongest) else "—",
                    now = if (nowLongest > 0) fmtMin(nowLongest) else "—",
                    improved = baseLongest > 0 && nowLongest > 0 && nowLongest < baseLongest)

                Spacer(modifier = Modifier.height(16.dp))
                HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF272220))
                Spacer(modifier = Modifier.height(20.dp))
            }

            // ── Last 7 days chart ────────────────────────────────────────────
            Text("LAST 7 DAYS — SCREEN TIME", color = Color(0xFF666666),
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.Medium, letterSpacing = 1.sp))
            Spacer(modifier = Modifier.height(12.dp))

            // Unlike last7, the chart takes the last seven rows including today, and today's bar
            // is drawn at full opacity.
            val chartDays = remember(ordered) { ordered.takeLast(7) }
            // ScreenTimeChart calls maxOf on its days, which throws on an empty list, so the chart
            // is only composed when rows exist.
            if (chartDays.isEmpty()) {
                Text("No data yet — the chart appears once monitoring starts.",
                    color = Color(0xFF555555), style = MaterialTheme.typography.bodySmall)
            } else {
                ScreenTimeChart(days = chartDays,
                    limitMinutes = chartLimit, goalMinutes = chartGoal, baselineMinutes = chartBaseline)
                Spacer(modifier = Modifier.height(6.dp))
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top) {
                    ChartLegendDot(Amber500, "Limit")
                    // The Goal and Baseline entries follow the same positive-value conditions that
                    // decide whether their lines are drawn.
                    if (chartGoal > 0) ChartLegendDot(Forest500, "Goal")
                    if (chartBaseline > 0) ChartLegendDot(Color(0xFF777777), "Baseline")
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF272220))
            Spacer(modifier = Modifier.height(20.dp))

            // ── 30-day calendar ──────────────────────────────────────────────
            Text("LAST 30 DAYS", color = Color(0xFF666666),
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.Medium, letterSpacing = 1.sp))
            Spacer(modifier = Modifier.height(6.dp))
            Text("Green = within your limit · Amber = over limit, within baseline · Red = over baseline",
                color = Color(0xFF555555), style = MaterialTheme.typography.bodySmall)
            Spacer(modifier = Modifier.height(12.dp))
            // The calendar gets today's row too and reuses the chart limit and stored baseline, so
            // its green and red colours only appear when those values are positive.
            DayCalendar(days = ordered.takeLast(30), limitMinutes = chartLimit, baselineMinutes = chartBaseline)

            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF272220))
            Spacer(modifier = Modifier.height(20.dp))

            // ── Milestones ────────────────────────────────────────────────────
            if (newMilestones.isNotEmpty()) {
                Text("MILESTONES", color = Color(0xFF666666),
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.Medium, letterSpacing = 1.sp))
                Spacer(modifier = Modifier.height(12.dp))
                // Each card is drawn only on visits where its key was absent from shownMilestones
                // when the screen was composed.
                newMilestones.forEach { m ->
                    Surface(shape = RoundedCornerShape(12.dp), color = Black200,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                        Row(modifier = Modifier.padding(16.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(m.emoji, fontSize = 22.sp)
                            Column {
                                Text(m.title, color = Color.White, fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.bodyMedium)
                                Text(m.subtitle, color = LabelSecondary,
                                    style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * Returns nothing until seven completed days exist. Each rule adds at most one card with a fixed
 * key, and those keys, not the texts, decide whether a card counts as already shown.
 */
private fun buildMilestones(
    last7: List<DailyStats>,
    olderDays: List<DailyStats>,
    baseScreen: Float?,
    lastResult: String,
    currentLimit: Int,
    baselineMinutes: Int
): List<Milestone> {
    if (last7.size < 7) return emptyList()
    val result = mutableListOf<Milestone>()
    val avgScreen = last7.map { it.screenOnMinutes }.average().toFloat()

    // A week average exactly equal to the baseline still counts as below it.
    if (baseScreen != null && avgScreen <= baseScreen) {
        result += Milestone("week_below_baseline", "🎉",
            "A full week under your baseline", "Your first full week of screen time below your baseline.")
    }
    // Example: a baseline of 200 min needs a week average of at most 150 min.
    if (baseScreen != null && baseScreen > 0 && avgScreen <= baseScreen * 0.75f) {
        result += Milestone("quarter_off_baseline", "📉",
            "25 % off your baseline", "Screen time is down a quarter versus your baseline.")
    }
    // Fires either on the last adaptive result's text prefix or on a current limit already below
    // the stored baseline, so it can appear in the first full week.
    if (lastResult.startsWith("FAST_REDUCE") || lastResult.startsWith("REDUCE") ||
        (currentLimit > 0 && baselineMinutes > 0 && currentLimit < baselineMinutes)) {
        result += Milestone("taper_step", "🧱",
            "Taper step reached", "Your daily limit stepped down toward your goal.")
    }
    // Older days count as a baseline only at four or more. Fewer give an empty list, which makes
    // both the loop and fast-return baselines null, and both later checks are skipped.
    val baseOlder = olderDays.takeIf { it.size >= 4 } ?: emptyList()
    val baseLoops = loopsBrokenRate(baseOlder)
    val nowLoops = loopsBrokenRate(last7)
    // Example: a base rate of 30 % needs 60 % or more now. A base above 50 % cannot double, since
    // rates top out at 100.
    if (baseLoops != null && nowLoops != null && nowLoops >= baseLoops * 2) {
        result += Milestone("loops_doubled", "🔄",
            "Loops broken rate doubled", "You walk away from loops twice as often as before.")
    }
    // Fast returns are compared as per-day averages. For example, 12 over 5 older days is 2.4 per
    // day, so the week must average 1.2 or less. A zero baseline average is skipped.
    val baseFastReturns = baseOlder.takeIf { it.isNotEmpty() }?.sumOf { it.fastReturns }?.toFloat()?.div(baseOlder.size)
    // last7.size is 7 here because of the early return, so the division is always by seven.
    val nowFastReturns = last7.sumOf { it.fastReturns }.toFloat() / last7.size
    if (baseFastReturns != null && baseFastReturns > 0 && nowFastReturns <= baseFastReturns / 2) {
        result += Milestone("fast_returns_halved", "🙌",
            "Fast returns halved", "You bounce straight back into apps half as often.")
    }
    return result
}

/**
 * Gives the share of loop endings that were broken rather than quickly returned, in whole percent.
 * 3 broken and 1 fast return give 75, and no events at all, including an empty list, give null.
 */
private fun loopsBrokenRate(days: List<DailyStats>): Int? {
    val total = days.sumOf { it.loopsBroken } + days.sumOf { it.fastReturns }
    return if (total > 0) (days.sumOf { it.loopsBroken }.toFloat() / total * 100).roundToInt() else null
}

/**
 * A higher loop rate is better, so improvement is strictly greater. Null on either side is never
 * an improvement.
 */
private fun rateImproved(base: Int?, now: Int?): Boolean =
    base != null && now != null && now > base

/**
 * Collects candidate improvements, each scored as an integer percent, and phrases the highest.
 * Returns null with fewer than seven completed days or when nothing improved.
 */
private fun bestImprovementSentence(
    last7: List<DailyStats>,
    olderDays: List<DailyStats>,
    baseScreen: Float?
): String? {
    if (last7.size < 7) return null
    val candidates = mutableListOf<Pair<Int, String>>() // (pct improvement, phrase)

    if (baseScreen != null && baseScreen > 0) {
        val now = last7.map { it.screenOnMinutes }.average().toFloat()
        // Relative drop: a baseline of 200 and a week average of 150 give 25.
        if (now < baseScreen) candidates += ((((baseScreen - now) / baseScreen) * 100).roundToInt() to "Screen time is down")
    }

    val baseOlder = olderDays.takeIf { it.size >= 4 } ?: emptyList()
    // Intervention and loop baselines need four older days, while the longest-session check below
    // uses all older days.
    val baseInterventions = baseOlder.takeIf { it.isNotEmpty() }?.map { it.interventionCount }?.average()
    if (baseInterventions != null && baseInterventions > 0) {
        val now = last7.map { it.interventionCount }.average()
        if (now < baseInterventions) candidates += ((((baseInterventions - now) / baseInterventions) * 100).roundToInt() to "Interventions are down")
    }

    val baseLongest = olderDays.maxOfOrNull { it.longestSessionMinutes } ?: 0
    val nowLongest = last7.maxOfOrNull { it.longestSessionMinutes } ?: 0
    if (baseLongest > 0 && nowLongest > 0 && nowLongest < baseLongest) {
        // Relative shortening: a peak going from 60 to 45 min gives 25.
        candidates += (((baseLongest - nowLongest).toFloat() / baseLongest * 100).roundToInt() to "Your longest session is shorter by")
    }

    val baseLoops = loopsBrokenRate(baseOlder)
    val nowLoops = loopsBrokenRate(last7)
    if (baseLoops != null && nowLoops != null && nowLoops > baseLoops) {
        // This score is the difference in percentage points, not a relative change: 40 % to 55 %
        // scores 15, and it competes directly with the relative scores above.
        candidates += ((nowLoops - baseLoops) to "You now break more loops by")
    }

    // On equal scores maxByOrNull keeps the first candidate, in the order added above.
    val best = candidates.maxByOrNull { it.first } ?: return null
    // The longest-session and loop phrases are recognised by substring and read without the
    // baseline-week suffix, so editing those phrases changes which form they get. A screen-time
    // result reads "Screen time is down 25 % vs your baseline week — keep it up."
    val phrase = if ("longest" in best.second || "loops" in best.second) {
        "${best.second} ${best.first} %"
    } else {
        "${best.second} ${best.first} % vs your baseline week"
    }
    return "$phrase — keep it up."
}

@Composable
private fun ComparisonRow(label: String, baseline: String, now: String, improved: Boolean) {
    // The label takes the remaining width while the two values get 72 dp each around a 24 dp
    // arrow, so consecutive rows line up as columns. The current value is green when improved and
    // muted red otherwise.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = LabelSecondary, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f))
        Text(baseline, color = Color(0xFF777777), style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.End, modifier = Modifier.width(72.dp))
        Text("→", color = Color(0xFF555555), style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center, modifier = Modifier.width(24.dp))
        Text(now, color = if (improved) Forest500 else Color(0xFFBB8888),
            style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End, modifier = Modifier.width(72.dp))
    }
}

@Composable
private fun ChartLegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // A small rounded square shows the line colour next to its label.
        Box(modifier = Modifier.size(8.dp).background(color, RoundedCornerShape(2.dp)))
        Text(label, color = Color(0xFF777777), style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun ScreenTimeChart(
    days: List<DailyStats>,
    limitMinutes: Int,
    goalMinutes: Int,
    baselineMinutes: Int
) {
    // The scale top is the highest of the bars, the reference lines and 1, plus 15 % headroom. A
    // 120 min peak with a 90 min limit gives 138, so that bar fills about 87 % of the height. The
    // 1 keeps the divisor positive when everything is zero.
    val maxValue = (listOf(
        days.maxOf { it.screenOnMinutes },
        limitMinutes, goalMinutes, baselineMinutes, 1
    ).max() * 1.15f)

    Canvas(modifier = Modifier.fillMaxWidth().height(180.dp)) {
        // Canvas y grows downward, so minutes are measured from the bottom edge: 0 maps to the
        // full height and maxValue to 0.
        val minutesToY: (Float) -> Float = { v -> size.height - (v / maxValue) * size.height }

        // Grid lines
        for (g in 1..3) {
            // Three faint lines sit at quarter heights, independent of the minute scale.
            val y = size.height * g / 4f
            drawLine(color = Color(0xFF1E1A18), start = Offset(0f, y), end = Offset(size.width, y), strokeWidth = 1f)
        }

        // Baseline — dashed grey line (structural reference)
        if (baselineMinutes > 0) {
            // Lines are drawn baseline, then goal, then limit, so the limit is painted on top
            // where they coincide.
            val by = minutesToY(baselineMinutes.toFloat())
            drawLine(color = Color(0xFF777777), start = Offset(0f, by), end = Offset(size.width, by),
                strokeWidth = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 8f)))
        }

        // Tapered goal — dashed green
        if (goalMinutes > 0) {
            val gy = minutesToY(goalMinutes.toFloat())
            drawLine(color = Forest500.copy(alpha = 0.8f), start = Offset(0f, gy), end = Offset(size.width, gy),
                strokeWidth = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 10f)))
        }

        // Limit — solid amber
        if (limitMinutes > 0) {
            val ly = minutesToY(limitMinutes.toFloat())
            drawLine(color = Amber500, start = Offset(0f, ly), end = Offset(size.width, ly),
                strokeWidth = 2f)
        }

        // Bars — one per day in seven fixed slots
        val cellW = size.width / 7f
        // Each bar fills 56 % of one seventh of the width, centred in its slot. Slots are fixed at
        // seven, so fewer days leave the right-hand slots empty.
        val barW = cellW * 0.56f
        days.forEachIndexed { i, day ->
            val barH = (day.screenOnMinutes.toFloat() / maxValue) * size.height
            val left = i * cellW + (cellW - barW) / 2f
            // Each bar recomputes today's date string and compares it with its own date to pick
            // full or faded amber.
            val isToday = day.date == LocalDate.now()
                .format(DateTimeFormatter.ISO_LOCAL_DATE)
            drawRoundRect(
                color = if (isToday) Amber500 else Amber500.copy(alpha = 0.45f),
                topLeft = Offset(left, size.height - barH),
                size = Size(barW, barH),
                cornerRadius = CornerRadius(3f, 3f)
            )
        }
    }

    // Day labels in the bars' seven slots, each under its bar
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        days.forEach { d ->
            val label = try { LocalDate.parse(d.date).dayOfWeek.name.take(1) } catch (_: Exception) { "·" }
            // Equal weights give each label the same width as one bar slot.
            Text(label, color = Color(0xFF666666), style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
        }
        // Fewer than seven days leave the last slots empty, as the bars do.
        repeat(7 - days.size) { Spacer(modifier = Modifier.weight(1f)) }
    }
}

@Composable
private fun DayCalendar(days: List<DailyStats>, limitMinutes: Int, baselineMinutes: Int) {
    // Build 30-day grid (oldest first, today last)
    val cells = remember(days) {
        // Rows are looked up by date string. For duplicate dates, associateBy keeps the last row.
        val byDate = days.associateBy { it.date }
        // The grid is anchored to the clock date when it is built and is rebuilt only when days
        // changes.
        val today = LocalDate.now()
        (29 downTo 0).map { offset ->
            val d = today.minusDays(offset.toLong())
            // Each cell pairs the day-of-month number with that day's row, or null when no row
            // exists for it.
            val key = d.format(DateTimeFormatter.ISO_LOCAL_DATE)
            Pair(d.dayOfMonth.toString(), byDate[key])
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The 30 cells chunk into four rows of seven and a final row of two.
        cells.chunked(7).forEach { week ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                week.forEach { (label, day) ->
                    val color = when {
                        // The order of checks matters. A day within the limit is green even if it
                        // is also over the baseline. With neither value positive, every recorded
                        // day is amber.
                        day == null -> Black300
                        limitMinutes > 0 && day.screenOnMinutes <= limitMinutes -> Forest500
                        baselineMinutes > 0 && day.screenOnMinutes > baselineMinutes -> Color(0xFFCC4422)
                        else -> Amber500
                    }
                    Box(modifier = Modifier.weight(1f).height(30.dp)
                        .background(color.copy(alpha = 0.85f), RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center) {
                        Text(label, color = Color(0xFF111111).copy(alpha = 0.75f),
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Spacers pad the short last row so its cells keep the same width as the full rows
                // above.
                repeat(7 - week.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Splits minutes into hours and remainder: 135 gives "2 h 15 min", 120 gives "2 h", 45 gives "45
 * min" and 0 gives "0 min".
 */
private fun fmtMin(min: Int): String {
    val h = min / 60
    val m = min % 60
    return when {
        h > 0 && m > 0 -> "$h h $m min"
        h > 0          -> "$h h"
        else           -> "$m min"
    }
}
