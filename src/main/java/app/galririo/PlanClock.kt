/*
 * Adds up elapsed time per mode from timestamps the caller supplies. Each enter closes the open
 * interval into that mode's total and starts the next one, ms adds the open interval when read,
 * and reset clears every total.
 */
package app.galririo

/**
 * Time spent in each [Mode], with the current time passed in by the caller.
 * The time spent in [Mode.NONE] while it is open is not counted.
 */
class PlanClock {

    enum class Mode { NONE, MOVING, DRIVING, SLOW, STILL, PAUSED }

    private var mode = Mode.NONE
    private var at = 0L
    private val spent = LongArray(Mode.entries.size)

    fun enter(next: Mode, now: Long) {
        if (next == mode) return
        // A timestamp earlier than the last one adds zero instead of taking time away.
        spent[mode.ordinal] += (now - at).coerceAtLeast(0)
        mode = next
        at = now
    }

    /** Milliseconds billed to [of] as of [now], including the open interval. */
    fun ms(of: Mode, now: Long): Long =
        spent[of.ordinal] + if (of == mode && of != Mode.NONE) (now - at).coerceAtLeast(0) else 0L

    fun reset(now: Long) {
        spent.fill(0)
        mode = Mode.NONE
        at = now
    }
}
