/*
 * Main screen of a live radio app. The live button sends play or pause through a
 * MediaBrowserHelper subclass bound to MusicService, and MediaBrowserListener relabels the button
 * from the playback state the session reports back. A second path, through the Playable methods
 * and toggleLive, streams LIVE_URL with a local MediaPlayer and posts play or pause notifications
 * through CreateNotification. The other image buttons open email, Skype, or WebViewActivity with a
 * "url" extra. onStart calls the helper's onStart; onDestroy stops playback, calls the helper's
 * onStop, cancels notifications and releases the local player.
 */
package com.torrito.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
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
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.Button
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.torrito.android.top.MediaBrowserHelper
import com.torrito.android.top.MusicService

import java.io.IOException

class MainActivity2 : AppCompatActivity(), Playable {

    /**
     * mCurrentState starts at this value, so the activity starts out counted as paused.
     */
    private val STATE_PAUSED = 0
    /**
     * mCurrentState takes this value when the registered controller callback reports
     * STATE_PLAYING.
     */
    private val STATE_PLAYING = 1

    // Media Session
    private var mMediaBrowserHelper: MediaBrowserHelper? = null
    /**
     * Written only by MediaBrowserListener from the session's playback state; ClickListener reads
     * it to choose pause or play, so the button follows the session's last report and not the
     * local MediaPlayer.
     */
    private var mIsPlaying = false
    /**
     * A new player is created by processPlay on each play that does not resume. The isInitialized
     * checks cover release before the first play, but processPause and the resume branch use it
     * directly, so they need an earlier processPlay.
     */
    private lateinit var mediaPlayer : MediaPlayer
    /**
     * True only once the player is prepared and started, or resumed; while the stream is still
     * loading it stays false.
     */
    private var isLivePlaying = false
    /**
     * Set by processPause and cleared on resume; processPlay reads it to decide between resuming
     * the existing player and building a new one.
     */
    private var pause = false
    private var mMediaBrowserCompat: MediaBrowserCompat? = null
    private var mCurrentState:Int = STATE_PAUSED

