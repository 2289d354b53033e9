/*
 * The Quick Settings share tile: shows TilePlan.look for the share and acts on TilePlan.tap. Its
 * companion reads the lock word as the page last said it, or else whether a lock exists.
 */
package app.galririo

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** Pull down the shade, tap to start, stop or resume the share. */
class ShareTile : TileService() {

    override fun onStartListening() = show()

    private fun show() {
        val tile = qsTile ?: return
        when (TilePlan.look(LocationService.live, LocationService.paused)) {
            TilePlan.Look.ON -> { tile.state = Tile.STATE_ACTIVE; tile.label = getString(R.string.share_tile_on) }
            TilePlan.Look.PAUSED -> { tile.state = Tile.STATE_ACTIVE; tile.label = getString(R.string.share_tile_paused) }
            TilePlan.Look.OFF -> { tile.state = Tile.STATE_INACTIVE; tile.label = getString(R.string.share_tile) }
        }
        tile.updateTile()
    }

    override fun onClick() {
        when (TilePlan.tap(LocationService.live, LocationService.paused, lockWord(this))) {
            TilePlan.Tap.STOP -> LocationService.stop(this)
            TilePlan.Tap.RESUME -> LocationService.resume(this)
            TilePlan.Tap.START -> open(MainActivity.ask(this, "start"))
            TilePlan.Tap.OPEN -> open(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        show()
    }

    private fun open(intent: Intent) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(PendingIntent.getActivity(this, 40, intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(intent)
            }
        } catch (_: Throwable) { }
    }

    companion object {
        /** The lock word: the page's while it is alive, else whether a lock exists. */
        fun lockWord(ctx: Context): String = TilePlan.lockNow(PageHost.alive, PageHost.lockWord,
            ctx.getSharedPreferences("starling", Context.MODE_PRIVATE).getBoolean(PageHost.PREF_LOCK, false))

        fun lockOn(ctx: Context): Boolean = lockWord(ctx) == "locked"
    }
}
