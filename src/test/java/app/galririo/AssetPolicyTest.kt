/*
 * Checks AssetPolicy: fromPage lifts the Content-Security-Policy from a page's meta tag, tidies it
 * and adds worker-src, and gives LOCKED on anything it cannot take as is; headers rewrites
 * response headers; forPath and sharedWithMapFrame pick the policy that a path is served with.
 */
package app.galririo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AssetPolicyTest {
    /**
     * Wraps a policy in the one meta tag that fromPage reads; content goes in unescaped, so a test
     * can put any text there.
     */
    private fun page(content: String) =
        """<html><head><meta http-equiv="Content-Security-Policy" content="$content"></head></html>"""

    @Test fun fromPageKeepsThePolicyAndAddsWorkerSrc() {
        // Runs of spaces collapse to one and the trailing semicolon goes; worker-src 'self' is
        // added when the policy has no worker-src, while the second case keeps its own worker-src
        // blob: unchanged.
        assertEquals("img-src 'self'; default-src 'self'; worker-src 'self'",
            AssetPolicy.fromPage(page("img-src 'self';  default-src   'self';")))
        assertEquals("default-src 'self'; worker-src blob:",
            AssetPolicy.fromPage(page("default-src 'self'; worker-src blob:")))
    }

    @Test fun fromPageFailsClosed() {
        // Each case below must give LOCKED: no page, two policies, a second tag in other quotes
        // and letter case, a source with ? and &, a non-ASCII letter, a policy with no
        // default-src, and one with no directive at all.
        val good = page("default-src 'self'")
        assertEquals(AssetPolicy.LOCKED, AssetPolicy.fromPage(null))
        assertEquals(AssetPolicy.LOCKED, AssetPolicy.fromPage(good + good))
        assertEquals(AssetPolicy.LOCKED,
            AssetPolicy.fromPage(good + "<meta http-equiv='content-security-policy' content='x'>"))
        assertEquals(AssetPolicy.LOCKED, AssetPolicy.fromPage(page("default-src 'self' a.b?x=1&y=2")))
        assertEquals(AssetPolicy.LOCKED, AssetPolicy.fromPage(page("default-src 'self' é")))
        assertEquals(AssetPolicy.LOCKED, AssetPolicy.fromPage(page("img-src 'self'")))
        assertEquals(AssetPolicy.LOCKED, AssetPolicy.fromPage(page(" ; ")))
    }

    @Test fun headersReplaceOursCaseInsensitivelyAndKeepTheRest() {
        // Keys match whatever their case: the incoming CSP, nosniff and allow-origin headers are
        // dropped and AssetPolicy's own CSP and nosniff put in, while Cache-Control passes through
        // unchanged.
        val h = AssetPolicy.headers(
            mapOf("content-security-policy" to "x", "X-CONTENT-TYPE-OPTIONS" to "y",
                "access-control-allow-origin" to "z", "Cache-Control" to "no-store"),
            "default-src 'self'")
        assertEquals(mapOf("Cache-Control" to "no-store", AssetPolicy.CSP to "default-src 'self'",
            AssetPolicy.NOSNIFF to "nosniff"), h)
        // With cors = true, even when there are no incoming headers, allow-origin comes out as *.
        assertEquals("*", AssetPolicy.headers(null, "p", cors = true)[AssetPolicy.ACAO])
    }

    @Test fun framePolicyAndSharedFiles() {
        // MAP_FRAME gets the frame policy f, the page's index gets the page policy p.
        assertEquals("f", AssetPolicy.forPath(AssetPolicy.MAP_FRAME, "p", "f"))
        assertEquals("p", AssetPolicy.forPath("/index.html", "p", "f"))
        // The frame's script and the MapLibre worker module are shared with the map frame; the
        // frame's own HTML and app.js are not.
        assertTrue(AssetPolicy.sharedWithMapFrame("/js/map/gl/frame.js"))
        assertTrue(AssetPolicy.sharedWithMapFrame("/vendor/maplibre/maplibre-gl-worker-dev.mjs"))
        assertFalse(AssetPolicy.sharedWithMapFrame("/js/map/gl/frame.html"))
        assertFalse(AssetPolicy.sharedWithMapFrame("/js/app.js"))
    }
}
