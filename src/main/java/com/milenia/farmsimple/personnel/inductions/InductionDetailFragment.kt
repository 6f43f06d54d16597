/*
 * Shows one induction record and lets a manager create it, pick its operator and template, and
 * send it, while the assigned operator fills in its checklist, notes and files and marks it
 * complete. The fragment runs either as an "Add Induction" alert dialog, with addRecord true and
 * OK writing the whole record in one update, or as an embedded screen for a record passed in
 * through newInstance. onStart attaches Firebase listeners for templates, contractors and the
 * record itself. Their value listeners call checkInitialLoadComplete, which renders through
 * setupRecordDetails once templates and contractors have both arrived, and again on every later
 * value event. The flags addRecord, hasBeenSent and fillingInRecord decide which controls are
 * shown, editable or hidden, and uploads and downloads share downloadingFile.
 */
package com.milenia.farmsimple.personnel.inductions

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentInductionDetailBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.models.assets.Contractor
import com.milenia.farmsimple.models.assets.InductionItem
import com.milenia.farmsimple.models.assets.InductionItemType
import com.milenia.farmsimple.models.assets.InductionTemplate
import com.milenia.farmsimple.models.personnel.Induction
import com.milenia.farmsimple.models.personnel.OperatorType
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

import java.io.File
import java.util.Date

class InductionDetailFragment : BaseDialogFragment() {

    // region Private Properties
    private var _binding: FragmentInductionDetailBinding? = null
    /**
     * Valid only between inflation (onCreateDialog or onCreateView) and the point where onDismiss
     * or onDestroyView set _binding back to null; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    /**
     * Assigned in onCreateView before initFilesSwipe runs, because the swipe helper is attached to
     * this view.
     */
    private var filesRecyclerView: RecyclerView? = null

    /**
     * Stays true until checkInitialLoadComplete first renders the record; after that every
     * value-listener callback re-renders directly.
     */
    private var initialLoad = true
    /**
     * Cleared by the first onDataChange on the record node. Until then the record's onChildAdded
     * and onChildRemoved events are ignored, because the record already came in through the
     * arguments.
     */
    private var inductionInitialLoad = true
    /**
     * Set by the contractors value listener. It is one of the two conditions for the first render,
     * and sendInductionClicked refuses a contractor send while it is false.
     */
    private var contractorsLoaded = false
    /**
     * Set by the templates value listener; the first render waits for this and contractorsLoaded
     * together.
     */
    private var templatesLoaded = false

    /**
     * True when the parcelled record reports hasBeenSent(), or after inductionHasBeenSent
     * succeeds; for an existing record it locks the operator, the template and the include
     * switches.
     */
    private var hasBeenSent = false
    /**
     * Operator fill-in mode. It is true only for a sent, uncompleted record whose operatorId is
     * the signed-in user's id, and it enables item editing, notes, file adding and the complete
     * button.
     */
    private var fillingInRecord = false
    private var isDialog = false
    /**
     * True only in dialog mode. Item and template changes are then kept in memory and written all
     * at once by the OK handler, instead of being committed one field at a time.
     */
    var addRecord = false
    /**
     * Set while an upload or a download is under way. The add-file link and openFile check it, so
     * a second transfer is not started from this screen.
     */
    var downloadingFile = false
    /**
     * Most methods dereference this with !!, so onCreate must have set it from the arguments
     * before onStart runs.
     */
    var record: Induction? = null

    /**
     * Exists only in dialog mode. Both the OK handler and the no-templates error dialog in
     * checkInitialLoadComplete dismiss it.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Filled only by the contractors child listener and searched by id when sending to a
     * contractor.
     */
    private var allContractors = ArrayList<Contractor>()
    /**
     * Filled only by the templates child listener; an empty list after loading triggers the
     * no-templates dialogs.
     */
    private var inductionTemplates = ArrayList<InductionTemplate>()

    private var inductionItemsRecyclerView: RecyclerView? = null
    /**
     * Every callback gets the row position and uses it as an index into record.items. This works
     * because setupRecordDetails and templateClicked hand record.items itself to this adapter, so
     * row order equals list order.
     */
    private var templateItemsAdapter = InductionItemRecyclerViewAdapter(object : OnItemListInteractionListener {
        override fun onEditTextLostFocus(index: Int, newString: String)
        {
            val item = record!!.items[index]
            // A number entry is parsed: "12.5" gives 12.5, while "abc" or an empty string gives
            // 0.0. Every other item type stores the raw text, with an empty string when nothing
            // was typed.
            if (item.type() == InductionItemType.NumberEntry) {
                if (newString.isNotEmpty()) {
                    item.value = newString.toDoubleOrNull() ?: 0.0
                }
                else {
                    item.value = 0.0
                }
            }
            else {
                if (newString.isNotEmpty()) {
                    item.value = newString
                }
                else {
                    item.value = ""
                }
            }
            // For an existing record each change is written at once to items/<item id> under the
            // record's own URL; in add mode it waits for the dialog's OK.
            if (!addRecord) {
                val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(record!!.url).child("items/" + item.id)
                item.commit(ref)
            }
        }

        override fun onCheckBoxInteractionListener(index: Int)
        {
            val item = record!!.items[index]
            // Flips the stored boolean, then follows the same commit rule as text and number
            // entries.
            item.toggleBoolean()
            if (!addRecord) {
                val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(record!!.url).child("items/" + item.id)
                item.commit(ref)
            }
        }

        override fun onDateEntryInteractionListener(index: Int)
        {
            val item = record!!.items[index]
            // The current value, a double, seeds the date picker. The picker's serverTime result
            // replaces it, is committed under the same rule, and then only that row is redrawn.
            val currDate = item.getValueDouble()
            DateFragment(currDate, object : DateFragment.OnDateChangeListener {
                override fun onDateChange(serverTime: Double)
                {
                    item.value = serverTime
                    if (!addRecord) {
                        val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(record!!.url).child("items/" + item.id)
                        item.commit(ref)
                    }
                    // The date is shown in the row, but it is chosen outside the row's own
                    // widgets, so the row has to be refreshed explicitly.
                    refreshView(index)
                }
            }).show(requireActivity().supportFragmentManager, "dialog")
        }
    })

