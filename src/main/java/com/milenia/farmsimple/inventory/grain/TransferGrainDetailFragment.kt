/*
 * Shows and edits a grain transfer ticket, which moves an amount of one cultivar from a source
 * silo to a destination silo. It runs either as a dialog that creates a new ticket when OK is
 * pressed, or as an embedded screen that commits the ticket when it stops. onStart attaches
 * Firebase listeners for the subscriber's farms (with each farm's paddocks and silos), for the
 * users and, when the ticket already has an id, for the ticket itself. Each source clears its own
 * initial-load flag and calls checkInitialLoadComplete, which repaints the form through
 * setupTicketDetails once all of them, and every farm's paddocks and silos, have reported. Taps on
 * the form's rows clear the focused text box, open a picker, write the result to the ticket with
 * update and repaint. createPdf renders the same ticket into a PDF and hands it to a viewer app.
 */
package com.milenia.farmsimple.inventory.grain

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.farms.SelectCultivarDialogFragment
import com.milenia.farmsimple.assets.farms.TicketCultivarVarietiesFragment
import com.milenia.farmsimple.databinding.FragmentGrainTransferBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.ChangeLogsDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.models.assets.CultivarTrait
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketCultivarVariety
import com.milenia.farmsimple.models.inventory.TicketFarm
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.models.settings.CropYear
import com.milenia.farmsimple.models.settings.GrowerRegistration
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Needs a ticket in its arguments. Nearly every method dereferences ticket with !!, so an instance
 * built without newInstance, or with arguments lacking ARG_ITEM_ID, throws on first use in
 * onCreateView.
 */
class TransferGrainDetailFragment : BaseDialogFragment() {

    /**
     * Set by onCreateDialog or onCreateView, whichever runs first. It is cleared in both onDismiss
     * and onDestroyView.
     */
    private var _binding: FragmentGrainTransferBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    internal val binding get() = _binding!!

    /**
     * Holds the dialog built in onCreateDialog, so that the OK handler installed when the dialog
     * shows can fetch its positive button and dismiss the dialog itself.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Farms loaded by setupFarmObservers, each carrying its own paddocks and silos lists. Silo
     * names on the form and farm names in the PDF are looked up here, so a chosen silo shows as
     * unselected until its farm and silos have arrived.
     */
    var farms = ArrayList<Farm>()
    /**
     * Users gathered by setupUserObservers, deduplicated by id and emptied at the start of each
     * call.
     */
    var users = ArrayList<FsUser>()
    /**
     * Each farm's paddock and silo load listeners. They are added once per farm and farms is kept
     * across restarts, so they are removed when the fragment is destroyed, not when it stops.
     */
    private val farmLoadListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()

    /**
     * These three flags start true and are cleared by the value listener of the farms, users and
     * ticket queries respectively. checkInitialLoadComplete waits until all three are false.
     */
    var farmsInitialLoad = true
    var usersInitialLoad = true
    var ticketsInitialLoad = true
    /**
     * Cleared only by checkInitialLoadComplete, once every source and every loaded farm's paddocks
     * and silos have reported.
     */
    var initialLoad = true

    private var shortAnimationDuration = 0

    /**
     * The ticket being shown, read from the arguments in onCreate. The ticket listener in onStart
     * updates this same object in place, and the pickers write to it through update.
     */
    var ticket: Ticket? = null
    /**
     * When true, setupTicketDetails greys out and disables the editable rows whatever the user's
     * permission.
     */
    private var readOnly = false

    /**
     * Controls whether the tare and gross rows are visible. It is seeded from the ticket in
     * onCreateView (a positive tare weight) and afterwards set by the switch, so repaints keep the
     * user's toggle instead of recomputing it from the ticket.
     */
    private var weighbridgeEnabled = false

    /**
     * Set only in onCreateDialog, so it tells the two modes apart: onStart sizes the window only
     * when it is true, and onStop commits only when it is false.
     */
    private var isDialog = false

    /**
     * The text box that currently has focus, set and cleared by the focus listeners. The tap
     * handlers clear its focus so that its focus-loss listener saves the pending text before a
     * picker opens.
     */
    private var focusedEditText: EditText? = null

    /**
     * Lists the selected cultivar's traits. showTraits fills the adapter, and processTraitValues
     * reads the edited values back out of it.
     */
    private var traitsRecyclerView: RecyclerView? = null
    private var traitsAdapter = EditTraitsRecyclerViewAdapter()

    interface OnFarmListInteractionListener {
        fun onListInteractionListener(farm: TicketFarm)
    }
    
