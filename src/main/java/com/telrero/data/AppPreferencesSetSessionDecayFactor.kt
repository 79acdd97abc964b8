/*
 * Stores the session decay factor clamped to 0.9..1.0, so 0.5 is saved as 0.9 and 1.3 as 1.0.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun AppPreferences.setSessionDecayFactor(prefs: MutablePreferences, value: Float) { prefs[AppPreferences.KEY_SESSION_DECAY_FACTOR] = value.coerceIn(0.9f, 1.0f) }
