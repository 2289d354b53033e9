/*
 * Traces PlanClock's per-mode totals through mode changes, repeated entries, times that run
 * backwards, and reset.
 */
package app.galririo
import app.galririo.PlanClock.Mode.*
import org.junit.Assert.*
import org.junit.Test
class PlanClockTest {
    @Test fun counts() {
        val c = PlanClock()
        assertEquals(0L, c.ms(NONE, 50))
        c.enter(MOVING, 0)
        assertEquals(50L, c.ms(MOVING, 50))
        // Re-entering the running mode keeps its start at 0, so the MOVING total is 100 by time
        // 100.
        c.enter(MOVING, 30)
        c.enter(STILL, 100)
        assertEquals(100L, c.ms(MOVING, 900))
        // Time 60 lies before the STILL start at 100; STILL gains nothing, and MOVING's open span
        // from 60 adds nothing at 50.
        c.enter(MOVING, 60)
        assertEquals(0L, c.ms(STILL, 900))
        assertEquals(100L, c.ms(MOVING, 50))
        c.enter(NONE, 160)
        assertEquals(200L, c.ms(MOVING, 900))
        assertEquals(0L, c.ms(NONE, 900))
        c.reset(900)
        assertEquals(0L, c.ms(MOVING, 999))
    }
}
