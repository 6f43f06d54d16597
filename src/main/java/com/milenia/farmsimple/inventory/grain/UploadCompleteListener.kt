/*
 * Called with an upload snapshot, it clears the fragment's downloadingFile flag and hides the
 * progress bar, ending the visible transfer.
 */
package com.milenia.farmsimple.inventory.grain

import android.view.View
import android.widget.ProgressBar

import com.google.firebase.storage.UploadTask

internal class UploadCompleteListener(
    private val fragment: ContractDetailFragment,
    private val progressBar: ProgressBar
) :
    (UploadTask.TaskSnapshot) -> Unit {
    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        fragment.downloadingFile = false
        progressBar.visibility = View.GONE
    }
}
