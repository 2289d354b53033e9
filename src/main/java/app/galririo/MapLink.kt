/*
 * Checks a geo: URI against a strict pattern and coordinate ranges, then rebuilds the matched text
 * into an OpenStreetMap web URL; any failed check returns null.
 */
package app.galririo

/**
 * A `geo:` target turned into a web map link that a browser can open.
 */
object MapLink {

    /**
     * RFC 5870 `geo:lat,lng`, optionally with a `?q=lat,lng` query. When the
     * query is present it must repeat the same position, otherwise the link
     * is refused.
     */
    private val GEO = Regex(
        """^geo:(-?\d{1,2}(?:\.\d{1,5})?),(-?\d{1,3}(?:\.\d{1,5})?)(?:\?q=(-?\d{1,2}(?:\.\d{1,5})?),(-?\d{1,3}(?:\.\d{1,5})?))?$"""
    )

    /**
     * The `https://` URL that opens where the given `geo:` URI points, or null
     * when the string is not one this will vouch for.
     */
    fun webFallback(geo: String): String? {
        val match = GEO.matchEntire(geo) ?: return null
        val (lat, lng, qLat, qLng) = match.destructured
        lat.toDoubleOrNull() ?: return null
        lng.toDoubleOrNull() ?: return null
        // Coordinates outside the valid latitude/longitude ranges are not a position.
        if (lat.toDouble() !in -90.0..90.0 || lng.toDouble() !in -180.0..180.0) return null
        // The query is compared as text, not as numbers, so geo:1.5,2?q=1.50,2 is refused even
        // though both give the same position.
        if (qLat.isNotEmpty() && (qLat != lat || qLng != lng)) return null
        // The matched strings go into the URL exactly as written, never reformatted through
        // Double.
        return "https://www.openstreetmap.org/?mlat=$lat&mlon=$lng#map=17/$lat/$lng"
    }
}
