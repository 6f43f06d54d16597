/*
 * Uploads a file chosen in the file dialog to Firebase Storage at subscription id / irrigation
 * origin string / irrigation id / file name, and shows progress on the fragment's
 * add_file_progress_bar. On success or failure it clears the fragment's downloadingFile flag and
 * hides the bar. On failure it also shows an alert with the exception's message.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.app.AlertDialog
import android.view.View
import android.widget.ProgressBar

import androidx.core.content.FileProvider

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import java.io.File

internal class FileSelectedListener(private val fragment: IrrigationDetailFragment) : SelectFileDialogFragment.OnFragmentInteractionListener {

    override fun onFileSelected(selected: File) {

        val storageRef: StorageReference = FirebaseStorage.getInstance().reference
        // fragment.irrigation must be non-null here, or the !! throws.
        val path = "${GeneralHelper.subscription.id}/${FirebaseStorageOrigin.Irrigation.databaseString()}/${fragment.irrigation!!.id}"

        val irrigationRef: StorageReference = storageRef.child("/$path")
        val fileRef = irrigationRef.child(selected.name)

        // getUriForFile throws IllegalArgumentException when the file lies outside the paths set
        // up for that FileProvider authority.
        val uri = FileProvider.getUriForFile(fragment.context!!, fragment.context!!.packageName + ".fileprovider", selected)

        // The fragment's context and view must both exist when a file is picked, or these !! calls
        // throw.
        val view = fragment.view!!
        val progressBar = view.findViewById<ProgressBar>(R.id.add_file_progress_bar)

        // Reset the bar to zero
        progressBar.progress = 0
        // A max of 100 matches the percentage worked out in the progress listener below.
        progressBar.max = 100
        progressBar.visibility = View.VISIBLE

        // Upload the file
        fileRef.putFile(uri)
                .addOnFailureListener { exception ->
                    fragment.downloadingFile = false
                    progressBar.visibility = View.GONE
                    // The context is read when the failure arrives, not when the upload starts.
                    val builder: AlertDialog.Builder = AlertDialog.Builder(fragment.context)
                    builder.setTitle("Error")
                    builder.setMessage(exception.localizedMessage)
                    builder.setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                    }
                    builder.create().show()
                }
                .addOnSuccessListener {
                    fragment.downloadingFile = false
                    progressBar.visibility = View.GONE
                }
                .addOnProgressListener { taskSnapshot ->
                    val percent = 100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount
                    progressBar.progress = percent.toInt()
                }
    }
}
