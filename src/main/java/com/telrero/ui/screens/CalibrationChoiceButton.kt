package com.telrero.ui.screens

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telrero.data.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class CalibrationChoiceButton(
    private val scope: CoroutineScope,
    private val prefs: AppPreferences,
    private val showCalibrationChoiceDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The preference is written in the background, but the dialog hides at once, so closing
        // never waits for the write to finish.
        OutlinedButton(
            onClick = {
                scope.launch { prefs.setCalibrationChoice(false) }
                showCalibrationChoiceDialog.value = false
            }
        ) {
            Text("Don't show again")
        }
    }
}
