/*
 * While a paused or still share keeps the page and no listener runs, the share polls the page
 * itself, on its own one-shot alarm chain at ListenPlan.shareListenMs, for as long as
 * ListenPlan.shareListen holds.
 */
package app.galririo

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock

import androidx.core.content.ContextCompat

/** The share's own poll of the page. */
object ShareListen {
    const val ACTION_POLL = "app.galririo.SHARE_LISTEN"

    /** elapsedRealtime of the pending poll, 0 when none is armed. */
    @Volatile private var dueAt = 0L
    private var app: Context? = null
    private var receiver: BroadcastReceiver? = null

    private fun holds(): Boolean = ListenPlan.shareListen(
        LocationService.running, LocationService.paused, LocationService.stillNow,
        ListenService.live, PageHost.alive, PageHost.windowShown)

    /** No listener polls the page: arm the share's own poll when it should. */
    fun listenerGone(ctx: Context) {
        app = ctx.applicationContext
        if (dueAt == 0L && holds()) arm(ctx.applicationContext)
    }

    /** A fast read was asked: bring the pending poll in. */
    fun fastAsked() {
        val ctx = app ?: return
        if (ListenPlan.pullIn(dueAt, ListenService.fastTill, SystemClock.elapsedRealtime())) arm(ctx)
    }

    private fun pending(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, 34, Intent(ACTION_POLL).setPackage(ctx.packageName),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun arm(ctx: Context) {
        synchronized(this) {
            if (receiver == null) {
                val r = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) = poll(ctx)
                }
                ContextCompat.registerReceiver(ctx, r, IntentFilter(ACTION_POLL),
                    ContextCompat.RECEIVER_NOT_EXPORTED)
                receiver = r
            }
        }
        val now = SystemClock.elapsedRealtime()
        val due = now + ListenPlan.shareListenMs(ListenService.fastTill, now)
        ctx.getSystemService(AlarmManager::class.java)
            .setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, due, pending(ctx))
        dueAt = due
    }

    private fun poll(ctx: Context) {
        dueAt = 0L
        if (!holds()) return
        PageHost.listen()
        arm(ctx)
    }
}
