package com.telrero.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.telrero.data.DiagnosticsLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun sendLogs(logger: DiagnosticsLogger, context: Context, sent: MutableState<Boolean>, sending: MutableState<Boolean>) {
    val intent = logger.emailIntent()
    withContext(Dispatchers.Main) {
        // Launch failures, such as no email app, are swallowed, so sent and sending are always
        // reset afterwards.
        runCatching {
            context.startActivity(Intent.createChooser(intent, "Open email app").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        sent.value = true
        sending.value = false
    }
}