    /**
     * Tapping a file row opens it through openFile, which reads from the local cache or downloads
     * first.
     */
    private var filesAdapter = FilesRecyclerViewAdapter(object : OnFilesListInteractionListener {
        override fun onListInteractionListener(selectedFile: ActivityFileStorage)
        {
            openFile(selectedFile)
        }
    })
    // endregion

    // region Initialisation
    fun refreshView(index: Int)
    {
        // Redraws a single item row; the date picker callback uses it after changing an item's
        // value.
        templateItemsAdapter.notifyItemChanged(index)
    }

    /**
     * onCreate
     * Sets up the record
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Without arguments, or with a null parcel, record stays null and the flags keep their
        // defaults.
        arguments?.let {
            if (it.containsKey(ARG_INDUCTION_ID)) {
                // From API 33 the typed getParcelable overload is used; older versions fall back
                // to the deprecated untyped call.
                val parcelable: Induction? = if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelable(ARG_INDUCTION_ID, Induction::class.java)
                }
                else {
                    @Suppress("DEPRECATION")
                    it.getParcelable(ARG_INDUCTION_ID)
                }

                if (parcelable != null) {
                    record = parcelable
                    addRecord = false
                    if (parcelable.hasBeenSent()) {
                        hasBeenSent = true
                        // Fill-in mode needs all three conditions: the record was sent, it is not
                        // completed, and its operator is the current user. A manager viewing
                        // someone else's sent induction therefore gets the read-only layout.
                        fillingInRecord = !parcelable.isCompleted() && parcelable.operatorId == GeneralHelper.user.id
                    }
                    else {
                        hasBeenSent = false
                    }
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog
    {
        // DialogFragment calls onCreateDialog after onCreate, so dialog mode always ends up in add
        // mode with both lock flags cleared, whatever the arguments said.
        addRecord = true
        hasBeenSent = false
        fillingInRecord = false
        // Inflated here so the dialog can host the layout; onCreateView later sees _binding
        // already set and reuses this binding.
        _binding = FragmentInductionDetailBinding.inflate(layoutInflater)

        val builder = AlertDialog.Builder(activity as Context)
        builder.setView(binding.root)
        builder.setTitle("Add Induction")
        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }
        // No listener is given here. The real handler is set on the button in the show listener,
        // so tapping OK does not close the dialog by itself: with no record nothing happens, and
        // after a save the handler calls dismiss.
        builder.setPositiveButton("OK", null)
        alertDialog = builder.create()

        // Clearing focus on the notes field first runs its focus-loss handler, so text still being
        // typed reaches record.notes before the map is built.
        alertDialog!!.setOnShowListener { _ ->
            alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { _ ->
                if (record != null) {
                    // clear focus from  edit text to force value update
                    binding.inductionNotesEditText.clearFocus()
                    // save induction
                    if (record!!.createdDate == 0.0)
                        // createdDate is in seconds as a double. For example, 1,000,500 ms becomes
                        // 1000.5; an existing non-zero value is kept.
                        record!!.createdDate = Date().time.toDouble() / 1000

                    // Each top-level field is copied from record, including completedDate and
                    // sentDate as they currently stand.
                    val map = hashMapOf<String, Any?>(
                        "filesEnabled" to record!!.filesEnabled,
                        "notesEnabled" to record!!.notesEnabled,
                        "notes" to record!!.notes,
                        "operatorType" to record!!.operatorType,
                        "operatorId" to record!!.operatorId,
                        "operatorName" to record!!.operatorName,
                        "templateId" to record!!.templateId,
                        "templateName" to record!!.templateName,
                        "createdDate" to record!!.createdDate,
                        "completedDate" to record!!.completedDate,
                        "sentDate" to record!!.sentDate
                    )

                    // save each value
                    if (record!!.items.isNotEmpty()) {
                        // The checklist is keyed by item id, and each entry carries description,
                        // index, type and a value read according to the type.
                        val checklist = HashMap<String, Any?>()
                        for (item in record!!.items) {
                            val itemMap = hashMapOf<String, Any?>(
                                "description" to item.description,
                                "index" to item.index,
                                "type" to item.type,
                                "value" to null
                            )
                            // Date and number entries are stored as doubles, checkboxes as
                            // booleans and text as a string; any other type is stored as null.
                            itemMap["value"] = when (item.type()) {
                                InductionItemType.TextEntry -> item.getValueString()
                                InductionItemType.DateEntry -> item.getValueDouble()
                                InductionItemType.NumberEntry -> item.getValueDouble()
                                InductionItemType.Checkbox -> item.getValueBoolean()
                                else -> null
                            }
                            checklist[item.id] = itemMap
                        }
                        map["items"] = checklist
                    }
                    // A record without an id gets a fresh push key under the subscriber's
                    // inductions; an existing record keeps its id.
                    val inductionId = if (record!!.id.isEmpty())
                        db.child("subscribers/" + GeneralHelper.subscription.id + "/inductions").push().key.toString()
                    else
                        record!!.id

                    val updateInductions = HashMap<String, Any?>()
                    // The key is a full path, so updateChildren sets the induction node at that
                    // path to exactly this map.
                    updateInductions["subscribers/" + GeneralHelper.subscription.id + "/inductions/" + inductionId] = map
                    db.updateChildren(updateInductions)
                    // The dialog closes right after the write is issued; the write's completion is
                    // not awaited.
                    alertDialog!!.dismiss()
                }

            }
        }
        isDialog = true
        return alertDialog!!
    }

    override fun onDismiss(dialog: DialogInterface)
    {
        // In dialog mode the binding was created by onCreateDialog and is released here once the
        // dialog is gone.
        super.onDismiss(dialog)
        _binding = null
    }

    /**
     * onCreateView
     * Inflate the view
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        // Inflates only when onCreateDialog has not already done so.
        if (_binding == null)
            _binding = FragmentInductionDetailBinding.inflate(inflater, container, false)

        inductionItemsRecyclerView = binding.inductionItemList
        inductionItemsRecyclerView!!.layoutManager = LinearLayoutManager(activity as Context)
        inductionItemsRecyclerView!!.adapter = templateItemsAdapter
        // Both adapters are emptied first. setupRecordDetails refills them only when the record's
        // lists are non-empty, so this is where leftover rows are removed.
        templateItemsAdapter.clearItems()
        //Recycler view for files
        filesRecyclerView = binding.inductionFilesList
        filesRecyclerView!!.layoutManager = LinearLayoutManager(activity as Context)
        filesRecyclerView!!.adapter = filesAdapter
        filesAdapter.clearFileItems()

        // This first render uses the record as it arrived; the observers render it again through
        // checkInitialLoadComplete once data has loaded.
        setupRecordDetails(binding.root)
        // Swipe-to-delete and the notes listeners exist only in fill-in mode.
        // setupEditTextListeners captures record.notes as it is at this moment.
        if (fillingInRecord) {
            initFilesSwipe()
            setupEditTextListeners(binding.inductionNotesEditText, "notes", record!!.notes)
        }


        requireActivity().title = "Induction"
        return binding.root
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        _binding = null
    }

    /**
     * onStart
     * Set database listeners to synchronise multi user updates
     */
    override fun onStart()
    {
        super.onStart()

        // Template and contractor listeners are attached before the id check, so they also run in
        // add mode, where the record has no id yet.
        setupTemplateObservers()
        setupContractorObservers()

        // This requires record to be set before the fragment starts. A new record in the add dialog
        // has no id yet, so there is nothing of its own to listen to.
        if (record!!.id.isEmpty()) return
        // The record's own node; its child events carry single-field changes made by other users
        // or devices.
        val inductionRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/inductions/" + record!!.id)
        val inductionChildListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?)
            {
                // Added and removed children are applied only after the first onDataChange. Each
                // event updates record from the snapshot and re-renders if the view still exists.
                if (!inductionInitialLoad) {
                    record!!.updateFromSnapshot(dataSnapshot)
                    if (view != null) {
                        setupRecordDetails(requireView())
                    }
                }
            }

