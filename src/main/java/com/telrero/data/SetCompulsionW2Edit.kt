/*
 * Returns an edit lambda that stores W2 clamped to [0, 5], so -1 is saved as 0.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setCompulsionW2Edit(value: Float): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.KEY_COMPULSION_W2] = value.coerceIn(0f, 5f)
}
