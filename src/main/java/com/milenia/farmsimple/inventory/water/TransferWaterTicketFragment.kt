/*
 * Shows one transfer water ticket, which moves an amount of water from one storage to another,
 * either inside an OK/Cancel dialog or as an embedded view, and can export it as a PDF. onCreate
 * picks or builds the ticket, onCreateView binds the layout, and onStart subscribes to the ticket,
 * farms, water storages and users in the database. Once all four have reported once, every later
 * value event from any of them makes setupTicketDetails redraw every field and decide which fields
 * can be edited. Edits are pushed one field at a time through ticket.update, and the dialog's OK
 * button commits the ticket under a newly pushed key.
 */
package com.milenia.farmsimple.inventory.water

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentWaterTransferBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.models.activities.IrrigationEquipment
import com.milenia.farmsimple.models.assets.EquipmentType
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.WaterStorage
import com.milenia.farmsimple.models.inventory.TicketStatus
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.models.inventory.WaterMeteringType
import com.milenia.farmsimple.models.inventory.WaterTicket
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationEquipmentDialogFragment
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationEquipmentRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.irrigation.SelectWaterStorageDialogFragment
import com.milenia.farmsimple.personnel.timesheets.UserDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Three inputs decide what can be edited: addingTicket, readOnly and the current user's
 * waterInventoryEnabled(), all checked in setupTicketDetails. From onCreate onward the ticket must
 * be non-null, since nearly every method dereferences it with !!.
 */
class TransferWaterTicketFragment : BaseDialogFragment() {

    private var _binding: FragmentWaterTransferBinding? = null
    /**
     * The ticket on screen. Model changes go through its update call. Its url turns non-empty once
     * doneClicked has run, and the equipment swipe handler checks that to decide whether to delete
     * from the database as well.
     */
    internal var ticket: WaterTicket? = null
    /**
     * True for a new ticket. Together with the user's water inventory permission and readOnly, it
     * unlocks the from/to storage and date fields. onCreateDialog forces it to true after onCreate
     * has run.
     */
    private var addingTicket: Boolean = true
    /**
     * Read from ARG_READ_ONLY. When true, every field is drawn dark grey and disabled, and taps
     * and swipes on equipment rows do nothing.
     */
    private var readOnly: Boolean = false
    var users: ArrayList<FsUser> = arrayListOf()
    /**
     * Filled by the child listeners set up in onStart. farms and waterStorages are used to put the
     * farm name in front of storage names, both on screen and in the PDF.
     */
    var farms: ArrayList<Farm> = arrayListOf()
    var waterStorages: ArrayList<WaterStorage> = arrayListOf()

    /**
     * There is one flag per database subscription, and each is cleared by that subscription's
     * first value event. checkInitialLoadComplete waits for all four before it redraws. While
     * ticketInitialLoad is true, child events for the ticket are ignored.
     */
    var ticketInitialLoad = true
    var usersInitialLoad = true
    var farmsInitialLoad = true
    var storagesInitialLoad = true
    var initialLoad = true
    /**
     * Only true when the fragment was built through onCreateDialog. onStart then stretches the
     * dialog window to full width.
     */
    private var isDialog: Boolean = false
    /**
     * Kept so the OK button's own click handler can dismiss the dialog after committing.
     */
    private var alertDialog: AlertDialog? = null

    private var shortAnimationDuration: Int = 0

    private var equipmentRecyclerView: RecyclerView? = null
    /**
     * A tap on a row opens the equipment dialog on that entry of ticket.equipment.
     * EquipmentInteractionListener carries the row index. In read-only mode the tap opens nothing.
     */
    internal var equipmentAdapter = IrrigationEquipmentRecyclerViewAdapter(object : OnEquipmentListInteractionListener {
        override fun onListInteractionListener(index: Int) {
            if (readOnly) return
            val equipment = ticket!!.equipment[index]
            IrrigationEquipmentDialogFragment.newInstance(EquipmentInteractionListener(index), false, false, equipment, null, EquipmentType.Pump.ordinal)
                .show(requireActivity().supportFragmentManager, "dialog")
        }
    })

    // This property is only valid between onCreateView and
    // onDestroyView.
    internal val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {

                // The ticket arrives as a Parcelable under ARG_ITEM_ID. API 33 and newer use the
                // typed getParcelable overload, and older versions use the untyped one.
                var waterTicket: WaterTicket?
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    waterTicket = it.getParcelable(ARG_ITEM_ID, WaterTicket::class.java)
                } else {
                    waterTicket = it.getParcelable(ARG_ITEM_ID)
                }

