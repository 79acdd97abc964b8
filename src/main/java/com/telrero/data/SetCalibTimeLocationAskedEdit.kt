/*
 * Returns a suspend edit lambda that writes the given flag under KEY_CALIB_TIME_LOCATION_ASKED.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setCalibTimeLocationAskedEdit(asked: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.KEY_CALIB_TIME_LOCATION_ASKED] = asked
}
