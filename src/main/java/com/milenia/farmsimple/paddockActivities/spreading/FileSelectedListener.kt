package com.milenia.farmsimple.paddockActivities.spreading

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

// Listener for returning a selected file from the "Select File" dialog.
class FileSelectedListener(private val fragment: SpreadingDetailFragment) : SelectFileDialogFragment.OnFragmentInteractionListener {

    /**
     * Called with the file picked in the dialog. The fragment must be attached with a spreading
     * loaded, or the !! dereferences throw.
     */
    override fun onFileSelected(selected: File) {
        // Upload the file to Firebase Storage.
        val firebaseStorage = FirebaseStorage.getInstance()
        val storageReference = firebaseStorage.reference
        val spreadingsFileDirectory = "/" + GeneralHelper.subscription.id + "/" + FirebaseStorageOrigin.Spreading.databaseString() + "/" + fragment.spreading!!.id
        val fileReference = storageReference.child(spreadingsFileDirectory).child(selected.name)

        // Get URI to file.
        val uri = FileProvider.getUriForFile(fragment.context!!, fragment.context!!.packageName + ".fileprovider", selected)

        // Initialize the ProgressBar on the details page.
        val progressBar = fragment.view!!
            .findViewById<ProgressBar>(R.id.add_file_progress_bar)
        // Resetting to zero hides any earlier upload's progress. A max of 100 matches the
        // percentage the progress handler computes.
        progressBar.setProgress(0)
        progressBar.max = 100
        progressBar.visibility = View.VISIBLE

        val uploadTask = fileReference.putFile(uri)

        // Register observers to listen for when the upload is done or if it fails
        uploadTask.addOnFailureListener { exception ->
            // Allow "downloading" status to be cleared in the fragment.
            fragment.downloadingFile = false

            // Hide the progress bar.
            progressBar.visibility = View.GONE

            // A null localized message leaves the dialog body empty.
            var builder: AlertDialog.Builder = AlertDialog.Builder(fragment.context)
            builder.setTitle("Error")
            builder.setMessage(exception.localizedMessage)
            builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        }.addOnSuccessListener(FileUploadSuccessHandler(fragment, progressBar)).addOnProgressListener(FileUploadProgressHandler(progressBar))
    }
}
