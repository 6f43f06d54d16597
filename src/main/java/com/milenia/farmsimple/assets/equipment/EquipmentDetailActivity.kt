/*
 * Shows one piece of equipment and lets it be edited in place, or builds a new one when the
 * activity starts with no extras. onCreate fills the fields from the Equipment. For admins it
 * attaches listeners that push each changed field through equipment.update as soon as editing
 * ends; in add mode the record itself is created only by doneAction. Files are listed from
 * equipment.files, uploaded to Firebase Storage, downloaded into a local cache and opened as PDFs,
 * and the shared downloadingFile flag keeps one transfer at a time. onStart queries completed jobs
 * linked to the equipment for the history list, and onStop removes those listeners.
 */
package com.milenia.farmsimple.assets.equipment

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager

import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.AssetHistoryRecyclerViewAdapter
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.general.DateFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.jobs.jobs.JobDetailActivity
import com.milenia.farmsimple.models.assets.AssetHistoryObj
import com.milenia.farmsimple.models.assets.AssetHistoryType
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.models.assets.EquipmentType
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.JobStatus
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.EditTextType
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.FileStorageType
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

import java.io.File
import java.util.Date

/**
 * An activity representing a single Equipment detail screen.
 */
class EquipmentDetailActivity : BaseActivity() {
    /**
     * ARG_ITEM_ID is the extra key read in onCreate. Any extras bundle at all switches the screen
     * to edit mode, so callers adding equipment must start it with no extras.
     */
    companion object {
        /**
         * The intent extra key holding the equipment to display.
         */
        const val ARG_ITEM_ID = "item_id"
    }

    /**
     * The EditText that currently has focus, set and cleared by the focus listener in
     * setupEditTextListeners. onStop clears its focus so that a pending edit is saved before the
     * screen stops.
     */
    private var activeField: EditText? = null
    /**
     * Null when edit mode receives extras without a parcelable under ARG_ITEM_ID. Most methods
     * dereference it with !!, which relies on onCreate having filled it.
     */
    var equipment: Equipment? = null
    /**
     * True when the activity started without extras. It hides history and files, changes how
     * required fields react to being emptied, shows the done menu and makes onStart skip the job
     * queries.
     */
    private var addEquipment = false
    /**
     * Decided once in onCreate; it controls only whether the add-file link is active.
     */
    private var canAddFiles = false
    /**
     * Shared busy flag for both uploads and downloads. It is set true when a transfer starts and
     * false in that transfer's success or failure handler. While it is true, the add-file link and
     * openFile downloads do nothing.
     */
    var downloadingFile = false

    // Firebase references
    private var db = FirebaseDatabase.getInstance().reference

