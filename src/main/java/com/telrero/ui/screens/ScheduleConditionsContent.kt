/*
 * Lays out the schedule editor as one padded column: two sliders for the time window, a summary of
 * that window, then weekday chips and a count of the selected days. It keeps no state of its own;
 * every edit goes out through a callback, and both summaries are recomputed from the parameters on
 * each recomposition. Amber text marks the two cases a user may not expect: an overnight window
 * and an empty day selection.
 */
package com.telrero.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrero.data.PresetSchedule
import com.telrero.ui.theme.Amber600

/**
 * Content of the schedule-conditions panel: two [TimeOfDaySlider]s for the
 * time window with a summary line, then a [DayOfWeekChips] row with a
 * summary of how many days are selected.
 */
@Composable
fun ScheduleConditionsContent(
    scheduleStartMin: Int,
    onScheduleStartChange: (Int) -> Unit,
    scheduleEndMin: Int,
    onScheduleEndChange: (Int) -> Unit,
    scheduleDaysMask: Int,
    onScheduleDaysMaskChange: (Int) -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "SCHEDULE",
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = FontWeight.Medium, letterSpacing = 1.sp),
            color = Amber600,
        )
        TimeOfDaySlider(label = "From", minutes = scheduleStartMin, onChange = onScheduleStartChange)
        TimeOfDaySlider(label = "Until", minutes = scheduleEndMin, onChange = onScheduleEndChange)
        // Start after end means the window wraps past midnight, e.g. start 1320 with end 360.
        val isOvernight = scheduleStartMin > scheduleEndMin
        val summary = when {
            // Equal times are tested first, so they read as all day rather than as an overnight
            // window.
            scheduleStartMin == scheduleEndMin -> "All day on the selected days"
            isOvernight -> "Overnight: ${PresetSchedule.format(scheduleStartMin)} → ${PresetSchedule.format(scheduleEndMin)} next day (the day that counts is the evening it starts)"
            else -> "Active ${PresetSchedule.format(scheduleStartMin)} → ${PresetSchedule.format(scheduleEndMin)}"
        }
        Text(
            summary,
            style = MaterialTheme.typography.bodySmall,
            color = if (isOvernight) Amber600 else Color(0xFFA09088),
        )

        Text(
            "DAYS",
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = FontWeight.Medium, letterSpacing = 1.sp),
            color = Amber600,
            modifier = Modifier.padding(top = 4.dp),
        )
        DayOfWeekChips(mask = scheduleDaysMask, onMaskChange = onScheduleDaysMaskChange)
        // Bit 0..6 of the mask marks each selected weekday.
        val activeCount = (0..6).count { (scheduleDaysMask shr it) and 1 == 1 }
        val daysSummary = when (activeCount) {
            // Zero selected days is also coloured amber below, as a warning.
            0 -> "No days selected — schedule will not fire"
            // A count of 1 reads "1 day"; any count from 2 to 6 gets the plural.
            7 -> "Every day"
            else -> "$activeCount day${if (activeCount == 1) "" else "s"} per week"
        }
        Text(
            daysSummary,
            style = MaterialTheme.typography.bodySmall,
            color = if (activeCount == 0) Amber600 else Color(0xFFA09088),
        )
    }
}
