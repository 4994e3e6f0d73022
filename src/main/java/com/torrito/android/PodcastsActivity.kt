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
                    // Replaces this activity's layout in place. The activity is not finished and
                    // stays on the back stack.
                    setContentView(R.layout.activity_main)
                    println("retour au main")
            }

        })
    }
}
