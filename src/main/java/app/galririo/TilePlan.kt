/*
 * Maps the tile's live, paused and lock flags to how the tile looks and what a tap means; paused
 * outranks live, and a locked state outranks both for taps.
 */
package app.galririo

/**
 * The logic behind the quick-settings tile, with no Android inside it, so
 * a test can drive every branch. This says what the tile should look like
 * and what a tap means.
 */
object TilePlan {

    enum class Look { ON, OFF, PAUSED }
    enum class Tap { STOP, RESUME, START, OPEN }

    /** How long one ask stays alive after it was made. */
    const val ASK_MS = 60_000L

    /**
     * An askedAt of zero means no ask, and the gap must fall in 0..60000 inclusive, so an ask at
     * 1000 is alive until 61000, and an askedAt later than now is not alive.
     */
    fun askAlive(askedAt: Long, now: Long): Boolean =
        askedAt > 0 && now - askedAt in 0..ASK_MS

    val ASKS = listOf("start", "sos")

    val LOCK_STATES = listOf("none", "open", "locked")

    fun look(live: Boolean, paused: Boolean): Look = when {
        paused -> Look.PAUSED
        live -> Look.ON
        else -> Look.OFF
    }

    /** [said] is the page's live answer while the page is alive; otherwise
     *  the lock falls back to whether a lock exists. */
    fun lockNow(pageAlive: Boolean, said: String?, lockExists: Boolean): String =
        if (pageAlive && said != null) said else if (lockExists) "locked" else "none"

    fun tap(live: Boolean, paused: Boolean, lock: String): Tap = when {
        // Only the exact string "locked" opens; any other lock value falls through to the paused
        // and live checks.
        lock == "locked" -> Tap.OPEN
        paused -> Tap.RESUME
        live -> Tap.STOP
        else -> Tap.START
    }
}
