/*
 * Shows one ingoing water ticket for viewing or editing, either as an AlertDialog with OK and
 * CANCEL or as an embedded view, and can export the ticket as a PDF. The ticket comes in as a
 * Parcelable argument or is created fresh in onCreate. onCreateView binds its fields, and onStart
 * attaches Firebase Realtime Database listeners for the ticket, the subscriber's water licences
 * and the subscriber's users. Three initial-load flags gate checkInitialLoadComplete, which binds
 * the views again once all three value listeners have fired. Field edits go through ticket.update.
 * Equipment and licence changes are committed at once only when ticket.url is non-empty, and
 * doneClicked sets that url to a new push location before it commits.
 */
package com.milenia.farmsimple.inventory.water

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.Align
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentWaterIngoingBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.general.WaterLicenceDialogFragment
import com.milenia.farmsimple.general.WaterLicenceRecyclerViewAdapter
import com.milenia.farmsimple.models.activities.IrrigationEquipment
import com.milenia.farmsimple.models.assets.EquipmentType
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.WaterLicence
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.models.inventory.TicketStatus
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.models.inventory.WaterTicket
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationEquipmentDialogFragment
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationEquipmentRecyclerViewAdapter
import com.milenia.farmsimple.personnel.timesheets.UserDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper.Factory.doubleToString
import com.milenia.farmsimple.utils.GeneralHelper.Factory.general
import com.milenia.farmsimple.utils.GeneralHelper.Factory.subscription
import com.milenia.farmsimple.utils.GeneralHelper.Factory.user
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Extends BaseDialogFragment, so it is either shown through onCreateDialog, which sets isDialog to
 * true, or hosted as a plain fragment view. Both paths share the same binding, ticket and
 * adapters.
 */
class IngoingWaterTicketFragment : BaseDialogFragment() {

    /**
     * Created by whichever of onCreateDialog or onCreateView runs first, and cleared in onDismiss
     * and onDestroyView. Code that can run after those, such as checkInitialLoadComplete, checks
     * view before it touches any widget.
     */
    private var _binding: FragmentWaterIngoingBinding? = null

    // Only valid while the view or dialog exists.
    private val binding get() = _binding!!
    /**
     * The ticket being shown, set in onCreate. It is dereferenced with !! throughout, so it must
     * be non-null from onCreate onward. Every view, listener, database write and PDF row reads or
     * writes this one object.
     */
    var ticket: WaterTicket? = null

    /**
     * True only after onCreateDialog has run. onStart then resizes the dialog window.
     */
    private var isDialog = false
    /**
     * Kept so the show listener can reach the positive button and dismiss the dialog after saving.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Placed before the storage name in the storage label when it is non-empty. For example, farm
     * "North" and storage "Dam 2" show as "North - Dam 2".
     */
    private var farmName: String = ""
    /**
     * When true, date, operator, amount and notes are greyed and disabled. The add-equipment and
     * add-licence links and the equipment adapter's edit flag do not check it; they depend only on
     * user.waterInventoryEnabled().
     */
    private var readOnly: Boolean = false
    /**
     * Filled by the licence child listener, deduplicated by id, and sorted by lowercase name once
     * loading is complete.
     */
    var licences = arrayListOf<WaterLicence>()
    /**
     * Filled by the user child listener. It is cleared at the start of each setupUserObservers
     * call and deduplicated by id.
     */
    var users = arrayListOf<FsUser>()

    /**
     * Each flag is set to false in its own ValueEventListener. Firebase delivers a location's
     * value event after the initial child events for that data, so a false flag means that list
     * has received its first full snapshot.
     */
    var licencesInitialLoad = true
    var usersInitialLoad = true
    var ticketInitialLoad = true

    /**
     * Set to false by checkInitialLoadComplete once all three flags above are false.
     */
    var initialLoad = true

    private var equipmentRecyclerView: RecyclerView? = null
    private var licencesRecyclerView: RecyclerView? = null

    /**
     * Read from the platform's short animation duration resource in onCreateView.
     */
    private var shortAnimationDuration: Int = 0

