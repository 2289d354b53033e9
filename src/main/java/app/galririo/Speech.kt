/*
 * Wraps one lazily built TextToSpeech engine whose state (tts, ready, pending) is only touched
 * from the main looper. status() and say() post their work there and return at once. The engine's
 * init listener marks it ready or failed, records offline languages through SpeechPlan and plays
 * the one turn held in pending. speakNow lets SpeechPlan pick a voice by name, then speaks with
 * navigation-guidance attributes. shutdown() posts a full reset, after which the next call builds
 * a fresh engine.
 */
package app.galririo

import android.content.Context
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice

/**
 * Speaks a turn aloud through the OS's own speech service. The engine is built on
 * first use and kept until shutdown.
 *
 * Whether an OFFLINE voice exists for a language is read from getVoices() and
 * published by status(lang). A turn is only ever spoken through a voice that is both
 * offline and of the right language; no such voice means no sound.
 *
 * say() and status() may be called off the main thread, so the engine is only ever
 * touched on main.
 */
class Speech(private val app: Context) {

    private var tts: TextToSpeech? = null
    private var ready = false
    /**
     * Holds only the latest turn; a newer say() before init finishes replaces the older one.
     */
    private var pending: Pair<String, String>? = null
    /**
     * The two volatile fields are written on main but read by status() on the caller's thread.
     */
    @Volatile private var engineFailed = false
    // Languages this engine answers OFFLINE for, re-read whenever the engine comes
    // up. Null until known, which status() reports as "checking".
    @Volatile private var offlineLangs: Set<String>? = null

    private val main = Handler(Looper.getMainLooper())

    /**
     * What this phone can say aloud in [lang]: "ok", "none" or "checking". Asking
     * is what starts the engine.
     */
    fun status(lang: String?): String {
        // Several posts can queue before the engine exists; start() returns early for all but the
        // first.
        if (tts == null && !engineFailed) main.post { start() }
        return SpeechPlan.status(engineFailed, offlineLangs, SpeechPlan.langTag(lang))
    }

    private fun start() {
        if (tts != null) return
        // The listener sets ready and engineFailed from the init status and learns voices only on
        // success.
        tts = TextToSpeech(app) { st ->
            ready = st == TextToSpeech.SUCCESS
            engineFailed = !ready
            if (ready) learnVoices()
            // pending is cleared even on failure, so a failed engine never replays the turn later.
            pending?.let { pending = null; if (ready) speakNow(it.first, it.second) }
        }
    }

    /**
     * Say a turn aloud in its own language, through an offline voice only.
     *
     * @param text  the turn
     * @param lang  "en" | "de" | "fr" | "es" | "pt"; anything else plays English
     * @return      whether the text was accepted (fire and forget)
     */
    fun say(text: String?, lang: String?): Boolean {
        val clean = SpeechPlan.clean(text) ?: return false
        val tag = SpeechPlan.langTag(lang)
        // true only means the text survived cleaning; whether it plays is decided later on main.
        main.post { sayOnMain(clean, tag) }
        return true
    }

    private fun sayOnMain(text: String, tag: String) {
        // The first say() builds the engine, and the turn waits in pending until init reports.
        if (tts == null) { pending = text to tag; start(); return }
        if (!ready) { pending = text to tag; return }
        speakNow(text, tag)
    }

    private fun speakNow(text: String, tag: String): Boolean {
        val engine = tts ?: return false
        // A null or throwing voice list means nothing is spoken.
        val voices = try { engine.voices?.toList() } catch (e: Throwable) { null } ?: return false
        // No offline voice in this language: say nothing rather than guess.
        val picked = SpeechPlan.pickOffline(voices.map { info(it) }, tag) ?: return false
        // pickOffline returns a name, so it is mapped back to the Voice object here.
        val voice = voices.firstOrNull { it.name == picked } ?: return false
        engine.voice = voice
        engine.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        // QUEUE_FLUSH drops whatever is still playing, so the newest turn starts at once.
        val status = engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "starling-turn")
        return status == TextToSpeech.SUCCESS
    }

    fun shutdown() {
        main.post {
            tts?.shutdown(); tts = null
            // engineFailed is reset too, so a new engine is tried after shutdown, and the null
            // offlineLangs makes status report "checking" again.
            ready = false; pending = null; engineFailed = false; offlineLangs = null
        }
    }

    private fun learnVoices() {
        // An unreadable voice list gives an empty set, so every language then reports "none"
        // rather than "checking".
        val voices = try { tts?.voices?.toList() } catch (e: Throwable) { null } ?: emptyList()
        offlineLangs = SpeechPlan.offlineLanguages(voices.map(::info))
    }

    private fun info(v: Voice) = SpeechPlan.VoiceInfo(
        name = v.name,
        tag = v.locale.toLanguageTag(),
        network = v.isNetworkConnectionRequired,
        notInstalled = v.features?.contains("notInstalled") == true,
        quality = v.quality,
    )
}
