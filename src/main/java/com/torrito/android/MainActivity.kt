/*
 * Main screen of a live radio stream: one button toggles the stream and image buttons open email,
 * Skype or web pages in WebViewActivity. Playback runs on two paths. The button drives a
 * MediaBrowserCompat connection to BackgroundAudioService, whose controller starts the stream on
 * connect and whose state callback keeps mCurrentState and the button text in step. The Playable
 * callbacks and the broadcast receiver drive a local MediaPlayer through processPlay and
 * processPause, tracked by isLivePlaying and pause, and these post the notification. onCreate must
 * build the browser before onStart connects it.
 */
package com.torrito.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.Button
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.torrito.android.tuto.BackgroundAudioService

class MainActivity : AppCompatActivity(), Playable {

    /**
     * The button text, notification and isLivePlaying are set inside processPlay, either at once
     * on resume or only after the stream finishes preparing.
     */
    override fun onTrackPlay() {
        processPlay()
    }

    override fun onTrackPause() {
        // processPause needs mediaPlayer to have been created by an earlier processPlay; the
        // lateinit field throws if it was never assigned.
        processPause()
        // The notification is rebuilt with the play icon, so its single action now reads as a
        // request to start again.
        CreateNotification.createNotification(
            this,
            R.drawable.ic_play_arrow_black_24dp
        )
        val button: Button = this.findViewById(R.id.buttonLive)
        button.text = "Ecouter le Direct"
        isLivePlaying = false
    }


