/*
 * Deletes the preset through the DAO, then calls refreshMonitor once the delete has returned.
 */
package com.telrero.ui.screens

import android.content.Context
import com.telrero.data.Preset
import com.telrero.data.db.AppDatabase

suspend fun deletePreset(
    db: AppDatabase,
    preset: Preset,
    context: Context,
) {
	db.presetDao().delete(preset)
	refreshMonitor(context)
}
