package com.telrero.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telrero.data.PresetSchedule
import com.telrero.ui.theme.labelSecondary
import com.telrero.ui.theme.labelTertiary
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt

/** A small capitalised label above a group of settings. */
@Composable
fun SectionHeader(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        color = labelSecondary,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
    )
}

/** A setting that is on or off: title and explanation, with a switch; the whole row toggles it. */
@Composable
fun WizardToggle(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium, color = Color.White)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = labelTertiary)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** A whole-number slider under its label, with the value at the right. [isWhole] marks each value of a short range (up to 30 stops). */
@Composable
fun LabeledSlider(
    label: String,
    value: Int,
    range: ClosedFloatingPointRange<Float>,
    onValueChange: (Int) -> Unit,
    isWhole: Boolean = true,
) {
    Column {
        SliderHeader(label, "$value")
        Slider(
            value = value.toFloat().coerceIn(range),
            onValueChange = { onValueChange(it.roundToInt()) },
            valueRange = range,
            steps = (range.endInclusive - range.start).roundToInt().let { if (isWhole && it <= 30) it - 1 else 0 },
        )
    }
}

/** A slider's label, with its value at the right. */
@Composable
private fun SliderHeader(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodyMedium, color = Color.White, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodyMedium, color = labelSecondary)
    }
}

/** A duration slider from 1 s to [maxSeconds] on a logarithmic track, so short lengths get room. */
@Composable
fun ExpLabeledSlider(label: String, seconds: Int, maxSeconds: Int, onChange: (Int) -> Unit) {
    val top = ln(maxSeconds.toFloat())
    Column {
        SliderHeader(label, formatSecondsHms(seconds))
        Slider(
            value = (ln(seconds.coerceIn(1, maxSeconds).toFloat()) / top),
            onValueChange = { onChange(exp(it * top).roundToInt()) },
        )
    }
}

/** "[label]" with a button that relaxes it (onLess) and one that tightens it (onMore). */
@Composable
fun QuickAdjustButtons(label: String, onLess: () -> Unit, onMore: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, style = MaterialTheme.typography.bodyMedium, color = Color.White, modifier = Modifier.weight(1f))
        OutlinedButton(onClick = onLess) { Text("Less") }
        OutlinedButton(onClick = onMore) { Text("More") }
    }
}

/** The tap target that opens and closes an advanced panel. */
@Composable
fun AdvancedHeader(expanded: Boolean) {
    Text(if (expanded) "Advanced ▲" else "Advanced ▼", style = MaterialTheme.typography.labelMedium, color = labelSecondary, modifier = Modifier.padding(vertical = 8.dp))
}

/** A time of day in 15-minute steps; an unset time (-1) shows as --:--. */
@Composable
fun TimeOfDaySlider(label: String, minutes: Int, onChange: (Int) -> Unit) {
    Column {
        SliderHeader(label, PresetSchedule.format(minutes))
        Slider(
            value = minutes.coerceAtLeast(0).toFloat(),
            onValueChange = { onChange((it / 15f).roundToInt() * 15) },
            valueRange = 0f..1425f,
        )
    }
}

/** Monday first; bit 0 of [mask] is Sunday, as the monitor reads it. */
private val WEEK = listOf("Mon" to 1, "Tue" to 2, "Wed" to 3, "Thu" to 4, "Fri" to 5, "Sat" to 6, "Sun" to 0)

@Composable
fun DayOfWeekChips(mask: Int, onMaskChange: (Int) -> Unit) {
    WEEK.chunked(4).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            row.forEach { (label, bit) ->
                FilterChip(selected = mask and (1 shl bit) != 0, onClick = { onMaskChange(mask xor (1 shl bit)) }, label = { Text(label) })
            }
        }
    }
}

/** "Every day", or the days of [mask] from Monday on. */
fun formatDayMask(mask: Int): String = when (mask and 127) {
    127 -> "Every day"
    0 -> "No days"
    else -> WEEK.filter { (_, bit) -> mask and (1 shl bit) != 0 }.joinToString(" ") { it.first }
}

/** 90 → "1m 30s", 3600 → "1h", 45 → "45s". */
fun formatSecondsHms(seconds: Int): String {
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return listOfNotNull(
        if (h > 0) "${h}h" else null,
        if (m > 0) "${m}m" else null,
        if (s > 0 || seconds <= 0) "${s}s" else null,
    ).joinToString(" ")
}
