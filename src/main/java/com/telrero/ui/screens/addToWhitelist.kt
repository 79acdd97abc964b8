/*
 * Suspends while the given manager adds one entry, returning the manager's result.
 */
package com.telrero.ui.screens

import com.telrero.data.WhitelistManager

suspend fun addToWhitelist(manager: WhitelistManager, entry: String) = manager.addToWhitelist(entry)
