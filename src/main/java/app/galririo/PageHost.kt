/*
 * Holds the one page of the process: a WebView built on the application context, shared by the
 * window (MainActivity) and by headless boots from the services. Its client serves the app's
 * files from assets under one https origin with the headers AssetPolicy gives, sends geo: links
 * to a map app or the browser, and rebuilds or ends on a renderer death as RendererPlan says.
 * Scripts asked for before the page has loaded wait until it has.
 */
package app.galririo

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.FileNotFoundException

/**
 * One page per process. Everything here runs on the main thread, except the bridge, which the
 * page calls on its own thread.
 */
object PageHost {
    const val ORIGIN = "https://app.galririo.local"
    const val PAGE_URL = "$ORIGIN/index.html"
    const val BRIDGE = "starling"
    /** Whether the person has set a lock, kept in the "starling" prefs. */
    const val PREF_LOCK = "lock_exists"

    @Volatile var alive = false
        private set
    @Volatile var windowShown = false
    /** The page's last lock word, one of TilePlan.LOCK_STATES. */
    @Volatile var lockWord: String? = null
        private set
    var web: WebView? = null
        private set

    private var loaded = false
    private val waiting = mutableListOf<String>()
    private var speech: Speech? = null
    private var lastRebuildAt = 0L
    private val main = Handler(Looper.getMainLooper())

    /** The page, booted first when it isn't alive. */
    fun view(ctx: Context): WebView {
        if (!alive) boot(ctx.applicationContext)
        return web!!
    }

    /** Boots the page when it isn't alive; with [listen], it polls once it has loaded. */
    fun bootHeadless(ctx: Context, listen: Boolean): Boolean {
        if (!alive) runCatching { boot(ctx.applicationContext) }
        if (alive && listen) listen()
        return alive
    }

    private fun boot(app: Context) {
        val w = WebView(app)
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true
        w.webViewClient = Client(app)
        w.addJavascriptInterface(Bridge(app), BRIDGE)
        web = w
        loaded = false
        alive = true
        w.loadUrl(PAGE_URL)
    }

    fun listen() = eval("globalThis.__starlingListen && __starlingListen()")

    /** Runs [js] on the page, on the main thread; nothing when there is no page. */
    fun eval(js: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { eval(js) }; return }
        val w = web ?: return
        if (loaded) w.evaluateJavascript(js, null) else waiting += js
    }

    /** Releases the page unless the window shows it or a job keeps it. */
    fun releaseSoon() {
        main.post {
            if (!windowShown && !ListenPlan.keepPage(LocationService.running,
                    LocationService.keepSharing, ListenService.live)) release()
        }
    }

    private fun release() {
        web?.destroy()
        drop()
        speech?.shutdown()
        speech = null
    }

    private fun drop() {
        web = null
        alive = false
        loaded = false
        waiting.clear()
    }

    private fun speech(app: Context): Speech = synchronized(this) {
        speech ?: Speech(app).also { speech = it }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("starling", Context.MODE_PRIVATE)

    private fun asset(app: Context, path: String): ByteArray? = try {
        app.assets.open(path.removePrefix("/")).use { it.readBytes() }
    } catch (_: FileNotFoundException) { null }

    private class Client(private val app: Context) : WebViewClient() {
        private val pagePolicy by lazy {
            AssetPolicy.fromPage(asset(app, "/index.html")?.toString(Charsets.UTF_8))
        }
        private val framePolicy by lazy {
            asset(app, AssetPolicy.MAP_FRAME)?.let { AssetPolicy.fromPage(it.toString(Charsets.UTF_8)) }
                ?: AssetPolicy.LOCKED
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url
            if ("${url.scheme}://${url.host}" != ORIGIN) return null
            val path = url.path ?: "/"
            val headers = AssetPolicy.headers(null,
                AssetPolicy.forPath(path, pagePolicy, framePolicy), AssetPolicy.sharedWithMapFrame(path))
            val mime = when (path.substringAfterLast('.')) {
                "html" -> "text/html"; "js", "mjs" -> "text/javascript"; "css" -> "text/css"
                "json" -> "application/json"; "png" -> "image/png"; "svg" -> "image/svg+xml"
                else -> "application/octet-stream"
            }
            val bytes = asset(app, path)
                ?: return WebResourceResponse(mime, "utf-8", 404, "Not Found", headers, null)
            return WebResourceResponse(mime, "utf-8", 200, "OK", headers, bytes.inputStream())
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val link = request.url.toString()
            if (!link.startsWith("geo:")) return false
            try {
                app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: ActivityNotFoundException) {
                val web = MapLink.webFallback(link) ?: return true
                runCatching {
                    app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(web)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            return true
        }

        override fun onPageFinished(view: WebView, url: String?) {
            if (view !== web) return
            loaded = true
            val queued = waiting.toList()
            waiting.clear()
            queued.forEach { view.evaluateJavascript(it, null) }
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
            if (view === web) drop()
            val now = SystemClock.elapsedRealtime()
            when (RendererPlan.afterDeath(LocationService.running, LocationService.live,
                                          LocationService.paused, lastRebuildAt, now)) {
                RendererPlan.After.END -> LocationService.stop(app)
                RendererPlan.After.REBUILD -> { lastRebuildAt = now; bootHeadless(app, false) }
                RendererPlan.After.NOTHING -> {}
            }
            return true
        }
    }

    /** What the page calls as `starling.*`, on the page's own thread. */
    class Bridge(private val app: Context) {
        @JavascriptInterface fun listen(on: Boolean): String = ListenService.set(app, on)
        @JavascriptInterface fun listenState(): String = ListenService.state(app)
        @JavascriptInterface fun readFast(ms: Long) = ListenService.readFast(ms)
        @JavascriptInterface fun arrival(at: String?): Boolean = ArrivalWatch.schedule(app, at)
        @JavascriptInterface fun arrivalCancel() = ArrivalWatch.cancel(app)
        @JavascriptInterface fun checkinWords(lines: String?) = CheckinWords.set(lines)
        @JavascriptInterface fun sosSaid(result: String?) = SosEntry.said(result)
        @JavascriptInterface fun sosAction(on: Boolean) = SosEntry.showAction(app, on)
        @JavascriptInterface fun say(text: String?, lang: String?): Boolean = speech(app).say(text, lang)
        @JavascriptInterface fun speechStatus(lang: String?): String = speech(app).status(lang)
        @JavascriptInterface fun batterySettings(): Boolean =
            VendorBattery.open(app, VendorBattery.keyOf(Build.MANUFACTURER, Build.BRAND))
        @JavascriptInterface fun wipe() = Wipe.everything(app)
        @JavascriptInterface fun shareStart(keepSharing: Boolean) = LocationService.start(app, keepSharing)
        @JavascriptInterface fun sharePause(ms: Long) = LocationService.pause(app, ms)
        @JavascriptInterface fun shareResume() = LocationService.resume(app)
        @JavascriptInterface fun shareStop() = LocationService.stop(app)

        /** The page's lock word: remembered, and a raised lock turns listening off. */
        @JavascriptInterface fun lock(word: String?) {
            if (word !in TilePlan.LOCK_STATES) return
            lockWord = word
            prefs(app).edit().putBoolean(PREF_LOCK, word != "none").apply()
            if (word == "locked") ListenService.lockChanged(app, true)
        }
    }
}
