/*
 * Checks that WakeMeter merges overlapping holds into one held span, and that a release ends a
 * hold early.
 */
package app.galririo
import org.junit.Assert.*
import org.junit.Test
class WakeMeterTest {
    @Test fun holds() {
        val w = WakeMeter()
        w.hold(0, 100)
        w.hold(50, 100)
        // The holds from 0 and 50, each 100 ms, merge into one span from 0 to 150.
        assertEquals(120L, w.ms(120))
        assertEquals(150L, w.ms(500))
        w.hold(200, 100)
        // The overlapping hold from 50 is not counted again.
        assertEquals(2, w.holds)
        w.release(250)
        assertEquals(200L, w.ms(1000))
        w.hold(300, 100)
        // The hold from 300 has already timed out at 400, so the release at 500 adds nothing; the
        // total is 200 plus 100.
        w.release(500)
        assertEquals(300L, w.ms(600))
        assertEquals(3, w.holds)
    }
}