    /**
     * Receives the parsed number from a numeric text box listener, but only when it differs from
     * the value that listener last reported.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    /**
     * Reads the ticket and the read-only flag stored by newInstance. API 33 and later use the
     * typed getParcelable overload; older versions use the deprecated untyped one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                val ticketParam = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_ITEM_ID, Ticket::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable(ARG_ITEM_ID)
                }
                // A missing or null parcel leaves ticket null.
                ticketParam?.let { ticket = it }
            }
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }
    }

    /**
     * Runs only in dialog mode, and before onCreateView, which then reuses the binding inflated
     * here instead of inflating a second one.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        _binding = FragmentGrainTransferBinding.inflate(layoutInflater)

        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)
        builder.setTitle("Add Transfer Ticket")

        builder.setNegativeButton("CANCEL"){ dialog, _ ->
            dialog.dismiss()
        }

        // Passing a null listener here, and installing the real one in the show listener, lets OK
        // with invalid input show an error and leave the dialog open. A listener given to the
        // builder would dismiss the dialog on every press.
        builder.setPositiveButton("OK", null)

        alertDialog = builder.create()

        alertDialog!!.setOnShowListener {
            val btnOK = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)

            btnOK.setOnClickListener {

                val enteredQty = binding.amountEditText.text

                // Checks run in order and stop at the first failure: a missing source silo, then a
                // missing cultivar, then an amount that is blank or only a decimal point. Only
                // when all three pass is the typed amount stored and the ticket created.
                if (ticket!!.fromSiloId.isEmpty()){
                    // A silo was not specified
                    GeneralHelper.displayErrorAlert(context,"A from silo must be specified")
                }
                else if (ticket!!.cultivarId.isEmpty()){
                    // A cultivar was not specified
                    GeneralHelper.displayErrorAlert(context,"A cultivar was not specified")
                }
                else if (enteredQty.isEmpty() || enteredQty.toString() == "."){
                    // A quantity was not specified
                    GeneralHelper.displayErrorAlert(context,"An amount was not specified")
                }
                else {
                    // Update amount
                    ticket!!.amount = enteredQty.toString().toDouble()

                    // Add the ticket
                    doneClicked()

                    // The dialog is dismissed by hand because the custom click listener replaced
                    // the automatic dismissal.
                    alertDialog!!.dismiss()
                }
            }
        }

        isDialog = true

        return alertDialog!!
    }

    /**
     * The dialog's views go away with it, so the binding is dropped here as well as in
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

        // In dialog mode, onCreateDialog has already inflated the binding and given its root to
        // the AlertDialog, so only the embedded mode inflates here.
        if (_binding == null) {
            _binding = FragmentGrainTransferBinding.inflate(inflater, container, false)
        }

        traitsRecyclerView = binding.activityTraitsList
        traitsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        traitsRecyclerView!!.adapter = traitsAdapter
        // Emptied first; setupTicketDetails then calls showTraits, which refills it for the
        // ticket's cultivar.
        traitsAdapter.clearAvailableTraits()

        // Example: a ticket saved with a tare of 14.2 opens with the weighbridge rows shown, and a
        // tare of 0.0 hides them.
        weighbridgeEnabled = ticket!!.tareWeight > 0.0

        val rootView = binding.root

        // On first creation onStart has not run yet, so the farm list is still empty and no silo
        // names resolve. checkInitialLoadComplete repaints once the data has arrived.
        setupTicketDetails(rootView)

        // Setup click listeners
        binding.growerRegistrationNameTextView.setOnClickListener { growerRegClicked() }
        binding.growerRegistrationNumberTextView.setOnClickListener { growerRegClicked() }

        binding.textViewDate.setOnClickListener { dateClicked() }
        binding.textViewOperators.setOnClickListener { operatorsClicked() }
        binding.textViewCultivarVarieties.setOnClickListener { cultivarVarietiesClicked() }
        binding.cropYearDisplayTextView.setOnClickListener { cropYearClicked() }

        // Setup edit text listeners
        setupEditTextListeners(binding.companyEditText, "transportCo", ticket!!.transportCo)
        // The five free-text boxes get their listeners once, here, capturing each ticket value as
        // it is at creation. The numeric boxes instead get theirs from setupTicketDetails on every
        // repaint.
        setupEditTextListeners(binding.truckDriverEditText, "driverName", ticket!!.driverName)
        setupEditTextListeners(binding.truckRegoEditText, "rego", ticket!!.rego)
        setupEditTextListeners(binding.externalDocketNoEditText, "externalDocketNo", ticket!!.externalDocketNo)
        
        setupEditTextListeners(binding.editTextNotes, "notes", ticket!!.notes)

        binding.companyEditText.clearFocus()

        // Setup other elements
        if (ticket!!.cultivarId.isEmpty()){
            // The cultivar row gets a tap handler only when the ticket has no cultivar yet. Once a
            // cultivar is chosen, the row does nothing on tap, and setupTicketDetails greys it
            // out.
            binding.textViewCultivar.setOnClickListener { cultivarClicked() }

            // Delay opening the cultivar selection
            if (ticket!!.cultivarId.isEmpty()) {
                // Opens the cultivar picker automatically 300 ms after the view is created,
                // because siloClicked refuses to pick silos until a cultivar is set.
                Handler().postDelayed({
                    cultivarClicked()
                }, 300)
            }
        }

        // Both silo rows share one handler; the flag selects which ticket field the chosen silo is
        // written to.
        binding.fromSiloTextView.setOnClickListener { siloClicked(true) }
        binding.toSiloTextView.setOnClickListener { siloClicked(false) }

        // The change log row is shown only when the ticket has log entries to list.
        if (ticket!!.changeLogs.size > 0){
            binding.changeLogsTextView.visibility = View.VISIBLE
            binding.changeLogsTextView.setOnClickListener { changeLogsClicked() }
        }
        else {
            binding.changeLogsTextView.visibility = View.GONE
        }

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        if (readOnly){
            requireActivity().title = "Transfer Ticket History"
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The binding refers to the old view hierarchy, so it is released with it.
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, no per-farm paddock or silo value event reaches checkInitialLoadComplete.
        for ((ref, listener) in farmLoadListeners) ref.removeEventListener(listener)
    }

    override fun onStart() {
        super.onStart()

        // super.onStart has shown the dialog, so its window exists and can be widened to the full
        // width here.
        if (isDialog) {
            // Used to set dialog width
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // Farms and users are subscribed again on every start. Farms already in the list are
        // skipped by id, so their paddock and silo listeners are not attached a second time.
        setupFarmObservers()
        setupUserObservers()

        // A new ticket shown as a dialog has no id until OK saves it, and an empty id would observe
        // the whole tickets collection, so there is no ticket of its own to observe yet.
        if (ticket!!.id.isEmpty()) {
            // The ticket counts as loaded at once, so checkInitialLoadComplete waits only on farms
            // and users.
            ticketsInitialLoad = false
            checkInitialLoadComplete()
            return
        }

        // The path ends in the ticket's id, so the children seen by the listener below are the
        // ticket's own fields, one child event per field.
        val ticketRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/tickets/" + ticket!!.id)

        val childEventListener = object : ChildEventListener {

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // When the listener attaches, Firebase reports every existing field as added.
                // These reports are skipped while ticketsInitialLoad is still true, because the
                // ticket from the arguments already holds the values; fields added later are
                // applied.
                if (!ticketsInitialLoad){
                    ticket!!.updateFromSnapshot(dataSnapshot)

                    // The view can be gone when an event arrives, for example after onDestroyView,
                    // and the repaint is skipped then.
                    if (view != null){
                        setupTicketDetails(requireView())
                    }
                }
            }

            // Changes are applied and repainted even during the initial load.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                ticket!!.updateFromSnapshot(dataSnapshot)

                if (view != null){
                    setupTicketDetails(requireView())
                }
            }

            // A field removed later is cleared from the ticket through removeFromSnapshot, again
            // only after the initial load.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                if (!ticketsInitialLoad) {
                    ticket!!.removeFromSnapshot(dataSnapshot)

                    if (view != null) {
                        setupTicketDetails(requireView())
                    }
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        ticketRef.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ticketRef, childEventListener)

        // Firebase delivers the value event for a location after the child events for the same
        // data. So when this clears ticketsInitialLoad, the initial child-added reports have
        // already been ignored.
        appendValueFirebaseObserver(ticketRef, ticketRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Flag done
                ticketsInitialLoad = false

                // Check initial load complete
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }))
    }

    /**
     * Only the embedded screen saves here. Trait edits live only in the adapter, so
     * processTraitValues copies them into the ticket before commit. The dialog commits only
     * through doneClicked.
     */
    override fun onStop() {

        // Update ticket
        if (!isDialog) {
            if (ticket != null) {
                processTraitValues()

                ticket!!.commit()
            }
        }

        super.onStop()
    }

    /**
     * Example: farms, users and ticket are all loaded, and there are two farms whose second farm's
     * silos have not reported yet. The loop returns early, and that farm's silo value event calls
     * this again to finish. With no farms at all, the loop is empty and the load completes as soon
     * as the three flags are clear.
     */
    internal fun checkInitialLoadComplete() {

        if (!farmsInitialLoad && !usersInitialLoad && !ticketsInitialLoad) {

            // Check that each farm has been loaded
            for (farm in farms) {
                if (farm.paddocksInitialLoad || farm.silosInitialLoad) {
                    return
                }
            }

            // Repainting here fills in silo names that could not be resolved while the farms were
            // still loading.
            initialLoad = false

            // Configure the view
            if (view != null){
                setupTicketDetails(requireView())
            }
        }
    }

    /**
     * Adds each farm once and attaches, for that farm, paddock and silo listeners at the farm's
     * own URL. Only farm additions are handled, so farm edits and removals after the first load do
     * not reach the list.
     */
    private fun setupFarmObservers() {

        // Query farms
        val farmRef =
            db.child("subscribers/" + GeneralHelper.subscription.id + "/farms")

        val listener = object : ChildEventListener {

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                val farm = Farm(dataSnapshot.key!!, dataSnapshot)

                // Ensure farm hasn't already been added
                var exists = false
                for (existingFarm in farms) {
                    if (existingFarm.id == farm.id) {
                        exists = true
                        break
                    }
                }

                // Skipping a known farm matters on restart: farms survives onStop, so when onStart
                // subscribes again, the re-reported farms are ignored and their paddock and silo
                // listeners are not duplicated.
                if (exists) return

                farms.add(farm)

                // Get paddocks
                val paddocksRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")

                val paddockChildListener = object : ChildEventListener {
                    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        val paddock = Paddock(dataSnapshot.key!!, dataSnapshot)
                        // A paddock whose id is already in the list is not added twice.
                        if (farm.paddocks.none { existing -> existing.id == paddock.id }) {
                            farm.paddocks.add(paddock)
                        }
                    }

                    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        // Replaces the paddock in place and keeps its position. A change for an id
                        // that is not in the list is ignored rather than added.
                        val index = farm.paddocks.indexOfFirst { existing -> existing.id == dataSnapshot.key }
                        if (index > -1) {
                            farm.paddocks[index] = Paddock(dataSnapshot.key!!, dataSnapshot)
                        }
                    }

                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                        farm.paddocks.removeAll { existing -> existing.id == dataSnapshot.key }
                    }

                    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                // Children arrive ordered by name, so the paddock list fills in name order. Later
                // changes replace entries in place, and moves are ignored, so the list is not
                // re-sorted.
                paddocksRef.orderByChild("name").addChildEventListener(paddockChildListener)

                appendChildFirebaseObserver(paddocksRef, paddockChildListener)

                val paddocksValueListener = object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // Flag paddocks loaded for this farm
                        farm.paddocksInitialLoad = false

