/*
 * Success callback for an image upload. It clears the fragment's downloadingFile flag and hides
 * the given progress bar, the same finishing steps that HarvestFileListener runs inline.
 */
package com.milenia.farmsimple.paddockActivities.harvest

import android.view.View
import android.widget.ProgressBar
import com.google.firebase.storage.UploadTask

class ImagesPickedUploadDone(private val fragment: HarvestDetailFragment,
                             private val progressBar:ProgressBar):(UploadTask.TaskSnapshot) -> Unit {

    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        fragment.downloadingFile = false
        progressBar.visibility = View.GONE
    }
}
