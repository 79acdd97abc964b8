/*
 * Reads the chosen document as text and hands it to the backup manager to import. It then
 * refreshes the monitor and shows a toast with the imported setting and preset counts, or with the
 * failure message.
 */
package com.telrero.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import com.telrero.data.AppPreferences
import com.telrero.data.SettingsBackupManager

internal suspend fun importSettingsFromUri(context: Context, uriToImport: Uri, prefs: AppPreferences) {
    try {
        // A null stream leaves the text null, so the elvis operator throws and the catch block
        // reports that the file could not be read.
        val json = context.contentResolver.openInputStream(uriToImport)
            ?.bufferedReader().use { it?.readText() }
            ?: throw IllegalStateException("Could not read the selected file")

        val result = SettingsBackupManager.import(context, prefs, json)
        // This line runs only when the import returns normally, so an import that throws skips the
        // refresh.
        refreshMonitor(context)

        Toast.makeText(
            context,
            "Imported ${result.settingsImported} settings, ${result.presetsImported} presets",
            Toast.LENGTH_LONG
        ).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Import failed: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
