/*
 * Runs a foreground listening service that wakes the device with one-shot elapsed-realtime alarms
 * and, on each wake, asks ListenPlan whether to poll through PageHost, turn listening off, report
 * the page as lost, or wait. The companion object holds the state that outlives a single service
 * object: running, stopAsked, the fast-poll deadline, poll counters, the wake lock and the current
 * instance. It also holds the entry points the rest of the app calls, such as set, turnOff,
 * windowOpened, afterRestart and onOrphanTick. The wanted flag must be saved before start.
 * onStartCommand promotes to foreground before checking gates, then registers the receiver and
 * arms the first alarm; onDestroy undoes all of it.
 */
package app.galririo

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
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import org.json.JSONObject

/**
 * Foreground service that keeps the page alive for listening.
 *
 * Each tick calls [PageHost.listen] and lets the page do the poll.
 */
class ListenService : Service() {

    /**
     * Lazy so that packageName is read only after the service has its context. Request code 11
     * with FLAG_UPDATE_CURRENT yields the same PendingIntent on every re-arm, which is what lets
     * cancel in onDestroy remove the pending alarm.
     */
    private val tickIntent: PendingIntent by lazy {
        PendingIntent.getBroadcast(
            this, 11,
            Intent(ACTION_TICK).setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Guards against registering the receiver twice when onStartCommand runs again, and against
     * unregistering a receiver that was never registered.
     */
    private var receiving = false
    /** True while a tick alarm is armed. */
    private var tickArmed = false
    /**
     * Read through instance by tickIfOverdue; reset to 0 when the alarm is cancelled.
     */
    private var tickDueAt: Long = 0 // elapsedRealtime of the pending tick

    /** Receives the tick alarm. */
    private val tickReceiver = object : BroadcastReceiver() {
        // The receiver is registered without a handler, so ticks run on the main thread.
        override fun onReceive(context: Context, intent: Intent) = onTick()
    }

    /** Handles one tick: poll, turn off, report a lost page, or do nothing. */
    private fun onTick() {
        // An alarm can still fire after a stop is decided but before onDestroy runs; such ticks
        // are dropped and nothing is re-armed.
        if (!live) return
        // ticks counts every live tick; polls counts only the POLL outcome.
        ticks++
        val shareWakes = ListenPlan.shareWakes(
            LocationService.running, LocationService.paused, LocationService.stillNow)
        // The outcome is chosen by ListenPlan from the gates, page liveness, window visibility and
        // whether the location share is keeping the device awake.
        when (ListenPlan.tick(gatesOk(this), PageHost.alive,
                              PageHost.windowShown, shareWakes)) {
            // Returning here skips armTick, so the alarm chain ends with this tick.
            ListenPlan.Tick.OFF -> { turnOff(this); return } // re-arms nothing
            ListenPlan.Tick.LOST -> { pageLost(this); return }
            ListenPlan.Tick.POLL -> {
                // Example: if fastUntil is 5000 ms ahead of now, this poll also counts as a fast
                // poll.
                polls++; if (SystemClock.elapsedRealtime() < fastUntil) fastPolls++
                holdAwake(this); PageHost.listen()
            }
            ListenPlan.Tick.NOTHING -> {}
        }
        // setAndAllowWhileIdle alarms fire once, so without this re-arm the ticks would stop after
        // one.
        armTick()
        // This wake-up is also used to let LocationService run its own overdue check.
        LocationService.tickIfOverdue()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Below API 34 no type is passed, so the value is 0.
        val type = if (Build.VERSION.SDK_INT >= 34)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING else 0
        // Promotion to foreground can be refused; stop instead of crashing.
        try {
            ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(), type)
        } catch (_: Exception) {
            // Set before stopSelf so that live reads false at once, before onDestroy clears
            // running.
            stopAsked = true
            stopSelf()
            return START_NOT_STICKY
        }
        // A restart start boots the page headless itself if it isn't alive yet.
        val fromWatchdog = intent?.action == ACTION_RESTART
        // Only a restart start may boot the page itself, and only when no stop is pending, the
        // gates are open, the page is dead and no share resume is booting it.
        if (fromWatchdog && !stopAsked && gatesOk(this) && !PageHost.alive
            && !ShareResume.resuming) {
            // A thrown exception counts as a failed boot.
            val booted = runCatching {
                PageHost.bootHeadless(applicationContext, true)
            }.getOrDefault(false)
            if (!booted) {
                stopAsked = true; stopSelf()
                Events.postListenLost(this)
                return START_NOT_STICKY
            }
        }
        // Only keep running while the gates are open and the page is alive
        // (or a restart start is resuming a share).
        if (stopAsked || !gatesOk(this)
            || !(PageHost.alive || (fromWatchdog && ShareResume.resuming))) {
            // A plain start that finds the page dead just stops quietly.
            stopAsked = true; stopSelf()
            // A restart start with open gates reports the loss so the user can reopen the page.
            if (fromWatchdog && gatesOk(this)) Events.postListenLost(this)
            return START_NOT_STICKY
        }
        // running and instance are set only after every check has passed.
        running = true
        instance = this
        // Stamp the start: onOrphanTick measures process exits from it.
        prefs(this).edit()
            .putLong(PREF_STARTED_AT, System.currentTimeMillis())
            .apply()
        if (!receiving) {
            ContextCompat.registerReceiver(this, tickReceiver,
                IntentFilter(ACTION_TICK), ContextCompat.RECEIVER_NOT_EXPORTED)
            receiving = true
        }
        armTick()
        // The system will not recreate the service; recovery goes through afterRestart and
        // onOrphanTick instead.
        return START_NOT_STICKY
    }

    /** One alarm per tick, at the current cadence — see [ListenPlan.tickMs]. */
    private fun armTick() {
        val am = getSystemService(ALARM_SERVICE) as AlarmManager
        // If scheduling throws, tickArmed and tickDueAt keep their previous values.
        runCatching {
            val now = SystemClock.elapsedRealtime()
            // The interval depends on whether now is still before fastUntil.
            val due = now + ListenPlan.tickMs(fastUntil, now)
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, due, tickIntent)
            tickArmed = true
            tickDueAt = due
        }
    }

