/*
 * Walks one DriveSense through entering and leaving, with speeds and times in order.
 */
package app.galririo
import org.junit.Assert.*
import org.junit.Test
class DriveSenseTest {
    @Test fun inAndOut() {
        val d = DriveSense()
        assertFalse(d.fix(7.9f, 0))
        assertFalse(d.fix(Float.POSITIVE_INFINITY, 0) || d.fix(null, 0) || d.on)
        // 8 turns it on where 7.9 did not; infinity and null changed nothing.
        assertTrue(d.fix(8f, 0) && d.on)
        assertFalse(d.fix(2.4f, 1000))
        assertFalse(d.fix(2.5f, 30_000))
        assertFalse(d.fix(Float.NaN, 31_000) || d.fix(-1f, 32_000))
        // Slow, NaN and negative fixes keep it on; it reports leaving first at 100,000, and at
        // 99,999 it is still on.
        assertFalse(d.fix(1f, 40_000))
        assertFalse(d.fix(1f, 99_999))
        assertTrue(d.on)
        assertTrue(d.fix(1f, 100_000))
        assertFalse(d.on)
    }
}
