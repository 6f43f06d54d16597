/*
 * Runs when a chemical's PDF upload completes. It clears the activity's download flag, hides the
 * progress bar, records the uploaded file on the in-memory chemical and refreshes the files list.
 */
package com.milenia.farmsimple.assets.chemicals

import android.view.View
import android.widget.ProgressBar

import com.milenia.farmsimple.utils.FileStorageType
import com.google.firebase.storage.UploadTask

import java.io.File
import java.util.Date

internal class ChemicalFileUploadCompleteHandler(private val activity: ChemicalDetailActivity,
                                                private val progressBar: ProgressBar,
                                                private val selected: File
): (UploadTask.TaskSnapshot?) -> Unit {

    override fun invoke(snapshot: UploadTask.TaskSnapshot?) {
        activity.downloadingFile = false
        progressBar.visibility = View.GONE
        val newFile = hashMapOf<String, Any?>(
                "fileName" to selected.name,
                "fileType" to FileStorageType.Pdf.ordinal
        )

        // The entry key is the current epoch time in milliseconds as a decimal string, and
        // fileType stores the ordinal of Pdf.
        activity.chemical!!.addFile(Date().time.toString(), newFile)
        activity.filesAdapter.setFileItems(activity.chemical!!.files)
        activity.filesAdapter.notifyDataSetChanged()
    }
}
