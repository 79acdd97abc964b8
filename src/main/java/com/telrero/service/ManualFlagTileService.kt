/*
 * A Quick Settings tile that always shows as inactive with a fixed label. A tap starts
 * MonitorService with the manual-flag action and marks the tile as the source.
 */
package com.telrero.service

import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

class ManualFlagTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        qsTile?.apply {
            state = Tile.STATE_INACTIVE
            label = "I'm stuck"
            updateTile()
        }
    }

    override fun onClick() {
        super.onClick()
        try {
            val intent = Intent(this, MonitorService::class.java).apply {
                action = MonitorService.ACTION_MANUAL_FLAG
                putExtra(MonitorService.EXTRA_FLAG_SOURCE, "quick-settings-tile")
            }
            // Any failure to start the service is ignored silently, so a tap can do nothing
            // without any feedback.
            startForegroundService(intent)
        } catch (_: Exception) {
        }
    }
}
