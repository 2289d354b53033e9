/*
 * Pins down ArrivalWatch by example: parseAll turns a comma-separated list of wall-clock ms into
 * usable times or refuses it whole with null, due splits a list into whether to speak now and the
 * times still ahead, and afterBoot decides from one remembered time whether to speak after a boot.
 */
package app.galririo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ArrivalWatchTest {
    /**
     * A fixed wall-clock instant in ms, so that every offset below is exact and no result depends
     * on the clock.
     */
    private val now = 1_800_000_000_000L

    @Test fun parseAllKeepsUsableTimesSortedAndDistinct() {
        val a = now + 300_000L
        val b = now + 600_000L
        val stale = now - 120_000L
        val tooFar = now + 100_000_000L
        // b,a,a,stale,tooFar comes back as [a, b]: sorted, the second a dropped, and both the time
        // two minutes past and the one about 27.8 hours ahead left out without refusing the list.
        assertEquals(listOf(a, b), ArrivalWatch.parseAll("$b,$a,$a,$stale,$tooFar", now))
        // A list with no usable time left, a semicolon separator and an empty string each give
        // null.
        assertNull(ArrivalWatch.parseAll("$stale", now))
        assertNull(ArrivalWatch.parseAll("$a;$b", now))
        assertNull(ArrivalWatch.parseAll("", now))
    }

    @Test fun moreThanMaxTimesRefused() {
        val times = (1..ArrivalWatch.MAX_TIMES).map { now + it * 60_000L }
        assertEquals(times, ArrivalWatch.parseAll(times.joinToString(","), now))
        val tooMany = times + (now + 3_600_000L)
        assertNull(ArrivalWatch.parseAll(tooMany.joinToString(","), now))
    }

    @Test fun dueSaysOnceAndKeepsTheRestSorted() {
        // The two times 1 s and 2 s past make say true once; the one 90,000,000 ms (25 h) back is
        // dropped too, and the two future times stay, sorted.
        val d = ArrivalWatch.due(listOf(now + 20_000L, now - 1_000L, now + 10_000L, now - 2_000L, now - 90_000_000L), now)
        assertTrue(d.say)
        assertEquals(listOf(now + 10_000L, now + 20_000L), d.left)
        assertFalse(ArrivalWatch.due(listOf(now + 1L), now).say)
        assertEquals(ArrivalWatch.AfterBoot.NOTHING, ArrivalWatch.afterBoot(0L, now))
        // The edge is inclusive: exactly 86,400,000 ms (24 h) back still gives SAY, one ms more
        // gives NOTHING, as does 0.
        assertEquals(ArrivalWatch.AfterBoot.SAY, ArrivalWatch.afterBoot(now - 86_400_000L, now))
        assertEquals(ArrivalWatch.AfterBoot.NOTHING, ArrivalWatch.afterBoot(now - 86_400_001L, now))
    }
}
