/*
 * Shows one water licence, edits it, or creates a new one. It also lists the licence's attached
 * files and lets the user upload, open and delete them. onCreate decides the mode: with no licence
 * in the intent extras it builds an empty WaterLicence and sets addLicence. In that mode the
 * fields are collected by doneAction and written to the database as a new child. For an existing
 * licence, each editable field writes its own key through licence.update when editing finishes.
 * The files list and storage calls use the licence id. The downloadingFile flag is shared by
 * upload and download so that only one transfer runs at a time.
 */
package com.milenia.farmsimple.assets.other

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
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
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.assets.WaterLicence
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.EditTextType
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.FileStorageType
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage

import java.io.File
import java.util.Date

class WaterLicenceDetailActivity : BaseActivity() {

    /**
     * Intent extra key under which a WaterLicence parcelable is passed in; its absence switches
     * the screen into add mode.
     */
    companion object {
        const val ARG_WATER_LICENCE_ID = "water_licence_id"
    }

    /**
     * Stays non-null after onCreate, either the passed licence or a fresh WaterLicence, so the
     * rest of the class dereferences it with !!.
     */
    var licence: WaterLicence? = null
    /**
     * Set only in onCreate when no licence was passed. It selects between writing each field at
     * once and collecting all fields in doneAction.
     */
    private var addLicence = false

    /**
     * Starts false and is set in onCreate from the user and subscription checks; it gates the Add
     * Files button.
     */
    private var canAddFiles = false
    /**
     * Root database reference; doneAction pushes new licences under subscribers/<subscription
     * id>/waterLicences from here.
     */
    private val db = FirebaseDatabase.getInstance().reference

