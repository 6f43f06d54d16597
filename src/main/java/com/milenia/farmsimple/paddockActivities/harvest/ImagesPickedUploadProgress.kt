/*
 * Progress callback for an image upload that sets the bar to the percentage of bytes sent. For
 * example, 300 of 1200 bytes gives 25, so the bar's max should be 100.
 */
package com.milenia.farmsimple.paddockActivities.harvest

import android.widget.ProgressBar
import com.google.firebase.storage.UploadTask

class ImagesPickedUploadProgress(private val progressBar:ProgressBar):(UploadTask.TaskSnapshot) -> Unit {

    override fun invoke(it: UploadTask.TaskSnapshot) {
        val progress = (100.0 * it.bytesTransferred) / it.totalByteCount
        progressBar.progress = progress.toInt()
    }

}
