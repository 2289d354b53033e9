/*
 * Brings a share back: the remembered share ("auto", set while sharing, with whether it outlives
 * the window), restarted by onOrphanTick when the system ended the process, and the alarm that
 * resumes a timed pause at its end. Also answers whether the app's notifications show.
 */
package app.galririo

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.core.app.NotificationManagerCompat

/** Restarting and resuming the share. */
object ShareResume {
    /** Holds the remembered share's keepSharing while one is remembered. */
    private const val PREF_AUTO = "share_auto"

    /** True while a resume boots the page. */
    @Volatile var resuming = false
        private set

    fun notificationsVisible(ctx: Context): Boolean =
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /** Remembers a running share, so that it can come back after the system ends the process. */
    fun remember(ctx: Context, keepSharing: Boolean) {
        prefs(ctx).edit().putBoolean(PREF_AUTO, keepSharing).apply()
    }

    fun forgetAuto(ctx: Context) {
        prefs(ctx).edit().remove(PREF_AUTO).apply()
    }

    /** The system ended the process: restart a remembered share, booting the page headless. */
    fun onOrphanTick(ctx: Context) {
        val p = prefs(ctx)
        if (LocationService.running || !p.contains(PREF_AUTO)) return
        resuming = true
        try {
            if (PageHost.bootHeadless(ctx.applicationContext, false))
                LocationService.start(ctx, p.getBoolean(PREF_AUTO, false))
        } finally {
            resuming = false
        }
    }

    private fun pending(ctx: Context): PendingIntent =
        PendingIntent.getBroadcast(ctx, 33, Intent(ctx, PauseEndReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Resumes the paused share at [until] (wall-clock ms). */
    fun arm(ctx: Context, until: Long) = Alarms.wakeAt(ctx, until, pending(ctx))

    fun disarm(ctx: Context) {
        ctx.getSystemService(AlarmManager::class.java)?.cancel(pending(ctx))
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("starling", Context.MODE_PRIVATE)

    /** The end of a timed pause. */
    class PauseEndReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val until = SharePause.until(context) ?: return
            if (until in 1..System.currentTimeMillis()) LocationService.resume(context)
        }
    }
}