    /**
     * Reads the arguments once. Later code dereferences ticket with !!, so the arguments must
     * contain ARG_ITEM_ID. A null value under that key starts a new ticket instead.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // Android 13 (API 33) added the typed getParcelable overload; older versions need
                // the deprecated untyped call followed by a cast.
                val ticketItem: WaterTicket? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_ITEM_ID, WaterTicket::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable(ARG_ITEM_ID) as WaterTicket?
                }

                if (ticketItem != null) {
                    ticket = ticketItem
                }
                else {
                    // no ticket passed, start a new one dated now
                    val currentDate = Date()
                    // Ticket dates are held as seconds in a Double, so milliseconds are divided by
                    // 1000. For example, 1500 ms becomes 1.5.
                    val rightNow = currentDate.time.toDouble() / 1000
                    ticket = WaterTicket()
                    // A new ticket starts as an active ingoing ticket whose operator is the
                    // current user, by both id and name.
                    ticket!!.type = TicketType.Ingoing
                    ticket!!.date = rightNow
                    ticket!!.status = TicketStatus.Active
                    ticket!!.operatorId = user.id
                    ticket!!.operatorName = user.name()
                }
            }

            // newInstance never puts ARG_FARM_NAME, so farmName stays empty unless the caller
            // builds the arguments bundle itself.
            if (it.containsKey(ARG_FARM_NAME)){
                farmName = it.getString(ARG_FARM_NAME) ?: ""
            }

            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }
    }

    /**
     * Inflates the binding before onCreateView runs, so the dialog and the fragment view share the
     * same layout instance. onCreateView then sees _binding already set and skips its own
     * inflation.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentWaterIngoingBinding.inflate(layoutInflater)
        val builder = AlertDialog.Builder(activity)
        builder.setView(_binding!!.root)
        builder.setTitle("Add Ingoing Ticket")
        builder.setNegativeButton("CANCEL", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        // Passing null here and attaching the real click handler in the show listener replaces
        // AlertDialog's automatic dismiss on click. This lets the save run first and the dismiss
        // happen afterwards.
        builder.setPositiveButton("OK", null)
        alertDialog = builder.create()
        // getButton only returns the button once the dialog is shown, so the handler is attached
        // in the show listener.
        alertDialog!!.setOnShowListener { dialog: DialogInterface ->
            val button: Button = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                // Clearing focus fires the focus-loss listeners, which push any typed amount or
                // notes into the ticket before doneClicked commits it. Without this, text still
                // being edited would be left out of the commit.
                binding.amountEditText.clearFocus()
                binding.notesEditText.clearFocus()

                doneClicked()
                alertDialog!!.dismiss()
            }
        }
        this.isDialog = true
        return alertDialog!!
    }

    /**
     * Drops the binding when the dialog goes away, as onDestroyView does in the embedded case.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _binding = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // When shown as a dialog, this reuses the binding from onCreateDialog, so the widgets
        // configured below are the ones the dialog displays.
        if (_binding == null) {
            _binding = FragmentWaterIngoingBinding.inflate(inflater, container, false)
        }
        val view = binding.root
        equipmentRecyclerView = binding.ticketEquipmentList
        equipmentRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        equipmentRecyclerView!!.adapter = equipmentAdapter
        // Both adapters are reset here. Equipment is set again by setupTicketDetails a few lines
        // below, while licences are refilled only after the initial load, in
        // checkInitialLoadComplete.
        equipmentAdapter.clearEquipment()
        initEquipmentSwipe()

        licencesRecyclerView = binding.ticketLicencesList
        licencesRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        licencesRecyclerView!!.adapter = licencesAdapter
        licencesAdapter.clearLicences()
        initLicencesSwipe()

        setupTicketDetails(view)
        binding.dateTextView.setOnClickListener { dateClicked() }
        binding.operatorTextView.setOnClickListener { operatorClicked() }

        // The notes listener is installed once here with the notes as they stand now. Later calls
        // to setupTicketDetails rewrite the notes text but not this listener.
        setupEditTextListeners(binding.notesEditText, ticket!!.notes, true, object: OnEditTextStringValueChange {
            override fun onValueChangeListener(value: String) {
                ticket!!.update(hashMapOf<String, Any?>("notes" to value))
            }
        })

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        // In read-only mode the hosting activity's title changes, not the dialog's title.
        if (readOnly) {
            requireActivity().setTitle("Ingoing Ticket History")
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Attaches three data sources: the ticket, the licences and the users. Each has a child
     * listener for individual items and a value listener whose callback marks that source as
     * loaded.
     */
    override fun onStart() {
        super.onStart()

        // Stretches the dialog window to full width and sizes its height to the content.
        if (isDialog) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialog!!.window!!.setLayout(width, height)
        }

        setupWaterLicencesObservers()
        setupUserObservers()

        // The children of this node are the ticket's fields, so each child event carries one
        // field.
        val ticketRef = db.child(
            "subscribers/${subscription.id}/waterTickets/${ticket!!.id}")

