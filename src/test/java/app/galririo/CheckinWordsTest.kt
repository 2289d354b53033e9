/*
 * Checks that CheckinWords.parse reads one trimmed word a line and drops repeats, refusing the
 * whole list on any bad line, and that picked accepts only a word on offer.
 */
package app.galririo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CheckinWordsTest {
    @Test fun parseTakesOneWordALine() {
        // Spaces around each word go and the second Safe is dropped; null gives an empty list.
        assertEquals(listOf("Safe", "Delayed"), CheckinWords.parse(" Safe\nDelayed \nSafe"))
        assertEquals(emptyList<String>(), CheckinWords.parse(null))
    }

    @Test fun parseDropsAllWhenTooManyOrOneIsBad() {
        // One word over MAX, an empty line, a word one char past MAX_CHARS or a control character
        // each empties the whole list, not just the bad line.
        assertEquals(emptyList<String>(), CheckinWords.parse((1..CheckinWords.MAX + 1).joinToString("\n") { "w$it" }))
        assertEquals(emptyList<String>(), CheckinWords.parse("Safe\n\nDelayed"))
        assertEquals(emptyList<String>(), CheckinWords.parse("Safe\n" + "x".repeat(CheckinWords.MAX_CHARS + 1)))
        assertEquals(emptyList<String>(), CheckinWords.parse("Safe\nDe\u0007layed"))
    }

    @Test fun pickedRefusesAWordNotOffered() {
        assertEquals("Safe", CheckinWords.picked("Safe", listOf("Safe", "Delayed")))
        assertNull(CheckinWords.picked("Help", listOf("Safe", "Delayed")))
        assertNull(CheckinWords.picked(null, listOf("Safe")))
    }
}
