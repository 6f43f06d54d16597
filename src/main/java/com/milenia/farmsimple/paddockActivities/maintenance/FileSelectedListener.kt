/*
 * Uploads a picked file to Firebase Storage under the current maintenance record and shows
 * progress in the fragment's progress bar. On failure the bar is hidden and an alert shows the
 * error message; on success the bar is just hidden. Both outcomes reset the fragment's
 * downloadingFile flag.
 */
package com.milenia.farmsimple.paddockActivities.maintenance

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

class FileSelectedListener(
        private val fragment: MaintenanceDetailFragment) : SelectFileDialogFragment.OnFragmentInteractionListener {

    override fun onFileSelected(selected: File) {
        // Upload the selected file
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        // The path is subscription id, then maintenance origin, then maintenance id. The file
        // keeps its own name, so a second file with the same name targets the same object.
        val friendlyTreeRef = storageRef.child("/${GeneralHelper.subscription.id}/${FirebaseStorageOrigin.Maintenance.databaseString()}/${fragment.maintenance!!.id}")

        val theFileRef = friendlyTreeRef.child(selected.name)

        // The URI comes from the app's FileProvider (package name plus .fileprovider);
        // getUriForFile throws if the file is outside the paths that provider exposes.
        val file = FileProvider.getUriForFile(fragment.context!!, fragment.context!!.packageName + ".fileprovider", selected)

        val progressBar = fragment.view!!.findViewById<ProgressBar>(R.id.add_file_progress_bar)

        // Reset before uploading so the bar starts at zero.
        progressBar.progress = 0
        progressBar.max = 100
        progressBar.visibility = View.VISIBLE

        val uploadTask = theFileRef.putFile(file)

        uploadTask
            .addOnFailureListener {
                fragment.downloadingFile = false
                progressBar.visibility = View.GONE

                val builder = AlertDialog.Builder(fragment.context).apply {
                    setTitle("Error")
                    setMessage(it.localizedMessage)
                    setPositiveButton("OK") {
                        dialog, _ ->
                        dialog.dismiss()
                    }
                }

                builder.create().show()
            }.addOnSuccessListener {
                fragment.downloadingFile = false
                progressBar.visibility = View.GONE
            }.addOnProgressListener {
                // Percent of bytes sent, e.g. 256 of 1024 gives 25.0, shown as 25.
                val progress = (100.0 * it.bytesTransferred) / it.totalByteCount
                progressBar.progress = progress.toInt()
            }
    }
}
