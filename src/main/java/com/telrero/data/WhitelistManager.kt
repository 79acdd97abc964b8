/*
 * Keeps the user's whitelist of package names in AppPreferences and lists installed apps to choose
 * from. Each add or remove reads the current set once with first(), edits a copy and writes the
 * whole set back. getInstalledApps calls the package manager directly, on the calling thread.
 */
package com.telrero.data

import android.content.Context
import android.content.pm.ApplicationInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class WhitelistManager(
    private val context: Context,
    private val prefs: AppPreferences,
) {
    val whitelistedPackages: Flow<Set<String>> = prefs.whitelist

    suspend fun addToWhitelist(packageName: String) {
        // toMutableSet gives a new set to edit, so the value taken from the flow is not changed in
        // place.
        val current = prefs.whitelist.first().toMutableSet()
        current.add(packageName)
        prefs.setWhitelist(current)
    }

    suspend fun removeFromWhitelist(packageName: String) {
        // Removing a name that is absent leaves the set unchanged, but it is still written back.
        val current = prefs.whitelist.first().toMutableSet()
        current.remove(packageName)
        prefs.setWhitelist(current)
    }

    suspend fun isWhitelisted(packageName: String): Boolean {
        return prefs.whitelist.first().contains(packageName)
    }

    fun getInstalledApps(): List<InstalledApp> {
        val pm = context.packageManager
        val appInfos = pm.getInstalledApplications(0)

        // sortedBy compares labels as plain Strings, so the order is case-sensitive: uppercase
        // letters sort before lowercase.
        return appInfos
            .asSequence()
            .filter { it.packageName != context.packageName }
            .filter { pm.getLaunchIntentForPackage(it.packageName) != null }
            .filter {
                // Drop system apps under "com.android." unless they are in the
                // default whitelist; all other apps are kept.
                if (it.flags and ApplicationInfo.FLAG_SYSTEM == 0) return@filter true
                val isOsService = it.packageName.startsWith("com.android.") &&
                    !AppPreferences.DEFAULT_WHITELIST.contains(it.packageName)
                !isOsService
            }
            .map { InstalledApp(it.packageName, pm.getApplicationLabel(it).toString()) }
            .distinctBy { it.packageName }
            .sortedBy { it.label }
            .toList()
    }

    data class InstalledApp(val packageName: String, val label: String)
}
