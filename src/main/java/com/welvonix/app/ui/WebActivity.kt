/*
 * Opens the address from the "url" extra in a WebView with JavaScript and DOM storage on, and
 * shows each page title in the nav bar. Addresses with a non-http(s) scheme are handed to another
 * app instead. This happens on start, where the activity then closes, and on in-page navigation
 * through WebClient. The back key and the nav bar's left button step back through WebView history
 * before leaving.
 */
package com.welvonix.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityWebBinding

class WebActivity : BaseActivity() {

    private val binding by lazy { ActivityWebBinding.inflate(layoutInflater) }

    private lateinit var webView: WebView
    /**
     * Holds the extra, rewritten to its https form before loading.
     */
    var url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        url = getStringParam("url")
        webView = binding.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        webView.webViewClient = WebClient()
        webView.webChromeClient = WebViewChromeClient()

        Log.d("webView", url)
        // startActivity throws when no installed app handles the scheme, which lands in the catch
        // below.
        try {
            // Non-web schemes are handed to an external app
            if ((!url.startsWith("http://") && !url.startsWith("https://")) && url.contains("://")) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                finish()
                return
            }
        } catch (e: Exception) {
            // No app takes the scheme; the address is no web page either.
            Log.e("webView", "no app for $url", e)
            finish()
            return
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://$url"
        }
        webView.loadUrl(url)

        binding.navView.setLeftListener {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }
        }
    }

    /**
     * Back is consumed while history exists; otherwise the default handling runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Log.d("onKeyDown", "1233")
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack()
                Log.d("onKeyDown", "2222")
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    inner class WebClient : WebViewClient() {

        /**
         * Last URL reported by onPageStarted, compared in shouldOverrideUrlLoading.
         */
        private var startUrl: String? = null

        /**
         * Returning false lets the WebView load the URL itself; true means the navigation was
         * handled here. The default request-based overload forwards to this one.
         */
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            if (url == null) {
                return false
            }
            Log.d("webView", url);
            try {
                // Non-web schemes are handed to an external app
                if ((!url.startsWith("http://") && !url.startsWith("https://")) && url.contains("://")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                    return true
                }
            } catch (e: Exception) {
                // A failed handoff is still consumed, so the WebView never tries to load the
                // foreign scheme.
                return true
            }
            // A request for the URL whose load last started is loaded explicitly in this view and
            // consumed.
            if (startUrl != null && startUrl == url) {
                view.loadUrl(url)
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            startUrl = url
            Log.e("webView", "onPageStarted: ");
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.e("webView", "onPageFinished: ");
        }

    }

    inner class WebViewChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }

        /**
         * Each received title is pushed to the nav bar.
         */
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            binding.navView.setTitle(title)
        }

    }

}
