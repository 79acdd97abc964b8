package com.telrero.ui.screens

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import com.telrero.detection.ScrollDetectorService

/** Whether the user has switched on the app's scroll detector in the accessibility settings. */
fun isScrollAccessibilityServiceEnabled(context: Context): Boolean {
    val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
    val detector = ComponentName(context, ScrollDetectorService::class.java)
    return enabled.split(':').any { ComponentName.unflattenFromString(it) == detector }
}
