/*
 * Hosts a media session whose callback drives one MediaPlayer for a stream given by URI.
 * onPlayFromUri replaces any earlier player and prepares the new one, and its prepared listener
 * calls onPlay, which starts playback and activates the session. Each play or pause goes through
 * setState, which publishes the playback state and rebuilds the notification with the icon of the
 * opposite action.
 */
package com.torrito.android.tuto

import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.media.MediaBrowserServiceCompat

import com.torrito.android.CreateNotification
import com.torrito.android.R

/**
 * Plays the live stream for MainActivity's MediaBrowserCompat. The session's callback drives a
 * MediaPlayer, and each change is published as a PlaybackStateCompat and as the playback
 * notification.
 */
class BackgroundAudioService : MediaBrowserServiceCompat() {

    private lateinit var mMediaSessionCompat: MediaSessionCompat
    private var mMediaPlayer: MediaPlayer? = null

    private val mMediaSessionCallback = object : MediaSessionCompat.Callback() {
        // The stream is prepared asynchronously and starts once prepared.
        override fun onPlayFromUri(uri: Uri, extras: Bundle?) {
            super.onPlayFromUri(uri, extras)
            // Releasing first keeps a single player alive when a new URI arrives during playback.
            mMediaPlayer?.release()
            mMediaPlayer = MediaPlayer().apply {
                setOnPreparedListener { onPlay() }
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
                setDataSource(uri.toString())
                prepareAsync()
            }
        }

        override fun onPlay() {
            super.onPlay()
            // A play before any onPlayFromUri has made a player does nothing and publishes no
            // state.
            val mediaPlayer = mMediaPlayer ?: return
            mediaPlayer.start()
            mMediaSessionCompat.isActive = true
            // While playing, the notification offers the pause icon.
            setState(PlaybackStateCompat.STATE_PLAYING, R.drawable.ic_pause_black_24dp)
        }

        override fun onPause() {
            super.onPause()
            // A pause with no player does nothing and publishes no state.
            val mediaPlayer = mMediaPlayer ?: return
            mediaPlayer.pause()
            // While paused, the notification offers the play icon.
            setState(PlaybackStateCompat.STATE_PAUSED, R.drawable.ic_play_arrow_black_24dp)
        }
    }

    override fun onCreate() {
        super.onCreate()
        mMediaSessionCompat = MediaSessionCompat(this, "BackgroundAudioService")
        mMediaSessionCompat.setCallback(mMediaSessionCallback)
        sessionToken = mMediaSessionCompat.sessionToken
    }

    private fun setState(state: Int, actionIcon: Int) {
        mMediaSessionCompat.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY_FROM_URI)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build()
        )
        // The notification is rebuilt on every state change, with the action icon passed in.
        CreateNotification.createNotification(this, actionIcon)
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        // Every caller gets the same root, whatever its package or uid.
        return BrowserRoot("root", null)
    }

    // MainActivity subscribes to nothing, so the root has no children.
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(mutableListOf())
    }

    override fun onDestroy() {
        super.onDestroy()
        mMediaPlayer?.release()
        mMediaSessionCompat.release()
    }
}
