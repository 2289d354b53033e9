/*
 * The record of a share's pause: until when (wall-clock ms, 0 for no end), in the "starling"
 * prefs. LocationService.pause writes it; a resume, a stop and the wipe clear it.
 */
package app.galririo

import android.content.Context
import android.content.SharedPreferences

/** Until when the share is paused. */
object SharePause {
    private const val PREF_UNTIL = "share_paused_until"

    fun record(ctx: Context, until: Long) {
        prefs(ctx).edit().putLong(PREF_UNTIL, until).apply()
    }

    /** The recorded end of the pause, or null when no pause is recorded. */
    fun until(ctx: Context): Long? =
        prefs(ctx).takeIf { it.contains(PREF_UNTIL) }?.getLong(PREF_UNTIL, 0L)

    fun clearRecord(ctx: Context) {
        prefs(ctx).edit().remove(PREF_UNTIL).apply()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("starling", Context.MODE_PRIVATE)
}
