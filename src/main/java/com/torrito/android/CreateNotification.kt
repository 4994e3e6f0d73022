/*
 * Builds and posts the media-style notification for the live stream, with one action button and a
 * compact view that shows that button. Each call releases the previous MediaSessionCompat, opens a
 * fresh one, attaches its token to the MediaStyle, and posts under id 1, so every call replaces
 * the notification already on show. The channel named by CHANNEL_ID must exist before posting on
 * Android O and later, which MainActivity.createChannel sets up.
 */
package com.torrito.android

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.media.session.MediaSessionCompat

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class CreateNotification {
    companion object{
        const val CHANNEL_ID = "channel1"
        const val ACTION_PLAY = "action_play"
        private lateinit var notification: Notification
        // The session of the notification on show, released when the next one replaces it.
        private var mediaSession: MediaSessionCompat? = null

       /**
        * actionIcon is the drawable resource for the single action's icon. Callers pass the play
        * icon while paused and the pause icon while playing.
        */
       fun createNotification(context: Context, actionIcon: Int){
           mediaSession?.release()
           val  mediaSessionCompat = MediaSessionCompat(context, "tag")
           mediaSession = mediaSessionCompat

           val intent = Intent(context, NotificationActionService::class.java).apply {
                action = ACTION_PLAY
           }

           // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot on every call,
           // updating its intent rather than adding new ones.
           val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

           // CHANNEL_ID must match the channel created in MainActivity.createChannel, or the post
           // has no channel on Android O and later.
           notification = NotificationCompat.Builder(context, CHANNEL_ID)
                   .setSmallIcon(R.drawable.podcasts)
                   .setContentText("Le Direct")
                   .setContentTitle("Sample Station")
                   .setOnlyAlertOnce(true)
                   .setShowWhen(false)
                   .addAction(actionIcon, "play", pendingIntent)
                   .setStyle( androidx.media.app.NotificationCompat.MediaStyle()
                           .setShowActionsInCompactView(0).setMediaSession(mediaSessionCompat.sessionToken))
                   .setPriority(NotificationCompat.PRIORITY_LOW)
                   .build()

           val notificationManager = NotificationManagerCompat.from(context)
           // The fixed id 1 makes each call update one notification in place, and
           // MainActivity.onDestroy clears it with cancelAll.
           notificationManager.notify(1, notification)
       }

    }
}
