/*
 * Registers one receiver for power-off broadcasts on the application context. When shouldSay
 * allows it, the receiver holds the device awake, evaluates the page hook through PageHost, and
 * asks LocationService for an overdue tick. The receiver field is the only shared state and also
 * guards against registering twice. Calling unwatch clears it, so a later watch registers again.
 */
package app.galririo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

/*
 * When the device powers off while the service is live and not paused,
 * give the page a last word: keep the device awake briefly, run
 * globalThis.__starlingLastWord() if the page defines it, and run any
 * tick that is already due.
 */
object LastWord {
  /* ACTION_SHUTDOWN fires on a clean off, QUICKBOOT_POWEROFF on the
   * brand-variant of it. */
  val ACTIONS = listOf(
    Intent.ACTION_SHUTDOWN,
    "android.intent.action.QUICKBOOT_POWEROFF"
  )

  /**
   * Stays null until registration succeeds, so a failed watch can be retried by a later call.
   */
  private var receiver: BroadcastReceiver? = null

  /* ── pure, testable policy ───────────────────────────────────── */

  /* Does this broadcast get the last word?  Only an action we're
   * registered for, only while live, only while not paused. */
  fun shouldSay(action: String?, live: Boolean, paused: Boolean): Boolean =
    action in ACTIONS && live && !paused

  /* ── wiring ──────────────────────────────────────────────────── */

  /* Registers once per process, on the application context.  The
   * actions are system-sent, so the receiver is not exported. */
  fun watch(ctx: Context) {
    if (receiver != null) return
    val app = ctx.applicationContext
    val r = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        // LocationService.live and paused are read when the broadcast arrives, not when watch was
        // called.
        if (!shouldSay(intent.action, LocationService.live, LocationService.paused)) return
        /* Keep the device awake a little while the page runs its hook. */
        runCatching { LocationService.holdAwake(app) }
        PageHost.eval("globalThis.__starlingLastWord && __starlingLastWord()")
        /* Run a tick that is already due rather than wait for it. */
        LocationService.tickIfOverdue()
      }
    }
    val filter = IntentFilter().apply { ACTIONS.forEach { addAction(it) } }
    /* If registering fails, the price of it is no last word. */
    runCatching {
      ContextCompat.registerReceiver(app, r, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
      // Assigned only after registerReceiver returns, so an exception leaves the field null.
      receiver = r
    }
  }

  fun unwatch(ctx: Context) {
    val r = receiver ?: return
    // Cleared before unregistering, so the field is forgotten even if unregisterReceiver throws.
    receiver = null
    runCatching { ctx.applicationContext.unregisterReceiver(r) }
  }
}
