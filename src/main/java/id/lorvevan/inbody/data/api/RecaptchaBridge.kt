/*
 * Gets a reCAPTCHA token by loading a small page into an off-screen WebView. The page loads
 * Google's reCAPTCHA script, waits briefly, calls grecaptcha.execute and reports the outcome
 * through a JavaScript interface. execute suspends until that interface calls onToken or onError,
 * then resumes the coroutine once and posts the WebView's destruction to the main thread.
 * Cancelling the coroutine destroys the WebView directly. The WebView is built inside the suspend
 * block, so execute has to be called from the main thread.
 */
package id.lorvevan.inbody.data.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Produces a reCAPTCHA token by running Google's web widget inside a hidden
 * WebView against the site key.
 *
 * @param siteKey the reCAPTCHA site key.
 * @param action  the action label passed to `grecaptcha.execute`.
 */
class RecaptchaBridge(private val context: Context) {

    /** Suspends until Google returns a token (or the widget errors out). */
    suspend fun execute(siteKey: String, action: String = "admin_unlock"): String =
        suspendCancellableCoroutine { cont ->
            // WebView has to be created on the main thread.
            val web = WebView(context.applicationContext).apply {
                // JavaScript must be on for the widget script and the page's calls into the bridge
                // to run at all.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
            }

            // The bridge calls back off the main thread; the WebView is destroyed on it once done.
            val release = { Handler(Looper.getMainLooper()).post { web.destroy() } }
            // Only the @JavascriptInterface methods are callable from the page, through the global
            // name "Lorvevan".
            web.addJavascriptInterface(object {
                @JavascriptInterface fun onToken(token: String) {
                    // The isActive check lets only the first callback resume the coroutine. Later
                    // callbacks, or ones arriving after cancellation, are ignored, since a second
                    // resume would throw.
                    if (cont.isActive) cont.resume(token)
                    release()
                }
                @JavascriptInterface fun onError(message: String) {
                    if (cont.isActive) cont.resumeWithException(IllegalStateException(message))
                    release()
                }
            }, "Lorvevan")
            // With a WebViewClient set, navigations stay inside this WebView instead of opening an
            // external browser.
            web.webViewClient = object : WebViewClient() {}

            // Give the page a stable https origin so reCAPTCHA's domain check
            // sees a real origin.
            val html = """
                <html><head>
                <script src="https://www.google.com/recaptcha/api.js?render=$siteKey"></script>
                <script>
                  function run() {
                    if (!window.grecaptcha) { Lorvevan.onError('reCAPTCHA failed to load'); return; }
                    grecaptcha.ready(function() {
                      grecaptcha.execute('$siteKey', {action: '$action'})
                        .then(function(t) { Lorvevan.onToken(t); })
                        .catch(function(e) { Lorvevan.onError(String(e)); });
                    });
                  }
                  setTimeout(run, 400);
                </script>
                </head><body></body></html>
            """.trimIndent()

            // Loading the HTML with this https base URL gives the page that origin instead of a
            // data: URL. No history URL is kept.
            web.loadDataWithBaseURL(
                "https://app.clinic.example", html, "text/html", "UTF-8", null
            )

            // If the caller cancels, for example through a timeout, the WebView is destroyed
            // without waiting for a token.
            cont.invokeOnCancellation { web.destroy() }
        }
}
