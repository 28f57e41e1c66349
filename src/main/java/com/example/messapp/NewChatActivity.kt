/*
 * Screen for choosing what kind of chat to start. The back button closes it and the group button
 * opens CreateGroupActivity. The channel button only shows a short toast and opens nothing.
 */
package com.example.messapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

class NewChatActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_chat)
        applyInsetsToTopBar()

        val buttonBack = findViewById<ImageButton>(R.id.buttonBack)
        buttonBack.setOnClickListener {
            finish()
        }

        val buttonCreateGroup = findViewById<Button>(R.id.buttonCreateGroup)
        val buttonCreateChannel = findViewById<Button>(R.id.buttonCreateChannel)

        buttonCreateChannel.setOnClickListener {
            Toast.makeText(this, "короля не убить(каналы - не скоро)", Toast.LENGTH_SHORT).show()
        }

        buttonCreateGroup.setOnClickListener {
            startActivity(Intent(this, CreateGroupActivity::class.java))
        }
    }
}
