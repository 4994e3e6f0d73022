/*
 * Runs MainActivity2 under Robolectric against a real MusicService bound through hostService, with
 * the stream's address registered for the shadow MediaPlayer. The tests click the live button and
 * check both its label and the session's playback state. They also check that a click before the
 * connection does not throw and check the intents started by the other buttons. Finally they drive
 * the activity's own player through onTrackPlay and onTrackPause, reading its private mediaPlayer
 * field and the notification's action icon.
 */
package com.torrito.android

import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.Button
import com.torrito.android.top.MusicService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

private const val LIVE_URL = "https://stream.radio.example/live/Station"

@RunWith(RobolectricTestRunner::class)
class MainActivity2Test {

    /**
     * The one-second idle lets the browser connect and lets the stream's preparation finish, which
     * hostService registers as taking 200 ms.
     */
    private fun start(): ActivityController<MainActivity2> {
        hostService(MusicService::class.java, LIVE_URL)
        val controller = Robolectric.buildActivity(MainActivity2::class.java).setup()
        idle(1000)
        return controller
    }

    private fun MainActivity2.liveButton() = findViewById<Button>(R.id.buttonLive)

    /**
     * Reads the resource id of the first action's icon on the notification with id 1.
     */
    private fun MainActivity2.notificationIcon() = shadowOf(getSystemService(NotificationManager::class.java))
        .getNotification(1).actions[0].getIcon().resId

    @Test
    fun liveButtonPlaysAndPausesTheQueuedStream() {
        val controller = start()
        val activity = controller.get()
        // The activity's controller is held so the session state can still be read after the
        // activity is destroyed.
        val session = MediaControllerCompat.getMediaController(activity)
        // Only the queued and prepared live item can play: the service has nothing else.
        activity.liveButton().performClick()
        idle()
        assertEquals("Arrêter le Direct", activity.liveButton().text)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.playbackState.state)

        activity.liveButton().performClick()
        idle()
        assertEquals("Ecouter le Direct", activity.liveButton().text)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.playbackState.state)

        // Destroying the activity leaves MusicService in the stopped state.
        controller.destroy()
        idle()
        assertEquals(PlaybackStateCompat.STATE_STOPPED, session.playbackState.state)
    }

    @Test
    fun liveButtonAndDestroyBeforeTheConnectionDoNotCrash() {
        // Only created: no service is hosted and the browser never connects, so the click and the
        // destroy both run with no controller.
        val controller = Robolectric.buildActivity(MainActivity2::class.java).create()
        controller.get().liveButton().performClick()
        controller.destroy()
    }

    @Test
    fun otherButtonsUseTheStationsAddresses() {
        val activity = start().get()
        val email = activity.startedBy(R.id.btnEmail)
        assertEquals(Intent.ACTION_SEND, email.action)
        assertArrayEquals(arrayOf("contact@radio.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(Uri.parse("skype:station.user?call"), activity.startedBy(R.id.btnSkype).data)
        activity.assertOpensInWebView(mapOf(
            R.id.btnTchat to "https://radio.example/popup-tchat/",
            R.id.btnDonation to "https://shop.radio.example/accueil/2466-faire-un-don.html",
            R.id.btnPodcasts to "https://podcasts.sample-station.example/",
            R.id.btnInstagram to "https://m.instagram.com/station_radio/",
            R.id.btnSoundcloud to "https://soundcloud.com/station-radio/",
            R.id.btnFacebook to "https://m.facebook.com/station.radio/",
            R.id.btnYoutube to "https://m.youtube.com/user/stationradio",
            R.id.btnTwitter to "https://twitter.com/station_radio"
        ))
    }

    @Test
    fun playableRunsTheLocalPlayer() {
        val controller = start()
        val activity = controller.get()
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("channel1"))
        activity.onTrackPlay()
        assertEquals("Chargement en cours...", activity.liveButton().text)
        // The player that is still preparing; the second onTrackPlay must release it, leaving it
        // in the END state.
        val loading = ReflectionHelpers.getField<MediaPlayer>(activity, "mediaPlayer")
        activity.onTrackPlay()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(loading).state)
        // Idling for a second lets the replacement player finish its 200 ms preparation and start.
        idle(1000)
        val player = ReflectionHelpers.getField<MediaPlayer>(activity, "mediaPlayer")
        assertTrue(player.isPlaying)
        assertEquals("Arreter le Direct", activity.liveButton().text)
        assertEquals(R.drawable.ic_pause_black_24dp, activity.notificationIcon())

        activity.onTrackPause()
        assertFalse(player.isPlaying)
        assertEquals("Ecouter le Direct", activity.liveButton().text)
        assertEquals(R.drawable.ic_play_arrow_black_24dp, activity.notificationIcon())

        // Destroying the activity releases its player.
        controller.destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}
