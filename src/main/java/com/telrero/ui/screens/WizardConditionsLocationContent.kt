/*
 * Builds a Compose form for choosing a location: a coordinate from the current position, an
 * address search or typed latitude and longitude, a match radius, and an optional altitude with a
 * margin. The caller owns every value. These composables show the values passed in and report each
 * edit through the matching callback, so the screen changes only when the caller passes new values
 * back. The class holds all parameters and, when invoked in an AnimatedVisibilityScope, draws a
 * rounded card around the surface content. That content shows the altitude block only while
 * altitude matching is on, and the block reads the shared barometer state.
 */
package com.telrero.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrero.ui.theme.amber600
import com.telrero.ui.theme.black200
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Lays out the location controls in a fixed order: heading, current-location button, address
 * search, coordinate fields, radius slider, altitude switch, and the altitude block.
 */
@Composable
internal fun WizardConditionsSurfaceContent(
    captureCurrentLocationForWizard: () -> Unit,
    onLocationLatChange: (Double) -> Unit,
    onLocationLngChange: (Double) -> Unit,
    locationLat: Double,
    locationLng: Double,
    locationRadius: Float,
    onLocationRadiusChange: (Float) -> Unit,
    locationAltEnabled: Boolean,
    onLocationAltEnabledChange: (Boolean) -> Unit,
    locationAltMeters: Double,
    onLocationAltMetersChange: (Double) -> Unit,
    locationAltMargin: Float,
    onLocationAltMarginChange: (Float) -> Unit,
    barometerAltitudeM: MutableState<Double?>,
) {
        Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("LOCATION", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium, letterSpacing = 1.sp), color = amber600)
                        // New coordinates from this capture reach the form only as new locationLat
                        // and locationLng arguments, which then rewrite the text fields through
                        // the effects below.
                        OutlinedButton(
                            onClick = captureCurrentLocationForWizard,
                            modifier = Modifier.fillMaxWidth(),
                            content = { Text("Use current location") }
                        )
                        // A picked address sets latitude and then longitude. The two fields follow
                        // when the value differs from what they hold.
                        AddressSearchField(onResolved = { lat, lng ->
                            onLocationLatChange(lat)
                            onLocationLngChange(lng)
                        })
                        // A coordinate of 0.0 counts as unset, so the field starts empty
                        var latInput by remember { mutableStateOf("") }
                        var lngInput by remember { mutableStateOf("") }
                        // Typed text that already reads as the value is left as typed.
                        LaunchedEffect(locationLat) { if (latInput.toDoubleOrNull() != locationLat) latInput = if (locationLat == 0.0) "" else String.format(Locale.US, "%.6f", locationLat) }
                        LaunchedEffect(locationLng) { if (lngInput.toDoubleOrNull() != locationLng) lngInput = if (locationLng == 0.0) "" else String.format(Locale.US, "%.6f", locationLng) }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // All typed text is kept, but only text that parses as a number is
                            // forwarded. Typing "-" or clearing the field sends nothing, so the
                            // stored latitude stays as it was. Because the effect's key has not
                            // changed, the field is not refilled, and the partial text stays
                            // visible.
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
                            // The longitude field works like the latitude field: only parseable
                            // text reaches onLocationLngChange, and nothing here checks that the
                            // number is a valid longitude.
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
                        // The radius is rounded for both the label and the slider value. For
                        // example, 152.6f shows as "Radius: 153m". The slider's range is 50 to
                        // 2000, and each new value is converted back to Float for the caller.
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
                            // The switch shows only the locationAltEnabled argument, so it moves
                            // only after the caller stores the new state from
                            // onLocationAltEnabledChange.
                            Switch(
                                checked = locationAltEnabled,
                                onCheckedChange = onLocationAltEnabledChange
                            )
                        }
                        // Hiding this block only removes it from the screen. The altitude and
                        // margin values are left as they are and are not reset here.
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

/** The altitude to match and its margin, with the barometer's reading when the device has one. */
@Composable
private fun WizardConditionsAltitudeContent(
    locationAltMeters: Double,
    onLocationAltMetersChange: (Double) -> Unit,
    locationAltMargin: Float,
    onLocationAltMarginChange: (Float) -> Unit,
    barometerAltitudeM: MutableState<Double?>,
) {
    // Both sliders show rounded whole meters and send whole-meter values back, so fractional
    // altitudes or margins are lost after the first drag.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The altitude range runs from -100 to 3000 meters. Values are sent to the caller as
        // Double.
        LabeledSlider("Altitude (m)", locationAltMeters.roundToInt(), -100f..3000f, { onLocationAltMetersChange(it.toDouble()) }, false)
        // The margin is limited to 1 to 50 meters on either side of the altitude. Values are
        // converted back to Float for the caller.
        LabeledSlider("Margin ± (m)", locationAltMargin.roundToInt(), 1f..50f, { onLocationAltMarginChange(it.toFloat()) })
        // Reading the MutableState during composition subscribes to it, so the button appears,
        // disappears or updates whenever the barometer reading changes. A click copies the reading
        // shown at that moment into the altitude.
        barometerAltitudeM.value?.let { baro ->
            OutlinedButton(onClick = { onLocationAltMetersChange(baro) }, modifier = Modifier.fillMaxWidth()) { BarometerButtonContent(baro) }
        }
    }
}

/**
 * Stores every value and callback of the location form so the form can be drawn later by invoking
 * this object as an extension on an AnimatedVisibilityScope. Because of that receiver, it can only
 * be called inside an animated-visibility content block.
 */
internal class WizardConditionsLocationContent(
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
    private val barometerAltitudeM: MutableState<Double?>,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // The card fills the available width and has 12dp rounded corners on the black200
        // background. The Column inside adds 16dp of padding.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = black200,
        ) {
            // Every parameter is passed through unchanged. Edits go straight to the caller's
            // callbacks, and this object keeps no state of its own.
            WizardConditionsSurfaceContent(
                captureCurrentLocationForWizard = captureCurrentLocationForWizard,
                onLocationLatChange = onLocationLatChange,
                onLocationLngChange = onLocationLngChange,
                locationLat = locationLat,
                locationLng = locationLng,
                locationRadius = locationRadius,
                onLocationRadiusChange = onLocationRadiusChange,
                locationAltEnabled = locationAltEnabled,
                onLocationAltEnabledChange = onLocationAltEnabledChange,
                locationAltMeters = locationAltMeters,
                onLocationAltMetersChange = onLocationAltMetersChange,
                locationAltMargin = locationAltMargin,
                onLocationAltMarginChange = onLocationAltMarginChange,
                barometerAltitudeM = barometerAltitudeM,
            )
        }
    }
}
