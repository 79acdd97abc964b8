package com.telrero.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.State

import com.telrero.data.Preset
import com.telrero.data.db.AppDatabase

import java.util.UUID

/**
 * Priority comes from the allPresets snapshot. For example, priorities 5 and 2 give the copy 1,
 * and an empty list gives -1.
 */
suspend fun duplicatePreset(db: AppDatabase, preset: Preset, context: Context, allPresets: State<List<Preset>>) {
    val dao = db.presetDao()
    // The copy always starts disabled and not the default, whatever the source's flags were.
    val newPreset = preset.copy(
        id = UUID.randomUUID().toString(),
        name = "${preset.name} (copy)",
        // Place the copy below every existing preset
        priority = (allPresets.value.minOfOrNull { it.priority } ?: 0) - 1,
        isEnabled = false,
        isDefault = false,
        createdAt = System.currentTimeMillis(),
    )
    dao.upsert(newPreset)
    Toast.makeText(context, "Duplicated (disabled until you enable it): ${preset.name}", Toast.LENGTH_SHORT).show()
    refreshMonitor(context)
}
