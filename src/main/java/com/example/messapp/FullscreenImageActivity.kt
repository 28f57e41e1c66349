package com.example.messapp

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import coil.load

class FullscreenImageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_image)

        val imageFullscreen = findViewById<ImageView>(R.id.imageFullscreen)
        val imageUrl = intent.getStringExtra("IMAGE_URL")
        // A URL wins; without one the drawable passed as IMAGE_RES_ID is shown.
        if (!imageUrl.isNullOrBlank()) {
            imageFullscreen.load(imageUrl) {
                placeholder(R.mipmap.ic_launcher_round)
                error(R.mipmap.ic_launcher_round)
            }
        } else {
            imageFullscreen.setImageResource(intent.getIntExtra("IMAGE_RES_ID", R.mipmap.ic_launcher_round))
        }

        findViewById<ImageButton>(R.id.buttonClose).setOnClickListener { finish() }
        // A tap on the picture closes it too.
        imageFullscreen.setOnClickListener { finish() }
    }
}
