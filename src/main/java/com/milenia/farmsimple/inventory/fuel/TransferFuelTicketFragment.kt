/*
 * Shows a dialog for creating or viewing a fuel transfer ticket, which moves an amount from one
 * fuel tank to another. onCreate takes the ticket from the arguments, or builds a fresh Transfer
 * ticket stamped with the current time and user. onCreateDialog and onCreateView share one view
 * binding and wire the click and edit listeners. onStart attaches Firebase listeners to the farms
 * (and to each farm's fuelTanks), the users and the ticket node. Each value listener clears a load
 * flag and calls checkInitialLoadComplete, which, once every flag is clear, resolves the two tanks
 * and redraws the form through setupTicketDetails. Field edits go to ticket.update as maps of
 * changed keys. The OK button then validates, and doneClicked pushes and commits the ticket.
 * createPdf renders the ticket to a cached PDF and opens a viewer.
 */
package com.milenia.farmsimple.inventory.fuel

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentFuelTransferBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.FuelTank
import com.milenia.farmsimple.models.assets.FuelType
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.personnel.timesheets.UserDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper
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
 * Single fragment for both the new-ticket dialog and the read-only history view; the flags read in
 * onCreate decide which controls are enabled.
 */
class TransferFuelTicketFragment : BaseDialogFragment() {

    /**
     * Nulled in onDismiss and onDestroyView, so the binding getter must only be used while the
     * views exist; otherwise the !! throws.
     */
    private var _binding: FragmentFuelTransferBinding? = null
    private val binding get() = _binding!!

    private var shortAnimationDuration: Int = 0
    private var alertDialog: AlertDialog? = null
    /**
     * Set only by onCreateDialog; onStart resizes the dialog window only when this is true.
     */
    private var isDialog = false

    /**
     * newTicket enables the two tank pickers, and fuelTypeSelected false forces a fuel type choice
     * before a tank can be picked.
     */
    private var newTicket = false
    private var fuelTypeSelected = true
    private var readOnly = false

