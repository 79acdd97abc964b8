/*
 * Returns an edit lambda that stores the bias clamped to [-10, 10], so 12.5 is saved as 10.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setCompulsionBiasEdit(value: Float): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.KEY_COMPULSION_BIAS] = value.coerceIn(-10f, 10f)
}
