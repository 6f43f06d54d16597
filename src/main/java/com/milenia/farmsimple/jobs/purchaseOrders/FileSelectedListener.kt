/*
 * Uploads a file chosen in the file-select dialog to Firebase Storage, under a folder for the
 * current subscription and the fragment's purchase-order record. The file is turned into a content
 * URI through FileProvider and passed to putFile. The failure, success and progress callbacks all
 * work on the fragment's progress bar, and both failure and success clear the fragment's
 * downloadingFile flag. The fragment must have a record, a context and a view when this runs, or
 * the `!!` calls throw.
 */
package com.milenia.farmsimple.jobs.purchaseOrders

import android.app.AlertDialog
import android.view.View
import android.widget.ProgressBar
import androidx.core.content.FileProvider
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.storage.FirebaseStorage
import java.io.File

class FileSelectedListener(private val fragment: PurchaseDetailFragment): SelectFileDialogFragment.OnFragmentInteractionListener {
    override fun onFileSelected(selected: File) {
        val storage = FirebaseStorage.getInstance()

        // Create a storage reference from our app
        val storageRef = storage.reference.child(
                "/" + GeneralHelper.subscription.id + "/" + FirebaseStorageOrigin.PurchaseOrder.databaseString() +
                        "/" + fragment.record!!.id)
        // The object path is the record folder plus the bare file name, so two files with the same
        // name go to the same storage path.
        val islandRef = storageRef.child(selected.name)

        // The authority must match a FileProvider declared for this package, and getUriForFile
        // throws if the file is outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(fragment.context!!, fragment.context!!.packageName + ".fileprovider",
                selected)

        // Show the upload progress
        val progressBar = fragment.view!!.findViewById<ProgressBar>(R.id.add_file_progress_bar)
        progressBar.progress = 0
        progressBar.max = 100
        progressBar.visibility = View.VISIBLE

        val uploadTask = islandRef.putFile(uri)
        // The flag is reset on failure as well as on success, so neither outcome leaves it set.
        uploadTask.addOnFailureListener {
            fragment.downloadingFile = false
            progressBar.visibility = View.GONE

            val dialog = AlertDialog.Builder(fragment.context)
            dialog.setTitle("Error")
            dialog.setMessage(it.localizedMessage)
            dialog.setPositiveButton("OK") {
                    dialog, _ ->
                dialog.dismiss()
            }
            dialog.create().show()
        }.addOnSuccessListener {
            fragment.downloadingFile = false
            progressBar.visibility = View.GONE
        }.addOnProgressListener {
            //calculating progress percentage
            if (it.totalByteCount > 0) {
                // Multiplying before dividing, in Long, avoids truncating to 0; for example, 512
                // of 2048 bytes gives 51200 / 2048 = 25.
                progressBar.progress = (it.bytesTransferred * 100 / it.totalByteCount).toInt()
            }
        }
    }
}
