/*
 * Turns each upload progress snapshot into a 0 to 100 value on the given progress bar.
 */
package com.milenia.farmsimple.personnel.toolboxMeetings

import android.widget.ProgressBar

import com.google.firebase.storage.UploadTask

class UploadProgressHandler(private val progressBar: ProgressBar) :
    Function1<UploadTask.TaskSnapshot, Unit> {

    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        val progress = 100 * (snapshot.bytesTransferred / snapshot.totalByteCount.toDouble())
        progressBar.progress = progress.toInt()
    }
}
