package com.telrero.ui.screens

/**
 * This class is private to the file, so only code here can build or read it. Equality compares all
 * three fields.
 */
private data class ResolvedAddress(val latitude: Double, val longitude: Double, val displayName: String)
