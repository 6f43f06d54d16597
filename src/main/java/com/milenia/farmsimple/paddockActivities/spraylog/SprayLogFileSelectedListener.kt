/*
 * Uploads a file picked in the file selection dialog to Firebase Storage, keeping the file's own
 * name. The file goes into a folder for the current subscription, the spray-log origin and the
 * spray log's id. The file is exposed through the app's FileProvider to get a content URI, and the
 * fragment's progress bar is reset and shown before the upload starts. Progress, success and
 * failure callbacks then drive that bar; both success and failure clear downloadingFile and hide
 * the bar, and failure also shows an error dialog.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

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

internal class SprayLogFileSelectedListener (private var fragment: SprayLogDetailFragment) : SelectFileDialogFragment.OnFragmentInteractionListener
{
    override fun onFileSelected(selected: File)
    {
        /*  Firebase Storage  */
        val storage : FirebaseStorage = FirebaseStorage.getInstance()
        val storageRef = storage.reference

        // With subscription id s1 and spray log id L9, the path is /s1/, then the SprayLog origin
        // string, then /L9.
        val fbStoragePath = "/" + GeneralHelper.subscription.id + "/" + FirebaseStorageOrigin.SprayLog.databaseString() +
                "/" + fragment.sprayLog.id
        val photosRef = storageRef.child(fbStoragePath).child(selected.name)

        // The authority must match a FileProvider declared as the package name plus .fileprovider,
        // and the file must lie in a path that provider exposes, or getUriForFile throws
        // IllegalArgumentException.
        val selectedFileUri = FileProvider.getUriForFile(fragment.context!!,
            fragment.context!!.packageName + ".fileprovider", selected)

        // Throws if the fragment no longer has a view.
        val progressBar = fragment.view!!.findViewById<ProgressBar>(R.id.add_file_progress_bar)
        progressBar.progress = 0
        progressBar.max = 100
        progressBar.visibility = View.VISIBLE
        photosRef.putFile(selectedFileUri)
            .addOnFailureListener {
                fragment.downloadingFile = false
                progressBar.visibility = View.GONE
                // If the fragment is detached when the upload fails, no dialog is shown, but the
                // flag and bar are still reset.
                val context = fragment.context ?: return@addOnFailureListener
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Error")
                    .setMessage(it.localizedMessage)
                    .setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                    }
                val alert = builder.create()
                alert.show()
            }
            .addOnSuccessListener {
                fragment.downloadingFile = false
                progressBar.visibility = View.GONE

            }.addOnProgressListener {
                // A zero total gives 0 rather than dividing by zero; otherwise 512 of 2048 bytes
                // gives 25.
                val progress = if (it.totalByteCount > 0) (it.bytesTransferred * 100) / it.totalByteCount else 0L
                progressBar.progress = progress.toInt()
            }
    }



}
