/*
 * Sets the image upload progress bar to the whole percentage of bytes sent so far.
 */
package com.milenia.farmsimple.paddockActivities.planting

import android.widget.ProgressBar
import com.google.firebase.storage.UploadTask

// Image Upload progressbar update
internal class ImageUploadProgressHandler(
    private val progressBar: ProgressBar
) : (UploadTask.TaskSnapshot) -> Unit {

    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        // For example, 300 of 1200 bytes gives 25. A total of zero or less gives 0, which avoids
        // dividing by zero.
        val progress = if (snapshot.totalByteCount > 0) (100 * snapshot.bytesTransferred) / snapshot.totalByteCount else 0L
        progressBar.progress = progress.toInt()
    }
}
