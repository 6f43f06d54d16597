/*
 * Moves the progress bar to the upload's percentage done; for example, 512 of 2048 bytes gives
 * 25.0 and progress 25.
 */
package com.milenia.farmsimple.inventory.grain

import android.widget.ProgressBar

import com.google.firebase.storage.UploadTask

internal class UploadProgressListener(
    private val progressBar: ProgressBar
) :
    (UploadTask.TaskSnapshot) -> Unit {
    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        val progress: Double = (100 * snapshot.bytesTransferred) / snapshot.totalByteCount.toDouble()
        progressBar.progress = progress.toInt()
    }
}
