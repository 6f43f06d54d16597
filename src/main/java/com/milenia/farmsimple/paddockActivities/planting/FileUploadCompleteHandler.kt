/*
 * Runs when a planting file upload succeeds: it clears the fragment's downloadingFile flag and
 * hides the progress bar, the same cleanup the failure listener does.
 */
package com.milenia.farmsimple.paddockActivities.planting

import android.view.View
import android.widget.ProgressBar
import com.google.firebase.storage.UploadTask

// File uploaded complete
internal class FileUploadCompleteHandler(
    private val fragment: PlantingDetailFragment,
    private val progressBar: ProgressBar
) : (UploadTask.TaskSnapshot) -> Unit {

    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        fragment.downloadingFile = false
        progressBar.visibility = View.GONE
    }
}
