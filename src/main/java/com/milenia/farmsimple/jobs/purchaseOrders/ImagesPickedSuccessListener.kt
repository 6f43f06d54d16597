/*
 * Success callback for an upload task that clears the fragment's downloadingFile flag and hides
 * the progress bar. It never reads the snapshot, so it accepts null.
 */
package com.milenia.farmsimple.jobs.purchaseOrders

import android.view.View
import android.widget.ProgressBar
import com.google.firebase.storage.UploadTask
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class ImagesPickedSuccessListener(private val fragment: PurchaseDetailFragment,
                                           private val progressBar: ProgressBar) :
        Lambda<Unit>(1), Function1<UploadTask.TaskSnapshot?, Unit> {
    override fun invoke(taskSnapshot: UploadTask.TaskSnapshot?) {
        fragment.downloadingFile = false
        progressBar.visibility = View.GONE
    }
}
