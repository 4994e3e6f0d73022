package com.torrito.android

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media.MediaBrowserServiceCompat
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
