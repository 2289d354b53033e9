package app.galririo

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

/**
 * A wall-clock alarm for the arrival times pushed from the map. When one comes
 * due, the arrival notification is posted; times still ahead are kept and the
 * earliest is re-armed.
 */
object ArrivalWatch {
    /** App log tag. */
    const val TAG = "arrival"

    private val WALLS = Regex("[0-9]{13}(,[0-9]{13}){0,15}")
    /** Epoch milliseconds only, 13 digits. */
    private val WALL = Regex("[0-9]{13}")
    const val MAX_TIMES = 16
    /** A due time at most this far in the past is still accepted. */
    private const val SLACK_MS = 60_000L
    /** Due times more than 25 hours ahead are rejected. */
    private const val MAX_AHEAD_MS = 90_000_000L
    /** A missed due time is still said up to 24 hours late. */
    private const val MAX_LATE_MS = 86_400_000L

    /**
     * The time if it is well-formed, not more than SLACK_MS in the past and at
     * most MAX_AHEAD_MS ahead, else null.
     */
    fun parse(at: String?, now: Long): Long? {
        if (at == null || !WALL.matches(at)) return null
        val ms = at.toLongOrNull() ?: return null
        if (ms <= now - SLACK_MS) return null
        if (ms - now > MAX_AHEAD_MS) return null
        return ms
    }

    /**
     * Every usable time in a comma-separated list, distinct and sorted earliest
     * first, or null when none is usable.
     */
    fun parseAll(at: String?, now: Long): List<Long>? {
        if (at == null || !WALLS.matches(at)) return null
        val parsed = at.split(',').mapNotNull { parse(it, now) }
        val kept = parsed.distinct().sorted()
        if (kept.isEmpty()) return null
        return kept
    }

    /** What one stored due time means now: arm it if it is still ahead, say it
     *  if it was missed by at most MAX_LATE_MS, otherwise nothing. */
    enum class AfterBoot { NOTHING, ARM, SAY }
    fun afterBoot(at: Long, now: Long): AfterBoot = when {
        at <= 0L -> AfterBoot.NOTHING
        at > now -> AfterBoot.ARM
        now - at <= MAX_LATE_MS -> AfterBoot.SAY
        else -> AfterBoot.NOTHING
    }

    /**
     * Everything stored, split into whether any time came due (said at most
     * once however many went by) and the ones still coming, sorted so that
     * `left.first()` is the next one to arm.
     */
    class Due(val say: Boolean, val left: List<Long>)
    fun due(times: List<Long>, now: Long): Due {
        var say = false
        val left = times.filter {
            when (afterBoot(it, now)) {
                AfterBoot.SAY -> { say = true; false }
                AfterBoot.ARM -> true
                AfterBoot.NOTHING -> false
            }
        }.sorted()
        return Due(say, left)
    }

    // One broadcast shared by arming and cancelling.
    private fun pending(ctx: Context): PendingIntent {
        val intent = Intent(ctx, ArrivalWatchReceiver::class.java)
        return PendingIntent.getBroadcast(
            ctx, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Adopt due times pushed from the map: store them, arm the earliest and
     * remove an arrival notification still showing. Returns whether the value
     * was usable.
     */
    fun schedule(ctx: Context, at: String?): Boolean {
        val times = parseAll(at, System.currentTimeMillis()) ?: return false
        keep(ctx, times)
        arm(ctx, times.first())
        runCatching { Events.cancel(ctx, "arrival") }
        return true
    }

    private fun arm(ctx: Context, ms: Long) {
        Alarms.wakeAt(ctx, ms, pending(ctx))
    }
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("starling", Context.MODE_PRIVATE)

    // The stored list, or else the single time kept under PREF_AT.
    private const val PREF_AT = "arrival_due_at"
    private const val PREF_TIMES = "arrival_due_times"
    private fun kept(ctx: Context): List<Long> {
        val p = prefs(ctx)
        val set = p.getString(PREF_TIMES, null)
            ?.takeIf(WALLS::matches)
            ?.split(',')
            ?.map { it.toLong() }
        if (set != null) return set
        val one = p.getLong(PREF_AT, 0L)
        if (one > 0L) return listOf(one)
        return emptyList()
    }
    private fun keep(ctx: Context, times: List<Long>) {
        val e = prefs(ctx).edit().remove(PREF_AT)
        if (times.isEmpty()) e.remove(PREF_TIMES) else e.putString(PREF_TIMES, times.joinToString(","))
        e.apply()
    }

    /**
     * Forget the stored times, cancel the alarm and remove the arrival
     * notification.
     */
    fun cancel(ctx: Context) {
        prefs(ctx).edit().remove(PREF_AT).remove(PREF_TIMES).apply()
        runCatching { ctx.getSystemService(AlarmManager::class.java)?.cancel(pending(ctx)) }
        runCatching { Events.cancel(ctx, "arrival") }
    }

    /**
     * The alarm fired: keep and re-arm the times still ahead, and post the
     * arrival notification if any came due.
     */
    fun onAlarm(ctx: Context) {
        val fired = kept(ctx)
        if (fired.isEmpty()) return
        val d = due(fired, System.currentTimeMillis())
        keep(ctx, d.left)
        d.left.firstOrNull()?.let { arm(ctx, it) }
        if (d.say) Events.postArrivalDue(ctx)
    }

    /** Alarms do not survive a reboot, so the stored times are checked again. */
    fun onBoot(ctx: Context) = onAlarm(ctx)
}
