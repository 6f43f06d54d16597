package com.milenia.farmsimple.paddockActivities.spraylog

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
import android.widget.TextView
import androidx.core.content.FileProvider
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.SprayLogStatus
import com.milenia.farmsimple.models.assets.Chemical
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
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class SprayLogDetailFragment : BaseFragment(), OnMapReadyCallback {

    companion object {
        val preferredWaterRateCacheKey = "PreferredWaterRate"
    }

    var sprayLog: SprayLog? = null

    private var map: GoogleMap? = null
    private var startButton: Button? = null
    private var holdButton: Button? = null
    private var finishButton: Button? = null
    private var restartButton: Button? = null
    private var focusedEditText: EditText? = null
    var downloadingFile: Boolean = false

    var chemicals: ArrayList<Chemical>? = null
    var totalSize: Double = 0.toDouble()
    var uploadedFilePath: String? = null


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        EasyImage.handleActivityResult(requestCode, resultCode, data, activity, object : DefaultCallback() {

            override fun onImagePickerError(e: Exception, source: EasyImage.ImageSource, type: Int) {
            }

            // Wraps the picked photo in a PDF, keeps a copy in the external files dir and uploads it to storage
            override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {

                // Only the first picked image is used. decodeFile returns null for an unreadable
                // file, and the !! then throws.
                val bmp = BitmapFactory.decodeFile(imageFiles[0].absolutePath)
                val pdfHelper = PdfHelper()
                pdfHelper.startNewPage()
                pdfHelper.addImage(bmp!!)

                // The name comes from the current time in whole milliseconds, so two photos in the
                // same millisecond share a name and overwrite each other.
                val fileName = "SprayLogPhoto-" + GeneralHelper.Factory.doubleToString(Date().time.toDouble(), 0) + ".pdf"
                val file = File(requireActivity().cacheDir, fileName)

                pdfHelper.finishPage()
                pdfHelper.writeToFile(file)

                // A copy with the same name goes to the app's external files directory. The stream
                // is closed in finally even if the write throws.
                val fos = FileOutputStream(
                    File(
                        context!!.getExternalFilesDir(null),
                        file.name
                    )
                )
                try {
                    fos.write(file.readBytes())
                } finally {
                    fos.close()
                }

                val storage = FirebaseStorage.getInstance()
                val storageRef = storage.reference
                val subscriptionId = GeneralHelper.Factory.getSubscription().id
                val origin = FirebaseStorageOrigin.SprayLog.databaseString()
                val originId = sprayLog!!.id
                // Storage path is subscription, then origin type, then spray log id, then the file
                // name.
                val firebaseStorageRef = storageRef
                    .child("/$subscriptionId/$origin/$originId")
                    .child(file.name)

                // The authority must match the FileProvider declared for this package, or
                // getUriForFile throws.
                val contentUri = FileProvider.getUriForFile(context!!, context!!.packageName + ".fileprovider", file)

                val downloadButton = view!!.findViewById(R.id.add_file_progress_bar) as ProgressBar
                downloadButton.progress = 0
                downloadButton.max = 100
                downloadButton.visibility = View.VISIBLE

                // On failure the progress bar is hidden and the error text is shown in a dialog.
                firebaseStorageRef.putFile(contentUri).addOnFailureListener {
                    downloadingFile = false
                    downloadButton.visibility = View.GONE
                    val alert = AlertDialog.Builder(context)
                    alert.setTitle("Error")
                    alert.setMessage(it.localizedMessage?.toString())
                    alert.setPositiveButton("OK")
                    { di: DialogInterface, _: Int -> di.dismiss() }
                    alert.create().show()
                }.addOnSuccessListener {
                    downloadButton.visibility = View.GONE
                }.addOnProgressListener {
                    // Percentage in whole numbers. Multiplying by 100 before the Long division
                    // keeps the fraction, so 512 of 2048 bytes gives 25; dividing first would
                    // always give 0 until the upload ends.
                    downloadButton.progress = (100 * it.bytesTransferred / it.totalByteCount).toInt()
                }
            }
        })
    }

    /**
     * Start reuses the add-application view's click handler rather than changing status here.
     */
    private fun startButtonClicked() {
        if (sprayLog != null) {
            val addApplicationTextView: TextView = requireView().findViewById(R.id.addApplication)
            addApplicationTextView.callOnClick()
        }
    }

    /**
     * Toggles status: InProgress becomes OnHold, and every other status becomes InProgress.
     */
    private fun holdResumeButtonClicked() {
        if (sprayLog != null) {
            if (sprayLog!!.status() == SprayLogStatus.InProgress) {

                // Status is stored as the enum ordinal, so reordering SprayLogStatus changes what
                // these saved numbers mean.
                val data = hashMapOf(
                    "status" to SprayLogStatus.OnHold.ordinal
                )
                sprayLog!!.update(data)

            } else {

                val data = hashMapOf(
                    "status" to SprayLogStatus.InProgress.ordinal
                )
                sprayLog!!.update(data)
            }
        }
    }

    private fun finishButtonClicked() {
        if (sprayLog != null) {
            val alert = AlertDialog.Builder(context)
            alert.setTitle("Finish Spray Log")
            alert.setMessage("Please confirm you have finished this spray log")
            alert.setPositiveButton("OK") { dialogInterface, _ ->
                if (sprayLog!!.waterRate == -1.0) {
                    val message = "Spray equipment details not specified.\nPlease select and enter the spray equipment details"
                    GeneralHelper.Factory.displayErrorAlert(context, message)
                } else {
                    // A zero total means paddock sizes have not been summed yet. They are computed
                    // here because the usage dialog needs them.
                    if (totalSize == 0.0) {
                        calcPaddocksTotalSize()
                    }
                    // Finished status is written only when the usage dialog reports done, not when
                    // OK is tapped, so cancelling that dialog leaves the status unchanged.
                    val dialogFragment = SprayLogChemicalUsageFragment.newInstance(object: SprayLogChemicalUsageFragment.OnSprayLogChemicalUsageDoneListener {
                        override fun done(sprayLog: SprayLog) {

                            // completedDate is stored in seconds as a Double: milliseconds divided
                            // by 1000, so 1500 ms becomes 1.5.
                            val data = hashMapOf<String, Any>(
                                "status" to SprayLogStatus.Finished.ordinal,
                                "completedDate" to Date().time.toDouble()/1000
                            )
                            sprayLog.update(data)
                            dialogInterface.dismiss()
                        }
                    }, sprayLog!!, totalSize, chemicals)
                    dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
                }
            }
            alert.setNegativeButton("Cancel") { dialogInterface, _ -> dialogInterface.dismiss() }
            alert.create().show()
        }
    }

    private fun restartButtonClicked() {
        if (sprayLog != null) {
            val alert = AlertDialog.Builder(context)
            alert.setTitle("Re-Start Spray Log")
            alert.setMessage("Are you sure you wish to re-start this completed spray log?")
            // Restarting clears completedDate to 0.0 and resets startedDate to now, in seconds.
            alert.setPositiveButton("OK") { dialogInterface, _ ->
                val data = hashMapOf(
                    "status" to SprayLogStatus.InProgress.ordinal,
                    "startedDate" to (Date().time.toDouble()/1000)
                    , "completedDate" to 0.0
                )
                sprayLog!!.update(data)
                dialogInterface.dismiss()
            }
            alert.setNegativeButton("Cancel") { dialogInterface, _ -> dialogInterface.dismiss() }
            alert.create().show()
        }
    }

    private fun approveToStartButtonClicked() {
        if (sprayLog != null) {
            val alert = AlertDialog.Builder(context)
            alert.setTitle("Approve Spray Log")
            alert.setMessage("Are you sure you wish to approve this spray log?")
            alert.setPositiveButton("OK") { dialogInterface, _ ->
                val data = hashMapOf<String, Any>(
                    "approvedToStart" to true
                )
                sprayLog!!.update(data)
                dialogInterface.dismiss()
            }
            alert.setNegativeButton("Cancel") { dialogInterface, _ -> dialogInterface.dismiss() }
            alert.create().show()
        }
    }

    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String) {

        // IME Done with non-empty text consumes the action, saving only if the text differs from
        // the value passed in. Empty text returns false, so default handling proceeds.
        editText.setOnEditorActionListener { view, actionId, _ ->
            return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (view.text.isNotEmpty()) {
                    if (view.text.toString() != currentValue) {
                        val data = hashMapOf(
                            key to view.text.toString()
                        )
                        sprayLog!!.update(data)
                    }
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }

        // On focus loss a changed crop or notes value is saved. An unchanged empty value gets grey
        // placeholder text instead. On focus the placeholder is cleared when the stored value is
        // empty.
        editText.setOnFocusChangeListener { view, hasFocus ->
            val editText = view as EditText
            if (!hasFocus) {
                focusedEditText = null
                if (key == "crop") {
                    if (editText.text.toString() != sprayLog!!.crop) {
                        val data = hashMapOf(
                            key to editText.text.toString()
                        )
                        sprayLog!!.update(data)
                    } else if (editText.text.isEmpty()) {
                        editText.setText("Leave your spray log description here")
                        editText.setTextColor(Color.argb(255,128,128,128))
                    }
                } else if (key == "notes") {
                    if (editText.text.toString() != sprayLog!!.notes) {
                        val data = hashMapOf(
                            key to editText.text.toString()
                        )
                        sprayLog!!.update(data)
                    } else if (editText.text.isEmpty()) {
                        editText.setText(this.getString(R.string.notes_empty_message))
                        editText.setTextColor(Color.argb(255,128,128,128))
                    }
                }
            } else {
                focusedEditText = editText
                if (key == "crop" && sprayLog!!.crop.isEmpty()) {
                    editText.setText("")
                    editText.setTextColor(Color.BLACK)
                } else if (key == "notes" && sprayLog!!.notes.isEmpty()) {
                    editText.setText("")
                    editText.setTextColor(Color.BLACK)
                }
            }
        }
    }

    /**
     * Branch order sets precedence: charged out wins over approval, and approval wins over status.
     */
    fun configureSprayLogButtons() {
        if (sprayLog!!.chargedOut) {
            configSprayLogButtonsView(false, false, true)
        } else if (sprayLog!!.requiresApproval()) {
            // Of the two approval calls, only the first argument differs, depending on whether the
            // user may approve.
            if (GeneralHelper.Factory.user.sprayLogApprovalEnabled()) {
                configSprayLogButtonsView(true, false, showApprovalRow = true)
            } else {
                configSprayLogButtonsView(false, false, showApprovalRow = true)
            }
        } else if (sprayLog!!.isCompleted || sprayLog!!.userIsOperator(GeneralHelper.Factory.user.id) || GeneralHelper.Factory.user.sprayLogEnabled()) {
            // Raised enables only Start. InProgress enables Hold and Finish. OnHold enables only
            // Hold, labelled Resume.
            if (sprayLog!!.status() == SprayLogStatus.Raised) {

                this.setButtonEnabledState(startButton!!, true)
                this.setButtonEnabledState(holdButton!!, false)
                this.setButtonEnabledState(finishButton!!, false)

                configSprayLogButtonsView(true, true)
            } else if (sprayLog!!.status() == SprayLogStatus.InProgress) {

                holdButton!!.text = "Hold"

                this.setButtonEnabledState(startButton!!, false)
                this.setButtonEnabledState(holdButton!!, true)
                this.setButtonEnabledState(finishButton!!, true)

                configSprayLogButtonsView(true, true)
            } else if (sprayLog!!.status() ==  SprayLogStatus.OnHold) {

                holdButton!!.text = "Resume"

                this.setButtonEnabledState(startButton!!, false)
                this.setButtonEnabledState(holdButton!!, true)
                this.setButtonEnabledState(finishButton!!, false)

                configSprayLogButtonsView(true, true)
            } else if (sprayLog!!.isCompleted) {

                configSprayLogButtonsView(false, true)

                if (!GeneralHelper.Factory.checkIfFeatureUnlocked(Feature.PaddocksSpraying, this.requireContext())) {
                    this.setButtonEnabledState(restartButton!!, false)
                } else {
                    this.setButtonEnabledState(restartButton!!, true)
                }
            }
        } else {
            configSprayLogButtonsView(true, false)
        }
    }
}
