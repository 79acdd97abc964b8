/*
 * Draws the editing form for a single calibration profile: an optional name, an hour range with an
 * overnight hint, a day selector, and optional location controls with a capture radius. Each input
 * writes its value straight into the shared mutable profile, and the next composition reads it
 * back from there. Location capture and removal go to caller-supplied callbacks. Address search
 * sets the coordinates itself.
 */
package com.telrero.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telrero.ui.theme.labelSecondary
import com.telrero.ui.theme.labelTertiary
import kotlin.math.roundToInt

/**
 * The Content extension on AnimatedVisibilityScope can only be called from inside an
 * AnimatedVisibility content block.
 */
private class ContextProfileVisibilityContent(
    private val profile: CalibrationProfileState,
    private val captureLocation: () -> Unit,
    private val onRemove: () -> Unit
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column {
            // Only custom profiles get an editable name. take(40) trims input, so a pasted
            // 50-character name keeps its first 40 characters. isError marks a blank or
            // whitespace-only name but does not reject it.
            if (profile.custom) {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = profile.name,
                    onValueChange = { profile.name = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Context name (required)") },
                    isError = profile.name.isBlank()
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "${formatHour(profile.startHour)} - ${formatHour(profile.endHour)}",
                style = MaterialTheme.typography.bodySmall,
                color = Color.White
            )
            // Each slider writes its hour independently, with no constraint between them, so
            // either order can be stored.
            HourSlider(profile.startHour) { profile.startHour = it }
            HourSlider(profile.endHour) { profile.endHour = it }
            // An end hour earlier than the start hour counts as an overnight range, so start 22
            // and end 5 reads as 22 → 5 the next day. Equal hours fall to the else branch and show
            // the tip.
            if (profile.endHour < profile.startHour) {
                Text(
                    text = "Overnight range: ${formatHour(profile.startHour)} → ${formatHour(profile.endHour)} (next day)",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            } else {
                Text(
                    text = "Tip: drag the end hour below the start hour for an overnight range (e.g. 22 → 5).",
                    style = MaterialTheme.typography.bodySmall,
                    color = labelTertiary
                )
            }
            // The selector receives the current mask and replaces the whole value on change.
            DayMaskSelector(profile.daysMask) { profile.daysMask = it }
            if (profile.custom) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "Only at a specific place",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White,
                        modifier = Modifier.weight(1f)
                    )
                    // This switch appears only for custom profiles. The location block below
                    // checks needsLocation alone, so a non-custom profile with needsLocation
                    // already true still shows the location controls.
                    Switch(
                        checked = profile.needsLocation,
                        onCheckedChange = { profile.needsLocation = it }
                    )
                }
            }
            if (profile.needsLocation) {
                Spacer(Modifier.height(8.dp))
                // Capturing is delegated to the caller. This button does not set locationCaptured
                // itself.
                OutlinedButton(onClick = captureLocation, modifier = Modifier.fillMaxWidth()) {
                    Text(if (profile.locationCaptured) "Capture location again (optional)" else "Capture this location")
                }
                // A picked address stores its coordinates and marks the location captured, just
                // like a direct capture.
                AddressSearchField { lat, lon ->
                    profile.latitude = lat
                    profile.longitude = lon
                    profile.locationCaptured = true
                }
                // The radius controls appear only once a place exists. The slider spans 100–1000
                // m, and the label rounds the value, so 347.6 displays as 348 m.
                if (profile.locationCaptured) {
                    Text("Radius: ${profile.radiusMeters.roundToInt()} m", style = MaterialTheme.typography.bodySmall, color = labelSecondary)
                    Slider(
                        value = profile.radiusMeters,
                        onValueChange = { profile.radiusMeters = it },
                        valueRange = 100f..1000f
                    )
                } else {
                    Text(
                        "Capture this place before continuing.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
            if (profile.custom) {
                // Removal is offered only for custom profiles and is handled entirely by the
                // caller's onRemove.
                TextButton(onClick = onRemove) { Text("Remove context") }
            }
        }
    }
}