    override fun onDestroy() {
        running = false
        // Cleared so that the next start is not refused by a leftover stop.
        stopAsked = false
        // The identity check keeps a newer instance from being cleared by an older one.
        if (instance === this) instance = null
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
        ShareListen.listenerGone(applicationContext)
        PageHost.releaseSoon()
        super.onDestroy()
    }

    /**
     * Re-creating an existing channel on each start does not reset the user's settings for it.
     */
    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL,
            getString(R.string.notif_listen_channel),
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_SECRET
        }
        nm.createNotificationChannel(channel)
        // Request code 10 keeps this PendingIntent separate from the tick broadcast's 11.
        val open = PendingIntent.getActivity(
            this, 10,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_starling)
            .setContentTitle(getString(R.string.notif_listen_title))
            .setContentText(getString(R.string.notif_listen_text))
            .setContentIntent(open)
            .setOngoing(true)
            .setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .build()
    }

    /**
     * Start-only service: binding returns no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIF_ID = 3
        const val CHANNEL = "listen"
        /** Tag of the listen-lost notification; cancelled in [windowOpened]
         *  and [turnOff]. */
        const val LOST_TAG = "listen"
        const val ACTION_TICK = "app.galririo.LISTEN_TICK"
        /** Start action used by [afterRestart]; lets onStartCommand boot the
         *  page itself. */
        private const val ACTION_RESTART = "app.galririo.LISTEN_RESTART"
        /** Intent to listen, not whether the service survived. */
        private const val PREF = "listen"
        /** Wall-clock time of the last successful start; never cleared. */
        private const val PREF_STARTED_AT = "listen_started_at"

        @Volatile var running = false
            private set
        /**
         * Set as soon as a stop is decided, while [running] only becomes
         * false in onDestroy. [live] excludes both.
         */
        @Volatile private var stopAsked = false
        val live
            get() = running && !stopAsked
        /** elapsedRealtime until which the fast-poll window runs. */
        @Volatile private var fastUntil: Long = 0L
        val fastTill: Long
            get() = fastUntil

        /** Opens the fast-poll window from now. */
        fun readFast(ms: Long) {
            fastUntil = ListenPlan.fastUntil(ms, SystemClock.elapsedRealtime())
            ShareListen.fastAsked()
        }

        /**
         * Created on first use and then reused. It is not reference-counted, so one release in
         * letSleep frees it however many polls acquired it.
         */
        private var wake: PowerManager.WakeLock? = null
        /** Polls executed and ticks received. */
        @Volatile var polls = 0
            private set
        @Volatile var ticks = 0
            private set
        /** Of [polls], how many ran inside the fast-poll window. */
        @Volatile var fastPolls = 0
            private set
        /** The running service, if any. */
        @Volatile private var instance: ListenService? = null

        /** Holds the CPU for 20 seconds; re-acquired on every poll. */
        fun holdAwake(ctx: Context) = synchronized(this) {
            val holdWake = wake ?: (ctx.applicationContext
                .getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "starling:listen"
            ).apply { setReferenceCounted(false); wake = this }
            // Each poll re-acquires the lock with a new 20 s timeout, so regular polls keep the
            // CPU held between ticks.
            holdWake.acquire(ListenPlan.WAKE_MS)
        }

        /** Releases the wake lock if it is held. */
        fun letSleep() {
            synchronized(this) { wake?.let { w -> if (w.isHeld) w.release() } }
        }

        /** The pure rule ([ListenPlan.canListen]) over the lock and
         *  notification readings. */
        fun gatesOk(ctx: Context): Boolean =
            ListenPlan.canListen(ShareTile.lockOn(ctx),
                ShareResume.notificationsVisible(ctx))

        /** Intent to listen — survives process death; [turnOff] clears it. */
        fun wanted(ctx: Context): Boolean =
            prefs(ctx).getBoolean(PREF, false)

        /** Everything the switch sheet needs, re-checked live — a gate that
         *  has closed turns the listener off first. */
        fun state(ctx: Context): String {
            val lock = ShareTile.lockOn(ctx)
            val notif = ShareResume.notificationsVisible(ctx)
            // Reading state can have a side effect: a closed gate turns listening off before the
            // JSON is built.
            if (wanted(ctx) && !ListenPlan.canListen(lock, notif)) turnOff(ctx)
            return JSONObject()
                .put("on", wanted(ctx))
                .put("lock", lock)
                .put("notifications", notif)
                .toString()
        }

        /** The switch tap. ON is only honored with gates open and the
         *  window shown; a failed start reverts to OFF.
         *  returns [state]. */
        fun set(ctx: Context, on: Boolean): String {
            // ON with a closed gate or a hidden window changes nothing and returns the current
            // state.
            if (!on) turnOff(ctx)
            else if (PageHost.windowShown && gatesOk(ctx)) {
                // Persist before the service can read the flag.
                prefs(ctx).edit().putBoolean(PREF, true).commit()
                // commit writes synchronously, unlike apply, so the flag is stored before start
                // runs.
                if (!start(ctx)) turnOff(ctx)
            }
            return state(ctx)
        }

        /** The single "off" path: intent cleared first, pending
         *  notification cancelled, service stopped. */
        fun turnOff(ctx: Context) {
            // Writes only when the flag is set, which avoids a needless disk write.
            if (wanted(ctx)) prefs(ctx).edit().putBoolean(PREF, false).commit()
            // A failure to cancel is ignored so that the stop still happens.
            runCatching { Events.cancel(ctx, LOST_TAG) }
            stop(ctx)
        }

        /**
         * A window opened: drop the lost notification and, if listening is
         * wanted, start it again or turn it off when a gate is closed.
         */
        fun windowOpened(ctx: Context) {
            runCatching { Events.cancel(ctx, LOST_TAG) }
            if (!wanted(ctx)) return
            if (!gatesOk(ctx)) {
                turnOff(ctx)
                return
            }
            // A service that is already live is not started again.
            if (!live) start(ctx)
        }

        /** If the lock is raised while listening is wanted or running, turn
         *  off now. */
        fun lockChanged(ctx: Context, lockOn: Boolean) {
            if (lockOn && (wanted(ctx) || running)) turnOff(ctx)
        }

        /**
         * After the process came back: let [ListenPlan.afterRestart] decide
         * whether to restart the listener, offer it, or do nothing.
         */
        fun afterRestart(ctx: Context) {
            val wanted = wanted(ctx)
            val lockOn = ShareTile.lockOn(ctx)
            val notificationsVisible = ShareResume.notificationsVisible(ctx)
            // fixable requires a wanted but non-live listener, open gates and a usable WebView.
            val fixable = wanted && !live
                && ListenPlan.canListen(lockOn, notificationsVisible)
                && SystemCheck.webViewOk(ctx)
            val torEnabled = TorProxy.enabled(ctx)
            // Tor support is probed only when the restart is fixable and Tor is on; an exception
            // reads as unsupported.
            val torSupported = fixable && torEnabled
                && runCatching { TorProxy.supported() }.getOrDefault(false)
            when (ListenPlan.afterRestart(wanted, live, lockOn,
                                          notificationsVisible, fixable,
                                          torEnabled, torSupported)) {
                ListenPlan.Restart.START -> {
                    // Cleared first so that onStartCommand's stopAsked check does not refuse the
                    // restart.
                    stopAsked = false
                    runCatching {
                        ContextCompat.startForegroundService(ctx,
                            Intent(ctx, ListenService::class.java)
                                .setAction(ACTION_RESTART))
                    }.onFailure { Events.postListenLost(ctx) }
                }
                ListenPlan.Restart.OFFER -> Events.postListenLost(ctx)
                ListenPlan.Restart.NONE -> {}
            }
        }

        /**
         * A tick arrived with no running service: route by how the last
         * process exited since the last start. The rules are
         * [ListenPlan.onKill]'s.
         */
        fun onOrphanTick(ctx: Context) {
            if (running) return
            // Defaults to 0 when no start was ever stamped.
            val verdict = ProcessExit.since(ctx, prefs(ctx).getLong(PREF_STARTED_AT, 0L))
            // The three lambdas are the possible outcomes: share resume, restart, or a lost
            // notice. ListenPlan picks which one runs based on the exit kind.
            ListenPlan.onKill(
                verdict.kind,
                { ShareResume.onOrphanTick(ctx) },
                { afterRestart(ctx) },
                { if (wanted(ctx) && gatesOk(ctx)) Events.postListenLost(ctx) },
            )
        }

        /** Fire the pending tick now if Doze deferred it past its due time. */
        fun tickIfOverdue() {
            val listen = instance ?: return
            if (ListenPlan.overdue(listen.tickDueAt, SystemClock.elapsedRealtime())) {
                // Runs the tick on the caller's thread, not the receiver's.
                listen.onTick()
            }
        }

        /** The page died under a running listener: stop, then report the
         *  loss if the gates are still open. */
        fun pageLost(ctx: Context) {
            // Requires live, so a second call after a stop posts no duplicate notice.
            if (live) {
                stop(ctx)
                if (gatesOk(ctx)) Events.postListenLost(ctx)
            }
        }

        /**
         * Returns true when the start request was accepted. onStartCommand may still refuse it and
         * stop afterward.
         */
        private fun start(ctx: Context): Boolean {
            stopAsked = false
            return runCatching {
                ContextCompat.startForegroundService(
                    ctx, Intent(ctx, ListenService::class.java))
            }.isSuccess
        }

        /** Marks the stop as asked and stops the service. */
        fun stop(ctx: Context) {
            // Set before stopService so that live reads false immediately, even before onDestroy
            // runs.
            stopAsked = true
            ctx.stopService(Intent(ctx, ListenService::class.java))
        }

        /**
         * All keys live in the "starling" preferences file, in private mode.
         */
        private fun prefs(ctx: Context): SharedPreferences =
            ctx.getSharedPreferences("starling", Context.MODE_PRIVATE)
    }
}
