/*
 * Flips a preset's default flag in the database, then calls refreshMonitor with the context.
 */
package com.telrero.ui.screens

import android.content.Context

import com.telrero.data.Preset
import com.telrero.data.db.AppDatabase

internal suspend fun saveDefaultPreset(preset: Preset, db: AppDatabase, context: Context) {
    if (preset.isDefault) {
        db.presetDao().upsert(preset.copy(isDefault = false))
    } else {
        // Runs before the upsert, so this preset's true flag is written last.
        db.presetDao().clearDefaultFlag()
        db.presetDao().upsert(preset.copy(isDefault = true))
    }
    refreshMonitor(context)
}
