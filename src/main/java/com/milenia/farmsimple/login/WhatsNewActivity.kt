package com.milenia.farmsimple.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity

/**
 * WhatsNewActivity: Shows the what's-new screen and opens the main app once the user
 * confirms it
 */
class WhatsNewActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_whats_new)

        // finish removes this screen, so Back from the main screen does not come back here.
        findViewById<Button>(R.id.ok_button).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

    }

}
