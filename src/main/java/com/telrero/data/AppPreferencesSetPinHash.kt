/*
 * Writes the hash and salt into the same preferences object, so both keys are updated together
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setPinHash(prefs: MutablePreferences, hash: String, salt: String) {
    prefs[AppPreferences.KEY_PIN_HASH] = hash
    prefs[AppPreferences.KEY_PIN_SALT] = salt
}
