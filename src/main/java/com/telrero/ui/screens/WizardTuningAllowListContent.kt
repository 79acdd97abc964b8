/*
 * Renders the allow-list section of a tuning wizard step: a caption, a switch for the mode, and,
 * only while the mode is on, one checkbox row per installed app. The class keeps no state of its
 * own. Values come in through the constructor, and changes go out through the two callbacks, so
 * the switch and checkboxes move only when the caller supplies updated values. Content is an
 * extension on AnimatedVisibilityScope, so it can only be called inside an animated visibility
 * block, though it uses nothing from that scope.
 */
package com.telrero.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telrero.data.WhitelistManager
import com.telrero.ui.theme.amber600
import com.telrero.ui.theme.labelSecondary

class WizardTuningAllowListContent(
    private val allowListModeEnabled: Boolean,
    private val installedApps: List<WhitelistManager.InstalledApp>,
    private val onAllowListModeChange: (Boolean) -> Unit,
    private val allowListPackages: Set<String>,
    private val onAllowListTogglePackage: (String) -> Unit,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "When this preset is active, block every app except the ones ticked below. Apps in your global whitelist stay exempt.",
                color = labelSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label and its color follow the same flag as the switch, and amber marks
                // strict mode as on.
                Text(
                    text = if (allowListModeEnabled) "Strict mode on" else "Allow-list off",
                    color = if (allowListModeEnabled) amber600 else Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // The switch does not flip itself: it passes the requested value to
                // onAllowListModeChange and changes only when allowListModeEnabled comes back
                // changed.
                Switch(checked = allowListModeEnabled, onCheckedChange = onAllowListModeChange)
            }
            // When the mode is off, the app rows are not composed at all, though allowListPackages
            // keeps its entries.
            if (allowListModeEnabled) {
                // One row per installed app; the checkbox shows whether it is on the allow-list.
                installedApps.forEach { app ->
                    val checked = app.packageName in allowListPackages
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            app.label,
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f),
                        )
                        // The checkbox's new value is ignored and only the package name is passed
                        // on, so the caller decides whether to add or remove it. The keys keep one
                        // lambda instance across recompositions until the callback or the app
                        // changes.
                        val onToggle = remember(onAllowListTogglePackage, app) {
                            { _: Boolean -> onAllowListTogglePackage(app.packageName) }
                        }
                        Checkbox(checked = checked, onCheckedChange = onToggle)
                    }
                }
            }
        }
    }
}
