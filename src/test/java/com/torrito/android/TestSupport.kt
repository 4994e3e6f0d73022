package com.torrito.android

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.media.MediaBrowserServiceCompat
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Lets the activity's MediaBrowserCompat reach the real service, and the stream's address play. */
fun hostService(service: Class<out MediaBrowserServiceCompat>, streamUrl: String) {
    val binder = Robolectric.buildService(service).create().get()
        .onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, service), binder)
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), ShadowMediaPlayer.MediaInfo(3_600_000, 200))
}

/** Runs what is due now on the main looper; with [millis], also what falls due in that time. */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Clicks the view and returns the intent of the activity that the click started. */
fun Activity.startedBy(id: Int): Intent {
    findViewById<View>(id).performClick()
    return shadowOf(this).nextStartedActivity
}

/** Each button opens WebViewActivity on its own address. */
fun Activity.assertOpensInWebView(pages: Map<Int, String>) = pages.forEach { (id, url) ->
    val page = startedBy(id)
    assertEquals(WebViewActivity::class.java.name, page.component!!.className)
    assertEquals(url, page.getStringExtra("url"))
}
