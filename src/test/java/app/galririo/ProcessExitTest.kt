/*
 * Checks how ProcessExit classifies exit reasons. Below API 30, or with no reasons, the kind is
 * UNKNOWN. Otherwise the list order decides, and memory-limiter kills are also spotted from a
 * description text.
 */
package app.galririo
import android.app.ApplicationExitInfo.*
import app.galririo.ProcessExit.Kind.*
import org.junit.Assert.*
import org.junit.Test
class ProcessExitTest {
    @Test fun kindHeavyLimiter() = with(ProcessExit) {
        // ApplicationExitInfo exists only from API 30, so 29 gives UNKNOWN whatever the reasons.
        assertEquals(UNKNOWN, kindOf(29, listOf(REASON_USER_REQUESTED)))
        assertEquals(UNKNOWN, kindOf(30, listOf()))
        assertEquals(PERSON, kindOf(30, listOf(REASON_LOW_MEMORY, REASON_USER_REQUESTED)))
        assertEquals(PERSON, kindOf(30, listOf(REASON_USER_STOPPED)))
        // With low memory first, the reason after it decides; with exit-self first, as on the next
        // case, the result is UNKNOWN.
        assertEquals(SYSTEM, kindOf(30, listOf(REASON_LOW_MEMORY, REASON_EXIT_SELF)))
        assertEquals(SYSTEM, kindOf(30, listOf(REASON_MEMORY_LIMITER)))
        assertEquals(UNKNOWN, kindOf(30, listOf(REASON_EXIT_SELF, REASON_LOW_MEMORY)))
        // Heavy only when excessive resource usage comes first and the API is 30 or above.
        assertTrue(heavy(30, listOf(REASON_EXCESSIVE_RESOURCE_USAGE, REASON_LOW_MEMORY)))
        assertFalse(heavy(29, listOf(REASON_EXCESSIVE_RESOURCE_USAGE)))
        assertFalse(heavy(30, listOf(REASON_LOW_MEMORY, REASON_EXCESSIVE_RESOURCE_USAGE)))
        assertTrue(limiter(REASON_MEMORY_LIMITER, null))
        // REASON_OTHER counts only when its text mentions MemoryLimiter; other reasons ignore the
        // text.
        assertTrue(limiter(REASON_OTHER, "by MemoryLimiter"))
        assertFalse(limiter(REASON_OTHER, "other"))
        assertFalse(limiter(REASON_LOW_MEMORY, "MemoryLimiter"))
    }
}
