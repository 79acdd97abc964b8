/*
 * Navigation routes, one fixed route string per bottom-level screen.
 */
package com.telrero.ui.navigation

sealed class Screen(val route: String) {
    object Home : Screen("home")
    object Rules : Screen("rules")
    object Progress : Screen("progress")
    object More : Screen("more")
}
