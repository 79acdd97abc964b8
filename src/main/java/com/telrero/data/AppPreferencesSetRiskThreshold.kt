/*
 * Writes the risk threshold float into mutable preferences, overwriting any earlier value.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun AppPreferences.setRiskThreshold(prefs: MutablePreferences, value: Float) { prefs[AppPreferences.KEY_RISK_THRESHOLD] = value }
