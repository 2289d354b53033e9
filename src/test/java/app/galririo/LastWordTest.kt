/*
 * Checks LastWord.shouldSay: both shutdown actions give true when the second flag is true and the
 * third false, while screen-off or either flag turned gives false.
 */
package app.galririo
import org.junit.Assert.*
import org.junit.Test
class LastWordTest {
    @Test fun shouldSay() = with(LastWord) {
        val s = "android.intent.action.ACTION_SHUTDOWN"
        assertTrue(shouldSay(s, true, false))
        assertTrue(shouldSay("android.intent.action.QUICKBOOT_POWEROFF", true, false))
        assertFalse(shouldSay("android.intent.action.SCREEN_OFF", true, false))
        assertFalse(shouldSay(s, false, false))
        assertFalse(shouldSay(s, true, true))
    }
}
