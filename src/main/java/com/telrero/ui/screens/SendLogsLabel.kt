package com.telrero.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class SendLogsLabel(private val sending: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reads sending.value, so the label recomposes when sending starts and ends.
        Text(if (sending.value) "Opening…" else "Send")
    }
}
