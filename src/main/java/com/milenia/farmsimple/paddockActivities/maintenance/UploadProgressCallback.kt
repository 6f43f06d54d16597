/*
 * Upload progress callback that sets the bar to the percent of bytes sent, e.g. 512 of 2048 gives
 * 25.
 */
package com.milenia.farmsimple.paddockActivities.maintenance

import android.widget.ProgressBar
import com.google.firebase.storage.UploadTask

internal class UploadProgressCallback(
        private val progressBar: ProgressBar): (UploadTask.TaskSnapshot) -> Unit {
    override fun invoke(it: UploadTask.TaskSnapshot) {
        val progress = (100.0 * it.bytesTransferred) / it.totalByteCount
        progressBar.progress = progress.toInt()
    }
}
