package com.telrero.ui.screens

import androidx.compose.runtime.MutableState
import com.telrero.data.DiagnosticsLogger

private suspend fun refreshDiagnostic(logger: DiagnosticsLogger, diagnostic: MutableState<DiagnosticsLogger.DiagnosticReport?>) {
    // Replaces any earlier report, and the state stays unchanged if diagnose throws.
    diagnostic.value = logger.diagnose()
}
