/*
 * Robolectric tests drive MainActivity and the shared PageHost page. They check that the launch
 * shows the web view with its bridge, that the listen switch starts ListenService, and that speech
 * waits for text-to-speech to finish init. They also check that geo links open a browser fallback,
 * that served assets carry a CSP header, and that a release waits while a kept share runs. Each
 * test begins with Fresh.reset(), and request() feeds the web client's hooks.
 */
package app.galririo

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.webkit.WebResourceRequest
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Builds the least request the client hooks read: only the URL varies, and it is always a
 * main-frame GET with a gesture and no headers.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class PageHostTest {
    @Before fun fresh() = Fresh.reset()

    @Test fun launcherShowsThePageWithItsBridge() {
        // The package manager's launch intent is used, so the activity starts with a real launcher
        // action and category; the !! fails the test if the package has no launcher entry.
        val launch = Fresh.app.packageManager.getLaunchIntentForPackage(Fresh.app.packageName)!!
        val window = Robolectric.buildActivity(MainActivity::class.java, launch).create().start().get()
        assertTrue(PageHost.windowShown)
        assertSame(PageHost.web, shadowOf(window).contentView)
        assertEquals(PageHost.PAGE_URL, shadowOf(PageHost.web!!).lastLoadedUrl)
        // Compares exact classes, so a subclass of PageHost.Bridge would fail here.
        assertTrue(Fresh.bridge().javaClass == PageHost.Bridge::class.java)
    }

    @Test fun listenSwitchStartsTheListener() {
        Robolectric.buildActivity(MainActivity::class.java).create().start()
        assertTrue(Fresh.bridge().listen(true).contains("\"on\":true"))
        assertEquals(ListenService::class.java.name, shadowOf(Fresh.app).nextStartedService.component!!.className)
        assertTrue(Fresh.bridge().listenState().contains("\"on\":true"))
    }

    @Test fun speaksThroughAnOfflineVoice() {
        // The fifth argument false marks the voice as needing no network, which is what makes it
        // usable offline.
        ShadowTextToSpeech.addVoice(Voice("en-us-x-local", Locale.US, Voice.QUALITY_HIGH,
            Voice.LATENCY_NORMAL, false, emptySet()))
        Fresh.page()
        assertEquals("checking", Fresh.bridge().speechStatus("en"))
        // Idling the main looper lets the text-to-speech engine be created before the test reaches
        // for its last instance.
        ShadowLooper.idleMainLooper()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Init is reported by hand; until SUCCESS arrives, the status stays "checking".
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("ok", Fresh.bridge().speechStatus("en"))
        assertTrue(Fresh.bridge().say("Turn left", "en"))
        ShadowLooper.idleMainLooper()
        assertEquals("Turn left", shadowOf(tts).lastSpokenText)
    }

    @Test fun geoLinkFallsBackToTheBrowser() {
        val web = Fresh.page()
        val geo = "geo:52.5,13.4"
        // Only this browser intent, built from MapLink.webFallback, is registered as resolvable.
        val browser = Intent(Intent.ACTION_VIEW, Uri.parse(MapLink.webFallback(geo)))
        shadowOf(Fresh.app.packageManager).addResolveInfoForIntent(browser,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "b"; name = "B" } })
        // With activity checks on, starting an unresolved intent fails, so only the registered
        // fallback can launch.
        shadowOf(Fresh.app).checkActivities(true)
        assertTrue(Fresh.client().shouldOverrideUrlLoading(web, request(geo)))
        assertEquals(browser.data, shadowOf(Fresh.app).nextStartedActivity.data)
        // Latitude 95 is out of range; the link is still consumed, yet nothing is started.
        assertTrue(Fresh.client().shouldOverrideUrlLoading(web, request("geo:95,13.4")))
        assertNull(shadowOf(Fresh.app).nextStartedActivity)
        // Ordinary https links are not overridden and stay in the web view.
        assertFalse(Fresh.client().shouldOverrideUrlLoading(web, request("https://example.org/")))
    }

    @Test fun servedAssetsCarryThePagePolicy() {
        val web = Fresh.page()
        val page = Fresh.client().shouldInterceptRequest(web, request(PageHost.PAGE_URL))!!
        val html = Fresh.app.assets.open("index.html").reader().readText()
        assertEquals(200, page.statusCode)
        // The CSP header must match what AssetPolicy.fromPage derives from the bundled index.html.
        assertEquals(AssetPolicy.fromPage(html), page.responseHeaders[AssetPolicy.CSP])
        assertTrue(page.responseHeaders[AssetPolicy.CSP]!!.endsWith("worker-src 'self'"))
        // An unknown path under ORIGIN gets a 404 response rather than null, so it never falls
        // through to the network.
        assertEquals(404, Fresh.client().shouldInterceptRequest(web, request("${PageHost.ORIGIN}/none.js"))!!.statusCode)
    }

    @Test fun releaseKeepsThePageWhileAKeptShareRuns() {
        val share = Fresh.share(true)
        // The release runs on the main looper; while the kept share is live, the page survives it.
        PageHost.releaseSoon()
        ShadowLooper.idleMainLooper()
        assertTrue(PageHost.alive)
        Fresh.bridge().shareStop()
        share.destroy()
        ShadowLooper.idleMainLooper()
        assertFalse(PageHost.alive)
    }
}
