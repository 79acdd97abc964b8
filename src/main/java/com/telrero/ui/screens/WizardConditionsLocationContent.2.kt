package com.telrero.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrero.ui.theme.black200

/**
 * Plain values are captured at construction, so a changed lat, lng, radius or altitude needs a new
 * instance. barometerAltitudeM is a MutableState, so reading it inside composition tracks later
 * updates.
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
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = black200,
        ) {
            // Every value and callback is passed through unchanged. Edits reach the caller only
            // through the on…Change callbacks; this class never writes its own fields.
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
