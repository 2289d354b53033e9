/*
 * The SOS countdown that the tile and the share notification open: counts down SosPlan's seconds
 * with a Cancel that sends nothing, then sends by SosPlan.route, waits up to
 * SosPlan.ANSWER_WAIT_MS for the page's answer through SosEntry.waiting, shows what SosPlan.after
 * makes of it and starts the share when SosPlan.startShare says so.
 */
package app.galririo

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.TextView

/** Counts down, then sends the SOS. */
class SosCountdownActivity : Activity() {

    private val main = Handler(Looper.getMainLooper())
    private lateinit var status: TextView
    private var startedAt = 0L
    private var answered = false
    private val tick = Runnable { countdown() }
    private val timeout = Runnable { answer(null) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sos_countdown)
        status = findViewById(R.id.sos_status)
        findViewById<Button>(R.id.sos_cancel).setOnClickListener { finish() }
        startedAt = SystemClock.elapsedRealtime()
        countdown()
    }

    override fun onDestroy() {
        main.removeCallbacks(tick)
        main.removeCallbacks(timeout)
        if (!answered) SosEntry.waiting = null
        super.onDestroy()
    }

    private fun countdown() {
        val left = SosPlan.secondsLeft(startedAt, SystemClock.elapsedRealtime())
        if (left > 0) {
            status.text = getString(R.string.sos_countdown, left)
            main.postDelayed(tick, 1000)
        } else send()
    }

    private fun send() {
        findViewById<Button>(R.id.sos_cancel).isEnabled = false
        when (SosPlan.route(PageHost.alive, ShareTile.lockWord(this))) {
            SosPlan.Route.ASK_PAGE -> ask()
            SosPlan.Route.BOOT_PAGE ->
                if (PageHost.bootHeadless(applicationContext, false)) ask() else answer(null)
            SosPlan.Route.OPEN_APP -> answer("locked")
        }
    }

    private fun ask() {
        status.text = getString(R.string.sos_sending)
        SosEntry.waiting = { answer(it) }
        PageHost.eval("__starlingSos()")
        main.postDelayed(timeout, SosPlan.ANSWER_WAIT_MS)
    }

    /** Shows what the result means; null is no answer in time. */
    private fun answer(result: String?) {
        if (answered) return
        answered = true
        main.removeCallbacks(timeout)
        SosEntry.waiting = null
        val after = SosPlan.after(result)
        status.text = getString(when (after) {
            SosPlan.After.DONE -> R.string.sos_sent
            SosPlan.After.QUEUED -> R.string.sos_queued
            SosPlan.After.OPEN_APP -> R.string.sos_open_app
            SosPlan.After.FAILED -> R.string.sos_failed
        })
        if (after == SosPlan.After.OPEN_APP) startActivity(MainActivity.ask(this, "sos"))
        val fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (SosPlan.startShare(after, LocationService.running, fine)) LocationService.start(this, true)
    }
}
