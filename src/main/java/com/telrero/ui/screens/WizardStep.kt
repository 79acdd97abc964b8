package com.telrero.ui.screens

/**
 * Declaration order sets each ordinal and the order of entries, so PRESETS is 0 and SUMMARY is 5.
 */
private enum class WizardStep { PRESETS, CONDITIONS, INTENTIONS, TUNING, COOLDOWN, SUMMARY }
