/*
 * Restores preferences from a JSON snapshot whose top-level names are preference key names,
 * writing each value under a key of its tagged type. Keys that the snapshot does not mention keep
 * their current values.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import org.json.JSONArray
import org.json.JSONObject

// Each snapshot entry is an object with a "type" tag and a "value"; unknown types are skipped.
internal suspend fun importPreferencesSnapshotPrefs(prefs: MutablePreferences, json: JSONObject) {
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // Excluded key names are never restored, even when they appear in the snapshot.
        if (key in AppPreferences.BACKUP_EXCLUDED_KEY_NAMES) continue
        // Top-level values that are not JSON objects are skipped.
        val entry = json.optJSONObject(key) ?: continue
        when (entry.optString("type")) {
            "string" -> prefs[stringPreferencesKey(key)] = entry.optString("value")
            "stringSet" -> {
                // A missing or non-array value becomes an empty set.
                val array = entry.optJSONArray("value") ?: JSONArray()
                prefs[stringSetPreferencesKey(key)] =
                    (0 until array.length()).mapNotNull { array.optString(it) }.toSet()
            }
            "int" -> prefs[intPreferencesKey(key)] = entry.optInt("value")
            "bool" -> prefs[booleanPreferencesKey(key)] = entry.optBoolean("value")
            "long" -> prefs[longPreferencesKey(key)] = entry.optLong("value")
            "float" -> prefs[floatPreferencesKey(key)] = entry.optDouble("value").toFloat()
        }
    }
}
