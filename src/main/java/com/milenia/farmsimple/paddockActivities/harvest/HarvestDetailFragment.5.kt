package com.milenia.farmsimple.paddockActivities.harvest

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.paddockActivities.common.ActivityAreaCoveredFragment
import com.milenia.farmsimple.paddockActivities.common.ActivityDueDateFragment
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.snackbar.BaseTransientBottomBar.LENGTH_INDEFINITE
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.storage.FirebaseStorage

import java.io.File
import java.io.FileOutputStream
import java.util.Date

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class HarvestDetailFragment : BaseFragment(), OnMapReadyCallback {

    companion object

    var harvest: Harvest? = null
    private lateinit var map: GoogleMap
    private lateinit var requestMultiplePermissions: ActivityResultLauncher<Array<String>>
    private var totalSize: Double = 0.0

    private lateinit var filesAdapter: FilesRecyclerViewAdapter
    var downloadingFile = false
    private var currentRequest = 0

    private fun operatorsClicked() {
        // harvest!! throws if no harvest is set, so these handlers rely on harvest being assigned
        // before the UI is used.
        harvest!!.let {
            val dialogFragment = OperatorsDialogFragment.newInstance(owner = it)
            dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    private fun scheduledDateClicked() {
        harvest!!.let {
            val dialogFragment = ActivityDueDateFragment.newInstance(owner = it)
            dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    private fun startedDateClicked() {
        harvest!!.let {
            val dateFragment = DateAndTimeFragment(
                it.startedDate,
                object : DateAndTimeFragment.OnDateAndTimeChangeListener {
                    override fun onDateAndTimeChange(date: Double) {
                        // A write happens only when the picked date differs from the stored one.
                        if (date != harvest!!.startedDate) {
                            val updates = hashMapOf("startedDate" to date as Any)
                            harvest!!.update(updates)
                        }
                    }
                }
            )
            dateFragment.show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    private fun completedDateClicked() {
        harvest!!.let {
            val dateFragment = DateAndTimeFragment(
                it.completedDate,
                object : DateAndTimeFragment.OnDateAndTimeChangeListener {
                    override fun onDateAndTimeChange(date: Double) {
                        if (date != harvest!!.completedDate) {
                            val updates = hashMapOf("completedDate" to date as Any)
                            harvest!!.update(updates)
                        }
                    }
                }
            )
            dateFragment.show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    private fun addFileClicked() {
        val addFileOptions = arrayOf<CharSequence>("Choose File", "Choose Photo")

        // selected starts at 0, so pressing OK without choosing picks "Choose File".
        var selected = 0
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Add File")
        builder.setSingleChoiceItems(addFileOptions, selected) { _, which ->
            selected = which
        }

        builder.setPositiveButton("OK") { dialog, _ ->
            when (selected) {
                0 -> {
                    val fileFragment = SelectFileDialogFragment(NewFragmentListener(this))
                    fileFragment.show(requireActivity().supportFragmentManager, "dialog")
                }
                1 -> {
                    downloadingFile = false
                    addChangePhoto()
                }
            }
            dialog.dismiss()
        }

        builder.setNeutralButton("Cancel") { dialog, _ ->
            downloadingFile = false
            dialog.dismiss()
        }

        val alert = builder.create()
        alert.show()
    }

    fun openFile(selectedFile: ActivityFileStorage) {
        // Files are cached in the app's external files directory under their own name. If a copy
        // already exists there, it opens without contacting storage.
        val file = File(requireContext().getExternalFilesDir(null), selectedFile.fileName)
        if (file.exists()) {
            showFile(file)
        } else if (!downloadingFile) {
            // The flag is set before the download starts, so taps while a download runs are
            // ignored. Both the success and the failure listener clear it again.
            downloadingFile = true
            val index = filesAdapter.getFileIndex(selectedFile)
            // The reference is rebuilt from the harvest id before use. fileRef may still be null
            // afterwards, in which case nothing is downloaded and the flag stays set.
            selectedFile.reloadFileReference(harvest!!.id)
            val downloadTask = selectedFile.fileRef?.getFile(file)
            downloadTask?.addOnSuccessListener {
                showFile(file)
                // -1 is passed once the transfer has ended either way, on success and on failure
                // alike.
                filesAdapter.setProgress(-1, index)
                downloadingFile = false
            }?.addOnFailureListener {
                println(it.message)
                filesAdapter.setProgress(-1, index)
                downloadingFile = false
            }?.addOnProgressListener {
                // Multiplying before dividing keeps the Long division from truncating to zero. For
                // example, 512 of 2048 bytes gives 51200 / 2048 = 25 percent.
                val progress = it.bytesTransferred * 100 / it.totalByteCount
                filesAdapter.setProgress(progress.toInt(), index)
            }
        }
    }

    private fun showFile(file: File) {
        val uri = FileProvider.getUriForFile(
            requireContext(),
            requireActivity().applicationContext.packageName + ".fileprovider",
            file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Setting clipData as well as data lets the read and write grant flags reach the viewer
        // app.
        intent.clipData = ClipData.newRawUri("", uri)
        // Photos are turned into PDFs before upload, so every attached file is opened as a PDF.
        intent.setDataAndType(uri, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)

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
        val permission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
        val permission2 = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Only when both camera and storage are granted does the chooser offer the camera
        // alongside the gallery.
        if (permission == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED) {
            EasyImage.openChooserWithGallery(this, "Add Photo to Harvest", 0)
        } else if (permission != PackageManager.PERMISSION_GRANTED) {
            // A rationale of true means the camera was refused before. The snackbar then explains
            // this and falls back to the gallery alone.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                // show snackbar if not granted
                val snack = Snackbar.make(requireView(),
                    "This app does not have permission to access the camera. Please change the permissions for this App in Settings if you wish to use the camera",
                    LENGTH_INDEFINITE).setAction("OK") {
                    // Load the gallery instead, since the camera can't be used
                    EasyImage.openGallery(this, 0)
                }
                // Allowing up to five lines keeps the long permission message readable.
                snack.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
                snack.view.findViewById<TextView>(R.id.snackbar_action).setTextColor(Color.WHITE)
                snack.show()
            } else if (permission2 != PackageManager.PERMISSION_GRANTED) {
                // Set the source of the request
                currentRequest = 2
                // currentRequest records which set was asked for: 0 camera only, 1 storage only, 2
                // both.
                requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            } else {
                //Set the source of this request is the camera permission
                currentRequest = 0
                requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA))
            }
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // show snackbar if not granted
            val snack = Snackbar.make(requireView(),
                "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                LENGTH_INDEFINITE).setAction("OK") {
                // Open the easy image chooser with the camera option
                EasyImage.openChooserWithGallery(this, "Add Photo to Harvest", 0)
            }
            snack.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
            snack.view.findViewById<TextView>(R.id.snackbar_action).setTextColor(Color.WHITE)
            snack.show()
        } else {
            //Set the source of this request is the storage permission
            currentRequest = 1
            requestMultiplePermissions.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EasyImage.handleActivityResult(
            requestCode,
            resultCode,
            data,
            activity,
            object : DefaultCallback() {
                override fun onImagePickerError(
                    e: Exception,
                    source: EasyImage.ImageSource,
                    type: Int
                ) {
                }

                /**
                 * Called when activity returns images
                 *
                 * @param imageFiles - List of selected image files
                 * @param source     - source of image(s)
                 * @param type       - returning for multiple images flag
                 */
                override fun onImagesPicked(
                    imageFiles: List<File>,
                    source: EasyImage.ImageSource,
                    type: Int
                ) {
                    // Only the first picked image is used; any others are ignored.
                    val bmp = BitmapFactory.decodeFile(imageFiles[0].absolutePath)
                    val pdfHelper = PdfHelper()
                    pdfHelper.startNewPage()
                    pdfHelper.addImage(bmp)
                    // The name embeds the current time in milliseconds with no decimals, giving
                    // HarvestPhoto-<millis>.pdf. Photos added at different milliseconds get
                    // distinct names.
                    val fileName = "HarvestPhoto-" + GeneralHelper.doubleToString(Date().time, 0) + ".pdf"
                    val file = File(requireActivity().cacheDir, fileName)
                    // The page must be finished before the document is written, or the image would
                    // not be part of the written file.
                    pdfHelper.finishPage()
                    pdfHelper.writeToFile(file)

                    // The PDF is copied to the same directory and name that openFile checks. This
                    // lets the uploaded photo open later without a download.
                    val newFile = File(context!!.getExternalFilesDir(null), file.name)
                    val outputStream = FileOutputStream(newFile)
                    outputStream.use { out ->
                        out.write(file.readBytes())
                    }
                    val firebaseStorage = FirebaseStorage.getInstance()
                    val storageRef = firebaseStorage.reference
                    val fileRef = storageRef.child("/${GeneralHelper.subscription.id}/${FirebaseStorageOrigin.Harvest.databaseString()}/${harvest!!.id}").child(file.name)
                    // The upload reads the cache copy. The authority must match the one built in
                    // showFile, package name plus ".fileprovider".
                    val fileUri = FileProvider.getUriForFile(context!!, "${context!!.packageName}.fileprovider", file)

                    val loadingProgressBar = view!!.findViewById<ProgressBar>(R.id.add_file_progress_bar)
                    loadingProgressBar.progress = 0
                    loadingProgressBar.max = 100
                    loadingProgressBar.visibility = View.VISIBLE
                    fileRef.putFile(fileUri)
                        .addOnFailureListener {
                        downloadingFile = false
                        loadingProgressBar.visibility = View.GONE
                        val builder = AlertDialog.Builder(context)
                        builder.setTitle("Error")
                        builder.setMessage(it.localizedMessage?.toString())
                        builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }

                        val alert = builder.create()
                        alert.show()
                    }
                    .addOnSuccessListener(UploadSuccessHandler(this@HarvestDetailFragment, loadingProgressBar))
                    .addOnProgressListener(UploadProgressHandler(loadingProgressBar))
                }
            })
    }

    private fun startButtonClicked() {
        harvest?.let {
            val updates = hashMapOf<String, Any>(
                "status" to PlantingStatus.InProgress.ordinal,
                "startedDate" to (Date().time.toDouble()/1000)
            )
            // A harvest started with no operators gets the current user as its single entry under
            // "users".
            if (it.operators.size == 0) {
                updates["users"] = hashMapOf(GeneralHelper.user.id to GeneralHelper.user.name())
            }
            harvest!!.update(updates as HashMap<String, Any>)
        }
    }

    private fun finishButtonClicked() {
        if (harvest != null) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Finish Harvest")
            builder.setMessage("Please confirm you have finished this harvest record")
            builder.setPositiveButton("OK") { widget: DialogInterface, _: Int ->
                if (totalSize == 0.0)
                    calcPaddocksTotalSize()

                // The confirmation dialog is passed to FinishListener, leaving its dismissal to
                // that listener rather than this handler.
                val dlgFrag = ActivityAreaCoveredFragment.newInstance(FinishListener(this, widget), harvest, null, totalSize)
                dlgFrag.show(requireActivity().supportFragmentManager, "dialog")
            }
            builder.setNegativeButton("Cancel") { widget, _ ->
                widget.dismiss()
            }
            builder.create().show()
        }
    }

    private fun restartButtonClicked() {
        if (harvest != null) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Re-Start Harvest")
            builder.setMessage("Are you sure you wish to re-start this completed harvest record?")
            builder.setPositiveButton("OK") { widget: DialogInterface, _: Int ->
                val updates = hashMapOf<String, Any>("status" to PlantingStatus.InProgress.ordinal,
                    "startedDate" to (Date().time.toDouble()/1000),
                    "completedDate" to 0.0
                )
                harvest!!.update(updates)
                widget.dismiss()
            }
            builder.setNegativeButton("Cancel") { widget, _ ->
                widget.dismiss()
            }
            builder.create().show()
        }
    }
}
