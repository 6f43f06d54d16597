package com.milenia.farmsimple.paddockActivities.maintenance

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.FileProvider
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.paddockActivities.common.ActivityAreaCoveredFragment
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.HashMap
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class MaintenanceDetailFragment : BaseFragment(), OnMapReadyCallback {

    private var map: GoogleMap? = null
    private var totalSize: Double = 0.0
    var maintenance: Maintenance? = null
    var downloadingFile: Boolean = false

    private var finishButton: Button? = null
    private var startButton: Button? = null
    private var restartButton: Button? = null

    private var focusedEditText: EditText? = null

    companion object

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        EasyImage.handleActivityResult(requestCode, resultCode, data, activity as Activity, object : DefaultCallback() {

            override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                // Only the first picked image goes into the PDF; any others are ignored.
                val bitmap = BitmapFactory.decodeFile(imageFiles[0].absolutePath)

                val pdf = PdfHelper()
                pdf.startNewPage()
                pdf.addImage(bitmap!!)

                // The name carries the current epoch time in milliseconds with no decimals, for
                // example "MaintenancePhoto-12345.pdf", so photos picked at different moments get
                // different names.
                val fileName = "MaintenancePhoto-" + GeneralHelper.doubleToString(Date().time.toDouble(), 0) + ".pdf"

                val chargeOutFile = File(requireActivity().cacheDir, fileName)
                pdf.finishPage()
                pdf.writeToFile(chargeOutFile)

                // A second copy with the same name is kept in the app's external files directory.
                val path = File(context!!.getExternalFilesDir(null), chargeOutFile.name)

                val stream = FileOutputStream(path)
                // The upload is started in the finally block, so it begins even if writing the
                // external copy throws; that exception still propagates afterwards.
                try {
                    stream.write(chargeOutFile.readBytes())
                } finally {
                    stream.close()
                    val storageReference = FirebaseStorage.getInstance().reference
                    val origin = FirebaseStorageOrigin.Maintenance.databaseString()

                    // Storage path is /<subscription id>/<origin>/<maintenance id>/, with the PDF
                    // file name added as the last segment.
                    val refChild = storageReference.child("/" + GeneralHelper.subscription.id + "/" + origin + "/" + maintenance!!.id)

                    val ref = refChild.child(chargeOutFile.name)

                    // The upload reads the cache copy through a content URI; the authority must
                    // match a FileProvider declared for this package.
                    val photoURI = FileProvider.getUriForFile(context!!, context!!.packageName + ".fileprovider", chargeOutFile)

                    // The bar runs 0 to 100 to match the percentage below and is hidden again on
                    // either success or failure.
                    val progressBar = view!!.findViewById<ProgressBar>(R.id.add_file_progress_bar).apply {
                        progress = 0
                        max = 100
                        visibility = View.VISIBLE
                    }

                    ref.putFile(photoURI)
                            .addOnFailureListener {
                                downloadingFile = false

                                progressBar.visibility = View.GONE

                                val alertDialog = AlertDialog.Builder(context)
                                alertDialog.setTitle("Error")

                                alertDialog.setMessage(it.localizedMessage)
                                alertDialog.setPositiveButton("OK") { dialogInterface: DialogInterface, _: Int ->
                                    dialogInterface.dismiss()
                                }

                                alertDialog.create().show()
                            }
                            .addOnSuccessListener {

                                progressBar.visibility = View.GONE

                                val alertDialog = AlertDialog.Builder(context)
                                alertDialog.setTitle("Success")

                                alertDialog.setMessage("Successfully added photo")
                                alertDialog.setPositiveButton("OK") { dialogInterface: DialogInterface, _: Int ->
                                    dialogInterface.dismiss()
                                }

                                alertDialog.create().show()
                            }
                            .addOnProgressListener {
                                // Percentage of bytes sent, truncated for the bar; for example,
                                // 512 of 2048 bytes gives 25.0, shown as 25.
                                val progress = 100.0 * it.bytesTransferred / it.totalByteCount

                                progressBar.progress = progress.toInt()
                            }
                }
            }

            override fun onImagePickerError(e: Exception, source: EasyImage.ImageSource, type: Int) {

            }
        })
    }

    private fun startButtonClicked() {

        maintenance?.let {
            val map = HashMap<String, Any>().apply {
                // Status is stored as the enum ordinal, so reordering PlantingStatus would change
                // what stored values mean.
                put("status", PlantingStatus.InProgress.ordinal)
                // Dates are stored as seconds since the epoch, as a Double; 1500 ms becomes 1.5.
                put("startedDate", Date().time / 1000.0)
            }

            // The current user is recorded as operator only when the record has none, so existing
            // operators are never replaced.
            if (it.operators.size == 0) {
                map["users"] = hashMapOf(GeneralHelper.user.id to GeneralHelper.user.name())
            }

            it.update(map)
        }
    }

    private fun finishButtonClicked() {

        if (maintenance != null) {
            val alertDialog = AlertDialog.Builder(context)
            alertDialog.setTitle("Finish Paddock Maintenance")

            alertDialog.setMessage("Please confirm you have finished this paddock maintenance record")

            alertDialog.setPositiveButton("OK") { dialogInterface: DialogInterface, _: Int ->
                if (totalSize == 0.0) calcPaddocksTotalSize()

                ActivityAreaCoveredFragment.newInstance (
                        onComplete = { areaCovered ->

                            if (areaCovered <= totalSize) {
                                val map = HashMap<String, Any>().apply {
                                    put("completedDate", Date().time / 1000.0)
                                    put("areaCovered", areaCovered)
                                }

                                maintenance!!.update(map).addOnSuccessListener {
                                    val alertDialog2 = AlertDialog.Builder(context)
                                    alertDialog2.setTitle("Success")

                                    alertDialog2.setMessage("Successfully completed paddock planting record")
                                    alertDialog2.setPositiveButton("OK") { dialogInterface2: DialogInterface, _: Int ->
                                        dialogInterface2.dismiss()
                                    }

                                    alertDialog2.create().show()
                                }.addOnFailureListener {
                                    val alertDialog2 = AlertDialog.Builder(context)
                                    alertDialog2.setTitle("Error")

                                    alertDialog2.setMessage("Failed to update the maintenance record")
                                    alertDialog2.setPositiveButton("OK") { dialogInterface2: DialogInterface, _: Int ->
                                        dialogInterface2.dismiss()
                                    }

                                    alertDialog2.create().show()
                                }
                            } else {
                                Toast.makeText(this.context, "Paddock Size Exceeded", Toast.LENGTH_LONG).show()
                            }
                            dialogInterface.dismiss()
                        },
                        resource = maintenance,
                        totalSize = totalSize
                ).show(requireActivity().supportFragmentManager, "dialog")
            }

            alertDialog.setNegativeButton("Cancel") { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
            }

            alertDialog.create().show()
        }
    }

    private fun restartButtonClicked() {
        if (maintenance != null) {
            val alertDialog = AlertDialog.Builder(context)
            alertDialog.setTitle("Re-Start Paddock Maintenance")

            alertDialog.setMessage("Are you sure you wish to re-start this completed paddock maintenance record?")

            alertDialog.setPositiveButton("OK") { dialogInterface: DialogInterface, _: Int ->
                val map = hashMapOf<String, Any>(
                        "status" to PlantingStatus.InProgress.ordinal,
                        "startedDate" to Date().time / 1000.0,
                        "completedDate" to 0.0
                )

                maintenance!!.update(map)

                dialogInterface.dismiss()
            }

            alertDialog.setNegativeButton("Cancel") { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
            }

            alertDialog.create().show()
        }
    }


    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String) {
        editText.setOnEditorActionListener { v, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Empty text is never saved on Done; returning false leaves the action to the
                // default IME handling.
                if (v.text.isNotEmpty()) {
                    // This compares against the value given when the listener was set up, not the
                    // latest saved value.
                    if (v.text.toString() != currentValue) {
                        maintenance!!.update(hashMapOf(key to v.text.toString()))
                    }

                    true
                } else {
                    false // not consumed
                }
            } else {
                false // not consumed
            }
        }

        editText.setOnFocusChangeListener {focusedView, hasFocus ->
            val editTextView = focusedView as EditText

            if (!hasFocus) {
                focusedEditText = null

                // On losing focus, a change is saved. The grey placeholder is shown only when the
                // text is unchanged and empty.
                if (key == "description") {

                    if (editTextView.text.toString() != maintenance!!.description) {
                        maintenance!!.update(hashMapOf(key to editTextView.text.toString()))
                    }
                    else if (editTextView.text.isEmpty()) {
                        editTextView.setText("Leave your description here")
                        editTextView.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
                else if (key == "notes") {

                    if (editTextView.text.toString() != maintenance!!.notes) {
                        maintenance!!.update(hashMapOf(key to editTextView.text.toString()))
                    }
                    else if (editTextView.text.isEmpty()) {
                        editTextView.setText(getString(R.string.notes_empty_message))
                        editTextView.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            }
            else {
                focusedEditText = editTextView
                // On gaining focus, the placeholder is cleared only when the stored value is
                // empty. Otherwise real text stays editable.
                if (key == "description") {

                    if (maintenance!!.description.isEmpty()) {
                        editTextView.setText("")
                        editTextView.setTextColor(Color.BLACK)
                    }
                }
                else if (key == "notes") {

                    if (maintenance!!.notes.isEmpty()) {
                        editTextView.setText("")
                        editTextView.setTextColor(Color.BLACK)
                    }
                }
            }
        }
    }

    /**
     * Requires maintenance and all three buttons to be set before it is called.
     */
    fun configureStatusButtons() {

        if (maintenance!!.chargedOut) {
            // maintenance is charged out, can't add/update/delete
            configStatusButtonsView(false, false, true)
        } else {
            // A record that is not completed, where the user is neither an operator nor allowed
            // paddock maintenance, returns early and leaves the start and finish enabled states
            // unchanged.
            if (!maintenance!!.isCompleted() && (
                            !maintenance!!.userIsOperator(GeneralHelper.user.id)
                                    && !GeneralHelper.user.paddockMaintenanceEnabled())) {
                configStatusButtonsView(true, false, false)
                return
            }

            if (maintenance!!.status() === PlantingStatus.Scheduled) {
                setButtonEnabledState(startButton!!, true)
                setButtonEnabledState(finishButton!!, false)
                configStatusButtonsView(true, true, false)
            } else if (maintenance!!.status() === PlantingStatus.InProgress) {
                setButtonEnabledState(startButton!!, false)
                setButtonEnabledState(finishButton!!, true)
                configStatusButtonsView(true, true, false)
            } else if (maintenance!!.isCompleted()) {
                configStatusButtonsView(false, true, false)
                // Restarting a completed record depends on the PaddocksMaintenance feature being
                // unlocked.
                if (GeneralHelper.checkIfFeatureUnlocked(Feature.PaddocksMaintenance, requireContext())) {
                    setButtonEnabledState(restartButton!!, true)
                } else {
                    setButtonEnabledState(restartButton!!, false)
                }
            }
        }
    }
}
