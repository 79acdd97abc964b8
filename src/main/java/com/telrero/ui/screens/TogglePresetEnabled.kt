/*
 * Flips a preset's enabled flag in the database, shows a toast, then calls refreshMonitor.
 */
package com.telrero.ui.screens

import android.content.Context
import android.widget.Toast

import com.telrero.data.Preset
import com.telrero.data.db.AppDatabase

internal suspend fun togglePresetEnabled(db: AppDatabase, preset: Preset, context: Context) {
    db.presetDao().upsert(preset.copy(isEnabled = !preset.isEnabled))
    // The preset still holds the old value, so isEnabled true means it was just disabled.
    Toast.makeText(context, if (preset.isEnabled) "Disabled: ${preset.name}" else "Enabled: ${preset.name}", Toast.LENGTH_SHORT).show()
    refreshMonitor(context)
}
