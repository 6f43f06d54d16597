/*
 * Runs when a planting image upload succeeds: it clears the fragment's downloadingFile flag and
 * hides the progress bar that tracked the upload.
 */
package com.milenia.farmsimple.paddockActivities.planting

import android.view.View
import android.widget.ProgressBar
import com.google.firebase.storage.UploadTask

// Image uploaded complete
internal class ImageUploadCompleteHandler(
    private val fragment: PlantingDetailFragment,
    private val progressBar: ProgressBar
) : (UploadTask.TaskSnapshot) -> Unit {

    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        fragment.downloadingFile = false
        progressBar.visibility = View.GONE
    }
}
