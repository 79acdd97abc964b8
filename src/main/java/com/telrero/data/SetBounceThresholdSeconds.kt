/*
 * Stores the bounce threshold clamped to 10–180 seconds, so 5 becomes 10 and 300 becomes 180.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setBounceThresholdSeconds(prefs: MutablePreferences, seconds: Int) {
        prefs[AppPreferences.KEY_BOUNCE_THRESHOLD_SECONDS] = seconds.coerceIn(10, 180)
    }
