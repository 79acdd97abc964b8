/*
 * Returns an edit lambda that stores W3 clamped to [0, 2], so 2.4 is saved as 2.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setCompulsionW3Edit(value: Float): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.KEY_COMPULSION_W3] = value.coerceIn(0f, 2f)
}
