/*
 * Renders a checklist of installed apps, ticking each app whose package name is in the given
 * whitelist set. Toggling a box passes that package name to the add or remove callback. The class
 * holds no state of its own, so a box changes only once the caller supplies an updated set and
 * recomposes.
 */
package com.telrero.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telrero.data.WhitelistManager
import com.telrero.ui.theme.labelSecondary

internal class WhitelistAppsContent(
    private val installedApps: List<WhitelistManager.InstalledApp>,
    private val whitelistedPackages: Set<String>,
    private val onWhitelistAdd: (String) -> Unit,
    private val onWhitelistRemove: (String) -> Unit,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "These apps are never blocked.",
                style = MaterialTheme.typography.bodySmall,
                color = labelSecondary,
            )
            // An empty installedApps list leaves only the explanatory text.
            installedApps.forEach { app ->
                val checked = app.packageName in whitelistedPackages
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f gives the label all width left beside the checkbox, so long labels
                    // wrap rather than crowding it out.
                    Text(app.label, style = MaterialTheme.typography.bodyMedium, color = Color.White, modifier = Modifier.weight(1f))
                    // Checking calls onWhitelistAdd and unchecking calls onWhitelistRemove with
                    // the row's package name; rows repeating a package share one checked state.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { if (it) onWhitelistAdd(app.packageName) else onWhitelistRemove(app.packageName) },
                    )
                }
            }
        }
    }
}
