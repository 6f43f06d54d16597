/*
 * Upload success callback: it clears the fragment's downloadingFile flag and hides the progress
 * bar, the steps FileSelectedListener runs inline.
 */
package com.milenia.farmsimple.paddockActivities.maintenance

import android.view.View
import android.widget.ProgressBar
import com.google.firebase.storage.UploadTask

internal class UploadDoneCallback(
        private val fragment: MaintenanceDetailFragment,
        private val progressBar: ProgressBar): (UploadTask.TaskSnapshot) -> Unit {
    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        fragment.downloadingFile = false
        progressBar.visibility = View.GONE
    }
}
