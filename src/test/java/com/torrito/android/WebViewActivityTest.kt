/*
 * Checks WebViewActivity as opened by MainActivity's page buttons: which address loads, the cache
 * mode and JavaScript setting, and how the progress bar and the page swap visibility. It also
 * checks which links stay in the WebView and which go to other apps, and how the back button and
 * the back key close the screen. Two smaller tests cover an intent with no address and the back
 * button of PodcastsActivity.
 */
package com.torrito.android

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    /** Opens WebViewActivity with the intent that MainActivity's button sends. */
    private fun openFromMain(buttonId: Int): WebViewActivity {
        // MainActivity connects to its service during setup, so the service is hosted first even
        // though these tests play nothing.
        hostService(com.torrito.android.tuto.BackgroundAudioService::class.java, "https://stream.sample-station.example/live/SampleStation")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return Robolectric.buildActivity(WebViewActivity::class.java, main.startedBy(buttonId)).setup().get()
    }

    private fun WebViewActivity.web(): WebView = findViewById(R.id.webViewId)

    private fun WebViewActivity.shadowWeb(): ShadowWebView = shadowOf(web())

    @Test
    fun pageLoadsFromCacheWithProgressAndKeepsWebLinks() {
        val activity = openFromMain(R.id.btnTchat)
        assertEquals("https://chat.sample-station.example/tchat/", activity.shadowWeb().lastLoadedUrl)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, activity.web().settings.cacheMode)
        assertTrue(activity.web().settings.javaScriptEnabled)

        val bar = activity.findViewById<ProgressBar>(R.id.pB1)
        // Below 100 the bar shows and the page is hidden; at 100 they swap.
        activity.shadowWeb().webChromeClient.onProgressChanged(activity.web(), 40)
        assertEquals(ProgressBar.VISIBLE, bar.visibility)
        assertEquals(WebView.GONE, activity.web().visibility)
        activity.shadowWeb().webChromeClient.onProgressChanged(activity.web(), 100)
        assertEquals(ProgressBar.GONE, bar.visibility)
        assertEquals(WebView.VISIBLE, activity.web().visibility)

        val client = activity.shadowWeb().webViewClient
        // An https link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.web(), "https://chat.sample-station.example/salon"))
        // This non-web scheme is taken over by the client, and the address ends up loaded into the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(activity.web(), "whatsapp://send?text=x"))
        assertEquals("whatsapp://send?text=x", activity.shadowWeb().lastLoadedUrl)
        val dialer = ComponentName("dialer", "dialer.Call")
        // With an activity registered for tel: links, the client starts that activity instead of
        // loading the link.
        shadowOf(activity.packageManager).addActivityIfNotPresent(dialer)
        shadowOf(activity.packageManager).addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("tel")
        })
        assertTrue(client.shouldOverrideUrlLoading(activity.web(), "tel:0123456789"))
        assertEquals(Uri.parse("tel:0123456789"), shadowOf(activity).nextStartedActivity.data)

        activity.findViewById<Button>(R.id.webview_btn).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun podcastsPageSkipsTheCacheAndIsDestroyedOnBack() {
        val activity = openFromMain(R.id.btnPodcasts)
        // The podcasts page is not loaded cache-first.
        assertNotEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, activity.web().settings.cacheMode)
        // The back key destroys the WebView as well as finishing the activity.
        activity.onBackPressed()
        assertTrue(activity.shadowWeb().wasDestroyCalled())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noUrlLoadsNothing() {
        // The intent carries no url extra, so nothing is ever loaded.
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertNull(activity.shadowWeb().lastLoadedUrl)
    }

    @Test
    fun podcastsBackButtonGoesBackToTheScreenBefore() {
        // PodcastsActivity is built on its own, with no service hosted.
        val activity = Robolectric.buildActivity(PodcastsActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.podcastsBtnBack).performClick()
        assertTrue(activity.isFinishing)
    }
}
