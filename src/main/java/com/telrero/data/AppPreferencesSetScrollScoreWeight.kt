/*
 * Writes the scroll score weight float into mutable preferences without clamping it.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun AppPreferences.setScrollScoreWeight(prefs: MutablePreferences, value: Float) { prefs[AppPreferences.KEY_SCROLL_SCORE_WEIGHT] = value }
