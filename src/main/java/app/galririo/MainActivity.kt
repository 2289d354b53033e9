/*
 * The window: shows PageHost's page, marks it shown between onStart and onStop, and acts on an
 * ask that a tile or the SOS countdown sent with the intent while that ask is still alive.
 */
package app.galririo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup

/** The app's one window, showing the page. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        show()
        handleAsk(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleAsk(intent)
    }

    /** Puts the page in the window, booting it again when it was released. */
    private fun show() {
        val web = PageHost.view(this)
        (web.parent as? ViewGroup)?.removeView(web)
        setContentView(web)
    }

    override fun onStart() {
        super.onStart()
        if (PageHost.web?.parent == null) show()
        PageHost.windowShown = true
        ListenService.windowOpened(this)
    }

    override fun onStop() {
        if (ListenPlan.shareEndsWithWindow(LocationService.running, LocationService.keepSharing))
            LocationService.stop(this)
        PageHost.windowShown = false
        ShareListen.listenerGone(applicationContext)
        PageHost.releaseSoon()
        super.onStop()
    }

    override fun onDestroy() {
        PageHost.web?.let { (it.parent as? ViewGroup)?.removeView(it) }
        super.onDestroy()
    }

    /** "start" starts the share, "sos" asks the page to send; a stale ask does nothing. */
    private fun handleAsk(intent: Intent?) {
        val ask = intent?.getStringExtra(EXTRA_ASK) ?: return
        val at = intent.getLongExtra(EXTRA_ASK_AT, 0L)
        intent.removeExtra(EXTRA_ASK)
        if (ask !in TilePlan.ASKS || !TilePlan.askAlive(at, System.currentTimeMillis())) return
        when (ask) {
            "start" -> LocationService.start(this, true)
            "sos" -> PageHost.eval("__starlingSos()")
        }
    }

    companion object {
        const val EXTRA_ASK = "ask"
        const val EXTRA_ASK_AT = "ask_at"

        /** Opens the window with [ask] (one of TilePlan.ASKS), stamped now. */
        fun ask(ctx: Context, ask: String): Intent =
            Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_ASK, ask)
                .putExtra(EXTRA_ASK_AT, System.currentTimeMillis())
    }
}
