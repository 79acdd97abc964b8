/*
 * Holds a key, emoji, title and subtitle; equality and copy cover all four fields.
 */
package com.telrero.ui.screens

internal data class Milestone(val key: String, val emoji: String, val title: String, val subtitle: String)
