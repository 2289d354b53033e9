/*
 * Works out why this app's process last died from the exit records Android keeps on API 30 and up.
 * The since function fetches at most eight records, keeps those whose process name is the package
 * and whose time is at or after the given start, and passes their reason codes to kindOf and
 * heavy. Those helpers take the SDK level as a parameter, so they can run without a device.
 */
package app.galririo

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build

/**
 * What the process's last death looked like, from the reasons android keeps
 * (api 30+).
 */
object ProcessExit {

    private const val LIMITER_MARK = "MemoryLimiter"

    /** Exit reason code used for deaths taken by the memory limiter. */
    const val REASON_MEMORY_LIMITER = 17

    /** Read the process deaths since [startedAt] and say what took the latest, and when. */
    fun since(ctx: Context, startedAt: Long): Last {
        if (Build.VERSION.SDK_INT < 30) return Last(Kind.UNKNOWN, 0L)
        val mgr = ctx.getSystemService(ActivityManager::class.java)
            ?: return Last(Kind.UNKNOWN, 0L)
        // If the system call throws, the list is treated as empty, which yields UNKNOWN with time
        // 0.
        val reasons = runCatching {
            mgr.getHistoricalProcessExitReasons(ctx.packageName, 0, 8)
                .filter { it.processName == ctx.packageName && it.timestamp >= startedAt }
        }.getOrDefault(emptyList())
        val codes = reasons.map { it.reason }
        return Last(
            kindOf(Build.VERSION.SDK_INT, codes),
            reasons.firstOrNull()?.timestamp ?: 0L,
            heavy(Build.VERSION.SDK_INT, codes),
        )
    }

    /**
     * The at field is the first record's timestamp, or 0 when there are none; heavy stays false on
     * the early returns.
     */
    class Last(val kind: Kind, val at: Long, val heavy: Boolean = false)

    /**
     * PERSON when any death was asked for by the user, SYSTEM when the latest
     * reason is one of [SYSTEM_REASONS], UNKNOWN otherwise or before api 30.
     */
    fun kindOf(sdk: Int, reasons: List<Int>): Kind = when {
        sdk < 30 -> Kind.UNKNOWN
        reasons.isEmpty() -> Kind.UNKNOWN
        /**
         * A user-requested death anywhere in the list wins over the first code, so
         * [REASON_LOW_MEMORY, REASON_USER_REQUESTED] gives PERSON.
         */
        reasons.any { it in PERSON_REASONS } -> Kind.PERSON
        /**
         * Only the first code decides SYSTEM, so a system reason behind an unlisted first code
         * gives UNKNOWN.
         */
        reasons.first() in SYSTEM_REASONS -> Kind.SYSTEM
        else -> Kind.UNKNOWN
    }

    private val SYSTEM_REASONS = setOf(
        ApplicationExitInfo.REASON_LOW_MEMORY,
        ApplicationExitInfo.REASON_SIGNALED,
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
        ApplicationExitInfo.REASON_DEPENDENCY_DIED,
        ApplicationExitInfo.REASON_OTHER,
        ApplicationExitInfo.REASON_FREEZER,
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        REASON_MEMORY_LIMITER,
    )
    private val PERSON_REASONS = setOf(
        ApplicationExitInfo.REASON_USER_REQUESTED,
        ApplicationExitInfo.REASON_USER_STOPPED,
    )

    /** The death the memory limiter took. */
    fun limiter(reason: Int, description: String?): Boolean =
        reason == REASON_MEMORY_LIMITER ||
            (reason == ApplicationExitInfo.REASON_OTHER && description?.contains(LIMITER_MARK) == true)

    /** Whether the latest death was for excessive resource usage. */
    fun heavy(sdk: Int, reasons: List<Int>): Boolean =
        sdk >= 30 && reasons.firstOrNull() == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE

    enum class Kind { SYSTEM, PERSON, UNKNOWN }
}
