/*
 * Runs as the completion callback for an upload. It clears the fragment's downloadingFile flag and
 * hides the progress bar; because it is a function object, it can be passed wherever a
 * task-snapshot callback is expected.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.view.View
import android.widget.ProgressBar
import com.google.firebase.storage.UploadTask

internal class ImagesPickedUploadDoneAction(private val fragment: SprayLogDetailFragment,
                                             private val progressBar: ProgressBar) : (UploadTask.TaskSnapshot) -> Unit
{
    override fun invoke(snapshot: UploadTask.TaskSnapshot)
    {
        fragment.downloadingFile = false
        progressBar.visibility = View.GONE
    }
}
