/*
 * Runs one fixed sequence of teardown calls against the given Context. Most steps are wrapped in
 * runCatching, so one failing step does not stop the rest. The key deletion and the final data
 * clear are not wrapped.
 */
package app.galririo

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * The panic sweep: wipe everything local. Stops the services, deletes the
 * Keystore key that wraps the vault data key, cancels every scheduled thing,
 * clears notifications and channels, and finally clears the app's data.
 */
object Wipe {

    /**
     * Returns nothing, so the caller cannot tell which of the wrapped steps failed.
     */
    fun everything(ctx: Context) {
        // Stop the recorders first, so nothing writes while we erase.
        runCatching { LocationService.stop(ctx) }
        runCatching { ListenService.stop(ctx) }

        // The Keystore-wrapped blobs in the prefs become undecryptable once
        // this key is gone.
        KeystoreVault.deleteKey()

        // Cancel scheduled check-ins and the arrival watch.
        runCatching { ShareReminder.cancel(ctx) }
        runCatching { ArrivalWatch.cancel(ctx) }
        runCatching { SharePause.clearRecord(ctx) }
        runCatching { ReviewReminder.cancel(ctx) }
        // Disarm any pending auto-resume and forget the remembered trip.
        runCatching { ShareResume.disarm(ctx) }
        runCatching { ShareResume.forgetAuto(ctx) }

        // Have the system revoke background location once the process is killed.
        if (Build.VERSION.SDK_INT >= 33) {
            runCatching {
                ctx.revokeSelfPermissionsOnKill(
                    listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                )
            }
        }

        // Notifications: clear them all, then delete every channel.
        val nm = ctx.getSystemService(NotificationManager::class.java)
        runCatching { nm.cancelAll() }
        // Each deletion is wrapped on its own, so a channel that fails to delete does not stop the
        // loop over the rest.
        listOf(
            "share", "listen",
            "events", "events_arrive", "events_leave", "events_checkin", "events_sos_alarm",
            "events_sos",
        ).forEach { runCatching { nm.deleteNotificationChannel(it) } }

        // clearApplicationUserData wipes the app's data and kills the process,
        // so it goes last. It does not clear Keystore entries, which is why the
        // explicit deleteKey above is required.
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.clearApplicationUserData()
    }
}
