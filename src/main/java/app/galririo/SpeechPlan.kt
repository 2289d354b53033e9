/*
 * Holds Speech's choices as functions on plain strings and VoiceInfo records. clean() trims the
 * text, langTag() narrows the language, offlineLanguages() feeds the status answer and
 * pickOffline() names the voice. Both of the last two use the same offline filter, so for an
 * unchanged voice list a language reported "ok" always has a voice pickOffline can return.
 */
package app.galririo

import java.util.Locale

/**
 * Pure decisions about which voice a turn is spoken through, kept apart from
 * Speech so they work on plain data rather than the OS voice engine.
 */
object SpeechPlan {

    /** Longest text that is spoken; the rest is cut off. */
    const val MAX_CHARS = 300

    /** Collapse the text to the words actually read; null if there are none. */
    fun clean(text: String?): String? {
        // Control and format characters become spaces before trimming, so "\tTurn left\n" becomes
        // "Turn left" and text made only of such characters gives null. The cut to MAX_CHARS runs
        // after trim, so the result can end in a space.
        return text
            ?.replace(Regex("[\\p{Cc}\\p{Cf}]"), " ")
            ?.trim()
            ?.take(MAX_CHARS)
            ?.ifEmpty { null }
    }

    /** The wire language reduced to a voice tag; anything unknown plays English. */
    fun langTag(lang: String?): String = when (lang) {
        "de", "fr", "es", "pt" -> lang
        else -> "en"
    }

    /** Whether [lang] can be spoken: "none" if the engine failed, "checking" while
     *  the offline languages are not yet known, else "ok" or "none". */
    fun status(engineFailed: Boolean, offline: Set<String>?, lang: String): String = when {
        // Checked first, so a failed engine reports "none" even if a language set is still
        // present.
        engineFailed -> "none"
        offline == null -> "checking"
        lang in offline -> "ok"
        else -> "none"
    }

    /** The primary language codes this engine answers OFFLINE for. Network voices
     *  do not count, and nor do the ones the OS lists but has not installed. */
    fun offlineLanguages(voices: List<VoiceInfo>): Set<String> = voices
        .filter { !it.network && !it.notInstalled }
        .map { Locale.forLanguageTag(it.tag).language }
        .filter { it.isNotEmpty() }
        .toSet()

    /** The voice on this phone that may speak a turn in [lang], or null. Among the
     *  offline voices of the right language, the phone's own country wins, then the
     *  best quality, then the name. */
    fun pickOffline(
        voices: List<VoiceInfo>,
        lang: String,
        phone: Locale = Locale.getDefault(),
    ): String? = voices
        .filter { !it.network && !it.notInstalled && Locale.forLanguageTag(it.tag).language == lang }
        .sortedWith(
            compareByDescending<VoiceInfo> { Locale.forLanguageTag(it.tag).country == phone.country }
                .thenByDescending { it.quality }
                .thenBy { it.name },
        )
        .firstOrNull()
        ?.name

    /** The parts of a TextToSpeech.Voice that the choice is made on. */
    data class VoiceInfo(
        val name: String,
        val tag: String,
        val network: Boolean,
        val notInstalled: Boolean,
        val quality: Int,
    )
}
