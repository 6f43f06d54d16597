/*
 * Function object run with a finished upload snapshot; it ignores the snapshot, clears the
 * fragment's downloadingFile flag and hides the progress bar.
 */
package com.milenia.farmsimple.jobs.jobs

import android.view.View
import android.widget.ProgressBar

import com.google.firebase.storage.UploadTask

internal class ImageUploadSuccessHandler(private val fragment: JobDetailFragment, private val progressBar: ProgressBar) : (UploadTask.TaskSnapshot) -> Unit {
    override fun invoke(p1: UploadTask.TaskSnapshot) {
        fragment.downloadingFile = false
        progressBar.visibility = View.GONE
    }

}
