/*
 * Uploads the file picked in the select-file dialog to Firebase Storage under the subscription id,
 * the Jobs origin string and the fragment's job id. It also drives the fragment's progress bar.
 * The failure listener clears the fragment's downloadingFile flag, hides the bar and shows an
 * alert with the error. The success listener clears the flag and hides the bar. The fragment must
 * be attached and have a job, because context, view and job are forced non-null.
 */
package com.milenia.farmsimple.jobs.jobs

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

class AddFileSelectedListener(private val fragment: JobDetailFragment) :
    SelectFileDialogFragment.OnFragmentInteractionListener {
    override fun onFileSelected(selected: File) {
        val storage = FirebaseStorage.getInstance()
        val storageReference = storage.reference
        val reference =
            storageReference.child(
                "/" + GeneralHelper.subscription.id + "/" + FirebaseStorageOrigin.Jobs.databaseString() + "/" +
                        fragment.job!!.id
            )
        // The object name is the picked file's name, so two files with the same name on one job
        // map to the same storage path.
        val children = reference.child(selected.name)

        val file = FileProvider.getUriForFile(fragment.context!!, fragment.context!!.packageName + ".fileprovider", selected)
        val progressBar = fragment.view!!.findViewById<ProgressBar>(R.id.add_file_progress_bar)
        progressBar.progress = 0
        progressBar.max = 100
        progressBar.visibility = View.VISIBLE

        val uploadTask = children.putFile(file)

        // Handle unsuccessful uploads
        uploadTask.addOnFailureListener {
            fragment.downloadingFile = false
            progressBar.visibility = View.GONE

            val builder = AlertDialog.Builder(fragment.context)
            builder.setTitle("Error")
            builder.setMessage(it.localizedMessage)
            builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            val alertDialog = builder.create()
            alertDialog.show()
        }.addOnSuccessListener {
            fragment.downloadingFile = false
            progressBar.visibility = View.GONE
        }.addOnProgressListener {
            // Multiplying before dividing keeps whole-percent precision, so 512 of 2048 bytes
            // gives 25. A zero total gives 0 instead of dividing by zero.
            val progress: Long = if (it.totalByteCount > 0) it.bytesTransferred * 100 / it.totalByteCount else 0
            progressBar.progress = progress.toInt()
        }
    }
}
