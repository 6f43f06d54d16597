/*
 * Shows one qualification record and, when editing is allowed, lets the user change it and manage
 * its attached files. onCreate takes the record, a read-only flag and the file permission from the
 * arguments. onCreateView wires the edit handlers, and onStart attaches Firebase listeners that
 * merge remote changes into the record and redraw through setupRecordDetails. Each edit is written
 * through qualification.update with a map of database keys. Uploads and downloads share the
 * downloadingFile flag, so only one transfer runs at a time, and createPdf exports the record as a
 * PDF and opens it in a viewer.
 */
package com.milenia.farmsimple.personnel.qualifications

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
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
import com.milenia.farmsimple.databinding.FragmentQualificationsDetailBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.DateFragment
import com.milenia.farmsimple.general.DateOptionalFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.personnel.Qualification
import com.milenia.farmsimple.models.personnel.QualificationType
import com.milenia.farmsimple.personnel.timesheets.UserDialogFragment
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage

import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * A simple [Fragment] subclass.
 */

@Suppress("UNUSED_VARIABLE", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER")


class QualificationsDetailFragment : BaseFragment() {

    /**
     * Created in onCreateView and cleared in onDestroyView; the binding getter throws if it is
     * read outside that window.
     */
    private var _binding: FragmentQualificationsDetailBinding? = null
    private val binding get() = _binding!!
    /**
     * While true, onChildAdded and onChildRemoved are ignored, because Firebase reports every
     * existing child as added when a listener is attached and the record already holds those
     * values from the arguments. It becomes false at the first value event.
     */
    var qualificationInitialLoad = true
    /**
     * Worked out once in onCreate; it stays false when the fragment has no arguments.
     */
    private var canAddFiles = false
    private var filesRecyclerView: RecyclerView? = null
    private var qualification: Qualification? = null
    /**
     * The edit field that currently has focus, so that onStop can clear the focus and make its
     * focus listener save any pending text.
     */
    private var focusedEditText: EditText? = null
    private var readOnly = false
    /**
     * True while an upload or a download is running; both add-file clicks and new downloads are
     * ignored until it is reset.
     */
    internal var downloadingFile = false
    private val db = FirebaseDatabase.getInstance().reference
    /**
     * Tapping a row in the file list opens that file through openFile.
     */
    private val filesAdapter = FilesRecyclerViewAdapter(object : OnFilesListInteractionListener {

        override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
            this@QualificationsDetailFragment.openFile(selectedFile)
        }
    })

    interface OnEditTextValueChange {
        fun onValueChangeListener(value: String)
    }

    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }

    /**
     * Reads the arguments only; a missing or wrongly typed record leaves qualification null, and
     * onStart and setupRecordDetails then do nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey(ARG_QUALIFICATION_ID)) {
                // The typed getParcelable overload exists from API 33; the older untyped call is
                // cast with as?, so a value of another type gives null instead of throwing.
                val qualification: Qualification? = if (Build.VERSION.SDK_INT >= 33)
                    arguments?.getParcelable(ARG_QUALIFICATION_ID, Qualification::class.java)
                else
                    arguments?.getParcelable(ARG_QUALIFICATION_ID) as? Qualification
                if (qualification != null) {
                    this.qualification = qualification
                }
            }
            if (it.containsKey(ARG_QUALIFICATION_READONLY)) {
                readOnly = it.getBoolean(ARG_QUALIFICATION_READONLY)
            }
            // When the subscription status has been checked, adding files also needs the
            // qualifications feature to be unlocked; otherwise the user's file permission alone
            // decides.
            if (GeneralHelper.subscriptionCheckedStatus()) {
                if (GeneralHelper.checkIfFeatureUnlocked(Feature.PersonnelQualifications, requireContext())) {
                    this.canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
                }
            } else {
                this.canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A binding that still exists is reused rather than inflated again.
        if (_binding == null) {
            _binding = FragmentQualificationsDetailBinding.inflate(inflater, container, false)
        }
        // Set the adapter
        filesRecyclerView = binding.filesList
        filesRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        filesRecyclerView!!.adapter = filesAdapter
        // The adapter is emptied first, because setupRecordDetails only replaces its items when
        // the record has at least one file.
        filesAdapter.clearFileItems()
        val view = binding.root
        setupRecordDetails(view)
        // This is the same editability test that setupRecordDetails uses to enable the views, so
        // read-only screens get no click, edit or swipe handlers.
        if (!readOnly && GeneralHelper.user.addEditUsersEnabled()) {
            binding.employeeTextView.setOnClickListener {
                operatorClicked()
            }
            binding.qualificationIconButton.setOnClickListener {
                selectQualificationIcon()
            }
            binding.textViewIssued.setOnClickListener {
                issuedDateClicked()
            }
            binding.textViewExpiry.setOnClickListener {
                expiryDateClicked()
            }
            // Only the name gets a descriptor, which makes it the one required field; provider,
            // reference number and notes may be saved empty.
            this.setupEditTextListeners(binding.qualificationEditText, "name", qualification!!.name, "name");
            this.setupEditTextListeners(binding.providerEditText, "provider", qualification!!.provider, null);
            this.setupEditTextListeners(binding.referenceNoEditText, "referenceNo", qualification!!.referenceNo, null);
            this.setupEditTextListeners(binding.qualificationNotesEditText, "notes", qualification!!.notes, null);
            initFilesSwipe()
        }
        requireActivity().setTitle("Qualification")
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()

        if (qualification != null) {
            // Both listeners watch subscribers/<subscription id>/qualifications/<qualification
            // id>. A new pair is added on every onStart, and each listener is also passed to the
            // base class helper together with its reference.
            val qualificationRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/qualifications/" + qualification!!.id)
            val qualificationChildListener = object : ChildEventListener {
                // Child events carry a single field of the record, which updateFromSnapshot merges
                // into the local object before the views are redrawn.
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    if (!qualificationInitialLoad) {
                        qualification!!.updateFromSnapshot(dataSnapshot)
                        val v = view
                        if (v != null) {
                            setupRecordDetails(v)
                        }
                    }
                }

                // Changes are applied even during the initial load, since only additions and
                // removals are replayed when a listener is attached.
                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    qualification!!.updateFromSnapshot(dataSnapshot)
                    val v = view
                    if (v != null) {
                        setupRecordDetails(v)
                    }
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    if (!qualificationInitialLoad) {
                        qualification!!.removeFromSnapshot(dataSnapshot)
                        val v = view
                        if (v != null) {
                            setupRecordDetails(v)
                        }
                    }
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

                override fun onCancelled(databaseError: DatabaseError) {
                }
            }
            qualificationRef.addChildEventListener(qualificationChildListener)
            appendChildFirebaseObserver(qualificationRef, qualificationChildListener)
            // Firebase delivers a location's value event after the child events for the same data,
            // so the first onDataChange marks the end of the replayed initial children.
            val qualificationValueListener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    qualificationInitialLoad = false
                    val v = view
                    if (v != null) {
                        setupRecordDetails(v)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            }
            qualificationRef.addValueEventListener(qualificationValueListener)
            appendValueFirebaseObserver(qualificationRef, qualificationValueListener)
        }
    }

    /**
     * Clearing focus fires the focus listener from setupEditTextListeners, which saves an edit
     * still in progress before the fragment stops.
     */
    override fun onStop() {
        super.onStop()
        if (focusedEditText != null) {
            if (focusedEditText!!.hasFocus()) {
                focusedEditText!!.clearFocus()
            }
        }
    }

    /**
     * Redraws every view from the record in memory. It runs from onCreateView and from each
     * Firebase callback, so it must be safe to repeat, and it sets only text, colour and enabled
     * state apart from the add-file click handler.
     */
    private fun setupRecordDetails(view: View) {
        if (qualification != null) {
            val operatorTextView = view.findViewById<TextView>(R.id.employee_text_view)

            if (!readOnly && GeneralHelper.user.addEditUsersEnabled()) {
                // An empty operatorId reads as a prompt to choose when editable and as "none" when
                // read-only.
                if (qualification!!.operatorId.isEmpty()) {
                    operatorTextView.text = getString(R.string.select)
                } else {
                    operatorTextView.text = qualification!!.operatorName
                }
                operatorTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                operatorTextView.isEnabled = true
            } else {
                if (qualification!!.operatorId.isEmpty()) {
                    operatorTextView.text = getString(R.string.none)
                } else {
                    operatorTextView.text = qualification!!.operatorName
                }
                operatorTextView.setTextColor(Color.DKGRAY)
                operatorTextView.isEnabled = false
            }

            val qualificationEditText = view.findViewById<EditText>(R.id.qualification_edit_text)
            qualificationEditText.setText(qualification!!.name)
            if (!readOnly && GeneralHelper.user.addEditUsersEnabled()) {
                qualificationEditText.isEnabled = true
                qualificationEditText.setTextColor(Color.BLACK)
            } else {
                qualificationEditText.isEnabled = false
                qualificationEditText.setTextColor(Color.DKGRAY)
            }

            val qualificationIconImageButton = view.findViewById<ImageButton>(R.id.qualification_icon_image_button)
            qualificationIconImageButton.setBackgroundResource(qualification!!.type().icon())
            val qualificationIconButton = view.findViewById<TextView>(R.id.qualification_icon_button)
            qualificationIconButton.text = qualification!!.type().string()
            if (!readOnly && GeneralHelper.user.addEditUsersEnabled()) {
                qualificationIconButton.isEnabled = true
                qualificationIconButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            } else {
                qualificationIconButton.isEnabled = false
                qualificationIconButton.setTextColor(Color.DKGRAY)
            }

            val qualificationProviderEditText = view.findViewById<EditText>(R.id.provider_edit_text)
            qualificationProviderEditText.setText(qualification!!.provider)
            if (!readOnly && GeneralHelper.user.addEditUsersEnabled()) {
                qualificationProviderEditText.isEnabled = true
                qualificationProviderEditText.setTextColor(Color.BLACK)
            } else {
                qualificationProviderEditText.isEnabled = false
                qualificationProviderEditText.setTextColor(Color.DKGRAY)
            }

            val textViewIssued = view.findViewById<TextView>(R.id.textViewIssued)
            textViewIssued.text = qualification!!.issuedDateString()
            textViewIssued.visibility = View.VISIBLE
            if (!readOnly && GeneralHelper.user.addEditUsersEnabled()) {
                textViewIssued.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                textViewIssued.isEnabled = true
            } else {
                textViewIssued.setTextColor(Color.DKGRAY)
                textViewIssued.isEnabled = false
            }

            val textViewExpiry = view.findViewById<TextView>(R.id.textViewExpiry)
            textViewExpiry.text = qualification!!.expiryDateString()
            textViewExpiry.visibility = View.VISIBLE
            if (!readOnly && GeneralHelper.user.addEditUsersEnabled()) {
                textViewExpiry.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                textViewExpiry.isEnabled = true
            } else {
                textViewExpiry.setTextColor(Color.DKGRAY)
                textViewExpiry.isEnabled = false
            }

            val referenceNoEdittext = view.findViewById<EditText>(R.id.reference_no_edit_text)
            referenceNoEdittext.setText(qualification!!.referenceNo)
            if (!readOnly && GeneralHelper.user.addEditUsersEnabled()) {
                referenceNoEdittext.isEnabled = true
                referenceNoEdittext.setTextColor(Color.BLACK)
            } else {
                referenceNoEdittext.isEnabled = false
                referenceNoEdittext.setTextColor(Color.DKGRAY)
            }

            val notesEditText = view.findViewById<EditText>(R.id.qualification_notes_edit_text)
            // Empty notes show a grey placeholder. The text is not reset while the field has
            // focus, so a remote redraw never overwrites what the user is typing.
            if (!readOnly && GeneralHelper.user.addEditUsersEnabled()) {
                notesEditText.isEnabled = true
                if (qualification!!.notes.isEmpty()) {
                    if (!notesEditText.hasFocus()) {
                        notesEditText.setText(getString(R.string.notes_empty_message))
                        notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                } else if (!notesEditText.hasFocus()) {
                    notesEditText.setText(qualification!!.notes)
                }
            } else {
                notesEditText.isEnabled = false
                notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
                if (qualification!!.notes.isEmpty()) {
                    notesEditText.setText(getString(R.string.none))
                } else {
                    notesEditText.setText(qualification!!.notes)
                }
            }

            // An empty file list leaves the adapter untouched, which relies on the clearFileItems
            // call in onCreateView.
            if (!qualification!!.files.isEmpty()) {
                filesAdapter.setFileItems(qualification!!.files)
            }
            filesAdapter.notifyDataSetChanged()
            val addFileTextView = view.findViewById<TextView>(R.id.addFile)
            // Adding files also requires canAddFiles, on top of the usual editability test.
            if (!readOnly && canAddFiles && GeneralHelper.user.addEditUsersEnabled()) {
                addFileTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                addFileTextView.isEnabled = true
                addFileTextView.text = getString(R.string.add)
                addFileTextView.setOnClickListener {
                    // A click while a transfer is running does nothing.
                    if (!downloadingFile) {
                        addFileClicked()
                    }
                }
            } else {
                addFileTextView.setTextColor(Color.DKGRAY)
                addFileTextView.isEnabled = false
                // When adding is not possible, the label reads "no files" for an empty list and is
                // blank when files are already listed below it.
                if (qualification!!.files.isEmpty())
                    addFileTextView.text = getString(R.string.no_files)
                else
                    addFileTextView.text = ""
            }
        }
    }

    /**
     * currentValue is captured once, when the listeners are attached, and is followed by each
     * value saved. Both the restore-on-empty and the change check use that saved value. A non-null
     * descriptor makes the field required.
     */
    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String, descriptor: String?) {
        var savedValue = currentValue
        // The Done key saves immediately. For a required field left empty, the saved value is put
        // back; for example, clearing the name "Forklift" and pressing Done restores "Forklift"
        // and shows a toast.
        editText.setOnEditorActionListener { v, actionId, event ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val currentEditText = v as EditText
                // An optional field that is empty matches neither branch, so nothing is saved here
                // and handled stays false. The empty value is written later, when the field loses
                // focus.
                if (currentEditText.text.isEmpty() && descriptor != null) {
                    currentEditText.setText(savedValue)
                    Toast.makeText(requireContext(), "The qualification $descriptor must be specified", Toast.LENGTH_SHORT).show()
                } else if (currentEditText.text.isNotEmpty()) {
                    val newValue = currentEditText.text.toString()
                    // No write happens when the text equals the last saved value, so pressing Done
                    // twice does not send a second update.
                    if (currentEditText.text.toString() != savedValue) {
                        qualification!!.update(hashMapOf(key to newValue))
                        savedValue = newValue
                    }
                    // Returning true consumes the Done action only when the text was not empty.
                    handled = true
                }
            }
            handled
        }

        editText.setOnFocusChangeListener { view, hasFocus ->
            val currentEditText = view as EditText
            // Losing focus is where edits are saved. An empty required field is reset to
            // the saved value instead of being written.
            if (!hasFocus) {
                focusedEditText = null
                if (currentEditText.text.isEmpty() && descriptor != null) {
                    currentEditText.setText(savedValue)
                    Toast.makeText(requireContext(), "The $descriptor must be specified", Toast.LENGTH_SHORT).show()
                } else {
                    if (currentEditText.text.toString() != savedValue) {
                        qualification!!.update(hashMapOf(key to currentEditText.text.toString()))
                        savedValue = currentEditText.text.toString()
                    }
                    // After saving, empty notes get their grey placeholder back; the check reads
                    // the record's notes rather than the field's text.
                    if (key == "notes") {
                        if (qualification!!.notes.isEmpty()) {
                            currentEditText.setText(getString(R.string.notes_empty_message))
                            currentEditText.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                }
            } else {
                // Remembered so that onStop can clear the focus.
                focusedEditText = currentEditText
                // The placeholder is removed on focus; if it stayed, losing focus would find text
                // different from the saved empty value and write the placeholder as the notes.
                if (key == "notes") {
                    if (qualification!!.notes.isEmpty()) {
                        currentEditText.setText("")
                        currentEditText.setTextColor(Color.BLACK)
                    }
                }
            }
        }
    }

    /**
     * The user picker opens with the current operator preselected. Choosing a user writes the id
     * and name in one update and sets the label at once, without waiting for the listener.
     */
    private fun operatorClicked() {
        val userDialogFragment = UserDialogFragment(object: UserDialogFragment.OnFragmentInteractionListener {
            override fun onUserSelected(user: FsUser) {
                qualification!!.update(hashMapOf("operatorId" to user.id, "operatorName" to user.name()))

                view!!.findViewById<TextView>(R.id.employee_text_view).text = user.name()
            }
        })
        userDialogFragment.dialogTitle = "Employee"
        userDialogFragment.userId = qualification!!.operatorId
        userDialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Dates are passed around as Doubles. A new value is stored locally and in the database, and
     * the label is refreshed only when it differs from the current issued date.
     */
    private fun issuedDateClicked() {
        val currentValue = qualification!!.issuedDate
        val dateFragment = DateFragment(currentValue, object: DateFragment.OnDateChangeListener {
            override fun onDateChange(date: Double) {
                if (date != qualification!!.issuedDate) {
                    qualification!!.issuedDate = date
                    qualification!!.update(hashMapOf("issuedDate" to date))
                    view?.findViewById<TextView>(R.id.textViewIssued)?.let { issuedView ->
                        issuedView.text = qualification!!.issuedDateString()
                    }
                }
            }
        })
        dateFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * The optional date picker is told "no date" when the record does not expire, and its noDate
     * answer is inverted back into expires.
     */
    private fun expiryDateClicked() {
        val currentValue = qualification!!.expiryDate
        val noExpiryDate = !qualification!!.expires
        val dateFragment = DateOptionalFragment(currentValue, noExpiryDate, object: DateOptionalFragment.OnDateChangeListener {
            override fun onDateChange(date: Double, noDate: Boolean) {
                val expiryDateUpdated = !noDate

                // Both fields are written together whenever either one changes. For example,
                // expires true with date D, then ticking "no date" while D stays, writes expires
                // false along with D.
                if (!(expiryDateUpdated == qualification!!.expires && date == qualification!!.expiryDate)) {
                    qualification!!.expires = expiryDateUpdated
                    qualification!!.expiryDate = date
                    qualification!!.update(hashMapOf("expires" to expiryDateUpdated, "expiryDate" to date))
                    view?.findViewById<TextView>(R.id.textViewExpiry)?.let { expiryView ->
                        expiryView.text = qualification!!.expiryDateString()
                    }
                }
            }
        })
        dateFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Offers seven icon types; the loop bound 0..6 must match the size of types. The current type
     * is preselected, and the first entry is used when no entry matches.
     */
    private fun selectQualificationIcon() {
        val types = arrayOf(QualificationType.Generic, QualificationType.Chemical, QualificationType.FirstAid, QualificationType.Truck, QualificationType.Mechanic, QualificationType.Forklift, QualificationType.Dozer)
        var items = ArrayList<String>()
        var currentItem = 0
        for (i in 0..6) {
            if (types[i] == qualification!!.type()) {
                currentItem = i
            }
            items.add(types[i].string())
        }

        val dialog = AlertDialog.Builder(requireContext())
        dialog.setTitle("Icon Type")
        dialog.setSingleChoiceItems(
                items.toTypedArray(),
                currentItem,
                DialogInterface.OnClickListener { dialog, which ->
                    currentItem = which
                })
        dialog.setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which ->
            val type = QualificationType.fromInt(types[currentItem].ordinal)
            qualification!!.update(hashMapOf("type" to type.ordinal))
            // The icon and label are updated straight away, without waiting for the database
            // listener to redraw.
            requireView().findViewById<ImageButton>(R.id.qualification_icon_image_button).setBackgroundResource(type.icon())
            requireView().findViewById<Button>(R.id.qualification_icon_button).text = type.string()
            dialog.dismiss()
        })

        dialog.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        })
        dialog.create().show()
    }

    private fun addFileClicked() {
        val fileDialogFragment = SelectFileDialogFragment(object : SelectFileDialogFragment.OnFragmentInteractionListener {

            override fun onFileSelected(selected: File) {
                downloadingFile = true
                val storage = FirebaseStorage.getInstance()
                var storageRef = storage.reference
                val storagePath = "/" + GeneralHelper.subscription.id + "/" + FirebaseStorageOrigin.Qualification.databaseString() + "/" + qualification!!.id
                storageRef = storageRef.child(storagePath)

                val fileRef = storageRef.child(selected.name)
                // The file is given to the upload as a content URI from the app's FileProvider,
                // whose authority is the package name plus ".fileprovider".
                val file = FileProvider.getUriForFile(
                        context!!,
                        context!!.packageName + ".fileprovider",
                        selected)

                val progressBar = view!!.findViewById<ProgressBar>(R.id.add_file_progress_bar)
                progressBar.progress = 0
                progressBar.max = 100
                progressBar.visibility = View.VISIBLE
                val uploadTask = fileRef.putFile(file)

                // Either outcome resets downloadingFile and hides the bar; a failure also shows
                // the error message in a dialog.
                uploadTask.addOnFailureListener {
                    downloadingFile = false
                    progressBar.visibility = View.GONE
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Error")
                    builder.setMessage(it.localizedMessage)
                    builder.setPositiveButton("OK") { dialog, which ->
                        dialog.dismiss()
                    }
                    builder.create().show()
                }.addOnSuccessListener {
                    downloadingFile = false
                    progressBar.visibility = View.GONE
                }.addOnProgressListener {
                    // The percentage uses whole-number maths, so 512 of 2048 bytes gives 25. A
                    // total of zero gives 0 rather than dividing by zero.
                    val progress = if (it.totalByteCount > 0) it.bytesTransferred * 100 / it.totalByteCount else 0L
                    progressBar.progress = progress.toInt()
                }
            }
        })
        fileDialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    fun openFile(selectedFile: ActivityFileStorage) {
        // Files are cached in the app's external files directory by qualification id and file
        // name. A file already there is opened with no download.
        val tempFile = File(requireContext().getExternalFilesDir(null), "${qualification!!.id}_${selectedFile.fileName}")
        if (tempFile.exists()) {
            showFile(tempFile)
        } else {
            // Only one download runs at a time; tapping another uncached file meanwhile does
            // nothing.
            if (!downloadingFile) {
                downloadingFile = true
                // The row index is captured before the download starts, so progress updates go to
                // the row that was tapped.
                val itemIndex = filesAdapter.getFileIndex(selectedFile)
                // The storage reference is rebuilt from the qualification id before fileRef is
                // read.
                selectedFile.reloadFileReference(qualification!!.id)
                val fileRef = selectedFile.fileRef
                fileRef?.getFile(tempFile)
                        ?.addOnSuccessListener {
                            showFile(tempFile)
                            // Progress is set to -1 once the transfer finishes, whether it
                            // succeeded or failed.
                            filesAdapter.setProgress(-1, itemIndex)
                            downloadingFile = false
                        }
                        ?.addOnFailureListener {
                            println(it.message)
                            // The partial file is deleted so that a later tap does not find it and
                            // open it as a cached copy.
                            tempFile.delete()
                            Toast.makeText(requireContext(), "The file could not be downloaded", Toast.LENGTH_LONG).show()
                            filesAdapter.setProgress(-1, itemIndex)
                            downloadingFile = false
                        }
                        ?.addOnProgressListener {
                            // The same percentage as the upload, sent to the adapter row rather
                            // than the progress bar.
                            val progress = if (it.totalByteCount > 0) it.bytesTransferred * 100 / it.totalByteCount else 0L
                            filesAdapter.setProgress(progress.toInt(), itemIndex)
                        }
            }
        }
    }

    /**
     * Every file is offered to viewers as a PDF, whatever its extension. The URI authority must
     * match the FileProvider that the app declares.
     */
    private fun showFile(file: File) {
        val uriPath = FileProvider.getUriForFile(
                requireContext(),
                requireActivity().applicationContext.packageName + ".fileprovider",
                file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Putting the URI in the ClipData as well makes the grant flags apply to it when the
        // viewer is started.
        intent.clipData = ClipData.newRawUri("", uriPath)
        intent.setDataAndType(uriPath, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Without an app that handles PDFs, startActivity throws, and a toast is shown
            // instead.
            Toast.makeText(requireContext(), "There is no app to load the PDF", Toast.LENGTH_LONG).show()
        }
    }

    private fun initFilesSwipe() {
        // Only left swipes are handled, and onMove returns false, so rows cannot be dragged to
        // reorder them.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The adapter is refreshed first so the swiped row springs back; if the user
                // cancels, the file stays listed.
                filesAdapter.notifyDataSetChanged()
                val item = (viewHolder as FilesRecyclerViewAdapter.ViewHolder).mItem
                if (item != null) {
                    if (direction == ItemTouchHelper.LEFT) {
                        val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete File")
                        builder.setMessage("Are you sure you wish to delete this file (" + item.fileName + ")?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { dialog, which ->
                            dialog.dismiss()
                        }
                        // The storage delete is started without waiting for its result, and the
                        // file is removed from the record's list and the adapter at once.
                        builder.setPositiveButton("Delete") { dialog, which ->
                            item.reloadFileReference(qualification!!.id)
                            item.fileRef!!.delete()
                            qualification!!.files.remove(item)
                            filesAdapter.removeFile(item)
                            filesAdapter.notifyDataSetChanged()
                            dialog.dismiss()
                        }
                        builder.create().show()
                    }
                }
            }

            override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean) {

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    // The icon takes the middle third of the row. For a 90 px row, height is 30,
                    // so the icon spans from right-60 to right-30 and from top+30 to bottom-30.
                    val height = (itemView.bottom.toFloat() - itemView.top.toFloat()) / 3
                    val paint = Paint()
                    if (dX < 0) {
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        // Draw Rect with varying right side, equal to displacement dX
                        c.drawRect(RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat()), paint)

                        // Set up the icon and draw it at the right location
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        c.drawBitmap(icon, null, RectF(itemView.right.toFloat() - 2 * height, itemView.top.toFloat() + height, itemView.right.toFloat() - height, itemView.bottom.toFloat() - height), paint)

                        // The base class moves the row only here, during a left swipe; in any
                        // other state the row is drawn without the default swipe movement.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(this.filesRecyclerView)
    }

    /**
     * Builds a one-page summary of the record and opens it; it does nothing when there is no
     * record.
     */
    fun createPdf() {

        qualification?.let { qualification ->

            val pdfHelper = PdfHelper()

            val date = Date()
            pdfHelper.subscriberName = GeneralHelper.general.name
            pdfHelper.pageHeader = "Qualification"
            pdfHelper.startNewPage()
            pdfHelper.addLineSpacing(5)
            pdfHelper.setFontSize(14)

            var tableContents = ArrayList<ArrayList<String>>()
            tableContents.add(arrayListOf("Company", GeneralHelper.general.name) )
            tableContents.add(arrayListOf("User", GeneralHelper.user.name()))
            tableContents.add(arrayListOf("Date",  DateFormat.getDateInstance(DateFormat.LONG).format(date) + " at " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date)))
            // Three rows of two columns, 100 and 430 wide, with the first column styled
            // differently from the second by the 1 and 0 flags.
            pdfHelper.drawTable("Exported by", 3, 2, 20.0f, arrayListOf(100.0f, 430.0f), 1.0f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, tableContents)

            pdfHelper.addLineSpacing(20)

            tableContents.clear()
            tableContents.add(arrayListOf("Employee", qualification.operatorName) )
            tableContents.add(arrayListOf("Qualification", qualification.name))
            tableContents.add(arrayListOf("Provider", qualification.provider))
            tableContents.add(arrayListOf("Issued", qualification.issuedDateString()))
            tableContents.add(arrayListOf("Expiry", qualification.expiryDateString()))
            tableContents.add(arrayListOf("Reference No.", qualification.referenceNo))
            // The row count comes from the list, so adding a detail row needs no other change.
            pdfHelper.drawTable("Details", tableContents.size, 2, 20.0f, arrayListOf(100.0f, 430.0f), 1.0f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, tableContents)

            pdfHelper.addLineSpacing(20)
            if (qualification.notes.isEmpty()) {
                pdfHelper.addStandardTextWithHeader("Notes", "None", 20)
            } else {
                pdfHelper.addStandardTextWithHeader("Notes", qualification.notes, 20)
            }

            // A slash in the reference number would act as a path separator, so it is replaced:
            // "AB/12" gives QualificationRecord_AB_12.pdf. A record without a reference always
            // uses the same name, so each export overwrites the last.
            val filename = if (qualification.referenceNo.isEmpty()) "QualificationRecord.pdf" else "QualificationRecord_" + qualification.referenceNo.replace('/', '_') + ".pdf"
            val outputFile = File(requireActivity().cacheDir, filename)

            // The page must be finished before the document is written out.
            pdfHelper.finishPage()
            pdfHelper.writeToFile(outputFile)

            val uriPath = FileProvider.getUriForFile(
                    requireContext(),
                    requireActivity().applicationContext.packageName + ".fileprovider",
                    outputFile)

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uriPath, "application/pdf")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(requireContext(), "There is no app to load the PDF", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * ARG_QUALIFICATION_ID holds the whole parcelable record. newInstance sets only that, so a
     * caller that wants read-only mode must add ARG_QUALIFICATION_READONLY itself.
     */
    companion object {

        const val ARG_QUALIFICATION_ID = "qualification_id"
        const val ARG_QUALIFICATION_READONLY = "qualification_readonly"

        fun newInstance(qualification: Qualification): QualificationsDetailFragment {
            val fragment = QualificationsDetailFragment()
            val args = Bundle()
            args.putParcelable(ARG_QUALIFICATION_ID, qualification)
            fragment.arguments = args

            return fragment
        }
    }
}
