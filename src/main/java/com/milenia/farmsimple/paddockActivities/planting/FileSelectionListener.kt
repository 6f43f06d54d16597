/*
 * Uploads a file the user picked to Firebase Storage, under a path made from the subscription id,
 * the planting origin string and the planting id. It then tracks the upload with the fragment's
 * progress bar. The upload task gets three callbacks: failure hides the bar and shows an error
 * dialog, success goes to FileUploadCompleteHandler, and progress goes to
 * FileUploadProgressHandler. Both the failure and success paths clear fragment.downloadingFile.
 */
package com.milenia.farmsimple.paddockActivities.planting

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

// Actions to take when a file is selected by the user
class FileSelectionListener(
    private val fragment: PlantingDetailFragment
) : SelectFileDialogFragment.OnFragmentInteractionListener {

    override fun onFileSelected(selected: File) {

        // Upload the file to cloud storage
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        val subId = GeneralHelper.subscription.id
        val origin = FirebaseStorageOrigin.Planting.databaseString()
        val fileRef = storageRef.child("/$subId/$origin/${fragment.planting!!.id}")
        // The file's own name is the last path segment, so two files with the same name on one
        // planting target the same storage path.
        val actualFileRef = fileRef.child(selected.name)
        // The content URI comes from the app's FileProvider, whose authority is the package name
        // plus ".fileprovider". context must be non-null here.
        val uri = FileProvider.getUriForFile(fragment.context!!, fragment.context!!.packageName + ".fileprovider", selected)

        val progressBar = fragment.view!!.findViewById<ProgressBar>(R.id.add_file_progress_bar)
        // The bar is reset to 0 of 100 because the progress handler reports whole percentages.
        progressBar.progress = 0
        progressBar.max = 100
        progressBar.visibility = View.VISIBLE

        actualFileRef.putFile(uri)
            .addOnFailureListener {
                // Clears the flag and hides the bar just as success does, then shows the
                // exception's localized message.
                fragment.downloadingFile = false
                progressBar.visibility = View.GONE
                val builder = AlertDialog.Builder(fragment.context)
                builder.setTitle("Error")
                builder.setMessage(it.localizedMessage)
                builder.setPositiveButton("OK") { dialog, _ ->
                    dialog.dismiss()
                }
                builder.create().show()
            }
            .addOnSuccessListener(FileUploadCompleteHandler(fragment, progressBar))
            .addOnProgressListener(FileUploadProgressHandler(progressBar))
    }
}
