/*
 * Checks TilePlan's tile look, its tap action, the lock state it reports, and the window in which
 * an ask stays alive.
 */
package app.galririo
import app.galririo.TilePlan.Look
import app.galririo.TilePlan.Tap
import org.junit.Assert.*
import org.junit.Test
class TilePlanTest {
    @Test fun lookTapLockAsk() = with(TilePlan) {
        assertEquals(Look.PAUSED, look(true, true))
        assertEquals(Look.ON, look(true, false))
        assertEquals(Look.OFF, look(false, false))
        // A locked page opens the app, even while the tile is on and paused.
        assertEquals(Tap.OPEN, tap(true, true, "locked"))
        assertEquals(Tap.RESUME, tap(true, true, "open"))
        assertEquals(Tap.STOP, tap(true, false, "none"))
        assertEquals(Tap.START, tap(false, false, "none"))
        assertEquals("open", lockNow(true, "open", true))
        // A null state with both flags true reads as "locked".
        assertEquals("locked", lockNow(true, null, true))
        assertEquals("none", lockNow(false, "locked", false))
        assertTrue(askAlive(1000, 1000))
        // The window runs from the ask time to 60,000 ms after it, both ends included; a time
        // before the ask, or an ask time of 0, is dead.
        assertTrue(askAlive(1000, 61_000))
        assertFalse(askAlive(1000, 61_001))
        assertFalse(askAlive(1000, 999))
        assertFalse(askAlive(0, 10))
    }
}
