/*
 * Re-sends a notification action as a "TRACKS_TRACKS" broadcast with the action in "actionname"; a
 * null context sends nothing.
 */
package com.torrito.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationActionService: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?){
        context?.sendBroadcast(
            Intent("TRACKS_TRACKS")
                .putExtra(
                    "actionname",
                    intent?.action)
        )
    }
}
