/*
 * Shows the page named by the intent's "url" extra in a WebView with JavaScript on and the page
 * fitted to the screen width. A chrome client swaps the WebView for a progress bar while a load is
 * under 100 percent. A view client keeps network URLs in the WebView and passes other schemes to
 * an app that resolves them. Every page but the podcasts page loads cache-first, and backing out
 * of the podcasts page destroys the WebView and finishes the activity.
 */
package com.torrito.android

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

// The podcasts page is always loaded fresh and closes the activity on back
private const val PODCASTS_URL = "https://podcasts.sample-station.example/"

@Suppress("SameParameterValue")
class WebViewActivity : AppCompatActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_view)
        findViewById<WebView>(R.id.webViewId).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webViewId).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webViewId).settings.minimumFontSize = 0
        findViewById<WebView>(R.id.webViewId).settings.javaScriptEnabled = true
        // Cache mode is set only on KitKat and later; with no extras the cache-first mode is used
        // too, while a "url" extra equal to the podcasts address leaves the mode unchanged so that
        // page is fetched fresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val bundle = intent.extras
            if (bundle != null) {
                if (PODCASTS_URL != bundle.getString("url")) findViewById<WebView>(R.id.webViewId).settings.cacheMode =
                    WebSettings.LOAD_CACHE_ELSE_NETWORK
            } else {
                findViewById<WebView>(R.id.webViewId).settings.cacheMode =
                    WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
        }
        findViewById<WebView>(R.id.webViewId).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The bar is shown only while it is hidden, so progress reports of 10, 40 and 70
                // switch the views once, and the report of 100 brings the WebView back.
                if (newProgress < 100 && findViewById<ProgressBar>(R.id.pB1).visibility == ProgressBar.GONE) {
                    findViewById<ProgressBar>(R.id.pB1).visibility = ProgressBar.VISIBLE
                    findViewById<WebView>(R.id.webViewId).visibility = WebView.GONE
                }
                findViewById<ProgressBar>(R.id.pB1).progress = newProgress
                if (newProgress == 100) {
                    findViewById<ProgressBar>(R.id.pB1).visibility = ProgressBar.GONE
                    findViewById<WebView>(R.id.webViewId).visibility = WebView.VISIBLE
                }
            }
        }
        findViewById<WebView>(R.id.webViewId).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets the WebView load http and https URLs itself; returning true
                // means this method handled the URL.
                return if (URLUtil.isNetworkUrl(url)) {
                    false
                } else if (appInstalledOrNot(url)) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                    true
                } else {
                    // When no installed app matches the URL, it is loaded into the WebView
                    // directly.
                    findViewById<WebView>(R.id.webViewId).loadUrl(url)
                    true
                }
            }
        }
        val bundle = intent.extras
        if (bundle != null) {
            // getString gives null when the extra is missing, and then no page is loaded.
            val urlToLoad = bundle.getString("url")
            urlToLoad?.let { findViewById<WebView>(R.id.webViewId).loadUrl(it) }
        }
        // The on-screen button goes through the same back handling as the system back key.
        findViewById<Button>(R.id.webview_btn).setOnClickListener {
            onBackPressed()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Default back handling runs for every page, and the teardown below applies only when the
        // activity was started with the podcasts address.
        super.onBackPressed()
        val bundle = intent.extras
        if (bundle != null) {
            if (PODCASTS_URL == bundle.getString("url")) {
                findViewById<WebView>(R.id.webViewId).destroy()
                finish()
            }
        }
    }

    /**
     * Returns true only when an activity resolves a VIEW intent for the URI and the package
     * manager finds that activity's package.
     */
    private fun appInstalledOrNot(uri: String): Boolean {
        val pm = packageManager
        return try {
            // The package of the app that opens the link is looked up. With no such app the name
            // is empty, and the lookup throws NameNotFoundException, which becomes false.
            pm.getPackageInfo(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).resolveActivity(pm)?.packageName ?: "", PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
