/*
 * Gives a screen two ways to get coordinates: a remembered trigger that checks the fine-location
 * permission and location services before reading a cached fix, and an address field that resolves
 * typed text through Geocoder. The trigger either captures at once or asks for permission and
 * resumes in the launcher callback, with a remembered flag carrying the request across. Address
 * lookup runs the blocking Geocoder call on the IO dispatcher, then returns to the main thread to
 * update state, show toasts and report coordinates. A private data class holds the last resolved
 * address for display and for opening a map.
 */
package com.telrero.ui.screens

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Returns a lambda to call from a click handler; onCaptured may run during that call or later from
 * the permission callback, and never runs if no cached fix exists.
 */
@Composable
fun rememberLocationCapture(onCaptured: (lat: Double, lng: Double, alt: Double?) -> Unit): () -> Unit {
    val context = LocalContext.current
    // Marks that the permission dialog came from the trigger, so that a grant goes on to capture
    // instead of stopping at the permission.
    var pendingCapture by remember { mutableStateOf(false) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted && pendingCapture) {
            // Re-check location services after permission granted
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Permission alone is not enough; with services off it opens system settings, and
            // nothing resumes afterwards, so the user has to press the trigger again.
            if (!locationManager.isLocationEnabled) {
                Toast.makeText(context, "Location services are off. Enable them in Settings.", Toast.LENGTH_LONG).show()
                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            } else {
                doCapture(context, onCaptured)
            }
        } else if (!granted) {
            // Shown on any denial, whether or not a capture was pending.
            Toast.makeText(context, "Location permission denied.", Toast.LENGTH_SHORT).show()
        }
        // Cleared after every result so the flag never stays set into the next request.
        pendingCapture = false
    }

    return {
        // Checked each time the lambda runs, not at composition, so a permission granted or
        // revoked since then is seen.
        val hasPermission = ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasPermission) {
            // Must be set before launch so the callback sees it as true.
            pendingCapture = true
            permissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            // Check if location services are enabled
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (!locationManager.isLocationEnabled) {
                Toast.makeText(context, "Location services are off. Enable them in Settings.", Toast.LENGTH_LONG).show()
                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            } else {
                doCapture(context, onCaptured)
            }
        }
    }
}

/**
 * Reads only the cached last-known fixes and never requests a fresh one; it runs only after both
 * the permission and services checks pass. Providers are tried as network, then GPS, then passive,
 * and the first non-null fix wins, so if network has none but GPS does, the GPS coordinates are
 * reported.
 */
private fun doCapture(context: Context, onCaptured: (Double, Double, Double?) -> Unit) {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        ?: locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        ?: locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)

    // Null only when none of the three providers holds a cached fix; onCaptured is then not
    // called.
    if (location != null) {
        // Altitude is passed as null when the fix carries none, rather than as zero.
        onCaptured(location.latitude, location.longitude, if (location.hasAltitude()) location.altitude else null)
        Toast.makeText(context, "Location captured", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "No location available. Try again shortly.", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Keeps the query text, a busy flag and the last successful result in remembered state; onResolved
 * gets only coordinates, while the display name stays local.
 */
@Composable
fun AddressSearchField(onResolved: (lat: Double, lng: Double) -> Unit) {
    val context = LocalContext.current
    var address by remember { mutableStateOf("") }
    var isSearching by remember { mutableStateOf(false) }
    // Replaced only on success, so a failed search leaves the previous result on screen.
    var resolved by remember { mutableStateOf<ResolvedAddress?>(null) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedTextField(
                value = address,
                onValueChange = { address = it },
                label = { Text("Search address") },
                modifier = Modifier.weight(1f),
                singleLine = true
            )
            // Disabled while a lookup runs or the text is blank, which keeps lookups from
            // overlapping; the query is copied before launching, so edits made during the lookup
            // do not change what is searched.
            OutlinedButton(
                onClick = {
                    val query = address
                    isSearching = true

                    // On the main thread: the lookup ends in a toast or in onResolved.
                    scope.launch(Dispatchers.Main) {
                        // Guard: Geocoder may have no backend on some devices.
                        if (!Geocoder.isPresent()) {
                            // Cleared on this early exit too, otherwise the button would stay
                            // disabled.
                            isSearching = false
                            Toast.makeText(
                                context,
                                "Address lookup isn't available on this device. " +
                                    "Use current location or enter coordinates below.",
                                Toast.LENGTH_LONG
                            ).show()
                            return@launch
                        }

                        // Geocoder.getFromLocationName() blocks; run it off the main thread.
                        val result = withContext(Dispatchers.IO) {
                            try {
                                @Suppress("DEPRECATION")
                                val results = Geocoder(context, Locale.getDefault())
                                    .getFromLocationName(query, 1)
                                // At most one result is requested; firstOrNull turns both a null
                                // and an empty list into null.
                                results?.firstOrNull()
                            } catch (_: Exception) {
                                // Any lookup failure falls through to the "no results" toast.
                                null
                            }
                        }

                        // Reset after both outcomes, before either branch runs.
                        isSearching = false

                        if (result != null) {
                            // Street, locality and country in that order, skipping nulls and
                            // blanks; with no street, "Lyon" and "France" give "Lyon, France", and
                            // if all three are missing the raw query is shown instead.
                            val name = listOfNotNull(
                                result.thoroughfare,
                                result.locality,
                                result.countryName
                            ).filter { it.isNotBlank() }.joinToString(", ")
                            resolved = ResolvedAddress(result.latitude, result.longitude, name.ifBlank { query })
                            onResolved(result.latitude, result.longitude)
                        } else {
                            Toast.makeText(
                                context,
                                "Couldn't find that address — try adding city/country, or check your connection.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                },
                enabled = !isSearching && address.isNotBlank()
            ) {
                Text(if (isSearching) "…" else "Find")
            }
        }

        // Appears only after a successful lookup.
        resolved?.let { r ->
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Found: ${r.displayName}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary
            )
            // Opens a geo URI centred on the point, repeating the coordinates with the encoded
            // display name as the label.
            TextButton(
                onClick = {
                    val uri = Uri.parse(
                        "geo:${r.latitude},${r.longitude}?q=${r.latitude},${r.longitude}(${Uri.encode(r.displayName)})"
                    )
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            ) {
                Text("To change location, use coordinates below",
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
/**
 * Values taken from the single Geocoder result, plus the label shown under "Found:".
 */
private data class ResolvedAddress(val latitude: Double, val longitude: Double, val displayName: String)
