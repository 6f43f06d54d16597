/*
 * Runs with the finished upload's snapshot, clearing the detail fragment's downloadingFile flag
 * and hiding the progress bar; the snapshot itself is ignored.
 */
package com.milenia.farmsimple.personnel.toolboxMeetings

import android.view.View
import android.widget.ProgressBar

import com.google.firebase.storage.UploadTask

class UploadCompleteHandler(private val fragment: ToolboxMeetingsDetailFragment, private val progressBar: ProgressBar) :
    Function1<UploadTask.TaskSnapshot, Unit> {

    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        fragment.downloadingFile = false
        // Remove the downloading screen
        progressBar.visibility = View.GONE
    }
}
