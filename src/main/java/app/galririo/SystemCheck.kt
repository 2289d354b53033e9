/*
 * Whether the device can give the app what it runs on.
 */
package app.galririo

import android.content.Context
import android.webkit.WebView

object SystemCheck {
    /** A current WebView package, or a WebView that can be built. */
    fun webViewOk(ctx: Context): Boolean =
        runCatching { WebView.getCurrentWebViewPackage() != null }.getOrDefault(false)
            || runCatching { WebView(ctx.applicationContext).destroy() }.isSuccess
}
