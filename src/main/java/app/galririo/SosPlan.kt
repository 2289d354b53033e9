/*
 * Holds the SOS flow's decisions as plain functions with no state: how many seconds the countdown
 * shows, which route a send takes, how a result string maps to a follow-up, and whether sharing
 * starts afterwards. after() yields the After value that startShare takes, so the two are meant to
 * be called in that order.
 */
package app.galririo

/**
 * The pure decisions behind the Quick Settings SOS button, kept free of Android
 * types.
 */
object SosPlan {

    /** What can come back once the message has been handed over. */
    val RESULTS = listOf("sent", "queued", "locked", "none")

    /** How long to wait for an answer, in milliseconds. */
    const val ANSWER_WAIT_MS = 20_000L

    /** Length of the countdown before sending. */
    const val COUNTDOWN_S = 5
    /** The countdown in milliseconds; secondsLeft caps its answer at COUNTDOWN_S. */
    private const val COUNTDOWN_MS = COUNTDOWN_S * 1_000L

    /** The whole seconds left to show, rounded up, or 0 once the countdown is over. */
    fun secondsLeft(startedAt: Long, now: Long): Int {
        val elapsed = now - startedAt
        val remaining = COUNTDOWN_MS - elapsed
        if (remaining <= 0) return 0
        // Adding 999 rounds up: started at 0, now 1200 gives remaining 3800, so 4799 / 1000 = 4;
        // now 0 gives 5. A now earlier than startedAt would exceed 5 and is capped.
        return ((remaining + 999) / 1000).toInt().coerceAtMost(COUNTDOWN_S)
    }

    /** Which page handles the send. "locked" wins over everything; otherwise an
     *  open page is asked, else one is booted. */
    fun route(pageAlive: Boolean, lock: String): Route =
        when {
            // Checked first, so a locked state opens the app even when a page is alive.
            lock == "locked" -> Route.OPEN_APP
            pageAlive -> Route.ASK_PAGE
            else -> Route.BOOT_PAGE
        }

    enum class Route { ASK_PAGE, BOOT_PAGE, OPEN_APP }

    /** What happens after a send result; anything unknown counts as failed. */
    fun after(result: String?): After = when (result) {
        "sent" -> After.DONE
        "queued" -> After.QUEUED
        "locked" -> After.OPEN_APP
        else -> After.FAILED
    }

    enum class After { DONE, QUEUED, OPEN_APP, FAILED }

    /** Start sharing after a sent or queued message, unless sharing is already
     *  running or location is not held. */
    fun startShare(after: After, shareRunning: Boolean, locationHeld: Boolean): Boolean =
        after in setOf(After.DONE, After.QUEUED) && !shareRunning && locationHeld
}
