/*
 * Displays the podcasts layout. Its only behavior is the back button, which finishes the activity
 * and prints a message to standard output; no other state or lifecycle handling is involved.
 */
package com.torrito.android

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class PodcastsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.podcasts_view)
        findViewById<Button>(R.id.podcastsBtnBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                    // Closes this activity, so the screen that opened it shows again.
                    finish()
                    println("retour au main")
            }

        })
    }
}
