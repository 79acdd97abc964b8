package com.telrero.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// One context rule being edited. Stored rules are matched to profiles by ID.
class CalibrationProfileState(
    val id: String,
    name: String,
    val description: String,
    needsLocation: Boolean,
    startHour: Int,
    endHour: Int,
    daysMask: Int,
    // True for user-added rules.
    val custom: Boolean = false,
    // Whether the rule starts enabled; custom rules always do.
    initiallyEnabled: Boolean = false
) {
    var name by mutableStateOf(name)
    var needsLocation by mutableStateOf(needsLocation)
    /**
     * Custom rules start enabled whatever initiallyEnabled says.
     */
    var enabled by mutableStateOf(initiallyEnabled || custom)
    var startHour by mutableIntStateOf(startHour)
    var endHour by mutableIntStateOf(endHour)
    var daysMask by mutableIntStateOf(daysMask)
    /**
     * Latitude and longitude stay 0.0 until a location is captured or loaded.
     */
    var locationCaptured by mutableStateOf(false)
    var latitude by mutableStateOf(0.0)
    var longitude by mutableStateOf(0.0)
    var radiusMeters by mutableFloatStateOf(300f)

    /**
     * An enabled rule needs a non-blank name, plus a captured location when it needs one.
     */
    val isValid: Boolean
        get() = !enabled || (name.isNotBlank() && (!needsLocation || locationCaptured))
}
