/*
 * Runs the location share as a foreground service of type location. While running and not paused
 * it takes fixes from LocationManager and hands each to the page; its own one-shot alarm chain,
 * at ListenPlan's cadence, holds the device awake and asks for a fix while the share wakes the
 * device. The companion holds the state that outlives one service object, as ListenService's does,
 * and the entry points: start, pause, resume, stop, refreshNotification, holdAwake, tickIfOverdue.
 */
package app.galririo

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import org.json.JSONObject

/** Foreground service that shares the device's location with the page. */
class LocationService : Service(), LocationListener {

    private val tickIntent: PendingIntent by lazy {
        PendingIntent.getBroadcast(
            this, 31,
            Intent(ACTION_TICK).setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private var receiving = false
    private var tickArmed = false
    private var tickDueAt: Long = 0 // elapsedRealtime of the pending tick
    private var updating = false
    /** The fix before the newest, for [stillNow]. */
    private var lastFix: Location? = null

    private val tickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onTick()
    }

    /** One tick: while the share wakes the device, hold it awake and ask for a fix. */
    private fun onTick() {
        if (!live) return
        if (ListenPlan.shareWakes(running, paused, stillNow)) {
            holdAwake(this)
            askFix()
        }
        ShareListen.listenerGone(applicationContext)
        armTick()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val type = if (Build.VERSION.SDK_INT >= 29)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
        try {
            ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(), type)
        } catch (_: Exception) {
            stopAsked = true
            stopSelf()
            return START_NOT_STICKY
        }
        // A share needs the page to hand its fixes to, and a location to share.
        if (stopAsked || !located(this) || !PageHost.alive) {
            stopAsked = true; stopSelf()
            return START_NOT_STICKY
        }
        running = true
        instance = this
        ShareResume.remember(this, keepSharing)
        LastWord.watch(this)
        if (!receiving) {
            ContextCompat.registerReceiver(this, tickReceiver,
                IntentFilter(ACTION_TICK), ContextCompat.RECEIVER_NOT_EXPORTED)
            receiving = true
        }
        if (!paused) startUpdates()
        armTick()
        return START_NOT_STICKY
    }

    private fun provider(): String =
        if (granted(this, Manifest.permission.ACCESS_FINE_LOCATION)) LocationManager.GPS_PROVIDER
        else LocationManager.NETWORK_PROVIDER

    private fun startUpdates() {
        if (updating || !located(this)) return
        runCatching {
            (getSystemService(LOCATION_SERVICE) as LocationManager).requestLocationUpdates(
                provider(), ListenPlan.FAST_TICK_MS, 0f, this, mainLooper)
            updating = true
        }
    }

    private fun stopUpdates() {
        if (!updating) return
        runCatching { (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this) }
        updating = false
    }

    @Suppress("DEPRECATION")
    private fun askFix() {
        if (!located(this)) return
        runCatching {
            (getSystemService(LOCATION_SERVICE) as LocationManager)
                .requestSingleUpdate(provider(), this, mainLooper)
        }
    }

    /** Hands the fix to the page; still when it lies within the accuracy of the one before. */
    override fun onLocationChanged(location: Location) {
        if (!live || paused) return
        val before = lastFix
        stillNow = before != null && location.distanceTo(before) <= before.accuracy
        lastFix = location
        PageHost.eval("__starlingFix(${location.latitude}, ${location.longitude}, ${location.accuracy})")
    }

