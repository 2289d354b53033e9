/*
 * Shows a fixed, inactive SOS tile and, on tap, starts the countdown activity while collapsing the
 * shade. API 34 and later take the PendingIntent from SosEntry.countdown; older releases pass a
 * plain Intent with NEW_TASK to the deprecated overload.
 */
package app.galririo

import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * The Quick Settings tile: pull down the shade, tap SOS.
 *
 * onClick opens the countdown activity and startActivityAndCollapse collapses the
 * shade; from API 34 on it goes through SosEntry.countdown()'s PendingIntent.
 */
class SosTileService : TileService() {

    override fun onStartListening() {
        // qsTile can be null while the tile is not bound, and then there is nothing to update.
        val tile = qsTile ?: return
        tile.state = Tile.STATE_INACTIVE
        tile.label = getString(R.string.sos_tile)
        // Tile.subtitle exists only from API 29, hence the guard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            tile.subtitle = getString(R.string.sos_tile_sub)
        // The spoken label joins the app name and the tile label.
        tile.contentDescription = "${getString(R.string.app_name)}, ${getString(R.string.sos_tile)}"
        tile.updateTile()
    }

    override fun onClick() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(SosEntry.countdown(this))
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(
                    Intent(this, SosCountdownActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        } catch (_: Throwable) { }
    }
}
