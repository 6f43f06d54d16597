/*
 * Shows one ingoing fuel ticket and lets the user edit it, either as an embedded view or inside an
 * "add" dialog whose OK button saves the ticket as a new database record. onStart attaches
 * Firebase listeners for the subscriber's farms, each farm's fuel tanks, the users and the ticket
 * node, and hands each listener and its reference to appendChildFirebaseObserver or
 * appendValueFirebaseObserver. Each initial load clears its own flag, and checkInitialLoadComplete
 * waits until every flag is clear before it resolves the ticket's tank and redraws the fields
 * through setupTicketDetails. Edits to the text fields, the amount and the date are sent through
 * ticket.update, and createPdf turns the same data into a PDF report. The ticket must arrive in
 * the arguments before onCreateView, which reads its supplier and notes directly.
 */
package com.milenia.farmsimple.inventory.fuel

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentManager

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentFuelIngoingBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.FuelTank
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Shows the details of an ingoing fuel ticket, either embedded or as a dialog
 * for adding a new ticket.
 */
class IngoingFuelDetailFragment : BaseDialogFragment() {

    /**
     * Set only in onCreate from the ARG_ITEM_ID argument; setupTicketDetails,
     * checkInitialLoadComplete and createPdf check isInitialized before using it.
     */
    private lateinit var ticket: FuelTicket
    /**
     * Filled by the farm child listener and cleared at the start of each setupFarmObservers call;
     * entries are unique by id because onChildAdded skips an id already in the list.
     */
    var farms = ArrayList<Farm>()
    /**
     * Filled by the user child listener in the same way as farms, unique by id, and cleared in
     * setupUserObservers.
     */
    var users = ArrayList<FsUser>()
    /**
     * Resolved from farms once all initial loads finish. While it is null the tank shows the
     * "unknown" string, and the capacity warning in the dialog is skipped.
     */
    private var fuelTank: FuelTank? = null
    /**
     * Only assigned in onCreateDialog, so the `!!` uses inside the OK handler rely on dialog mode.
     */
    private var alertDialog: AlertDialog? = null
    private var readOnly: Boolean = false
    /**
     * Each of these flags starts true and is set to false by the matching value listener;
     * checkInitialLoadComplete does nothing until farms, users and tickets are all false.
     */
    var farmsInitialLoad = true
    var usersInitialLoad = true
    var ticketsInitialLoad = true
    var initialLoad = true

    private var shortAnimationDuration: Int = 0

    /**
     * Set in onCreateDialog so that onStart knows a dialog window exists and can be resized.
     */
    private var isDialog = false

    /**
     * Holds the binding from inflation until onDestroyView or onDismiss; reading binding outside
     * that span throws through the `!!`.
     */
    private var _binding: FragmentFuelIngoingBinding? = null

    private val binding: FragmentFuelIngoingBinding
        get() = _binding!!

