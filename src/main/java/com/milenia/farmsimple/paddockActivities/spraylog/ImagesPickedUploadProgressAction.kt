/*
 * Runs as an upload progress callback and sets the bar to the percentage of bytes transferred.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.widget.ProgressBar
import com.google.firebase.storage.UploadTask

internal class ImagesPickedUploadProgressAction(private val progressBar: ProgressBar) : (UploadTask.TaskSnapshot) -> Unit
{
    override fun invoke(snapshot: UploadTask.TaskSnapshot)
    {
        // The percentage is computed in Long before narrowing: 512 of 2048 bytes gives 25. A zero
        // total gives 0 rather than dividing by zero.
        val progress = if (snapshot.totalByteCount > 0) (snapshot.bytesTransferred * 100) / snapshot.totalByteCount else 0L
        progressBar.progress = progress.toInt()
    }
}
