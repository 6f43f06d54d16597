package com.milenia.farmsimple.paddockActivities.maintenance

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.MaintenanceCategory
import com.milenia.farmsimple.paddockActivities.common.ActivityDueDateFragment
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.snackbar.Snackbar
import pl.aprilapps.easyphotopicker.EasyImage
import java.io.File

class MaintenanceDetailFragment : BaseFragment(), OnMapReadyCallback {
    var maintenance: Maintenance? = null

    private lateinit var filesAdapter: FilesRecyclerViewAdapter
    var downloadingFile = false

    // Which permission set was last requested: 0 camera, 1 storage, 2 both
    private var currentRequest = 0
    private val requestMultiplePermissions: ActivityResultLauncher<Array<String>>

    private fun operatorsClicked() {
        // Assumes maintenance has been set before any click handler runs. Every handler
        // dereferences it with !!.
        OperatorsDialogFragment.newInstance(maintenance = maintenance!!)
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun categoryClicked() {
        val items = MaintenanceCategory.Other.getStringArray()

        // The category is stored as an index into the category string array, so the dialog's
        // choice index is saved directly.
        var selectedItem = maintenance!!.category

        val builder = android.app.AlertDialog.Builder(context)
        builder.setTitle("Maintenance Category")
        builder.setSingleChoiceItems(items, selectedItem) { _, which ->
            selectedItem = which
        }
        builder.setPositiveButton("OK") { dialog, _ ->
            if (selectedItem != maintenance!!.category) {
                maintenance!!.update(hashMapOf("category" to selectedItem))
                dialog.dismiss()
            }
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        val dialog: android.app.AlertDialog = builder.create()
        dialog.show()
    }

    private fun scheduledDateClicked() {
        ActivityDueDateFragment.newInstance(maintenance = maintenance!!)
            .show(requireActivity().supportFragmentManager, "dialog")

    }

    private fun startedDateClicked() {
        DateAndTimeFragment(
            maintenance!!.startedDate,
            object : DateAndTimeFragment.OnDateAndTimeChangeListener {
                override fun onDateAndTimeChange(date: Double) {
                    // Skips the update when the picked date equals the stored one.
                    if (date != maintenance!!.startedDate) {
                        maintenance!!.update(hashMapOf("startedDate" to date))
                    }
                }
            }
        )
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun completedDateClicked() {
        DateAndTimeFragment(
            maintenance!!.completedDate,
            object : DateAndTimeFragment.OnDateAndTimeChangeListener {
                override fun onDateAndTimeChange(date: Double) {
                    // Skips the update when the picked date equals the stored one.
                    if (date != maintenance!!.completedDate) {
                        maintenance!!.update(hashMapOf("completedDate" to date))
                    }
                }
            }
        )
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun addFileClicked() {
        val items = arrayOf("Choose File", "Choose Photo")
        var selectedItem = 0

        val builder = android.app.AlertDialog.Builder(context)
        builder.setTitle("Add File")
        builder.setSingleChoiceItems(items, selectedItem) { _, which ->
            selectedItem = which
        }
        builder.setPositiveButton("OK") { dialog, _ ->
            if (selectedItem == 0) {
                // For a picked file, this listener wraps the fragment to receive the selection.
                SelectFileDialogFragment(NewFragmentListener(this))
                    .show(requireActivity().supportFragmentManager, "dialog")
            } else if (selectedItem == 1) {
                // Clears the download guard so openFile can start a new download.
                downloadingFile = false
                addChangePhoto()
            }
            dialog.dismiss()

        }
        builder.setNeutralButton("Cancel") { dialog, _ ->
            downloadingFile = false
            dialog.dismiss()
        }
        val dialog: android.app.AlertDialog = builder.create()
        dialog.show()
    }

    fun openFile(selectedFile: ActivityFileStorage) {
        // Downloads are cached in the app's external files directory under their stored name, so a
        // second open skips the network.
        val localFile = File(requireContext().getExternalFilesDir(null), selectedFile.fileName)

        if (localFile.exists()) {
            // File exists so open it
            showFile(localFile)
        } else if (!downloadingFile) {
            // Only one download runs at a time; taps on other uncached files are ignored until the
            // success or failure listener clears this flag.
            downloadingFile = true
            // Captured before the async download so progress and reset calls reach this file's row
            // even if the user taps elsewhere.
            val fileIndex = filesAdapter.getFileIndex(selectedFile)

            // Refreshes the storage reference for this maintenance record before downloading; a
            // missing reference skips the download and leaves downloadingFile set.
            selectedFile.reloadFileReference(maintenance!!.id)
            selectedFile.fileRef?.getFile(localFile)?.addOnSuccessListener {
                showFile(localFile)
                // -1 clears the progress display for this row.
                filesAdapter.setProgress(-1, fileIndex)
                downloadingFile = false
            }?.addOnFailureListener {
                // Handle any errors
                println(it.message)
                filesAdapter.setProgress(-1, fileIndex)
                downloadingFile = false
            }?.addOnProgressListener {
                // Percentage of the file received; multiplies before dividing so integer division
                // keeps precision, e.g. 512 of 2048 bytes gives 51200 / 2048 = 25.
                val progress = (it.bytesTransferred * 100 / it.totalByteCount).toInt()
                filesAdapter.setProgress(progress, fileIndex)
            }
        }
    }

    private fun showFile(localFile: File) {
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            requireContext(),
            requireActivity().applicationContext.packageName + ".fileprovider", localFile
        )

        val intent = Intent(Intent.ACTION_VIEW).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Setting clipData lets the grant flags below apply to the URI for the receiving app.
            clipData = ClipData.newRawUri("", uri)
            // Every file is handed over as a PDF, whatever its actual contents.
            setDataAndType(uri, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                requireContext(),
                "There is no app to load the PDF",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun addChangePhoto() {
        val cameraPermission = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CAMERA
        )

        val storagePermission = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // With both permissions granted, the chooser opens directly with no request.
        if (cameraPermission == PackageManager.PERMISSION_GRANTED && storagePermission == PackageManager.PERMISSION_GRANTED) {
            EasyImage.openChooserWithGallery(
                this,
                "Add Photo to Paddock Maintenance",
                0
            )
        } else {
            // Camera denied. If a rationale is due, only a gallery pick is offered. Otherwise the
            // missing permissions are requested, with currentRequest recording which set.
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    val snackbar: Snackbar = Snackbar.make(
                        requireView(),
                        "This app does not have permission to access the camera. Please change the permissions for this App in Settings if you wish to use the camera",
                        Snackbar.LENGTH_INDEFINITE
                    ).setAction("OK") {
                        // Gallery only, since the camera cannot be used.
                        EasyImage.openGallery(this, 0)
                    }

                    val layout = snackbar.view
                    val textView =
                        layout.findViewById(com.google.android.material.R.id.snackbar_text) as TextView
                    // Allows the long message to show in full.
                    textView.maxLines = 5

                    (layout.findViewById(com.google.android.material.R.id.snackbar_action) as TextView)
                        .setTextColor(Color.WHITE)

                    snackbar.show()
                } else {
                    if (storagePermission != PackageManager.PERMISSION_GRANTED) {

                        currentRequest = 2
                        requestMultiplePermissions.launch(
                            arrayOf(
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        )
                    } else {
                        currentRequest = 0
                        requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA))
                    }
                }
            } else {

                // Camera granted but storage denied. If a rationale is due, the full chooser is
                // still offered. Otherwise only storage is requested.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    val snackbar: Snackbar = Snackbar.make(
                        requireView(),
                        "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                        Snackbar.LENGTH_INDEFINITE
                    ).setAction("OK") {
                        EasyImage.openChooserWithGallery(
                            this,
                            "Add Photo to Paddock Maintenance",
                            0
                        )
                    }

                    val layout = snackbar.view
                    val textView =
                        layout.findViewById(com.google.android.material.R.id.snackbar_text) as TextView
                    textView.maxLines = 5

                    (layout.findViewById(com.google.android.material.R.id.snackbar_action) as TextView)
                        .setTextColor(Color.WHITE)
                    snackbar.show()

                } else {
                    currentRequest = 1
                    requestMultiplePermissions.launch(
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    )
                }

            }
        }
    }

}