    /**
     * On connection, builds a controller from the browser's session token, attaches it to this
     * activity, asks it to play LIVE_URL, then registers the state callback.
     * buildTransportControls looks the controller up from the activity, so it must run after
     * setMediaController.
     */
    private val mMediaBrowserCompatConnectionCallback:MediaBrowserCompat.ConnectionCallback = object:MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            super.onConnected()
            try{
                // Get the token for the MediaSession
                mMediaControllerCompat = MediaControllerCompat(this@MainActivity2, mMediaBrowserCompat!!.sessionToken)
                // Save the controller
                MediaControllerCompat.setMediaController(this@MainActivity2, mMediaControllerCompat)
                val mediaController = MediaControllerCompat.getMediaController(this@MainActivity2)
                mediaController.transportControls.playFromUri(Uri.parse(LIVE_URL), null)
                buildTransportControls()
            }catch(e:RemoteException){}
        }
    }
    private var mMediaControllerCompat:MediaControllerCompat? = null
    /**
     * Keeps mCurrentState and the button label in step with the session; states other than playing
     * and paused, such as buffering or stopped, change neither.
     */
    private val mMediaControllerCompatCallback:MediaControllerCompat.Callback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            super.onPlaybackStateChanged(state)
            when(state!!.state){
                PlaybackStateCompat.STATE_PLAYING -> {
                    mCurrentState = STATE_PLAYING
                    btnLive.text = "Arreter le Direct"
                }
                PlaybackStateCompat.STATE_PAUSED -> {
                    mCurrentState = STATE_PAUSED
                    btnLive.text = "Ecouter le Direct"
                }
            }
        }

    }

    //Button
    private val btnLive: Button
        get() = findViewById(R.id.buttonLive)
    /**
     * Stream address used by the local MediaPlayer and by playFromUri in the connection callback.
     */
    private val LIVE_URL = "https://stream.radio.example/live/Station"

    private val binder = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            TODO("Not yet implemented")
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            TODO("Not yet implemented")
        }
    }

    /**
     * Needs a controller already attached to this activity; otherwise getMediaController returns
     * null and the call below throws.
     */
    fun buildTransportControls() {
        val mediaController = MediaControllerCompat.getMediaController(this)

        // Register a Callback to stay in sync
        mediaController.registerCallback(mMediaControllerCompatCallback)
    }

    /**
     * Notification channels exist only from Android O, so older versions skip the block. The id
     * comes from CreateNotification so its notifications land in this channel, and creating it
     * again on a later onCreate does not add a second channel.
     */
    private fun createChannel(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val notificationChannel = NotificationChannel(CreateNotification.CHANNEL_ID, "yofa", NotificationManager.IMPORTANCE_LOW)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * The session helper is built and given its listener here but only has its onStart called in
     * onStart. The live button goes through the session via ClickListener, not through toggleLive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // media session
        mMediaBrowserHelper = MediaBrowserConnection(this)
        mMediaBrowserHelper!!.registerCallback(MediaBrowserListener())
        // button
        val liveButton: Button = findViewById(R.id.buttonLive)
        val listener = ClickListener()
        liveButton.setOnClickListener(listener)
        createChannel()

        // The email MIME type together with the EXTRA_EMAIL array and subject pre-fill a message
        // in whichever app handles ACTION_SEND.
        findViewById<ImageButton>(R.id.btnEmail).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_SUBJECT, "Message depuis l'application Android")
                intent.type = "vnd.android.cursor.dir/email"
                val to = arrayOf("contact@radio.example")
                intent.putExtra(Intent.EXTRA_EMAIL, to)
                startActivity(intent)
            }

        })

        findViewById<ImageButton>(R.id.btnSkype).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Tries the skype: URI first; if no installed app handles it, startActivity throws
                // and the catch opens the store page for the Skype package instead.
                val intent = Intent(Intent.ACTION_RUN).apply {
                    data = Uri.parse("skype:station.user?call")
                }
                try {
                    startActivity(intent)
                } catch (ex: Exception) {
                    val skypestore = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + "com.skype.raider")
                    )
                    startActivity(skypestore)
                }
            }

        })

        // Each web button opens WebViewActivity with its page in the "url" extra, the same key
        // openAppOrWebview uses.
        findViewById<ImageButton>(R.id.btnTchat).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(this@MainActivity2, WebViewActivity::class.java)
                intent.putExtra("url", "https://radio.example/popup-tchat/")
                startActivity(intent)

            }

        })

        findViewById<ImageButton>(R.id.btnDonation).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(this@MainActivity2, WebViewActivity::class.java)
                intent.putExtra("url", "https://shop.radio.example/accueil/2466-faire-un-don.html")
                startActivity(intent)
            }

        })

        findViewById<ImageButton>(R.id.btnPodcasts).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(this@MainActivity2, WebViewActivity::class.java)
                intent.putExtra("url", "https://podcasts.sample-station.example/")
                startActivity(intent)
            }

        })

        // The social network buttons each delegate to one of the open* methods below.
        findViewById<ImageButton>(R.id.btnInstagram).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                openInstagram()
            }

        })

        findViewById<ImageButton>(R.id.btnSoundcloud).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                openSoundCloud()
            }

        })

        findViewById<ImageButton>(R.id.btnFacebook).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                openFacebook()
            }

        })

        findViewById<ImageButton>(R.id.btnYoutube).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                openYoutube()
            }

        })

        findViewById<ImageButton>(R.id.btnTwitter).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                openTwitter()
            }

        })
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the activity becomes visible, while the matching helper onStop is called
        // only from onDestroy, not from onStop.
        mMediaBrowserHelper!!.onStart()
    }

    override fun onResume() {
        super.onResume()
        // While this activity is in front, the hardware volume keys adjust the music stream, the
        // same stream the local MediaPlayer is set to.
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops session playback before the helper's onStop; when the helper has no transport
        // controls, the ?. skips the stop.
        mMediaBrowserHelper!!.transportControls?.stop()
        mMediaBrowserHelper!!.onStop()

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Removes the play or pause notification posted through CreateNotification, along with any
        // other notification this app has shown.
        notificationManager.cancelAll()
        // The local player exists only if play was pressed at least once, hence the isInitialized
        // check.
        if (::mediaPlayer.isInitialized) mediaPlayer.release()
    }

    /**
     * Opens url in WebViewActivity by passing it in the "url" extra.
     */
    private fun openAppOrWebview(scheme: String,url: String, packageName: String) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)


    }

    /**
     * Each open* method supplies an app URI, a web URL and a package name for one network and
     * hands them to openAppOrWebview.
     */
    private fun openInstagram() {
        val scheme: String = "instagram://user?username=station_radio"
        val url: String = "https://m.instagram.com/station_radio/"
        val packageName: String = "com.instagram.android"
        openAppOrWebview(scheme, url, packageName)
    }

    private fun openSoundCloud() {
        val scheme: String = "soundcloud://station-radio"
        val url: String = "https://soundcloud.com/station-radio/"
        val packageName: String = "com.soundcloud.android"
        openAppOrWebview(scheme, url, packageName)
    }

    private fun openFacebook() {
        val scheme: String = "fb://page/1234567890?referrer=app_link"
        val url: String = "https://m.facebook.com/station.radio/"
        val packageName: String = "com.facebook.android"
        openAppOrWebview(scheme, url, packageName)
    }

    private fun openYoutube() {
        val scheme: String = "vnd.youtube://www.youtube.com/channel/CHANNEL_ID"
        val url: String = "https://m.youtube.com/user/stationradio"
        val packageName: String = "com.youtube.android"
        openAppOrWebview(scheme, url, packageName)
    }

    private fun openTwitter() {
        val scheme: String = "twitter://user?screen_name=Station_Radio"
        val url: String = "https://twitter.com/station_radio"
        val packageName: String = "com.twitter.android"
        openAppOrWebview(scheme, url, packageName)
    }

    /**
     * Chooses from isLivePlaying. While a stream is still preparing the flag is false, so a second
     * call starts another play, and processPlay releases the loading player before creating the
     * next.
     */
    @Throws(IOException::class)
    private fun toggleLive() {
        if (isLivePlaying) {
            onTrackPause()
        } else onTrackPlay()
    }

    @Throws(IOException::class)
    override fun onTrackPlay() {
        processPlay()
    }

    /**
     * Pauses the player, then posts the notification with the play icon, relabels the button and
     * clears isLivePlaying; it needs processPlay to have created the player first.
     */
    override fun onTrackPause() {
        processPause()
        CreateNotification.createNotification(
            this@MainActivity2,
            R.drawable.ic_play_arrow_black_24dp
        )
        btnLive.text = "Ecouter le Direct"

        isLivePlaying = false
    }

    /**
     * Example: on the first tap pause is false, so a new player prepares LIVE_URL. After
     * onTrackPause, pause is true, so the next call restarts that same player at once and resets
     * pause to false.
     */
    @Throws(IOException::class)
    private fun processPlay() {
        if (! pause){
            btnLive.text = "Chargement en cours..."
            // A player still loading from an earlier play is released before its replacement.
            if (::mediaPlayer.isInitialized) mediaPlayer.release()
            mediaPlayer = MediaPlayer()
            // Runs when prepareAsync completes. Only then does playback start, the label change,
            // the pause-icon notification appear and isLivePlaying become true.
            mediaPlayer.setOnPreparedListener {
                it.start()
                btnLive.text = "Arreter le Direct"
                // create notification
                CreateNotification.createNotification(
                    this@MainActivity2,
                    R.drawable.ic_pause_black_24dp
                )
                isLivePlaying = true
            }
            // Configuration must come before prepareAsync; the partial wake lock keeps the CPU
            // running for the stream while the screen is off and needs the WAKE_LOCK permission.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
            mediaPlayer.setDataSource(LIVE_URL)
            // Returns at once while the stream buffers in the background; the prepared listener
            // above continues from there.
            mediaPlayer.prepareAsync()
        }else{
            // create notification
            btnLive.text = "Arreter le Direct"
            CreateNotification.createNotification(
                    this@MainActivity2,
                    R.drawable.ic_pause_black_24dp
            )
            // Restarts the player that processPause paused, without preparing it again.
            mediaPlayer.start()
            isLivePlaying = true
            pause = false
        }
    }

    /**
     * Sets pause before pausing, so the next processPlay takes the resume branch.
     */
    private fun processPause() {
        pause = true
        mediaPlayer.pause()
    }

    /**
     * Registered with the helper in onCreate; it is the only writer of mIsPlaying, which
     * ClickListener reads.
     */
    private inner class MediaBrowserListener : MediaControllerCompat.Callback() {

        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {
            playbackState?.let {
                // Any state other than STATE_PLAYING counts as not playing and restores the listen
                // label.
                mIsPlaying = (it.state == PlaybackStateCompat.STATE_PLAYING)
                if (mIsPlaying){
                    btnLive.text = "Arrêter le Direct"
                } else {
                    btnLive.text = "Ecouter le Direct"
                }

            }
        }

        override fun onMetadataChanged(mediaMetadata: MediaMetadataCompat) {

        }

        override fun onSessionDestroyed() {
            super.onSessionDestroyed()
        }

        override fun onQueueChanged(queue: List<MediaSessionCompat.QueueItem>) {
            super.onQueueChanged(queue)
        }

    }

    /**
     * The label does not change on the tap itself, only when the session reports back through
     * MediaBrowserListener; if the helper has no transport controls, the ?. drops the tap.
     */
    private inner class ClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            if (mIsPlaying) {
                mMediaBrowserHelper!!.transportControls?.pause()
            } else {
                mMediaBrowserHelper!!.transportControls?.play()
            }
        }
    }

    /**
     * Binds the helper to MusicService; when the service's children load, it fills the session
     * queue and prepares playback.
     */
    private inner class MediaBrowserConnection(context: Context) : MediaBrowserHelper(context, MusicService::class.java) {
        private fun onConnected(mediaController: MediaControllerCompat) {
        }

        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
            super.onChildrenLoaded(parentId, children)
            // Reads the controller attached to this activity, so one must already be set when
            // children arrive.
            val mediaController = MediaControllerCompat.getMediaController(this@MainActivity2)

            // Queue up all media items.
            for (mediaItem in children) {
                // Items are queued in the order the service returns them.
                mediaController.addQueueItem(mediaItem.description)
            }

            // Call prepare now so pressing play just works.
            mediaController.transportControls.prepare()
        }
    }
}