                        // Each farm's paddocks and silos report separately, so completion is
                        // checked after each report.
                        checkInitialLoadComplete()
                    }

                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                // The value listener is kept in farmLoadListeners together with its reference, so
                // onDestroy can detach it. The child listener is passed to
                // appendChildFirebaseObserver instead.
                farmLoadListeners.add(paddocksRef to paddocksRef.addValueEventListener(paddocksValueListener))

                // Get silos
                val silosRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("silos")

                // Same add, replace and remove rules as the paddock listener, applied to the
                // farm's silos. These are the silos the silo rows and the PDF look up.
                val silosChildListener = object : ChildEventListener {
                    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        val silo = Silo(dataSnapshot.key!!, dataSnapshot)
                        if (farm.silos.none { existing -> existing.id == silo.id }) {
                            farm.silos.add(silo)
                        }
                    }

                    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        val index = farm.silos.indexOfFirst { existing -> existing.id == dataSnapshot.key }
                        if (index > -1) {
                            farm.silos[index] = Silo(dataSnapshot.key!!, dataSnapshot)
                        }
                    }

                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                        farm.silos.removeAll { existing -> existing.id == dataSnapshot.key }
                    }

                    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                silosRef.orderByChild("name").addChildEventListener(silosChildListener)

                appendChildFirebaseObserver(silosRef, silosChildListener)

                val silosValueListener = object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // Flag silos loaded for this farm
                        farm.silosInitialLoad = false

                        checkInitialLoadComplete()
                    }

                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                farmLoadListeners.add(silosRef to silosRef.addValueEventListener(silosValueListener))
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        // Ordered by name, so farms enter the list in name order.
        farmRef.orderByChild("name").addChildEventListener(listener)

        appendChildFirebaseObserver(farmRef, listener)

        // This event fires after the initial farm child events. By the time farmsInitialLoad
        // clears, every existing farm is in the list with its paddock and silo listeners attached,
        // and checkInitialLoadComplete then waits on their per-farm flags.
        appendValueFirebaseObserver(farmRef, farmRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Flag done
                farmsInitialLoad = false

                // Check initial load complete
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }))
    }

    private fun setupUserObservers(){

        // Clearing first means every start rebuilds the list from the re-reported users. Only
        // additions are handled, so later edits and removals are not reflected.
        users.clear()

        // Query users
        val usersRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/users")

        val listener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val user = FsUser(dataSnapshot.key!!, dataSnapshot)

                // Ensure user hasn't already been added
                var exists = false
                for (existingUser in users) {
                    if (existingUser.id == user.id) {
                        exists = true
                        break
                    }
                }

                if (exists) return

                users.add(user)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        usersRef.addChildEventListener(listener)

        appendChildFirebaseObserver(usersRef, listener)

        appendValueFirebaseObserver(usersRef, usersRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Flag done
                usersInitialLoad = false

                // Check initial load complete
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }))
    }

    /**
     * Paints the whole form from ticket and farms. It runs on creation, after the initial load, on
     * every remote ticket change and after most pickers, so it is written to run repeatedly. Each
     * run sets the text of every box and re-installs the numeric box listeners.
     */
    private fun setupTicketDetails(rootView: View) {
        if (ticket != null) {

            // This is the single permission test: the form is editable when the user has grain
            // inventory enabled and the screen is not read-only. Each row below becomes a
            // link-coloured, enabled control when editable and a dark grey, disabled one
            // otherwise.
            val editDetails = GeneralHelper.user.grainInventoryEnabled() && !readOnly

            val tvGrowerRegistrationName = rootView.findViewById<TextView>(R.id.grower_registration_name_text_view)
            val tvGrowerRegistrationNumber = rootView.findViewById<TextView>(R.id.grower_registration_number_text_view)

            // Without a registration, the placeholder depends on mode: not_set invites a choice
            // when editable, and none states the fact when not.
            if (ticket!!.growerRegoId.isNotEmpty()) {
                tvGrowerRegistrationName.text = ticket!!.growerRegoName
                tvGrowerRegistrationNumber.text = ticket!!.growerRegoNumber
                tvGrowerRegistrationNumber.visibility = View.VISIBLE
            } else {
                tvGrowerRegistrationName.text = if (editDetails) getString(R.string.not_set) else getString(R.string.none)
                tvGrowerRegistrationNumber.visibility = View.GONE
            }

            if (editDetails) {
                tvGrowerRegistrationName.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link
                ))
                tvGrowerRegistrationName.isEnabled = true
                tvGrowerRegistrationNumber.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                tvGrowerRegistrationNumber.isEnabled = true
            } else {
                tvGrowerRegistrationName.setTextColor(Color.DKGRAY)
                tvGrowerRegistrationName.isEnabled = false
                tvGrowerRegistrationNumber.setTextColor(Color.DKGRAY)
                tvGrowerRegistrationNumber.isEnabled = false
            }

            val tvFromSilo = rootView.findViewById<TextView>(R.id.from_silo_text_view)
            // Resolved from the loaded farms' silos, so before they load this row falls back to
            // the no-silo branch below.
            val fromSilo =
                GeneralHelper.getSiloIdSilo(ticket!!.fromSiloId, farms)
            if (fromSilo != null) {
                tvFromSilo.text = fromSilo.name

                if (editDetails) {
                    // A silo listed in the ticket's archivedSilos stays grey and disabled even for
                    // an editor, so it cannot be replaced from this row.
                    if (!ticket!!.archivedSilos.contains(ticket!!.fromSiloId)) {
                        tvFromSilo.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                        tvFromSilo.isEnabled = true
                    } else {
                        tvFromSilo.setTextColor(Color.DKGRAY)
                        tvFromSilo.isEnabled = false
                    }
                } else {
                    tvFromSilo.setTextColor(Color.DKGRAY)
                    tvFromSilo.isEnabled = false
                }
            } else {
                if (editDetails) {
                    tvFromSilo.text = getString(R.string.select)
                    tvFromSilo.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    tvFromSilo.isEnabled = true
                } else {
                    tvFromSilo.text = getString(R.string.not_specified)
                    tvFromSilo.setTextColor(Color.DKGRAY)
                    tvFromSilo.isEnabled = false
                }
            }

            val tvToSilo = rootView.findViewById<TextView>(R.id.to_silo_text_view)
            // Same rules as the source row, applied to the destination silo held in siloId.
            val toSilo =
                GeneralHelper.getSiloIdSilo(ticket!!.siloId, farms)
            if (toSilo != null) {
                tvToSilo.text = toSilo.name

                if (editDetails) {
                    if (!ticket!!.archivedSilos.contains(ticket!!.siloId)) {
                        tvToSilo.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                        tvToSilo.isEnabled = true
                    } else {
                        tvToSilo.setTextColor(Color.DKGRAY)
                        tvToSilo.isEnabled = false
                    }
                } else {
                    tvToSilo.setTextColor(Color.DKGRAY)
                    tvToSilo.isEnabled = false
                }
            } else {
                if (editDetails) {
                    tvToSilo.text = getString(R.string.select)
                    tvToSilo.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    tvToSilo.isEnabled = true
                } else {
                    tvToSilo.text = getString(R.string.not_specified)
                    tvToSilo.setTextColor(Color.DKGRAY)
                    tvToSilo.isEnabled = false
                }
            }

            val ticketIdLayout = rootView.findViewById<LinearLayout>(R.id.grain_transfer_ticket_id_view)

            // Only numbered tickets show an identifier; a ticket with number 0 hides the whole
            // row.
            if (ticket!!.number > 0){
                ticketIdLayout.visibility = View.VISIBLE

                val tvTicketId = rootView.findViewById<TextView>(R.id.textViewTicketId)
                tvTicketId.text = ticket!!.buildIdentifier()
                tvTicketId.setTextColor(Color.DKGRAY)
                tvTicketId.isEnabled = false
            }
            else {
                ticketIdLayout.visibility = View.GONE
            }

            val tvDate = rootView.findViewById<TextView>(R.id.textViewDate)
            tvDate.text = ticket!!.dateString()
            if (editDetails) {
                tvDate.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                tvDate.isEnabled = true
            } else {
                tvDate.setTextColor(Color.DKGRAY)
                tvDate.isEnabled = false
            }

            val tvOperators = rootView.findViewById<TextView>(R.id.textViewOperators)
            if (editDetails) {
                // With no operators, editors see the select prompt and everyone else sees none.
                if (ticket!!.operators.size == 0) {
                    tvOperators.text = getString(R.string.select)
                } else {
                    tvOperators.text = ticket!!.getOperatorNames()
                }
                tvOperators.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                tvOperators.isEnabled = true
            } else {
                if (ticket!!.operators.size == 0) {
                    tvOperators.text = getString(R.string.none)
                } else {
                    tvOperators.text = ticket!!.getOperatorNames()
                }
                tvOperators.setTextColor(Color.DKGRAY)
                tvOperators.isEnabled = false
            }

            val tvCultivar = rootView.findViewById<TextView>(R.id.textViewCultivar)
            // The cultivar row is a link only while nothing resolves. A known cultivar, or a
            // stored product name, is shown greyed out. Only a ticket with neither shows the
            // select link, and that branch does not check editDetails.
            val cultivar = GeneralHelper.getCultivar(
                ticket!!.cultivarId,
                GeneralHelper.cultivars
            )
            if (cultivar != null) {
                tvCultivar.text = cultivar.name
                tvCultivar.setTextColor(Color.DKGRAY)
                tvCultivar.isEnabled = false
            } else {
                // Display product or selection request
                if (ticket!!.product.isNotEmpty()) {
                    tvCultivar.text = ticket!!.product
                    tvCultivar.setTextColor(Color.DKGRAY)
                    tvCultivar.isEnabled = false
                } else {
                    tvCultivar.text = getString(R.string.select)
                    tvCultivar.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_link
                        )
                    )
                    tvCultivar.isEnabled = true
                }
            }

            val tvVariety = rootView.findViewById<TextView>(R.id.textViewCultivarVarieties)
            tvVariety.text = ticket!!.varietyNames()

            if (editDetails) {
                // Varieties are editable when the cultivar defines varieties. When it has none or
                // cannot be found, they are editable only if the ticket already holds some.
                // Example: a cultivar with no varieties and a ticket with none leaves the row
                // grey.
                if (cultivar == null || cultivar.varieties.isEmpty()) {
                    if (ticket!!.varieties.isEmpty()) {
                        tvVariety.setTextColor(Color.DKGRAY)
                        tvVariety.isEnabled = false
                    } else {
                        tvVariety.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                        tvVariety.isEnabled = true
                    }
                } else {
                    tvVariety.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    tvVariety.isEnabled = true
                }
            }
            else {
                tvVariety.setTextColor(Color.DKGRAY)
                tvVariety.isEnabled = false
            }

            val tvCropYearDisplay = rootView.findViewById<TextView>(R.id.crop_year_display_text_view)
            if (ticket!!.cropYearDisplay.isNotEmpty()) {
                tvCropYearDisplay.text = ticket!!.cropYearDisplay
            } else {
                tvCropYearDisplay.text = if (editDetails) getString(R.string.not_set) else getString(R.string.none)
            }
            if (editDetails) {
                tvCropYearDisplay.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                tvCropYearDisplay.isEnabled = true
            } else {
                tvCropYearDisplay.setTextColor(Color.DKGRAY)
                tvCropYearDisplay.isEnabled = false
            }

            // The text boxes are refilled from the ticket on every repaint.
            val etCompany = rootView.findViewById<EditText>(R.id.company_edit_text)
            etCompany.setText(ticket!!.transportCo)
            if (editDetails) {
                etCompany.setTextColor(Color.BLACK)
                etCompany.isEnabled = true
            } else {
                etCompany.setTextColor(Color.DKGRAY)
                etCompany.isEnabled = false
            }

            val etTruckDriver = rootView.findViewById<EditText>(R.id.truck_driver_edit_text)
            etTruckDriver.setText(ticket!!.driverName)
            if (editDetails) {
                etTruckDriver.setTextColor(Color.BLACK)
                etTruckDriver.isEnabled = true
            } else {
                etTruckDriver.setTextColor(Color.DKGRAY)
                etTruckDriver.isEnabled = false
            }

            val etTruckRego = rootView.findViewById<EditText>(R.id.truck_rego_edit_text)
            etTruckRego.setText(ticket!!.rego)
            if (editDetails) {
                etTruckRego.setTextColor(Color.BLACK)
                etTruckRego.isEnabled = true
            } else {
                etTruckRego.setTextColor(Color.DKGRAY)
                etTruckRego.isEnabled = false
            }

            val etExternalDocketNo = rootView.findViewById<EditText>(R.id.external_docket_no_edit_text)
            etExternalDocketNo.setText(ticket!!.externalDocketNo)
            if (editDetails) {
                etExternalDocketNo.setTextColor(Color.BLACK)
                etExternalDocketNo.isEnabled = true
            } else {
                etExternalDocketNo.setTextColor(Color.DKGRAY)
                etExternalDocketNo.isEnabled = false
            }

            val ivWeighbridgeInfo = rootView.findViewById<ImageView>(R.id.weighbridge_info_image)
            ivWeighbridgeInfo.setOnClickListener {
                val alertDialogBuilder = AlertDialog.Builder(activity)
                alertDialogBuilder
                    .setMessage("Allows entry of tare and gross weights to auto-fill amount. Amount can be over-written.")
                    .setCancelable(true)
                    .setNegativeButton("OK") { dialog, _ -> dialog.cancel() }

                val alertDialog = alertDialogBuilder.create()
                alertDialog.setTitle("Weighbridge")
                alertDialog.show()
            }

            val swWeighbridge = rootView.findViewById<SwitchCompat>(R.id.weighbridge_switch)
            val layoutWeighbridge = rootView.findViewById<LinearLayout>(R.id.weighbridge_linear_layout)

            // Driven by the field rather than the ticket, so a repaint keeps whatever the switch
            // last set.
            if (weighbridgeEnabled) {
                swWeighbridge.isChecked = true
                layoutWeighbridge.visibility = View.VISIBLE
            } else {
                swWeighbridge.isChecked = false
                layoutWeighbridge.visibility = View.GONE
            }

            if (editDetails) {
                swWeighbridge.isEnabled = true
                // Toggling only shows or hides the rows. It changes neither the tare and gross
                // weights nor the amount.
                swWeighbridge.setOnClickListener {
                    if (swWeighbridge.isChecked) {
                        weighbridgeEnabled = true
                        layoutWeighbridge.visibility = View.VISIBLE
                    } else {
                        weighbridgeEnabled = false
                        layoutWeighbridge.visibility = View.GONE
                    }
                }
            } else {
                swWeighbridge.isEnabled = false
            }

            val etTare = rootView.findViewById<EditText>(R.id.tare_weight_edit_text)
            etTare.setText(GeneralHelper.doubleToString(ticket!!.tareWeight))
            if (editDetails) {
                etTare.setTextColor(Color.BLACK)
                etTare.isEnabled = true
                // Confirming or leaving the tare box reports the new tare. When a positive gross
                // weight exists and exceeds it, the amount is recalculated and sent in the same
                // update. Example: gross 42.5 and a new tare of 15.0 give an amount of 27.5, while
                // a tare of 45.0 leaves the amount as it was.
                setupEditTextListeners(etTare, ticket!!.tareWeight, object : OnEditTextValueChange{
                    override fun onValueChangeListener(value: Double) {
                        val updates = hashMapOf<String, Any>(
                            "tareWeight" to value
                        )
                        if (ticket!!.grossWeight > 0.0) {
                            val difference = ticket!!.grossWeight - value
                            if (difference > 0.0) {
                                // The amount is set locally before the repaint so that the amount
                                // box shows the new figure. The repaint also re-installs these
                                // listeners with the new values.
                                ticket!!.amount = difference
                                setupTicketDetails(rootView)
                                updates["amount"] = difference
                            }
                        }
                        ticket!!.update(updates)
                    }
                })
            } else {
                etTare.setTextColor(Color.DKGRAY)
                etTare.isEnabled = false
            }

            val etGross = rootView.findViewById<EditText>(R.id.gross_weight_edit_text)
            etGross.setText(GeneralHelper.doubleToString(ticket!!.grossWeight))
            if (editDetails) {
                etGross.setTextColor(Color.BLACK)
                etGross.isEnabled = true
                // Mirror of the tare rule. Example: a tare of 15.0 and a new gross of 40.0 set the
                // amount to 25.0, while a gross at or below the tare leaves it unchanged.
                setupEditTextListeners(etGross, ticket!!.grossWeight, object : OnEditTextValueChange{
                    override fun onValueChangeListener(value: Double) {
                        val updates = hashMapOf<String, Any>(
                            "grossWeight" to value
                        )
                        if (ticket!!.tareWeight > 0.0) {
                            val difference = value - ticket!!.tareWeight
                            if (difference > 0) {
                                ticket!!.amount = difference
                                setupTicketDetails(rootView)
                                updates["amount"] = difference
                            }
                        }
                        ticket!!.update(updates)
                    }
                })
            } else {
                etGross.setTextColor(Color.DKGRAY)
                etGross.isEnabled = false
            }

            val etAmount = rootView.findViewById<EditText>(R.id.amount_edit_text)
            etAmount.setText(GeneralHelper.doubleToString(ticket!!.amount))

            // Same test as editDetails. The amount can still be typed over after the weights have
            // filled it.
            if (GeneralHelper.user.grainInventoryEnabled() && !readOnly) {
                etAmount.setTextColor(Color.BLACK)
                etAmount.isEnabled = true
                setupEditTextListeners(etAmount, ticket!!.amount, object : OnEditTextValueChange{
                    override fun onValueChangeListener(value: Double) {
                        ticket!!.update(hashMapOf("amount" to value))
                    }
                })
            } else {
                etAmount.setTextColor(Color.DKGRAY)
                etAmount.isEnabled = false
            }

            // Process traits
            showTraits()

            val etNotes = rootView.findViewById<EditText>(R.id.editTextNotes)

            // An empty note shows a grey placeholder to editors, but not while the box has focus,
            // so a repaint does not overwrite text being typed. The focus listeners clear the
            // placeholder and restore it.
            if (ticket!!.notes.isEmpty()){
                if (!readOnly && GeneralHelper.user.grainInventoryEnabled()) {
                    if (!etNotes.hasFocus()) {
                        etNotes.setText(getString(R.string.notes_empty_message))
                        etNotes.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
                else {
                    etNotes.setText(getString(R.string.none))
                    etNotes.setTextColor(Color.DKGRAY)
                    etNotes.isEnabled = false
                }
            }
            else {
                etNotes.setText(ticket!!.notes)
                if (!readOnly && GeneralHelper.user.grainInventoryEnabled()) {
                    etNotes.isEnabled = true
                }
                else {
                    etNotes.setTextColor(Color.DKGRAY)
                    etNotes.isEnabled = false
                }
            }
        }
    }

    /**
     * Wires one free-text box to the ticket field named by key. Done writes the text when it is
     * non-empty and differs from savedValue. Losing focus writes it when it differs from the
     * ticket's current field. Example: with an empty driverName, typing a name and tapping another
     * row makes focus loss find a difference and write it.
     */
    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String){
        // Captured separately for each box, so each box keeps its own last-saved text.
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val enteredText = v.text

                // An empty box is never saved through Done; clearing a field is saved only by the
                // focus-loss path.
                if (enteredText.isNotEmpty()) {
                    // The Done action compares against the value this listener last saved,
                    // starting from the one captured in onCreateView. The focus-loss path
                    // compares against the live ticket field.
                    if (v.text.toString() != savedValue) {
                        ticket!!.update(hashMapOf(key to v.text.toString()))
                        savedValue = v.text.toString()
                    }

                    // Returning true marks Done as handled and suppresses its default handling,
                    // whether or not the text changed.
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }

        editText.onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
            val et = v as EditText

            if (!hasFocus) {
                focusedEditText = null
                // Resetting savedValue here means a later Done compares against the text that was
                // showing when focus left.
                savedValue = et.text.toString()

                // An unchanged empty box is reset to empty grey text, except notes, which gets its
                // placeholder message back. A key not listed here does nothing on focus loss.
                when (key) {
                    "transportCo" -> {
                        if (et.text.toString() != ticket!!.transportCo) {
                            ticket!!.update(hashMapOf(key to et.text.toString()))
                        } else if (et.text.isEmpty()) {
                            et.setText("")
                            et.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                    "rego" -> {
                        if (et.text.toString() != ticket!!.rego) {
                            ticket!!.update(hashMapOf(key to et.text.toString()))
                        } else if (et.text.isEmpty()) {
                            et.setText("")
                            et.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                    "notes" -> {
                        if (et.text.toString() != ticket!!.notes) {
                            ticket!!.update(hashMapOf(key to et.text.toString()))
                        } else if (et.text.isEmpty()) {
                            et.setText(getString(R.string.notes_empty_message))
                            et.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                    "driverName" -> {
                        if (et.text.toString() != ticket!!.driverName) {
                            ticket!!.update(hashMapOf(key to et.text.toString()))
                        } else if (et.text.isEmpty()) {
                            et.setText("")
                            et.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                    "externalDocketNo" -> {
                        if (et.text.toString() != ticket!!.externalDocketNo) {
                            ticket!!.update(hashMapOf(key to et.text.toString()))
                        } else if (et.text.isEmpty()) {
                            et.setText("")
                            et.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    }
                }
            } else {
                focusedEditText = et

                // On focus, a box whose ticket field is empty is cleared and turned black. This
                // removes any placeholder, so typing starts from blank.
                when (key) {
                    "transportCo" -> {
                        if (ticket!!.transportCo.isEmpty()) {
                            et.setText("")
                            et.setTextColor(Color.BLACK)
                        }
                    }
                    "rego" -> {
                        if (ticket!!.rego.isEmpty()) {
                            et.setText("")
                            et.setTextColor(Color.BLACK)
                        }
                    }
                    "notes" -> {
                        if (ticket!!.notes.isEmpty()) {
                            et.setText("")
                            et.setTextColor(Color.BLACK)
                        }
                    }
                    "driverName" -> {
                        if (ticket!!.driverName.isEmpty()) {
                            et.setText("")
                            et.setTextColor(Color.BLACK)
                        }
                    }
                    "externalDocketNo" -> {
                        if (ticket!!.externalDocketNo.isEmpty()) {
                            et.setText("")
                            et.setTextColor(Color.BLACK)
                        }
                    }
                }
            }
        }
    }

    /**
     * Numeric version used for tare, gross and amount. It parses the text and hands changed values
     * to listener rather than writing the ticket itself. savedValue starts at the value passed in,
     * which setupTicketDetails supplies on each repaint.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextValueChange?){
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val enteredText = (v as EditText).text

                if (enteredText.isNotEmpty()) {
                    // Text that does not parse, such as 12.3.4, reports nothing.
                    val value = v.text.toString().toDoubleOrNull() ?: return@setOnEditorActionListener false

                    // Example: with savedValue 10.0, typing 10 parses equal and nothing is
                    // reported, while typing 12.5 reports 12.5 and makes it the new savedValue.
                    if (value != savedValue && listener != null){
                        savedValue = value
                        listener.onValueChangeListener(value)
                    }
                }
            }

            // Always false, so Done keeps its default handling even after a value was reported.
            false
        }

        editText.onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
            val et = v as EditText

            // Text that does not parse on focus loss returns without reporting and leaves the box
            // as typed.
            if (!hasFocus) {
                focusedEditText = null

                // An empty numeric field becomes "0" on focus loss and is reported as 0.0 if that
                // differs from the value last reported.
                val value = if (et.text.isNotEmpty()) et.text.toString().toDoubleOrNull() ?: return@OnFocusChangeListener else {
                    et.setText("0")
                    0.0
                }

                if (value != savedValue && listener != null){
                    savedValue = value
                    listener.onValueChangeListener(value)
                }
            } else {
                focusedEditText = et

                // A bare 0 is cleared on focus so that typing replaces it; focus loss puts 0 back
                // if the box is left empty.
                if (et.text.toString() == "0"){
                    et.setText("")
                }
            }
        }
    }

    /**
     * Like the other tap handlers, this first clears focus from the active text box, so that box's
     * focus-loss listener saves its text before the picker opens.
     */
    private fun dateClicked(){
        focusedEditText?.let {field ->
            if (field.hasFocus()) {
                field.clearFocus()
            }
        }

        val currentDate = ticket!!.date

        val listener = object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            // Only a changed date is written. The date row is not repainted here; it follows the
            // next setupTicketDetails.
            override fun onDateAndTimeChange(date: Double) {
                // Update field
                if (date != ticket!!.date) {
                    ticket!!.update(hashMapOf("date" to date))
                }
            }
        }

        val dateFragment = DateAndTimeFragment(currentDate, listener)
        dateFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun operatorsClicked(){
        focusedEditText?.let {field ->
            if (field.hasFocus()) {
                field.clearFocus()
            }
        }

        // The operators dialog gets the ticket object itself. This handler does not repaint the
        // operators row afterwards.
        val opsDialog = OperatorsDialogFragment.newInstance(ticket = ticket!!)
        opsDialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun cultivarVarietiesClicked(){
        focusedEditText?.let {field ->
            if (field.hasFocus()) {
                field.clearFocus()
            }
        }

        // Get cultivar
        val cultivar = GeneralHelper.getCultivar(ticket!!.cultivarId, GeneralHelper.cultivars)
        // Without a resolvable cultivar there is no variety list to choose from, so the tap does
        // nothing.
        if (cultivar != null) {

            val currentValues = ticket!!.varieties

            // Passes the current varieties, the cultivar and the first value of the ticket's
            // getAmount, along with a false flag.
            val varietyFragment = TicketCultivarVarietiesFragment.newInstance(currentValues, cultivar, false, ticket!!.getAmount().first,
                object : TicketCultivarVarietiesFragment.OnDoneListener {
                    override fun onDoneListener(varieties: ArrayList<TicketCultivarVariety>?) {
                        // A null result removes all varieties; otherwise the returned list is
                        // committed to the ticket.
                        if (varieties == null){
                            ticket!!.removeAllVarieties()
                        }
                        else {
                            ticket!!.commitVarieties(varieties)
                        }

                        // Update text
                        binding.textViewCultivarVarieties.text = ticket!!.varietyNames()
                    }
                })

            varietyFragment.show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    private fun siloClicked(fromSilo: Boolean){
        focusedEditText?.let {field ->
            if (field.hasFocus()) {
                field.clearFocus()
            }
        }

        // Silo choices depend on the cultivar, which is handed to the silo picker, so a cultivar
        // must be chosen first.
        if (ticket!!.cultivarId.isEmpty()){
            // Show error that cultivar must be specified first
            GeneralHelper.displayErrorAlert(context,"Please select a cultivar before selecting a silo")
        }
        else {
            val siloId = if (fromSilo) ticket!!.fromSiloId else ticket!!.siloId

            // The silo already used on the other side is excluded, so source and destination
            // cannot be the same silo. Example: choosing the destination while fromSiloId is set
            // removes that silo from the choices.
            val excludedSiloIds = ArrayList<String>()
            if (fromSilo) {
                excludedSiloIds.add(ticket!!.siloId)
            } else {
                excludedSiloIds.add(ticket!!.fromSiloId)
            }

            // Show dialogue
            val dialog = SelectSiloDialogFragment.newInstance(siloId, ticket!!.cultivarId, TicketType.Transfer.ordinal, excludedSiloIds,
                object : SelectSiloDialogFragment.OnSiloChangedListener {
                    // subType is ignored; only the silo id is stored.
                    override fun onSiloChanged(siloId: String, subType: TicketSubType) {
                        if (fromSilo) {
                            ticket!!.update(hashMapOf("fromSiloId" to siloId))
                        } else {
                            ticket!!.update(hashMapOf("siloId" to siloId))
                        }

                        // Refresh ticket details
                        setupTicketDetails(binding.root)
                    }
                })
            dialog.show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    private fun cultivarClicked(){
        focusedEditText?.let {field ->
            if (field.hasFocus()) {
                field.clearFocus()
            }
        }

        // Create listener to capture cultivar selection
        val cultivarFragment = SelectCultivarDialogFragment.newInstance(ticket!!.cultivarId, object : SelectCultivarDialogFragment.OnCultivarChangedListener{
            override fun onCultivarChanged(cultivarId: String) {
                val tvCultivarVariety = binding.textViewCultivarVarieties

                // Choosing a different cultivar clears both silos and all varieties, because they
                // were chosen for the previous cultivar. Reselecting the same cultivar keeps them.
                if (cultivarId != ticket!!.cultivarId){
                    // Clear silos
                    ticket!!.update(hashMapOf("siloId" to "", "fromSiloId" to ""))

                    binding.fromSiloTextView.text = getString(R.string.select)
                    binding.toSiloTextView.text = getString(R.string.select)

                    ticket!!.removeAllVarieties()
                }

                // Update ticket
                ticket!!.update(hashMapOf("cultivarId" to cultivarId))

                // Update text
                val tvCultivar = binding.textViewCultivar
                // Only the cultivar, variety and trait views are refreshed here, not the whole
                // form; the silo rows were reset to the select prompt above.
                val cultivar = GeneralHelper.getCultivar(ticket!!.cultivarId, GeneralHelper.cultivars)
                if (cultivar != null) {
                    tvCultivar.text = cultivar.name

                    if (cultivar.varieties.isNotEmpty()){
                        tvCultivarVariety.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                        tvCultivarVariety.isEnabled = true
                    }
                    else {
                        tvCultivarVariety.setTextColor(Color.DKGRAY)
                        tvCultivarVariety.isEnabled = false
                    }
                }
                else {
                    tvCultivarVariety.setTextColor(Color.DKGRAY)
                    tvCultivarVariety.isEnabled = false
                }

                // Update varieties
                tvCultivarVariety.text = ticket!!.varietyNames()

                // Process traits
                showTraits()
            }
        })
        // These options are set on the picker before it is shown.
        cultivarFragment.overrideCultivarOptions = true
        cultivarFragment.overrideWithEmpty = false
        cultivarFragment.overrideWithFallow = false
        cultivarFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Preselects the ticket's registration when it still exists in the settings list, and the
     * settings default otherwise.
     */
    private fun growerRegClicked(){
        focusedEditText?.let {field ->
            if (field.hasFocus()) {
                field.clearFocus()
            }
        }

        // Set defaults
        var selectedId = GeneralHelper.grainSettings.defaultRegistration

        // Check if ticket has a grower rego and is in the available registrations
        if (ticket!!.growerRegoId.isNotEmpty()){
            // A registration no longer in the settings is not preselected, even though the ticket
            // still names it.
            if (GeneralHelper.grainSettings.growerRegistrations.firstOrNull{ registration -> registration.id == ticket!!.growerRegoId } != null){
                // Use ticket registration
                selectedId = ticket!!.growerRegoId
            }
        }

        // Create listener to capture selection
        val registrationFragment = SelectGrowerRegistrationDialogFragment.newInstance(selectedId, object : SelectGrowerRegistrationDialogFragment.OnGrowerRegistrationChangedListener{
            override fun onGrowerRegistrationChanged(growerRegistrationId: String) {

                // Starts from a default-constructed registration. An empty id, or one that is no
                // longer in the settings, writes that default's id, name and number over the
                // ticket's values.
                var growerReg = GrowerRegistration()

                if (growerRegistrationId.isNotEmpty()){
                    val matchingRegistration = GeneralHelper.grainSettings.growerRegistrations.firstOrNull { registration -> registration.id == growerRegistrationId }
                    if (matchingRegistration != null){
                        growerReg = matchingRegistration.copy()
                    }
                }

                // Update ticket
                ticket!!.update(
                    hashMapOf(
                        "growerRegoId" to growerReg.id,
                        "growerRegoName" to growerReg.regoName,
                        "growerRegoNumber" to growerReg.regoNumber))

                // Refresh ticket details
                setupTicketDetails(binding.root)
            }
        })
        registrationFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Same preselect and write-back rules as growerRegClicked, applied to the crop year's id,
     * display text and code; a false flag is passed to the crop year picker.
     */
    private fun cropYearClicked(){
        focusedEditText?.let {field ->
            if (field.hasFocus()) {
                field.clearFocus()
            }
        }

        // Set defaults
        var selectedId = GeneralHelper.grainSettings.defaultCropYear

        // Check if ticket has a crop year and is in the available years
        if (ticket!!.cropYearId.isNotEmpty()){
            if (GeneralHelper.grainSettings.cropYears.firstOrNull{ year -> year.id == ticket!!.cropYearId } != null){
                // Use ticket year
                selectedId = ticket!!.cropYearId
            }
        }

        // Create listener to capture selection
        val cropYearFragment = SelectCropYearDialogFragment.newInstance(selectedId, false, object : SelectCropYearDialogFragment.OnCropYearChangedListener{
            override fun onCropYearChanged(cropYearId: String) {

                var cropYear = CropYear()

                if (cropYearId.isNotEmpty()){
                    val matchingYear = GeneralHelper.grainSettings.cropYears.firstOrNull { year -> year.id == cropYearId }
                    if (matchingYear != null){
                        cropYear = matchingYear.copy()
                    }
                }

                // Update ticket
                ticket!!.update(
                    hashMapOf(
                        "cropYearId" to cropYear.id,
                        "cropYearDisplay" to cropYear.display,
                        "cropYearCode" to cropYear.code))

                // Refresh ticket details
                setupTicketDetails(binding.root)
            }
        })
        cropYearFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Lists the ticket's change log entries; the row that opens this is visible only when there
     * are any.
     */
    private fun changeLogsClicked(){
        focusedEditText?.let {field ->
            if (field.hasFocus()) {
                field.clearFocus()
            }
        }

        val logsDialog = ChangeLogsDialogFragment.newInstance()
        logsDialog.addChangeLogs(ticket!!.changeLogs)
        logsDialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Rebuilds the ticket's trait list from the adapter and drops blanks: string traits with empty
     * text and numeric traits still at 0.0 are left out.
     */
    private fun processTraitValues(){
        if (ticket != null){

            val adapterTraits = traitsAdapter.getAvailableTraits()

            val traits = ArrayList<CultivarTrait>()

            for (adapterTrait in adapterTraits){
                if (adapterTrait.value.toString().isNotEmpty()) {
                    if (adapterTrait.type.valueIsString()) {
                        traits.add(adapterTrait)
                    } else {
                        // Example: a numeric trait left at its seeded 0.0 prints as 0.0, so it
                        // passes the emptiness test above and is dropped here.
                        if (adapterTrait.value != 0.0) {
                            traits.add(adapterTrait)
                        }
                    }
                }
            }

            ticket!!.updateTraits(traits)
        }
    }

    /**
     * Creates the ticket. A new push key becomes its id and URL, traits are copied in from the
     * adapter, and a creation id is built before commit.
     */
    private fun doneClicked(){
        focusedEditText?.let {field ->
            if (field.hasFocus()) {
                field.clearFocus()
            }
        }

        // push only generates a new unique child key locally; it writes nothing to the database
        // itself.
        val ticketRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/tickets").push()
        ticket!!.id = ticketRef.key!!
        ticket!!.url = ticketRef.toString()

        // Process trait values
        processTraitValues()

        // Increment user ticket count
        GeneralHelper.user.incrementTicketCount()

        // The count is read after incrementTicketCount. Example: a user id ending a1B, a ticket
        // key ending x9Q and a count of 7 give a1B-x9Q-0007. takeLast returns the whole string
        // when it has fewer than three characters, and %04d pads to four digits but does not cut
        // longer counts, so 12345 stays 12345.
        val ticketSuffix = ticket!!.id.takeLast(3)
        val userSuffix = GeneralHelper.user.id.takeLast(3)
        val ticketCount = String.format("%04d", GeneralHelper.user.ticketCount)

        ticket!!.creationId = "${userSuffix}-${ticketSuffix}-${ticketCount}"

        ticket!!.commit()
    }

    /**
     * Builds the trait rows for the ticket's cultivar. There is one row for each trait the
     * cultivar marks as shown, starting as empty text or 0.0 by type, and then any value the
     * ticket already holds for the same type is filled in. A ticket trait whose type the cultivar
     * does not show gets no row.
     */
    private fun showTraits(){

        val cultivar = GeneralHelper.getCultivar(ticket!!.cultivarId, GeneralHelper.cultivars)

        if (cultivar != null) {

            val newTraits = ArrayList<CultivarTrait>()

            for (trait in cultivar.traits) {
                if (trait.show) {
                    if (trait.type.valueIsString()) {
                        newTraits.add(CultivarTrait(trait.type.ordinal, ""))
                    } else {
                        newTraits.add(CultivarTrait(trait.type.ordinal, 0.0))
                    }
                }
            }

            // Set defaults using existing values
            if (ticket!!.traits.size > 0) {
                // Rows are matched by trait type, so the ticket's value for a type fills the first
                // row of that type.
                for (ticketTrait in ticket!!.traits) {
                    val index = newTraits.indexOfFirst { trait -> trait.type == ticketTrait.type }
                    if (index > -1) {
                        newTraits[index].value = ticketTrait.value
                    }
                }
            }

            traitsAdapter.setAvailableTraits(newTraits)
            // Editing follows the same permission and read-only rule as the rest of the form.
            traitsAdapter.setCanEdit(GeneralHelper.user.grainInventoryEnabled() && !readOnly)
        }
        else {
            traitsAdapter.clearAvailableTraits()
        }

        // The adapter redraws in both branches, so clearing it also empties the visible list.
        traitsAdapter.notifyDataSetChanged()
    }

    /**
     * Builds a PDF of the ticket and opens it in an external viewer. The PDF has three two-column
     * tables (exporter, ticket details and transport), followed by the notes. Does nothing when
     * there is no ticket.
     */
    fun createPdf(){
        ticket?.let {

            val pdfHelper = PdfHelper()
            val now = Date()

            pdfHelper.subscriberName = GeneralHelper.general.name

            if (it.number > 0) {
                pdfHelper.pageHeader = "Transfer Ticket - ${it.buildIdentifier()}"
            }
            else {
                pdfHelper.pageHeader = "Transfer Ticket"
            }

            pdfHelper.startNewPage()

            pdfHelper.addLineSpacing(5)

            pdfHelper.setFontSize(14)

            val exportedByList = ArrayList<ArrayList<String>>()

            exportedByList.add(arrayListOf("Company", GeneralHelper.general.name))
            if (GeneralHelper.general.companyAbn.isNotEmpty()) {
                exportedByList.add(arrayListOf("ABN", GeneralHelper.general.companyAbn))
            }
            if (it.growerRegoId.isNotEmpty()) {
                exportedByList.add(arrayListOf("Grower Registration", it.growerRegoName))
                exportedByList.add(arrayListOf("Registration No.", it.growerRegoNumber))
            }
            exportedByList.add(arrayListOf("User", GeneralHelper.user.name()))
            // The export time is printed in the device locale's long date and short time formats.
            exportedByList.add(arrayListOf("Date", "${DateFormat.getDateInstance(DateFormat.LONG).format(now)} at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(now)}"))

            // Table
            var rows = exportedByList.size
            // Columns of 100 and 430 make a table 530 wide; the details table below splits the
            // same 530 into 190 and 340 to give its labels more room.
            val columns = 2
            val cellHeight = 20f
            val widths = arrayListOf(100f, 430f)
            val widthScale = 1f
            val styles = arrayListOf(Typeface.BOLD, Typeface.NORMAL)
            val aligns = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
            val colours = arrayListOf(Color.BLACK, Color.BLACK)

            pdfHelper.drawTable(
                "Exported by",
                rows,
                columns,
                cellHeight,
                widths,
                widthScale,
                styles,
                aligns,
                colours,
                false,
                exportedByList)

            // Line spacing
            pdfHelper.addLineSpacing(20)

            // Clear table array
            exportedByList.clear()

            // Basic details

            exportedByList.add(arrayListOf("ID", it.buildIdentifier()))
            exportedByList.add(arrayListOf("Creation ID", it.creationId))

            if (GeneralHelper.grainSettings.showKeysInPdf) {
                exportedByList.add(arrayListOf("Key", it.id))
            }

            // Farm and silo names fall back separately. Example: farm North with an unnamed silo
            // gives North - Unknown silo, an unnamed farm with silo Bin 3 gives Unknown - Bin 3,
            // and both unnamed give Unknown farm and unknown silo. When getSiloIdFarm finds no
            // farm, the row reads None.
            val fromSiloFarm = GeneralHelper.getSiloIdFarm(it.fromSiloId, farms)
            if (fromSiloFarm != null) {
                val farmText = if (fromSiloFarm.name.isNotEmpty()) "${fromSiloFarm.name} - " else "Unknown - "
                val fromSilo = fromSiloFarm.silos.firstOrNull { silo -> silo.id == it.fromSiloId }

                if (fromSilo != null) {
                    exportedByList.add(
                        arrayListOf(
                            "From Silo", if (fromSiloFarm.name.isEmpty() && fromSilo.name.isEmpty()) "Unknown farm and unknown silo" else ("$farmText${fromSilo.name.ifEmpty { "Unknown silo" }}")
                        )
                    )
                } else {
                    exportedByList.add(
                        arrayListOf("From Silo", "${farmText}Unknown silo")
                    )
                }
            } else {
                exportedByList.add(arrayListOf("From Silo", "None"))
            }

            // Same naming rules, applied to the destination silo held in siloId.
            val toSiloFarm = GeneralHelper.getSiloIdFarm(it.siloId, farms)
            if (toSiloFarm != null) {
                val farmText = if (toSiloFarm.name.isNotEmpty()) "${toSiloFarm.name} - " else "Unknown - "
                val toSilo = toSiloFarm.silos.firstOrNull { silo -> silo.id == it.siloId }

                if (toSilo != null) {
                    exportedByList.add(
                        arrayListOf(
                            "To Silo", if (toSiloFarm.name.isEmpty() && toSilo.name.isEmpty()) "Unknown farm and unknown silo" else ("$farmText${toSilo.name.ifEmpty { "Unknown silo" }}")
                        )
                    )
                } else {
                    exportedByList.add(
                        arrayListOf("To Silo", "${farmText}Unknown silo")
                    )
                }
            } else {
                exportedByList.add(arrayListOf("To Silo", "None"))
            }

            exportedByList.add(arrayListOf("Date/Time", it.dateString()))

            if (it.operators.isEmpty()) {
                exportedByList.add(arrayListOf("Operators", "None"))
            } else {
                val operatorNames = ArrayList<String>()
                for (operator in it.operators) {
                    operatorNames.add(operator.name)
                }

                exportedByList.add(arrayListOf("Operators", operatorNames.joinToString()))
            }

            // Add cultivar
            val cultivar = GeneralHelper.getCultivar(it.cultivarId, GeneralHelper.cultivars)
            if (cultivar != null){
                if (cultivar.name.isNotEmpty()) {
                    exportedByList.add(arrayListOf("Cultivar", cultivar.name))
                }
                else {
                    exportedByList.add(arrayListOf("Cultivar", "Name Not Specified"))
                }
            }
            else if (it.product.isNotEmpty()) {
                exportedByList.add(arrayListOf("Cultivar", it.product))
            }
            else {
                exportedByList.add(arrayListOf("Cultivar", "Not Specified"))
            }

            // Add varieties
            if (it.varieties.isNotEmpty()) {
                // Only the first variety row carries the label, singular or plural by count; later
                // rows have a blank label so they read as one group. Example: two varieties give a
                // row labelled Varieties and a row with an empty label.
                var firstItem = if (it.varieties.size == 1) "Variety" else "Varieties"
                for (variety in it.varieties) {
                    exportedByList.add(arrayListOf(firstItem, "${variety.name}, ${GeneralHelper.doubleToString(variety.amount)}${variety.amountType.units()}"))
                    firstItem = ""
                }
            }

            // Add crop year
            if (it.cropYearDisplay.isNotEmpty()) {
                if (it.cropYearCode.isNotEmpty()) {
                    exportedByList.add(arrayListOf("Crop Year", "${it.cropYearDisplay} (${it.cropYearCode})"))
                } else {
                    exportedByList.add(arrayListOf("Crop Year", it.cropYearDisplay))
                }
            }

            // Process other traits
            if (it.traits.isNotEmpty()){
                for (trait in it.traits) {
                    // Each trait's value is cast according to its type, so a string-typed trait
                    // must hold a String and a numeric one a Double.
                    val value = if (trait.type.valueIsString()) trait.value as String else GeneralHelper.doubleToString(trait.value as Double)
                    exportedByList.add(arrayListOf(trait.type.description(), value))
                }
            }

            // Weights are listed only when positive; the amount is always listed.
            if (it.tareWeight > 0.0) {
                exportedByList.add(arrayListOf("Tare Weight", "${GeneralHelper.doubleToString(it.tareWeight)} tonnes"))
            }
            if (it.grossWeight > 0.0) {
                exportedByList.add(arrayListOf("Gross Weight", "${GeneralHelper.doubleToString(it.grossWeight)} tonnes"))
            }

            exportedByList.add(arrayListOf("Amount", "${GeneralHelper.doubleToString(it.amount)} tonnes"))

            // The row count is recomputed because the list now holds the detail rows.
            rows = exportedByList.size
            val detailsColumns = 2
            val detailsCellHeight = 20f
            val detailsWidths = arrayListOf(190f, 340f)
            val detailsWidthScale = 1f
            val detailsStyles = arrayListOf(Typeface.BOLD, Typeface.NORMAL)
            val detailsAligns = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
            val detailsColours = arrayListOf(Color.BLACK, Color.BLACK)

            pdfHelper.drawTable(
                "Ingoing Ticket Details",
                rows,
                detailsColumns,
                detailsCellHeight,
                detailsWidths,
                detailsWidthScale,
                detailsStyles,
                detailsAligns,
                detailsColours,
                false,
                exportedByList)

            // Line spacing
            pdfHelper.addLineSpacing(20)

            // Clear table array
            exportedByList.clear()

            if (it.transportCo.isEmpty()){
                exportedByList.add(arrayListOf("Company", "Not Specified"))
            }
            else {
                exportedByList.add(arrayListOf("Company", it.transportCo))
            }

            if (it.driverName.isEmpty()){
                exportedByList.add(arrayListOf("Truck Driver", "Not Specified"))
            }
            else {
                exportedByList.add(arrayListOf("Truck Driver", it.driverName))
            }

            if (it.rego.isEmpty()){
                exportedByList.add(arrayListOf("Truck Rego", "Not Specified"))
            }
            else {
                exportedByList.add(arrayListOf("Truck Rego", it.rego))
            }

            if (it.externalDocketNo.isEmpty()){
                exportedByList.add(arrayListOf("Ext. Docket No.", "Not Specified"))
            }
            else {
                exportedByList.add(arrayListOf("Ext. Docket No.", it.externalDocketNo))
            }

            rows = exportedByList.size
            val transportColumns = 2
            val transportCellHeight = 20f
            val transportWidths = arrayListOf(100f, 430f)
            val transportWidthScale = 1f
            val transportStyles = arrayListOf(Typeface.BOLD, Typeface.NORMAL)
            val transportAligns = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
            val transportColours = arrayListOf(Color.BLACK, Color.BLACK)

            pdfHelper.drawTable(
                "Transport Details",
                rows,
                transportColumns,
                transportCellHeight,
                transportWidths,
                transportWidthScale,
                transportStyles,
                transportAligns,
                transportColours,
                false,
                exportedByList)

            // Line spacing
            pdfHelper.addLineSpacing(20)

            // Notes
            pdfHelper.setFontSize(14)
            if (it.notes.isEmpty()){
                pdfHelper.addStandardTextWithHeader("Notes", "None", 20)
            }
            else {
                pdfHelper.addStandardTextWithHeader("Notes", it.notes, 20)
            }

            pdfHelper.setFontSize(20)

            // Create a temporary file to store the PDF
            val tempFile = File(requireActivity().cacheDir, "Transfer_Grain_Ticket.pdf")

            // Finish the page
            pdfHelper.finishPage()

            // Write the PDF content to the temporary file
            pdfHelper.writeToFile(tempFile)

            // Open the PDF file using an Intent
            val pdfUri = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", tempFile)
            // The PDF goes to a fixed file name in the cache directory, so each export overwrites
            // the previous one. getUriForFile needs a FileProvider declared with the authority of
            // the package name plus .fileprovider, and the read grant lets the viewer open the
            // file through that URI.
            val openPdfIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(pdfUri, "application/pdf")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NO_HISTORY keeps the viewer out of the activity history once the user leaves it.
                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            }

            startActivity(openPdfIntent)
        }
    }

    companion object {
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"

        /**
         * Stores the ticket and the read-only flag under the two keys onCreate reads back.
         */
        fun newInstance(ticket: Ticket, readOnly: Boolean): TransferGrainDetailFragment {
            val fragment = TransferGrainDetailFragment()
            val args = Bundle()
            args.putParcelable(ARG_ITEM_ID, ticket)
            args.putBoolean(ARG_READ_ONLY, readOnly)
            fragment.arguments = args
            return fragment
        }
    }

}