    /**
     * Reads the ticket and the read-only flag from the arguments built by newInstance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // From API 33 the typed getParcelable overload is used; older releases fall back
                // to the untyped, deprecated call.
                val parcel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_ITEM_ID, FuelTicket::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable(ARG_ITEM_ID)
                }
                // A missing or null parcel leaves ticket uninitialized.
                parcel?.let { newTicket ->
                    ticket = newTicket
                }
            }
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }
    }

    /**
     * Inflates the binding here so that onCreateView, which runs afterwards for a dialog fragment,
     * reuses it instead of inflating a second layout.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentFuelIngoingBinding.inflate(layoutInflater)
        val builder = AlertDialog.Builder(activity as Context)
        builder.setView(binding.root)
        builder.setTitle("Add Ingoing Ticket")
        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }
        // The OK listener is attached later, on the button itself inside setOnShowListener. A
        // listener given to the builder would dismiss the dialog on every click, even when the
        // amount fails validation.
        builder.setPositiveButton("OK", null)
        alertDialog = builder.create()
        alertDialog!!.setOnShowListener {
            val okButton = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            okButton.setOnClickListener {
                // Clearing focus fires the lost-focus handlers from setupEditTextListeners, so
                // text typed but not confirmed is passed to ticket.update before the amount is
                // read.
                binding.amountEditText.clearFocus()
                binding.supplierEditText.clearFocus()
                binding.editTextNotes.clearFocus()

                val amountString = binding.amountEditText.text.toString()
                if (amountString.isEmpty() || amountString == ".") {
                    GeneralHelper.displayErrorAlert(context, "An amount was not specified")
                } else {
                    val tktAmount: Double = amountString.toDouble()
                    // The `== true` comparison means that a null tank, or a tank that reports the
                    // amount fits, goes straight to the save branch without a warning.
                    if (fuelTank?.willAddAmountGoOverCapacity(tktAmount) == true) {
                        val alertBuilder = AlertDialog.Builder(context)
                        alertBuilder.setTitle("Total Above Capacity")
                        alertBuilder.setMessage("This ticket amount will cause the fuel tank total to be over capacity. " +
                                "Do you wish to continue?")

                        // add a button
                        alertBuilder.setPositiveButton("OK") { innerDialog, _ ->
                            ticket.amount = tktAmount
                            // Runs inside the confirmation dialog's OK handler. It saves the
                            // ticket, closes the confirmation, and then closes the outer add
                            // dialog held in the field, not the local created below.
                            doneClicked()
                            innerDialog.dismiss()
                            alertDialog!!.dismiss()
                        }
                        alertBuilder.setNegativeButton("Cancel") { innerDialog, _ ->
                            innerDialog.dismiss()
                        }

                        // create and show the alert dialog
                        val alertDialog = alertBuilder.create()
                        alertDialog.show()
                    } else {
                        // No capacity problem, so the amount is stored, the new record is pushed
                        // and the add dialog is closed in one step.
                        ticket.amount = tktAmount
                        doneClicked()
                        alertDialog!!.dismiss()
                    }
                }
            }
        }
        isDialog = true
        return alertDialog!!
    }

    /**
     * Drops the binding when the dialog closes, matching onDestroyView for the embedded case.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _binding = null
    }

    /**
     * In dialog mode the binding already exists from onCreateDialog and is reused; otherwise it is
     * inflated against the container here.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        if (_binding == null) {
            _binding = FragmentFuelIngoingBinding.inflate(inflater, container, false)
        }
        val rootView = binding.root
        // Fills the fields with whatever ticket data exists now. The fields are filled again after
        // the Firebase loads complete, when the tank can be named.
        setupTicketDetails(rootView)

        // Add click listeners.
        binding.textViewDate.setOnClickListener {
            dateClicked()
        }

        // The existingText passed here is the supplier value at this moment; the editor-action
        // handler compares against this snapshot, while the focus handler compares against the
        // live ticket field.
        setupEditTextListeners(
            binding.supplierEditText,
            "supplier",
            ticket.supplier
        )

        setupEditTextListeners(
            binding.editTextNotes,
            "notes",
            ticket.notes
        )

        binding.supplierEditText.clearFocus()

        // Retrieve and cache the system's default "short" animation time.
        shortAnimationDuration = resources.getInteger(
            android.R.integer.config_shortAnimTime
        )

        // In read-only mode the host activity's title is replaced as well.
        if (readOnly) {
            requireActivity().title = "Ingoing Ticket History"
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()

        // Stretches the dialog window to the full screen width with content height; embedded use
        // skips this because no dialog window exists.
        if (isDialog) {
            val window = dialog!!.window
            window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }

        // Both observer setups clear their lists first, so every start reloads farms and users
        // from the database.
        setupFarmObservers()
        setupUserObservers()

        // Get sub info.
        val subId = GeneralHelper.subscription.id
        // Listens on this ticket's own node, so each child is one field of the ticket.
        val ticketRef = db.child("subscribers/$subId/fuelTickets/${this.ticket.id}")
        val ticketChildListener: ChildEventListener = object : ChildEventListener {
            // Firebase reports every existing field as onChildAdded on attach, before the value
            // event that clears ticketsInitialLoad, so those first callbacks are ignored. Later
            // field additions update the ticket and redraw the view if it still exists.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                if (!ticketsInitialLoad) {
                    // A field of the ticket has changed, refresh the displayed ticket.
                    ticket.updateFromSnapshot(dataSnapshot)
                    if (view != null) setupTicketDetails(requireView())
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        ticketRef.addChildEventListener(ticketChildListener)
        appendChildFirebaseObserver(ticketRef, ticketChildListener)

        // Every data change on the ticket node clears the flag and re-runs the completion check,
        // which also redraws the fields once all other loads are done.
        val ticketValueListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                ticketsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        ticketRef.addValueEventListener(ticketValueListener)
        appendValueFirebaseObserver(ticketRef, ticketValueListener)
    }

    private fun setupFarmObservers() {
        // The list is rebuilt on every start, so each farm's tank listeners are attached again.
        farms.clear()

        val farmsRef = db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        val farmChildListener: ChildEventListener = object : ChildEventListener {
            // Scans for a farm with the same id; index reaches farms.size only when none matches.
            // For example, with [A, B] and B arriving again, the loop breaks at index 1, 1 != 2,
            // and the callback returns without attaching a second set of tank listeners.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // A new farm has been added, add it to the array unless already present.
                val farmId = dataSnapshot.key!!
                val newFarm = Farm(farmId, dataSnapshot)
                var index = 0
                for (farm in farms) {
                    if (farm.id == newFarm.id) {
                        break
                    }
                    index += 1
                }
                if (index != farms.size) {
                    return
                }
                farms.add(newFarm)

                // Observe the farm's fuel tanks.
                val farmDb = FirebaseDatabase.getInstance().getReferenceFromUrl(newFarm.url)
                val fuelTanksRef = farmDb.child("fuelTanks")
                val farmTankChildListener: ChildEventListener = object : ChildEventListener {
                    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        // Each tank under the farm, in name order, is handed to the farm object.
                        newFarm.addFuelTank(dataSnapshot)
                    }

                    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    }

                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    }

                    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                }
                val fuelTanksQuery: Query = fuelTanksRef.orderByChild("name")
                fuelTanksQuery.addChildEventListener(farmTankChildListener)
                appendChildFirebaseObserver(fuelTanksRef, farmTankChildListener)

                // Once the value event arrives the farm's tanks are loaded, so check
                // whether all loads are complete.
                val farmTankValueListener: ValueEventListener = object : ValueEventListener {
                    // Both the success and the cancel path clear the farm's flag, so a failed tank
                    // read does not keep checkInitialLoadComplete waiting forever.
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        newFarm.fuelTanksInitialLoad = false
                        checkInitialLoadComplete()
                    }
                    override fun onCancelled(databaseError: DatabaseError) {
                        newFarm.fuelTanksInitialLoad = false
                        checkInitialLoadComplete()
                    }
                }
                fuelTanksRef.addValueEventListener(farmTankValueListener)
                appendValueFirebaseObserver(fuelTanksRef, farmTankValueListener)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        val query = farmsRef.orderByChild("name")
        query.addChildEventListener(farmChildListener)
        appendChildFirebaseObserver(farmsRef, farmChildListener)

        // The first value event on the farms path means the initial set of farm children has been
        // delivered.
        val farmsValueListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        farmsRef.addValueEventListener(farmsValueListener)
        appendValueFirebaseObserver(farmsRef, farmsValueListener)
    }

    /**
     * Mirrors setupFarmObservers for users, but without any nested listeners; it only keeps the
     * list and the usersInitialLoad flag.
     */
    private fun setupUserObservers() {
        users.clear()

        // Create a user reference
        val usersRef = db.child("subscribers/${GeneralHelper.subscription.id}/users")
        val userChildListener: ChildEventListener = object : ChildEventListener {
            // Uses the same duplicate-by-id scan as the farms listener, so a user id already in
            // the list is ignored.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // A new user has been added, add it to the array unless already present.
                val userId = dataSnapshot.key!!
                val newUser = FsUser(userId, dataSnapshot)
                var index = 0
                for (user in users) {
                    if (user.id == newUser.id) {
                        break
                    }
                    index += 1
                }
                if (index != users.size) {
                    return
                }
                users.add(newUser)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        usersRef.addChildEventListener(userChildListener)
        appendChildFirebaseObserver(usersRef, userChildListener)

        val usersValueListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                usersInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        usersRef.addValueEventListener(usersValueListener)
        appendValueFirebaseObserver(usersRef, usersValueListener)
    }

    /**
     * Can be called by any value listener in any order. For example, when farms, users and the
     * ticket are loaded but farm B's tanks are not, it returns at B; when B's tank value arrives
     * it runs again and finishes. Once past the checks, every later call resolves the tank again
     * and redraws.
     */
    fun checkInitialLoadComplete() {
        // Once all loads have completed, resolve the ticket's fuel tank and refresh the view.
        if (farmsInitialLoad || usersInitialLoad || ticketsInitialLoad) return

        for (farm in farms) {
            if (farm.fuelTanksInitialLoad) return
        }

        initialLoad = false

        if (::ticket.isInitialized) {
            fuelTank = GeneralHelper.getTicketFuelTank(ticket, farms)
        }

        if (view != null) setupTicketDetails(requireView())
    }

    /**
     * Fills every field from the ticket. Date, amount, supplier and notes become editable only
     * when the user has fuel inventory enabled and the fragment is not read-only; the other fields
     * are always grey and disabled.
     */
    private fun setupTicketDetails(view: View) {
        // Nothing to show without a ticket.
        if (!::ticket.isInitialized) return

        val tankText = view.findViewById<TextView>(R.id.textViewFuelTank)
        if (fuelTank != null) {
            tankText.text = fuelTank!!.name
        } else {
            tankText.text = getString(R.string.unknown)
        }
        tankText.setTextColor(Color.DKGRAY)
        tankText.isEnabled = false

        val textViewDate = view.findViewById<TextView>(R.id.textViewDate)
        textViewDate.text = ticket.dateTimeString()
        if (GeneralHelper.user.fuelInventoryEnabled() && !readOnly) {
            textViewDate.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            textViewDate.isEnabled = true
        } else {
            textViewDate.setTextColor(Color.DKGRAY)
            textViewDate.isEnabled = false
        }

        val opText = view.findViewById<TextView>(R.id.textViewOperator)
        opText.text = ticket.operatorName
        opText.setTextColor(Color.DKGRAY)
        opText.isEnabled = false

        val amtText = view.findViewById<EditText>(R.id.amount_edit_text)
        // The amount listeners are replaced on every redraw, so their existingValue is always the
        // amount current at that redraw.
        amtText.setText(GeneralHelper.doubleToString(ticket.amount))
        if (GeneralHelper.user.fuelInventoryEnabled() && !readOnly) {
            amtText.setTextColor(Color.BLACK)
            amtText.isEnabled = true
            setupEditTextListeners(amtText, ticket.amount, object : OnEditTextValueChange {
                override fun onValueChangeListener(value: Double) {
                    ticket.update(hashMapOf(
                        "amount" to value
                    ))
                }
            })
        } else {
            amtText.setTextColor(Color.DKGRAY)
            amtText.isEnabled = false
        }

        val unitsText = view.findViewById<TextView>(R.id.fuel_units_text_view)
        unitsText.text = ticket.units.string()
        unitsText.setTextColor(Color.DKGRAY)
        unitsText.isEnabled = false

        val typeText = view.findViewById<TextView>(R.id.fuel_type_text_view)
        typeText.text = ticket.fuelType.string()
        typeText.setTextColor(Color.DKGRAY)
        typeText.isEnabled = false

        val supplierText = view.findViewById<EditText>(R.id.supplier_edit_text)
        supplierText.setText(ticket.supplier)
        if (GeneralHelper.user.fuelInventoryEnabled() && !readOnly) {
            supplierText.setTextColor(Color.BLACK)
            supplierText.isEnabled = true
        } else {
            supplierText.setTextColor(Color.DKGRAY)
            supplierText.isEnabled = false
        }

        val notesText = view.findViewById<EditText>(R.id.editTextNotes)
        // Empty notes show a grey prompt when editing is allowed, but only while the field is
        // unfocused, so the user's typing is not overwritten by a redraw; otherwise the "none"
        // string is shown and the field is disabled.
        if (ticket.notes.isEmpty()) {
            if (!readOnly && GeneralHelper.user.fuelInventoryEnabled()) {
                if (!notesText.hasFocus()) {
                    notesText.setText(R.string.notes_empty_message)
                    notesText.setTextColor(Color.argb(255, 128, 128, 128))
                }
            } else {
                notesText.setText(R.string.none)
                notesText.setTextColor(Color.DKGRAY)
                notesText.isEnabled = false
            }
        } else {
            notesText.setText(ticket.notes)
            if (!readOnly && GeneralHelper.user.fuelInventoryEnabled()) {
                notesText.isEnabled = true
            } else {
                notesText.setTextColor(Color.DKGRAY)
                notesText.isEnabled = false
            }
        }
    }

    /**
     * Writes a text field under the key textEntryType. On the Done key, non-empty text that
     * differs from existingText is sent and the event is consumed; empty text returns false and
     * nothing is written.
     */
    private fun setupEditTextListeners(editText: EditText, textEntryType: String, existingText: String) {
        // For simple text entry items where the entry needs to be watched and persisted.
        // Add an editor action listener
        editText.setOnEditorActionListener { textView, actionId, _ ->
            var result = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // If there was text then update the item, if it was empty do nothing.
                // Return true so that it knows we have handled it.
                if (textView.text!!.isNotEmpty()) {
                    // Update the property.
                    if (textView.text.toString() != existingText) ticket.update(hashMapOf(
                        textEntryType to "${textView.text}"
                    ))
                    result = true
                }
            }
            result
        }
        // Add a focus listener
        editText.setOnFocusChangeListener { view, hasFocus ->
            val editText = view as EditText
            // If we've lost focus.
            if (!hasFocus) {
                // On losing focus, supplier and notes compare against the live ticket value. For
                // example, empty stored notes and an empty field are equal, so the grey prompt
                // returns; typed text differs and is sent through ticket.update.
                if (textEntryType == "supplier") {
                    if (editText.text.toString() != ticket.supplier) {
                        ticket.update(hashMapOf(
                            textEntryType to "${editText.text}"
                        ))
                    } else if (editText.text!!.isEmpty()) {
                        editText.setText("")
                        editText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                } else if (textEntryType == "notes") {
                    if (editText.text.toString() != ticket.notes) {
                        ticket.update(hashMapOf(
                            textEntryType to "${editText.text}"
                        ))
                    } else if (editText.text?.isEmpty() == true) {
                        // Show the grey prompt when no notes have been entered.
                        editText.setText(R.string.notes_empty_message)
                        editText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                // On gaining focus, a field whose stored value is empty is cleared of any prompt
                // and set to black text before typing starts.
                if ((textEntryType == "supplier") && ticket.supplier.isEmpty()) {
                    // Take away any text prompt showing when the text is empty.
                    editText.setText("")
                    editText.setTextColor(Color.BLACK)
                } else if ((textEntryType == "notes") && ticket.notes.isEmpty()) {
                    // Take away any text prompt showing when the text is empty.
                    editText.setText("")
                    editText.setTextColor(Color.BLACK)
                }
            }
        }
    }

    /**
     * Callback used by the numeric variant of setupEditTextListeners to report a parsed value that
     * differs from the starting one.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    /**
     * Numeric counterpart of the text variant. It parses the field as a Double and reports the
     * value through listener only when it differs from existingValue.
     */
    private fun setupEditTextListeners(editText: EditText, existingValue: Double, listener: OnEditTextValueChange?) {
        // For when the KeyListener has been set to fill with numeric values at the time
        // the EditText view inflation is done.

        // Add an editor action listener, this is called when the done key is pressed.
        editText.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val editText = textView as EditText
                if (editText.text!!.isNotEmpty()) {
                    // Unparsable text falls back to existingValue, which then equals it, so
                    // nothing is reported. For example, with existingValue 40.0, "45" reports 45.0
                    // and "4-5" reports nothing.
                    val newValue = editText.text.toString().toDoubleOrNull() ?: existingValue
                    if ((newValue != existingValue) && (listener != null)) {
                        listener.onValueChangeListener(newValue)
                    }
                }
            }

            // Returning false allows the keyboard to be dismissed.
            false
        }

        // Add a focus listener
        editText.setOnFocusChangeListener { view, hasFocus ->
            var newValue: Double

            // If we've lost focus.
            val editText = view as EditText
            // On losing focus, an empty field becomes "0" and counts as 0.0. For example, clearing
            // 40.0 reports 0.0 to the listener.
            if (!hasFocus) {
                if (editText.text!!.isNotEmpty()) {
                    newValue = editText.text.toString().toDoubleOrNull() ?: existingValue
                } else {
                    newValue = 0.0
                    editText.setText("0")
                }

                if ((newValue != existingValue) && (listener != null)) {
                    listener.onValueChangeListener(newValue)
                }
            } else {
                // Take away a lone "0" value.
                if (editText.text.toString().contentEquals("0")) {
                    // On gaining focus, a lone "0" is removed so the user can type a value without
                    // deleting it first.
                    editText.setText("")
                }
            }
        }
    }

    /**
     * Opens the shared date and time picker with the ticket's date as a Double and writes the new
     * date only when it differs.
     */
    private fun dateClicked() {
        // Create a fragment and display it so that the date and time can be supplied.
        val dateFragment = DateAndTimeFragment(ticket.date,
            object : DateAndTimeFragment.OnDateAndTimeChangeListener {
                override fun onDateAndTimeChange(date: Double) {
                    if (date != ticket.date) {
                        ticket.update(hashMapOf(
                            "date" to date
                        ))
                    }
                }
            })

        val fm: FragmentManager = requireActivity().supportFragmentManager
        dateFragment.show(fm, "dialog")
    }

    /**
     * push() creates a new unique child key under fuelTickets without any network round trip. The
     * reference's string form, its full database URL, becomes the ticket's url, and commit then
     * writes the ticket there.
     */
    private fun doneClicked() {
        // Push a new entry to the subscriber's fuel tickets.
        val locationsRef = db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets")
        val newRef = locationsRef.push()

        // Set the ticket URL
        ticket.url = "$newRef"

        // Save the actual ticket data.
        ticket.commit()
    }

    fun createPdf() {
        /**
         * Creates a PDF report for the ticket and opens it for viewing.
         */
        if (!::ticket.isInitialized) return

        val pdfHelper = PdfHelper()

        // Get the current date and time.
        val now = Date()

        pdfHelper.subscriberName = GeneralHelper.general.name
        // Tickets with a positive number get their identifier in the header; others get a generic
        // title.
        if (ticket.number > 0) {
            pdfHelper.pageHeader = "Ingoing Ticket " + ticket.buildIdentifier()
        } else {
            pdfHelper.pageHeader = "Ingoing Fuel Ticket"
        }
        pdfHelper.startNewPage()
        pdfHelper.addLineSpacing(5)

        pdfHelper.setFontSize(14)
        var tableData = ArrayList<ArrayList<String>>()
        var row = ArrayList<String>()
        row.add("Subscriber")
        row.add(GeneralHelper.general.name)
        tableData.add(row)
        row = ArrayList()
        row.add("User")
        row.add(GeneralHelper.user.name())
        tableData.add(row)
        row = ArrayList()
        row.add("Date")
        val dateFormat = DateFormat.getDateInstance(DateFormat.LONG)
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        row.add(dateFormat.format(now) + " at " + timeFormat.format(now))
        tableData.add(row)
        // The column widths of both tables add up to the same width: 100 + 430 = 530 here and 190
        // + 340 = 530 below.
        val colWidths = arrayListOf(100f, 430f)
        val justifications = arrayListOf(1, 0)
        val aligns = arrayOf(Paint.Align.LEFT, Paint.Align.LEFT)
        val justificationsPdf = arrayListOf(*aligns)
        val colors = arrayListOf(Color.BLACK, Color.BLACK)
        // The first table has 3 rows and 2 columns (subscriber, current user, export time), so
        // this row count must match the rows added above.
        pdfHelper.drawTable("Exported by", 3, 2, 20f, colWidths, 1f,
            justifications, justificationsPdf, colors, false, tableData)
        pdfHelper.addLineSpacing(20)
        // tableData is reused for the next table, so it is emptied after each draw.
        tableData.clear()

        // Ticket details.
        row = ArrayList()
        row.add("ID")
        row.add(ticket.buildIdentifier())
        tableData.add(row)

        // Add farm and tank name.
        val farm = GeneralHelper.getFuelTicketFarm(ticket, farms)
        // Builds the tank label. A farm "North" with tank "T1" gives "North - T1". A named farm
        // without a matching tank gives "North - Unknown fuel tank". An unnamed farm with "T1"
        // gives "T1". No farm, or an unnamed farm with no tank, leaves the label empty, and the
        // fallback text below is used.
        var farmTankLabelText = ""
        if (farm != null) {
            if (farm.name.isNotEmpty()) {
                farmTankLabelText = farm.name + " - "
            }

            // Add the tank name.
            val tank = GeneralHelper.getTicketFuelTank(ticket, farm)
            if (tank != null) {
                farmTankLabelText += tank.name
            } else if (farmTankLabelText.isNotEmpty()) {
                farmTankLabelText += "Unknown fuel tank"
            }
        }
        row = ArrayList()
        row.add("Fuel Tank")
        row.add(farmTankLabelText.ifEmpty {
            "Unknown farm and fuel tank"
        })
        tableData.add(row)

        // Add date, operator, amount, type and supplier.
        row = ArrayList()
        row.add("Date/Time")
        row.add(ticket.dateString())
        tableData.add(row)
        row = ArrayList()
        row.add("Operator")
        row.add(ticket.operatorName)
        tableData.add(row)
        row = ArrayList()
        row.add("Amount")
        row.add(GeneralHelper.doubleToString(ticket.amount) + " " + ticket.units.string())
        tableData.add(row)
        row = ArrayList()
        row.add("Type")
        row.add(ticket.fuelType.string())
        tableData.add(row)
        row = ArrayList()
        row.add("Supplier")
        row.add(ticket.supplier)
        tableData.add(row)

        // Draw the table.
        val rowCount = tableData.size
        val colWidthsRow = arrayListOf(190f, 340f)
        val justificationsRow = arrayListOf(1, 0)
        val alignsRow = arrayOf(Paint.Align.LEFT, Paint.Align.LEFT)
        val justificationsPdfRow = arrayListOf(*alignsRow)
        val colorsRow = arrayListOf(Color.BLACK, Color.BLACK)
        pdfHelper.drawTable("Ingoing Ticket Details", rowCount, 2,
            20f, colWidthsRow, 1f, justificationsRow,
            justificationsPdfRow, colorsRow, false, tableData)
        pdfHelper.addLineSpacing(20)
        tableData.clear()

        // Add the notes.
        pdfHelper.setFontSize(14)
        if (ticket.notes.isEmpty()) {
            pdfHelper.addStandardTextWithHeader("Notes", "None", 20)
        } else {
            pdfHelper.addStandardTextWithHeader("Notes", ticket.notes, 20)
        }
        pdfHelper.setFontSize(20)

        // Write the file and call up for viewing.
        val output = File(requireActivity().cacheDir, "Ingoing_Fuel_Ticket.pdf")
        pdfHelper.finishPage()
        pdfHelper.writeToFile(output)
        // The authority must equal the package name plus ".fileprovider" as declared for the app's
        // FileProvider, or getUriForFile throws IllegalArgumentException.
        val path: Uri = FileProvider.getUriForFile(requireContext(),
            requireActivity().applicationContext.packageName + ".fileprovider", output)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(path, "application/pdf")
        // The viewer app gets temporary read access to the content URI; NO_HISTORY keeps the
        // viewer out of the back stack after the user leaves it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(intent)
    }

    companion object {
        /**
         * The fragment argument holding the ticket shown by this fragment.
         */
        const val ARG_ITEM_ID = "item_id"
        /**
         * Argument key for the read-only flag; when it is absent, readOnly stays false.
         */
        const val ARG_READ_ONLY = "read_only"

        /**
         * Creates a new instance of the fragment for the given ticket.
         */
        fun newInstance(ticket: FuelTicket, readOnly: Boolean): IngoingFuelDetailFragment {
            // Packs the ticket as a Parcelable and the read-only flag into the arguments that
            // onCreate reads back.
            val args = Bundle()
            args.putParcelable(ARG_ITEM_ID, ticket)
            args.putBoolean(ARG_READ_ONLY, readOnly)
            val fragment = IngoingFuelDetailFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