            // Changed children are applied whether or not the initial load has finished.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?)
            {
                record!!.updateFromSnapshot(dataSnapshot)
                if (view != null) {
                    setupRecordDetails(requireView())
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot)
            {
                if (!inductionInitialLoad) {
                    record!!.removeFromSnapshot(dataSnapshot)
                    if (view != null) {
                        setupRecordDetails(requireView())
                    }
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) { }
            override fun onCancelled(databaseError: DatabaseError) { }
        }
        // Each listener is registered and then passed to the base class together with its
        // reference.
        inductionRef.addChildEventListener(inductionChildListener)
        appendChildFirebaseObserver(inductionRef, inductionChildListener)

        val inductionValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot)
            {
                // Runs on every value event of the record node, not only the first. Once the first
                // render is done, checkInitialLoadComplete turns each call into a full re-render.
                inductionInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) { }
        }
        inductionRef.addValueEventListener(inductionValueListener)
        appendValueFirebaseObserver(inductionRef, inductionValueListener)
    }

    /**
     * setupTemplateObservers
     * Sets up the observers for the inductionTemplates
     */
    private fun setupTemplateObservers()
    {
        val templateRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/inductionTemplates")
        val templateChildListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?)
            {
                // Child snapshots always have a key; it becomes the template id.
                val itemId = dataSnapshot.key!!
                val item = InductionTemplate(itemId, dataSnapshot)

                // Templates already in the list are skipped by id, so if the listener is attached
                // again on a later onStart, no template is added twice.
                var itemFound = false
                for (induction in inductionTemplates) {
                    if (induction.id == item.id) {
                        itemFound = true
                        break
                    }
                }
                if (!itemFound) inductionTemplates.add(item)
            }

            // Changes, removals and moves are ignored, so the template list only grows while the
            // fragment lives.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) { }
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {  }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        templateRef.addChildEventListener(templateChildListener)
        appendChildFirebaseObserver(templateRef, templateChildListener)

        val templateValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot)
            {
                // Both loaded flags stay true once set. Every later value event on templates also
                // reaches checkInitialLoadComplete.
                templatesLoaded = true
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        templateRef.addValueEventListener(templateValueListener)
        appendValueFirebaseObserver(templateRef, templateValueListener)
    }

    /**
     * setupContractorObservers
     * Sets up the observers for contractors
     */
    private fun setupContractorObservers()
    {
        val ref = db.child("subscribers/" + GeneralHelper.subscription.id + "/contractors")
        val refChildListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?)
            {
                val itemId = dataSnapshot.key!!
                // Contractors are cached with the same id de-duplication as templates; only
                // additions are handled.
                val item = Contractor(itemId, dataSnapshot)

                var itemFound = false
                for (induction in allContractors) {
                    if (induction.id == item.id) {
                        itemFound = true
                        break
                    }
                }
                if (!itemFound) allContractors.add(item)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addChildEventListener(refChildListener)
        appendChildFirebaseObserver(ref, refChildListener)

        val refValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot)
            {
                // Marks contractors as available for the first render and for contractor sends.
                contractorsLoaded = true
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(refValueListener)
        appendValueFirebaseObserver(ref, refValueListener)
    }

    override fun onStop()
    {
        super.onStop()
        // Before the fragment stops, the items adapter is asked to give up focus through its
        // surrenderFocus call.
        templateItemsAdapter.surrenderFocus()
    }
    // endregion

    // region View Setup
    /**
     * checkInitialLoadComplete
     * Sets up the view from observer data once all data has been loaded
     */
    private fun checkInitialLoadComplete()
    {
        // Nothing renders until both the contractors and the templates have loaded. If the
        // fragment is detached (context null), initialLoad stays true and a later callback tries
        // again.
        if (initialLoad) {
            if (contractorsLoaded && templatesLoaded) {
                if (context != null) {
                    // With no templates, add mode shows an error whose OK closes both the error
                    // and the add dialog, so no record can be created. An existing record gets a
                    // warning and is rendered once that warning is acknowledged.
                    if (inductionTemplates.isEmpty()) {
                        if (addRecord) {
                            val builder = AlertDialog.Builder(context!!)
                            builder.setTitle("Error")
                            builder.setMessage("No Induction Templates exist.\nAdd a template via Assets -> Human Resources -> Induction Templates.")
                            builder.setPositiveButton("OK") { dialog, _ ->
                                dialog.dismiss()
                                alertDialog!!.dismiss()
                            }
                            builder.create().show()
                        }
                        else {
                            val builder = AlertDialog.Builder(context!!)
                            builder.setTitle("Warning")
                            builder.setMessage("No Induction Templates exist.")
                            builder.setPositiveButton("OK") { dialog, _ ->
                                initialLoad = false
                                setupRecordDetails(requireView())
                                dialog.dismiss()
                            }
                            builder.create().show()
                        }
                    }
                    else {
                        // The normal path: the first render happens, and the flag switches to
                        // re-rendering on every later call.
                        initialLoad = false
                        setupRecordDetails(requireView())
                    }
                }
            }
        }
        else {
            // After the first render, any value event on templates, contractors or the record
            // refreshes the whole view.
            setupRecordDetails(requireView())
        }
    }

    /**
     * setupRecordDetails
     * Sets up the View and populate with any data received from the observers
     */
    @SuppressLint("SetTextI18n")
    private fun setupRecordDetails(view: View)
    {
        // Does nothing when record is null. It can be called many times, and each call re-reads
        // every field and re-sets the click listeners, which replace the previous ones.
        if (record != null) {
            // completed date
            val completedDateText = view.findViewById<TextView>(R.id.completed_date_text_view)
            completedDateText.text = record!!.completedDateString()
            completedDateText.setTextColor(Color.DKGRAY)
            // operator
            val operatorText = view.findViewById<TextView>(R.id.induction_operator_text_view)
            // An empty operator name shows the "select" prompt.
            if (record!!.operatorName.isEmpty())
                operatorText.text = getString(R.string.select)
            else
                operatorText.text = record!!.operatorName
            // The operator can be changed only while creating, or on an existing record that has
            // not been sent yet; otherwise the label is greyed out and gets no click handler.
            if (fillingInRecord || (!addRecord && hasBeenSent)) {
                operatorText.isEnabled = false
                operatorText.setTextColor(Color.DKGRAY)
            }
            else {
                operatorText.isEnabled = true
                operatorText.setTextColor(Color.BLUE)
                operatorText.setOnClickListener { operatorClicked() }
            }
            // sent date
            val sentLayout = view.findViewById<LinearLayout>(R.id.sent_date_layout)
            // The sent row is hidden while creating and in fill-in mode; managers see it on
            // existing records.
            if (addRecord || fillingInRecord) {
                sentLayout.visibility = View.GONE
            }
            else {
                sentLayout.visibility = View.VISIBLE
                val sentDateText = view.findViewById<TextView>(R.id.sent_date_text_view)
                sentDateText.text = record!!.sentDateString()
                // Users with user-editing rights can tap the sent date to send an incomplete
                // record, including one that was already sent.
                if (GeneralHelper.user.addEditUsersEnabled() && !record!!.isCompleted()) {
                    sentDateText.isEnabled = true
                    sentDateText.setTextColor(Color.BLUE)
                    sentDateText.setOnClickListener { sendInductionClicked() }
                }
                else {
                    sentDateText.isEnabled = false
                    sentDateText.setTextColor(Color.DKGRAY)
                }
            }
            // select template
            val tempLayout = view.findViewById<LinearLayout>(R.id.induction_template_layout)
            // The template row is hidden in fill-in mode and on completed records.
            if (fillingInRecord || record!!.isCompleted()) {
                tempLayout.visibility = View.GONE
            }
            else {
                tempLayout.visibility = View.VISIBLE
                val templateText = view.findViewById<TextView>(R.id.induction_template_text_view)
                // It becomes read-only when the user lacks editing rights or an existing record
                // was sent, and then shows "none" rather than "select" when empty.
                if (!GeneralHelper.user.addEditUsersEnabled() || (!addRecord && hasBeenSent)) {
                    templateText.isEnabled = false
                    templateText.setTextColor(Color.DKGRAY)
                    if (record!!.templateName.isEmpty())
                        templateText.text = getString(R.string.none)
                    else
                        templateText.text = record!!.templateName
                }
                else {
                    templateText.isEnabled = true
                    templateText.setTextColor(Color.BLUE)
                    if (record!!.templateName.isEmpty())
                        templateText.text = getString(R.string.select)
                    else
                        templateText.text = record!!.templateName
                    templateText.setOnClickListener { templateClicked() }
                }
            }
            // notes
            val notesTextView = view.findViewById<EditText>(R.id.induction_notes_edit_text)
            val notesLL = view.findViewById<LinearLayout>(R.id.induction_notes_layout)
            // The notes section appears only when record.notesEnabled is true, and it is editable
            // only in fill-in mode on an incomplete record.
            if (record!!.notesEnabled) {
                notesLL.visibility = View.VISIBLE
                if (fillingInRecord && !record!!.isCompleted()) {
                    notesTextView.isEnabled = true
                    if (record!!.notes.isEmpty()) {
                        // The field is left alone while it has focus, so a re-render triggered by
                        // a remote change does not overwrite text the operator is typing. The grey
                        // placeholder appears only while the field is unfocused.
                        if (!notesTextView.hasFocus()) {
                            notesTextView.setText(getString(R.string.notes_empty_message))
                            notesTextView.setTextColor(Color.rgb(128, 128, 128))
                        }
                    }
                    else if (!notesTextView.hasFocus()) {
                        notesTextView.setText(record!!.notes)
                    }
                }
                else {
                    notesTextView.isEnabled = false
                    // Read-only notes show "none" when empty, not the placeholder.
                    if (record!!.notes.isEmpty())
                        notesTextView.setText(getString(R.string.none))
                    else
                        notesTextView.setText(record!!.notes)
                }
            }
            else {
                notesLL.visibility = View.GONE
            }
            // files
            if (record!!.files.isNotEmpty()) {
                filesAdapter.setFileItems(record!!.files)
            }
            filesAdapter.notifyDataSetChanged()
            val filesListLayout = view.findViewById<LinearLayout>(R.id.induction_files_layout)
            val filesTextView = view.findViewById<TextView>(R.id.addFile)
            if (record!!.filesEnabled) {
                filesListLayout.visibility = View.VISIBLE
                // Only an operator filling in an incomplete record gets the add link. Otherwise
                // the link becomes a disabled "no files" label that is shown only when there are
                // no files.
                if (fillingInRecord && !record!!.isCompleted()) {
                    filesTextView.visibility = View.VISIBLE
                    filesTextView.isEnabled = true
                    filesTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    filesTextView.text = getString(R.string.add)
                    filesTextView.setOnClickListener {
                        // Ignored while an upload or a download is running.
                        if (!downloadingFile)
                            addFileClicked()
                    }
                }
                else {
                    filesTextView.isEnabled = false
                    filesTextView.setTextColor(Color.DKGRAY)
                    filesTextView.text = getString(R.string.no_files)
                    if (record!!.files.isEmpty())
                        filesTextView.visibility = View.VISIBLE
                    else
                        filesTextView.visibility = View.GONE
                }
            }
            else {
                filesListLayout.visibility = View.GONE
            }
            //switches
            val switchesLayout = view.findViewById<LinearLayout>(R.id.induction_include_switches_layout)
            // The include switches are shown only to users with editing rights who are not filling
            // in, on a new record or one not yet sent.
            if (!fillingInRecord && GeneralHelper.user.addEditUsersEnabled() && (addRecord || !hasBeenSent)) {
                switchesLayout.visibility = View.VISIBLE
                val canMakeNotes = view.findViewById<SwitchCompat>(R.id.can_make_notes_switch)
                canMakeNotes.isChecked = record!!.notesEnabled
                canMakeNotes.setOnClickListener {
                    if (canMakeNotes.isChecked) {
                        // Each toggle sends the new flag through record.update and shows or hides
                        // the matching section at once, without waiting for a re-render.
                        record!!.update(hashMapOf("notesEnabled" to true))
                        notesLL.visibility = View.VISIBLE
                    }
                    else {
                        record!!.update(hashMapOf("notesEnabled" to false))
                        notesLL.visibility = View.GONE
                    }
                }
                val canAttachFiles = view.findViewById<SwitchCompat>(R.id.can_attach_files_switch)
                canAttachFiles.isChecked = record!!.filesEnabled
                canAttachFiles.setOnClickListener {
                    if (canAttachFiles.isChecked) {
                        record!!.update(hashMapOf("filesEnabled" to true))
                        filesListLayout.visibility = View.VISIBLE
                    }
                    else {
                        record!!.update(hashMapOf("filesEnabled" to false))
                        filesListLayout.visibility = View.GONE
                    }
                }
            }
            else {
                switchesLayout.visibility = View.GONE
            }

            //induction items list
            if (record!!.items.isNotEmpty()) {
                templateItemsAdapter.setItems(record!!.items)
                templateItemsAdapter.setCanEdit(fillingInRecord && !record!!.isCompleted())
            }
            templateItemsAdapter.notifyDataSetChanged()

            //complete button
            val completeButtonLayout = view.findViewById<LinearLayout>(R.id.complete_induction_layout)
            // The button appears only in fill-in mode. On a completed record it reads "Completed"
            // and is disabled, so completion cannot be repeated from here.
            if (fillingInRecord) {
                completeButtonLayout.visibility = View.VISIBLE
                val completeButton = view.findViewById<Button>(R.id.complete_induction_button)
                if (record!!.isCompleted()) {
                    completeButton.text = "Completed"
                    completeButton.isEnabled = false
                }
                else {
                    completeButton.text = "Complete"
                    completeButton.isEnabled = true
                    completeButton.setOnClickListener { completeButtonPressed() }
                }
            }
            else {
                completeButtonLayout.visibility = View.GONE
            }
        }
    }
    // endregion

    // region EditText Methods, Fragment Interaction
    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String)
    {
        // On Done with non-empty text that differs from the value captured at setup, the text goes
        // into record.notes and, in fill-in mode, to the database; the event is then consumed.
        // Empty text or other actions return false and keep the default handling.
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (v.text.isNotEmpty()) {
                    if (v.text.toString() != currentValue) {
                        if (key == "notes") {
                            record!!.notes = v.text.toString()
                            if (fillingInRecord)
                                record!!.update(hashMapOf(key to v.text.toString()))
                        }
                    }
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        // The focus handler saves on focus loss and manages the placeholder. Example: with empty
        // notes, gaining focus clears the field and turns it black, and leaving it empty restores
        // the grey placeholder. Typing "ok" and leaving saves "ok".
        editText.setOnFocusChangeListener { view, hasFocus ->
            val text = view as EditText
            if (!hasFocus) {
                if (key == "notes") {
                    if (text.text.toString() != record!!.notes) {
                        record!!.notes = text.text.toString()
                        if (fillingInRecord)
                            record!!.update(hashMapOf(key to text.text.toString()))
                    }
                    else if (text.text.isEmpty()) {
                        text.setText(getString(R.string.notes_empty_message))
                        text.setTextColor(Color.rgb(128, 128, 128))
                    }
                }
            }
            else {
                if (key == "notes") {
                    if (record!!.notes.isEmpty()) {
                        text.setText("")
                        text.setTextColor(Color.BLACK)
                    }
                }
            }
        }
    }

    private fun operatorClicked()
    {
        // The picker's result is stored on record, written through record.update, and shown on the
        // label straight away.
        val fragment = EditSelectedOperatorDialogFragment(object : OnFragmentInteractionListener {
            override fun onOperatorSelected(type: OperatorType, opId: String, opName: String)
            {
                // The operator type is stored as its enum ordinal.
                record!!.operatorType = type.ordinal
                record!!.operatorId = opId
                record!!.operatorName = opName
                record!!.update(
                    hashMapOf(
                        "operatorType" to type.ordinal,
                        "operatorId" to opId,
                        "operatorName" to opName
                    )
                )
                binding.inductionOperatorTextView.text = opName
            }
        })
        // The picker opens pre-filled with the current operator.
        fragment.currentOperatorType = record!!.operatorType()
        fragment.currentOperatorId = record!!.operatorId
        fragment.currentOperatorName = record!!.operatorName
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun templateClicked()
    {
        val fragment = SelectInductionTemplateDialogFragment(object : SelectInductionTemplateDialogFragment.OnFragmentInteractionListener {
            override fun onTemplateSelected(template: InductionTemplate)
            {
                // Id and name are set on the record at once; for an existing record they are also
                // written through record.update, while add mode leaves them for the OK save.
                record!!.templateId = template.id
                record!!.templateName = template.name

                if (!addRecord) {
                    record!!.update(
                        hashMapOf(
                            "templateId" to template.id,
                            "templateName" to template.name,
                        )
                    )
                }

                // create each item and add it to the induction
                record!!.items.clear()
                // Every template item starts blank: checkboxes false, text entries an empty
                // string, and every other type null. The items then replace the record's list.
                for (item in template.items) {
                    when (item.type) {
                        InductionItemType.Checkbox.ordinal -> item.value = false
                        InductionItemType.TextEntry.ordinal -> item.value = ""
                        else -> item.value = null
                    }
                    record!!.items.add(item)
                }

                // sort items by index for correct order
                if (record!!.items.size > 1) {
                    // Sorting by index keeps row order, and therefore the adapter positions used
                    // as list indexes, in the template's intended order.
                    record!!.items.sortBy { it.index }
                }
                // commit fields
                if (!addRecord) {
                    // Existing records get the new item list committed at once; new ones keep it
                    // until OK.
                    record!!.commitItems()
                }

                // The label is updated directly so the new name shows without a re-render.
                binding.inductionTemplateTextView.text = template.name
                binding.inductionTemplateTextView.isEnabled = true
                binding.inductionTemplateTextView.setTextColor(Color.BLUE)

                templateItemsAdapter.setItems(record!!.items)
                // Picking a template never makes the values editable; only an operator's fill-in
                // mode does that.
                templateItemsAdapter.setCanEdit(false)
                templateItemsAdapter.notifyDataSetChanged()
            }
        })
        // An already chosen template is preselected in the picker.
        if (record!!.templateId.isNotEmpty())
            fragment.selectedTemplateId = record!!.templateId
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Implemented by the callback given to EditSelectedOperatorDialogFragment in operatorClicked.
     */
    interface OnFragmentInteractionListener {
        fun onOperatorSelected(type: OperatorType, opId: String, opName: String)
    }

    /**
     * Implemented by the items adapter's callback object; each method receives the row position,
     * which indexes record.items.
     */
    interface OnItemListInteractionListener {
        fun onCheckBoxInteractionListener(index: Int)
        fun onDateEntryInteractionListener(index: Int)
        fun onEditTextLostFocus(index: Int, newString: String)
    }
    // endregion

    // region Induction Methods
    private fun sendInductionClicked()
    {
        // Asks for confirmation first. Contractors are messaged by email through a backend call;
        // any other operator type is simply marked as sent.
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("Send Induction")
        builder.setMessage("Are you sure you wish to send this induction to the operator?")
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        builder.setPositiveButton("Send") { dialog, _ ->
            if (record!!.operatorType == OperatorType.Contractor.ordinal) {
                // A contractor send needs the contractor list to be loaded, the contractor to be
                // found by operatorId, and a non-empty email. Each failure shows its own error.
                if (contractorsLoaded) {
                    var contractorIndex = -1
                    for ((ind, contractor) in allContractors.withIndex()) {
                        if (contractor.id == record!!.operatorId) {
                            contractorIndex = ind
                            break
                        }
                    }
                    if (contractorIndex > -1) {
                        val selectedContractor = allContractors[contractorIndex]
                        if (selectedContractor.email.isNotEmpty()) {
                            // The record is marked as sent only in the success branch of the
                            // returned task's completion listener.
                            GeneralHelper.sendContractorInductionMessage(selectedContractor.email, selectedContractor.id, record!!.id)
                                .addOnCompleteListener { task ->
                                    if (!task.isSuccessful) {
                                        val e = task.exception
                                        if (e is FirebaseFunctionsException) {
                                            Log.d("sendContractorInductionMessage:Exception", "${e.code} : ${e.details}")
                                        }
                                        Log.w("GeneralHelper", "sendContractorInductionMessage:onFailure", e)
                                        // The task can finish after the fragment is detached, so
                                        // the error alert is shown only while a context exists.
                                        if (context != null) GeneralHelper.displayErrorAlert(context, "Induction could not be sent to the contractor")
                                    }
                                    else {
                                        // The record is marked as sent only once the message has
                                        // gone.
                                        inductionHasBeenSent()
                                    }
                                }
                        }
                        else {
                            GeneralHelper.displayErrorAlert(context, "Contractor has no email address assigned")
                        }
                    }
                    else {
                        GeneralHelper.displayErrorAlert(context, "Contractor not found")
                    }
                }
                else {
                    GeneralHelper.displayErrorAlert(context, "Contractors not loaded")
                }
            }
            else {
                // Non-contractor operators receive no message; the sent date is written at once.
                inductionHasBeenSent()
                dialog.dismiss()
            }
        }
        builder.create().show()
    }

    private fun completeButtonPressed()
    {
        // Confirmation first, then the completion date is written and the screen locked locally
        // without waiting for a re-render.
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("Induction Complete")
        builder.setMessage("Are you sure you have completed this induction?")
        builder.setNegativeButton("No") { dialog, _ ->
            dialog.dismiss()
        }
        builder.setPositiveButton("Yes") { dialog, _ ->
            val currDate = Date().time.toDouble() / 1000
            record!!.update(hashMapOf("completedDate" to currDate))
            val completeButton = requireView().findViewById<Button>(R.id.complete_induction_button)
            completeButton.text = "Completed"
            completeButton.isEnabled = false
            val completedDateText = requireView().findViewById<TextView>(R.id.completed_date_text_view)
            completedDateText.text = record!!.completedDateString()
            val notesTextView = requireView().findViewById<EditText>(R.id.induction_notes_edit_text)
            // Clearing focus first lets the notes focus handler save pending text before the field
            // is disabled.
            if(notesTextView.isFocused) notesTextView.clearFocus()
            notesTextView.isEnabled = false
            // Item rows become read-only as soon as the record is completed.
            templateItemsAdapter.setCanEdit(false)
            templateItemsAdapter.notifyDataSetChanged()
            dialog.dismiss()
        }
        builder.create().show()
    }

    private fun inductionHasBeenSent()
    {
        // The sent date is written in seconds and the flag set even when the view is gone. The
        // rest locks the operator, the template and the switches, as setupRecordDetails does for a
        // sent record.
        val currDate = Date().time.toDouble() / 1000
        record!!.update(hashMapOf("sentDate" to currDate))
        hasBeenSent = true
        if (view == null) return
        val sentDateText = requireView().findViewById<TextView>(R.id.sent_date_text_view)
        sentDateText.text = record!!.sentDateString()
        val operatorText = requireView().findViewById<TextView>(R.id.induction_operator_text_view)
        operatorText.isEnabled = false
        operatorText.setTextColor(Color.DKGRAY)
        val templateText = requireView().findViewById<TextView>(R.id.induction_template_text_view)
        templateText.isEnabled = false
        templateText.setTextColor(Color.DKGRAY)
        val switchesLayout = requireView().findViewById<LinearLayout>(R.id.induction_include_switches_layout)
        switchesLayout.visibility = View.GONE
    }
    // endregion

    // region Files Methods
    /**
     * initFilesSwipe
     * initialises the files recycler view with a swipe listener
     */
    private fun initFilesSwipe()
    {
        // Only left swipes are handled, and rows cannot be dragged; this is attached only in
        // fill-in mode.
        val itemTouchHelper =
            ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean
                {
                    //DO NOTHING
                    return false
                }

                // The adapter is refreshed first so the swiped row returns to its place whether or
                // not the user confirms the delete.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int)
                {
                    // refresh the adapter to update the widgets
                    filesAdapter.notifyDataSetChanged()
                    // Rows whose holder has no file item are ignored.
                    val file = (viewHolder as FilesRecyclerViewAdapter.ViewHolder).mItem
                    if (file != null) {
                        if (direction == ItemTouchHelper.LEFT) {
                            val builder = AlertDialog.Builder(
                                context!!,
                                com.milenia.farmsimple.R.style.SwipeDialogTheme
                            )
                            builder.setTitle("Delete File")
                            builder.setMessage("Are you sure you wish to delete this file (" + file.fileName + ")?\n\nThis action cannot be undone")
                            builder.setNegativeButton("Cancel") { dialog, _ ->
                                dialog.dismiss()
                            }
                            // Confirming refreshes the file's storage reference for this record,
                            // deletes the stored object, and removes the file from record.files
                            // and the adapter.
                            builder.setPositiveButton("Delete") { dialog, _ ->
                                file.reloadFileReference(record!!.id)
                                file.fileRef!!.delete()
                                record!!.files.remove(file)
                                filesAdapter.removeFile(file)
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
                    isCurrentlyActive: Boolean
                )
                {
                    // The red background and the delete icon are drawn only during a swipe, and
                    // only while the row moves left (dX below zero).
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        val itemView = viewHolder.itemView
                        val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                        // The icon is a square one third of the row's height. For a 90 px row it
                        // is 30 px, placed 30 px in from the right edge and from the top and
                        // bottom.
                        val width = height / 3
                        val p = Paint()
                        if (dX < 0) {
                            p.color =
                                ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            val background =
                                RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                            c.drawRect(background, p)
                            val icon: Bitmap =
                                BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val iconDest =
                                RectF(itemView.right.toFloat() - 2 * width, itemView.top.toFloat() + width, itemView.right.toFloat() - width, itemView.bottom.toFloat() - width)
                            c.drawBitmap(icon, null, iconDest, p)
                            // The default drawing runs only inside this left-swipe branch.
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }

                    }
                }
            })
        itemTouchHelper.attachToRecyclerView(filesRecyclerView)
    }

    private fun addFileClicked()
    {
        val fileSelectorDialog = SelectFileDialogFragment(object : SelectFileDialogFragment.OnFragmentInteractionListener {
            override fun onFileSelected(selected: File)
            {
                // The shared flag blocks another add or a download until this upload succeeds or
                // fails.
                downloadingFile = true
                // create the path in the cloud storage
                val storageRef: StorageReference = FirebaseStorage.getInstance().reference
                val cloudStorage =
                    storageRef.child("/" + GeneralHelper.subscription.id + "/" + FirebaseStorageOrigin.Induction.databaseString() + "/" + record!!.id)

                val cloudFileStorage = cloudStorage.child(selected.name)
                // A content URI from the app's FileProvider, with an authority of the package name
                // plus ".fileprovider", is what putFile receives.
                val localFile = FileProvider.getUriForFile(context!!, context!!.packageName + ".fileprovider", selected)

                // incorporate an upload progress bar that disappears after upload finishes.
                val progressBar = view!!.findViewById<ProgressBar>(R.id.add_file_progress_bar)
                // The bar runs from 0 to 100 and is hidden again on success or failure.
                progressBar.progress = 0
                progressBar.max = 100
                progressBar.visibility = View.VISIBLE

                // use an upload task to actually upload the file and
                // monitor its progress.
                val uploadTask: UploadTask = cloudFileStorage.putFile(localFile)
                // Register observers to listen for when the upload is done or if it fails
                uploadTask.addOnFailureListener {
                    // Handle unsuccessful uploads
                    downloadingFile = false
                    // On failure the flag is cleared and the storage error message is shown in a
                    // dialog.
                    progressBar.visibility = View.GONE
                    val builder = AlertDialog.Builder(context!!)
                    builder.setTitle("Error")
                    builder.setMessage(it.localizedMessage)
                    builder.setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                    }
                    builder.create().show()
                }.addOnSuccessListener { // Handle successful uploads

                    // On success only the flag and the progress bar are reset.
                    downloadingFile = false
                    progressBar.visibility = View.GONE
                }.addOnProgressListener { taskSnapshot -> // observe upload progress
                    val progress = (100.0 * taskSnapshot.bytesTransferred) / taskSnapshot.totalByteCount
                    // The percentage is computed in doubles: 512 of 2048 bytes gives 25.0, shown
                    // as 25.
                    progressBar.progress = progress.toInt()
                }

            }
        })
        fileSelectorDialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    fun openFile(selectedFile: ActivityFileStorage)
    {
        // Files are cached by induction id and file name in the app's external files directory. A
        // cached file opens without downloading.
        val fileLocationFile = File(requireContext().getExternalFilesDir(null), "${record!!.id}_${selectedFile.fileName}")
        if (fileLocationFile.exists()) {
            showFile(fileLocationFile)
        }
        else {
            // A download starts only when no other transfer is running; otherwise the tap is
            // ignored.
            if (!downloadingFile) {
                downloadingFile = true
                // The row position lets progress be drawn on the matching file row.
                val index = filesAdapter.getFileIndex(selectedFile)
                selectedFile.reloadFileReference(record!!.id)
                val ref = selectedFile.fileRef
                ref?.let {
                    val downloadTask = it.getFile(fileLocationFile)
                    downloadTask?.addOnSuccessListener { _ ->
                        showFile(fileLocationFile)
                        // A progress value of -1 ends the row's progress display after success or
                        // failure.
                        filesAdapter.setProgress(-1, index)
                        downloadingFile = false
                    }?.addOnFailureListener { err ->
                        println(err.message)
                        // Deleting the partial file stops a later tap from opening a broken cached
                        // copy.
                        fileLocationFile.delete()
                        Toast.makeText(requireContext(), "The file could not be downloaded", Toast.LENGTH_LONG).show()
                        filesAdapter.setProgress(-1, index)
                        downloadingFile = false
                    }?.addOnProgressListener { taskSnapshot ->
                        val progress =
                            (if (taskSnapshot.totalByteCount > 0) (100 * taskSnapshot.bytesTransferred) / taskSnapshot.totalByteCount else 0L).toDouble()
                        // Integer percentage: 300 of 1000 bytes gives 30, and an unknown total of
                        // 0 gives 0 instead of dividing by zero.
                        filesAdapter.setProgress(progress.toInt(), index)
                    }
                }
            }
        }
    }

    private fun showFile(localFile: File)
    {
        // The cached file is exposed through the app's FileProvider, so the viewer receives a
        // content URI rather than a file path.
        val path = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", localFile)
        val intent: Intent = Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The URI is also put in ClipData, and read and write grant flags are added, so the
        // receiving app may open it.
        intent.clipData = ClipData.newRawUri("", path)
        // Every file is handed over as a PDF, whatever its extension.
        intent.setDataAndType(path, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            // When no installed app can handle the intent, the user sees a toast instead of a
            // crash.
            startActivity(intent)
        }
        catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "There is no app to load the PDF", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Implemented by the files adapter's callback, which forwards a tapped file to openFile.
     */
    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }
    //endregion

    // region Companion Object
    companion object {
        /**
         * The bundle key under which newInstance stores the induction parcel and onCreate reads it
         * back.
         */
        const val ARG_INDUCTION_ID = "arg_induction_id"
        /**
         * Builds the embedded, non-dialog form, with the record set before onStart needs it.
         */
        fun newInstance(induction: Induction): InductionDetailFragment
        {
            val fragment = InductionDetailFragment()
            val args = Bundle()
            args.putParcelable(ARG_INDUCTION_ID, induction)
            fragment.arguments = args
            return fragment
        }
    }
    // endregion
}
