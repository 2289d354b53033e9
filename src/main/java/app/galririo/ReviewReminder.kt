/*
 * The review reminder's alarm; the wipe cancels it.
 */
package app.galririo

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object ReviewReminder {
    const val ACTION = "app.galririo.REVIEW_REMINDER"
    private const val PREF_AT = "review_reminder_at"

    /** Cancels the reminder's alarm and forgets its time. */
    fun cancel(ctx: Context) {
        PendingIntent.getBroadcast(ctx, 61, Intent(ACTION).setPackage(ctx.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)?.let {
            ctx.getSystemService(AlarmManager::class.java)?.cancel(it)
            it.cancel()
        }
        ctx.getSharedPreferences("starling", Context.MODE_PRIVATE).edit().remove(PREF_AT).apply()
    }
}