                // If the key exists but holds a null parcel, a new ticket is started. If
                // ARG_ITEM_ID is missing altogether, ticket stays null. newInstance always stores
                // a non-null ticket, so tickets opened through it take this first branch with
                // addingTicket false.
                if (waterTicket != null) {
                    this.ticket = waterTicket
                    this.addingTicket = false
                }
                else {
                    this.addingTicket = true
                    // Dates are kept as seconds since the epoch in a Double. For example, 5,500 ms
                    // becomes 5.5.
                    val date: Double = Date().time.toDouble() / 1000
                    // A new ticket starts as an active transfer, with the signed-in user as
                    // operator.
                    this.ticket = WaterTicket().also {
                        it.type = TicketType.Transfer
                        it.date = date
                        it.status = TicketStatus.Active
                        it.operatorId = GeneralHelper.user.id
                        it.operatorName = GeneralHelper.user.name()
                    }
                }
            }
            if (it.containsKey(ARG_READ_ONLY)) {
                this.readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }
    }

    /**
     * In dialog mode the binding is inflated here, before onCreateView runs. onCreateView then
     * reuses it instead of inflating a second copy.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentWaterTransferBinding.inflate(layoutInflater)
        val builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)
        builder.setTitle("Add Transfer Ticket")
        // This overrides whatever onCreate decided, so the dialog always treats its ticket as new
        // and leaves the storages and date editable.
        this.addingTicket = true
        builder.setNegativeButton("CANCEL") { dialog, id ->
            dialog.dismiss()
        }
        // A listener given to the builder would dismiss the dialog on its own. Attaching the click
        // handler in the show listener instead lets the steps below run in order, with the handler
        // dismissing the dialog itself.
        builder.setPositiveButton("OK", null)
        this.alertDialog = builder.create()
        this.alertDialog!!.setOnShowListener {
            this.alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Clearing focus fires the focus-loss handlers from setupEditTextListeners. Those
                // push any typed amount and notes into the ticket before doneClicked commits it.
                binding.amountEditText.clearFocus()
                binding.notesEditText.clearFocus()
                this@TransferWaterTicketFragment.doneClicked()
                this.alertDialog!!.dismiss()
            }
        }
        this.isDialog = true
        return this.alertDialog!!
    }

    /**
     * Dialog mode inflates the binding in onCreateDialog, so it is released here as well as in
     * onDestroyView.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _binding = null
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Already set when onCreateDialog ran first.
        if(_binding == null) {
            _binding = FragmentWaterTransferBinding.inflate(inflater, container, false)
        }
        // Set the adapter
        this.equipmentRecyclerView = binding.ticketEquipmentList
        equipmentRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        equipmentRecyclerView!!.adapter = equipmentAdapter
        // Emptied so the list starts blank; setupTicketDetails fills it only when the ticket has
        // equipment.
        equipmentAdapter.clearEquipment()
        initEquipmentSwipe()
        val view = binding.root
        // Draws with whatever data is available now. Storage labels fall back to the names stored
        // on the ticket until farms and storages have loaded.
        setupTicketDetails(view)

        // These listeners are attached no matter what. setupTicketDetails disables the views when
        // editing is not allowed, and that stops taps from reaching them.
        binding.dateTextView.setOnClickListener {
            dateClicked()
        }
        binding.operatorTextView.setOnClickListener {
            operatorClicked()
        }
        // The notes listeners are bound once here, with the notes the ticket had when the view was
        // created. The amount listeners, by contrast, are bound again on every redraw.
        setupEditTextListeners(binding.notesEditText, this.ticket!!.notes, true, object : OnEditTextStringValueChange {
            override fun onValueChangeListener(value: String) {
                ticket!!.update(hashMapOf<String, Any>("notes" to value))
            }
        })

        // Retrieve and cache the system's default "short" animation time.
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)
        if(readOnly) {
            // In read-only mode this changes the host activity's title, not the dialog's.
            requireActivity().title = "Transfer Ticket History"
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        if (isDialog) {
            // dialog is only present in dialog mode, hence the isDialog guard.
            val window = dialog!!.window
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Subscriptions are added on every start. The farm and storage handlers skip ids they
        // already hold, and the user list is cleared first, so a restart does not duplicate
        // entries.
        setupFarmObservers()
        setupWaterStorageObservers()
        setupUserObservers()

        val db = this.db
        val subId = GeneralHelper.subscription.id
        // This listens to the children of this one ticket node, so each changed field arrives as
        // its own snapshot.
        val ref = db.child("subscribers/$subId/waterTickets/${this.ticket!!.id}")
        val viewListener = object: ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Ignored until the value listener below has fired once, so the existing children
                // do not overwrite the parcelled ticket during the first sync. After that, each
                // added or changed field is applied to the model, and the next value event redraws
                // the screen through checkInitialLoadComplete.
                if(!ticketInitialLoad) {
                    ticket!!.updateFromSnapshot(dataSnapshot)
                }
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                if (!ticketInitialLoad) {
                    ticket!!.updateFromSnapshot(dataSnapshot)
                }
            }
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addChildEventListener(viewListener)
        appendChildFirebaseObserver(ref, viewListener)
        val valueListener =  object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                ticketInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    private fun setupFarmObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        val viewListener = object: ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Only additions are handled. A farm renamed or deleted later keeps the form it
                // had when it was first added to the list.
                val farm = Farm(dataSnapshot.key!!, dataSnapshot)
                // This is a linear search by id. A repeated add, for example after onStart runs
                // again, is dropped.
                var found = -1
                for ((index, f) in farms.withIndex()) {
                    if (f.id == farm.id) {
                        found = index
                        break
                    }
                }
                if (found == -1) {
                    farms.add(farm)
                }
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Children are requested ordered by name, so the farms present at first load are appended
        // in name order. The value listener uses the plain reference.
        ref.orderByChild("name").addChildEventListener(viewListener)
        appendChildFirebaseObserver(ref, viewListener)
        val valueListener =  object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    private fun setupWaterStorageObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/waterStorage")
        val viewListener = object: ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Handled the same way as farms: only additions count, and an id already in the
                // list is skipped.
                val storage = WaterStorage(dataSnapshot.key!!, dataSnapshot)
                var found = -1
                for ((index, ws) in waterStorages.withIndex()) {
                    if (ws.id == storage.id) {
                        found = index
                        break
                    }
                }
                if (found == -1) {
                    waterStorages.add(storage)
                }
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addChildEventListener(viewListener)
        appendChildFirebaseObserver(ref, viewListener)
        val valueListener =  object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                storagesInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    private fun setupUserObservers() {
        // Cleared because onStart subscribes again on every start. The id check below still guards
        // against repeats within one subscription.
        this.users.clear()
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/users")
        val viewListener = object: ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                var found = -1
                for ((index, user) in users.withIndex()) {
                    if (user.id == dataSnapshot.key!!) {
                        found = index
                        break
                    }
                }
                if(found == -1) {
                    users.add(FsUser(dataSnapshot.key!!, dataSnapshot))
                }
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addChildEventListener(viewListener)
        appendChildFirebaseObserver(ref, viewListener)
        val valueListener =  object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                usersInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    /**
     * Runs on every value event from any of the four subscriptions. Once all flags are false, each
     * of those events triggers a redraw, so later changes coming from the database appear on
     * screen. view is null when no view exists, and then nothing is drawn.
     */
    private fun checkInitialLoadComplete() {
        if (!ticketInitialLoad && !usersInitialLoad && !farmsInitialLoad && !storagesInitialLoad) {
            this.initialLoad = false
            view?.let {
                setupTicketDetails(requireView())
            }
        }
    }

    private fun setupTicketDetails(view: View) {
        // Rebuilds every field from the ticket and sets each one's enabled state and colour. It
        // runs from onCreateView and again from checkInitialLoadComplete, so every step here must
        // cope with being repeated, including rebinding listeners.
        if (this.ticket != null) {

            // FROM WATER STORAGE
            val fromWaterStorageTextView = view.findViewById<TextView>(R.id.from_water_storage_text_view)
            // The farm name comes from finding the storage in waterStorages, then its farmId in
            // farms. If either lookup misses, only the ticket's stored name is shown. Example: a
            // source storage found on farm North, with fromStorageName Dam 1, displays North - Dam
            // 1.
            var storageName = ""
            if (this.ticket!!.fromStorageId.isNotEmpty()) {
                val storage = waterStorages.find { it.id == this.ticket!!.fromStorageId}
                if (storage != null) {
                    val farm = farms.find { it.id == storage.farmId }
                    if (farm != null) {
                        storageName = farm.name
                    }
                }
                if (storageName.isNotEmpty()) {
                    fromWaterStorageTextView.text = "$storageName - ${this.ticket!!.fromStorageName}"
                } else {
                    fromWaterStorageTextView.text = this.ticket!!.fromStorageName
                }
            } else {
                fromWaterStorageTextView.text = getString(R.string.none)
            }
            // Source and destination can only be picked for a new ticket, by a user with water
            // inventory enabled, outside read-only mode.
            if (addingTicket && GeneralHelper.user.waterInventoryEnabled() && !readOnly) {
                fromWaterStorageTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                fromWaterStorageTextView.isEnabled = true
                fromWaterStorageTextView.setOnClickListener {
                    this@TransferWaterTicketFragment.waterStorageClicked(true)
                }
            } else {
                fromWaterStorageTextView.setTextColor(Color.DKGRAY)
                fromWaterStorageTextView.isEnabled = false
            }

            // TO WATER STORAGE
            val toWaterStorageTextView = view.findViewById<TextView>(R.id.to_water_storage_text_view)
            if (this.ticket!!.storageId.isNotEmpty()) {
                // Reset here because storageName may still hold the source storage's farm name.
                storageName = ""
                val storage = waterStorages.find { it.id == this.ticket!!.storageId}
                if (storage != null) {
                    val farm = farms.find { it.id == storage.farmId }
                    if (farm != null) {
                        storageName = farm.name
                    }
                }
                if (storageName.isNotEmpty()) {
                    toWaterStorageTextView.text = "$storageName - ${this.ticket!!.storageName}"
                } else {
                    toWaterStorageTextView.text = this.ticket!!.storageName
                }
            } else {
                toWaterStorageTextView.text = getString(R.string.none)
            }
            if (addingTicket && GeneralHelper.user.waterInventoryEnabled() && !readOnly) {
                toWaterStorageTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                toWaterStorageTextView.isEnabled = true
                toWaterStorageTextView.setOnClickListener {
                    this@TransferWaterTicketFragment.waterStorageClicked(false)
                }
            } else {
                toWaterStorageTextView.setTextColor(Color.DKGRAY)
                toWaterStorageTextView.isEnabled = false
            }

            // METERING METHOD
            val waterMeteringTypeTextView = view.findViewById<TextView>(R.id.water_metering_type_text_view)
            waterMeteringTypeTextView.text = this.ticket!!.waterMeteringType.string()
            // Unlike the storages and date, the metering type, operator, amount, equipment and
            // notes stay editable on existing tickets. Only the permission and readOnly gate them.
            if (GeneralHelper.user.waterInventoryEnabled() && !readOnly) {
                waterMeteringTypeTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                waterMeteringTypeTextView.isEnabled = true
                waterMeteringTypeTextView.setOnClickListener {
                    this@TransferWaterTicketFragment.waterMeteringTypeClicked()
                }
            } else {
                waterMeteringTypeTextView.setTextColor(Color.DKGRAY)
                waterMeteringTypeTextView.isEnabled = false
            }

            // DATE
            val dateTextView = view.findViewById<TextView>(R.id.date_text_view)
            dateTextView.text = this.ticket!!.dateTimeString()
            if (addingTicket && (GeneralHelper.user.waterInventoryEnabled()) && !readOnly) {
                dateTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                dateTextView.isEnabled = true
            } else {
                dateTextView.setTextColor(Color.DKGRAY)
                dateTextView.isEnabled = false
            }

            // OPERATOR
            val operatorTextView = view.findViewById<TextView>(R.id.operator_text_view)
            operatorTextView.text = this.ticket!!.operatorName
            if(GeneralHelper.user.waterInventoryEnabled() && !readOnly) {
                operatorTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                operatorTextView.isEnabled = true
            } else {
                operatorTextView.setTextColor(Color.DKGRAY)
                operatorTextView.isEnabled = false
            }

            // AMOUNT
            val amountEditText = view.findViewById<EditText>(R.id.amount_edit_text)
            // The amount listener is bound again on each redraw, so its saved value restarts from
            // the ticket's current amount.
            amountEditText.setText(GeneralHelper.doubleToString(this.ticket!!.amount))
            if (GeneralHelper.user.waterInventoryEnabled() && !readOnly) {
                amountEditText.setTextColor(Color.BLACK)
                amountEditText.isEnabled = true
                this.setupEditTextListeners(amountEditText, this.ticket!!.amount, object : OnEditTextDoubleValueChange {
                    override fun onValueChangeListener(value: Double) {
                        ticket!!.update(hashMapOf<String, Any>("amount" to value))
                    }
                })
            } else {
                amountEditText.setTextColor(Color.DKGRAY)
                amountEditText.isEnabled = false
            }

            // WATER UNITS
            val waterUnitsTextView = view.findViewById<TextView>(R.id.water_units_text_view)
            // Units are shown only and are never editable here.
            waterUnitsTextView.text = this.ticket!!.units.string()
            waterUnitsTextView.setTextColor(Color.DKGRAY)
            waterUnitsTextView.isEnabled = false

            // EQUIPMENT LIST
            if (this.ticket!!.equipment.size > 0) {
                equipmentAdapter.setEquipment(this.ticket!!.equipment)
                equipmentAdapter.setCanEdit(GeneralHelper.user.waterInventoryEnabled() && !readOnly)
            }
            equipmentAdapter.notifyDataSetChanged()
            val addEquipmentTextView = view.findViewById<TextView>(R.id.add_equipment)
            if (GeneralHelper.user.waterInventoryEnabled() && !readOnly) {
                addEquipmentTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                addEquipmentTextView.isEnabled = true
                addEquipmentTextView.text = getString(R.string.add)
                addEquipmentTextView.setOnClickListener{
                    val licenceIds: ArrayList<String> = arrayListOf()
                    for (lic in this.ticket!!.licences) {
                        licenceIds.add(lic.id)
                    }
                    // Opens the picker for a new pump-type item, and EquipmentPickerListener
                    // receives the result.
                    val equipmentDialog = IrrigationEquipmentDialogFragment.newInstance(EquipmentPickerListener(), false, false, null, null, EquipmentType.Pump.ordinal)
                    equipmentDialog.show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addEquipmentTextView.setTextColor(Color.DKGRAY)
                addEquipmentTextView.text = ""
                addEquipmentTextView.isEnabled = false
            }

            // NOTES
            val notesEditText = view.findViewById<EditText>(R.id.notes_edit_text)
            // When notes are empty and editable, a grey placeholder is written into the field, but
            // only if the field is not focused, so a redraw never replaces the user's typing.
            // Empty notes in read-only mode show None instead.
            if(this.ticket!!.notes.isEmpty()) {
                if(!readOnly && GeneralHelper.user.waterInventoryEnabled()) {
                    if(!notesEditText.hasFocus()) {
                        notesEditText.setText(getString(R.string.notes_empty_message))
                        notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                } else {
                    notesEditText.setText(getString(R.string.none))
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
            } else {
                notesEditText.setText(ticket!!.notes)
                if(!readOnly && GeneralHelper.user.waterInventoryEnabled()) {
                    notesEditText.isEnabled = true
                } else {
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
            }
        }
    }

    private fun initEquipmentSwipe() {
        // Only left swipes are recognised, and drag moves are refused.
        val simpleCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Refreshing first puts the swiped row back in place, so it stays visible whether
                // or not the user confirms the deletion.
                equipmentAdapter.notifyDataSetChanged()
                val item = (viewHolder as IrrigationEquipmentRecyclerViewAdapter.ViewHolder).mItem
                // In read-only mode the row just snaps back, with no dialog.
                if (item != null && !readOnly) {
                    if (direction == ItemTouchHelper.LEFT) {
                        val alertDialogBuilder = AlertDialog.Builder(this@TransferWaterTicketFragment.context, R.style.SwipeDialogTheme)
                        alertDialogBuilder.setTitle("Remove Equipment from Ticket")
                        alertDialogBuilder.setMessage("Are you sure you wish to remove this equipment?\n\nThis action cannot be undone")
                        alertDialogBuilder.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                        alertDialogBuilder.setPositiveButton("Delete") { dialog: DialogInterface, _: Int ->
                            ticket!!.removeEquipment(item.id)
                            if (ticket!!.url.isNotEmpty()) {
                                db.child("subscribers/${GeneralHelper.subscription.id}/waterTickets/${ticket!!.id}/equipment/${item.id}").removeValue()
                            }
                            equipmentAdapter.setEquipment(ticket!!.equipment)
                            equipmentAdapter.notifyDataSetChanged()
                            dialog.dismiss()
                        }
                        val alertDialog = alertDialogBuilder.create()
                        alertDialog.show()
                    }
                }
            }
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView: View = viewHolder.itemView
                    // The delete icon is a square with side height/3, inset one side-length from
                    // the right edge and centred vertically. Example: a 90 px row gives width 30,
                    // so the icon spans right-60 to right-30 and top+30 to bottom-30.
                    val height: Float = (itemView.bottom - itemView.top).toFloat()
                    val width: Float = height / 3
                    val p = Paint()
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(this@TransferWaterTicketFragment.resources, R.color.swipe_delete, null)
                        // The red background covers exactly the strip uncovered by the row's
                        // leftward offset dX.
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val mDeleteIcon = BitmapFactory.decodeResource(this@TransferWaterTicketFragment.resources, R.drawable.ic_delete)
                        val deleteRect = RectF(itemView.right - 2 * width, itemView.top.toFloat() + width, itemView.right - width, itemView.bottom.toFloat() - width)
                        c.drawBitmap(mDeleteIcon, null, deleteRect, p)
                        // The default drawing, which moves the row, is only called while dX is
                        // negative.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(equipmentRecyclerView)
    }

    // SETUP TEXT & NUMBER LISTENERS

    interface OnEditTextStringValueChange {
        /**
         * Receives the sent text from the string overload of setupEditTextListeners.
         */
        fun onValueChangeListener(value: String)
    }
    /**
     * Text is compared with the latest value sent, starting from the value captured when these
     * listeners were set. Pressing Done on an empty field is not consumed and sends nothing. Losing
     * focus sends any differing text, including empty.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, isNotes: Boolean, onEditTextStringValueChange: OnEditTextStringValueChange?) {
        // savedValue is captured by both listeners below, so Done and focus loss share one record
        // of the last value sent. Neither sends the same text twice in a row.
        var savedValue = currentValue
        editText.setOnEditorActionListener{ textView, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val v: EditText = textView as EditText
                if (v.text.isNotEmpty()) {
                    val value: String = textView.text.toString()
                    if (value != savedValue) {
                        savedValue = value
                        onEditTextStringValueChange?.onValueChangeListener(value)
                    }
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }
        editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            val v: EditText = view as EditText
            if (!hasFocus) {
                val value: String = v.text.toString()
                if (value != savedValue) {
                    savedValue = value
                    onEditTextStringValueChange?.onValueChangeListener(value)
                } else if (v.text.isEmpty()) {
                    if(isNotes) {
                        v.setText(getString(R.string.notes_empty_message))
                    } else {
                        v.setText("")
                    }
                    v.setTextColor(Color.argb(255, 128, 128, 128))
                }
            } else if (savedValue == "") {
                v.setText("")
                v.setTextColor(Color.argb(255, 0, 0, 0))
            }
        }
    }

    interface OnEditTextDoubleValueChange {
        fun onValueChangeListener(value: Double)
    }
    /**
     * The numeric counterpart of the string version, comparing parsed Doubles instead of text.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, onEditTextDoubleValueChange: OnEditTextDoubleValueChange?) {
        var savedValue = currentValue
        editText.setOnEditorActionListener{ textView, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val v: EditText = textView as EditText
                if (v.text.isNotEmpty()) {
                    // Text that does not parse as a number, such as a lone dot, still consumes
                    // Done but sends nothing.
                    val value: Double = textView.text.toString().toDoubleOrNull() ?: return@setOnEditorActionListener true
                    if (value != savedValue) {
                        savedValue = value
                        onEditTextDoubleValueChange?.onValueChangeListener(value)
                    }
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }

        editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            val v: EditText = view as EditText
            if (!hasFocus) {
                // An emptied field counts as 0.0 and shows 0 again. Text that does not parse is
                // left as typed and sends nothing. Example: with savedValue 5.0, the user clears
                // the field and leaves it; the text becomes 0 and 0.0 is sent.
                var value: Double = 0.0
                if (v.text.isNotEmpty()) {
                    value = v.text.toString().toDoubleOrNull() ?: return@OnFocusChangeListener
                } else {
                    v.setText("0")
                }
                if (value != savedValue) {
                    savedValue = value
                    onEditTextDoubleValueChange?.onValueChangeListener(value)
                }
            } else if (v.text.toString() == "0") {
                v.setText("")
                v.setTextColor(Color.argb(255, 0, 0, 0))
            }
        }
    }

    // WATER STORAGE

    private fun waterStorageClicked(fromStorage: Boolean) {
        // The picker excludes the storage chosen on the other side, so the source and destination
        // cannot be the same storage.
        val selectedId = if(fromStorage) this.ticket!!.fromStorageId else this.ticket!!.storageId
        val excludeIds: ArrayList<String> = arrayListOf()
        if (fromStorage) { excludeIds.add(this.ticket!!.storageId) } else { excludeIds.add(this.ticket!!.fromStorageId) }
        // fromStorage tells the delegated selection listener which side of the ticket to fill.
        val storageDialog = SelectWaterStorageDialogFragment(StorageSelectionListener(fromStorage))
        storageDialog.selectedId = selectedId
        storageDialog.excludeList = excludeIds
        storageDialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    // DATE AND TIME

    private fun dateClicked() {
        // The change is written only when the picked date differs from the ticket's, and the label
        // is updated here directly.
        val initialDate = this.ticket!!.date
        val newDate = object: DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                if (date != ticket!!.date) {
                    ticket!!.update(hashMapOf<String, Any>("date" to date))
                    binding.dateTextView.text = ticket!!.dateTimeString()
                }
            }
        }
        DateAndTimeFragment(initialDate, newDate).show(requireActivity().supportFragmentManager, "dialog")
    }

    // OPERATOR

    private fun operatorClicked() {
        // The ticket fields are set locally as well as sent through update, so the label below
        // shows the new name at once.
        val userDialog = UserDialogFragment(object: UserDialogFragment.OnFragmentInteractionListener {
            override fun onUserSelected(user: FsUser) {
                ticket!!.operatorId = user.id
                ticket!!.operatorName = user.name()
                ticket!!.update(hashMapOf<String, Any>("operatorId" to user.id, "operatorName" to user.name()))
                binding.operatorTextView.text = ticket!!.operatorName
            }
        })
        userDialog.dialogTitle = "Operator"
        userDialog.userId = this.ticket!!.operatorId
        userDialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    // WATER METERING TYPE

    private fun waterMeteringTypeClicked() {
        // The order of this list fixes the indices 0, 1 and 2 used in both when blocks, so
        // reordering it means changing both mappings. Any other metering type preselects
        // Unmetered.
        val meteringTypes = arrayOf(WaterMeteringType.FlowMeter.string(), WaterMeteringType.StorageHeightChange.string(), WaterMeteringType.Unmetered.string())
        var selectedMeteringType = 0
        when (this.ticket!!.waterMeteringType) {
            WaterMeteringType.FlowMeter -> { selectedMeteringType = 0 }
            WaterMeteringType.StorageHeightChange -> { selectedMeteringType = 1 }
            else -> { selectedMeteringType = 2 }
        }
        val mBuilder = AlertDialog.Builder(requireContext())
        mBuilder.setTitle("Water Metering Type")
        // Taps only move the selection; nothing is written until OK is pressed, and Cancel
        // discards it.
        mBuilder.setSingleChoiceItems(meteringTypes, selectedMeteringType) { _, which ->
            selectedMeteringType = which
        }
        mBuilder.setPositiveButton("OK") { _, _ ->
            val meteringType = when (selectedMeteringType) {
                0 -> WaterMeteringType.FlowMeter
                1 -> WaterMeteringType.StorageHeightChange
                else -> WaterMeteringType.Unmetered
            }
            this@TransferWaterTicketFragment.ticket!!.waterMeteringType = meteringType
            this@TransferWaterTicketFragment.ticket!!.update(hashMapOf<String, Any>("waterMeteringType" to this@TransferWaterTicketFragment.ticket!!.waterMeteringType))
            this@TransferWaterTicketFragment.requireView().findViewById<TextView>(R.id.water_metering_type_text_view).text = this@TransferWaterTicketFragment.ticket!!.waterMeteringType.string()
        }
        mBuilder.setNegativeButton("Cancel") { dialog, which ->
            dialog.dismiss()
        }
        val mDialog = mBuilder.create()
        mDialog.show()
    }


    private fun doneClicked() {
        // push() creates a new unique child under waterTickets. Its reference text, the full
        // database URL of that child, becomes ticket.url before commit is called. The swipe
        // handler later reads a non-empty url as a sign that the ticket has been committed.
        val associatedTicketRef: DatabaseReference = db.child("subscribers/${GeneralHelper.subscription.id}/waterTickets").push()
        this.ticket!!.url = associatedTicketRef.toString()
        this.ticket!!.commit()
    }

    // WATER TICKET PDF

    fun createPdf() {
        // Builds the PDF from top to bottom: an exported-by table, the ticket details, one block
        // per equipment item, a licences table when there are licences, then the notes. It then
        // opens the file in a PDF viewer.
        if (ticket != null) {
            val pdfDocument = PdfHelper()

            val currentDateTime = Date()
            val formattedDate = DateFormat.getDateInstance(DateFormat.LONG).format(currentDateTime)
            val formattedTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(currentDateTime)

            pdfDocument.subscriberName = GeneralHelper.general.name
            // A ticket with a positive number uses its built identifier in the header; any other
            // ticket gets a generic title.
            if (ticket!!.number > 0) {
                pdfDocument.pageHeader = "Transfer Ticket ${ticket!!.buildIdentifier()}"
            } else {
                pdfDocument.pageHeader = "Transfer Water Ticket"
            }
            pdfDocument.startNewPage()
            pdfDocument.addLineSpacing(5)

            // Export Details
            pdfDocument.setFontSize(14)

            var data: ArrayList<ArrayList<String>> = ArrayList()
            data.add(arrayListOf("Subscriber", GeneralHelper.general.name))
            data.add(arrayListOf("User", GeneralHelper.user.name()))
            data.add(arrayListOf("Date", "$formattedDate at $formattedTime"))
            var columnWidths = arrayListOf(100f, 430f)
            var textAlignment = arrayListOf(1, 0)
            var cellAlignment = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
            pdfDocument.drawTable("Exported by", 3, 2, 20f, columnWidths, 1f, textAlignment, cellAlignment, arrayListOf(Color.BLACK, Color.BLACK), false, data)
            pdfDocument.addLineSpacing(20)

            // The same data list is reused for every table and cleared before each new one.
            data.clear()
            data.add(arrayListOf("ID", "${ticket!!.buildIdentifier()}"))
            // Uses the same farm-prefix lookup as setupTicketDetails, with the same fallback to
            // the name stored on the ticket.
            if (ticket!!.fromStorageId.isNotEmpty()) {
                var storageName = ""
                val storage = waterStorages.find { it.id == ticket!!.fromStorageId}
                if (storage != null) {
                    val farm = farms.find { it.id == storage.farmId }
                    if (farm != null) {
                        storageName = farm.name
                    }

                }
                if (storageName.isNotEmpty()) {
                    data.add(arrayListOf("From Storage", "$storageName - ${ticket!!.fromStorageName}"))
                } else {
                    data.add(arrayListOf("From Storage", "${ticket!!.fromStorageName}"))
                }
            } else {
                data.add(arrayListOf("From Storage", getString(R.string.none)))
            }
            if (ticket!!.storageId.isNotEmpty()) {
                var storageName = ""
                val storage = waterStorages.find { it.id == ticket!!.storageId}
                if (storage != null) {
                    val farm = farms.find { it.id == storage.farmId }
                    if (farm != null) {
                        storageName = farm.name
                    }
                }
                if (storageName.isNotEmpty()) {
                    data.add(arrayListOf("To Storage", "$storageName - ${ticket!!.storageName}"))
                } else {
                    data.add(arrayListOf("To Storage", ticket!!.storageName))
                }
            } else {
                data.add(arrayListOf("To Storage", getString(R.string.none)))
            }
            data.add(arrayListOf("Date", "${ticket!!.dateTimeString()}"))
            data.add(arrayListOf("Operator", ticket!!.operatorName))
            data.add(arrayListOf("Metering Type", ticket!!.waterMeteringType.string()))
            data.add(arrayListOf("Amount", "${GeneralHelper.doubleToString(ticket!!.amount)} ${ticket!!.units.string()}"))
            columnWidths = arrayListOf(190f, 340f)
            textAlignment = arrayListOf(1, 0)
            cellAlignment = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
            pdfDocument.drawTable("Transfer Ticket Details", data.size, 2, 20f, columnWidths, 1f, textAlignment, cellAlignment, arrayListOf(Color.BLACK, Color.BLACK), false, data)
            pdfDocument.addLineSpacing(20)


            data.clear()
            pdfDocument.setFontSize(14)
            pdfDocument.addStandardText(3, "Equipment",1)

            if (ticket!!.equipment.isNotEmpty())
            {
                for (equipment in ticket!!.equipment)
                {
                    // Each item gets a one-row name table, followed by a four-column table holding
                    // only the hours and meter rows that have a value.
                    if(equipment != null) {
                        data.add(arrayListOf("Name", "${equipment.name}"))
                        var tableData = data
                        pdfDocument.drawTable("", tableData.size, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, tableData)
                        data.clear()
                        // A value of -1 or below means unset. If only one side is set, the other
                        // shows None; if both are unset, the row is left out. Example: startHours
                        // set and finishHours -1 gives Start Hours with its value beside Finish
                        // Hours None.
                        if (equipment.startHours > -1 && equipment.finishHours > -1) {
                            data.add(arrayListOf("Start Hours", "${GeneralHelper.doubleToString(equipment.startHours)} hrs", "Finish Hours", "${GeneralHelper.doubleToString(equipment.finishHours)} hrs"))
                        }
                        else if (equipment.startHours > -1) {
                            data.add(arrayListOf("Start Hours", "${GeneralHelper.doubleToString(equipment.startHours)} hrs", "Finish Hours", "None"))
                        }
                        else if (equipment.finishHours > -1) {
                            data.add(arrayListOf("Start Hours", "None", "Finish Hours", "${GeneralHelper.doubleToString(equipment.finishHours)} hrs"))
                        }
                        if (equipment.startMeter > -1 && equipment.finishMeter > -1) {
                            data.add(arrayListOf("Start Meter", "${GeneralHelper.doubleToString(equipment.startMeter)} ${equipment.meterUnits().string()}", "Finish Meter", "${GeneralHelper.doubleToString(equipment.finishMeter)} ${equipment.meterUnits().string()}"))
                        }
                        else if (equipment.startMeter > -1) {
                            data.add(arrayListOf("Start Meter", "${GeneralHelper.doubleToString(equipment.startMeter)} ${equipment.meterUnits().string()}", "Finish Meter", "None"))
                        }
                        else if (equipment.finishMeter > -1) {
                            data.add(arrayListOf("Start Meter", "None", "Finish Meter", "${GeneralHelper.doubleToString(equipment.finishMeter)} ${equipment.meterUnits().string()}"))
                        }
                        // The four-column table is skipped entirely when the item has neither
                        // hours nor meter readings.
                        if(data.isNotEmpty()) {
                            tableData = data
                            pdfDocument.drawTable("", tableData.size, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, tableData)
                            data.clear()
                        }
                        pdfDocument.addLineSpacing(10)
                    }
                }
                pdfDocument.addLineSpacing(10)
            }
            else {
                pdfDocument.setFontSize(12)
                pdfDocument.addStandardText(20, "None")
            }

            if (ticket!!.licences.isNotEmpty()) {
                // Every licence becomes one row of a single table.
                for (lic in ticket!!.licences) {
                    data.add(arrayListOf("Name", "${lic.name}", "Licence Number", "${lic.licenceNumber}"))
                }
                var tableData = data
                pdfDocument.drawTable("Water Licences", tableData.size, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, tableData)
                pdfDocument.addLineSpacing(20)
            }

            pdfDocument.setFontSize(14)
            if (ticket!!.notes.isEmpty()) {
                pdfDocument.addStandardTextWithHeader("Notes", "None", 20)
            } else {
                pdfDocument.addStandardTextWithHeader("Notes", ticket!!.notes, 20)
            }

            // Go back to the normal
            pdfDocument.setFontSize(20)
            // The file name in the cache directory is fixed, so each export overwrites the
            // previous one.
            val filePath = File(requireActivity().cacheDir, "Ingoing_Water_Ticket.pdf")
            pdfDocument.finishPage()
            pdfDocument.writeToFile(filePath)

            // The file is shared through the app's FileProvider authority, the package name plus
            // .fileprovider, and the viewer gets temporary read permission on that URI. NO_HISTORY
            // keeps the viewer out of the back stack once the user leaves it.
            val contentUri = FileProvider.getUriForFile(requireContext(), "${requireActivity().applicationContext.packageName}.fileprovider", filePath)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(contentUri, "application/pdf")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
        }
    }

    // EQUIPMENT LIST

    interface OnEquipmentListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    /**
     * Each delegating class below forwards the whole listener interface to an object built once
     * per instance and given this fragment. EquipmentInteractionListener also passes the row
     * index, and StorageSelectionListener passes the from/to flag.
     */
    private inner class EquipmentPickerListener :
        IrrigationEquipmentDialogFragment.OnFragmentInteractionListener by AddEquipmentListener(this@TransferWaterTicketFragment)

    private inner class EquipmentInteractionListener(private val index: Int) :
        IrrigationEquipmentDialogFragment.OnFragmentInteractionListener by EditEquipmentListener(this@TransferWaterTicketFragment, index)

    // STORAGE LIST

    private inner class StorageSelectionListener(private val fromStorage: Boolean) :
        SelectWaterStorageDialogFragment.OnFragmentInteractionListener by WaterStorageSelectedListener(fromStorage, this@TransferWaterTicketFragment)

    companion object {
        /**
         * Argument keys that onCreate reads back. ARG_ITEM_ID holds the parcelled ticket, and
         * ARG_READ_ONLY a boolean.
         */
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"

        fun newInstance(ticket: WaterTicket, readOnly: Boolean) =
                TransferWaterTicketFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_ITEM_ID, ticket)
                        putBoolean(ARG_READ_ONLY, readOnly)
                    }
                }
    }
}
