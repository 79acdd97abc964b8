/*
 * Wraps the schedule panel in a full-width rounded card. It passes the three schedule values and
 * their change callbacks straight through to ScheduleConditionsContent, which owns all layout and
 * summary logic.
 */
package com.telrero.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrero.ui.theme.Black200

/**
 * Declared on AnimatedVisibilityScope, so it can only be called from inside animated-visibility
 * content.
 */
@Composable
fun AnimatedVisibilityScope.ScheduleConditionsCard(
    scheduleStartMin: Int,
    onScheduleStartChange: (Int) -> Unit,
    scheduleEndMin: Int,
    onScheduleEndChange: (Int) -> Unit,
    scheduleDaysMask: Int,
    onScheduleDaysMaskChange: (Int) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Black200,
    ) {
        // The card holds no state; the caller keeps the minutes and mask and must feed the updated
        // values back after each callback.
        ScheduleConditionsContent(
            scheduleStartMin = scheduleStartMin,
            onScheduleStartChange = onScheduleStartChange,
            scheduleEndMin = scheduleEndMin,
            onScheduleEndChange = onScheduleEndChange,
            scheduleDaysMask = scheduleDaysMask,
            onScheduleDaysMaskChange = onScheduleDaysMaskChange,
        )
    }
}
