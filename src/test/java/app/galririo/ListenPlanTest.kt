/*
 * Pins ListenPlan's pure decisions as tables: what follows a restart, which handlers each kind of
 * process exit calls, what a tick does, the fast-read window and tick length, and the gates for
 * pulling in, listening while sharing, keeping the page, nudging and being overdue.
 */
package app.galririo
import app.galririo.ListenPlan.Restart.*
import app.galririo.ListenPlan.Tick.*
import org.junit.Assert.*
import org.junit.Test
class ListenPlanTest {
    @Test fun restartAndKill() = with(ListenPlan) {
        // afterRestart takes seven flags; each row below turns one or two of them from this first
        // START case.
        assertEquals(START, afterRestart(true, false, false, true, true, false, false))
        assertEquals(START, afterRestart(true, false, false, true, true, true, true))
        assertEquals(NONE, afterRestart(false, false, false, true, true, false, false))
        assertEquals(NONE, afterRestart(true, true, false, true, true, false, false))
        assertEquals(NONE, afterRestart(true, false, true, true, false, false, false))
        assertEquals(NONE, afterRestart(true, false, false, false, true, true, false))
        assertEquals(OFFER, afterRestart(true, false, false, true, false, false, true))
        assertEquals(OFFER, afterRestart(true, false, false, true, true, true, false))
        val s = StringBuilder()
        // Each ProcessExit.Kind is written followed by the handlers it called: SYSTEM calls the
        // first two in order, PERSON none, UNKNOWN only the third.
        for (k in ProcessExit.Kind.entries) { s.append("$k:"); onKill(k, { s.append("s") }, { s.append("r") }, { s.append("o") }) }
        assertEquals("SYSTEM:srPERSON:UNKNOWN:o", "$s")
    }
    @Test fun ticksAndGates() = with(ListenPlan) {
        assertEquals(OFF, tick(false, false, false, false))
        assertEquals(LOST, tick(true, false, false, false))
        assertEquals(POLL, tick(true, true, false, false))
        assertEquals(NOTHING, tick(true, true, true, false))
        assertEquals(NOTHING, tick(true, true, false, true))
        // fastUntil gives FAST_MAX_MS for 1,800,000 from 0, 1005 for 1000 from 5, and 0 when asked
        // for 0.
        assertEquals(FAST_MAX_MS, fastUntil(1_800_000, 0))
        assertEquals(1005L, fastUntil(1000, 5))
        assertEquals(0L, fastUntil(0, 5))
        // tickMs gives FAST_TICK_MS while the second argument is below the first, TICK_MS once
        // they are equal.
        assertEquals(FAST_TICK_MS, tickMs(FAST_MAX_MS, FAST_MAX_MS - 1))
        assertEquals(TICK_MS, tickMs(FAST_MAX_MS, FAST_MAX_MS))
        // pullIn is true for 60,001 with 1 and 0 but not for 60,000; 90,000 with a third argument
        // of 1, and 0 with -90,000, are false too.
        assertTrue(pullIn(60_001, 1, 0))
        assertFalse(pullIn(60_000, 1, 0))
        assertFalse(pullIn(90_000, 1, 1))
        assertFalse(pullIn(0, 1, -90_000))
        // In these rows shareListen is true with the first flag, either of the next two, the
        // fourth false, the fifth true and the sixth false; each false row breaks one of these.
        assertTrue(shareListen(true, true, false, false, true, false))
        assertTrue(shareListen(true, false, true, false, true, false))
        assertFalse(shareListen(true, false, false, false, true, false))
        assertFalse(shareListen(false, true, true, false, true, false))
        assertFalse(shareListen(true, true, true, true, true, false))
        assertFalse(shareListen(true, true, true, false, false, false))
        assertFalse(shareListen(true, true, true, false, true, true))
        // keepPage is true when the first two are both true or the third is, false when only one
        // of the first two is.
        assertTrue(keepPage(true, true, false))
        assertTrue(keepPage(false, false, true))
        assertFalse(keepPage(true, false, false))
        assertFalse(keepPage(false, true, false))
        // nudgeFirst is true with the first flag or for 5 over 4, false for 5 and 5 and for 0 over
        // -1; overdue is true for 5 and 5, false for 5 and 4 and for 0 and 5.
        assertTrue(nudgeFirst(true, 0, 0))
        assertTrue(nudgeFirst(false, 5, 4))
        assertFalse(nudgeFirst(false, 5, 5))
        assertFalse(nudgeFirst(false, 0, -1))
        assertTrue(overdue(5, 5))
        assertFalse(overdue(5, 4))
        assertFalse(overdue(0, 5))
    }
}
