/*
 * Decides from the service's flags and the time of its last rebuild whether a renderer death is
 * ignored, ends the service or triggers a rebuild, with rebuilds kept at least ten minutes apart.
 */
package app.galririo

/**
 * What the service does when its renderer dies while it is still running.
 */
object RendererPlan {

    enum class After { NOTHING, END, REBUILD }

    /**
     * NOTHING when not running; END when not live or paused; otherwise
     * REBUILD, unless the last rebuild ([lastRebuildAt], 0 = none) was less
     * than [REBUILD_GAP_MS] ago, in which case END.
     */
    fun afterDeath(
        running: Boolean,
        live: Boolean,
        paused: Boolean,
        lastRebuildAt: Long,
        now: Long,
    ): After = when {
        // This is checked first, so a service that is not running ignores the death whatever the
        // other flags say.
        !running -> After.NOTHING
        !live || paused -> After.END
        // A second death soon after a rebuild ends instead of rebuilding again.
        lastRebuildAt > 0 && now - lastRebuildAt < REBUILD_GAP_MS -> After.END
        else -> After.REBUILD
    }

    const val TAKE_BACK_MS = 90_000L

    /** Minimum time between two rebuilds. */
    const val REBUILD_GAP_MS = 600_000L
}
