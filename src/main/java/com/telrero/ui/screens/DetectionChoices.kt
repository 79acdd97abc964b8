package com.telrero.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// The detection choices, one toggle each.
internal class DetectionChoices {
    /**
     * Only appSwitch, reopen and session start on, so anySelected starts true.
     */
    var appSwitch by mutableStateOf(true)
    var reopen by mutableStateOf(true)
    var session by mutableStateOf(true)
    var scroll by mutableStateOf(false)
    var dailyLimit by mutableStateOf(false)
    var screenStreak by mutableStateOf(false)
    var unlockBurst by mutableStateOf(false)
    var urgentCall by mutableStateOf(false)
    var urgentCallReset by mutableStateOf(false)
    var emergencyUnlock by mutableStateOf(false)

    // Only the detection signals count; the urgent-call and emergency-unlock options don't.
    val anySelected: Boolean
        get() = appSwitch || reopen || session || scroll || dailyLimit || screenStreak || unlockBurst
}
