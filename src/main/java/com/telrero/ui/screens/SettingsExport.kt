/*
 * Builds a JSON string of the settings through the backup manager and writes its bytes to the
 * chosen document. A toast then shows either success or the message of the exception that was
 * caught.
 */
package com.telrero.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import com.telrero.data.AppPreferences
import com.telrero.data.SettingsBackupManager

internal suspend fun exportSettingsToUri(context: Context, prefs: AppPreferences, uri: Uri) {
    try {
        val json = SettingsBackupManager.export(context, prefs)
        context.contentResolver.openOutputStream(uri)?.use { os ->
            os.write(json.toByteArray())
        }
        Toast.makeText(context, "Settings exported", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(
            context,
            "Export failed: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}
