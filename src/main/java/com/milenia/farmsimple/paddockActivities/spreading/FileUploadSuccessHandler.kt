package com.milenia.farmsimple.paddockActivities.spreading

import android.view.View
import android.widget.ProgressBar
import com.google.firebase.storage.UploadTask

// A handler to remove the progress bar once the upload completes.
internal class FileUploadSuccessHandler(private val fragment: SpreadingDetailFragment, private val progressBar: ProgressBar) : Function1<UploadTask.TaskSnapshot, Unit> {

    /**
     * Runs once the upload finishes. It clears the fragment's busy flag and hides the bar, as the
     * failure listener does.
     */
    override fun invoke(p1: UploadTask.TaskSnapshot) {
        // Allow "downloading" status to be cleared in the fragment.
        fragment.downloadingFile = false

        // Hide the progress bar.
        progressBar.visibility = View.GONE
    }
}
