/*
 * Works as an upload success callback: it clears the fragment's downloadingFile flag and hides the
 * progress bar. It does not read the snapshot.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.view.View
import android.widget.ProgressBar

import com.google.firebase.storage.UploadTask

internal class ImagesPickedSuccessListener(
        private val fragment: IrrigationDetailFragment,
        private val progressBar: ProgressBar
) : (UploadTask.TaskSnapshot) -> Unit {

    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        fragment.downloadingFile = false
        progressBar.visibility = View.GONE
    }
}