    // RecyclerView references
    private var filesRecyclerView: androidx.recyclerview.widget.RecyclerView? = null
    private var recyclerView: androidx.recyclerview.widget.RecyclerView? = null
    /**
     * Tapping a history row opens that job read-only; rows holding anything other than a Job
     * ignore the tap.
     */
    private val adapter = AssetHistoryRecyclerViewAdapter(object : OnListInteractionListener {
        override fun onListInteractionListener(item: AssetHistoryObj) {
            if (item.obj is Job) {
                val intent = Intent(this@EquipmentDetailActivity, JobDetailActivity::class.java)
                intent.putExtra("job", item.obj as Job)
                intent.putExtra("read_only", true)
                startActivity(intent)
            }
        }
    })
    /**
     * Tapping a file row goes to openFile, which shows a cached copy or starts a download.
     */
    var filesAdapter = FilesRecyclerViewAdapter(object : OnFilesListInteractionListener {
        override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
            openFile(selectedFile)
        }
    })
    /**
     * True while the initial job query results are still arriving. notifyDataSetChanged does
     * nothing until the value listener in onStart sets it false, so the list or the empty message
     * appears only after loading.
     */
    private var jobsInitialLoad = true

    /**
     * Callback the history adapter uses to report a tapped row.
     */
    interface OnListInteractionListener {
        fun onListInteractionListener(item: AssetHistoryObj)
    }

    /**
     * Callback the files adapter uses to report a tapped file.
     */
    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }

    /**
     * Decides the mode from the extras and fills every field from equipment. It then either wires
     * edit listeners or disables the controls, depending on admin permissions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_equipment_detail)

        // check if user has access to file functions
        if (GeneralHelper.subscriptionCheckedStatus()) {
            // When the subscription status has been checked, file access also needs the
            // PurchaseOrders feature unlocked. When it hasn't been checked, the user's own
            // permission decides alone.
            if (GeneralHelper.checkIfFeatureUnlocked(Feature.PurchaseOrders, this))
                canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
        } else {
            canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
        }

        filesRecyclerView = findViewById(R.id.files_list)
        recyclerView = findViewById(R.id.equipment_job_history_list)

        // No extras means add mode: a blank Equipment is edited, and the history section is hidden
        // because a new item has no jobs.
        if (intent.extras == null) {
            equipment = Equipment()
            addEquipment = true
            setActivityTitle("Add Equipment")
            findViewById<LinearLayout>(R.id.equipment_job_history_header).visibility = View.GONE
            findViewById<TextView>(R.id.equipment_no_history_text_view).visibility = View.GONE
            recyclerView!!.visibility = View.GONE
        } else {
            equipment = intent.extras!!.getParcelable(ARG_ITEM_ID) as Equipment?
            setActivityTitle("Equipment")
        }

        if (equipment != null) {
            val brandEditText = findViewById<EditText>(R.id.equipment_brand_edit_text)
            brandEditText.setText(equipment!!.brand)
            val nameEditText = findViewById<EditText>(R.id.equipment_name_edit_text)
            nameEditText.setText(equipment!!.name)
            val yearEditText = findViewById<EditText>(R.id.equipment_year_edit_text)
            // The year stays an empty string in add mode or when the stored year is negative,
            // which marks an unset year (empty year fields are saved as -1). The same string
            // becomes the year listener's starting value.
            var equipmentYear = ""
            if (!addEquipment) {
                if (equipment!!.year >= 0) {
                    equipmentYear = equipment!!.year.toString()
                    yearEditText.setText(equipmentYear)
                }
            }
            val serialEditText = findViewById<EditText>(R.id.equipment_serial_no_edit_text)
            serialEditText.setText(equipment!!.serial)
            val equipmentTypeTextView = findViewById<TextView>(R.id.equipment_type_text_view)
            equipmentTypeTextView.text = equipment!!.equipmentType().string()
            val typeEditText = findViewById<EditText>(R.id.equipment_type_edit_text)
            typeEditText.setText(equipment!!.type)
            val regoEditText = findViewById<EditText>(R.id.registration_edit_text)
            regoEditText.setText(equipment!!.regoNumber)
            val regoExpiryTextView = findViewById<TextView>(R.id.registration_expiry_text_view)
            regoExpiryTextView.text = equipment!!.dateString()
            val fuelableCheckBox = findViewById<CheckBox>(R.id.equipment_fuelable_check_box)
            fuelableCheckBox.isChecked = equipment!!.fuelable
            val notesEditText = findViewById<EditText>(R.id.equipment_notes_edit_text)
            // Empty notes show a grey placeholder instead. The notes focus listener swaps it out
            // while editing, and doneAction drops the empty-notes message before saving.
            if (equipment!!.notes.isEmpty()) {
                if (!GeneralHelper.user.assetsEnabled()) {
                    notesEditText.setText(getString(R.string.none))
                } else {
                    notesEditText.setText(getString(R.string.notes_empty_message))
                }
                notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
            } else
                notesEditText.setText(equipment!!.notes)
            notesEditText.backgroundTintList = ColorStateList.valueOf(0x80000000.toInt())

            // Files are shown only for saved equipment, because uploads are stored under the
            // equipment id.
            if (!addEquipment) {
                findViewById<LinearLayout>(R.id.equipment_files_view).visibility = View.VISIBLE
                // Attach the adapter to the recyclerView to populate items
                val fileRecyclerView = filesRecyclerView
                if (fileRecyclerView != null) {
                    with(fileRecyclerView) {
                        layoutManager = LinearLayoutManager(context)
                        adapter = filesAdapter
                    }
                }
                // The adapter is cleared before refilling, so it never keeps rows from an earlier
                // fill.
                filesAdapter.clearFileItems()
                if (equipment!!.files.isNotEmpty())
                    filesAdapter.setFileItems(equipment!!.files)
                filesAdapter.notifyDataSetChanged()
            } else {
                findViewById<LinearLayout>(R.id.equipment_files_view).visibility = View.GONE
            }

            // Only admins can edit, and each field gets listeners that save on Done or on loss of
            // focus. Brand and name pass a field label, which makes them required; the other
            // fields may be emptied.
            if (GeneralHelper.user.permissions().adminPermissions()) {
                setupEditTextListeners(brandEditText, EditTextType.String, "brand", equipment!!.brand, "brand")
                setupEditTextListeners(nameEditText, EditTextType.String, "name", equipment!!.name, "name")
                setupEditTextListeners(yearEditText, EditTextType.Decimal, "year", equipmentYear, null)
                setupEditTextListeners(serialEditText, EditTextType.String, "serial", equipment!!.serial, null)
                setupEditTextListeners(typeEditText, EditTextType.String, "type", equipment!!.type, null)
                setupEditTextListeners(regoEditText, EditTextType.String, "regoNumber", equipment!!.regoNumber, null)
                setupEditTextListeners(notesEditText, EditTextType.String, "notes", equipment!!.notes, null)

                equipmentTypeTextView.setOnClickListener { selectEquipmentType() }
                regoExpiryTextView.setOnClickListener { selectRegoExpiryDate() }
                // The checkbox saves immediately on each click, unlike text fields, which wait for
                // editing to end.
                fuelableCheckBox.setOnClickListener {
                    val params = hashMapOf<String, Any>("fuelable" to fuelableCheckBox.isChecked)
                    equipment!!.update(params)
                }
                // Swipe-to-delete on files is attached only for admins.
                initFilesSwipe()
            } else {
                // Non-admins see the same values, with every control disabled and dark grey.
                brandEditText.isEnabled = false
                brandEditText.setTextColor(Color.DKGRAY)
                nameEditText.isEnabled = false
                nameEditText.setTextColor(Color.DKGRAY)
                yearEditText.isEnabled = false
                yearEditText.setTextColor(Color.DKGRAY)
                serialEditText.isEnabled = false
                serialEditText.setTextColor(Color.DKGRAY)
                typeEditText.isEnabled = false
                typeEditText.setTextColor(Color.DKGRAY)
                equipmentTypeTextView.isEnabled = false
                equipmentTypeTextView.setTextColor(Color.DKGRAY)
                regoEditText.isEnabled = false
                regoEditText.setTextColor(Color.DKGRAY)
                regoExpiryTextView.isEnabled = false
                regoExpiryTextView.setTextColor(Color.DKGRAY)
                fuelableCheckBox.isEnabled = false
                notesEditText.isEnabled = false
                notesEditText.setTextColor(Color.DKGRAY)
            }

            val addFileTextView = findViewById<TextView>(R.id.addFile)
            // The add link ignores taps while downloadingFile is set, so a new upload can't start
            // during another transfer.
            if (canAddFiles) {
                addFileTextView.setTextColor(ContextCompat.getColor(applicationContext, R.color.text_link))
                addFileTextView.isEnabled = true
                addFileTextView.text = getString(R.string.add)
                addFileTextView.setOnClickListener {
                    if (!downloadingFile) addFileClicked()
                }
            } else {
                addFileTextView.setTextColor(Color.DKGRAY)
                addFileTextView.isEnabled = false
                // When files can't be added, the link doubles as a label: "no files" when the list
                // is empty, blank otherwise.
                if (equipment!!.files.isEmpty())
                    addFileTextView.text = getString(R.string.no_files)
                else
                    addFileTextView.text = ""
            }
        }

        // Attach the adapter to the recyclerView to populate items
        val historyRecyclerView = recyclerView
        // The history adapter is attached in both modes; in add mode the list is simply kept
        // hidden.
        if (historyRecyclerView != null) {
            with (historyRecyclerView) {
                layoutManager = LinearLayoutManager(context)
                adapter = this@EquipmentDetailActivity.adapter
            }
        }

        // Show the Up button in the action bar.
        setupActionBar()
    }

    /**
     * Clearing focus first fires the focus listener, which saves any edit still in the active
     * field. The Firebase listeners added in onStart are then removed, and onStart adds them again
     * on the next start.
     */
    override fun onStop() {
        super.onStop()
        activeField?.clearFocus()
        removeAllFirebaseObservers()
    }

    /**
     * A non-null fieldText makes the field required: emptying it restores currentValue with a
     * toast, except when adding equipment. currentValue is captured once here, so restores use
     * the value shown when the screen was created; comparisons use the last value written.
     */
    private fun setupEditTextListeners(editText: EditText, type: EditTextType, key: String, currentValue: String, fieldText: String?) {
        // lastValue lives per field in this closure. Each save updates it, so a second Done or
        // blur with the same text writes nothing.
        var lastValue = currentValue
        editText.setOnEditorActionListener { textView: TextView, actionId: Int, _: KeyEvent? ->
            var handled = false
            // Only the Done key is handled; other IME actions return false, so their default
            // handling runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val textView = textView as EditText
                if (textView.text.isEmpty() && fieldText != null) {
                    // restore the previous value unless adding new equipment
                    if (!addEquipment) {
                        textView.setText(currentValue)
                        Toast.makeText(applicationContext, "The equipment $fieldText must be specified", Toast.LENGTH_SHORT).show()
                    }
                } else if (textView.text.isNotEmpty()) {
                    // Nothing is written when the text matches the last value written.
                    if (textView.text.toString() != lastValue) {
                        when (type) {
                            EditTextType.String -> {
                                val params = hashMapOf<String, Any>(key to textView.text.toString())
                                equipment!!.update(params)
                            }
                            // Decimal fields are stored as Int, so the text "12" is written as 12.
                            // An empty field would be written as -1, the value onCreate treats as
                            // unset.
                            EditTextType.Decimal -> {
                                if (textView.text.isNotEmpty())
                                    equipment!!.update(hashMapOf<String, Any>(key to textView.text.toString().toInt()))
                                else
                                    equipment!!.update(hashMapOf<String, Any>(key to -1))
                            }
                            else -> {}
                        }
                        lastValue = textView.text.toString()
                    }
                    // Returning true consumes Done, so the editor's default action does not run.
                    // An emptied required field returns false instead.
                    handled = true
                }
            }
            handled
        }
        editText.setOnFocusChangeListener { view: View, hasFocus: Boolean ->
            val editText = view as EditText
            // Losing focus repeats the Done rules, except that a non-required field emptied here
            // is saved too: as an empty string, or as -1 for decimals.
            if (!hasFocus) {
                activeField = null
                if (editText.text.isEmpty() && fieldText != null) {
                    // restore the previous value unless adding new equipment
                    if (!addEquipment) {
                        editText.setText(currentValue)
                        Toast.makeText(applicationContext, "The equipment $fieldText must be specified", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (editText.text.toString() != lastValue) {
                        when (type) {
                            EditTextType.String -> {
                                val params = hashMapOf<String, Any>(key to editText.text.toString())
                                equipment!!.update(params)
                            }
                            EditTextType.Decimal -> {
                                if (editText.text.isNotEmpty())
                                    equipment!!.update(hashMapOf<String, Any>(key to editText.text.toString().toInt()))
                                else
                                    equipment!!.update(hashMapOf<String, Any>(key to -1))
                            }
                            else -> {}
                        }
                        lastValue = editText.text.toString()
                    }
                    // The notes placeholder comes back after editing when equipment.notes is still
                    // empty; the check reads the equipment, not the field text.
                    if (key == "notes") {
                        if (equipment!!.notes.isEmpty()) {
                            editText.setText(getString(R.string.notes_empty_message))
                            editText.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                }
            } else {
                // On focus, the field is recorded for onStop. The notes placeholder is cleared so
                // typing starts in an empty field with black text.
                activeField = editText
                if (key == "notes") {
                    if (equipment!!.notes.isEmpty()) {
                        editText.setText("")
                        editText.setTextColor(Color.BLACK)
                    }
                }
            }
        }
    }

    /**
     * Offers the types in a fixed display order and saves the chosen one as its enum ordinal. The
     * dialog starts on the current type, or on the first entry (General) if the current type isn't
     * in the list.
     */
    private fun selectEquipmentType() {
        val optionsArray: Array<EquipmentType> = arrayOf(EquipmentType.General, EquipmentType.Sprayer, EquipmentType.Pump, EquipmentType.Irrigator, EquipmentType.LightVehicle, EquipmentType.HeavyVehicle, EquipmentType.Trailer, EquipmentType.Tractor)
        val options = ArrayList<String>()
        var selectedOption = 0
        optionsArray.forEachIndexed { index, option ->
            if (option == equipment!!.equipmentType())
                selectedOption = index
            options.add(option.string())
        }
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setTitle("Equipment Type")
        alertBuilder.setSingleChoiceItems(options.toTypedArray(), selectedOption) { _, index -> selectedOption = index }
        alertBuilder.setPositiveButton("OK") { dialog, _ ->
            val params = hashMapOf<String, Any>("equipmentType" to optionsArray[selectedOption].ordinal)
            equipment!!.update(params)
            val equipmentTypeTextView = findViewById<TextView>(R.id.equipment_type_text_view)
            equipmentTypeTextView.text = equipment!!.equipmentType().string()
            dialog.dismiss()
        }
        alertBuilder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        alertBuilder.create().show()
    }

    /**
     * Opens DateFragment on the stored expiry, or on the current time when none is set. Times are
     * milliseconds here and seconds in DateFragment, so the value is divided by 1000 going in and
     * multiplied back on return: 5,000 ms goes in as 5.0, and a result of 5.0 is saved as 5,000.
     */
    private fun selectRegoExpiryDate() {
        val timeDouble: Double = if (equipment!!.regoExpiry.isNotEmpty())
            equipment!!.dateDouble()
        else
            Date().time.toDouble()
        val dialog = DateFragment(timeDouble / 1000, object : DateFragment.OnDateChangeListener {
            override fun onDateChange(date: Double) {
                val params = hashMapOf<String, Any>("regoExpiry" to GeneralHelper.doubleToStringDate(date * 1000))
                equipment!!.update(params)
                val regoExpiryTextView = findViewById<TextView>(R.id.registration_expiry_text_view)
                // The label is rebuilt from the date string that was just written, not read back
                // from equipment.
                regoExpiryTextView.text = GeneralHelper.stringDateToString(params["regoExpiry"] as String)
            }
        })
        dialog.show(supportFragmentManager, "dialog")
    }

    /**
     * Lets the user pick a local file and uploads it to Firebase Storage. On success it records
     * the file on the equipment and refreshes the list.
     */
    private fun addFileClicked() {
        // Select file to add dialog
        val dialog = SelectFileDialogFragment(object : SelectFileDialogFragment.OnFragmentInteractionListener {
            override fun onFileSelected(selected: File) {
                val activity = this@EquipmentDetailActivity
                activity.downloadingFile = true
                // Get a reference to store file at /<SubscriptionId>/<equipment storage origin>/<EquipmentId>/<fileName>
                val fileRef: StorageReference = FirebaseStorage.getInstance().reference.child("/${GeneralHelper.subscription.id}/${FirebaseStorageOrigin.Equipment.databaseString()}/${activity.equipment!!.id}").child(selected.name)
                // The content URI uses the packageName.fileprovider authority, the same one
                // showFile uses.
                val filePath: Uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", selected)
                val progressBar = findViewById<ProgressBar>(R.id.add_file_progress_bar)
                // The bar is reset to 0 of 100, so progress for this upload starts from empty.
                progressBar.progress = 0
                progressBar.max = 100
                progressBar.visibility = View.VISIBLE
                // Failure and success both clear downloadingFile and hide the bar, so the add link
                // works again either way.
                fileRef.putFile(filePath).addOnFailureListener { exception ->
                    activity.downloadingFile = false
                    progressBar.visibility = View.GONE
                    val alertBuilder = AlertDialog.Builder(activity)
                    alertBuilder.setTitle("Error")
                    alertBuilder.setMessage(exception.localizedMessage)
                    alertBuilder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                    alertBuilder.create().show()
                }.addOnSuccessListener { _: UploadTask.TaskSnapshot ->
                    activity.downloadingFile = false
                    progressBar.visibility = View.GONE
                    // File uploaded
                    val params = hashMapOf<String, Any>("fileName" to selected.name, "fileType" to FileStorageType.Pdf.ordinal)
                    activity.equipment!!.addFile((Date().time).toString(), params)
                    activity.filesAdapter.setFileItems(activity.equipment!!.files)
                    activity.filesAdapter.notifyDataSetChanged()
                }.addOnProgressListener { taskSnapshot: UploadTask.TaskSnapshot ->
                    val progress: Double = (100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount)
                    progressBar.progress = progress.toInt()
                }
            }
        })
        dialog.show(supportFragmentManager, "dialog")
    }

    /**
     * Downloads are cached in the app's external files folder, keyed by equipment id and file name. A cached
     * file opens at once; otherwise one download runs at a time.
     */
    fun openFile(selectedFile: ActivityFileStorage) {
        // check if the file exists
        val file = File(applicationContext.getExternalFilesDir(null), "${equipment!!.id}_${selectedFile.fileName}")
        // The cache name joins the id and file name with an underscore, e.g. id e1 and manual.pdf
        // give e1_manual.pdf. An existing file opens without any network call.
        if (file.exists())
            showFile(file)
        else {
            // A tap while any transfer runs is ignored, not queued.
            if (!downloadingFile) {
                downloadingFile = true
                // get the file's position in the list for progress updates
                val index = filesAdapter.getFileIndex(selectedFile)
                // download the file
                selectedFile.reloadFileReference(equipment!!.id)
                // The file's storage reference is rebuilt from the equipment id just before this,
                // and getFile writes straight into the cache path. The row index was captured
                // first so that progress updates reach this file's row.
                val task = selectedFile.fileRef?.getFile(file)
                task?.addOnSuccessListener {
                    // file downloaded
                    showFile(file)
                    // Passing -1 clears the row's progress display.
                    filesAdapter.setProgress(-1, index)
                    downloadingFile = false
                }?.addOnFailureListener { exception ->
                    // display error message
                    file.delete()
                    // The partly written file was deleted just before, so the next tap downloads
                    // again instead of opening a broken cached copy.
                    Toast.makeText(applicationContext, exception.localizedMessage ?: "The file could not be downloaded", Toast.LENGTH_LONG).show()
                    filesAdapter.setProgress(-1, index)
                    downloadingFile = false
                }?.addOnProgressListener { taskSnapshot ->
                    // display download progress
                    val progress: Double = (100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount)
                    // Same percentage as for uploads, e.g. 500 of 2,000 bytes shows 25 on this
                    // file's row.
                    filesAdapter.setProgress(progress.toInt(), index)
                }
            }
        }
    }

    /**
     * Opens the file in an external PDF viewer through a FileProvider content URI with read and
     * write grants. If no viewer is installed, a toast is shown instead.
     */
    private fun showFile(file: File) {
        val context = applicationContext
        val packageName = applicationContext.packageName
        val uri = FileProvider.getUriForFile(context, "$packageName.fileprovider", file)
        val pdfIntent = Intent(Intent.ACTION_VIEW)

        pdfIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Putting the URI in clipData as well lets the grant flags apply to it.
        pdfIntent.clipData = ClipData.newRawUri("", uri)
        pdfIntent.setDataAndType(uri, "application/pdf")
        pdfIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try{
            startActivity(pdfIntent)
        }catch(e: ActivityNotFoundException){
            Toast.makeText(applicationContext,"There is no app to load the PDF", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shows the Up arrow; onOptionsItemSelected handles it by finishing.
     */
    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Only add mode gets a menu, holding the done action. Returning false in edit mode shows no
     * menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return if (addEquipment) {
            menuInflater.inflate(R.menu.main_done, menu)
            true
        } else
            false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Up finishes without writing anything here; in add mode the new record is created only by
        // doneAction.
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs on every start, so history reloads each time the screen returns. The progress bar
     * shows, and the list and empty message stay hidden until loading ends.
     */
    override fun onStart() {
        super.onStart()
        if (!addEquipment) {
            findViewById<ProgressBar>(R.id.history_progress_bar).visibility = View.VISIBLE
            findViewById<TextView>(R.id.equipment_no_history_text_view).visibility = View.GONE
            findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.equipment_job_history_list).visibility = View.GONE
        } else {
            findViewById<ProgressBar>(R.id.history_progress_bar).visibility = View.GONE
            findViewById<TextView>(R.id.equipment_no_history_text_view).visibility = View.GONE
            findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.equipment_job_history_list).visibility = View.GONE
            return
        }
        // Get completed jobs that are linked to this equipment
        jobsInitialLoad = true
        // Cleared because re-adding the listeners replays every matching job, which would
        // otherwise duplicate rows.
        adapter.clearItems()
        val jobRef = db.child("subscribers/${GeneralHelper.subscription.id}/jobs")
        // One listener serves both queries. Only completed jobs become history rows; each row
        // shows the completion date and description and keeps the Job for the tap handler.
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {
                val job = Job(snapshot.key!!, snapshot)
                // check job completed
                if (job.status() == JobStatus.Completed) {
                    val item = AssetHistoryObj()
                    item.type = AssetHistoryType.Job
                    item.date = job.completedDate
                    item.description = job.description
                    item.obj = job
                    adapter.addItem(item)
                    adapter.notifyDataSetChanged()
                    findViewById<ProgressBar>(R.id.history_progress_bar).visibility = View.GONE
                }
            }
            // Changes, removals and moves after the first load aren't reflected in the list.
            override fun onChildChanged(p0: DataSnapshot, p1: String?) { }
            override fun onChildRemoved(p0: DataSnapshot) { }
            override fun onChildMoved(p0: DataSnapshot, p1: String?) { }
            override fun onCancelled(p0: DatabaseError) { }
        }
        // Jobs are linked either by categoryId equal to the equipment id or by a flag under
        // categoryLinks/<id>. startAt(true) selects children whose flag sorts at or after true.
        // Each listener is recorded with its reference so that removeAllFirebaseObservers in
        // onStop can detach it.
        jobRef.orderByChild("categoryId").equalTo(equipment!!.id).addChildEventListener(childEventListener)
        appendChildFirebaseObserver(jobRef, childEventListener)
        jobRef.orderByChild("categoryLinks/${equipment!!.id}").startAt(true).addChildEventListener(childEventListener)
        appendChildFirebaseObserver(jobRef, childEventListener)
        // A value event on a query fires after the child events for its initial data. This
        // listener therefore marks the linked-jobs query as loaded and lets notifyDataSetChanged
        // show the result.
        val valueListener = object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) { }
            override fun onDataChange(p0: DataSnapshot) {
                // observe when the queries have completed
                jobsInitialLoad = false
                notifyDataSetChanged()
            }
        }
        jobRef.orderByChild("categoryLinks/${equipment!!.id}").startAt(true).addValueEventListener(valueListener)
        appendValueFirebaseObserver(jobRef, valueListener)
    }

    /**
     * Shows the sorted history, or the empty message when no completed job matched. It does
     * nothing in add mode or while the initial load is still running.
     */
    override fun notifyDataSetChanged() {
        // check all queries have completed first
        if (!addEquipment && !jobsInitialLoad) {
            findViewById<ProgressBar>(R.id.history_progress_bar).visibility = View.GONE
            if (adapter.itemCount > 0) {
                findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.equipment_job_history_list).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.equipment_no_history_text_view).visibility = View.VISIBLE
            }
            adapter.sortItems()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Creates the equipment in add mode. Brand and name must be filled, and brand is checked
     * first, so an empty brand is reported even when name is empty too.
     */
    fun doneAction(item: MenuItem) {
        // leaving the add equipment activity
        val brandEditText = findViewById<EditText>(R.id.equipment_brand_edit_text)
        val nameEditText = findViewById<EditText>(R.id.equipment_name_edit_text)
        if (brandEditText.text.isEmpty() || nameEditText.text.isEmpty()) {
            val alertBuilder = AlertDialog.Builder(this)
            alertBuilder.setTitle("Error")
            if (brandEditText.text.isEmpty())
                alertBuilder.setMessage("The equipment brand was not specified")
            else if (nameEditText.text.isEmpty())
                alertBuilder.setMessage("The equipment name was not specified")
            alertBuilder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            alertBuilder.create().show()
            return
        } else {
            val yearEditText = findViewById<EditText>(R.id.equipment_year_edit_text)
            val serialEditText = findViewById<EditText>(R.id.equipment_serial_no_edit_text)
            val typeEditText = findViewById<EditText>(R.id.equipment_type_edit_text)
            val notesEditText = findViewById<EditText>(R.id.equipment_notes_edit_text)
            
            // An empty year is saved as null here, rather than the -1 the edit listeners write.
            val year: Int? = if (yearEditText.text.isNotEmpty())
                    yearEditText.text.toString().toInt()
                else
                    null
            // The grey placeholder text counts as empty notes.
            val notes = if (notesEditText.text.isNotEmpty() && notesEditText.text.toString() != getString(R.string.notes_empty_message))
                    notesEditText.text.toString()
                else
                    ""

            // Get new Equipment reference
            val key = db.child("subscribers/${GeneralHelper.subscription.id}/equipment").push().key

            // Only these fields are written. equipmentType and regoExpiry come from the in-memory
            // equipment, not from a view.
            val equipment = hashMapOf<String, Any?>(
                    "brand" to brandEditText.text.toString(),
                    "name" to nameEditText.text.toString(),
                    "year" to year,
                    "serial" to serialEditText.text.toString(),
                    "type" to typeEditText.text.toString(),
                    "equipmentType" to this.equipment!!.equipmentType,
                    "regoNumber" to findViewById<EditText>(R.id.registration_edit_text).text.toString(),
                    "regoExpiry" to this.equipment!!.regoExpiry,
                    "fuelable" to findViewById<CheckBox>(R.id.equipment_fuelable_check_box).isChecked,
                    "notes" to notes,
            )
            // The record is written in one updateChildren call at subscribers/<id>/equipment/<new
            // key>. The key comes from push() without a write, and finish runs without waiting for
            // the update to complete.
            val childUpdates = HashMap<String, Any>()
            childUpdates["subscribers/${GeneralHelper.subscription.id}/equipment/$key"] = equipment
            db.updateChildren(childUpdates)
            finish()
        }
    }

    private fun initFilesSwipe() {
        // ACTION_STATE_IDLE as the drag flags means no dragging; only left swipes are enabled.
        val swipeAction = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: androidx.recyclerview.widget.RecyclerView, viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, target: androidx.recyclerview.widget.RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, direction: Int) {
                // Refreshing first redraws the swiped row in place, so it comes back whether the
                // user confirms or cancels.
                filesAdapter.notifyDataSetChanged()
                // Run the swipe action
                val holder = viewHolder as FilesRecyclerViewAdapter.ViewHolder
                val mItem = holder.mItem
                if (mItem != null) {
                    if (direction == androidx.recyclerview.widget.ItemTouchHelper.LEFT) {
                        // Create file delete confirmation alert dialog
                        val activity = this@EquipmentDetailActivity
                        val alertBuilder = AlertDialog.Builder(activity, R.style.SwipeDialogTheme)
                        alertBuilder.setTitle("Delete File")
                        alertBuilder.setMessage("Are you sure you wish to delete this file (${mItem.fileName})?\n\nThis action cannot be undone")
                        alertBuilder.setNegativeButton("Cancel") { dialog, _ ->
                            dialog.dismiss()
                        }
                        // Deletes the stored file through a freshly rebuilt reference, then drops
                        // it from both the equipment's list and the adapter.
                        alertBuilder.setPositiveButton("Delete") { dialog, _ ->
                            // delete the file
                            mItem.reloadFileReference(activity.equipment!!.id)
                            mItem.fileRef!!.delete()
                            activity.equipment!!.files.remove(mItem)
                            activity.filesAdapter.removeFile(mItem)
                            activity.filesAdapter.notifyDataSetChanged()
                            dialog.dismiss()
                        }
                        alertBuilder.create().show()
                    }
                }
            }

            // Draws a delete background and icon behind a row swiped left. The row itself moves
            // only through super.onChildDraw, which runs for leftward swipes.
            override fun onChildDraw(c: Canvas, recyclerView: androidx.recyclerview.widget.RecyclerView, viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // get the current item that is being swiped
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView     // get the item view
                    // A third of the row height sets the icon's size and margin. A 90 px row gives
                    // 30, so the icon spans 60 to 30 px from the right edge and 30 to 60 px from
                    // the top.
                    val height = (itemView.bottom.toFloat() - itemView.top.toFloat()) / 3
                    val paint = Paint()

                    if (dX < 0) {   // swiping left, delete background and delete image
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, paint)
                        // set the image icon for left swipe
                        val deleteIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        c.drawBitmap(deleteIcon, null, RectF(itemView.right - 2 * height, itemView.top + height, itemView.right - height, itemView.bottom - height), paint)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }
        // Attaching to filesRecyclerView enables the swipe gesture on the file rows.
        val swipeItemHelper = ItemTouchHelper(swipeAction)
        swipeItemHelper.attachToRecyclerView(filesRecyclerView)
    }
}
