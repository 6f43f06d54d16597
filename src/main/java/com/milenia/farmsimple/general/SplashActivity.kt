/*
 * Starts the app by initialising Firebase and, if a PDF was shared into the app, copying it into
 * the app's external files directory. It then opens LoginActivity with the shared file's name, or
 * an empty string, under login_message_arg. Finally it finishes, so this screen leaves the back
 * stack.
 */
package com.milenia.farmsimple.general

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.milenia.farmsimple.login.LoginActivity
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.FirebaseApp
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class SplashActivity : AppCompatActivity() {

    @SuppressLint("StringFormatInvalid")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mContext = this

        FirebaseApp.initializeApp(mContext)
        GeneralHelper.initialiseFirebase()

        var filename = ""
        // intent here is the activity's launching intent; the local val declared further down
        // shadows it only from that point on.
        if (intent?.type == "application/pdf") {
            val extras = intent.extras
            // log all extras keys
            val keyList = intent.extras?.keySet()?.toMutableList()
            Log.i("Intent", "${keyList}")
            // Without a title, the last path segment of the stream is used as the file name.
            val uri = extras?.get(Intent.EXTRA_STREAM) as? Uri
            if (uri != null) {
                filename = extras?.getString(Intent.EXTRA_TITLE) ?: uri.lastPathSegment ?: ""
            }

            if (uri != null && filename.isNotEmpty()) {
                // copy file to external files directory, keeping only the last path segment of the title
                val file = File(getExternalFilesDir(null), File(filename).name)
                val inputStream: InputStream? = contentResolver.openInputStream(uri)
                // FileOutputStream replaces any existing file with the same name, and readBytes
                // holds the whole document in memory.
                val outputStream: OutputStream = FileOutputStream(file)
                inputStream.use { input ->
                    outputStream.use { outputStream ->
                        outputStream.write(input!!.readBytes())
                    }
                }
            }
        }

        val intent = Intent(mContext, LoginActivity::class.java)
        intent.putExtra("login_message_arg", filename)
        startActivity(intent)
        finish()
    }
}
