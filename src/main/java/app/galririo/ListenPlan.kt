/*
 * Stateless decision functions that map flags and millisecond timestamps to a Restart, a Tick, a
 * Boolean or an interval, with callers acting on the result. afterKill feeds onKill, which turns
 * its decision into calls of the given callbacks. fastUntil produces the deadline that tickMs,
 * shareListenMs and pullIn compare with now. A dueAt or askedAt of zero means unset.
 */
package app.galririo

/*
 * Pure decisions for the listener and the sharing service: how often
 * to tick, what a tick should do, and what to do after a restart or a
 * process kill.
 */
object ListenPlan {
  enum class Restart { NONE, START, OFFER }

  enum class Tick { NOTHING, POLL, LOST, OFF }

  const val TICK_MS       = 120_000L //  2 minutes
  const val FAST_TICK_MS  =  60_000L //  1 minute
  const val FAST_MAX_MS   = 1_200_000L // 20 minutes

  const val WAKE_MS       =     20_000L //  20 s

  /* Whether to start listening again after the app comes back up. */
  fun afterRestart(wanted: Boolean, alreadyLive: Boolean, lockOn: Boolean, notifications: Boolean, webViewOk: Boolean, torOn: Boolean, torSupported: Boolean): Restart =
    when {
      // Branches are checked in order, so lock or notification problems give NONE before any
      // OFFER. Since && binds tighter than ||, wanted with notifications, a working WebView, torOn
      // and no torSupported gives OFFER.
      !wanted || alreadyLive                          -> Restart.NONE
      !canListen(lockOn, notifications)               -> Restart.NONE
      !webViewOk || torOn && !torSupported            -> Restart.OFFER // can't start it here, so offer it
      else                                            -> Restart.START
    }

  /* Did Android end this, or did you? */
  fun afterKill(exit: ProcessExit.Kind): Restart =
    when (exit) {
      ProcessExit.Kind.SYSTEM  -> Restart.START   // ended by the system
      ProcessExit.Kind.PERSON  -> Restart.NONE    // ended by the person
      ProcessExit.Kind.UNKNOWN -> Restart.OFFER
    }

  /* Acts on the decision for a killed process. */
  fun onKill(exit: ProcessExit.Kind, share: () -> Unit, restart: () -> Unit, offer: () -> Unit) {
    when (afterKill(exit)) {
      Restart.START -> {
        // share runs before restart.
        share()
        restart()
      }
      Restart.OFFER -> offer()
      Restart.NONE -> {}
    }
  }

  /* A locked listener is not listening, nor one without notifications. */
  fun canListen(lockOn: Boolean, notifications: Boolean): Boolean =
    !lockOn && notifications

  /**
   * Parsed as (sharing && keepSharing) || listening.
   */
  fun keepPage(sharing: Boolean, keepSharing: Boolean, listening: Boolean): Boolean =
    sharing && keepSharing || listening

  /* Nudge first when frozen, or when the last ask is still unanswered. */
  fun nudgeFirst(frozen: Boolean, askedAt: Long, answeredAt: Long): Boolean =
    frozen || askedAt > 0 && answeredAt < askedAt

  fun overdue(dueAt: Long, now: Long): Boolean =
    dueAt > 0 && now >= dueAt

  /* While fast, a due time more than a fast tick away should be brought in. */
  fun pullIn(dueAt: Long, fastUntil: Long, now: Long): Boolean =
    dueAt > 0 && now < fastUntil && dueAt > now + FAST_TICK_MS

  fun shareEndsWithWindow(sharing: Boolean, keepSharing: Boolean): Boolean =
    sharing && !keepSharing

  fun shareListen(running: Boolean, paused: Boolean, still: Boolean, listenerLive: Boolean, pageAlive: Boolean, windowShown: Boolean): Boolean =
    running && pageAlive && (paused || still) && !listenerLive && !windowShown

  fun shareListenMs(fastUntil: Long, now: Long): Long =
    if (now < fastUntil) FAST_TICK_MS else TICK_MS

  fun shareWakes(running: Boolean, paused: Boolean, still: Boolean): Boolean =
    running && !paused && !still

  /* When. */
  fun fastUntil(askedMs: Long, now: Long): Long =
    if (askedMs <= 0) 0 else now + askedMs.coerceAtMost(FAST_MAX_MS)

  /**
   * A request of 30 minutes at now=0 is capped to fastUntil=1_200_000, so ticks are 60 s before
   * that and 120 s from then on.
   */
  fun tickMs(fastUntil: Long, now: Long): Long =
    if (now < fastUntil) FAST_TICK_MS else TICK_MS

  /**
   * With gates ok and the page alive, a hidden window while not sharing gives POLL, and sharing
   * gives NOTHING.
   */
  fun tick(gatesOk: Boolean, pageAlive: Boolean, windowShown: Boolean, sharing: Boolean): Tick =
    when {
      !gatesOk                    -> Tick.OFF
      !pageAlive                  -> Tick.LOST
      !windowShown && !sharing    -> Tick.POLL
      else                        -> Tick.NOTHING
    }
}
