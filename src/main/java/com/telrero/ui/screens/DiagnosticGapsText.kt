package com.telrero.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrero.data.DiagnosticsLogger
import com.telrero.ui.theme.neonAmber

private class DiagnosticGapsText(private val diag: DiagnosticsLogger.DiagnosticReport) {
    @Composable
    operator fun invoke() {
        // Shows noneSkipCount as the gap count. Zero still renders as text, for example "Detected:
        // 0 detection gaps in recent logs."
        Text("Detected: ${diag.noneSkipCount} detection gaps in recent logs.", modifier = Modifier.padding(8.dp),color = neonAmber, style = MaterialTheme.typography.bodySmall)
    }
}