    /**
     * Assigned only in onCreate, and only when the arguments hold ARG_ITEM_ID; isInitialized
     * checks guard the paths that may run without it, but onCreateView reads it directly.
     */
    internal lateinit var ticket: FuelTicket
    /**
     * Resolved from the loaded farms in checkInitialLoadComplete or set by the tank picker; the OK
     * button refuses to save while either tank is null.
     */
    internal var fromFuelTank: FuelTank? = null
    internal var toFuelTank: FuelTank? = null
    var farms = ArrayList<Farm>()
    var users = ArrayList<FsUser>()
    /**
     * Each flag starts true and is cleared by the matching value listener;
     * checkInitialLoadComplete proceeds only when all are false and every farm's own tank flag is
     * false too.
     */
    var farmsInitialLoad = true
    var usersInitialLoad = true
    var ticketsInitialLoad = true
    var initialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing arguments bundle leaves every flag at its default and the ticket
        // uninitialized.
        arguments?.let {
            if (it.containsKey(ARG_NEW_TICKET))
                this.newTicket = it.getBoolean(ARG_NEW_TICKET)
            if (it.containsKey(ARG_ITEM_ID)) {
                // From API 33 the typed getParcelable overload is used; older releases fall back
                // to the deprecated untyped call, hence the suppression.
                @Suppress("DEPRECATION")
                val fuelTicket =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        it.getParcelable(ARG_ITEM_ID, FuelTicket::class.java)
                    else
                        it.getParcelable(ARG_ITEM_ID)
                if (fuelTicket != null) {
                    fuelTypeSelected = true
                    ticket = fuelTicket
                } else {
                    newTicket = true
                    fuelTypeSelected = false
                    ticket = FuelTicket()
                    // The date is stored as seconds with a fraction, e.g. 1700000000123 ms becomes
                    // 1700000000.123.
                    ticket.date = (Date().time / 1000.0)
                    ticket.operatorId = GeneralHelper.user.id
                    ticket.operatorName = GeneralHelper.user.name()
                    ticket.type = TicketType.Transfer
                }
            }
            if (it.containsKey(ARG_READ_ONLY))
                this.readOnly = it.getBoolean(ARG_READ_ONLY)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated here so the AlertDialog can host it; onCreateView then reuses the same binding
        // instead of inflating a second copy.
        _binding = FragmentFuelTransferBinding.inflate(layoutInflater)

        val builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)
        builder.setTitle("Add Transfer Ticket")
        builder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }
        // A null listener here, with the real click handler set in the show listener, keeps the
        // dialog from dismissing automatically, so failed validation leaves the form open.
        builder.setPositiveButton("OK", null)
        alertDialog = builder.create()

        alertDialog!!.setOnShowListener {

            val okButton = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            okButton.setOnClickListener {
                // Clearing focus fires the focus-change listeners, which write pending amount,
                // meter and notes edits to the ticket before the values are validated.
                binding.amountEditText.clearFocus()
                binding.finishedMeterReadingEditText.clearFocus()
                binding.editTextNotes.clearFocus()

                if (fromFuelTank == null) {
                    GeneralHelper.displayErrorAlert(context, "From Fuel Tank was not specified")
                } else if (toFuelTank == null) {
                    GeneralHelper.displayErrorAlert(context, "To Fuel Tank was not specified")
                } else {
                    val amountString = binding.amountEditText.text.toString()

                    if (amountString.isEmpty() || amountString == ".") {
                        GeneralHelper.displayErrorAlert(context, "An amount was not specified")
                    } else {
                        val amount = amountString.toDouble()
                        // Only the destination tank is checked against its capacity; going over
                        // asks for confirmation instead of refusing.
                        if (toFuelTank!!.willAddAmountGoOverCapacity(amount)) {
                            val alertBuilder = AlertDialog.Builder(context)
                            alertBuilder.setTitle("Total Above Capacity")
                            alertBuilder.setMessage(
                                "This ticket amount will cause the fuel tank " +
                                        "total to be over capacity. Do you wish to continue?"
                            )
                            // On confirmation the amount is stored and committed, and both the
                            // warning and the ticket dialog are closed.
                            alertBuilder.setPositiveButton("OK") { dialog, _ ->
                                ticket.amount = amount
                                doneClicked()
                                dialog.dismiss()
                                alertDialog!!.dismiss()
                            }
                            alertBuilder.setNegativeButton("Cancel") { dialog, _ ->
                                dialog.dismiss()
                            }
                            alertBuilder.create().show()
                        } else {
                            // Within capacity, the ticket is saved and the dialog closed with no
                            // further prompt.
                            ticket.amount = amount
                            doneClicked()
                            alertDialog!!.dismiss()
                        }
                    }
                }
            }
        }
        isDialog = true

        return alertDialog as AlertDialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The dialog's views go away with it, so the binding is released here as well as in
        // onDestroyView.
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Reuses the binding from onCreateDialog when present, so the dialog's view and the
        // fragment's view are the same objects.
        if (_binding == null) {
            _binding = FragmentFuelTransferBinding.inflate(inflater, container, false)
        }

        // First draw from the ticket as it arrived; the tanks stay unresolved until the initial
        // load finishes.
        setupTicketDetails(binding.root)

        binding.textViewDate.setOnClickListener { dateClicked() }
        binding.textViewOperator.setOnClickListener { operatorClicked() }
        // The finished-meter listeners are attached once here, with the meter value at creation as
        // their baseline; amount listeners are attached in setupTicketDetails instead.
        setupEditTextListeners(binding.finishedMeterReadingEditText, ticket.finishedMeter,
            object : OnEditTextDoubleValueChange {
                override fun onValueChangeListener(value: Double) {
                    ticket.update(hashMapOf("finishedMeter" to value))
                }
            }
        )
        // The string overload with key "notes" also manages the placeholder text while the field
        // gains and loses focus.
        setupEditTextListeners(binding.editTextNotes, "notes", ticket.notes)
        binding.finishedMeterReadingEditText.clearFocus()

        if (newTicket) {
            // Without a chosen fuel type the field becomes a button, and the picker opens by
            // itself 300 ms after the view is built.
            if (!fuelTypeSelected) {
                binding.fuelTypeTextView.setOnClickListener { selectFuelType() }
                Handler().postDelayed({
                    this@TransferFuelTicketFragment.selectFuelType()
                }, 300)
            }
            // Tank pickers are wired only for new tickets; setupTicketDetails also disables these
            // views otherwise.
            binding.textViewFromFuelTank
                .setOnClickListener { fuelTankClicked(true) }
            binding.textViewToFuelTank
                .setOnClickListener { fuelTankClicked(false) }
        }

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        // The read-only history view retitles the host activity.
        if (readOnly) {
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
        // Only when shown as a dialog is the window stretched to full width, with height fitting
        // the content.
        if (isDialog) {
            dialog!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }

        // All listeners are attached on every start; the farm and user lists are cleared first so
        // entries are rebuilt rather than duplicated.
        setupFarmObservers()
        setupUserObservers()
        val ticketsDbRef = db.child(
            "subscribers/${GeneralHelper.subscription.id}/fuelTickets/${ticket.id}"
        )
        // Each child of the ticket node is one ticket field. Adds during the initial load are
        // ignored because the parceled ticket already holds those values. Later adds refresh the
        // ticket and redraw the form.
        val ticketsChildListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                if (!ticketsInitialLoad) {
                    ticket.updateFromSnapshot(dataSnapshot)
                    if (view != null) setupTicketDetails(requireView())
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ticketsDbRef.addChildEventListener(ticketsChildListener)
        appendChildFirebaseObserver(ticketsDbRef, ticketsChildListener)

        // Firebase raises the value event after the child events for the same data, so clearing
        // the flag here means the existing fields have already been reported and skipped.
        val ticketsValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                ticketsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ticketsDbRef.addValueEventListener(ticketsValueListener)
        appendValueFirebaseObserver(ticketsDbRef, ticketsValueListener)
    }

    private fun setupFarmObservers() {
        // The list is rebuilt on every start, so each farm's tank listeners are attached again.
        farms.clear()
        // Farms belong to the current subscription; tanks are then read per farm from each farm's
        // own URL.
        val farmsDbRef = db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        val farmsChildListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // A child snapshot always has a key, so the !! cannot fail for children of this
                // node.
                val id = dataSnapshot.key!!
                val farm = Farm(id, dataSnapshot)
                // Linear search by id; -1 means this farm has not been seen since the list was
                // cleared.
                var index = -1
                for (i in farms.indices) {
                    if (farms[i].id == farm.id) {
                        index = i
                        break
                    }
                }
                // A farm is added, and its tank listeners attached, only the first time its id is
                // seen since this start.
                if (index == -1) {
                    farms.add(farm)
                    // Query fuelTanks of this farm
                    val fuelTanksDbRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url)
                        .child("fuelTanks")
                    val fuelTanksChildListener = object : ChildEventListener {
                        override fun onChildAdded(
                            dataSnapshot: DataSnapshot,
                            previousChildName: String?
                        ) {
                            // Each tank is added to the farm in name order; changes, removals and
                            // moves of tanks are not followed.
                            farm.addFuelTank(dataSnapshot)
                        }

                        override fun onChildChanged(
                            dataSnapshot: DataSnapshot,
                            previousChildName: String?
                        ) {
                        }

                        override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
                        override fun onChildMoved(
                            dataSnapshot: DataSnapshot,
                            previousChildName: String?
                        ) {
                        }

                        override fun onCancelled(databaseError: DatabaseError) {}
                    }
                    fuelTanksDbRef.orderByChild("name")
                        .addChildEventListener(fuelTanksChildListener)
                    appendChildFirebaseObserver(fuelTanksDbRef, fuelTanksChildListener)

                    // Clearing the farm's flag on both data and cancellation keeps a failed read
                    // from blocking completion forever.
                    val fuelTanksValueListener = object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            farm.fuelTanksInitialLoad = false
                            checkInitialLoadComplete()
                        }

                        override fun onCancelled(databaseError: DatabaseError) {
                            farm.fuelTanksInitialLoad = false
                            checkInitialLoadComplete()
                        }
                    }
                    fuelTanksDbRef.addValueEventListener(fuelTanksValueListener)
                    appendValueFirebaseObserver(fuelTanksDbRef, fuelTanksValueListener)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Ordering by name makes the farm list, and so the farm order in tank lookups, follow the
        // farm names.
        farmsDbRef.orderByChild("name")
            .addChildEventListener(farmsChildListener)
        // Append the listener to the farmsDbRef
        appendChildFirebaseObserver(farmsDbRef, farmsChildListener)

        // Farm value listeners are added inside onChildAdded, so by the time this fires every
        // existing farm is in the list and checkInitialLoadComplete also waits on each of their
        // tank flags.
        val farmsValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        farmsDbRef.addValueEventListener(farmsValueListener)
        appendValueFirebaseObserver(farmsDbRef, farmsValueListener)
    }

    // Populate list of users
    private fun setupUserObservers() {
        // Users are collected under the subscription, keyed and deduplicated by id like the farms.
        users.clear()
        val usersDbRef = db.child("subscribers/${GeneralHelper.subscription.id}/users")

        val usersChildListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                val user = FsUser(id, dataSnapshot)

                var index = -1
                for (i in users.indices) {
                    if (users[i].id == user.id) {
                        index = i
                        break
                    }
                }
                // A user whose id is already present is skipped; later changes to a user are not
                // applied.
                if (index == -1) users.add(user)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        usersDbRef.addChildEventListener(usersChildListener)
        appendChildFirebaseObserver(usersDbRef, usersChildListener)

        val usersValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                usersInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        usersDbRef.addValueEventListener(usersValueListener)
        appendValueFirebaseObserver(usersDbRef, usersValueListener)
    }

    /**
     * Called by every value listener. It returns early until the farms, users and ticket are
     * loaded and each known farm reports its tanks loaded, then resolves the tanks and redraws.
     */
    internal fun checkInitialLoadComplete() {
        if (farmsInitialLoad || usersInitialLoad || ticketsInitialLoad) return
        for (farm in farms) {
            if (farm.fuelTanksInitialLoad)
                return
        }

        initialLoad = false

        // Tank ids are looked up across all farms. An id matching no loaded tank leaves the field
        // null, so the form shows Select (or Unknown when read-only).
        if (this::ticket.isInitialized) {
            fromFuelTank = GeneralHelper.getFuelTankFromFarms(ticket.fromFuelTankId, farms)
            toFuelTank = GeneralHelper.getFuelTankFromFarms(ticket.fuelTankId, farms)
        }
        // The view is null before onCreateView or after onDestroyView, in which case only the
        // model is updated.
        if (view != null) setupTicketDetails(requireView())
    }

    /**
     * Redraws every field from the ticket and sets which controls are editable. Called from
     * onCreateView, after the initial load and on each later ticket field add.
     */
    private fun setupTicketDetails(root: View) {
        if (this::ticket.isInitialized) {
            // From Fuel Tank
            val textViewFromFuelTank = root.findViewById<TextView>(R.id.textViewFromFuelTank)
            // The tank name wins, then Select when editable, then Unknown for read-only.
            textViewFromFuelTank.text = if (fromFuelTank != null)
                fromFuelTank!!.name
            else if (!readOnly)
                getString(R.string.select)
            else
                getString(R.string.unknown)
            // Tank choice can change only on a new ticket; an existing ticket's tanks are shown
            // grey and disabled.
            if (newTicket) {
                textViewFromFuelTank.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                textViewFromFuelTank.isEnabled = true
            } else {
                textViewFromFuelTank.setTextColor(Color.DKGRAY)
                textViewFromFuelTank.isEnabled = false
            }

            // To Fuel Tank
            val textViewToFuelTank = root.findViewById<TextView>(R.id.textViewToFuelTank)
            textViewToFuelTank.text = if (toFuelTank != null)
                toFuelTank!!.name
            else if (!readOnly)
                getString(R.string.select)
            else
                getString(R.string.unknown)
            if (newTicket) {
                textViewToFuelTank.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                textViewToFuelTank.isEnabled = true
            } else {
                textViewToFuelTank.setTextColor(Color.DKGRAY)
                textViewToFuelTank.isEnabled = false
            }

            // Date Time
            val dateTextView = root.findViewById<TextView>(R.id.textViewDate)
            dateTextView.text = ticket.dateTimeString()
            // Date and operator can be edited only when the current user has fuel inventory
            // enabled and the form is not read-only.
            if (GeneralHelper.user.fuelInventoryEnabled() && !readOnly) {
                dateTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                dateTextView.isEnabled = true
            } else {
                dateTextView.setTextColor(Color.DKGRAY)
                dateTextView.isEnabled = false
            }

            // Operator
            val operatorTextView = root.findViewById<TextView>(R.id.textViewOperator)
            operatorTextView.text = ticket.operatorName
            if (GeneralHelper.user.fuelInventoryEnabled() && !readOnly) {
                operatorTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                operatorTextView.isEnabled = true
            } else {
                operatorTextView.setTextColor(Color.DKGRAY)
                operatorTextView.isEnabled = false
            }

            // Amount
            val amountEditText = root.findViewById<EditText>(R.id.amount_edit_text)
            // Every redraw overwrites the field with the ticket's amount, discarding any text not
            // yet saved.
            amountEditText.setText(GeneralHelper.doubleToString(ticket.amount))
            if (GeneralHelper.user.fuelInventoryEnabled() && !readOnly) {
                amountEditText.setTextColor(Color.BLACK)
                amountEditText.isEnabled = true
                // The amount listeners are replaced on each redraw, so their baseline is always
                // the ticket's amount at the last redraw.
                setupEditTextListeners(amountEditText, ticket.amount,
                    object : OnEditTextDoubleValueChange {
                        override fun onValueChangeListener(value: Double) {
                            ticket.update(hashMapOf("amount" to value))
                        }
                    }
                )
            } else {
                amountEditText.setTextColor(Color.DKGRAY)
                amountEditText.isEnabled = false
            }

            // Units
            val unitsTextView = root.findViewById<TextView>(R.id.fuel_units_text_view)
            // Units are display-only and never editable here.
            unitsTextView.text = ticket.units.string()
            unitsTextView.setTextColor(Color.DKGRAY)
            unitsTextView.isEnabled = false

            // Fuel type
            val fuelTypeTextView = root.findViewById<TextView>(R.id.fuel_type_text_view)
            fuelTypeTextView.text = ticket.fuelType.string()
            fuelTypeTextView.setTextColor(Color.DKGRAY)
            // The fuel type view stays enabled only until a type has been chosen, so the choice
            // cannot be changed afterwards.
            fuelTypeTextView.isEnabled = !fuelTypeSelected

            // Finished Meter
            val finishedMeterEditText = root.findViewById<EditText>(R.id.finished_meter_reading_edit_text)
            // Unlike the amount, the meter's listeners are not re-attached, so their baseline
            // stays the value from onCreateView.
            finishedMeterEditText.setText(GeneralHelper.doubleToString(ticket.finishedMeter))
            if (GeneralHelper.user.fuelInventoryEnabled() && !readOnly) {
                finishedMeterEditText.setTextColor(Color.BLACK)
                finishedMeterEditText.isEnabled = true
            } else {
                finishedMeterEditText.setTextColor(Color.DKGRAY)
                finishedMeterEditText.isEnabled = false
            }

            // Notes
            val notesEditText = root.findViewById<EditText>(R.id.editTextNotes)
            // Empty notes show None, disabled, when not editable. When editable they show a grey
            // placeholder instead, unless the field has focus, so text being typed is not
            // replaced.
            if (ticket.notes.isEmpty()) {
                if (readOnly || !GeneralHelper.user.fuelInventoryEnabled()) {
                    notesEditText.setText(getString(R.string.none))
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                } else {
                    if (!notesEditText.hasFocus()) {
                        notesEditText.setText(getString(R.string.notes_empty_message))
                        notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                notesEditText.setText(ticket.notes)
                if (readOnly || !GeneralHelper.user.fuelInventoryEnabled()) {
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                } else {
                    notesEditText.isEnabled = true
                }
            }
        }
    }

    /**
     * Callback used by the Double overload of setupEditTextListeners to report a parsed value that
     * differs from the last one.
     */
    interface OnEditTextDoubleValueChange {
        fun onValueChangeListener(value: Double)
    }

    /**
     * currentValue is captured when the listeners are attached. Changes are compared with the
     * value last reported, starting from that one.
     */
    private fun setupEditTextListeners(
        editText: EditText, currentValue: Double,
        listener: OnEditTextDoubleValueChange?
    ) {
        // savedValue is captured separately for each call, so each field keeps its own baseline.
        var savedValue = currentValue
        // On Done, empty text is ignored and unparseable text falls back to the saved value. With
        // saved 10.0, typing 12.5 reports 12.5, while typing abc reports nothing.
        editText.setOnEditorActionListener { view, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) {
                val value: Double
                if ((view as EditText).text.isNotEmpty()) {
                    value = view.text.toString().toDoubleOrNull() ?: savedValue
                    if (value != savedValue)
                        listener?.onValueChangeListener(value)
                    savedValue = value
                }
            }
            // Returning false leaves the Done action to the default handling.
            false
        }
        editText.setOnFocusChangeListener { view, focused ->
            val editText = view as EditText
            // On focus loss an empty field becomes 0. With saved 5.0, clearing the field and
            // leaving it writes "0" and reports 0.0.
            if (!focused) {
                val value: Double
                if (editText.text.isNotEmpty()) {
                    value = editText.text.toString().toDoubleOrNull() ?: savedValue
                } else {
                    value = 0.0
                    editText.setText("0")
                }
                if (value != savedValue) {
                    savedValue = value
                    listener?.onValueChangeListener(value)
                }
            } else {
                // On focus a lone "0" is cleared so the user types a fresh number.
                if (editText.text.toString() == "0")
                    editText.setText("")
            }
        }
    }

    /**
     * String counterpart used for notes. Done saves non-empty text that differs from the baseline,
     * and focus handling applies only when key is "notes".
     */
    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { view, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) {
                if (view.text.isNotEmpty()) {
                    if (view.text.toString() != savedValue)
                        ticket.update(hashMapOf(key to view.text.toString()))
                    savedValue = view.text.toString()
                    // True marks the Done action as handled; empty text and other actions return
                    // false.
                    true
                } else
                    false
            } else
                false
        }
        editText.setOnFocusChangeListener { view, focused ->
            val editText = view as EditText
            if (!focused) {
                // On focus loss the text is compared with ticket.notes, not savedValue. Unchanged
                // empty notes get the placeholder back.
                if (key == "notes") {
                    savedValue = editText.text.toString()
                    if (editText.text.toString() != ticket.notes)
                        ticket.update(hashMapOf(key to editText.text.toString()))
                    else if (editText.text.isEmpty()) {
                        editText.setText(getString(R.string.notes_empty_message))
                        editText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                // Clear the placeholder text while editing empty notes
                if (key == "notes") {
                    // The placeholder is cleared only when the ticket has no notes, so real notes
                    // stay in place for editing.
                    if (ticket.notes.isEmpty()) {
                        editText.setText("")
                        editText.setTextColor(Color.BLACK)
                    }
                }
            }
        }
    }

    /**
     * Opens the date picker at the ticket's date; only a changed value is written back.
     */
    private fun dateClicked() {
        val date = ticket.date
        val listener = object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                if (date != ticket.date)
                    ticket.update(hashMapOf("date" to date))
            }
        }
        val dateTimeFragment = DateAndTimeFragment(date, listener)
        dateTimeFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun fuelTankClicked(fromTank: Boolean) {
        // A tank cannot be picked before a fuel type, because the picker filters tanks by the
        // ticket's fuel type ordinal.
        if (!fuelTypeSelected) {
            GeneralHelper.displayErrorAlert(
                context,
                "Please select a fuel type before selecting a fuel tank"
            )
        } else {
            val selectedTankId = if (fromTank) ticket.fromFuelTankId else ticket.fuelTankId

            // The other side's tank is excluded so the same tank cannot be both source and
            // destination.
            val excludes = ArrayList<String>()
            if (fromTank)
                excludes.add(ticket.fuelTankId)
            else
                excludes.add(ticket.fromFuelTankId)

            SelectFuelTankFragment.newInstance(
                selectedTankId,
                ticket.fuelType.ordinal,
                excludes,
                object : SelectFuelTankFragment.OnFuelTankChangedListener {
                    override fun onFuelTankSelected(farmId: String, fuelTankId: String) {
                        // Update from tank id in ticket
                        if (fromTank) {
                            // The farm and tank ids are written as two separate updates, farm
                            // first.
                            ticket.update(hashMapOf("fromFarmId" to farmId))
                            ticket.update(hashMapOf("fromFuelTankId" to fuelTankId))

                            // Update From Tank Name in view
                            val textView = binding.textViewFromFuelTank
                            // A non-empty id not found in the loaded farms leaves the label and
                            // the cached tank unchanged; an empty id shows Select.
                            if (fuelTankId.isNotEmpty()) {
                                val fuelTank = GeneralHelper.getFuelTankFromFarms(fuelTankId, farms)
                                if (fuelTank != null) {
                                    textView.text = fuelTank.name
                                    fromFuelTank = fuelTank
                                }
                            } else {
                                textView.text = getString(R.string.select)
                            }
                        }

                        // Update to tank id in ticket
                        else {
                            // Destination counterpart of the branch above, using the farmId and
                            // fuelTankId keys.
                            ticket.update(hashMapOf("farmId" to farmId))
                            ticket.update(hashMapOf("fuelTankId" to fuelTankId))

                            // Update To Tank Name in view
                            val fuelTankTextView = binding.textViewToFuelTank
                            if (fuelTankId.isNotEmpty()) {
                                val fuelTank = GeneralHelper.getFuelTankFromFarms(fuelTankId, farms)
                                if (fuelTank != null) {
                                    fuelTankTextView.text = fuelTank.name
                                    toFuelTank = fuelTank
                                }
                            } else {
                                fuelTankTextView.text = getString(R.string.select)
                            }
                        }
                    }

                    override fun onCancel() {}
                }).show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    private fun operatorClicked() {
        val userDialog = UserDialogFragment(object : UserDialogFragment.OnFragmentInteractionListener {
            override fun onUserSelected(user: FsUser) {
                // The local fields are set before the update, so the label drawn below shows the
                // new operator straight away.
                ticket.operatorId = user.id
                ticket.operatorName = user.name()
                ticket.update(hashMapOf("operatorId" to user.id,
                    "operatorName" to user.name()))
                binding.textViewOperator.text = ticket.operatorName
            }
        })
        userDialog.dialogTitle = "Operator"
        // Preselects the current operator in the user list.
        userDialog.userId = ticket.operatorId
        userDialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun selectFuelType() {
        if (!fuelTypeSelected) {
            // Only these four types are offered; if the ticket's type is none of them, the first
            // is preselected.
            val fuelTypes = arrayOf(FuelType.Diesel, FuelType.Unleaded, FuelType.Aviation, FuelType.AdBlue)
            val fuelTypeDescriptions = ArrayList<String>()
            var selectedIndex = 0
            for (i in fuelTypes.indices) {
                val fuelType = fuelTypes[i]
                if (fuelType == ticket.fuelType) selectedIndex = i
                fuelTypeDescriptions.add(fuelType.string())
            }
            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle("Fuel Type")
            builder.setSingleChoiceItems(fuelTypeDescriptions
                .toArray(arrayOfNulls<CharSequence>(fuelTypeDescriptions.size)), selectedIndex) { _, i ->
                selectedIndex = i
            }
            // OK writes the type's ordinal, locks the field and sets fuelTypeSelected, which
            // unlocks the tank pickers. Dismissing the dialog instead leaves the field clickable.
            builder.setPositiveButton("OK") { dialog, _ ->
                val fuelType = fuelTypes[selectedIndex]
                ticket.update(hashMapOf("fuelType" to fuelType.ordinal))
                val fuelTypeTextView = binding.fuelTypeTextView
                fuelTypeTextView.text = fuelType.string()
                fuelTypeTextView.setTextColor(Color.DKGRAY)
                fuelTypeTextView.isEnabled = false
                fuelTypeSelected = true
                dialog.dismiss()
            }
            builder.create().show()
        }
    }

    private fun doneClicked() {
        // push creates a new child key under the subscription's fuel tickets, and its full URL
        // becomes the ticket's url before commit. This runs on every confirmed OK.
        val key = db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets").push()
        ticket.url = key.toString()
        ticket.commit()
    }

    fun createPdf() {
        // Does nothing when no ticket was loaded.
        if (this::ticket.isInitialized) {

            val pdf = PdfHelper()
            val today = Date()

            pdf.subscriberName = GeneralHelper.general.name
            // Tickets with a positive number get their identifier in the page header; others get a
            // generic title.
            if (ticket.number > 0) {
                pdf.pageHeader = "Transfer Ticket " + ticket.buildIdentifier()
            } else {
                pdf.pageHeader = "Transfer Fuel Ticket"
            }
            pdf.startNewPage()

            pdf.addLineSpacing(5)
            pdf.setFontSize(14)

            // Exported by table
            var tableData = ArrayList<ArrayList<String>>()
            val subscriber = ArrayList<String>()
            subscriber.add("Subscriber")
            subscriber.add(GeneralHelper.general.name)
            tableData.add(subscriber)
            val user = ArrayList<String>()
            user.add("User")
            user.add(GeneralHelper.user.name())
            tableData.add(user)
            val date = ArrayList<String>()
            date.add("Date")
            val dateFormat = DateFormat.getDateInstance(DateFormat.LONG)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            date.add("${dateFormat.format(today)} at ${timeFormat.format(today)}")
            tableData.add(date)
            var widths = arrayListOf(100f, 430f)
            var aligns = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
            var colors = arrayListOf(Color.BLACK, Color.BLACK)
            pdf.drawTable(
                "Exported by", tableData.size, 2, 20f,
                widths, 1f, arrayListOf(1, 0), aligns, colors, false,
                tableData
            )
            pdf.addLineSpacing(20)

            // Fuel ticket table
            tableData.clear()
            val id = ArrayList<String>()
            id.add("ID")
            id.add(ticket.buildIdentifier())
            tableData.add(id)

            // fuel tank
            val fuelTicketFarm = GeneralHelper.getFuelTicketFarm(ticket, farms)
            var fuelTankDesc = ""
            if (fuelTicketFarm != null) {
                if (fuelTicketFarm.name.isNotEmpty())
                    fuelTankDesc = fuelTicketFarm.name + " - "
                val ticketFuelTank = GeneralHelper.getTicketFuelTank(ticket, fuelTicketFarm)
                if (ticketFuelTank != null) {
                    fuelTankDesc += ticketFuelTank.name
                } else {
                    if (fuelTankDesc.isNotEmpty())
                        fuelTankDesc += "Unknown fuel tank"
                }
            }
            val fuelTank = ArrayList<String>()
            fuelTank.add("Fuel Tank")
            fuelTank.add(if (fuelTankDesc.isEmpty()) "Unknown farm and fuel tank" else fuelTankDesc)
            tableData.add(fuelTank)

            val dateTime = ArrayList<String>()
            dateTime.add("Date/Time")
            dateTime.add(ticket.dateString())
            tableData.add(dateTime)
            val operator = ArrayList<String>()
            operator.add("Operator")
            operator.add(ticket.operatorName)
            tableData.add(operator)
            val amount = ArrayList<String>()
            amount.add("Amount")
            amount.add("${GeneralHelper.doubleToString(ticket.amount)} ${ticket.units.string()}")
            tableData.add(amount)
            val type = ArrayList<String>()
            type.add("Type")
            type.add(ticket.fuelType.string())
            tableData.add(type)

            // The meter row appears only for a positive reading, with the same units as the
            // amount.
            if (ticket.finishedMeter > 0) {
                val list = ArrayList<String>()
                list.add("Finished Meter Reading")
                val meterValue = "${GeneralHelper.doubleToString(ticket.finishedMeter)} ${ticket.units.string()}"
                list.add(meterValue)
                tableData.add(list)
            }

            widths = arrayListOf(190f, 340f)
            colors = arrayListOf(Color.BLACK, Color.BLACK)
            aligns = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
            pdf.drawTable(
                "Transfer Ticket Details", tableData.size,
                2, 20f, widths, 1f, arrayListOf(1, 0), aligns, colors, false, tableData
            )
            pdf.addLineSpacing(20)

            tableData.clear()
            pdf.setFontSize(14)
            // Empty notes print as None rather than a blank section.
            if (ticket.notes.isEmpty())
                pdf.addStandardTextWithHeader("Notes", "None", 20)
            else
                pdf.addStandardTextWithHeader("Notes", ticket.notes, 20)
            pdf.setFontSize(20)

            // A fixed name in the cache directory, so each export overwrites the last.
            val file = File(requireActivity().cacheDir, "Transfer_Fuel_Ticket.pdf")
            pdf.finishPage()
            pdf.writeToFile(file)

            // View PDF
            val path = FileProvider.getUriForFile(requireContext(),
                requireActivity().applicationContext.packageName + ".fileprovider", file
            )
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(path, "application/pdf")
            // The viewer gets temporary read access to the content URI, and the viewing activity
            // is kept out of the back stack.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
        }
    }

    companion object {
        const val ARG_ITEM_ID = "item_id"
        const val ARG_NEW_TICKET = "new_fuel_ticket"
        const val ARG_READ_ONLY = "read_only"

        /**
         * @param ticket - A fuel ticket to edit
         * @param readOnly - Flag indicating if the fragment should be read only or not
         * @param newTicket - Flag indicating that this is a new ticket
         * @return A new instance of fragment TransferFuelTicketFragment.
         */
        fun newInstance(
            ticket: FuelTicket, readOnly: Boolean, newTicket: Boolean
        ): TransferFuelTicketFragment {
            // The ticket is always put under ARG_ITEM_ID, so onCreate always initializes the
            // ticket, taking the new-ticket branch when the passed ticket is null.
            val fragment = TransferFuelTicketFragment()
            val args = Bundle()
            args.putParcelable(ARG_ITEM_ID, ticket)
            args.putBoolean(ARG_READ_ONLY, readOnly)
            args.putBoolean(ARG_NEW_TICKET, newTicket)
            fragment.arguments = args
            return fragment
        }
    }
}