    private fun armTick() {
        val am = getSystemService(ALARM_SERVICE) as AlarmManager
        runCatching {
            val now = SystemClock.elapsedRealtime()
            val due = now + ListenPlan.tickMs(ListenService.fastTill, now)
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, due, tickIntent)
            tickArmed = true
            tickDueAt = due
        }
    }

    override fun onDestroy() {
        running = false
        stopAsked = false
        paused = false
        stillNow = false
        if (instance === this) instance = null
        stopUpdates()
        if (receiving) {
            runCatching { unregisterReceiver(tickReceiver) }
            receiving = false
        }
        if (tickArmed) {
            runCatching {
                (getSystemService(ALARM_SERVICE) as AlarmManager).cancel(tickIntent)
            }
            tickArmed = false
            tickDueAt = 0
        }
        letSleep()
        LastWord.unwatch(this)
        PageHost.releaseSoon()
        super.onDestroy()
    }

    /** The ongoing notification, with the SOS action while shown and the check-in action. */
    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL, getString(R.string.notif_share_channel), NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(
            this, 30, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val label = getString(R.string.checkin_action)
        val input = CheckinWords.input(label, getString(R.string.checkin_plain))
        val checkin = PendingIntent.getBroadcast(
            this, 32, Intent(this, CheckinReceiver::class.java), CheckinWords.flags(input != null))
        val checkinAction = Notification.Action.Builder(null, label, checkin)
            .apply { input?.let { addRemoteInput(it) } }
            .build()
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_starling)
            .setContentTitle(getString(R.string.notif_share_title))
            .setContentText(getString(
                if (paused) R.string.notif_share_paused else R.string.notif_share_text))
            .setContentIntent(open)
            .setOngoing(true)
            .apply { SosEntry.action(this@LocationService)?.let { addAction(it) } }
            .addAction(checkinAction)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // Unused provider callbacks, needed below API 30.
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    companion object {
        private const val NOTIF_ID = 4
        const val CHANNEL = "share"
        const val ACTION_TICK = "app.galririo.SHARE_TICK"

        @Volatile var running = false
            private set
        @Volatile private var stopAsked = false
        val live
            get() = running && !stopAsked
        @Volatile var paused = false
            private set
        /** The newest fix lies within the accuracy of the one before. */
        @Volatile var stillNow = false
            private set
        /** Whether the share outlives the window; given at start. */
        @Volatile var keepSharing = false
            private set

        private var wake: PowerManager.WakeLock? = null
        @Volatile private var instance: LocationService? = null

        private fun granted(ctx: Context, permission: String) =
            ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

        private fun located(ctx: Context) =
            granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)

        /** Returns true when the start request was accepted. */
        fun start(ctx: Context, keepSharing: Boolean): Boolean {
            this.keepSharing = keepSharing
            stopAsked = false
            return runCatching {
                ContextCompat.startForegroundService(ctx, Intent(ctx, LocationService::class.java))
            }.isSuccess
        }

        /** Pauses the share; a positive [ms] resumes it by alarm at its end. */
        fun pause(ctx: Context, ms: Long) {
            if (!live) return
            val until = if (ms > 0) System.currentTimeMillis() + ms else 0L
            SharePause.record(ctx, until)
            paused = true
            instance?.stopUpdates()
            if (until > 0) ShareResume.arm(ctx, until) else ShareResume.disarm(ctx)
            refreshNotification()
            ShareListen.listenerGone(ctx.applicationContext)
        }

        fun resume(ctx: Context) {
            SharePause.clearRecord(ctx)
            ShareResume.disarm(ctx)
            if (!paused) return
            paused = false
            instance?.startUpdates()
            refreshNotification()
        }

        /** A person's stop: the share is no longer remembered. */
        fun stop(ctx: Context) {
            stopAsked = true
            ShareResume.forgetAuto(ctx)
            SharePause.clearRecord(ctx)
            ShareResume.disarm(ctx)
            ctx.stopService(Intent(ctx, LocationService::class.java))
        }

        /** Re-posts the ongoing notification while the service runs. */
        fun refreshNotification() {
            val s = instance ?: return
            if (!running) return
            runCatching {
                (s.getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(NOTIF_ID, s.buildNotification())
            }
        }

        /** Holds the CPU for ListenPlan.WAKE_MS. */
        fun holdAwake(ctx: Context) = synchronized(this) {
            val holdWake = wake ?: (ctx.applicationContext
                .getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "starling:share"
            ).apply { setReferenceCounted(false); wake = this }
            holdWake.acquire(ListenPlan.WAKE_MS)
        }

        private fun letSleep() {
            synchronized(this) { wake?.let { w -> if (w.isHeld) w.release() } }
        }

        /** Runs the pending tick now if Doze deferred it past its due time. */
        fun tickIfOverdue() {
            val share = instance ?: return
            if (ListenPlan.overdue(share.tickDueAt, SystemClock.elapsedRealtime())) share.onTick()
        }
    }
}

/** The check-in action's reply: the picked word, or null for a plain check-in, to the page. */
class CheckinReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val word = CheckinWords.fromIntent(intent)
        PageHost.eval("__starlingCheckin(${word?.let { JSONObject.quote(it) } ?: "null"})")
    }
}
