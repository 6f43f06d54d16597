/*
 * Shows and edits one equipment inspection, either as an "Add Inspection" alert dialog built in
 * onCreateDialog (add mode) or as an embedded view for an existing record. The record arrives as a
 * parcelable argument in onCreate. onCreateView binds the checklist adapter and fills the fields,
 * and onStart listens to the subscriber's checklist templates so that checkInitialLoadComplete can
 * redraw once they have loaded. Date, equipment, template, notes and checklist-row edits all
 * change the in-memory record. Outside add mode each edit is also written to Firebase at once,
 * while in add mode nothing is written until OK builds a full map and sends it in one
 * updateChildren call.
 */
package com.milenia.farmsimple.jobs.equipmentInspections

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentEquipmentInspectionDetailBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.models.assets.ChecklistItemType
import com.milenia.farmsimple.models.assets.ChecklistTemplate
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.models.assets.EquipmentType
import com.milenia.farmsimple.models.jobs.EquipmentInspection
import com.milenia.farmsimple.paddockActivities.common.EquipmentDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Date

class EquipmentInspectionDetailFragment : BaseDialogFragment() {

    /**
     * Backing field for the view binding. It is null before inflation and again after
     * onDestroyView or onDismiss, and reading binding at those times throws.
     */
    private var _binding: FragmentEquipmentInspectionDetailBinding? = null
    private val binding get() = _binding!!
    private var isDialog = false
    /**
     * Set to true only in onCreateDialog. When false, every edit goes straight to the database
     * through the record or item; when true, edits stay local until OK is pressed.
     */
    private var addRecord = false
    private var record: EquipmentInspection? = null
    private var checklistItemsRecyclerView: RecyclerView? = null
    private var alertDialog: AlertDialog? = null
    /**
     * Stays true until the first complete template load has been handled. After that, every later
     * template value event only redraws the details.
     */
    private var initialLoad = true
    /**
     * Set by the template value listener once Firebase has delivered the whole templates node.
     * checkInitialLoadComplete waits for it.
     */
    private var checklistsLoaded = false
    /**
     * Filled by the child listener with at most one template per id. It picks the template when
     * equipment is chosen, and an empty list keeps the equipment field gray.
     */
    private var checklistTemplates: ArrayList<ChecklistTemplate> = arrayListOf()
    /**
     * In add mode this is the only place the chosen equipment is kept, because record.equipmentId
     * is not set until OK writes the map. OK refuses to save while it is null.
     */
    private var selectedEquipment: Equipment? = null

    /**
     * Callbacks from the checklist rows. Each index points into record.items in the order the
     * adapter was given them.
     */
    interface OnItemListInteractionListener {
        fun onEditTextLostFocus(index: Int, newString: String)
        fun onCheckBoxInteractionListener(index: Int)
    }

    /**
     * Text entered in a row is stored when it loses focus. NumberEntry text is parsed as a Double,
     * so "12.5" gives 12.5, while "abc" or empty text gives 0.0. Every other type stores the raw
     * string.
     */
    private var checklistItemsAdapter = ChecklistItemRecyclerViewAdapter(object: OnItemListInteractionListener {
        override fun onEditTextLostFocus(index: Int, newString: String) {
            val item = record!!.items[index]
            if (item.type() == ChecklistItemType.NumberEntry) {
                if (newString.isNotEmpty()) {
                    item.value = newString.toDoubleOrNull() ?: 0.0
                } else {
                    item.value = 0.0
                }
            } else {
                if (newString.isNotEmpty()) {
                    item.value = newString
                } else {
                    item.value = ""
                }
            }
            // Only existing records write at once, and only this one item, under items/<item id>
            // beneath the record's own URL. In add mode the item is sent later with the whole
            // record.
            if (!addRecord) {
                val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(record!!.url).child("items/${item.id}")
                item.commit(ref)
            }
        }

        // The checkbox row flips the item's stored boolean and, for an existing record, commits
        // just that item.
        override fun onCheckBoxInteractionListener(index: Int) {
            val item = record!!.items[index]
            item.toggleBoolean()
            if (!addRecord) {
                val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(record!!.url).child("items/${item.id}")
                item.commit(ref)
            }
        }
    })

