/*
 * Checks what RendererPlan picks after a renderer death from three flags and two times in
 * milliseconds.
 */
package app.galririo
import app.galririo.RendererPlan.After.*
import org.junit.Assert.*
import org.junit.Test
class RendererPlanTest {
    @Test fun afterDeath() = with(RendererPlan) {
        assertEquals(NOTHING, afterDeath(false, false, true, 0, 0))
        assertEquals(END, afterDeath(true, false, false, 0, 0))
        assertEquals(END, afterDeath(true, true, true, 0, 0))
        // A first time of 0 rebuilds even 5 ms later.
        assertEquals(REBUILD, afterDeath(true, true, false, 0, 5))
        // From 1000, a gap of 599,999 ms ends, while 600,000 rebuilds, so the boundary counts as
        // reached.
        assertEquals(END, afterDeath(true, true, false, 1000, 600_999))
        assertEquals(REBUILD, afterDeath(true, true, false, 1000, 601_000))
    }
}
