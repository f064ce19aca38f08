/*
 * A plain stand-in for the reCAPTCHA web widget, for runs under Robolectric (which loads no web
 * page). Installed as a shadow of WebView: when RecaptchaBridge loads its page, the stand-in reads
 * the site key and action from it and calls the page's `Lorvevan.onToken` interface with a token
 * made from them. It proves nothing about a person; a real device runs the real widget.
 */
package id.lorvevan.inbody.stubs

import android.webkit.WebView
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class RecaptchaWidgetStub : ShadowWebView() {
    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        val page = data.orEmpty()
        // Pages lacking a render= parameter or a Lorvevan interface get no onToken call; the token
        // reads uuid:siteKey|action.
        val siteKey = Regex("""render=([^"&]+)""").find(page)?.groupValues?.get(1) ?: return
        val action = Regex("""action: '([^']*)'""").find(page)?.groupValues?.get(1).orEmpty()
        val bridge = getJavascriptInterface("Lorvevan") ?: return
        bridge.javaClass.getMethod("onToken", String::class.java).apply { isAccessible = true }
            .invoke(bridge, "${UUID.randomUUID()}:$siteKey|$action")
    }
}
