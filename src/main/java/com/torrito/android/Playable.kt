/*
 * Play and pause hooks; MainActivity2 implements them with its local MediaPlayer.
 */
package com.torrito.android

import java.io.IOException

interface Playable {
    @Throws(IOException::class)
    fun onTrackPlay()
    fun onTrackPause()

}
