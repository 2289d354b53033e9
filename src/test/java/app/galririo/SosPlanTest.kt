/*
 * Checks SosPlan's countdown arithmetic, the route taken for a page state, how an answer maps to
 * an outcome, and when a share may start.
 */
package app.galririo

import app.galririo.SosPlan.After
import app.galririo.SosPlan.Route
import org.junit.Assert.*
import org.junit.Test

class SosPlanTest {
    @Test fun secondsLeftRoundsUpAndCaps() = with(SosPlan) {
        // A now before the start is capped at the full COUNTDOWN_S.
        assertEquals(COUNTDOWN_S, secondsLeft(1000, 0))
        // Time left rounds up to whole seconds: 4999 ms in still shows 1, and 5000 shows 0.
        assertEquals(4, secondsLeft(0, 1200))
        assertEquals(1, secondsLeft(0, 4999))
        assertEquals(0, secondsLeft(0, 5000))
    }

    @Test fun routeAfterAndShare() = with(SosPlan) {
        assertEquals(Route.OPEN_APP, route(false, "locked"))
        assertEquals(Route.ASK_PAGE, route(true, "open"))
        assertEquals(Route.BOOT_PAGE, route(false, "none"))
        assertEquals(After.DONE, after("sent"))
        assertEquals(After.OPEN_APP, after("locked"))
        assertEquals(After.FAILED, after("none"))
        // Answers are matched exactly, so "SENT" in capitals fails.
        assertEquals(After.FAILED, after("SENT"))
        // Among the cases shown, only DONE leads to a share.
        assertTrue(startShare(After.DONE, false, true))
        assertFalse(startShare(After.QUEUED, true, true))
        assertFalse(startShare(After.OPEN_APP, false, true))
        assertFalse(startShare(After.FAILED, false, true))
    }
}
