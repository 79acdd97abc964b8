/*
 * Enumerates the setup steps, whose declaration order fixes each ordinal and the order of
 * values().
 */
package com.telrero.ui.screens

enum class SetupStep {
    WELCOME, DETECTIONS, SENSITIVITY, POPUP_STYLE, CONTEXT, GOAL, CALIBRATION
}
