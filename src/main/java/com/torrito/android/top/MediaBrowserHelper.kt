/*
 * Wraps a MediaBrowserCompat for an activity. onStart builds the browser and connects it to the
 * given service. When the connection completes, a MediaControllerCompat is built from the session
 * token, attached to the activity and given every callback collected so far, and the root is
 * subscribed so its children reach onChildrenLoaded. registerCallback may be called before or
 * after the connection, and onStop unregisters the callbacks and drops both browser and
 * controller, so the next onStart connects again from scratch.
 */
package com.torrito.android.top

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat

import androidx.media.MediaBrowserServiceCompat

/**
 * Connects a MediaBrowserCompat to the given service. Once connected, the controller is attached
 * to the activity, the registered callbacks follow the session, and the root's children are handed
 * to onChildrenLoaded.
 */
open class MediaBrowserHelper(
    private val mContext: Context,
    private val mMediaBrowserServiceClass: Class<out MediaBrowserServiceCompat>
) {

    /**
     * Kept across onStop, so callbacks registered once are re-attached to the controller of each
     * later connection; adding the same callback twice registers it twice.
     */
    private val mCallbackList = ArrayList<MediaControllerCompat.Callback>()
    private var mMediaBrowser: MediaBrowserCompat? = null
    private var mMediaController: MediaControllerCompat? = null

    private val mMediaBrowserConnectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // Returns when onStop has already dropped the browser before the connection finished.
            val mediaBrowser = mMediaBrowser ?: return
            val mediaController = MediaControllerCompat(mContext, mediaBrowser.sessionToken)
            mMediaController = mediaController
            // The context given to the constructor must be an Activity here, or this cast throws.
            MediaControllerCompat.setMediaController(mContext as Activity, mediaController)
            for (callback in mCallbackList) {
                mediaController.registerCallback(callback)
                // Replays the session's current metadata and state, so a callback registered
                // before the connection sees them without waiting for the next change.
                mediaController.metadata?.let { callback.onMetadataChanged(it) }
                mediaController.playbackState?.let { callback.onPlaybackStateChanged(it) }
            }
            mediaBrowser.subscribe(mediaBrowser.root, mMediaBrowserSubscriptionCallback)
        }
    }

    private val mMediaBrowserSubscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
            this@MediaBrowserHelper.onChildrenLoaded(parentId, children)
        }
    }

    /** Null until the browser connects. */
    val transportControls: MediaControllerCompat.TransportControls?
        get() = mMediaController?.transportControls

    fun onStart() {
        // A second onStart while a browser exists does nothing, so only one connection is made at
        // a time.
        if (mMediaBrowser == null) {
            mMediaBrowser = MediaBrowserCompat(
                mContext,
                ComponentName(mContext, mMediaBrowserServiceClass),
                mMediaBrowserConnectionCallback,
                null
            )
            mMediaBrowser!!.connect()
        }
    }

    fun onStop() {
        mMediaController?.let { controller -> mCallbackList.forEach { controller.unregisterCallback(it) } }
        mMediaController = null
        mMediaBrowser?.let {
            // Unsubscribe and disconnect run only on a connected browser; an unconnected one is
            // just dropped.
            if (it.isConnected) {
                it.unsubscribe(it.root)
                it.disconnect()
            }
        }
        mMediaBrowser = null
    }

    open fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
    }

    fun registerCallback(callback: MediaControllerCompat.Callback) {
        mCallbackList.add(callback)
        // Before the connection the controller is null, so the callback is only stored until
        // onConnected registers it.
        mMediaController?.registerCallback(callback)
    }
}
