/*
 * Progress callback for an upload task that sets the bar to the percent transferred, so 300 of
 * 1200 bytes gives 25. A zero total gives 0 instead of dividing by zero.
 */
package com.milenia.farmsimple.jobs.purchaseOrders

import android.widget.ProgressBar
import com.google.firebase.storage.UploadTask
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class ImagesPickedProgressListener(private val progressBar: ProgressBar) :
        Lambda<Unit>(1), Function1<UploadTask.TaskSnapshot, Unit> {
    override fun invoke(taskSnapshot: UploadTask.TaskSnapshot) {
        //calculating progress percentage
        val progress = if (taskSnapshot.totalByteCount > 0) taskSnapshot.bytesTransferred * 100 / taskSnapshot.totalByteCount else 0L

        progressBar.progress = progress.toInt()
    }
}