    companion object {
        const val ARG_EQUIPMENT_INSPECTION_ID = "equipment_inspection_id"

        // Puts the inspection into the arguments bundle under ARG_EQUIPMENT_INSPECTION_ID, where
        // onCreate reads it back.
        fun newInstance(equipmentInspection: EquipmentInspection) : EquipmentInspectionDetailFragment {
            val fragment = EquipmentInspectionDetailFragment()
            val args = Bundle()
            args.putParcelable(ARG_EQUIPMENT_INSPECTION_ID, equipmentInspection)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 33 and later use the typed getParcelable, and older versions use the untyped one. If
        // the key is missing or null, record keeps its previous value.
        arguments?.let {
            if (it.containsKey(ARG_EQUIPMENT_INSPECTION_ID)) {
                val parcelable: EquipmentInspection? =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            it.getParcelable(ARG_EQUIPMENT_INSPECTION_ID, EquipmentInspection::class.java)
                        } else {
                            it.getParcelable(ARG_EQUIPMENT_INSPECTION_ID)
                        }
                if (parcelable != null) {
                    record = parcelable
                }
            }
        }
    }

    /**
     * Add-mode entry point. The binding is inflated here so that onCreateView reuses it rather
     * than inflating a second view tree.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        addRecord = true
        _binding = FragmentEquipmentInspectionDetailBinding.inflate(layoutInflater)
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)
        builder.setTitle("Add Inspection")
        builder.setNegativeButton("CANCEL")
        { dialog, _ ->
            dialog.dismiss()
        }
        // The positive button gets no listener here. Its click handler is set in the show listener
        // instead, so that a failed check leaves the dialog open instead of closing it
        // automatically.
        builder.setPositiveButton("OK", null)
        alertDialog = builder.create()
        alertDialog!!.setOnShowListener {
            alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (record != null) {
                    // Clearing focus fires the notes focus-change listener, which copies typed but
                    // unsaved text into record.notes before the map below reads it.
                    binding.inspectionNotesEditText.clearFocus()
                    if (selectedEquipment == null) {
                        GeneralHelper.displayErrorAlert(context, "No equipment specified")
                    } else {
                        // A date of 0.0 means unset, so the current time is used, stored in
                        // seconds. For example, 1,700,000,000,500 ms becomes 1700000000.5.
                        if (record!!.date == 0.0) {
                            record!!.date = Date().time.toDouble() / 1000
                        }
                        // Equipment fields come from selectedEquipment rather than the record,
                        // because in add mode equipmentClicked only stores the choice there.
                        val dataDict: HashMap<String, Any?> = hashMapOf(
                            "equipmentId" to selectedEquipment!!.id,
                            "equipmentName" to selectedEquipment!!.description(),
                            "notes" to record!!.notes,
                            "operatorId" to record!!.operatorId,
                            "operatorName" to record!!.operatorName,
                            "templateId" to record!!.templateId,
                            "templateName" to record!!.templateName,
                            "createdDate" to record!!.createdDate,
                            "date" to record!!.date
                        )

                        // Add items
                        if (record!!.items.isNotEmpty()) {
                            // Items are keyed by item id. Each value is read through the typed
                            // getter for its type, so a checkbox is saved as a boolean and a
                            // number entry as a double.
                            val itemsDict = HashMap<String, HashMap<String, Any?>>()
                            for (item in record!!.items) {
                                val insertDict: HashMap<String, Any?> = hashMapOf(
                                    "description" to item.description,
                                    "index" to item.index,
                                    "type" to item.type,
                                    "value" to when (item.type()) {
                                        ChecklistItemType.Checkbox -> item.getValueBoolean()
                                        ChecklistItemType.TextEntry -> item.getValueString()
                                        ChecklistItemType.NumberEntry -> item.getValueDouble()
                                    }
                                )
                                itemsDict[item.id] = insertDict
                            }
                            dataDict["items"] = itemsDict
                        }

                        // A record with no id gets a fresh push() key under the subscriber's
                        // equipmentInspections. Otherwise its own id is reused, and the node at
                        // that path is replaced.
                        val key: String = if (record!!.id.isEmpty()) {
                            db.child("subscribers/${GeneralHelper.subscription.id}/equipmentInspections").push().key.toString()
                        } else {
                            record!!.id
                        }

                        // updateChildren with a full path replaces the whole inspection node with
                        // dataDict, including the items map when the record has items.
                        val childUpdates = HashMap<String, Any>()
                        childUpdates["subscribers/${GeneralHelper.subscription.id}/equipmentInspections/$key"] = dataDict
                        db.updateChildren(childUpdates)
                        alertDialog!!.dismiss()
                    }
                }
            }
        }
        isDialog = true

        return alertDialog!!
    }

    /**
     * In dialog mode the binding is released here as well as in onDestroyView, matching its
     * inflation in onCreateDialog.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _binding = null
    }

    /**
     * Used by both modes. It wires the adapter, fills the fields from record and attaches the
     * notes listeners.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The dialog may already have inflated the binding
        if (_binding == null) {
            _binding = FragmentEquipmentInspectionDetailBinding.inflate(inflater, container, false)
        }
        val view = binding.root

        // Set up the adapter
        checklistItemsRecyclerView = binding.inspectionItemList
        checklistItemsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        checklistItemsRecyclerView!!.adapter = checklistItemsAdapter
        // The adapter is emptied here, and setupRecordDetails below refills it only when the
        // record already has items.
        checklistItemsAdapter.clearItems()

        val recordDetailsView = binding.root
        setupRecordDetails(recordDetailsView)
        // record!! requires the fragment to have been created with a record argument. The notes
        // listeners compare against this starting value.
        setupEditTextListeners(binding.inspectionNotesEditText, "notes", record!!.notes)

        requireActivity().title = "Inspection"

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * A child listener collects templates one by one. A value listener on the same node fires
     * after the initial children have been delivered and again on every later change, which drives
     * checkInitialLoadComplete.
     */
    override fun onStart() {
        super.onStart()

        // Checklist Templates
        val templatesRef = db.child("subscribers/${GeneralHelper.subscription.id}/checklistTemplates")
        val templatesListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // onStart can run again while checklistTemplates keeps its contents, so a template
                // whose id is already in the list is not added twice.
                val templateId = dataSnapshot.key!!
                val template = ChecklistTemplate(templateId, dataSnapshot)
                var mustAddItem = true
                checklistTemplates.forEachIndexed { index, t ->
                    if (t.id == template.id) {
                        mustAddItem = false
                        return@forEachIndexed
                    }
                }
                if (mustAddItem) {
                    checklistTemplates.add(template)
                }
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
        }
        templatesRef.addChildEventListener(templatesListener)
        // Both listeners are handed to the base class along with their reference.
        appendChildFirebaseObserver(templatesRef, templatesListener)
        val templatesValueListener = object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                checklistsLoaded = true
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        templatesRef.addValueEventListener(templatesValueListener)
        appendValueFirebaseObserver(templatesRef, templatesValueListener)
    }

    /**
     * Asks the adapter to drop focus when the fragment stops, so a row being edited can report its
     * text through onEditTextLostFocus.
     */
    override fun onStop() {
        super.onStop()
        checklistItemsAdapter.surrenderFocus()
    }

    /**
     * Runs the first-load step once templates are known. If the context is gone, nothing changes
     * and the next value event tries again. With no templates in add mode, an error is shown and
     * OK also closes the add dialog. With no templates for an existing record, OK on a warning
     * ends the first load and redraws, leaving equipment uneditable. With templates present, the
     * first load ends and the view redraws at once.
     */
    private fun checkInitialLoadComplete() {
        if (initialLoad) {
            if (checklistsLoaded) {
                if (context != null) {
                    if (checklistTemplates.isEmpty()) {
                        if (addRecord) {
                            val errorDialog = AlertDialog.Builder(context!!)
                            errorDialog.setTitle("Error")
                            errorDialog.setMessage("No Checklist Templates exist.\nAdd a template via Assets -> Other Assets -> Checklist Templates.")
                            errorDialog.setPositiveButton("OK") { dialog, _ ->
                                dialog.dismiss()
                                alertDialog!!.dismiss()
                            }
                            errorDialog.create().show()
                        } else {
                            val errorDialog = AlertDialog.Builder(context!!)
                            errorDialog.setTitle("Warning")
                            errorDialog.setMessage("No Checklist Templates exist.\nCannot change equipment")
                            errorDialog.setPositiveButton("OK") { dialog, _ ->
                                initialLoad = false
                                setupRecordDetails(binding.root)
                                dialog.dismiss()
                            }
                            errorDialog.create().show()
                        }
                    } else {
                        initialLoad = false
                        setupRecordDetails(binding.root)
                    }
                }
            }
        } else {
            // After the first load, each template change redraws only while a binding exists,
            // because the view may already be gone.
            _binding?.let { setupRecordDetails(it.root) }
        }
    }

    /**
     * Copies record into the views. It is called from onCreateView and again after template loads,
     * so it must cope with being run repeatedly. The date is clickable only in add mode.
     */
    private fun setupRecordDetails(view: View) {
        if (record != null) {
            val dateTextView = view.findViewById<TextView>(R.id.inspection_date_text_view)
            dateTextView.text = record!!.dateString()
            if (addRecord) {
                dateTextView.setTextColor(Color.BLUE)
                dateTextView.setOnClickListener {
                    dateClicked()
                }
            } else {
                dateTextView.setTextColor(Color.DKGRAY)
            }

            // Operator
            val operatorTextView = view.findViewById<TextView>(R.id.inspection_operator_text_view)
            operatorTextView.text = record!!.operatorName
            operatorTextView.setTextColor(Color.DKGRAY)

            val equipmentTextView = view.findViewById<TextView>(R.id.inspection_equipment_text_view)
            // An empty equipmentId means no equipment has been saved on the record yet, so the
            // field shows the in-memory selection or the select prompt. Otherwise the equipment is
            // looked up again so that selectedEquipment matches the saved one.
            if (record!!.equipmentId.isEmpty()) {
                equipmentTextView.text = selectedEquipment?.description() ?: getString(R.string.select)
           } else {
                selectedEquipment = GeneralHelper.getEquipment(record!!.equipmentId, GeneralHelper.equipment)
                equipmentTextView.text = record!!.equipmentName
            }
            // Equipment stays gray until at least one template has loaded. Because the first
            // redraw happens before that, the field turns blue and clickable only after the
            // template load.
            if (checklistTemplates.isEmpty()) {
                equipmentTextView.setTextColor(Color.DKGRAY)
            } else {
                equipmentTextView.setTextColor(Color.BLUE)
                equipmentTextView.setOnClickListener {
                    equipmentClicked()
                }
            }

            // Template
            val templateTextView = view.findViewById<TextView>(R.id.inspection_template_text_view)
            // A template can only be chosen once equipment is known, whether saved or just
            // selected. Until then the field shows "Default" and is disabled.
            if (record!!.equipmentId.isEmpty() && selectedEquipment == null) {
                templateTextView.isEnabled = false
                templateTextView.setTextColor(Color.DKGRAY)
                templateTextView.text = "Default"

            } else {
                templateTextView.isEnabled = true
                templateTextView.setTextColor(Color.BLUE)
                if (record!!.templateName.isEmpty()) {
                    templateTextView.text = "Default"
                } else {
                    templateTextView.text = record!!.templateName
                }
            }
            templateTextView.setOnClickListener {
                templateClicked()
            }

            // The adapter is refreshed on every call, but it only gets items, and is made
            // editable, when the record has some.
            if (record!!.items.isNotEmpty()) {
                checklistItemsAdapter.setItems(record!!.items)
                checklistItemsAdapter.setCanEdit(true)
            }
            checklistItemsAdapter.notifyDataSetChanged()

            val notesEditText = view.findViewById<EditText>(R.id.inspection_notes_edit_text)
            // Empty notes show a gray placeholder only while the field is unfocused, so a redraw
            // does not wipe text the user is typing.
            if (record!!.notes.isEmpty()) {
                if (!notesEditText.hasFocus()) {
                    notesEditText.setText(getString(R.string.notes_empty_message))
                    notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
                }
            } else {
                notesEditText.setText(record!!.notes)
                notesEditText.isEnabled = true
            }
        }
    }

    /**
     * Only the "notes" key saves anything. savedValue is shared by both listeners below, so a save
     * from either one updates the value Done compares against.
     */
    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (v.text.isNotEmpty()) {
                    // savedValue starts as the value captured when the listener is set and follows
                    // each save. Done with empty text is not handled and saves nothing.
                    if (v.text.toString() != savedValue && key == "notes") {
                        record!!.notes = v.text.toString()
                        savedValue = v.text.toString()
                        if (!addRecord) {
                            val map = hashMapOf(key to v.text.toString())
                            record!!.update(map)
                        }
                    }
                    handled = true
                }
            }
            handled
        }
        // On focus gain the placeholder is cleared when notes are empty. On focus loss any
        // difference from record.notes is saved, so clearing "Oil low" to empty saves "" and does
        // not restore the placeholder until the next redraw.
        editText.setOnFocusChangeListener { v, hasFocus ->
            val eT = v as EditText
            if (hasFocus) {
                if (key == "notes") {
                    if (record!!.notes.isEmpty()) {
                        eT.setText("")
                        eT.setTextColor(Color.BLACK)
                    }
                }
            } else {
                if (key == "notes") {
                    if (eT.text.toString() != record!!.notes) {
                        record!!.notes = eT.text.toString()
                        savedValue = eT.text.toString()
                        if (!addRecord) {
                            val map = hashMapOf(key to eT.text.toString())
                            record!!.update(map)
                        }
                    } else {
                        // The text matches record.notes here, so empty text means notes are still
                        // empty and the placeholder returns.
                        if (eT.text.isEmpty()) {
                            eT.setText(getString(R.string.notes_empty_message))
                            eT.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the date-time picker on the current record date. A new value updates the record and
     * label, and a write happens only when the value actually changed and the record is not being
     * added.
     */
    private fun dateClicked() {
        val date: Double = record!!.date

        val dialogFragment = DateAndTimeFragment(date, object: DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(newDate: Double) {
                if (newDate != record!!.date) {
                    record!!.date = newDate
                    binding.inspectionDateTextView.text = record!!.dateString()
                    if (!addRecord) {
                        val newData = hashMapOf("date" to newDate)
                        record!!.update(newData)
                    }
                }
            }
        })

        val manager = requireActivity().supportFragmentManager
        dialogFragment.show(manager, "dialog")
    }

    /**
     * Opens the equipment picker, preselecting any saved equipment. A selection is always kept in
     * selectedEquipment, and only existing records write equipmentId and equipmentName at once.
     */
    private fun equipmentClicked() {

        val dialogFragment = EquipmentDialogFragment(object: EquipmentDialogFragment.OnFragmentInteractionListener{

            override fun onEquipmentSelected(equip: Equipment) {
                selectedEquipment = equip
                if (!addRecord) {
                    record!!.equipmentId = equip.id
                    record!!.equipmentName = equip.description()
                    val equipData = hashMapOf("equipmentId" to equip.id, "equipmentName" to equip.description())
                    record!!.update(equipData)
                }

                // Get the correct template
                val otherTemplate: ChecklistTemplate? = checklistTemplates.find { it.defaultForType[equip.equipmentType] == true}
                val templateToUse: ChecklistTemplate? = otherTemplate ?: checklistTemplates.find { it.defaultForType[EquipmentType.General.ordinal] == true} ?: if (checklistTemplates.isNotEmpty()) {
                    checklistTemplates[0]
                } else {
                    null
                }
                // The label stays "Default" only when no template exists. In that case the
                // record's template and items are left unchanged.
                var templateName = "Default"
                if (templateToUse != null) {
                    templateName = templateToUse.name
                    record!!.templateId = templateToUse.id
                    record!!.templateName = templateToUse.name
                    if (!addRecord) {
                        val templateData = hashMapOf("templateId" to templateToUse.id, "templateName" to templateToUse.name)
                        record!!.update(templateData)
                    }
                    // The record's items are replaced by the template's items, with fresh values
                    // set by type: false for a checkbox, an empty string for text, and null for
                    // anything else.
                    record!!.items.clear()
                    for (item in templateToUse.items) {
                        when (item.type) {
                            ChecklistItemType.Checkbox.ordinal -> {
                                item.value = false
                            }
                            ChecklistItemType.TextEntry.ordinal -> {
                                item.value = ""
                            }
                            else -> {
                                item.value = null
                            }
                        }
                        record!!.items.add(item)
                    }
                    // Items are put in their template order by index, which is the order the
                    // adapter shows and row callbacks index into.
                    if (record!!.items.size > 1) {
                        record!!.items.sortBy { it.index }
                    }
                    if (!addRecord) {
                        // For an existing record the whole item list is committed after the
                        // template fields.
                        record!!.commitItems()
                    }
                }
                // The labels and adapter are updated directly here rather than through
                // setupRecordDetails.
                binding.inspectionEquipmentTextView.text = equip.description()
                val templateTextView = binding.inspectionTemplateTextView
                templateTextView.text = templateName
                templateTextView.isEnabled = true
                templateTextView.setTextColor(Color.BLUE)
                checklistItemsAdapter.setItems(record!!.items)
                checklistItemsAdapter.setCanEdit(true)
                checklistItemsAdapter.notifyDataSetChanged()
            }
        }, null)
        if (record!!.equipmentId.isNotEmpty()) {
            dialogFragment.selectedEquipmentId = record!!.equipmentId
        }
        dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Like equipmentClicked but for a template the user picks. It sets the template fields,
     * rebuilds and sorts the items with reset values, writes at once only for existing records,
     * then refreshes the label and list.
     */
    private fun templateClicked() {
        val dialogFragment = SelectChecklistTemplateDialogFragment(object: SelectChecklistTemplateDialogFragment.OnFragmentInteractionListener {

            override fun onTemplateSelected(template: ChecklistTemplate) {
                record!!.templateId = template.id
                record!!.templateName = template.name
                if (!addRecord) {
                    val templateData = hashMapOf("templateId" to template.id, "templateName" to template.name)
                    record!!.update(templateData)
                }
                record!!.items.clear()
                for (item in template.items) {
                    when (item.type) {
                        ChecklistItemType.Checkbox.ordinal -> {
                            item.value = false
                        }
                        ChecklistItemType.TextEntry.ordinal -> {
                            item.value = ""
                        }
                        else -> {
                            item.value = null
                        }
                    }
                    record!!.items.add(item)
                }
                if (record!!.items.size > 1) {
                    record!!.items.sortBy { it.index }
                }
                if (!addRecord) {
                    record!!.commitItems()
                }
                val templateTextView = binding.inspectionTemplateTextView
                templateTextView.text = template.name
                templateTextView.isEnabled = true
                templateTextView.setTextColor(Color.BLUE)
                checklistItemsAdapter.setItems(record!!.items)
                checklistItemsAdapter.setCanEdit(true)
                checklistItemsAdapter.notifyDataSetChanged()
            }
        })
        // The current template, if any, is preselected in the picker.
        if (record!!.templateId.isNotEmpty()) {
            dialogFragment.selectedTemplateId = record!!.templateId
        }
        dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }
}
