/*
 * Returns an edit lambda that stores W1 clamped to [0, 2], so 3.5 is saved as 2.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setCompulsionW1Edit(value: Float): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.KEY_COMPULSION_W1] = value.coerceIn(0f, 2f)
}
