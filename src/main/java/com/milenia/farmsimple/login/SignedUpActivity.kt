/*
 * Marks the welcome as shown through GeneralHelper as soon as the screen is created, before any
 * button press, so leaving the screen some other way still counts. Finishing after starting
 * MainActivity drops this screen from the back stack.
 */
package com.milenia.farmsimple.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * SignedUpActivity: Shows the signed-up screen and opens the main app once the user
 * confirms it
 */
class SignedUpActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signed_up)

        GeneralHelper.subscriptionWelcomeShown()

        findViewById<Button>(R.id.ok_button).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

    }

}
