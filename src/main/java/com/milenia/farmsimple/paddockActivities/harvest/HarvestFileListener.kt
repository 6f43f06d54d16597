/*
 * Uploads a file chosen in the file dialog to Firebase Storage, keeping the file's own name. The
 * storage path is built from the subscription id, the harvest storage folder and the harvest id.
 * The local file is exposed through the app's FileProvider to get a content URI, and a progress
 * bar in the fragment's view tracks the transfer. When the upload ends, the fragment's
 * downloadingFile flag is cleared and the bar hidden; a failure also shows an alert with the error
 * message.
 */
package com.milenia.farmsimple.paddockActivities.harvest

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

class HarvestFileListener(private val fragment: HarvestDetailFragment):
    SelectFileDialogFragment.OnFragmentInteractionListener {

    override fun onFileSelected(selected: File) {
        val storage = FirebaseStorage.getInstance()
        // Uploading a file whose name already exists in this folder replaces the stored object.
        val storageRef = storage.reference.child("/${GeneralHelper.Factory.subscription.id}/${FirebaseStorageOrigin.Harvest.databaseString()}/${fragment.harvest.id}")
        val fileRef = storageRef.child(selected.name)

        // The authority must match a provider declared as the package name plus ".fileprovider",
        // and the file must lie in a path that provider shares, or getUriForFile throws
        // IllegalArgumentException.
        val fileUri = FileProvider.getUriForFile(
            fragment.context!!,
            "${fragment.context!!.packageName}.fileprovider",
            selected
        )

        val progressBar = fragment.view!!.findViewById<ProgressBar>(R.id.add_file_progress_bar)
        // The bar is reset to 0 of 100 before each upload, so the progress listener's percentage
        // maps directly onto it.
        progressBar.progress = 0
        progressBar.max = 100
        progressBar.visibility = View.VISIBLE


        val uploadTask = fileRef.putFile(fileUri).addOnFailureListener { exception ->
            fragment.downloadingFile = false
            progressBar.visibility = View.GONE

            // If the fragment has no context by now, no alert is shown, but the bar is still
            // hidden.
            val alertDialog: AlertDialog? = fragment.context?.let {
                val builder = AlertDialog.Builder(it)
                builder.setTitle("Error")
                builder.setMessage(exception.localizedMessage)
                builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }

                builder.create()
            }
            alertDialog?.show()
            // Handle unsuccessful uploads
        }.addOnSuccessListener {
            fragment.downloadingFile = false
            progressBar.visibility = View.GONE
        }.addOnProgressListener {
            // For example, 512 of 2048 bytes gives 25.0, shown as 25. If totalByteCount is 0, the
            // result is NaN, and toInt turns it into 0.
            val progress = (100.0 * it.bytesTransferred) / it.totalByteCount
            progressBar.progress = progress.toInt()
        }

    }
}