    private var filesRecyclerView: RecyclerView? = null
    /**
     * Tapping a row in the files list routes the chosen file to openFile.
     */
    internal var filesAdapter: FilesRecyclerViewAdapter = FilesRecyclerViewAdapter(object : OnFilesListInteractionListener {
        override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
            openFile(selectedFile)
        }
    })
    /**
     * True while an upload or download is in progress. addFile clicks and openFile check it so a
     * second transfer cannot start.
     */
    internal var downloadingFile = false

    /**
     * The EditText that currently has focus. onStop clears its focus so the focus listener commits
     * a pending edit.
     */
    private var activeField: EditText? = null

    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_water_licence_detail)

        // When the subscription status has been checked, the file permission applies only if the
        // feature check passes. Otherwise it is taken from the user alone.
        if (GeneralHelper.subscriptionCheckedStatus()) {
            if (GeneralHelper.checkIfFeatureUnlocked(Feature.PurchaseOrders, this)) {
                canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
            }
        } else {
            canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
        }

        // Get the water licence details, if they exist
        if (intent.extras != null)
            // Reads the licence passed by the caller under ARG_WATER_LICENCE_ID; a missing extra
            // leaves licence null.
            licence = intent.extras!!.getParcelable(WaterLicenceDetailActivity.ARG_WATER_LICENCE_ID)

        // If there are no water licence details, then we are adding a new water licence
        if (licence == null) {
            licence = WaterLicence()
            addLicence = true

            setActivityTitle("Add Water Licence")
        } else {
            setActivityTitle("Water Licence")
        }

        // The files list exists only for a saved licence, since storage paths and file records
        // need its id.
        if (!addLicence) {
            filesRecyclerView = findViewById<RecyclerView>(R.id.files_list)
            filesRecyclerView?.let {
                it.layoutManager = LinearLayoutManager(this)
                it.adapter = filesAdapter
            }

            // Empties the adapter before it is filled from licence.files below.
            filesAdapter.clearFileItems()
        }

        val name = findViewById<EditText>(R.id.name_edit_text)
        name.setText(licence!!.name)

        val licenceNo = findViewById<EditText>(R.id.licence_no_edit_text)
        licenceNo.setText(licence!!.licenceNumber)

        val catchment = findViewById<EditText>(R.id.catchment_edit_text)
        catchment.setText(licence!!.catchment)

        val licenceClass = findViewById<EditText>(R.id.licence_class_edit_text)
        licenceClass.setText(licence!!.licenceClass)

        val entitlement = findViewById<EditText>(R.id.entitlement_edit_text)
        // An entitlement of 0 or less shows as an empty field instead of a zero.
        if (licence!!.entitlement > 0) {
            entitlement.setText(GeneralHelper.doubleToString(licence!!.entitlement))
        } else {
            entitlement.setText("")
        }

        val units = findViewById<TextView>(R.id.entitlement_units_text_view)
        units.text = licence!!.units().string()

        val notes = findViewById<EditText>(R.id.notes_edit_text)
        // An empty note shows a grey placeholder; its text depends on whether the user has the
        // plain User permission. The focus listener swaps this placeholder out and back for
        // editors.
        if (licence!!.notes.length == 0) {

            if (GeneralHelper.user.permissions() == FsUserPermissions.User) {
                notes.setText(getString(R.string.none))
            } else {
                notes.setText(getString(R.string.notes_empty_message))
            }

            notes.setTextColor(Color.argb(255, 128, 128, 128))

        } else {
            notes.setText(licence!!.notes)
        }

        if (!addLicence)
            findViewById<LinearLayout>(R.id.water_licence_files_view).visibility = View.VISIBLE
        else
            findViewById<LinearLayout>(R.id.water_licence_files_view).visibility = View.GONE

        // Add the files for the water licence (if there are any)
        if (licence!!.files.isNotEmpty()) {
            // Only called when the licence has files; the notify below redraws the list either
            // way.
            filesAdapter.setFileItems(licence!!.files)
        }
        filesAdapter.notifyDataSetChanged()

        // Initialise the ability to edit the water licence details
        if (GeneralHelper.user.permissions() == FsUserPermissions.Owner
                || GeneralHelper.user.permissions() == FsUserPermissions.Admin) {

            // A non-null descriptor marks the field as required, so name and licence number cannot
            // be cleared. Restoring and change detection use the last saved value, which starts as
            // the value held when the screen opened.
            setupEditTextListeners(name, EditTextType.String, "name", licence!!.name, "name")

            setupEditTextListeners(licenceNo, EditTextType.String, "licenceNumber", licence!!.licenceNumber, "licenceNumber")

            setupEditTextListeners(catchment, EditTextType.String, "catchment", licence!!.catchment, null)

            setupEditTextListeners(licenceClass, EditTextType.String, "licenceClass", licence!!.licenceClass, null)

            // The starting saved value is the raw Double text. For an entitlement of 0 that is
            // "0.0" while the field shows "", so leaving the empty field counts as a change and
            // stores 0.
            setupEditTextListeners(entitlement, EditTextType.Decimal, "entitlement", licence!!.entitlement.toString(), null)

            setupEditTextListeners(notes, EditTextType.String, "notes", licence!!.notes, null)

            units.setOnClickListener {
                selectWaterUnits()
            }

            // Swipe-to-delete on files is attached only for editors.
            initFilesSwipe()

        } else {
            name.isEnabled = false
            name.setTextColor(Color.DKGRAY)

            licenceNo.isEnabled = false
            licenceNo.setTextColor(Color.DKGRAY)

            catchment.isEnabled = false
            catchment.setTextColor(Color.DKGRAY)

            licenceClass.isEnabled = false
            licenceClass.setTextColor(Color.DKGRAY)

            entitlement.isEnabled = false
            entitlement.setTextColor(Color.DKGRAY)

            units.isEnabled = false
            units.setTextColor(Color.DKGRAY)

            notes.isEnabled = false
            notes.setTextColor(Color.DKGRAY)
        }

        // Enable and display the "Add Files" button
        val addFile = findViewById<TextView>(R.id.addFile)
        // When allowed, the button starts an upload unless a transfer is already running. When not
        // allowed, it is disabled and shows "no files" only if the licence has none.
        if (canAddFiles) {
            addFile.setTextColor(ContextCompat.getColor(applicationContext, R.color.text_link))
            addFile.isEnabled = true
            addFile.text = getString(R.string.add)
            addFile.setOnClickListener {
                if (!downloadingFile)
                    addFileClicked()
            }
        } else {
            addFile.setTextColor(Color.DKGRAY)
            addFile.isEnabled = false
            if (licence!!.files.isEmpty()) {
                addFile.text = getString(R.string.no_files)
            } else {
                addFile.text = ""
            }
        }

        // Shows the up arrow, which onOptionsItemSelected handles by finishing.
        setupActionBar()
    }

    override fun onStop() {
        super.onStop()
        // Clearing focus fires the field's focus-change listener, so text typed but not confirmed
        // is written before the activity stops.
        if (activeField != null)
            activeField!!.clearFocus()

        removeAllFirebaseObservers()
    }

    /**
     * Wires two listeners that share one savedValue captured per field: the IME Done action and
     * focus loss. Both compare the text with savedValue and, for an existing or new licence alike,
     * send a one-key map to licence.update. A non-null descriptor makes the field required: an
     * empty required field is restored to savedValue with a toast when editing, and left as is in
     * add mode. Decimal fields store the parsed value only if it is above zero.
     */
    private fun setupEditTextListeners(editText: EditText, type: EditTextType, key: String, currentValue: String, descriptor: String?) {
        var savedValue = currentValue
        editText?.setOnEditorActionListener { view, actionId, keyEvent ->
            var result = false
            // Only the Done action is handled; any other action returns false so the system treats
            // it as usual.
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                // An empty field is handled before the comparison with savedValue, so an optional
                // field can be cleared even when it was already empty.
                if ((view as EditText).text.length == 0) {
                    if (descriptor != null) {
                        if (!addLicence) {
                            view.setText(savedValue)
                            Toast.makeText(applicationContext, "The water licence " + descriptor + " must be specified", Toast.LENGTH_SHORT).show()
                        }
                        // Returning false leaves the Done action unconsumed, so the keyboard is
                        // not dismissed and the required field stays as restored. No write happens
                        // in this case.
                        return@setOnEditorActionListener false
                    }
                    // Clearing an optional field stores "" for text and 0 for decimals; savedValue
                    // is not changed here.
                    when (type) {
                        EditTextType.String -> {
                            licence!!.update(hashMapOf<String, Any>(
                                    key to ""
                            ))
                        }
                        EditTextType.Decimal -> {
                            licence!!.update(hashMapOf<String, Any>(
                                    key to 0
                            ))
                        }
                        else -> { }
                    }
                } else if (view.text.length > 0) {
                    // Text equal to the last written value causes no write.
                    if (view.text.toString() != savedValue) {
                        when (type) {
                            EditTextType.String -> {
                                licence!!.update(hashMapOf<String, Any>(
                                        key to view.text.toString()
                                ))
                            }
                            EditTextType.Decimal -> {
                                val value = view.text.toString().toDoubleOrNull()
                                // For example, "-5" parses to -5.0, which fails the check. It
                                // stores 0 and clears the field, and savedValue then becomes ""
                                // because editText is the same view.
                                if (value != null && value > 0) {
                                    licence!!.update(hashMapOf<String, Any>(
                                            key to value
                                    ))
                                } else {
                                    licence!!.update(hashMapOf<String, Any>(
                                            key to 0
                                    ))
                                    editText.setText("")
                                }
                            }
                            else -> { }
                        }
                        // Records what was just written, so a later focus loss with the same text
                        // does not write it again.
                        savedValue = view.text.toString()
                    }
                }
                // Consumes the Done action for every case except the required-and-empty one above.
                result = true
            }

            result
        }

        editText?.setOnFocusChangeListener { view, hasFocus ->
            view as EditText
            if (!hasFocus) {
                // Losing focus ends this field's time as activeField before any pending value is
                // committed.
                activeField = null

                // An empty optional field differs from savedValue and falls through to the write
                // below. A String stores "", and a Decimal fails to parse and stores 0.
                if (view.text.length == 0 && descriptor != null) {
                    if (!addLicence) {
                        view.setText(savedValue)
                        Toast.makeText(applicationContext, "The water licence " + descriptor + " must be specified", Toast.LENGTH_SHORT).show()
                    }
                } else if (view.text.toString() != savedValue) {
                    when (type) {
                        EditTextType.String -> {
                            licence!!.update(hashMapOf<String, Any>(
                                    key to view.text.toString()
                            ))
                        }
                        EditTextType.Decimal -> {
                            val value = view.text.toString().toDoubleOrNull()
                            // Same rule as the Done path: unparsable, zero or negative input
                            // stores 0 and empties the field.
                            if (value != null && value > 0) {
                                licence!!.update(hashMapOf<String, Any>(
                                        key to value
                                ))
                            } else {
                                licence!!.update(hashMapOf<String, Any>(
                                        key to 0
                                ))
                                editText.setText("")
                            }
                        }
                        else -> { }
                    }
                    savedValue = view.text.toString()
                }

                // Is this for the notes field?
                if (key == "notes") {
                    // After the write, an empty note brings back the grey placeholder text.
                    if (licence!!.notes.length == 0) {
                        view.setText(getString(R.string.notes_empty_message))
                        view.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }

            } else {
                activeField = view

                // Is this for the notes field?
                if (key == "notes") {
                    // Gaining focus on an empty note removes the placeholder and switches to black
                    // text, so the user types into a blank field.
                    if (licence!!.notes.length == 0) {
                        view.setText("")
                        view.setTextColor(Color.BLACK)
                    }
                }
            }
        }
    }

    /**
     * Builds the unit choices from the app-wide unit setting: metric units for Metric, metric then
     * imperial for Both, and imperial for anything else. The licence's current unit is preselected
     * if it appears in that list.
     */
    private fun selectWaterUnits() {

        val waterUnits = ArrayList<WaterUnits>()
        val metricUnits = arrayOf(WaterUnits.Litres, WaterUnits.KiloLitres, WaterUnits.Megalitres, WaterUnits.CubicMetres)
        val imperialUnits = arrayOf(WaterUnits.Gallons, WaterUnits.CubicFeet, WaterUnits.CubicYards)
        when (GeneralHelper.general.units()) {
            Units.Metric -> {
                waterUnits.addAll(metricUnits)
            }
            Units.Both -> {
                waterUnits.addAll(metricUnits)
                waterUnits.addAll(imperialUnits)
            }
            else -> {
                waterUnits.addAll(imperialUnits)
            }
        }

        val units = ArrayList<String>()
        // Stays -1 when the current unit is missing from the list. For example, Gallons under a
        // Metric setting leaves nothing checked.
        var selectedItem = -1
        waterUnits.forEachIndexed { it, item ->
            if (item == licence!!.units())
                selectedItem = it

            units.add(item.string())
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Water Units")
        // Tapping a choice only records the index; nothing is saved until the OK button.
        builder.setSingleChoiceItems(units.toArray(arrayOfNulls<CharSequence>(units.size)), selectedItem) { dialog, item ->
            selectedItem = item
        }
        // The OK action sits on the negative button and Cancel on the positive one; only OK saves.
        builder.setNegativeButton("OK") { dialog, _ ->
            // Nothing was chosen (the current units are not in the list)
            if (selectedItem < 0) {
                dialog.dismiss()
                return@setNegativeButton
            }
            // For an existing licence the enum ordinal is written through update. In add mode it
            // is kept on the local licence, where doneAction reads it.
            if (!addLicence) {
                licence!!.update(hashMapOf<String, Any>(
                        "units" to waterUnits[selectedItem].ordinal
                ))
                val units = findViewById<TextView>(R.id.entitlement_units_text_view)
                units.text = waterUnits[selectedItem].string()
                dialog.dismiss()
            } else {
                val units = findViewById<TextView>(R.id.entitlement_units_text_view)
                units.text = waterUnits[selectedItem].string()
                licence!!.units = waterUnits[selectedItem].ordinal
                dialog.dismiss()
            }
        }

        builder.setPositiveButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        builder.create().show()
    }



    //////////////////////////////////////////////////
    // Files
    //////////////////////////////////////////////////

    // Let the user pick a file and upload it to this water licence
    private fun addFileClicked() {
        val fileSelector = SelectFileDialogFragment(object : SelectFileDialogFragment.OnFragmentInteractionListener {
            override fun onFileSelected(selected: File) {
                // Blocks further uploads and downloads until this upload succeeds or fails.
                downloadingFile = true

                val fbStorageRef = FirebaseStorage.getInstance().reference
                        .child("/" + GeneralHelper.subscription.id + "/" + FirebaseStorageOrigin.WaterLicence.databaseString() + "/" + licence!!.id)
                        .child(selected.name)

                // Storage uploads need a URI, so the local file is exposed through the app's
                // FileProvider.
                val uri = FileProvider.getUriForFile(this@WaterLicenceDetailActivity, packageName + ".fileprovider", selected)
                val progressBar = findViewById<ProgressBar>(R.id.add_file_progress_bar)
                progressBar.progress = 0
                progressBar.max = 100
                progressBar.visibility = View.VISIBLE
                fbStorageRef.putFile(uri).addOnFailureListener { exception ->
                    downloadingFile = false
                    progressBar.visibility = View.GONE

                    val builder = AlertDialog.Builder(this@WaterLicenceDetailActivity)
                    builder.setTitle("Error")
                    builder.setMessage(exception.localizedMessage)

                    builder.setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                    }
                    builder.create().show()
                }.addOnSuccessListener {
                    downloadingFile = false
                    progressBar.visibility = View.GONE

                    // Every uploaded file is recorded with the Pdf file type, whatever its
                    // extension.
                    val newFile = hashMapOf<String, Any>(
                            "fileName" to selected.name,
                            "fileType" to FileStorageType.Pdf.ordinal
                    )
                    // The record key is the current time in milliseconds as a string.
                    licence!!.addFile(Date().time.toString(), newFile)
                    filesAdapter.setFileItems(licence!!.files)
                    filesAdapter.notifyDataSetChanged()
                }.addOnProgressListener { taskSnapshot ->
                    val progress = if (taskSnapshot.totalByteCount > 0) (taskSnapshot.bytesTransferred * 100) / taskSnapshot.totalByteCount else 0L
                    progressBar.progress = progress.toInt()
                }
            }
        })
        fileSelector.show(supportFragmentManager, "dialog")
    }

    /**
     * Opens a cached copy if one exists; otherwise it downloads the file into that cache path and
     * then opens it. A tap during any running transfer is ignored.
     */
    fun openFile(selectedFile: ActivityFileStorage) {
        // Files are cached by licence id and file name in the app's external files directory. A
        // cached file is opened without downloading again.
        val file = File(applicationContext.getExternalFilesDir(null), "${licence!!.id}_${selectedFile.fileName}")
        if (file.exists()) {
            showFile(file)
        } else {
            if (!downloadingFile) {
                downloadingFile = true

                // The row index is taken before the download starts, so progress updates go to the
                // row that was tapped.
                val fileIndex = filesAdapter.getFileIndex(selectedFile)
                // Rebuilds the file's storage reference from the licence id before fileRef is
                // used.
                selectedFile.reloadFileReference(licence!!.id)
                selectedFile.fileRef?.getFile(file)?.addOnSuccessListener {
                    showFile(file)
                    // Passing -1 as the progress ends the download display for that row.
                    filesAdapter.setProgress(-1, fileIndex)
                    downloadingFile = false

                }?.addOnFailureListener { reason ->
                    println(reason.message)
                    // Deleting the partial file keeps the exists() check above from treating it as
                    // a cached copy next time.
                    file.delete()
                    Toast.makeText(applicationContext, "The file could not be downloaded", Toast.LENGTH_LONG).show()
                    filesAdapter.setProgress(-1, fileIndex)
                    downloadingFile = false

                }?.addOnProgressListener { taskSnapshot ->
                    val progress = if (taskSnapshot.totalByteCount > 0) (taskSnapshot.bytesTransferred * 100) / taskSnapshot.totalByteCount else 0L
                    // Same percentage rule as the upload, shown on the file's row.
                    filesAdapter.setProgress(progress.toInt(), fileIndex)
                }
            }
        }
    }

    private fun showFile(file: File) {
        // The authority string is built the same way as in the upload path.
        val uri = FileProvider.getUriForFile(applicationContext, applicationContext.packageName + ".fileprovider", file)
        val target = Intent(Intent.ACTION_VIEW)
        target.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        // Together with the grant flags, the clip data carries the content URI so the viewing app
        // is given access to it.
        target.clipData = ClipData.newRawUri("", uri)

        // Every file is opened as a PDF, matching the type recorded on upload.
        target.setDataAndType(uri, "application/pdf")
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivity(target)
        } catch (e: ActivityNotFoundException) {
            // Thrown when no installed app handles the PDF view intent.
            Toast.makeText(applicationContext, "There is no app to load the PDF", Toast.LENGTH_LONG).show()
        }
    }



    //////////////////////////////////////////////////
    // onCreateOptionsMenu
    //////////////////////////////////////////////////

    private fun setupActionBar() {
        if (supportActionBar != null)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only add mode shows the Done menu; an existing licence saves each field as it is edited.
        if (addLicence) {
            val inflater = menuInflater
            inflater.inflate(R.menu.main_done, menu)
            return true
        }
        return false
    }



    //////////////////////////////////////////////////
    // onOptionsItemSelected
    //////////////////////////////////////////////////

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The up arrow closes the screen; the call still falls through to the base handler.
        if (id == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }



    //////////////////////////////////////////////////
    // doneAction
    //////////////////////////////////////////////////

    fun doneAction(item: MenuItem) {
        val name = findViewById<EditText>(R.id.name_edit_text)
        val licenceNo = findViewById<EditText>(R.id.licence_no_edit_text)

        if (name.text.length == 0) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Error")
            builder.setMessage("The water licence name was not specified")
            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            builder.create().show()

        } else {
            val catchment = findViewById<EditText>(R.id.catchment_edit_text)
            val licenceClass = findViewById<EditText>(R.id.licence_class_edit_text)

            val entitlement = findViewById<EditText>(R.id.entitlement_edit_text)
            // Text that does not parse, including an empty field, is saved as 0.0.
            val entitlementValue = entitlement.text.toString().toDoubleOrNull() ?: 0.0

            val notes = findViewById<EditText>(R.id.notes_edit_text)
            // The grey placeholder is never saved as a note; it becomes "".
            val notesValue = if (notes.text.length > 0 && notes.text.toString() != getString(R.string.notes_empty_message)) notes.text.toString() else ""

            // Save the water licence details
            val newDetailKey = db
                    .child("subscribers/" + GeneralHelper.subscription.id + "/waterLicences")
                    .push()
                    .key
            val newDetail = hashMapOf<String, Any>(
                    "name" to name.text.toString(),
                    "licenceNumber" to licenceNo.text.toString(),
                    "catchment" to catchment.text.toString(),
                    "licenceClass" to licenceClass.text.toString(),
                    "entitlement" to entitlementValue,
                    "units" to licence!!.units,
                    "notes" to notesValue
            )
            val newLicence = HashMap<String, Any>()
            // updateChildren takes a map of full paths, so this single entry writes the whole
            // record under the new key.
            newLicence.put("subscribers/" + GeneralHelper.subscription.id + "/waterLicences/" + newDetailKey, newDetail)
            db.updateChildren(newLicence)

            finish()
        }
    }



    //////////////////////////////////////////////////
    // Callbacks
    //////////////////////////////////////////////////

    private fun initFilesSwipe() {
        // Only left swipes are enabled, and dragging to reorder is disabled by onMove returning
        // false.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Redraws the list at once so the swiped row returns to place while the
                // confirmation dialog is open.
                filesAdapter.notifyDataSetChanged()

                val mItem = (viewHolder as FilesRecyclerViewAdapter.ViewHolder).mItem
                if (mItem == null) {
                    return
                } else {
                    if (direction == ItemTouchHelper.LEFT) {
                        val builder = AlertDialog.Builder(this@WaterLicenceDetailActivity, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete File")
                        builder.setMessage("Are you sure you wish to delete this file (${mItem.fileName})?\n\nThis action cannot be undone")

                        builder.setNegativeButton("Cancel") { dialog, which ->
                            dialog.dismiss()
                        }

                        // Confirming deletes the object in Firebase Storage, then removes the file
                        // from the licence's list and from the adapter.
                        builder.setPositiveButton("Delete") { dialog, which ->
                            mItem.reloadFileReference(licence!!.id)
                            mItem.fileRef!!.delete()

                            licence!!.files.remove(mItem)
                            filesAdapter.removeFile(mItem)
                            filesAdapter.notifyDataSetChanged()

                            dialog.dismiss()
                        }
                        builder.create().show()
                    }
                }
            }

            // During a left swipe, draws the delete background over the uncovered strip and a
            // delete icon inside it, then lets the base class move the row. Right swipes draw
            // nothing.
            override fun onChildDraw(c: Canvas, rv: RecyclerView, vHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = vHolder.itemView
                    // The icon is a square one third of the row's height. A 150 px row gives 50,
                    // so the icon spans right-100 to right-50 and top+50 to bottom-50, vertically
                    // centred.
                    val iconHeight = (itemView.bottom.toFloat() - itemView.top.toFloat()) / 3.0f
                    val paint = Paint()

                    if (dX < 0) {
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        // The rectangle grows with the swipe, from right+dX to the right edge,
                        // because dX is negative.
                        c.drawRect(RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat()), paint)

                        val delIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        c.drawBitmap(delIcon, null, RectF(itemView.right - (iconHeight * 2), itemView.top + iconHeight, itemView.right - iconHeight, itemView.bottom - iconHeight), paint)
                        super.onChildDraw(c, rv, vHolder, dX, dY, actionState, isActive)
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        // filesRecyclerView is null when adding a licence, but this is only called for editors in
        // onCreate.
        itemTouchHelper.attachToRecyclerView(filesRecyclerView)
    }

}
