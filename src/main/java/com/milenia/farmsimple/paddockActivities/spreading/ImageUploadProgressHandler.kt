package com.milenia.farmsimple.paddockActivities.spreading

import android.widget.ProgressBar
import com.google.firebase.storage.UploadTask

// A handler for updating progress on the progress bar
internal class ImageUploadProgressHandler(private val progressBar: ProgressBar) : Function1<UploadTask.TaskSnapshot, Unit> {

    /**
     * Multiplying before dividing keeps the percentage in integer maths. For example, 300 of 1200
     * bytes gives 30000 / 1200 = 25.
     */
    override fun invoke(p1: UploadTask.TaskSnapshot) {
        // Update the progress bar.
        val total: Long = p1.getTotalByteCount()
        val progress : Long = if (total > 0) (100 * p1.bytesTransferred) / total else 0

        progressBar.setProgress(progress.toInt())
    }
}
