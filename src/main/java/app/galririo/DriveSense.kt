package app.galririo

/**
 * Whether the fixes look like a moving car: on once a fix reaches IN_MPS,
 * off again after OUT_AFTER_MS of fixes below OUT_MPS. Fixes without a
 * usable speed are ignored.
 */
class DriveSense {
    var on = false
        private set

    private var slowSince = -1L

    fun reset() { on = false; slowSince = -1 }

    /** Returns true when the fix changes the state in either direction. */
    fun fix(speedMps: Float?, at: Long): Boolean {
        if (speedMps == null || !speedMps.isFinite() || speedMps < 0f) return false
        if (!on) {
            if (speedMps < IN_MPS) return false
            on = true
            slowSince = -1
            return true
        }
        if (speedMps >= OUT_MPS) {
            slowSince = -1
            return false
        }
        if (slowSince < 0) slowSince = at
        if (at - slowSince < OUT_AFTER_MS) return false
        on = false; slowSince = -1
        return true
    }

    companion object {
        const val IN_MPS = 8f   // ~29 km/h
        const val OUT_MPS = 2.5f
        const val OUT_AFTER_MS = 60_000L
    }
}
