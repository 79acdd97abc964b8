/*
 * Renders the inside of a button row: a small speed icon, a gap, then a label quoting the
 * barometer altitude rounded to whole metres.
 */
package com.telrero.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Button content offering the barometer altitude, shown in whole metres.
 */
@Composable
fun RowScope.BarometerButtonContent(baro: Double) {
    Icon(imageVector = Icons.Default.Speed, contentDescription = null,
        modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    // "%.0f" drops the fraction with half-up rounding, so 123.5 shows as "124m", and Locale.US
    // keeps the number's format independent of the device locale.
    Text("Use barometer altitude (${"%.0f".format(Locale.US, baro)}m)")
}
