/*
 * Opened by the notice's OK button (NoticeConfirmClick), which puts the link in the url extra; the
 * toolbar's up arrow closes the screen.
 */
package com.github.kr328.clash

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar

/**
 * Shows the page of the "url" extra; links open in the same WebView.
 */
class BrowserActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_browser

    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<WebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            // Without a url extra nothing is loaded and the WebView stays blank.
            intent.getStringExtra("url")?.let { loadUrl(it) }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Back first walks the WebView's page history and leaves the screen only once there is no
     * earlier page.
     */
    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.webView)
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
