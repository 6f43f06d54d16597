package com.milenia.farmsimple.paddockActivities.spraylog

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.paddockActivities.common.ActivityDueDateFragment
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.FirebaseDatabase
import java.io.File
import pl.aprilapps.easyphotopicker.EasyImage

/**
 * Editor for one spray log. Most handlers dereference sprayLog with !!, so it must be set before
 * any of them runs.
 */
class SprayLogDetailFragment : BaseFragment(), OnMapReadyCallback {
    var sprayLog: SprayLog? = null
    private var showFromTicket = false
    /**
     * Records which permissions were last requested so the shared result callback can act on them:
     * 0 = camera only, 1 = storage only, 2 = both.
     */
    private var currentRequest = 0
    private var map: GoogleMap? = null
    private var downloadingFile = false
    private var totalSize = 0.0
    private var totalSprayed = 0.0
    private lateinit var filesAdapter: FilesRecyclerViewAdapter

    private val requestMultiplePermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        when (currentRequest) {
            // A permission missing from the result map counts as not granted, so each entry is
            // checked for null before it is unwrapped.
            0 -> if (permissions[Manifest.permission.CAMERA] != null && permissions[Manifest.permission.CAMERA]!!) EasyImage.openGallery(this, 0)
            1 -> if (permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE] != null && permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE]!!) addChangePhoto()
            2 -> {
                var cameraGranted = false
                var storageGranted = false
                if (permissions[Manifest.permission.CAMERA] != null && permissions[Manifest.permission.CAMERA]!!)
                    cameraGranted = true
                if (permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE] != null && permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE]!!)
                    storageGranted = true
                if (cameraGranted)
                    EasyImage.openGallery(this, 0)
                else {
                    // With neither permission granted, nothing opens and the state falls back to
                    // the storage-only request code.
                    if (storageGranted)
                        addChangePhoto()
                    else
                        currentRequest = 1
                }
            }
        }
    }

    companion object

    private fun operatorsClicked() {
        OperatorsDialogFragment.newInstance(operatorLog = sprayLog!!)
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun dueDateClicked() {
        ActivityDueDateFragment.newInstance(activity = sprayLog!!)
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun startedDateClicked() {
        DateAndTimeFragment(sprayLog!!.startedDate, object: DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                // Writes only when the picked date differs, so dismissing the picker without a
                // change sends no update.
                if (date != sprayLog!!.startedDate) {
                    sprayLog!!.update(hashMapOf(Pair("startedDate", date)))
                }
            }
        }).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun completedDateClicked() {
        DateAndTimeFragment(sprayLog!!.completedDate, object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                // Same no-change check as the started date.
                if (date != sprayLog!!.completedDate) {
                    sprayLog!!.update(hashMapOf(Pair("completedDate", date)))
                }
            }
        }).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun sprayEquipmentClicked() {
        var tractor: PlantingEquipment? = null
        var implement: PlantingEquipment? = null
        var equipment: Equipment? = null
        // Editors get the full spray equipment dialog with up to two entries, read as tractor then
        // implement. Everyone else gets the single-equipment picker with only the first entry.
        if (GeneralHelper.Factory.userCanEditSprayLog(showFromTicket, sprayLog!!)) {
            if (sprayLog!!.equipment.size > 0) {
                // Assumes every entry in equipment is a PlantingEquipment. Any other type throws
                // ClassCastException.
                tractor = sprayLog!!.equipment[0] as PlantingEquipment
                if (sprayLog!!.equipment.size > 1)
                    implement = sprayLog!!.equipment[1] as PlantingEquipment
            } else
                equipment = sprayLog!!.getEquipment(GeneralHelper.Factory.getEquipment())
            SprayEquipmentFragment.newInstance(sprayLog!!, tractor, implement, equipment)
                .show(requireActivity().supportFragmentManager, "dialog")
        } else {
            if (sprayLog!!.equipment.size > 0)
                tractor = sprayLog!!.equipment[0] as PlantingEquipment
            else
                equipment = sprayLog!!.getEquipment(GeneralHelper.Factory.getEquipment())
            PlantingEquipmentDialogFragment.newInstance(object: PlantingEquipmentDialogFragment.OnFragmentInteractionListener {
                override fun onPlantingEquipmentSelected(equip: PlantingEquipment) {
                    // Hour and mileage fields start as null so that unset values are written as
                    // nulls, not left out of the update.
                    val map = hashMapOf(Pair("name", equip.name), Pair("equipmentId", equip.equipmentId),
                        Pair("startHours", null), Pair("finishHours", null), Pair("startMilage", null),
                        Pair("finishMilage", null), Pair("milageUnits", equip.milageUnits.ordinal))
                    // -1.0 marks an unset reading. Only real readings replace the nulls above.
                    if (equip.startHours != -1.0)
                        map["startHours"] = equip.startHours
                    if (equip.finishHours != -1.0)
                        map["finishHours"] = equip.finishHours
                    if (equip.startMilage != -1.0)
                        map["startMilage"] = equip.startMilage
                    if (equip.finishMilage != -1.0)
                        map["finishMilage"] = equip.finishMilage
                    // Only equipment that already has an id is written. The node sits under the
                    // log's own database URL at equipment/<id>.
                    if (equip.id.isNotEmpty()) {
                        val databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(sprayLog!!.url).child("equipment/${equip.id}")
                        equip.update(map, databaseReference)
                    }
                }
            }, true, false, tractor, equipment)
                .show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    private fun loadCalculatorClicked() {
        SprayLogLoadCalculatorFragment.newInstance(sprayLog!!, totalSize, totalSprayed)
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun addFileClicked() {
        val inputContent = arrayOf<CharSequence>("Choose File", "Choose Photo")
        var selectedFileType = 0
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Add File")
        // The closure keeps the latest radio choice. With no tap it stays 0, "Choose File".
        builder.setSingleChoiceItems(inputContent, selectedFileType) { _, which -> selectedFileType = which }
        builder.setPositiveButton("OK") { dialog, _ ->
            if (selectedFileType == 0)
                SelectFileDialogFragment(newFragmentListener).show(requireActivity().supportFragmentManager, "dialog")
            else if (selectedFileType == 1) {
                // Clears any download flag left set, so a later openFile is not blocked.
                downloadingFile = false
                addChangePhoto()
            }
            dialog.dismiss()
        }
        builder.setNeutralButton("Cancel") { dialog, _ ->
            downloadingFile = false
            dialog.dismiss()
        }
        builder.create().show()
    }

    fun openFile(selectedFile: ActivityFileStorage) {
        // Downloads are cached in the app's external files directory under fileName, so an
        // existing copy opens with no network call.
        val file = File(requireContext().getExternalFilesDir(null), selectedFile.fileName)
        if (file.exists())
            showFile(file)
        else {
            // Allows one download at a time. Both the success and failure listeners clear the
            // flag.
            if (!downloadingFile) {
                downloadingFile = true
                // The row index is taken before the download starts, so all progress updates go to
                // the same row.
                val fileIndex = filesAdapter.getFileIndex(selectedFile)
                // The storage reference is rebuilt from the log id before fileRef is read.
                selectedFile.reloadFileReference(sprayLog!!.id)
                val fileRef = selectedFile.fileRef
                fileRef?.getFile(file)?.addOnSuccessListener {
                    showFile(file)
                    // -1 clears the progress indicator for that row.
                    filesAdapter.setProgress(-1, fileIndex)
                    downloadingFile = false
                }?.addOnFailureListener {
                    System.out.println(it.message)
                    filesAdapter.setProgress(-1, fileIndex)
                    downloadingFile = false
                }?.addOnProgressListener {
                    // Whole-number percent in Long arithmetic. For example, 512 of 2048 bytes
                    // gives 51200 / 2048 = 25.
                    val progress = it.bytesTransferred * 100 / it.totalByteCount
                    filesAdapter.setProgress(progress.toInt(), fileIndex)
                }
            }
        }
    }

    private fun showFile(file: File) {
        // The authority must match the FileProvider declared for this package, which is
        // packageName + ".fileprovider".
        val url = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The URI is also placed in clipData so the read and write grant flags cover it for
            // the receiving app.
            clipData = ClipData.newRawUri("", url)
            // Every attached file is opened as a PDF, whatever its extension.
            setDataAndType(url, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(),"There is no app to load the PDF", Toast.LENGTH_LONG).show()
        }
    }

    private fun addChangePhoto() {
        val cameraPermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
        val writePermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (cameraPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED)
            // Both granted: the camera or gallery chooser opens straight away.
            EasyImage.openChooserWithGallery(this, "Add Photo to Spray Log", 0)
        else if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, a snackbar is shown instead of a new prompt. Its OK action
            // opens only the gallery.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                val snackBar = Snackbar.make(this.requireView(),
                    "This app does not have permission to access the camera. Please change the permissions for this App in Settings if you wish to use the camera",
                    Snackbar.LENGTH_INDEFINITE).setAction("OK") { EasyImage.openGallery(this, 0) }
                val sbView = snackBar.view
                val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
                // Allows the long message to wrap instead of being cut off at the default line
                // limit.
                textView.maxLines = 5
                val actionTextView = sbView.findViewById<TextView>(R.id.snackbar_action)
                actionTextView.setTextColor(Color.WHITE)
                snackBar.show()
            } else {
                if (writePermission != PackageManager.PERMISSION_GRANTED) {
                    // The request code is set before launch so the callback reads the matching
                    // case.
                    currentRequest = 2
                    requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                } else {
                    currentRequest = 0
                    requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA))
                }
            }
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            val snackBar = Snackbar.make(this.requireView(),
                "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                Snackbar.LENGTH_INDEFINITE).setAction("OK") { EasyImage.openChooserWithGallery(this, "Add Photo to Spray Log", 0) }
            val sbView = snackBar.view
            val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
            textView.maxLines = 5
            val actionTextView = sbView.findViewById<TextView>(R.id.snackbar_action)
            actionTextView.setTextColor(Color.WHITE)
            snackBar.show()
        } else {
            currentRequest = 1
            requestMultiplePermissions.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }
}