        val ticketChildListener = object: ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                // Child events that arrive during the initial load are skipped, so the stored
                // snapshot does not overwrite the ticket passed in or the edits being made. After
                // that, each added or changed field is merged in one at a time.
                if (!ticketInitialLoad) {
                    ticket!!.updateFromSnapshot(snapshot)
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                if (!ticketInitialLoad) {
                    ticket!!.updateFromSnapshot(snapshot)
                }
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        ticketRef.addChildEventListener(ticketChildListener)
        appendChildFirebaseObserver(ticketRef, ticketChildListener)

        // used to determine when initial load is complete
        val listener = object : ValueEventListener{
            // onDataChange fires once after the initial children and again on every later change.
            // Only the first call matters for the flag, but every call re-runs
            // checkInitialLoadComplete.
            override fun onDataChange(snapshot: DataSnapshot) {

                ticketInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }

        ticketRef.addValueEventListener(listener)
        appendValueFirebaseObserver(ticketRef, listener)
    }

    /**
     * Only additions are applied to licences. The change, remove and move callbacks leave the list
     * as it is.
     */
    private fun setupWaterLicencesObservers() {

        val ref = db.child(
            "subscribers/${subscription.id}/waterLicences")

        val childListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {

                // Linear search by id. onStart can run again after the fragment is stopped, and
                // re-attaching replays every existing child, so without this check each restart
                // would append duplicates to the uncleared list.
                var found = -1

                for (i in licences.indices) {
                    if (licences[i].id == snapshot.key!!) {
                        found = i
                        break
                    }
                }

                if (found == -1) {
                    licences.add(WaterLicence(snapshot.key!!, snapshot))
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {

            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        ref.addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)

        val valueListener = object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {

                licencesInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    private fun setupUserObservers() {
        // Unlike licences, the user list is emptied before the listener replays every user. The id
        // check below still guards against the same key arriving twice.
        users.clear()
        val ref = db.child("subscribers/${subscription.id}/users")

        val childListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {

                var found = -1

                for (i in users.indices) {
                    if (users[i].id == snapshot.key!!) {
                        found = i
                        break
                    }
                }

                if (found == -1) {
                    users.add(FsUser(snapshot.key!!, snapshot))
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(error: DatabaseError) {
            }

        }
        ref.addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)

        val valueListener = object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                usersInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(error: DatabaseError) {
            }
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    /**
     * Called from all three value listeners and does nothing until each has reported. After that
     * it runs on every later value event from any of the three, re-sorting and rebinding each
     * time.
     */
    private fun checkInitialLoadComplete() {
        if (!ticketInitialLoad && !usersInitialLoad && !licencesInitialLoad) {
            initialLoad = false

            // sort licences by name
            if (licences.size > 1) {
                // Case-insensitive and stable. For example, "beta" then "Alpha" becomes "Alpha"
                // then "beta".
                licences.sortBy { it.name.lowercase() }
            }

            // view is null after onDestroyView, when the binding is also gone, so widgets are
            // touched only while they exist.
            view?.let {
                // An empty licence list on the ticket leaves the adapter's contents unchanged,
                // though the adapter is still notified.
                if (ticket!!.licences.isNotEmpty()) {
                    licencesAdapter.setLicences(ticket!!.licences)
                    licencesAdapter.sortLicences()
                }
                licencesAdapter.notifyDataSetChanged()

                setupTicketDetails(requireView())
            }
        }
    }

    /**
     * Copies the ticket's fields into the widgets and makes each one either editable or greyed
     * out. It runs from onCreateView and again after the initial load, and each listener it sets
     * replaces the one set by the previous call.
     */
    private fun setupTicketDetails(view: View) {

        ticket?.let { ticket ->
            // storage
            val storageTextView = view.findViewById<TextView>(R.id.water_storage_text_view)

            if (farmName.isNotEmpty()) {
                storageTextView.text = "$farmName - ${ticket.storageName}"
            } else {
                storageTextView.text = ticket.storageName
            }
            storageTextView.setTextColor(Color.DKGRAY)
            storageTextView.isEnabled = false

            // date
            val dateTextView = view.findViewById<TextView>(R.id.date_text_view)
            dateTextView.text = ticket.dateTimeString()

            // Date, operator and amount are editable only when the user has water inventory
            // enabled and the screen is not read-only. Otherwise they are dark grey and disabled.
            if (user.waterInventoryEnabled() && !readOnly) {
                dateTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                dateTextView.isEnabled = true
            } else {
                dateTextView.setTextColor(Color.DKGRAY)
                dateTextView.isEnabled = false
            }

            // operator
            val operatorTextView = view.findViewById<TextView>(R.id.operator_text_view)
            operatorTextView.text = ticket.operatorName
            if (user.waterInventoryEnabled() && !readOnly) {
                operatorTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                operatorTextView.isEnabled = true
            } else {
                operatorTextView.setTextColor(Color.DKGRAY)
                operatorTextView.isEnabled = false
            }

            // amount
            val amountEditText = view.findViewById<EditText>(R.id.amount_edit_text)
            amountEditText.setText(doubleToString(ticket.amount))

            if (user.waterInventoryEnabled() && !readOnly) {
                amountEditText.setTextColor(Color.BLACK)
                amountEditText.isEnabled = true
                // Registered again on each call, so the value it compares against is reset to
                // ticket.amount every time the details are rebound.
                setupEditTextListeners(amountEditText, ticket.amount, object : OnEditTextDoubleValueChange {
                    override fun onValueChangeListener(value: Double) {
                        ticket.update(hashMapOf<String, Any?>("amount" to value))
                    }
                })
            } else {
                amountEditText.setTextColor(Color.DKGRAY)
                amountEditText.isEnabled = false
            }

            // waterUnits
            val waterUnitsTextView = view.findViewById<TextView>(R.id.water_units_text_view)
            waterUnitsTextView.text = ticket.units.string()
            waterUnitsTextView.setTextColor(Color.DKGRAY)
            waterUnitsTextView.isEnabled = false

            // equipment
            equipmentAdapter.setEquipment(ticket.equipment)
            equipmentAdapter.setCanEdit(user.waterInventoryEnabled())
            equipmentAdapter.notifyDataSetChanged()

            val addEquipmentTextView = view.findViewById<TextView>(R.id.add_equipment)
            if (user.waterInventoryEnabled()) {
                addEquipmentTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                addEquipmentTextView.isEnabled = true
                addEquipmentTextView.setText(R.string.add)
                addEquipmentTextView.setOnClickListener {
                    // Opens the picker with EquipmentType.Pump's ordinal and null in the slot
                    // where the list adapter passes an existing item to edit.
                    IrrigationEquipmentDialogFragment.newInstance(
                        object: IrrigationEquipmentDialogFragment.OnFragmentInteractionListener {
                            override fun onIrrigationEquipmentSelected(equip: IrrigationEquipment) {
                                // check for value and add to stored map
                                val map = hashMapOf<String, Any>(
                                    "equipmentId" to equip.equipmentId,
                                    "name" to equip.name,
                                    "equipmentType" to equip.equipmentType,
                                    "meterUnits" to equip.meterUnits,
                                    "milageUnits" to equip.milageUnits)
                                // -1.0 marks a reading as unset, so only readings that have been
                                // set are stored. For example, startHours 120.0 with finishHours
                                // -1.0 stores startHours alone.
                                if (equip.startHours != -1.0)
                                    map["startHours"] = equip.startHours
                                if (equip.finishHours != -1.0)
                                    map["finishHours"] = equip.finishHours
                                if (equip.startMilage != -1.0)
                                    map["startMilage"] = equip.startMilage
                                if (equip.finishMilage != -1.0)
                                    map["finishMilage"] = equip.finishMilage
                                if (equip.startMeter != -1.0)
                                    map["startMeter"] = equip.startMeter
                                if (equip.finishMeter != -1.0)
                                    map["finishMeter"] = equip.finishMeter

                                // push().key generates a unique key on the client without writing
                                // anything, which gives new equipment an id before it is added to
                                // the ticket.
                                if (equip.id.isEmpty()) {
                                    val ref = FirebaseDatabase.getInstance().reference.child("equipment")
                                    equip.id = ref.push().key.toString()
                                }

                                ticket.addEquipment(equip.id, map)
                                // A ticket that already has a url is committed at once. Otherwise
                                // the equipment stays only on the in-memory ticket until
                                // doneClicked.
                                if (ticket.url.isNotEmpty()) {
                                    ticket.commit()
                                }

                                // Rebinds the list to the ticket's equipment so the new row
                                // appears.
                                equipmentAdapter.setEquipment(ticket.equipment)
                                equipmentAdapter.notifyDataSetChanged()

                            }

                        },
                        false,
                        false,
                        null,
                        null,
                        EquipmentType.Pump.ordinal)
                        .show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addEquipmentTextView.setTextColor(Color.DKGRAY)
                addEquipmentTextView.text = ""
                addEquipmentTextView.isEnabled = false
            }

            // water licences
            val addLicencesTextView = view.findViewById<TextView>(R.id.add_licence)
            if (user.waterInventoryEnabled()) {
                addLicencesTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                addLicencesTextView.setText(R.string.add)
                addLicencesTextView.isEnabled = true
                addLicencesTextView.setOnClickListener {
                    // Collects the ids of the licences already on the ticket and hands them to the
                    // picker.
                    val licenceIds = arrayListOf<String>()

                    for (l in ticket.licences) {
                        licenceIds.add(l.id)
                    }

                    WaterLicenceDialogFragment(object: WaterLicenceDialogFragment.OnFragmentInteractionListener {
                        override fun onWaterLicenceSelected(licence: WaterLicence) {
                            // A new licence entry starts with amount -1.0, and its units are
                            // stored as the Megalitres enum ordinal.
                            val map = hashMapOf<String, Any>(
                                "name" to licence.name,
                                "licenceNumber" to licence.licenceNumber,
                                "amount" to -1.0,
                                "units" to WaterUnits.Megalitres.ordinal)

                            ticket.addLicence(licence.id, map)
                            // Same rule as for equipment: commit now only if the ticket already
                            // has a url.
                            if (ticket.url.isNotEmpty()) {
                                ticket.commit()
                            }

                            licencesAdapter.setLicences(ticket.licences)
                            licencesAdapter.notifyDataSetChanged()
                        }

                    },
                    licenceIds).show(requireActivity().supportFragmentManager, "dialog")
                }
            }
            else {
                addLicencesTextView.setTextColor(Color.DKGRAY)
                addLicencesTextView.text = ""
                addLicencesTextView.isEnabled = false
            }

            // notes
            val notesEditText = view.findViewById<EditText>(R.id.notes_edit_text)

            // Empty notes show a grey placeholder when the field is editable, or a disabled "none"
            // text when it is not. The placeholder is skipped while the field has focus, so a
            // rebind does not write over text the user is still typing.
            if (ticket.notes.isEmpty()) {
                if (!readOnly && user.waterInventoryEnabled()) {
                    if (!notesEditText.hasFocus()) {
                        notesEditText.setText(R.string.notes_empty_message)
                        notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                } else {
                    notesEditText.setText(R.string.none)
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
            } else {
                notesEditText.setText(ticket.notes)

                // Editable notes keep their current colour; only the read-only branch turns them
                // grey.
                if (!readOnly && user.waterInventoryEnabled()) {
                    notesEditText.isEnabled = true
                } else {
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
            }
        }
    }

    /**
     * Adds left-swipe deletion to the equipment list. A swipe asks for confirmation, then removes
     * the item from the ticket and, for a ticket with a url, deletes that item's database child.
     */
    private fun initEquipmentSwipe() {
        // Zero drag directions and LEFT as the only swipe direction, so rows cannot be reordered
        // or swiped right.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0,
            ItemTouchHelper.LEFT) {

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                // The cast holds because onCreateView gives equipmentRecyclerView the
                // IrrigationEquipmentRecyclerViewAdapter.
                val holder = viewHolder as IrrigationEquipmentRecyclerViewAdapter.ViewHolder
                val item = holder.mItem

                if (item == null)
                    return

                if (direction == ItemTouchHelper.LEFT) {
                    val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                    builder.setTitle("Remove Equipment from Ticket")
                    builder.setMessage("Are you sure you wish to remove this equipment?\n\nThis action cannot be undone")
                    builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    })

                    builder.setPositiveButton("Delete", DialogInterface.OnClickListener { dialog, _ ->

                        ticket!!.removeEquipment(item.id)
                        // For a ticket with a url, only the equipment child is deleted in place
                        // rather than committing the whole ticket. For an unsaved ticket the
                        // removal exists only in memory.
                        if (ticket!!.url.isNotEmpty()) {
                            db.child("subscribers/${subscription.id}/waterTickets/${ticket!!.id}/equipment/${item.id}").removeValue()
                        }

                        // Rebinds the list from the ticket after the removal.
                        equipmentAdapter.setEquipment(ticket!!.equipment)
                        equipmentAdapter.notifyDataSetChanged()
                        dialog.dismiss()
                    })

                    val dialog: AlertDialog = builder.create()
                    dialog.show()
                }
            }

            // Paints a swipe_delete background under the part of the row uncovered by the swipe,
            // with a delete icon inset by one third of the row height. For example, a 90 px row
            // swiped to dX = -200 gets a 200 px strip and a 30 px square icon whose right edge is
            // 30 px from the row's right edge.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val width = height / 3

                    val p = Paint()
                    if (dX < 0) {

                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon: Bitmap = BitmapFactory.decodeResource(this@IngoingWaterTicketFragment.resources, R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right.toFloat() - 2 * width, itemView.top.toFloat() + width, itemView.right.toFloat() - width, itemView.bottom.toFloat() - width)
                        c.drawBitmap(icon, null, iconDest, p)

                        // super draws the row's own translation. It is reached only for dX < 0,
                        // the only direction this callback allows.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(equipmentRecyclerView)
    }

    /**
     * Uses the same swipe-to-delete pattern as initEquipmentSwipe, applied to the ticket's licence
     * list and its licences/<id> child node.
     */
    private fun initLicencesSwipe() {
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0,
            ItemTouchHelper.LEFT) {

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                val holder = viewHolder as WaterLicenceRecyclerViewAdapter.ViewHolder
                val item = holder.mItem

                if (item == null)
                    return

                if (direction == ItemTouchHelper.LEFT) {
                    val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                    builder.setTitle("Remove Water Licence from Ticket")
                    builder.setMessage("Are you sure you wish to remove this water licence from the ticket?\n\nThis action cannot be undone")
                    builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    })

                    builder.setPositiveButton("Delete", DialogInterface.OnClickListener { dialog, _ ->
                        ticket!!.removeLicence(item.id)

                        // As with equipment, the database child is removed only when the ticket
                        // has a url.
                        if (ticket!!.url.isNotEmpty()) {
                            val ref = db.child("subscribers/${subscription.id}/waterTickets/${ticket!!.id}/licences/${item.id}")
                            ref.removeValue()
                        }

                        licencesAdapter.setLicences(ticket!!.licences)
                        licencesAdapter.notifyDataSetChanged()
                        dialog.dismiss()
                    })

                    val dialog: AlertDialog = builder.create()
                    dialog.show()
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val width = height / 3

                    val p = Paint()
                    if (dX < 0) {

                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon: Bitmap = BitmapFactory.decodeResource(this@IngoingWaterTicketFragment.resources, R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right.toFloat() - 2 * width, itemView.top.toFloat() + width, itemView.right.toFloat() - width, itemView.bottom.toFloat() - width)
                        c.drawBitmap(icon, null, iconDest, p)

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(licencesRecyclerView)
    }

    /**
     * Keeps the last reported value in savedValue, starting from currentValue. IME Done and focus
     * loss both parse the text and report it only when it differs. Unparseable text such as "abc"
     * falls back to savedValue and so is never reported.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextDoubleValueChange?) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val et = v as EditText
                if (et.text.isNotEmpty()) {
                    val value: Double = et.text.toString().toDoubleOrNull() ?: savedValue
                    if (value != savedValue) {
                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                    // Done is consumed only when text is present. With empty text the default IME
                    // action runs instead.
                    handled = true
                }
            }
            handled
        }

        editText.setOnFocusChangeListener { v, hasFocus ->
            val et = v as EditText

            if (hasFocus) {
                // Focusing a field that shows exactly "0" clears it for typing; any other text is
                // left in place.
                if (et.text.toString() == "0") {
                    et.setText("")
                    et.setTextColor(Color.BLACK)
                }
            } else {
                var value: Double
                if (et.text.isNotEmpty()) {
                    value = et.text.toString().toDoubleOrNull() ?: savedValue
                } else {
                    // Leaving the field empty writes "0" back and reports 0.0 if the last value
                    // was something else. For example, clearing 12.5 reports 0.0.
                    et.setText("0")
                    value = 0.0
                }

                if (value != savedValue) {
                    savedValue = value
                    listener?.onValueChangeListener(value)
                }
            }
        }
    }

    /**
     * Reports text changes on IME Done or on focus loss, compared against the value last reported,
     * starting from currentValue captured at registration. On IME Done, empty text is not reported.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, isNotes: Boolean, listener: OnEditTextStringValueChange?) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val et = v as EditText
                if (et.text.isNotEmpty()) {
                    val value: String = et.text.toString()
                    if (value != savedValue) {
                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }

                    handled = true
                }
            }
            handled
        }

        editText.setOnFocusChangeListener { v, hasFocus ->
            val et = v as EditText

            if (hasFocus) {
                // Clears the field on focus whenever no notes have been saved yet, which removes
                // the grey placeholder set by setupTicketDetails.
                if (savedValue.isEmpty()) {
                    et.setText("")
                    et.setTextColor(Color.BLACK)
                }
            } else {
                val value: String = et.text.toString()
                if (value != savedValue) {
                    savedValue = value
                    listener?.onValueChangeListener(value)
                } else if (et.text.isEmpty()){
                    if (isNotes) {
                        et.setText(R.string.notes_empty_message)
                    } else {
                        et.setText("")
                    }
                    et.setTextColor(Color.argb(255, 128, 128, 128))
                }
            }
        }
    }

    /**
     * Opens the date-time picker seeded with the ticket date in seconds. A returned value that
     * differs is written through ticket.update, and the label is refreshed.
     */
    private fun dateClicked() {

        val date = ticket!!.date
        val dateFragment = DateAndTimeFragment(date, object: DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                if (date != ticket!!.date) {
                    ticket!!.update(hashMapOf<String, Any>("date" to date))

                    binding.dateTextView.text = ticket!!.dateTimeString()
                }
            }
        })
        dateFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Sets the operator id and name on the ticket fields directly, also sends them through
     * ticket.update, and then shows the new name in the label.
     */
    private fun operatorClicked() {
        val fragment = UserDialogFragment(object: UserDialogFragment.OnFragmentInteractionListener {
            override fun onUserSelected(user: FsUser) {
                ticket!!.operatorId = user.id
                ticket!!.operatorName = user.name()
                ticket!!.update(hashMapOf<String, Any>("operatorId" to user.id, "operatorName" to user.name()))
                binding.operatorTextView.text = ticket!!.operatorName
            }
        })
        fragment.dialogTitle = "Operator"
        // Passes the current operator id to the picker.
        fragment.userId = ticket!!.operatorId
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Each call pushes a fresh key under waterTickets and stores that location's URL string in
     * ticket.url before committing. A non-empty url is what makes later equipment and licence
     * edits commit immediately.
     */
    private fun doneClicked() {
        val ref = db.child(
            "subscribers/${subscription.id}/waterTickets").push()
        ticket!!.url = ref.toString()
        ticket!!.commit()
    }

    /**
     * Lays out the ticket as a PDF with PdfHelper, writes it to the cache directory and opens it
     * in a PDF viewer. It does nothing when ticket is null.
     */
    fun createPdf() {

        if (ticket != null) {
            val pdf = PdfHelper()
            val date = Date()

            pdf.subscriberName = general.name

            // A ticket with a positive number uses buildIdentifier in the header; any other ticket
            // gets a generic title.
            if (ticket!!.number > 0) {
                pdf.pageHeader = "Ingoing Ticket ${ticket!!.buildIdentifier()}"
            } else {
                pdf.pageHeader = "Ingoing Water Ticket"
            }
            pdf.startNewPage()
            pdf.addLineSpacing(5)
            pdf.setFontSize(14)
            val data = arrayListOf<ArrayList<String>>()
            data.add(arrayListOf("Subscriber", general.name))
            data.add(arrayListOf("User", user.name()))
            // This is the export time, not the ticket's own date.
            data.add(arrayListOf("Date", "${DateFormat.getDateInstance(DateFormat.LONG).format(date)} at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(date)}"))
            // Column widths for label and value. Every table below keeps the same 530 total, for
            // example 190+340 or 100+165+100+165.
            val ratios = arrayListOf(100f, 430f)
            val decimalPlaces = arrayListOf(1,0)
            val align = arrayListOf(Align.LEFT, Align.LEFT)
            val textColor = arrayListOf(Color.BLACK, Color.BLACK)
            pdf.drawTable("Exported by", 3, 2, 20f, ratios, 1f, decimalPlaces, align, textColor, false, data)
            pdf.addLineSpacing(20)

            data.clear()
            data.add(arrayListOf("ID", ticket!!.buildIdentifier()))
            data.add(arrayListOf("Water Storage", ticket!!.storageName))
            data.add(arrayListOf("Date", ticket!!.dateTimeString()))
            data.add(arrayListOf("Operator", ticket!!.operatorName))
            data.add(arrayListOf("Amount", "${doubleToString(ticket!!.amount)} ${ticket!!.units.string()}"))

            // The row count comes from the data: five rows here.
            val rows = data.size
            val columns = 2
            val attributeRatios = arrayListOf(190f, 340f)
            val attributeDecimalPlaces = arrayListOf(1,0)
            val attributeAlign = arrayListOf(Align.LEFT, Align.LEFT)
            val attributeTextColor = arrayListOf(Color.BLACK, Color.BLACK)
            pdf.drawTable("Ingoing Ticket Details", rows, columns, 20f, attributeRatios, 1f, attributeDecimalPlaces, attributeAlign, attributeTextColor, false, data)
            pdf.addLineSpacing(20)
            data.clear()

            pdf.setFontSize(14)
            pdf.addStandardText(3, "Equipment", 1)
            // Each equipment item gets its own one-row name table, followed by a four-column
            // readings table when it has readings.
            if (ticket!!.equipment.isNotEmpty()) {
                for (e in ticket!!.equipment) {
                    data.add(arrayListOf("Name", e.name))

                    val rows2 = data.size
                    val columns2 = 2
                    val attributeRatios2 = arrayListOf(100f, 430f)
                    val attributeDecimalPlaces2 = arrayListOf(1,0)
                    val attributeAlign2 = arrayListOf(Align.LEFT, Align.LEFT)
                    val attributeTextColor2 = arrayListOf(Color.BLACK, Color.BLACK)
                    pdf.drawTable("", rows2, columns2, 20f, attributeRatios2, 1f, attributeDecimalPlaces2, attributeAlign2, attributeTextColor2, false, data)
                    data.clear()

                    // A reading above -1 counts as set. When only one side of a pair is set, the
                    // other side prints "None", and when neither is set no row is added. For
                    // example, startHours 5.0 with no finish gives Start Hours,
                    // doubleToString(5.0) plus " hrs", Finish Hours, None.
                    if (e.startHours > -1) {
                        if (e.finishHours > -1) {
                            data.add(arrayListOf("Start Hours", "${doubleToString(e.startHours)} hrs", "Finish Hours","${doubleToString(e.finishHours)} hrs"))
                        } else {
                            data.add(arrayListOf("Start Hours", "${doubleToString(e.startHours)} hrs", "Finish Hours","None"))
                        }
                    } else {
                        if (e.finishHours > -1) {
                            data.add(arrayListOf("Start Hours", "None", "Finish Hours","${doubleToString(e.finishHours)} hrs"))
                        }
                    }

                    if (e.startMeter > -1) {
                        if (e.finishMeter > -1) {
                            data.add(arrayListOf("Start Meter", "${doubleToString(e.startMeter)} ${e.meterUnits().string()}", "Finish Meter","${doubleToString(e.finishMeter)} ${e.meterUnits().string()}"))
                        } else {
                            data.add(arrayListOf("Start Meter", "${doubleToString(e.startMeter)} ${e.meterUnits().string()}", "Finish Meter","None"))
                        }
                    } else {
                        if (e.finishMeter > -1) {
                            data.add(arrayListOf("Start Meter", "None", "Finish Meter","${doubleToString(e.finishMeter)} ${e.meterUnits().string()}"))
                        }
                    }

                    // With no hour or meter readings at all, the four-column table is left out.
                    if (data.isNotEmpty()) {
                        val rows3 = data.size
                        val columns3 = 4
                        val attributeRatios3 = arrayListOf(100f, 165f, 100f, 165f)
                        val attributeDecimalPlaces3 = arrayListOf(1,0,1,0)
                        val attributeAlign3 = arrayListOf(Align.LEFT, Align.LEFT, Align.LEFT, Align.LEFT)
                        val attributeTextColor3 = arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK)
                        pdf.drawTable("", rows3, columns3, 20f, attributeRatios3, 1f, attributeDecimalPlaces3, attributeAlign3, attributeTextColor3, false, data)
                        data.clear()
                    }

                    pdf.addLineSpacing(10)
                }
                pdf.addLineSpacing(10)
            } else {
                pdf.setFontSize(12)
                pdf.addStandardText(20, "None")
            }

            // All licences go into one table. With no licences the section is omitted entirely,
            // unlike equipment, which prints "None".
            if (ticket!!.licences.isNotEmpty()) {
                for (l in ticket!!.licences) {
                    data.add(arrayListOf("Name", l.name, "Licence Number", l.licenceNumber))
                }

                val rows4 = data.size
                val columns4 = 4
                val attributeRatios4 = arrayListOf(100f, 165f, 100f, 165f)
                val attributeDecimalPlaces4 = arrayListOf(1,0,1,0)
                val attributeAlign4 = arrayListOf(Align.LEFT, Align.LEFT, Align.LEFT, Align.LEFT)
                val attributeTextColor4 = arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK)
                pdf.drawTable("Water Licences", rows4, columns4, 20f, attributeRatios4, 1f, attributeDecimalPlaces4, attributeAlign4, attributeTextColor4, false, data)
                pdf.addLineSpacing(20)
            }

            if (ticket!!.notes.isEmpty()) {
                pdf.addStandardTextWithHeader("Notes", "None", 20)
            } else {
                pdf.addStandardTextWithHeader("Notes", ticket!!.notes, 20)
            }

            // Uses a fixed name in the cache directory, so each export overwrites the previous
            // one.
            val filename = "Ingoing_Water_Ticket.pdf"
            val dir = requireActivity().cacheDir
            val file = File(dir, filename)

            pdf.finishPage()
            pdf.writeToFile(file)

            // The authority must match a FileProvider declared in the manifest under this
            // packageName-based name, and the cache directory must be covered by that provider's
            // paths.
            val uri: Uri = FileProvider.getUriForFile(
                requireContext(),
                requireActivity().applicationContext.packageName + ".fileprovider", file)

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/pdf")
            // Grants the receiving app read access to the content URI. FLAG_ACTIVITY_NO_HISTORY
            // keeps the viewer off the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

            // startActivity throws ActivityNotFoundException if no installed app can view PDFs.
            startActivity(intent)
        }
    }

    /**
     * Callback the equipment adapter uses to report a tapped row by its index in ticket.equipment.
     */
    interface OnEquipmentListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    /**
     * Callback the licence adapter uses to report a tapped row by its index in ticket.licences.
     */
    interface OnLicenceListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    /**
     * Built along with the fragment, before any view exists. Tapping a row reopens the equipment
     * picker with that item so it can be edited.
     */
    val equipmentAdapter = IrrigationEquipmentRecyclerViewAdapter(object : OnEquipmentListInteractionListener {
        override fun onListInteractionListener(index: Int) {

            val equipment: IrrigationEquipment = ticket!!.equipment[index]

            IrrigationEquipmentDialogFragment.newInstance(object: IrrigationEquipmentDialogFragment.OnFragmentInteractionListener {
                override fun onIrrigationEquipmentSelected(equip: IrrigationEquipment) {

                    // The edited item replaces the list entry in memory. Its map is then stored
                    // under equip.id, with the same -1.0 filtering used for a new item.
                    ticket!!.equipment[index] = equip

                    // check for value and add to stored map
                    val map = hashMapOf<String, Any>(
                        "equipmentId" to equip.equipmentId,
                        "name" to equip.name,
                        "equipmentType" to equip.equipmentType,
                        "meterUnits" to equip.meterUnits,
                        "milageUnits" to equip.milageUnits)
                    if (equip.startHours != -1.0)
                        map["startHours"] = equip.startHours
                    if (equip.finishHours != -1.0)
                        map["finishHours"] = equip.finishHours
                    if (equip.startMilage != -1.0)
                        map["startMilage"] = equip.startMilage
                    if (equip.finishMilage != -1.0)
                        map["finishMilage"] = equip.finishMilage
                    if (equip.startMeter != -1.0)
                        map["startMeter"] = equip.startMeter
                    if (equip.finishMeter != -1.0)
                        map["finishMeter"] = equip.finishMeter

                    ticket!!.addEquipment(equip.id, map)
                    // Commits immediately only for a ticket that already has a url.
                    if (ticket!!.url.isNotEmpty()) {
                        ticket!!.commit()
                    }

                }

            }, false, false,
            equipment,null,
            EquipmentType.Pump.ordinal)
            .show(requireActivity().supportFragmentManager, "dialog")
        }
    })

    /**
     * Tapping a licence row opens the picker with that licence preselected, so the user can swap
     * it for another.
     */
    val licencesAdapter = WaterLicenceRecyclerViewAdapter(object : OnLicenceListInteractionListener {
        override fun onListInteractionListener(index: Int) {

            WaterLicenceDialogFragment(object: WaterLicenceDialogFragment.OnFragmentInteractionListener {
                override fun onWaterLicenceSelected(licence: WaterLicence) {
                    // Picking the same licence changes nothing. Picking a different one removes
                    // the old entry, adds the new one with the default amount and units, and
                    // commits.
                    if (ticket!!.licences[index].id != licence.id) {
                        val map = hashMapOf<String, Any>(
                            "name" to licence.name,
                            "licenceNumber" to licence.licenceNumber,
                            "amount" to -1.0,
                            "units" to WaterUnits.Megalitres.ordinal)

                        ticket!!.removeLicence(ticket!!.licences[index].id)
                        ticket!!.addLicence(licence.id, map)
                        ticket!!.commit()
                    }
                }

            }).apply { this.selectedLicenceId = ticket!!.licences[index].id }
                .show(requireActivity().supportFragmentManager, "dialog")

        }
    })

    /**
     * Receives a parsed number from the Double overload of setupEditTextListeners.
     */
    interface OnEditTextDoubleValueChange {
        fun onValueChangeListener(value: Double)
    }

    /**
     * Receives the raw text from the String overload of setupEditTextListeners.
     */
    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    /**
     * Argument keys that onCreate reads.
     */
    companion object {

        const val ARG_ITEM_ID = "item_id"
        const val ARG_FARM_NAME = "farm_name"
        const val ARG_READ_ONLY = "read_only"

        /**
         * Packs the ticket and the read-only flag into the arguments bundle. ARG_FARM_NAME is not
         * set here, so the storage label shows only the storage name.
         */
        fun newInstance(ticket: WaterTicket, readOnly: Boolean): IngoingWaterTicketFragment {
            val fragment = IngoingWaterTicketFragment()
            val args = Bundle()
            args.putParcelable(ARG_ITEM_ID, ticket)
            args.putBoolean(ARG_READ_ONLY, readOnly)
            fragment.arguments = args
            return fragment
        }
    }
}
