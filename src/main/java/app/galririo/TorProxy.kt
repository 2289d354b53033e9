/*
 * Whether the page is to go through Tor, and whether this WebView can be told to.
 */
package app.galririo

import android.content.Context

import androidx.webkit.WebViewFeature

object TorProxy {
    private const val PREF = "tor"

    fun enabled(ctx: Context): Boolean =
        ctx.getSharedPreferences("starling", Context.MODE_PRIVATE).getBoolean(PREF, false)

    fun supported(): Boolean = WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)
}
