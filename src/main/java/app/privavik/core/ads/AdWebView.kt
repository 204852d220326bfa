package app.privavik.core.ads

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebView for one web ad code (an HTML/JS snippet: banner, native or a test placeholder). This is
 * the app's own host for the codes, not the ad network: the code is loaded against [baseUrl], the
 * rendered height (CSS px, which equals dp under the device-width viewport) comes back through a
 * JS bridge, the first finished load counts as an impression, and a tapped link opens outside the
 * app and counts as a click.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class AdWebView(
    context: Context,
    private val onImpression: () -> Unit,
    private val onClick: () -> Unit,
    private val onHeightChanged: (Int) -> Unit,
) : WebView(context) {

    private var code = ""
    private var impressed = false

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        setBackgroundColor(Color.TRANSPARENT)
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        addJavascriptInterface(Bridge(), "PrivaVikAd")
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Redirects and script navigations load in place; only a tap leaves the app.
                if (!request.isForMainFrame || !request.hasGesture()) return false
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
                onClick()
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (!impressed) {
                    impressed = true
                    onImpression()
                }
            }
        }
    }

    /**
     * Loads [code] wrapped in a page that reports its height. With [reloadOnLoad] every load fetches
     * the code's resources afresh instead of from the WebView cache.
     */
    fun loadAdCode(code: String, reloadOnLoad: Boolean) {
        this.code = code
        settings.cacheMode = if (reloadOnLoad) WebSettings.LOAD_NO_CACHE else WebSettings.LOAD_DEFAULT
        loadDataWithBaseURL(baseUrl, page(code), "text/html", "utf-8", null)
    }

    /** Loads the current code again, e.g. when it has not rendered yet. */
    fun reloadAd() {
        loadDataWithBaseURL(baseUrl, page(code), "text/html", "utf-8", null)
    }

    private inner class Bridge {
        @JavascriptInterface
        fun height(h: Int) {
            // The bridge runs on a WebView thread; callers touch UI state.
            post { onHeightChanged(h) }
        }
    }

    private fun page(code: String) = PAGE_HEAD + code + PAGE_TAIL

    companion object {
        /** Base URL the codes load against; the ads manager sets it from AdsterraConfig.siteUrl. */
        @Volatile
        var baseUrl: String = "about:blank"

        private val PAGE_HEAD = """
            <!DOCTYPE html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>html,body{margin:0;padding:0;background:transparent;overflow:hidden}</style></head>
            <body><div id="ad">
        """.trimIndent()

        /** Reports the ad's height whenever it changes. */
        private val PAGE_TAIL = """
            </div><script>
            (function(){var el=document.getElementById('ad'),last=-1;
            function report(){var h=Math.ceil(el.getBoundingClientRect().height);if(h!==last){last=h;PrivaVikAd.height(h);}}
            if(window.ResizeObserver){new ResizeObserver(report).observe(el);}
            window.addEventListener('load',report);setInterval(report,1000);report();})();
            </script></body></html>
        """.trimIndent()
    }
}
