/*
 * Turns upload progress into a whole percentage on the progress bar, e.g. 512 of 2048 bytes gives
 * 25.0, shown as 25.
 */
package com.milenia.farmsimple.assets.chemicals

import android.widget.ProgressBar

import com.google.firebase.storage.UploadTask

internal class FileUploadProgressHandler(private val progressBar: ProgressBar) :
    (UploadTask.TaskSnapshot) -> Unit {

    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        val progress = (100.0 * snapshot.bytesTransferred) / snapshot.totalByteCount
        progressBar.progress = progress.toInt()
    }
}
