/*
 * Checks SpeechPlan's text cleanup, its language tag choice, its status words, and how it picks an
 * offline voice from a list.
 */
package app.galririo
import app.galririo.SpeechPlan.VoiceInfo
import java.util.Locale
import org.junit.Assert.*
import org.junit.Test
class SpeechPlanTest {
    @Test fun cleanTagStatus() = with(SpeechPlan) {
        // The zero-width space becomes a word gap, and the surrounding whitespace is trimmed.
        assertEquals("Turn left", clean("\tTurn\u200Bleft\n"))
        assertNull(clean("\u200B\n "))
        // Long text is cut to 300 characters.
        assertEquals(300, clean("a".repeat(400))!!.length)
        assertEquals("de", langTag("de"))
        // Untaken languages, and null, fall back to "en".
        assertEquals("en", langTag("it"))
        assertEquals("en", langTag(null))
        assertEquals("none", status(true, setOf("en"), "en"))
        // With no language set yet, the status is "checking"; a true first flag gives "none" even
        // when the language is present.
        assertEquals("checking", status(false, null, "en"))
        assertEquals("ok", status(false, setOf("en"), "en"))
        assertEquals("none", status(false, setOf("en"), "de"))
    }
    @Test fun offline() = with(SpeechPlan) {
        // The true flags on b and c keep them out; only the English voices count.
        val v = listOf(VoiceInfo("a", "en-US", false, false, 300), VoiceInfo("e", "en-GB", false, false, 500),
        VoiceInfo("d", "en-GB", false, false, 500), VoiceInfo("b", "de-DE", true, false, 500), VoiceInfo("c", "fr-FR", false, true, 500))
        assertEquals(setOf("en"), offlineLanguages(v))
        // A full locale match picks a, though its last number is the lowest.
        assertEquals("a", pickOffline(v, "en", Locale.US))
        // With no locale match, d wins over e, both en-GB at 500, though e is listed first.
        assertEquals("d", pickOffline(v, "en", Locale.FRANCE))
        assertNull(pickOffline(v, "de", Locale.GERMANY))
        assertNull(pickOffline(v, "fr", Locale.FRANCE))
    }
}
