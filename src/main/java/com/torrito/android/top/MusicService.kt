/*
 * Exposes one playable live item under a single root and plays the session's queue with a
 * MediaPlayer. A controller adds the item to the queue, onPrepare builds a player on the first
 * queued URI, and onPlay starts it once mPrepared is true. A play that arrives while the player is
 * still preparing sets mPlayWhenPrepared, and the prepared listener then calls onPlay again. Pause
 * and stop clear that pending play, and every change is published through setState.
 */
package com.torrito.android.top

import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.media.MediaBrowserServiceCompat

private const val LIVE_URL = "https://stream.radio.example/live/Station"

/**
 * Lists the live stream under its root and plays the session's queue with a MediaPlayer. The
 * stream is prepared asynchronously; a play that comes before it is ready starts it once prepared.
 */
class MusicService : MediaBrowserServiceCompat() {

    private lateinit var mSession: MediaSessionCompat
    private val mPlaylist = ArrayList<MediaSessionCompat.QueueItem>()
    private var mMediaPlayer: MediaPlayer? = null
    private var mPrepared = false
    private var mPlayWhenPrepared = false

    private val mCallback = object : MediaSessionCompat.Callback() {
        override fun onAddQueueItem(description: MediaDescriptionCompat) {
            // The queue id is the list size before adding, so items get ids 0, 1, 2 in order of
            // arrival.
            mPlaylist.add(MediaSessionCompat.QueueItem(description, mPlaylist.size.toLong()))
            mSession.setQueue(mPlaylist)
        }

        override fun onPrepare() {
            // With an empty queue no player is made, and onPlay then returns without changing
            // state.
            if (mPlaylist.isEmpty()) return
            mMediaPlayer?.release()
            // Reset before the new player exists so that onPlay waits for this player's prepared
            // listener.
            mPrepared = false
            mMediaPlayer = MediaPlayer().apply {
                setOnPreparedListener {
                    mPrepared = true
                    if (mPlayWhenPrepared) onPlay()
                }
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
                // Only the first queued item is ever used as the data source.
                setDataSource(mPlaylist[0].description.mediaUri.toString())
                prepareAsync()
            }
        }

        override fun onPlay() {
            if (mMediaPlayer == null) onPrepare()
            val mediaPlayer = mMediaPlayer ?: return
            // Example: a play before preparation sets the flag to true and returns; the listener
            // then sets mPrepared and calls onPlay, which clears the flag and starts playback.
            mPlayWhenPrepared = !mPrepared
            if (mPrepared) {
                mediaPlayer.start()
                mSession.isActive = true
                setState(PlaybackStateCompat.STATE_PLAYING)
            }
        }

        override fun onPause() {
            mPlayWhenPrepared = false
            // The paused state is published even while the player is still preparing; clearing the
            // flag keeps the listener from starting it.
            if (mPrepared) mMediaPlayer?.pause()
            setState(PlaybackStateCompat.STATE_PAUSED)
        }

        override fun onStop() {
            mPlayWhenPrepared = false
            mMediaPlayer?.apply {
                if (mPrepared) stop()
                release()
            }
            // Dropping the player makes the next onPlay prepare a fresh one from the queue.
            mMediaPlayer = null
            mPrepared = false
            setState(PlaybackStateCompat.STATE_STOPPED)
            mSession.isActive = false
        }
    }

    override fun onCreate() {
        super.onCreate()
        mSession = MediaSessionCompat(this, "MusicService")
        // MediaControllerCompat refuses queue edits from controllers unless the session has this
        // flag.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS)
        mSession.setCallback(mCallback)
        sessionToken = mSession.sessionToken
    }

    private fun setState(state: Int) {
        mSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build()
        )
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        // Every caller gets the same root, whatever its package or uid.
        return BrowserRoot("root", null)
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // parentId is not checked, so any parent lists the same single playable item.
        val live = MediaDescriptionCompat.Builder()
            .setMediaId("live")
            .setTitle("Le Direct")
            .setMediaUri(Uri.parse(LIVE_URL))
            .build()
        result.sendResult(mutableListOf(MediaBrowserCompat.MediaItem(live, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)))
    }

    override fun onDestroy() {
        super.onDestroy()
        mMediaPlayer?.release()
        mSession.release()
    }
}
