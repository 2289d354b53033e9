/*
 * Tracks one hold window at a time: hold opens or extends it, settle closes it at its declared
 * end, release closes it early, and ms reads the total without changing any state.
 */
package app.galririo

/**
 * Counts wakes and the milliseconds they were held. Overlapping holds are
 * merged into one, so held time is counted once.
 */
class WakeMeter {
    var holds = 0
        private set
    private var total = 0L
    private var since = 0L
    private var until = 0L
    private var held = false

    /** Close a hold whose declared length has run out. */
    private fun settle(now: Long) {
        if (held && now >= until) {
            total += until - since
            held = false
        }
    }

    /** The device owes us attention from [now] for [ms] more. A hold still
     *  running is extended rather than counted again. */
    fun hold(now: Long, ms: Long) {
        // Settling first closes a hold that has run out at its own end. For example, hold(0,100)
        // then hold(200,100) counts 100 and starts a second hold, while hold(50,100) instead only
        // moves until to 150.
        settle(now)
        if (!held) {
            since = now
            held = true
            holds++
        }
        until = now + ms
    }

    /** End the current hold at [now]. */
    fun release(now: Long) {
        settle(now)
        if (held) {
            total += now - since
            held = false
        }
    }

    /** Held milliseconds so far, including a hold still running at [now]. */
    fun ms(now: Long): Long =
        total + if (held) minOf(now, until) - since else 0

    fun reset() {
        holds = 0
        total = 0
        held = false
    }
}
