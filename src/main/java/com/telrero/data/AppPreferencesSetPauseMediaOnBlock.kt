/*
 * Stores the pause-media-on-block flag in the given mutable preferences
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setPauseMediaOnBlock(prefs: MutablePreferences, enabled: Boolean) {
    prefs[AppPreferences.KEY_PAUSE_MEDIA_ON_BLOCK] = enabled
}
