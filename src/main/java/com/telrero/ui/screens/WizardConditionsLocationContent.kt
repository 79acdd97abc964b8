package com.telrero.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrero.ui.theme.amber600
import kotlin.math.roundToInt

/**
 * Renders the location step of the wizard. It holds no state of its own apart from the text
 * fields. Every value comes from the caller, and every edit goes back through a callback.
 */
private class WizardConditionsLocationContent(
    private val captureCurrentLocationForWizard: () -> Unit,
    private val onLocationLatChange: (Double) -> Unit,
    private val onLocationLngChange: (Double) -> Unit,
    private val locationLat: Double,
    private val locationLng: Double,
    private val locationRadius: Float,
    private val onLocationRadiusChange: (Float) -> Unit,
    private val locationAltEnabled: Boolean,
    private val onLocationAltEnabledChange: (Boolean) -> Unit,
    private val locationAltMeters: Double,
    private val onLocationAltMetersChange: (Double) -> Unit,
    private val locationAltMargin: Float,
    private val onLocationAltMarginChange: (Float) -> Unit,
    private val barometerAltitudeM: MutableState<Double>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Section heading in the amber accent used by this step's fields.
                        Text("LOCATION", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium, letterSpacing = 1.sp), color = amber600)
                        OutlinedButton(
                            onClick = captureCurrentLocationForWizard,
                            modifier = Modifier.fillMaxWidth(),
                            content = { Text("Use current location") }
                        )
                        // A picked address sets latitude and then longitude. The two fields follow
                        // through their remember keys.
                        AddressSearchField(onLocationSelected = { lat, lng ->
                            onLocationLatChange(lat)
                            onLocationLngChange(lng)
                        })
                        // A coordinate of 0.0 counts as unset, so the field starts empty
                        var latInput by androidx.compose.runtime.remember(locationLat) { mutableStateOf(if (locationLat == 0.0) "" else String.format(java.util.Locale.US, "%.6f", locationLat)) }
                        var lngInput by androidx.compose.runtime.remember(locationLng) { mutableStateOf(if (locationLng == 0.0) "" else String.format(java.util.Locale.US, "%.6f", locationLng)) }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The raw text is kept even when it does not parse, such as a lone
                            // "-". Only parseable text is forwarded, so a half-typed entry leaves
                            // the stored latitude unchanged.
                            OutlinedTextField(
                                value = latInput,
                                onValueChange = {
                                    latInput = it
                                    it.toDoubleOrNull()?.let(onLocationLatChange)
                                },
                                label = { Text("Latitude") },
                                modifier = Modifier.weight(1f),
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = amber600,
                                    cursorColor = amber600
                                )
                            )
                            // Same rule as latitude: an unparseable entry keeps the text but
                            // leaves the stored longitude unchanged.
                            OutlinedTextField(
                                value = lngInput,
                                onValueChange = {
                                    lngInput = it
                                    it.toDoubleOrNull()?.let(onLocationLngChange)
                                },
                                label = { Text("Longitude") },
                                modifier = Modifier.weight(1f),
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = amber600,
                                    cursorColor = amber600
                                )
                            )
                        }
                        // The slider works in whole metres over 50 to 2000, so label and thumb
                        // share one rounding. For example, 149.6 shows as 150m, and moving the
                        // thumb reports 150.0.
                        LabeledSlider(
                            label = "Radius: ${locationRadius.roundToInt()}m",
                            value = locationRadius.roundToInt(),
                            range = 50f..2000f,
                            onValueChange = { onLocationRadiusChange(it.toFloat()) }
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Altitude matching", color = Color.White, style = MaterialTheme.typography.bodyMedium)
                            Switch(
                                checked = locationAltEnabled,
                                onCheckedChange = onLocationAltEnabledChange
                            )
                        }
                        // The altitude controls are composed only while matching is on. Their
                        // stored values stay with the caller when it is switched off.
                        AnimatedVisibility(visible = locationAltEnabled) {
                            WizardConditionsAltitudeContent(
                                locationAltMeters = locationAltMeters,
                                onLocationAltMetersChange = onLocationAltMetersChange,
                                locationAltMargin = locationAltMargin,
                                onLocationAltMarginChange = onLocationAltMarginChange,
                                barometerAltitudeM = barometerAltitudeM
                            )
                        }
                    }
    }
}
