/*
 * Checks that MapLink.webFallback turns a geo: URI into an OpenStreetMap link or gives null.
 */
package app.galririo
import org.junit.Assert.*
import org.junit.Test
class MapLinkTest {
    @Test fun webFallback() = with(MapLink) {
        // The link keeps the coordinates as written; a q= point must repeat them character for
        // character, 90 and 180 are allowed, and values out of range or stray text give null.
        val u = "https://www.openstreetmap.org/?mlat=51.50&mlon=-0.12#map=17/51.50/-0.12"
        assertEquals(u, webFallback("geo:51.50,-0.12"))
        assertEquals(u, webFallback("geo:51.50,-0.12?q=51.50,-0.12"))
        assertNull(webFallback("geo:51.50,-0.12?q=51.5,-0.12"))
        assertNull(webFallback("geo:51.50,-0.12?q=51.50,0.12"))
        assertNotNull(webFallback("geo:-90,180"))
        assertNull(webFallback("geo:90.1,0"))
        assertNull(webFallback("geo:0,-180.1"))
        assertNull(webFallback("geo:1,2&x"))
    }
}
