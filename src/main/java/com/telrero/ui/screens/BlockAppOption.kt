/*
 * Pairs an app's package name with its display label.
 */
package com.telrero.ui.screens

data class BlockAppOption(val packageName: String, val label: String)
