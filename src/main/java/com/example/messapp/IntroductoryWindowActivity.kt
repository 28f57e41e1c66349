/*
 * Shows the entry screen, whose two buttons each start either registration or login on top of this
 * activity without finishing it.
 */
package com.example.messapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button

class IntroductoryWindowActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introductory_window)

        findViewById<Button>(R.id.buttonRegister).setOnClickListener {
            startActivity(Intent(this, RegistrationActivity::class.java))
        }
        findViewById<Button>(R.id.buttonLogin).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }
}
