package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Marks a milestone as already shown. Appends it to the stored CSV list.
 */
internal suspend fun markMilestoneShownPrefs(
    prefs: MutablePreferences,
    current: Set<String>,
    key: String
) {
    // The set union ignores an already shown key; the stored value is comma-separated.
    prefs[AppPreferences.KEY_MILESTONES_SHOWN] = (current + key).joinToString(",")
}
