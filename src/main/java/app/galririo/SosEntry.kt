/*
 * Gives the Quick Settings tile and the ongoing notification one shared PendingIntent to the
 * countdown activity, and carries send results back to whichever callback that activity has put in
 * waiting. said() drops anything outside SosPlan.RESULTS and posts the rest to the main looper.
 * The notification action exists only while the share_sos_action preference is true. showAction
 * writes that preference and asks LocationService to re-post the notification, so action() is read
 * again.
 */
package app.galririo

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

/**
 * The shared parts the Quick Settings button needs: the countdown activity to open,
 * the optional ongoing-notification action, and the preference that turns it on.
 *
 * "said" is called back with a send result so the countdown screen can show it. It
 * may be called off the main thread, so it hops to main before calling the waiter.
 */
object SosEntry {

    /** Set by SosCountdownActivity while it waits for the result. */
    @Volatile var waiting: ((String) -> Unit)? = null

    fun said(result: String?) {
        // Null and unknown strings both fail this membership test, so the non-null assertion below
        // cannot throw.
        if (result !in SosPlan.RESULTS) return
        // waiting is read when the posted block runs, not at post time, so a callback cleared in
        // between is skipped.
        main.post { waiting?.invoke(result!!) }
    }

    /** Open the countdown activity in a new task. Used by the QS tile and the
     *  optional ongoing-notification action. */
    fun countdown(ctx: Context): PendingIntent {
        val intent = Intent(ctx, SosCountdownActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The fixed request code 21 and the same target make the tile and the notification action
        // resolve to one PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras, and
        // FLAG_IMMUTABLE stops receivers from altering it.
        return PendingIntent.getActivity(
            ctx, 21, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private val main = Handler(Looper.getMainLooper())

    private const val PREF_ACTION = "share_sos_action"

    fun actionShown(ctx: Context): Boolean = prefs(ctx).getBoolean(PREF_ACTION, false)

    fun showAction(ctx: Context, on: Boolean) {
        // apply() updates the in-memory value before writing to disk, so the refresh below already
        // sees the new setting.
        prefs(ctx).edit().putBoolean(PREF_ACTION, on).apply()
        // Re-post the ongoing notification so the action appears/disappears at once.
        LocationService.refreshNotification()
    }

    /** The "SOS" action shown on the ongoing notification, opening the same
     *  countdown. Null when turned off. */
    fun action(ctx: Context): Notification.Action? {
        if (!actionShown(ctx)) return null
        return Notification.Action.Builder(null, ctx.getString(R.string.sos_action), countdown(ctx)).build()
    }

    /**
     * The preference lives in the private "starling" file, shared with any other code that opens
     * that name.
     */
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("starling", Context.MODE_PRIVATE)
}
