/*
 * Test helper: the app's objects keep their state in statics that outlive one Robolectric test,
 * so each test starts from reset(); page() boots the page and lets it load as a WebView would.
 */
package app.galririo

import android.Manifest
import android.app.Application
import android.webkit.WebView
import android.webkit.WebViewClient
import java.lang.reflect.Modifier
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

object Fresh {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun reset() {
        AndroidKeyStoreStandIn.install()
        for (c in listOf(PageHost::class.java, ListenService::class.java, LocationService::class.java,
                ShareListen::class.java, ShareResume::class.java, SosEntry::class.java,
                CheckinWords::class.java, LastWord::class.java))
            for (f in c.declaredFields) {
                if (!Modifier.isStatic(f.modifiers)) continue
                f.isAccessible = true
                if (Modifier.isFinal(f.modifiers)) { runCatching { (f.get(null) as? MutableCollection<*>)?.clear() }; continue }
                f.set(null, when (f.type) {
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    List::class.java -> emptyList<Any>()
                    else -> null
                })
            }
    }

    /** The page, booted and loaded. */
    fun page(): WebView {
        PageHost.bootHeadless(app, false)
        val web = PageHost.web!!
        shadowOf(web).webViewClient.onPageFinished(web, PageHost.PAGE_URL)
        return web
    }

    /** A share started from the page, its service created and started. */
    fun share(keepSharing: Boolean) = run {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        page()
        bridge().shareStart(keepSharing)
        Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    fun bridge(): PageHost.Bridge =
        shadowOf(PageHost.web!!).getJavascriptInterface(PageHost.BRIDGE) as PageHost.Bridge

    fun lastScript(): String? {
        ShadowLooper.idleMainLooper()
        return PageHost.web?.let { shadowOf(it).lastEvaluatedJavascript }
    }

    fun client(): WebViewClient = shadowOf(PageHost.web!!).webViewClient
}
