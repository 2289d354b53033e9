package app.galririo

/**
 * The Content-Security-Policy and related headers put on served assets.
 * The map frame document has a policy of its own, shared by the files it loads.
 */
object AssetPolicy {
    const val CSP = "Content-Security-Policy"
    const val NOSNIFF = "X-Content-Type-Options"

    /** What an asset carries when no usable page policy exists. */
    const val LOCKED = "default-src 'none'"

    const val ACAO = "Access-Control-Allow-Origin"

    // Any CSP meta at all, in any case and quoting, to reject pages with more
    // than one.
    private val anyMeta = Regex("""http-equiv\s*=\s*["']?content-security-policy""", RegexOption.IGNORE_CASE)
    private val meta = Regex(
        """<meta\s+http-equiv="Content-Security-Policy"\s+content="([^"<>]*)"\s*/?>""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * The header for a served page: the page's own CSP meta, with
     * worker-src 'self' added when it has no worker-src.
     *
     * Fails closed to LOCKED when there is no page, not exactly one CSP meta,
     * an '&' or a character outside printable ASCII in it, no directives, or
     * no default-src.
     */
    fun fromPage(html: String?): String {
        if (html == null)
            return LOCKED
        val parsed = meta.findAll(html).toList()
        if (parsed.size != 1 || anyMeta.findAll(html).count() != 1)
            return LOCKED
        val content = parsed[0].groupValues[1]
        if (content.contains('&'))
            return LOCKED
        if (!content.all { it in ' '..'~' })
            return LOCKED
        val directives = content.split(';')
            .map { it.trim().replace(Regex(" +"), " ") }
            .filter { it.isNotEmpty() }
        if (directives.isEmpty())
            return LOCKED
        if (directives.none { it.substringBefore(' ').lowercase() == "default-src" })
            return LOCKED
        val noWorkerSrc = directives.none { it.substringBefore(' ').lowercase() == "worker-src" }
        return (if (noWorkerSrc) directives + "worker-src 'self'" else directives).joinToString("; ")
    }

    /**
     * Headers from a provider, keeping whatever it sent EXCEPT the three set
     * here, which are replaced.
     */
    fun headers(existing: Map<String, String>?, policy: String, cors: Boolean = false): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // Case-insensitive, so a provider's header never sits beside ours.
        for ((k, v) in existing ?: emptyMap())
            if (!k.equals(CSP, true) && !k.equals(NOSNIFF, true) && !k.equals(ACAO, true))
                out[k] = v
        out[CSP] = policy
        out[NOSNIFF] = "nosniff"
        if (cors) out[ACAO] = "*"
        return out
    }

    /** The map frame document, served under its own policy. */
    const val MAP_FRAME = "/js/map/gl/frame.html"

    /** The frame's policy for the frame document, the page's for everything
     *  else. */
    fun forPath(path: String, page: String, frame: String): String =
        if (path == MAP_FRAME) frame else page

    /** The files the map frame loads. */
    private val mapFrameFiles =
        Regex("""^/(js/map/gl/[a-z]+\.(js|css)|vendor/maplibre/maplibre-gl(-worker)?-dev\.mjs|vendor/maplibre/maplibre-gl\.css)${'$'}""")
    fun sharedWithMapFrame(path: String) = mapFrameFiles.matches(path)
}
