/*
 * Function object for upload progress snapshots that sets the bar to whole percent, e.g. 300 of
 * 1200 bytes gives 25, or 0 while the total is zero.
 */
package com.milenia.farmsimple.jobs.jobs

import android.widget.ProgressBar

import com.google.firebase.storage.UploadTask

internal class ImageUploadProgressHandler(private val progressBar: ProgressBar) : (UploadTask.TaskSnapshot) -> Unit {
    override fun invoke(p1: UploadTask.TaskSnapshot) {
        val progress: Long = if (p1.totalByteCount > 0) p1.bytesTransferred * 100 / p1.totalByteCount else 0
        progressBar.progress = progress.toInt()
    }

}
