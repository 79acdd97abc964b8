/*
 * Suspends while the given manager removes one entry, returning the manager's result.
 */
package com.telrero.ui.screens

import com.telrero.data.WhitelistManager

suspend fun removeFromWhitelist(manager: WhitelistManager, entry: String) = manager.removeFromWhitelist(entry)
