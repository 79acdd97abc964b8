package com.telrero.ui.screens

/**
 * Declaration order fixes each step's ordinal and its position in entries.
 */
private enum class OnboardingStep(val title: String) {
    WELCOME("Welcome to Pause.ai"),
    PERMISSIONS("Permissions"),
    PRESETS("When and where?"),
    DETECTIONS("What should we detect?"),
    GOAL("Your daily goal"),
    CALIBRATION("Learning week")
}
