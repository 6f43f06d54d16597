/*
 * Works as an upload progress callback, since it implements a function type, and sets the bar to
 * the percentage sent so far.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.widget.ProgressBar

import com.google.firebase.storage.UploadTask

internal class ImagesPickedProgressListener(
        private val progressBar: ProgressBar
) : (UploadTask.TaskSnapshot) -> Unit {

    override fun invoke(taskSnapshot: UploadTask.TaskSnapshot) {
        // For example, 300 of 1200 bytes gives 25.0, which is set as 25 on a 0–100 scale.
        val percent = 100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount
        progressBar.progress = percent.toInt()
    }
}
