/*
 * Holds an identifier, title, subtitle and vector icon; equality compares all four fields.
 */
package com.telrero.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class IntentCard(val id: String, val title: String, val subtitle: String, val icon: ImageVector)