    private val mMediaBrowserCompatConnectionCallback =
        object : MediaBrowserCompat.ConnectionCallback() {
            // The controller is built from the connected browser's session token and stored on the
            // activity before getMediaController is called, since that lookup and
            // buildTransportControls both read the stored controller. Connecting therefore starts
            // the stream right away through playFromUri.
            override fun onConnected() {
                super.onConnected()
                try {
                    mMediaControllerCompat =
                        MediaControllerCompat(
                            this@MainActivity,
                            mMediaBrowserCompat!!.sessionToken
                        )
                    MediaControllerCompat.setMediaController(
                        this@MainActivity,
                        mMediaControllerCompat
                    )
                    MediaControllerCompat.getMediaController(this@MainActivity).transportControls.playFromUri(
                        Uri.parse(LIVE_URL),
                        null
                    )
                    buildTransportControls()
                } catch (e: RemoteException) {
                }
            }
        }
    /**
     * Null until onCreate; onStart and onDestroy dereference it with !!, so they rely on onCreate
     * having run.
     */
    private var mMediaBrowserCompat: MediaBrowserCompat? = null
    private val binder = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            TODO("Not yet implemented")
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            TODO("Not yet implemented")
        }
    }
    private var mMediaControllerCompat: MediaControllerCompat? = null

    /**
     * Must run after setMediaController in onConnected, since it fetches the controller stored on
     * the activity.
     */
    fun buildTransportControls() {
        val mediaController =
            MediaControllerCompat.getMediaController(this)
        mediaController.registerCallback(mMediaControllerCompatCallback)
    }

    private val mMediaControllerCompatCallback: MediaControllerCompat.Callback =
        object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
                super.onPlaybackStateChanged(state)
                // States other than PAUSED and PLAYING, such as buffering, leave mCurrentState and
                // the button text unchanged.
                when (state.state) {
                    PlaybackStateCompat.STATE_PAUSED -> {
                        mCurrentState = STATE_PAUSED
                        val button: Button = findViewById(R.id.buttonLive)
                        button.text = "Ecouter le Direct"
                    }
                    PlaybackStateCompat.STATE_PLAYING -> {
                        mCurrentState =
                            STATE_PLAYING
                        val button: Button = findViewById(R.id.buttonLive)
                        button.text = "Arreter le Direct"
                    }
                }
            }
        }

  /**
   * These are local codes, not PlaybackStateCompat values. mCurrentState starts paused, so the first
   * tap is treated as play.
   */
  private val STATE_PAUSED: Int = 0

   private val STATE_PLAYING: Int = 1
    private var mCurrentState: Int  = STATE_PAUSED

    private lateinit var mediaPlayer: MediaPlayer

    /**
     * True once the local player has been paused, so the next processPlay resumes it instead of
     * loading the stream again.
     */
    private var pause: Boolean = false

    /**
     * Channels exist only from Android O, so older versions skip this. The id must equal
     * CreateNotification.CHANNEL_ID for posts to land in it.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                CreateNotification.CHANNEL_ID,
                "yofa",
                NotificationManager.IMPORTANCE_LOW
            )
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    private val LIVE_URL = "https://stream.sample-station.example/live/SampleStation"

    /**
     * Tracks only the local MediaPlayer path: set true once that player starts and false in
     * onTrackPause. The receiver reads it to choose play or pause.
     */
    private var isLivePlaying = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Only built here; the connection is opened in onStart and closed in onDestroy.
        mMediaBrowserCompat = MediaBrowserCompat(
            this,
            ComponentName(this, BackgroundAudioService::class.java), mMediaBrowserCompatConnectionCallback, intent.extras
        )

        val button: Button = this.findViewById(R.id.buttonLive)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // The state is flipped as soon as the button is tapped, and the controller
                // callback later overwrites it. Pause is only sent when the session reports
                // PLAYING, so a tap during buffering marks the state paused without stopping
                // anything. Until the browser connects there is no controller and nothing is sent.
                mCurrentState =
                    if (mCurrentState == STATE_PAUSED) {
                        // Trace: mCurrentState starts at 0, so a first tap sends play and stores
                        // 1. A PLAYING callback keeps it at 1, and a second tap then sends pause
                        // and stores 0.
                        val mediaController: MediaControllerCompat? =
                            MediaControllerCompat.getMediaController(this@MainActivity)
                        mediaController?.transportControls?.play()
                        STATE_PLAYING
                    } else {
                        val mediaController: MediaControllerCompat? =
                            MediaControllerCompat.getMediaController(this@MainActivity)
                        if (mediaController?.playbackState != null) {
                            if (mediaController.playbackState.state == PlaybackStateCompat.STATE_PLAYING) mediaController.transportControls.pause()
                        }
                        STATE_PAUSED
                    }
            }
        })
        createChannel()
        // Paired with unregisterReceiver in onDestroy; only broadcasts with the "TRACKS_TRACKS"
        // action reach broadCastReceiver.
        registerReceiver(broadCastReceiver, IntentFilter("TRACKS_TRACKS"))


        val emailButton:ImageButton = findViewById(R.id.btnEmail)
        emailButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val email = Intent(Intent.ACTION_SEND)
                email.putExtra(Intent.EXTRA_SUBJECT, "Message depuis l'application Android")
                email.type = "vnd.android.cursor.dir/email"
                var to: String = "contact@sample-station.example"
                // EXTRA_EMAIL takes an array of addresses, here with one entry.
                email.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
                startActivity(email)
            }
        })


        val skypeButton:ImageButton = findViewById(R.id.btnSkype)
        skypeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val skypeUri = "skype:sample.station?call"
                val myIntent = Intent(Intent.ACTION_RUN)
                myIntent.data = Uri.parse(skypeUri)

                // Any exception from launching the skype: URI, such as no app handling it, falls
                // back to opening the Skype store listing.
                try {
                    startActivity(myIntent)
                } catch (ex: Exception) {
                    val skypeStoreIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.skype.raider")
                    )
                    startActivity(skypeStoreIntent)
                }
            }
        })

        val tchatButton:ImageButton = findViewById(R.id.btnTchat)
        tchatButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val tchatIntent: Intent = Intent(this@MainActivity, WebViewActivity::class.java)
                // The page is passed under the "url" extra key, the same key openAppOrWebview and
                // the other WebView buttons use.
                tchatIntent.putExtra("url", "https://chat.sample-station.example/tchat/")
                startActivity(tchatIntent)

            }
        })

        val donationButton:ImageButton = findViewById(R.id.btnDonation)
        donationButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val donationIntent: Intent = Intent(this@MainActivity, WebViewActivity::class.java)
                donationIntent.putExtra("url", "https://shop.sample-station.example/accueil/2466-faire-un-don.html")
                startActivity(donationIntent)

            }
        })

        val podcastsButton:ImageButton = findViewById(R.id.btnPodcasts)
        podcastsButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val podcastsIntent: Intent = Intent(this@MainActivity, WebViewActivity::class.java)
                podcastsIntent.putExtra("url", "https://podcasts.sample-station.example/")
                startActivity(podcastsIntent)

            }
        })


        // Each social button goes through openAppOrWebview, so each opens its https address in
        // WebViewActivity.
        findViewById<ImageButton>(R.id.btnInstagram).setOnClickListener {
            openInstagram()
        }

        findViewById<ImageButton>(R.id.btnSoundcloud).setOnClickListener {
            openSoundCloud()
        }

        findViewById<ImageButton>(R.id.btnFacebook).setOnClickListener {
            openFacebook()
        }

        findViewById<ImageButton>(R.id.btnYoutube).setOnClickListener {
            openYoutube()
        }

        findViewById<ImageButton>(R.id.btnTwitter).setOnClickListener {
            openTwitter()
        }
    }


    override fun onStart() {
        super.onStart()
        // Connects only when not already connected, so returning to the screen does not reopen a
        // live connection.
        if (!mMediaBrowserCompat!!.isConnected) {
            mMediaBrowserCompat!!.connect()
        }
    }

    override fun onResume() {
        super.onResume()
        // While this screen is shown, the volume keys adjust the music stream that playback uses.
        volumeControlStream = AudioManager.STREAM_MUSIC
    }


    private fun toggleLive() {
        if (isLivePlaying) {
            onTrackPause()
        } else {
            onTrackPlay()
        }
    }

    /**
     * Playback is paused before disconnecting so the stream does not outlive the screen, and the
     * local player is released. cancelAll also removes the notification with id 1.
     */
    override fun onDestroy() {

        super.onDestroy()
        val mediaController: MediaControllerCompat? =
            MediaControllerCompat.getMediaController(this)
        // Pause is sent only when the session reports PLAYING; a missing controller or missing
        // state skips it.
        if (mediaController?.playbackState != null) {
            if (mediaController.playbackState.state == PlaybackStateCompat.STATE_PLAYING) mediaController.transportControls.pause()
        }
        // The callback is removed before disconnecting so it stops updating views of the destroyed
        // activity.
        mediaController?.unregisterCallback(mMediaControllerCompatCallback)
        mMediaBrowserCompat!!.disconnect()
         val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
        unregisterReceiver(broadCastReceiver)
        // mediaPlayer exists only if processPlay ran, so the isInitialized check keeps release
        // from touching an unassigned lateinit field.
        if (this::mediaPlayer.isInitialized) this.mediaPlayer.release()

    }

    private val broadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent, missing extras or any action name other than ACTION_PLAY does
            // nothing. ACTION_PLAY toggles the local player according to isLivePlaying.
            val actionName: String? = intent?.extras?.getString("actionname")
            when (actionName) {
                CreateNotification.ACTION_PLAY -> {
                    if (isLivePlaying) {
                        onTrackPause()
                    } else {
                        onTrackPlay()
                    }
                }
            }
        }
    }

    // The scheme and package are not used: the page is always opened in the in-app WebView
    private fun openAppOrWebview(scheme: String, url: String, packageName: String) {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url", url)
                startActivity(intent)

    }

    private fun openInstagram() {
        openAppOrWebview("instagram://user?username=sample_station", "https://m.instagram.com/sample_station/", "com.instagram.android")
    }

    private fun openSoundCloud() {
        openAppOrWebview("soundcloud://sample-station", "https://soundcloud.com/sample-station/", "com.soundcloud.android")
    }

    private fun openFacebook() {
        openAppOrWebview("fb://page/100000000000000?referrer=app_link", "https://m.facebook.com/sample.station/", "com.facebook.android")
    }

    private fun openYoutube() {
        openAppOrWebview("vnd.youtube://www.youtube.com/channel/UC0000000000000000000000", "https://m.youtube.com/user/samplestation", "com.youtube.android")
    }

    private fun openTwitter() {
        openAppOrWebview("twitter://user?screen_name=Sample_Station", "https://twitter.com/sample_station", "com.twitter.android")
    }


    /**
     * Two cases: after a pause, the prepared player resumes at once. Otherwise a new player loads
     * LIVE_URL, and start, button text, notification and isLivePlaying wait for onPrepared.
     */
    private fun processPlay() {
        if (this.pause) {
            val button: Button = this.findViewById(R.id.buttonLive)
            button.text = "Arreter le Direct"
            // The pause icon makes the notification's action read as stop while the stream plays.
            CreateNotification.createNotification(this, R.drawable.ic_pause_black_24dp)
            this.mediaPlayer.start()
            isLivePlaying = true
            this.pause = false
        } else {
            val button: Button = this.findViewById(R.id.buttonLive)
            button.text = "Chargement en cours..."
            // A player still loading from an earlier tap is released before its replacement.
            if (this::mediaPlayer.isInitialized) this.mediaPlayer.release()
            // A new player is needed here because only a paused player can resume; any other case
            // reloads the stream.
            this.mediaPlayer = MediaPlayer()
            this.mediaPlayer.apply {
                setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                    override fun onPrepared(mp: MediaPlayer?) {
                        // this@apply is the player just prepared, so start runs on the same
                        // instance that finished loading.
                        this@apply.start()
                        val button: Button = this@MainActivity.findViewById(R.id.buttonLive)
                        button.text = "Arreter le Direct"
                        CreateNotification.createNotification(
                            this@MainActivity,
                            R.drawable.ic_pause_black_24dp
                        )
                        isLivePlaying = true
                    }
                })
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                // A partial wake lock keeps the CPU running while the stream plays with the screen
                // off, which requires the WAKE_LOCK permission.
                setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
                setDataSource(LIVE_URL)
                // prepareAsync returns at once, so isLivePlaying stays false and the button shows
                // the loading text until onPrepared runs.
                prepareAsync()
            }
        }
    }

    private fun processPause() {
        // pause is set first so the next processPlay takes the resume branch rather than
        // reloading.
        this.pause = true
        this.mediaPlayer.pause()
    }
}
