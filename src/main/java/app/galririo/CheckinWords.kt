package app.galririo

import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent

/**
 * The words a check-in can be answered with, offered as choices on the
 * notification.
 */
object CheckinWords {
    const val KEY = "checkin_words"

    /** A list with more words than this is dropped entirely. */
    const val MAX = 5

    /** The longest word that is offered. */
    const val MAX_CHARS = 24

    /** The validated words, or empty. */
    @Volatile
    var choices: List<String> = emptyList()
        private set

    /**
     * The caller's words, dropped entirely if there are too many or any of
     * them cannot be used, rather than clipped.
     */
    fun parse(lines: String?): List<String> {
        if (lines.isNullOrEmpty()) return emptyList()
        val words = lines.split('\n').map { it.trim() }
        if (words.size > MAX) return emptyList()
        if (words.any { !fits(it) }) return emptyList()
        return words.distinct()
    }

    /** Non-empty, at most MAX_CHARS long and free of control characters. */
    fun fits(word: String): Boolean = word.isNotEmpty() && word.length <= MAX_CHARS && word.none { it.isISOControl() }

    /** Only a word that was offered is accepted, so a stale or forged reply
     *  yields null. */
    fun picked(reply: CharSequence?, offered: List<String>): String? =
        reply?.toString()?.takeIf { it in offered }

    /** Replaces the words and refreshes the notification. */
    fun set(lines: String?) {
        choices = parse(lines)
        LocationService.refreshNotification()
    }

    fun fromIntent(intent: Intent?): String? {
        val results = intent?.let { RemoteInput.getResultsFromIntent(it) }
        return picked(results?.getCharSequence(KEY), choices)
    }

    /** Null when there are no words: a RemoteInput with nothing to
     *  click is a button that can only be wrong. */
    fun input(label: String, plain: String): RemoteInput? {
        val words = choices
        if (words.isEmpty()) return null
        return RemoteInput.Builder(KEY)
            .setLabel(label)
            .setChoices((listOf(plain) + words).toTypedArray())
            .setAllowFreeFormInput(false)
            .build()
    }

    /** A RemoteInput action can only be delivered through a mutable
     *  PendingIntent, so it is mutable only when words are offered. */
    fun flags(withWords: Boolean): Int =
        if (withWords) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        else PendingIntent.FLAG_IMMUTABLE
}
