/*
 * Runs MainActivity under Robolectric against a real BackgroundAudioService bound through
 * hostService, whose stream the activity starts as soon as its browser connects. The tests cover
 * the startup wiring: the notification channel, the receiver for the TRACKS_TRACKS action and the
 * attached controller. They also cover the live button toggling the session between playing and
 * paused, clicks before the connection, and the notification action driving the activity's own
 * MediaPlayer. The rest check the intents of the e-mail, calling and page buttons, reading private
 * state by reflection where needed.
 */
package com.torrito.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.MediaPlayer
import android.net.Uri
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.Button
import com.torrito.android.tuto.BackgroundAudioService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

private const val LIVE_URL = "https://stream.sample-station.example/live/SampleStation"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(): ActivityController<MainActivity> {
        hostService(BackgroundAudioService::class.java, LIVE_URL)
        // Built from the package's launch intent, so the activity starts as a launcher would start
        // it.
        val launch = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("com.torrito.android")!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // Lets the browser connect and the stream's 200 ms preparation finish, so playback is
        // already running when a test begins.
        idle(1000)
        return controller
    }

    private fun MainActivity.liveButton() = findViewById<Button>(R.id.buttonLive)

    private fun MainActivity.playback() = MediaControllerCompat.getMediaController(this).playbackState.state

    private fun MainActivity.notification(): Notification =
        shadowOf(getSystemService(NotificationManager::class.java)).getNotification(1)

    private fun MainActivity.localPlayer() = ReflectionHelpers.getField<MediaPlayer>(this, "mediaPlayer")

    /**
     * CreateNotification's static session, which is replaced each time the notification is
     * rebuilt.
     */
    private fun notificationSession() = ReflectionHelpers.getStaticField<MediaSessionCompat>(CreateNotification::class.java, "mediaSession")

    /**
     * True once the session's implementation has been destroyed, read from its private mDestroyed
     * field.
     */
    private fun MediaSessionCompat.released() = ReflectionHelpers.getField<Boolean>(ReflectionHelpers.getField(this, "mImpl"), "mDestroyed")

    @Test
    fun startShowsMainScreenCreatesChannelAndRegistersReceiver() {
        val activity = start().get()
        assertNotNull(activity.findViewById(R.id.buttonLive))
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("channel1"))
        assertTrue(shadowOf(activity.application).registeredReceivers.any { it.intentFilter.hasAction("TRACKS_TRACKS") })
        assertNotNull(MediaControllerCompat.getMediaController(activity))
    }

    @Test
    fun liveButtonPausesAndPlaysTheStreamUntilDestroyed() {
        val controller = start()
        val activity = controller.get()
        val session = MediaControllerCompat.getMediaController(activity)
        // No click yet: the connection alone has started playback.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, activity.playback())
        assertEquals("Arreter le Direct", activity.liveButton().text)

        activity.liveButton().performClick()
        idle()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, activity.playback())
        assertEquals("Ecouter le Direct", activity.liveButton().text)

        activity.liveButton().performClick()
        idle()
        assertEquals(PlaybackStateCompat.STATE_PLAYING, activity.playback())

        controller.destroy()
        // The notification and the receiver are gone as soon as destroy returns, before the looper
        // runs.
        assertTrue(shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertFalse(shadowOf(activity.application).registeredReceivers.any { it.intentFilter.hasAction("TRACKS_TRACKS") })
        idle()
        // Destroy leaves the service paused rather than stopped.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.playbackState.state)
    }

    @Test
    fun liveButtonAndDestroyBeforeTheConnectionDoNotCrash() {
        // Only created, with no service hosted, so both clicks happen with no controller.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        controller.get().liveButton().performClick()
        controller.get().liveButton().performClick()
        controller.destroy()
    }

    @Test
    fun notificationActionDrivesTheLocalPlayer() {
        val controller = start()
        val activity = controller.get()
        assertEquals("channel1", activity.notification().channelId)
        assertEquals(R.drawable.ic_pause_black_24dp, activity.notification().actions[0].getIcon().resId)
        // Held to check later that rebuilding the notification releases the session it was shown
        // with.
        val shownSession = notificationSession()

        // The first action switches to the local player, which shows the loading label while it
        // prepares.
        activity.notification().actions[0].actionIntent.send()
        idle()
        assertEquals("Chargement en cours...", activity.liveButton().text)
        val loading = activity.localPlayer()
        activity.notification().actions[0].actionIntent.send()
        idle()
        // A second action during loading releases the loading player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(loading).state)
        idle(1000)
        assertEquals("Arreter le Direct", activity.liveButton().text)
        assertTrue(activity.localPlayer().isPlaying)
        // The first notification session was released when the notification was rebuilt, and the
        // current one is still live.
        assertTrue(shownSession.released())
        assertFalse(notificationSession().released())

        activity.notification().actions[0].actionIntent.send()
        idle()
        assertEquals("Ecouter le Direct", activity.liveButton().text)
        assertEquals(R.drawable.ic_play_arrow_black_24dp, activity.notification().actions[0].getIcon().resId)
        assertFalse(activity.localPlayer().isPlaying)

        // An actionname the receiver does not handle changes neither the label nor the player.
        activity.sendBroadcast(Intent("TRACKS_TRACKS").putExtra("actionname", "action_other"))
        idle(1000)
        assertEquals("Ecouter le Direct", activity.liveButton().text)
        assertFalse(activity.localPlayer().isPlaying)

        controller.destroy()
        // Destroy releases the local player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.localPlayer()).state)
    }

    @Test
    fun emailButtonSendsToTheStation() {
        val email = start().get().startedBy(R.id.btnEmail)
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals("vnd.android.cursor.dir/email", email.type)
        assertEquals("Message depuis l'application Android", email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertArrayEquals(arrayOf("contact@sample-station.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }

    @Test
    fun skypeButtonCallsOrFallsBackToTheStore() {
        val activity = start().get()
        // Without activity checking, the call intent is recorded as started even though nothing
        // resolves it.
        val call = activity.startedBy(R.id.btnSkype)
        assertEquals(Intent.ACTION_RUN, call.action)
        assertEquals(Uri.parse("skype:sample.station?call"), call.data)

        val store = Uri.parse("market://details?id=com.skype.raider")
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, store),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "store.Details" } }
        )
        // With checking on, the unresolved call intent throws, and the click falls back to viewing
        // the store address, the only one given a matching activity.
        shadowOf(activity.application).checkActivities(true)
        val fallback = activity.startedBy(R.id.btnSkype)
        assertEquals(Intent.ACTION_VIEW, fallback.action)
        assertEquals(store, fallback.data)
    }

    @Test
    fun pageButtonsOpenTheirAddressInWebView() {
        start().get().assertOpensInWebView(mapOf(
            R.id.btnTchat to "https://chat.sample-station.example/tchat/",
            R.id.btnDonation to "https://shop.sample-station.example/accueil/2466-faire-un-don.html",
            R.id.btnPodcasts to "https://podcasts.sample-station.example/",
            R.id.btnInstagram to "https://m.instagram.com/sample_station/",
            R.id.btnSoundcloud to "https://soundcloud.com/sample-station/",
            R.id.btnFacebook to "https://m.facebook.com/sample.station/",
            R.id.btnYoutube to "https://m.youtube.com/user/samplestation",
            R.id.btnTwitter to "https://twitter.com/sample_station"
        ))
    }
}
