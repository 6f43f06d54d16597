/*
 * Shows one outgoing grain ticket for creating, editing or read-only viewing, either as an
 * AlertDialog with OK and Cancel buttons or embedded as a plain fragment. newInstance passes the
 * ticket and a read-only flag. onCreateView wires the views, and onStart registers database
 * listeners for the outgoing tickets, contracts, farms (each with its paddocks and silos), users
 * and the ticket's own node. checkInitialLoadComplete waits until all of those have loaded, links
 * contracts to the outgoing tickets and rebinds the screen through setupTicketDetails, which also
 * runs after most picker results and ticket changes. Each edit is written field by field with
 * ticket.update, and the ticket is committed either by OK, which gives it a new key in
 * doneClicked, or on every onStop when embedded, while createPdf exports the same data to a PDF
 * opened in an external viewer.
 */
package com.milenia.farmsimple.inventory.grain

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.farms.SelectCultivarDialogFragment
import com.milenia.farmsimple.assets.farms.TicketCultivarVarietiesFragment
import com.milenia.farmsimple.databinding.FragmentGrainOutgoingBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.ChangeLogsDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.general.DateFragment
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.assets.CultivarTrait
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.models.assets.ViewPermissionsMap
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.models.inventory.PriceAdjustmentUnits
import com.milenia.farmsimple.models.inventory.SiloAmountsType
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketCultivarVariety
import com.milenia.farmsimple.models.inventory.TicketFarm
import com.milenia.farmsimple.models.inventory.TicketSilo
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.models.settings.CropYear
import com.milenia.farmsimple.models.settings.GrowerRegistration
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.io.File
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import kotlin.jvm.internal.Ref

/**
 * Dialog screen for one outgoing grain ticket. It binds the ticket's fields to views and writes
 * each user edit back through ticket.update().
 *
 * Dialog showing and editing one outgoing grain ticket. Each field opens its own picker, and
 * picker callbacks write straight to the ticket through update().
 */
@Suppress("SameParameterValue", "UNUSED_ANONYMOUS_PARAMETER", "unused")
class OutgoingGrainDetailFragment : BaseDialogFragment() {

    // Fragment
    private var _binding: FragmentGrainOutgoingBinding? = null
    /**
     * Valid only between inflation, in onCreateDialog or onCreateView, and onDismiss or
     * onDestroyView, which both null _binding. Reading binding outside that window throws, so
     * callbacks that can arrive late must check view or _binding first.
     */
    private val binding get() = _binding!!
    /**
     * Kept so the OK handler and the missing-contract confirmation can dismiss the dialog
     * themselves after a successful save.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Set only in onCreateDialog. It selects how the ticket is saved: as a dialog, OK saves it
     * through doneClicked; embedded, onStop commits it. It also decides whether onStart stretches
     * the dialog window.
     */
    private var isDialog: Boolean = false

    // Members
    lateinit var ticket : Ticket
    /**
     * Read from ARG_READ_ONLY in onCreate. Together with the user's grain inventory access it
     * decides whether any field is editable, and it also retitles the activity and skips attaching
     * swipe-to-remove.
     */
    private var readOnly = false
    /**
     * Computed in onCreateView from the user's grain contracts feature and the grain contracts
     * view permission. It gates the settlement section's visibility, its click handlers and its
     * whole block in setupTicketDetails.
     */
    private var settlementEnabled = false
    /**
     * Starts true when the ticket already has a tare weight, so a ticket with weights opens with
     * the weight rows showing. After that only the switch's click handler changes it.
     */
    private var weighbridgeEnabled = false
    /**
     * Index into ticket.ticketSilos of the silo row last tapped. EditSiloDoneListener writes its
     * result at this index, so it must be set before the edit dialog returns. It is -1 when the
     * tapped id is not on the ticket.
     */
    internal var selectedSiloIndex = -1
    /**
     * Filled by the contract observer with one entry per contract id. It is used for the contract
     * label, the contract pickers, the payment calculation and the PDF.
     */
    var contracts = ArrayList<Contract>()
    /**
     * Filled by the farm observer with one entry per farm id. Silo and farm names on screen and in
     * the PDF are looked up here, so they read as unknown until farms have loaded.
     */
    var farms = ArrayList<Farm>()
    /**
     * Each farm's paddock and silo load listeners. They are added once per farm and farms is kept
     * across restarts, so they are removed when the fragment is destroyed, not when it stops.
     */
    private val farmLoadListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
    /**
     * Holds only tickets of type Outgoing, one per id. checkInitialLoadComplete hands the list to
     * every contract.
     */
    var outgoingTickets = ArrayList<Ticket>()
    /**
     * Filled by the user observer with one entry per user id. It is cleared each time the observer
     * is set up.
     */
    var users = ArrayList<FsUser>()

    // Recycler View / Adapters
    private var farmsRecyclerView: RecyclerView? = null
    private var traitsRecyclerView: RecyclerView? = null
    /**
     * One adapter shows either farm rows (direct from paddock) or silo rows (multiple silos),
     * depending on what setupTicketDetails loads into it. Its listener opens the matching editor
     * for the tapped row.
     */
    private var farmsAdapter =
        TicketFarmRecyclerViewAdapter(object : OnFarmListInteractionListener {

            // Opens paddock selection for the tapped farm's id. The done listener only redraws the
            // farm rows with the list it gets back.
            override fun onListInteractionListener(farm: TicketFarm) {
                // Show paddock allocation dialog
                SelectTicketPaddocksFragment.newInstance(
                    SelectPaddockDoneListener(this@OutgoingGrainDetailFragment),
                    ticket,
                    farm.id
                ).show(
                    this@OutgoingGrainDetailFragment.requireActivity().supportFragmentManager,
                    "dialog"
                )
            }

            override fun onListInteractionListener(ticketSilo: TicketSilo) {
                // Every other silo on the ticket is excluded so the editor cannot choose a silo
                // already listed, while the tapped silo stays selectable. Example: with silos A, B
                // and C, tapping B excludes A and C.
                val excludeSiloIds = ArrayList<String>()
                ticket.ticketSilos.forEach {
                    if (it.id != ticketSilo.id) {
                        excludeSiloIds.add(it.id)
                    }
                }
                // Recorded before the editor opens, because EditSiloDoneListener replaces the
                // entry at this index when the editor finishes.
                selectedSiloIndex = ticket.ticketSilos.indexOfFirst { it.id == ticketSilo.id }
                EditTicketSiloDetailsFragment.newInstance(
                    EditSiloDoneListener(this@OutgoingGrainDetailFragment),
                    ticket.cultivarId,
                    ticketSilo.id,
                    ticketSilo.amount,
                    ticket.siloAmountsType,
                    TicketType.Transfer.ordinal,
                    excludeSiloIds,
                    farms
                ).show(
                    this@OutgoingGrainDetailFragment.requireActivity().supportFragmentManager,
                    "dialog"
                )
            }
        })
    /**
     * Lists the cultivar's visible traits for entry. processTraitValues reads the values back from
     * it before the ticket is committed.
     */
    private var traitsAdapter = EditTraitsRecyclerViewAdapter()

    private var shortAnimationDuration = 0

    /**
     * The edit text that currently has focus, or null. setupTicketDetails leaves the two currency
     * fields alone while one of them is focused, and several click handlers clear focus first so
     * that the field's focus listener saves the pending value.
     */
    private var focusedEditText: EditText? = null

    // Initial load flags
    var initialLoad: Boolean = true
    /**
     * Each flag stays true until the value listener for its path first reports.
     * checkInitialLoadComplete proceeds only when all five are false, and it clears initialLoad
     * itself.
     */
    var contractsInitialLoad: Boolean = true
    var farmsInitialLoad: Boolean = true
    var outgoingInitialLoad: Boolean = true
    var ticketInitialLoad: Boolean = true
    var usersInitialLoad: Boolean = true

    /**
     * Reads the ticket and the read-only flag from the arguments that newInstance sets.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // API 33 and later use the typed getParcelable. Older versions only have the
                // deprecated untyped form, which needs the suppression.
                val retrievedTicket = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_ITEM_ID, Ticket::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable<Ticket>(ARG_ITEM_ID)
                }
                // A missing ticket leaves the lateinit field unset, and onCreateView then fails on it,
                // so newInstance must always be given a ticket.
                retrievedTicket?.let {
                    ticket = retrievedTicket
                }
            }
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
        }

    }

    /**
     * Builds the dialog form of the screen. The binding inflated here is reused by onCreateView,
     * which only inflates when _binding is still null, so both forms share one view tree.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentGrainOutgoingBinding.inflate(layoutInflater)
        val builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)

        builder.setTitle("Add Outgoing Ticket")

        builder.setNegativeButton("CANCEL") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        // A null listener here, with the real click handler set in onShowListener, keeps the
        // dialog open when validation fails. A listener passed to the builder would let the dialog
        // dismiss itself after every click.
        builder.setPositiveButton("OK", null)

        alertDialog = builder.create()

        alertDialog!!.setOnShowListener {
            val positiveButton = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                // The amount is read from the field rather than from ticket.amount, because typing
                // alone does not write the amount until Done or a focus change. Checks run in
                // order: amount, cultivar, then contract. A bare "." would fail to parse, so it
                // counts as missing. A direct-from-paddock ticket must have a contract, while any
                // other subtype without one is allowed after confirmation.
                val amount = binding.amountEditText.text

                // Check amount / cultivar / contract selected
                if (amount.isEmpty() || amount.toString() == ".") {
                    GeneralHelper.displayErrorAlert(context, "An amount was not specified")
                } else if (ticket.cultivarId.isEmpty()) {
                    GeneralHelper.displayErrorAlert(context, "A cultivar must be specified")
                } else if (ticket.contractId.isEmpty() && (ticket.subType == TicketSubType.OutgoingFromPaddock)) {
                    GeneralHelper.displayErrorAlert(
                        context,
                        "An outgoing ticket set to direct from paddock must be assigned to a contract"
                    )
                } else if (ticket.contractId.isEmpty()) {
                    // Warn
                    val confirmBuilder = AlertDialog.Builder(this.context)
                    confirmBuilder.setTitle("Missing contract")
                    confirmBuilder.setMessage("Are you sure you wish to create an outgoing ticket with no contract?")
                    confirmBuilder.setNegativeButton("Cancel") { confirmDialog: DialogInterface, _: Int ->
                        confirmDialog.dismiss()
                    }
                    // The amount is written before doneClicked so that the commit includes it.
                    // Both the confirmation and the main dialog are closed afterwards.
                    confirmBuilder.setPositiveButton("Create") { confirmDialog: DialogInterface, _: Int ->
                        ticket.amount = amount.toString().toDouble()
                        this.doneClicked()
                        confirmDialog.dismiss()
                        this.alertDialog!!.dismiss()
                    }
                    confirmBuilder.create().show()
                } else {
                    // This is the same save path as the confirmed case: write the amount, then
                    // doneClicked pushes a key and commits, then the dialog closes.
                    ticket.amount = amount.toString().toDouble()
                    this.doneClicked()
                    this.alertDialog!!.dismiss()
                }
            }
        }


        isDialog = true

        return alertDialog!!
    }

    /**
     * The binding is nulled here as well as in onDestroyView, so nothing may touch binding after
     * the dialog has been dismissed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Free up the memory
        _binding = null
    }

    /**
     * Wires the views once: flags, recycler views, click handlers and text listeners, then a first
     * bind through setupTicketDetails. Later binds come from checkInitialLoadComplete, the ticket
     * observer and picker callbacks.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Setup data binding
        if (_binding == null) {
            // In dialog mode onCreateDialog has already inflated the binding, so inflation here
            // only happens when the fragment is shown embedded.
            _binding = FragmentGrainOutgoingBinding.inflate(inflater, container, false)
        }

        // Setup flags
        settlementEnabled =
            GeneralHelper.user.grainContractsEnabled() && GeneralHelper.user.hasViewPermission(
                ViewPermissionsMap.GrainContracts
            )

        // Setup Recycler View
        farmsRecyclerView = binding.grainOutgoingFarmList
        farmsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        farmsRecyclerView!!.adapter = farmsAdapter
        // Both adapters live as long as the fragment, so they are cleared here. Otherwise a
        // recreated view would show rows kept from a previous view.
        farmsAdapter.clearTicketFarms()
        farmsAdapter.clearFarms()

        traitsRecyclerView = binding.activityTraitsList
        traitsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        traitsRecyclerView!!.adapter = traitsAdapter
        traitsAdapter.clearAvailableTraits()

        // Setup flags
        weighbridgeEnabled = ticket.tareWeight > 0

        // Setup fields
        setupTicketDetails(binding.root)

        // Add Click event to grower reg label and number
        binding.growerRegistrationNameTextView.setOnClickListener { growerRegClicked() }
        binding.growerRegistrationNumberTextView.setOnClickListener { growerRegClicked() }

        // Add onClick events
        binding.textViewDate.setOnClickListener { dateClicked() }
        binding.textViewOperators.setOnClickListener { operatorsClicked() }
        binding.textViewCultivarVarieties.setOnClickListener { cultivarVarietiesClicked() }
        binding.textViewContract.setOnClickListener { contractClicked() }
        binding.cropYearDisplayTextView.setOnClickListener { cropYearClicked() }
        binding.siloAmountsTypeTextView.setOnClickListener { siloAmountsTypeClicked() }
        binding.textViewAmountDetails.setOnClickListener { amountDetailsClicked() }

        // Setup edit text fields
        setupEditTextListeners(binding.companyEditText, "transportCo", ticket.transportCo)
        // Each string field saves on IME Done, compared with the value passed here, and on focus
        // loss, compared with the ticket's current field. The value passed here is captured once
        // and is not refreshed by later binds.
        setupEditTextListeners(binding.truckDriverEditText, "driverName", ticket.driverName)
        setupEditTextListeners(binding.truckRegoEditText, "rego", ticket.rego)
        setupEditTextListeners(binding.externalDocketNoEditText, "externalDocketNo", ticket.externalDocketNo)


        setupEditTextListeners(binding.editTextNotes, "notes", ticket.notes)
        // The settlement number listener depends only on the grain contracts feature. The
        // settlement section's visibility also needs the view permission.
        if (GeneralHelper.user.grainContractsEnabled()) {
            setupEditTextListeners(binding.settlementNoEditText, "settlementNo", ticket.settlementNo)
        }

        // Remove initial focus
        binding.companyEditText.clearFocus()


        // Display silo details
        binding.textViewSilo.setOnClickListener { siloClicked() }

        if (settlementEnabled) {
            binding.settlementLayout.visibility = View.VISIBLE

            binding.textViewPaymentDate.setOnClickListener { paymentDateClicked() }

            binding.textViewPaymentAdjUnits.setOnClickListener { priceAdjUnitsClicked() }

            binding.textViewPaymentCalculate.setOnClickListener { calculatePaymentClicked() }
        } else {
            binding.settlementLayout.visibility = View.GONE
        }

        // The change log link appears only when the ticket already has entries. The count is read
        // once here and setupTicketDetails does not touch this view, so entries that arrive later
        // only show after the view is rebuilt.
        if (ticket.changeLogs.count() > 0) {
            binding.changeLogsTextView.visibility = View.VISIBLE
            binding.changeLogsTextView.setOnClickListener { changeLogsClicked() }
        } else {
            binding.changeLogsTextView.visibility = View.GONE
        }

        // Retrieve and cache the system's default "short" animation time.
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Read-only mode retitles the activity. Swipe-to-remove is attached only when editing is
        // possible and the user has grain inventory enabled.
        if (readOnly) {
            requireActivity().setTitle("Outgoing Ticket History")
        } else {
            if (GeneralHelper.user.grainInventoryEnabled()) {
                initPaddockSwipe()
            }
        }

        // The cultivar label gets a click handler only when no cultivar is set. setupTicketDetails
        // disables the label once a cultivar or product is known, so the cultivar cannot be
        // changed from here afterwards.
        if (ticket.cultivarId.isEmpty()) {
            binding.textViewCultivar.setOnClickListener { cultivarClicked() }

            // Cultivar not set, display the select cultivar screen
            val handler = Handler()
            // The picker is posted 300 ms later, after this method has returned the view, rather
            // than shown while the view is being created.
            handler.postDelayed({
                cultivarClicked()
            }, 300)
        }

        return binding.root

    }

    // region Lifecycle
    override fun onDestroyView() {
        // The binding is dropped with the view. Database listeners registered in onStart may still
        // call into this fragment, which is why their handlers check view before rebinding.
        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The farms list survives a stop, so the per-farm value listeners added when each farm
        // first arrived are removed only when the fragment itself is destroyed.
        for ((ref, listener) in farmLoadListeners) ref.removeEventListener(listener)
    }

    /**
     * Registers every observer each time the fragment starts: the four collection observers first,
     * then, for a saved ticket, child and value listeners on its own node. In dialog mode the
     * window is first stretched to full width.
     */
    override fun onStart() {
        super.onStart()

        if (this.isDialog) {
           dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        this.setupTicketObservers()
        this.setupContractObservers()
        this.setupFarmObservers()
        this.setupUserObservers()

        // A new ticket shown as a dialog has no id until OK saves it, and an empty id would observe
        // the whole tickets collection, so there is no ticket of its own to observe yet.
        if (ticket.id.isEmpty()) {
            this.ticketInitialLoad = false
            this.checkInitialLoadComplete()
            return
        }

        val db = this.db
        val ticketReference = db.child("subscribers/${GeneralHelper.subscription.id}/tickets/${ticket.id}")
        // Each child of the ticket node is one field of the ticket. These callbacks apply
        // single-field changes through updateFromSnapshot and then rebind the screen when a view
        // exists.
        val ticketListener = object: ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Added-child events for fields already present arrive before the first value
                // event, and that event clears ticketInitialLoad, so those events are skipped
                // here. Additions after that are new fields.
                if (!ticketInitialLoad) {
                    ticket.updateFromSnapshot(dataSnapshot)
                    if (this@OutgoingGrainDetailFragment.view != null) {
                        setupTicketDetails(this@OutgoingGrainDetailFragment.view!!)
                    }
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                ticket.updateFromSnapshot(dataSnapshot)
                if (this@OutgoingGrainDetailFragment.view != null) {
                    setupTicketDetails(this@OutgoingGrainDetailFragment.view!!)
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                if (!ticketInitialLoad) {
                    ticket.removeFromSnapshot(dataSnapshot)
                    if (this@OutgoingGrainDetailFragment.view != null) {
                        setupTicketDetails(this@OutgoingGrainDetailFragment.view!!)
                    }
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) { }

            override fun onCancelled(databaseError: DatabaseError) { }
        }

        ticketReference.addChildEventListener(ticketListener)
        this.appendChildFirebaseObserver(ticketReference, ticketListener)

        // Fires once with the node's current contents and again on every change to the ticket.
        // Each run calls checkInitialLoadComplete, which re-matches contracts and rebinds the
        // screen once everything has loaded.
        this.appendValueFirebaseObserver(ticketReference, ticketReference.addValueEventListener(object: ValueEventListener {

            override fun onCancelled(error: DatabaseError) { }
            override fun onDataChange(snapshot: DataSnapshot) {
                this@OutgoingGrainDetailFragment.ticketInitialLoad = false
                this@OutgoingGrainDetailFragment.checkInitialLoadComplete()
            }
        }))
    }

    /**
     * Embedded use saves on every stop. Trait values are read from the adapter first so the commit
     * carries them. Dialog use skips this because OK saves the ticket.
     */
    override fun onStop() {

        if (!isDialog && this.ticket != null) {
            this.processTraitValues()
            this.ticket.commit()
        }

        super.onStop()
    }
    // endregion

    // region Observers
    private fun setupFarmObservers() {
        // Farms observer. Each new farm gets its own paddock and silo child listeners plus value
        // listeners that track when that farm's paddocks and silos have loaded.
        val db = this.db
        val farmReference = db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        val farmListener: ChildEventListener = object: ChildEventListener {

            override fun onCancelled(error: DatabaseError) { }

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val farm = Farm(snapshot.key!!, snapshot)

                /** make sure this is not an existing value */
                for (t in this@OutgoingGrainDetailFragment.farms) {
                    // onStart registers this listener again after each restart, so every farm is
                    // delivered again. Returning on a known id keeps farms unique and avoids
                    // attaching a second set of paddock and silo listeners.
                    if (t.id != farm.id) continue
                    return
                }

                this@OutgoingGrainDetailFragment.farms.add(farm)

                // Paddocks and silos are read from under the farm's own url, not from the
                // subscriber path used for the other collections.
                val paddockReference = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")
                val paddockListener = PaddockChildEventListener(farm)
                paddockReference.orderByChild("name").addChildEventListener(paddockListener)
                this@OutgoingGrainDetailFragment.appendChildFirebaseObserver(paddockReference, paddockListener)

                // The value listeners are stored in farmLoadListeners for removal in onDestroy.
                // The child listeners go through appendChildFirebaseObserver like the other
                // observers.
                this@OutgoingGrainDetailFragment.farmLoadListeners.add(paddockReference to paddockReference.addValueEventListener(PaddocksInitialLoadListener(farm, this@OutgoingGrainDetailFragment)))

                val siloReference = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("silos")
                val siloListener = FarmSiloChildListener(farm)
                siloReference.orderByChild("name").addChildEventListener(siloListener)
                this@OutgoingGrainDetailFragment.appendChildFirebaseObserver(siloReference, siloListener)

                this@OutgoingGrainDetailFragment.farmLoadListeners.add(siloReference to siloReference.addValueEventListener(SilosInitialLoadListener(farm, this@OutgoingGrainDetailFragment)))
            }

            // Farm edits, removals and moves are ignored, so the list only grows while the
            // fragment lives.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) { }
            override fun onChildRemoved(snapshot: DataSnapshot) { }
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) { }

        }

        farmReference.orderByChild("name").addChildEventListener(farmListener)
        this.appendChildFirebaseObserver(farmReference, farmListener)

        // The value event marks the farms list itself as loaded. Each farm's paddock and silo
        // loads are tracked separately on that Farm.
        this.appendValueFirebaseObserver(farmReference, farmReference.addValueEventListener(object: ValueEventListener {
            override fun onCancelled(error: DatabaseError) { }
            override fun onDataChange(snapshot: DataSnapshot) {
                this@OutgoingGrainDetailFragment.farmsInitialLoad = false
                this@OutgoingGrainDetailFragment.checkInitialLoadComplete()
            }
        }))
    }

    /**
     * Users observer. The list is cleared before registering, unlike contracts and farms, so it is
     * rebuilt from the fresh delivery on each start.
     */
    private fun setupUserObservers() {

        this.users.clear()
        val db = this.db
        val userReference = db.child("subscribers/${GeneralHelper.subscription.id}/users")
        val userListener = object: ChildEventListener {

            override fun onCancelled(databaseError: DatabaseError) { }

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val user = FsUser(snapshot.key!!, snapshot)

                // Same id check as the other observers, so one user appears only once even if it
                // is delivered twice.
                for (t in this@OutgoingGrainDetailFragment.users) {
                    if (t.id != user.id) continue
                    return
                }

                this@OutgoingGrainDetailFragment.users.add(user)
            }

            override fun onChildChanged(p0: DataSnapshot, p1: String?) {}
            override fun onChildRemoved(p0: DataSnapshot) {}
            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}
        }

        userReference.addChildEventListener(userListener)
        this.appendChildFirebaseObserver(userReference, userListener)

        this.appendValueFirebaseObserver(userReference, userReference.addValueEventListener(object: ValueEventListener {

            override fun onCancelled(databaseError: DatabaseError) { }
            override fun onDataChange(snapshot: DataSnapshot) {
                this@OutgoingGrainDetailFragment.usersInitialLoad = false
                this@OutgoingGrainDetailFragment.checkInitialLoadComplete()
            }
        }))
    }

    /**
     * Contracts observer. It adds each contract once by id and ignores changes, removals and
     * moves.
     */
    private fun setupContractObservers() {
        val db = this.db
        val contractReference = db.child("subscribers/${GeneralHelper.subscription.id}/contracts")

        val contractListener: ChildEventListener = object: ChildEventListener {

            override fun onCancelled(databaseError: DatabaseError) { }

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val contract = Contract(snapshot.key!!, snapshot)

                for (t in this@OutgoingGrainDetailFragment.contracts) {
                    if (t.id != contract.id) continue
                    return
                }

                this@OutgoingGrainDetailFragment.contracts.add(contract)
            }

            override fun onChildChanged(p0: DataSnapshot, p1: String?) {}
            override fun onChildRemoved(p0: DataSnapshot) {}
            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}
        }

        contractReference.addChildEventListener(contractListener)
        this.appendChildFirebaseObserver(contractReference, contractListener)

        this.appendValueFirebaseObserver(contractReference, contractReference.addValueEventListener(object: ValueEventListener {

            override fun onCancelled(databaseError: DatabaseError) { }
            override fun onDataChange(snapshot: DataSnapshot) {
                this@OutgoingGrainDetailFragment.contractsInitialLoad = false
                this@OutgoingGrainDetailFragment.checkInitialLoadComplete()
            }
        }))
    }

    /**
     * Observes the whole tickets collection but keeps only Outgoing tickets, which
     * checkInitialLoadComplete hands to every contract.
     */
    private fun setupTicketObservers() {
        val db = this.db
        val ticketReference = db.child("subscribers/${GeneralHelper.subscription.id}/tickets")

        val ticketListener = object: ChildEventListener {

            override fun onCancelled(databaseError: DatabaseError) { }

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {

                val addedTicket = Ticket(snapshot.key!!, snapshot)

                // Tickets of any other type return without being stored.
                when (addedTicket.type) {
                    TicketType.Outgoing -> {

                        outgoingTickets.also { tickets ->
                            for (ticket in tickets) {
                                if (ticket.id != addedTicket.id) continue
                                return
                            }

                            tickets.add(addedTicket)
                        }
                    }
                    else -> return
                }
            }

            override fun onChildChanged(p0: DataSnapshot, p1: String?) {}
            override fun onChildRemoved(p0: DataSnapshot) {}
            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}
        }

        ticketReference.addChildEventListener(ticketListener)
        this.appendChildFirebaseObserver(ticketReference, ticketListener)

        this.appendValueFirebaseObserver(ticketReference, ticketReference.addValueEventListener(object: ValueEventListener {

            override fun onCancelled(databaseError: DatabaseError) { }
            // Runs on every change anywhere in the tickets collection, and each run calls
            // checkInitialLoadComplete again.
            override fun onDataChange(snapshot: DataSnapshot) {
                this@OutgoingGrainDetailFragment.outgoingInitialLoad = false
                this@OutgoingGrainDetailFragment.checkInitialLoadComplete()
            }
        }))
    }

    /**
     * Runs contract matching and the full rebind only once every data source has loaded. It
     * returns early while any of the five loads, or any farm's paddock or silo load, is still
     * pending, so only a call made after the last pending load does the work.
     */
    internal fun checkInitialLoadComplete() {
        if (!this.contractsInitialLoad && !this.farmsInitialLoad && !this.outgoingInitialLoad && !this.ticketInitialLoad && !this.usersInitialLoad) {
            for (f in farms) {
                // A farm passes only when both its paddocks and its silos have loaded, and any
                // farm still loading ends the call. Example: farm A has finished and farm B's
                // silos are pending, so the call returns; a call after B's silos load goes
                // through.
                if (!f.paddocksInitialLoad && !f.silosInitialLoad) continue
                else return
            }

            // Contracts are matched against outgoing tickets only after both lists are fully
            // loaded, so no ticket is missed. Each contract's tickets are cleared first, so a
            // later call does not count a ticket twice.
            for (c in contracts) {
                c.removeAllTickets()
                c.processExistingTickets(this.outgoingTickets)
            }

            // The rebind is skipped when there is no view, for example after onDestroyView.
            // Contract matching still runs.
            this.initialLoad = false
            if (this.view != null) this.setupTicketDetails(requireView())
        }
    }
    // endregion

    // Binds the ticket's details to the views of the screen: labels, colours,
    // enabled states, weighbridge, amounts, farms or silos, and payment settlement.
    private fun setupTicketDetails(view: View) {
        ticket.let { ticket ->

        val editable = GeneralHelper.user.grainInventoryEnabled() && !readOnly

        // editable is the base permission for every field. A received payment then locks most
        // fields grey as well, while operators, varieties, crop year, transport company, driver,
        // rego and notes ignore it. Placeholders read "select" or "not set" when the field can be
        // edited and "none" otherwise.
        val growerNameTextView: TextView = view.findViewById(R.id.grower_registration_name_text_view)
        val growerNumberTextView: TextView = view.findViewById(R.id.grower_registration_number_text_view)
        // A set registration shows its name and number. Otherwise the number row is hidden and the
        // name row shows a placeholder, which is "not set" only while a registration can still be
        // chosen.
        if (ticket.growerRegoId.isNotEmpty()) {
            growerNameTextView.text = ticket.growerRegoName
            growerNumberTextView.text = ticket.growerRegoNumber

            growerNumberTextView.visibility = View.VISIBLE
        } else {
            if (editable) {
                if (ticket.paymentReceived) {
                    growerNameTextView.text = getString(R.string.none)
                } else {
                    growerNameTextView.text = getString(R.string.not_set)
                }
            } else {
                growerNameTextView.text = getString(R.string.none)
            }

            growerNumberTextView.visibility = View.GONE
        }
        if (editable && !ticket.paymentReceived) {
            growerNameTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            growerNameTextView.isEnabled = true

            growerNumberTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            growerNumberTextView.isEnabled = true
        } else {
            growerNameTextView.setTextColor(Color.DKGRAY)
            growerNameTextView.isEnabled = false

            growerNumberTextView.setTextColor(Color.DKGRAY)
            growerNumberTextView.isEnabled = false
        }

        var enabled: Boolean
        val siloTextView: TextView = view.findViewById(R.id.textViewSilo)
        // The silo label depends on the subtype. Direct from paddock and multiple silos get fixed
        // text. Otherwise it shows the single silo's name, looked up across all loaded farms, or
        // "unknown" when the silo is not found yet.
        when (ticket.subType) {
            TicketSubType.OutgoingFromPaddock -> {
                siloTextView.text = "Direct From Paddock"

                enabled = true
            }
            TicketSubType.MultipleSilos -> {
                siloTextView.text = "Multiple Silos"
                // Multiple silos stay selectable only while none of the ticket's silos is
                // archived.
                enabled = ticket.archivedSilos.isEmpty()
            }
            else -> {
                if (ticket.siloId.isEmpty()) {
                    if (editable) {
                        if (ticket.paymentReceived) {
                            siloTextView.text = getString(R.string.none)
                        } else {
                            siloTextView.text = getString(R.string.select)
                        }
                    } else {
                        siloTextView.text = getString(R.string.none)
                    }
                } else {
                    val silo: Silo? = GeneralHelper.getSiloIdSilo(ticket.siloId, farms)
                    if (silo != null) {
                        siloTextView.text = silo.name
                    } else {
                        siloTextView.text = getString(R.string.unknown)
                    }
                }

                enabled = true
            }
        }
        if (editable && enabled) {
            if (ticket.paymentReceived) {
                siloTextView.setTextColor(Color.DKGRAY)
                siloTextView.isEnabled = false
            } else {
                siloTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                siloTextView.isEnabled = true
            }
        } else {
            siloTextView.setTextColor(Color.DKGRAY)
            siloTextView.isEnabled = false
        }

        val ticketIdLinearLayout: LinearLayout = view.findViewById(R.id.grain_outgoing_ticket_id_view)
        // A ticket whose number is still 0 hides the id row; a numbered ticket shows its
        // identifier, always greyed.
        if (ticket.number > 0) {
            ticketIdLinearLayout.visibility = View.VISIBLE

            val ticketIdTextView: TextView = view.findViewById(R.id.textViewTicketId)
            ticketIdTextView.text = ticket.buildIdentifier()
            ticketIdTextView.setTextColor(Color.DKGRAY)
            ticketIdTextView.isEnabled = false
        } else {
            ticketIdLinearLayout.visibility = View.GONE
        }

        val dateTextView: TextView = view.findViewById(R.id.textViewDate)
        dateTextView.text = ticket.dateString()
        if (editable) {
            if (ticket.paymentReceived) {
                dateTextView.setTextColor(Color.DKGRAY)
                dateTextView.isEnabled = false
            } else {
                dateTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                dateTextView.isEnabled = true
            }
        } else {
            dateTextView.setTextColor(Color.DKGRAY)
            dateTextView.isEnabled = false
        }

        val operatorsTextView: TextView = view.findViewById(R.id.textViewOperators)
        if (editable) {
            if (ticket.operators.size == 0) {
                operatorsTextView.text = getString(R.string.select)
            } else {
                operatorsTextView.text = ticket.getOperatorNames()
            }
            operatorsTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            operatorsTextView.isEnabled = true
        } else {
            if (ticket.operators.size == 0) {
                operatorsTextView.text = getString(R.string.none)
            } else {
                operatorsTextView.text = ticket.getOperatorNames()
            }
            operatorsTextView.setTextColor(Color.DKGRAY)
            operatorsTextView.isEnabled = false
        }

        val contractTextView: TextView = view.findViewById(R.id.textViewContract)
        // The contract label joins whichever of contract number and buyer are set with ": ", for
        // example "C12: Buyer". A linked contract not yet in contracts shows "unknown".
        if (ticket.contractId.isEmpty()) {
            if (editable) {
                contractTextView.text = getString(R.string.select)
            } else {
                contractTextView.text = getString(R.string.none)
            }
        } else {
            val ticketContract: Contract? = ticket.getContract(contracts)
            if (ticketContract != null) {
                val details: ArrayList<String> = arrayListOf()
                if (ticketContract.contractNo.isNotEmpty()) {
                    details.add(ticketContract.contractNo)
                }
                if (ticketContract.buyer.isNotEmpty()) {
                    details.add(ticketContract.buyer)
                }

                if (details.isNotEmpty()) {
                    contractTextView.text = details.joinToString(": ")
                } else {
                    contractTextView.text = getString(R.string.details_not_specified)
                }
            } else {
                contractTextView.text = getString(R.string.unknown)
            }
        }
        if (editable) {
            if (ticket.paymentReceived) {
                contractTextView.setTextColor(Color.DKGRAY)
                contractTextView.isEnabled = false
            } else {
                contractTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                contractTextView.isEnabled = true
            }
        } else {
            contractTextView.setTextColor(Color.DKGRAY)
            contractTextView.isEnabled = false
        }

        // Once the ticket has a known cultivar, or a free-text product, the label is locked. Only
        // an unset cultivar shows "select" and can be tapped.
        val cultivarTextView: TextView = view.findViewById(R.id.textViewCultivar)
        val cultivar: Cultivar? = GeneralHelper.getCultivar(ticket.cultivarId, GeneralHelper.cultivars)
        if (cultivar != null) {
            cultivarTextView.text = cultivar.name
            cultivarTextView.setTextColor(Color.DKGRAY)
            cultivarTextView.isEnabled = false
        } else {
            if (ticket.product.isNotEmpty()) {
                cultivarTextView.text = ticket.product
                cultivarTextView.setTextColor(Color.DKGRAY)
                cultivarTextView.isEnabled = false
            } else {
                cultivarTextView.text = getString(R.string.select)
                cultivarTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                cultivarTextView.isEnabled = true
            }
        }

        val varietiesTextView: TextView = view.findViewById(R.id.textViewCultivarVarieties)
        varietiesTextView.text = ticket.varietyNames()
        // Varieties stay selectable when the cultivar defines varieties, or when the ticket
        // already has varieties even though the cultivar defines none.
        if (editable) {
            if (cultivar != null && cultivar.varieties.isNotEmpty()) {
                varietiesTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                varietiesTextView.isEnabled = true
            } else {
                if (ticket.varieties.isEmpty()) {
                    varietiesTextView.setTextColor(Color.DKGRAY)
                    varietiesTextView.isEnabled = false
                } else {
                    varietiesTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    varietiesTextView.isEnabled = true
                }
            }
        } else {
            varietiesTextView.setTextColor(Color.DKGRAY)
            varietiesTextView.isEnabled = false
        }

        val cropYearTextView: TextView = view.findViewById(R.id.crop_year_display_text_view)
        if (ticket.cropYearDisplay.isNotEmpty()) {
            cropYearTextView.text = ticket.cropYearDisplay
        } else if (editable) {
            cropYearTextView.text = getString(R.string.not_set)
        } else {
            cropYearTextView.text = getString(R.string.none)
        }
        if (editable) {
            cropYearTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            cropYearTextView.isEnabled = true
        } else {
            cropYearTextView.setTextColor(Color.DKGRAY)
            cropYearTextView.isEnabled = false
        }

        // The silo amounts type row is shown only for multiple silos, where each silo's amount is
        // either actual or a percentage.
        if (ticket.subType == TicketSubType.MultipleSilos) {
            val siloAmountsTypeLinearLayout: LinearLayout = view.findViewById(R.id.silo_amounts_type_view)
            siloAmountsTypeLinearLayout.visibility = View.VISIBLE

            val siloAmountsTypeTextView: TextView = view.findViewById(R.id.silo_amounts_type_text_view)
            siloAmountsTypeTextView.text = ticket.siloAmountsType.string()
            if (editable) {
                if (ticket.paymentReceived) {
                    siloAmountsTypeTextView.setTextColor(Color.DKGRAY)
                    siloAmountsTypeTextView.isEnabled = false
                } else {
                    siloAmountsTypeTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    siloAmountsTypeTextView.isEnabled = true
                }
            } else {
                siloAmountsTypeTextView.setTextColor(Color.DKGRAY)
                siloAmountsTypeTextView.isEnabled = false
            }
        } else {
            val siloAmountsTypeLinearLayout: LinearLayout = view.findViewById(R.id.silo_amounts_type_view)
            siloAmountsTypeLinearLayout.visibility = View.GONE
        }

        // These fields are overwritten from the ticket on every rebind. Text that has been typed
        // but not yet saved by Done or a focus change is replaced by the stored value.
        val companyEditText: EditText = view.findViewById(R.id.company_edit_text)
            companyEditText.setText(ticket.transportCo)
        if (editable) {
            companyEditText.setTextColor(Color.BLACK)
            companyEditText.isEnabled = true
        } else {
            companyEditText.setTextColor(Color.DKGRAY)
            companyEditText.isEnabled = false
        }

        val driverNameEditText: EditText = view.findViewById(R.id.truck_driver_edit_text)
            driverNameEditText.setText(ticket.driverName)
        if (editable) {
            driverNameEditText.setTextColor(Color.BLACK)
            driverNameEditText.isEnabled = true
        } else {
            driverNameEditText.setTextColor(Color.DKGRAY)
            driverNameEditText.isEnabled = false
        }

        val regoEditText: EditText = view.findViewById(R.id.truck_rego_edit_text)
            regoEditText.setText(ticket.rego)
        if (editable) {
            regoEditText.setTextColor(Color.BLACK)
            regoEditText.isEnabled = true
        } else {
            regoEditText.setTextColor(Color.DKGRAY)
            regoEditText.isEnabled = false
        }

        val externalDocketNumberEditText: EditText = view.findViewById(R.id.external_docket_no_edit_text)
        externalDocketNumberEditText.setText(ticket.externalDocketNo)
        if (editable) {
            if (ticket.paymentReceived) {
                externalDocketNumberEditText.setTextColor(Color.DKGRAY)
                externalDocketNumberEditText.isEnabled = false
            } else {
                externalDocketNumberEditText.setTextColor(Color.BLACK)
                externalDocketNumberEditText.isEnabled = true
            }
        } else {
            externalDocketNumberEditText.setTextColor(Color.DKGRAY)
            externalDocketNumberEditText.isEnabled = false
        }

        val weighbridgeInfoImageView: ImageView = view.findViewById(R.id.weighbridge_info_image)
        weighbridgeInfoImageView.setOnClickListener {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage("Allows entry of tare and gross weights to auto-fill amount. Amount can be over-written.")
                    .setCancelable(true)
                    .setNegativeButton("OK") { dialog, _ -> dialog.cancel() }
            val alert = builder.create()
            alert.setTitle("Weighbridge")
            alert.show()
        }

        // The switch starts from weighbridgeEnabled, which its clicks keep, so a rebind keeps it.
        val weighbridgeSwitch: SwitchCompat = view.findViewById(R.id.weighbridge_switch)
        val weighbridgeLinearLayout: LinearLayout = view.findViewById(R.id.weighbridge_linear_layout)
        if (weighbridgeEnabled) {
            weighbridgeSwitch.isChecked = true

            weighbridgeLinearLayout.visibility = View.VISIBLE
        } else {
            weighbridgeSwitch.isChecked = false

            weighbridgeLinearLayout.visibility = View.GONE
        }
        if (editable) {
            if (ticket.paymentReceived) {
                weighbridgeSwitch.isEnabled = false
            } else {
                weighbridgeSwitch.isEnabled = true

                // Clicking the switch shows or hides the weight rows and records the choice in
                // weighbridgeEnabled. It does not write the ticket.
                weighbridgeSwitch.setOnClickListener {
                    if (weighbridgeSwitch.isChecked) {
                        weighbridgeEnabled = true
                        weighbridgeLinearLayout.visibility = View.VISIBLE
                    } else {
                        weighbridgeEnabled = false
                        weighbridgeLinearLayout.visibility = View.GONE
                    }
                }
            }
        } else {
            weighbridgeSwitch.isEnabled = false
        }

        val tareWeightEditText: EditText = view.findViewById(R.id.tare_weight_edit_text)
        tareWeightEditText.setText(GeneralHelper.doubleToString(ticket.tareWeight))
        if (editable) {
            if (ticket.paymentReceived) {
                tareWeightEditText.setTextColor(Color.DKGRAY)
                tareWeightEditText.isEnabled = false
            } else {
                tareWeightEditText.setTextColor(Color.BLACK)
                tareWeightEditText.isEnabled = true

                // This listener is created again on every rebind, with the current tare as its
                // comparison value. The same is true of the gross and amount listeners below.
                setupEditTextListeners(tareWeightEditText, ticket.tareWeight, object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        // Auto-fill the amount from the weights when it comes out positive
                        var updateView = true
                        var ticketValues: HashMap<String, Any> = hashMapOf("tareWeight" to value)
                        if (this@OutgoingGrainDetailFragment.ticket.grossWeight > 0) {
                            // Example: gross 42.5 and an entered tare of 12.5 give an amount of
                            // 30, which is written together with the tare before the screen is
                            // rebound. A tare of 45 against a gross of 42.5 gives -2.5, so only
                            // the tare is written and the amount stays as it was.
                            val newAmount: Double = this@OutgoingGrainDetailFragment.ticket.grossWeight - value
                            if (newAmount > 0) {
                                this@OutgoingGrainDetailFragment.ticket.amount = newAmount
                                ticketValues = hashMapOf("tareWeight" to value, "amount" to newAmount)
                            } else {
                                updateView = false
                            }
                        } else {
                            // With no gross weight yet, only the tare is saved and no rebind
                            // follows.
                            updateView = false
                        }
                        this@OutgoingGrainDetailFragment.ticket.update(ticketValues)

                        if (updateView) {
                            setupTicketDetails(view)
                        }
                    }
                })
            }
        } else {
            tareWeightEditText.setTextColor(Color.DKGRAY)
            tareWeightEditText.isEnabled = false
        }

        val grossWeightEditText: EditText = view.findViewById(R.id.gross_weight_edit_text)
        grossWeightEditText.setText(GeneralHelper.doubleToString(ticket.grossWeight))
        if (editable) {
            if (ticket.paymentReceived) {
                grossWeightEditText.setTextColor(Color.DKGRAY)
                grossWeightEditText.isEnabled = false
            } else {
                grossWeightEditText.setTextColor(Color.BLACK)
                grossWeightEditText.isEnabled = true

                setupEditTextListeners(grossWeightEditText, ticket.grossWeight, object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        // Auto-fill the amount from the weights when it comes out positive
                        var updateView = true
                        var ticketValues: HashMap<String, Any> = hashMapOf("grossWeight" to value)
                        if (this@OutgoingGrainDetailFragment.ticket.tareWeight > 0) {
                            // Example: tare 12.5 and an entered gross of 40 give an amount of
                            // 27.5. A gross at or below the tare leaves the amount unchanged and
                            // writes only the gross.
                            val newAmount: Double = value - this@OutgoingGrainDetailFragment.ticket.tareWeight
                            if (newAmount > 0) {
                                this@OutgoingGrainDetailFragment.ticket.amount = newAmount
                                ticketValues = hashMapOf("grossWeight" to value, "amount" to newAmount)
                            } else {
                                updateView = false
                            }
                        } else {
                            updateView = false
                        }
                        this@OutgoingGrainDetailFragment.ticket.update(ticketValues)

                        if (updateView) {
                            setupTicketDetails(view)
                        }
                    }
                })
            }
        } else {
            grossWeightEditText.setTextColor(Color.DKGRAY)
            grossWeightEditText.isEnabled = false
        }

        val amountTitleTextView: TextView = view.findViewById(R.id.amount_title_text_view)
        val amountEditText: EditText = view.findViewById(R.id.amount_edit_text)
        val amountDetailsTextView: TextView = view.findViewById(R.id.textViewAmountDetails)
        // A positive end point amount replaces the amount. It is shown read-only and drives the
        // farm and silo rows. Its details link stays enabled even without edit rights, and the
        // amounts dialog receives the edit flag on its own.
        if (ticket.endPointAmount > 0) {
            amountTitleTextView.text = getString(R.string.title_end_point_amount)

            amountEditText.setText(GeneralHelper.doubleToString(ticket.endPointAmount))
            amountEditText.setTextColor(Color.DKGRAY)
            amountEditText.isEnabled = false

            farmsAdapter.setTicketAmount(ticket.endPointAmount)

            amountDetailsTextView.isEnabled = true
            amountDetailsTextView.text = getString(R.string.details)
        } else {
            amountTitleTextView.text = getString(R.string.title_amount)

            amountEditText.setText(GeneralHelper.doubleToString(ticket.amount))

            farmsAdapter.setTicketAmount(ticket.amount)

            if (editable) {
                if (ticket.paymentReceived) {
                    amountEditText.setTextColor(Color.DKGRAY)
                    amountEditText.isEnabled = false

                    amountDetailsTextView.isEnabled = false
                    amountDetailsTextView.setTextColor(Color.DKGRAY)
                    amountDetailsTextView.text = ""
                } else {
                    // In this state the link reads "confirm" and opens the same amounts dialog as
                    // "details".
                    amountEditText.setTextColor(Color.BLACK)
                    amountEditText.isEnabled = true

                    setupEditTextListeners(amountEditText, ticket.amount, object : OnEditTextValueChange {
                        override fun onValueChangeListener(value: Double) {
                            // The farm rows take the new amount at once, unless an end point
                            // amount has been set since the listener was bound.
                            this@OutgoingGrainDetailFragment.ticket.update(hashMapOf("amount" to value))

                            if (this@OutgoingGrainDetailFragment.ticket.endPointAmount <= 0) {
                                farmsAdapter.setTicketAmount(value)
                                farmsAdapter.notifyDataSetChanged()
                            }
                        }
                    })

                    amountDetailsTextView.isEnabled = true
                    amountDetailsTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.button_blue))
                    amountDetailsTextView.text = getString(R.string.confirm)
                }
            } else {
                amountEditText.setTextColor(Color.DKGRAY)
                amountEditText.isEnabled = false

                amountDetailsTextView.isEnabled = false
                amountDetailsTextView.setTextColor(Color.DKGRAY)
                amountDetailsTextView.text = ""
            }
        }

        // Direct from paddock lists farms with their paddocks. Farm rows can be edited only when
        // the user may edit and the payment is not received.
        if (ticket.subType == TicketSubType.OutgoingFromPaddock) {
            if (ticket.ticketFarms.size > 0) {
                farmsAdapter.setTicketFarms(ticket.ticketFarms)
                farmsAdapter.setFarms(farms)
                farmsAdapter.setCanEdit(GeneralHelper.user.grainInventoryEnabled() && !readOnly && !ticket.paymentReceived)
                farmsAdapter.sort()
            }
            farmsAdapter.notifyDataSetChanged()

            val addFarmTextView: TextView = view.findViewById(R.id.addFarm)
            if (GeneralHelper.user.grainInventoryEnabled() && !readOnly) {
                if (!ticket.paymentReceived) {
                    addFarmTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    addFarmTextView.isEnabled = true
                    addFarmTextView.text = getString(R.string.add)
                    // Opens paddock selection without a farm id when at least one loaded farm is
                    // not yet on the ticket. Example: with farms A and B, and A already on the
                    // ticket, the selection opens; with both on it, the alert shows instead.
                    addFarmTextView.setOnClickListener {
                        // Open the paddock selection for the first farm not yet on the ticket
                        run f@ {
                            farms.forEach { farm ->
                                var include = true

                                this@OutgoingGrainDetailFragment.ticket.ticketFarms.forEach { ticketFarm ->
                                    if (ticketFarm.id == farm.id) {
                                        include = false

                                        return@forEach
                                    }
                                }

                                if (include) {
                                    SelectTicketPaddocksFragment.newInstance(TicketPaddocksDoneListener(this@OutgoingGrainDetailFragment), this@OutgoingGrainDetailFragment.ticket).show(requireActivity().supportFragmentManager, "dialog")

                                    return@f
                                }
                            }

                            GeneralHelper.displayAlert(context, "Add Farm / Paddocks", "All farms are currently specified")
                        }
                    }
                } else {
                    addFarmTextView.setTextColor(Color.DKGRAY)
                    addFarmTextView.text = ""
                    addFarmTextView.isEnabled = false
                }
            } else {
                addFarmTextView.setTextColor(Color.DKGRAY)
                addFarmTextView.text = ""
                addFarmTextView.isEnabled = false
            }

            binding.farmDetails.visibility = View.VISIBLE
            binding.farmDetailsTitle.text = getString(R.string.farms_paddocks)
        } else if (ticket.subType == TicketSubType.MultipleSilos) {
            // Multiple silos lists the ticket's silos together with the amounts type and the
            // ticket amount taken from getAmount().first.
            if (ticket.ticketSilos.size > 0) {
                farmsAdapter.setSiloAmountsType(ticket.siloAmountsType)
                farmsAdapter.setTicketSilos(ticket.ticketSilos, ticket.siloAmountsType, ticket.getAmount().first)
                farmsAdapter.setFarms(farms)
                farmsAdapter.setCanEdit(GeneralHelper.user.grainInventoryEnabled() && !readOnly)
                farmsAdapter.sort()
            }
            farmsAdapter.notifyDataSetChanged()

            val addFarmTextView: TextView = view.findViewById(R.id.addFarm)
            if (GeneralHelper.user.grainInventoryEnabled() && !readOnly) {
                if (!ticket.paymentReceived) {
                    addFarmTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    addFarmTextView.isEnabled = true
                    addFarmTextView.text = getString(R.string.add)
                    addFarmTextView.setOnClickListener {
                        val siloIds: ArrayList<String> = arrayListOf()
                        this@OutgoingGrainDetailFragment.ticket.ticketSilos.forEach { ticketSilo ->
                            siloIds.add(ticketSilo.id)
                        }
                        // An empty silo id and a zero amount open the editor for a new silo. Every
                        // silo already on the ticket is excluded.
                        EditTicketSiloDetailsFragment.newInstance(TicketSiloDoneListener(this@OutgoingGrainDetailFragment), this@OutgoingGrainDetailFragment.ticket.cultivarId, "", 0.0, this@OutgoingGrainDetailFragment.ticket.siloAmountsType, TicketType.Transfer.ordinal, siloIds, farms).show(requireActivity().supportFragmentManager, "dialog")
                    }
                } else {
                    addFarmTextView.setTextColor(Color.DKGRAY)
                    addFarmTextView.text = ""
                    addFarmTextView.isEnabled = false
                }
            } else {
                addFarmTextView.setTextColor(Color.DKGRAY)
                addFarmTextView.text = ""
                addFarmTextView.isEnabled = false
            }

            binding.farmDetails.visibility = View.VISIBLE
            binding.farmDetailsTitle.text = getString(R.string.title_silo)
        } else {
            binding.farmDetails.visibility = View.GONE
        }

        // Traits are rebuilt on every bind from ticket.traits. Values typed into the traits list
        // but not yet saved by processTraitValues are replaced.
        showCultivarTraits()

        // Settlement fields are bound only when the ticket has a contract. All currency text uses
        // the locale of the ticket's payment units.
        if (settlementEnabled) {
            if (ticket.contractId.isNotEmpty()) {
                val currencyFormatter = NumberFormat.getCurrencyInstance(ticket.paymentUnits.locale())

                val settlementNoEditText: EditText = view.findViewById(R.id.settlement_no_edit_text)
                settlementNoEditText.setText(ticket.settlementNo)
                if (editable) {
                    if (ticket.paymentReceived) {
                        settlementNoEditText.setTextColor(Color.DKGRAY)
                        settlementNoEditText.isEnabled = false
                    } else {
                        settlementNoEditText.setTextColor(Color.BLACK)
                        settlementNoEditText.isEnabled = true
                    }
                } else {
                    settlementNoEditText.setTextColor(Color.DKGRAY)
                    settlementNoEditText.isEnabled = false
                }

                val paymentDateTextView: TextView = view.findViewById(R.id.textViewPaymentDate)
                paymentDateTextView.text = ticket.paymentDateString()
                if (editable) {
                    if (ticket.paymentReceived) {
                        paymentDateTextView.setTextColor(Color.DKGRAY)
                        paymentDateTextView.isEnabled = false
                    } else {
                        paymentDateTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                        paymentDateTextView.isEnabled = true
                    }
                } else {
                    paymentDateTextView.setTextColor(Color.DKGRAY)
                    paymentDateTextView.isEnabled = false
                }

                val contractPriceTextView: TextView = view.findViewById(R.id.textViewBasePayment)
                val ticketContract: Contract? = ticket.getContract(contracts)
                val basePayment = ticketContract?.price ?: 0.0
                // With no contract found, or no positive price, the field shows "not set".
                // Otherwise it shows the formatted price followed by its units.
                if (basePayment > 0) {
                    val basePaymentString = currencyFormatter.format(ticketContract!!.price)
                    contractPriceTextView.text = "$basePaymentString ${ticketContract.priceUnits.string()}"
                } else {
                    contractPriceTextView.text = getString(R.string.not_set)
                }
                contractPriceTextView.setTextColor(Color.DKGRAY)
                contractPriceTextView.isEnabled = false

                val paymentAdjEditText: EditText = view.findViewById(R.id.payment_adjustments_edit_text)
                // A focused field holds the raw number being typed, so a rebind does not replace
                // it with currency text.
                if (focusedEditText != paymentAdjEditText) {
                    paymentAdjEditText.setText(currencyFormatter.format(ticket.priceAdj))
                }
                if (editable) {
                    if (ticket.paymentReceived) {
                        paymentAdjEditText.setTextColor(Color.DKGRAY)
                        paymentAdjEditText.isEnabled = false
                    } else {
                        paymentAdjEditText.setTextColor(Color.BLACK)
                        paymentAdjEditText.isEnabled = true

                        // Currency fields use their own listeners because they show a plain number
                        // while focused and currency text otherwise.
                        setupEditCurrencyTextListeners(paymentAdjEditText, "priceAdj", object : OnEditTextValueChange {
                            override fun onValueChangeListener(value: Double) {
                                this@OutgoingGrainDetailFragment.ticket.update(hashMapOf("priceAdj" to value))
                            }
                        })
                    }
                } else {
                    paymentAdjEditText.setTextColor(Color.DKGRAY)
                    paymentAdjEditText.isEnabled = false
                }

                val paymentAdjUnitsTextView: TextView = view.findViewById(R.id.textViewPaymentAdjUnits)
                paymentAdjUnitsTextView.text = ticket.priceAdjUnits.string()
                if (editable) {
                    if (ticket.paymentReceived) {
                        paymentAdjUnitsTextView.setTextColor(Color.DKGRAY)
                        paymentAdjUnitsTextView.isEnabled = false
                    } else {
                        paymentAdjUnitsTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                        paymentAdjUnitsTextView.isEnabled = true
                    }
                } else {
                    paymentAdjUnitsTextView.setTextColor(Color.DKGRAY)
                    paymentAdjUnitsTextView.isEnabled = false
                }

                val paymentTitleTextView: TextView = view.findViewById(R.id.payment_title_text_view)
                if (ticket.paymentReceived) {
                    paymentTitleTextView.text = getString(R.string.title_total_payment)
                } else {
                    paymentTitleTextView.text = getString(R.string.title_expected_total)
                }
                val paymentTotalEditText: EditText = view.findViewById(R.id.payment_total_edit_text)
                if (focusedEditText != paymentTotalEditText) {
                    paymentTotalEditText.setText(currencyFormatter.format(ticket.payment))
                }
                if (editable) {
                    if (ticket.paymentReceived) {
                        paymentTotalEditText.setTextColor(Color.DKGRAY)
                        paymentTotalEditText.isEnabled = false
                    } else {
                        paymentTotalEditText.setTextColor(Color.BLACK)
                        paymentTotalEditText.isEnabled = true

                        setupEditCurrencyTextListeners(paymentTotalEditText, "payment", object : OnEditTextValueChange {
                            override fun onValueChangeListener(value: Double) {
                                this@OutgoingGrainDetailFragment.ticket.update(hashMapOf("payment" to value))
                            }
                        })
                    }
                } else {
                    paymentTotalEditText.setTextColor(Color.DKGRAY)
                    paymentTotalEditText.isEnabled = false
                }

                val paymentCalculateTextView: TextView = view.findViewById(R.id.textViewPaymentCalculate)
                if (editable) {
                    if (ticket.paymentReceived) {
                        paymentCalculateTextView.setTextColor(Color.DKGRAY)
                        paymentCalculateTextView.isEnabled = false
                    } else {
                        paymentCalculateTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                        paymentCalculateTextView.isEnabled = true
                    }
                } else {
                    paymentCalculateTextView.setTextColor(Color.DKGRAY)
                    paymentCalculateTextView.isEnabled = false
                }

                val receivedSwitch: SwitchCompat = view.findViewById(R.id.payment_received_switch)
                receivedSwitch.isChecked = ticket.paymentReceived
                if (editable) {
                    receivedSwitch.isEnabled = true
                    // The switch writes paymentReceived at once. Only the traits list's edit state
                    // follows it immediately; other fields keep their state until the next
                    // setupTicketDetails call.
                    receivedSwitch.setOnClickListener {
                        this@OutgoingGrainDetailFragment.ticket.paymentReceived = receivedSwitch.isChecked
                        this@OutgoingGrainDetailFragment.ticket.update(hashMapOf("paymentReceived" to receivedSwitch.isChecked))

                        traitsAdapter.setCanEdit(GeneralHelper.user.grainInventoryEnabled() && !readOnly && !receivedSwitch.isChecked)
                    }
                } else {
                    receivedSwitch.isEnabled = false
                }
            }
        }

        val editTextNotes: EditText = view.findViewById(R.id.editTextNotes)
        // An empty note shows a grey placeholder while editable, but not when the field has focus,
        // so typing is not overwritten. Read-only mode shows "none" and disables the field.
        if (ticket.notes.isEmpty()) {
            if (editable) {
                if (!editTextNotes.hasFocus()) {
                    editTextNotes.setText(getString(R.string.notes_empty_message))
                    editTextNotes.setTextColor(Color.argb(255, 128, 128, 128))
                }
            } else {
                editTextNotes.setText(getString(R.string.none))
                editTextNotes.setTextColor(Color.DKGRAY)
                editTextNotes.isEnabled = false
            }
        } else {
            editTextNotes.setText(ticket.notes)
            if (editable) {
                editTextNotes.isEnabled = true
            } else {
                editTextNotes.setTextColor(Color.DKGRAY)
                editTextNotes.isEnabled = false
            }
        }

        }
    }

    private fun growerRegClicked() {
        // Clearing focus first saves any pending edit before the picked registration redraws the
        // fields.
        if (focusedEditText != null && focusedEditText!!.hasFocus()) focusedEditText!!.clearFocus()

        // The picker starts on the ticket's registration while it still exists in the grain
        // settings, and otherwise on the default registration.
        var growerRegoId = GeneralHelper.grainSettings.defaultRegistration

        if (ticket.growerRegoId.isNotEmpty()) {
            val growerReg = GeneralHelper.grainSettings.growerRegistrations.find { it.id == ticket.growerRegoId }

            if (growerReg != null) {
                growerRegoId = ticket.growerRegoId
            }
        }

        val growerRegoDialog = SelectGrowerRegistrationDialogFragment.newInstance(growerRegoId, object : SelectGrowerRegistrationDialogFragment.OnGrowerRegistrationChangedListener {
            override fun onGrowerRegistrationChanged(growerRegistrationId: String) {
                // Falls back to an empty registration when none is selected or the id is unknown
                val newGrowerReg = if (growerRegistrationId.isNotEmpty()) {
                    GeneralHelper.grainSettings.growerRegistrations.find { it.id == growerRegistrationId }?.copy() ?: GrowerRegistration()
                } else {
                    GrowerRegistration()
                }

                // All three registration fields are written in one update, so the stored name and
                // number always belong to the stored id, or are all blank.
                val updates = hashMapOf<String, Any>(
                    "growerRegoId" to newGrowerReg.id,
                    "growerRegoName" to newGrowerReg.regoName,
                    "growerRegoNumber" to newGrowerReg.regoNumber
                )

                ticket.update(updates)

                // Refresh details section
                val root = binding.root
                setupTicketDetails(root)
            }
        })

        // Show dialog
        growerRegoDialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Private functions
     */
    private fun setupEditTextListeners(editText: EditText, key: String, value: String) {
        // Done with non-empty text saves when the text differs from value, the ticket field passed
        // when the listener was set. It returns true so the action is consumed. Empty text, or any
        // other action, returns false.
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (textView.text.isNotEmpty()) {
                        if (textView.text.toString() != value) {
                            // Update value
                            ticket.update(hashMapOf(key to textView.text.toString()))
                        }
                        return true
                    }
                }

                return false
            }
        })

        // Losing focus saves when the text differs from the ticket's current field for this key.
        // Gaining focus records the field in focusedEditText and, when the ticket field is empty,
        // clears the text and turns it black for typing. A key not listed here does nothing.
        editText.setOnFocusChangeListener { view, hasFocus ->
            val editText = view as EditText
            if (hasFocus == false) {
                focusedEditText = null

                // No longer in focus, update value
                when (key) {
                    "settlementNo" -> {
                        if (editText.text.toString() != ticket.settlementNo) {
                            ticket.update(hashMapOf(key to editText.text.toString()))
                        }

                        // Revert back to placeholder
                        else if (editText.text.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.argb(255, 128, 128, 128)) // Grey
                        }
                    }
                    "transportCo" -> {
                        if (editText.text.toString() != ticket.transportCo) {
                            ticket.update(hashMapOf(key to editText.text.toString()))
                        }

                        // Revert back to placeholder
                        else if (editText.text.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.argb(255, 128, 128, 128)) // Grey
                        }
                    }
                    "rego" -> {
                        if (editText.text.toString() != ticket.rego) {
                            ticket.update(hashMapOf(key to editText.text.toString()))
                        }

                        // Revert back to placeholder
                        else if (editText.text.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.argb(255, 128, 128, 128)) // Grey
                        }
                    }
                    "notes" -> {
                        if (editText.text.toString() != ticket.notes) {
                            ticket.update(hashMapOf(key to editText.text.toString()))
                        }

                        // Revert back to placeholder
                        else if (editText.text.isEmpty()) {
                            // Notes is the only key with real placeholder text. The other keys
                            // reset to an empty grey field.
                            editText.setText(getString(R.string.notes_empty_message))
                            editText.setTextColor(Color.argb(255, 128, 128, 128)) // Grey
                        }
                    }
                    "driverName" -> {
                        if (editText.text.toString() != ticket.driverName) {
                            ticket.update(hashMapOf(key to editText.text.toString()))
                        }

                        // Revert back to placeholder
                        else if (editText.text.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.argb(255, 128, 128, 128)) // Grey
                        }
                    }
                    "externalDocketNo" -> {
                        if (editText.text.toString() != ticket.externalDocketNo) {
                            ticket.update(hashMapOf(key to editText.text.toString()))
                        }

                        // Revert back to placeholder
                        else if (editText.text.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.argb(255, 128, 128, 128)) // Grey
                        }
                    }
                }
            } else {
                focusedEditText = editText

                // Setup placeholder depending on field type
                when (key) {
                    "settlementNo" -> {
                        if (ticket.settlementNo.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.BLACK)
                        }
                    }
                    "transportCo" -> {
                        if (ticket.transportCo.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.BLACK)
                        }
                    }
                    "rego" -> {
                        if (ticket.rego.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.BLACK)
                        }
                    }
                    "notes" -> {
                        if (ticket.notes.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.BLACK)
                        }
                    }
                    "driverName" -> {
                        if (ticket.driverName.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.BLACK)
                        }
                    }
                    "externalDocketNo" -> {
                        if (ticket.externalDocketNo.isEmpty()) {
                            editText.setText("")
                            editText.setTextColor(Color.BLACK)
                        }
                    }
                }
            }
        }
    }

    /**
     * Numeric variant. value is the number bound with the listener, and the callback fires only
     * for a parsed value that differs from it. Example: bound 12.5 and typed 12.50 are equal as
     * doubles, so there is no callback; typing 13 calls back with 13.0. Text that does not parse
     * is ignored.
     */
    private fun setupEditTextListeners(editText: EditText, value: Double, callback: OnEditTextValueChange?) {
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val editText = textView as EditText

                    if (editText.text.isNotEmpty()) {
                        val newValue = editText.text.toString().toDoubleOrNull() ?: return false

                        // Fire callback if included and new value is different
                        if ((callback != null) && (newValue != value)) callback.onValueChangeListener(newValue)
                    }
                }

                // Always false, so the keyboard's default Done handling still runs.
                return false
            }
        })

        editText.setOnFocusChangeListener { view, hasFocus ->
            val editText = view as EditText
            if (hasFocus == false) {
                focusedEditText = null

                // An empty field counts as zero and gets "0" written back. Text that does not
                // parse skips both the write-back and the callback.
                val newValue = if (editText.text.isNotEmpty()) {
                    editText.text.toString().toDoubleOrNull() ?: return@setOnFocusChangeListener
                } else {
                    // Revert back to zero
                    editText.setText("0")
                    0.0
                }

                // Fire callback if included and new value is different
                if ((callback != null) && (newValue != value)) callback.onValueChangeListener(newValue)
            } else {
                focusedEditText = editText

                // Setup placeholder depending on field type
                if (editText.text.toString() == "0") {
                    // A lone zero is cleared on focus so that typing does not start after it.
                    editText.setText("")
                }
            }
        }
    }

    /**
     * fromType picks which ticket field the new value is compared with, priceAdj or payment.
     * Callbacks fire only when the value differs from the ticket's current field, and any other
     * fromType fires nothing.
     */
    private fun setupEditCurrencyTextListeners(editText: EditText, fromType: String, callback: OnEditTextValueChange?) {
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val editText = textView as EditText

                    if (editText.text.isNotEmpty()) {
                        val newValue = editText.text.toString().toDoubleOrNull() ?: return false

                        // The field keeps focus, so it shows the plain number, which leaving it
                        // parses again and shows as currency text ("$12.50" cannot be parsed).
                        editText.setText(GeneralHelper.doubleToString(newValue))

                        // Fire callback if included and new value is different
                        if (fromType == "priceAdj") {
                            if ((callback != null) && (newValue != ticket.priceAdj)) callback.onValueChangeListener(newValue)
                        } else if (fromType == "payment") {
                            if ((callback != null) && (newValue != ticket.payment)) callback.onValueChangeListener(newValue)
                        }
                    }
                }

                return false
            }
        })

        editText.setOnFocusChangeListener { view, hasFocus ->
            val editText = view as EditText
            if (hasFocus == false) {
                focusedEditText = null

                // Example: typing 12.5 and leaving the field shows 12.5 formatted in the payment
                // locale, such as $12.50, and calls back with 12.5. An empty field becomes 0.0.
                val newValue = if (editText.text.isNotEmpty()) {
                    editText.text.toString().toDoubleOrNull() ?: return@setOnFocusChangeListener
                } else {
                    0.0
                }

                // Update the display with currency value
                val formatted = NumberFormat.getCurrencyInstance(ticket.paymentUnits.locale()).format(newValue)
                editText.setText(formatted)

                // Fire callback if included and new value is different
                if (fromType == "priceAdj") {
                    if ((callback != null) && (newValue != ticket.priceAdj)) callback.onValueChangeListener(newValue)
                } else if (fromType == "payment") {
                    if ((callback != null) && (newValue != ticket.payment)) callback.onValueChangeListener(newValue)
                }
            } else {
                focusedEditText = editText

                // Setup placeholder depending on field type
                if (fromType == "priceAdj") {
                    // On focus the stored value is shown as a plain number, or as nothing for
                    // zero, so it can be edited and parsed.
                    if (ticket.priceAdj == 0.0) {
                        editText.setText("")
                    } else {
                        // Show the price adjustment amount
                        editText.setText(GeneralHelper.doubleToString(ticket.priceAdj))
                    }
                } else if (fromType == "payment") {
                    if (ticket.payment == 0.0) {
                        editText.setText("")
                    } else {
                        // Show the payment amount
                        editText.setText(GeneralHelper.doubleToString(ticket.payment))
                    }
                }
            }
        }
    }

    private fun cropYearClicked() {

        // The picker opens on the ticket's crop year while it still exists in settings, and
        // otherwise on the default. An empty or unknown choice writes a blank CropYear, which
        // clears id, display and code together.
        var defaultCropYear = GeneralHelper.grainSettings.defaultCropYear
        if (ticket.cropYearId.isNotEmpty()) {
            val cropYear = GeneralHelper.grainSettings.cropYears.firstOrNull { it.id == ticket.cropYearId }
            if (cropYear != null) {
                defaultCropYear = ticket.cropYearId
            }
        }
        val fragment = SelectCropYearDialogFragment.newInstance(defaultCropYear, false, object : SelectCropYearDialogFragment.OnCropYearChangedListener {
            override fun onCropYearChanged(cropYearId: String) {
                var newCropYear = CropYear()
                if (cropYearId.isNotEmpty()) {
                    val cropYear = GeneralHelper.grainSettings.cropYears.firstOrNull { it.id == cropYearId }
                    if (cropYear != null) {
                        newCropYear = cropYear.copy()
                    }
                }
                val values = hashMapOf<String, Any>(
                    "cropYearId" to newCropYear.id,
                    "cropYearDisplay" to newCropYear.display,
                    "cropYearCode" to newCropYear.code,
                )
                ticket.update(values)
                setupTicketDetails(binding.root)

            }
        })
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun dateClicked() {
        val listener = object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                if (date != ticket.date) {
                    ticket.update(hashMapOf( "date" to date))
                }
            }
        }
        DateAndTimeFragment(ticket.date, listener).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun operatorsClicked() {
        val fragment = OperatorsDialogFragment.newInstance(ticket = ticket)
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun cultivarVarietiesClicked() {
        val cultivar = GeneralHelper.getCultivar(ticket.cultivarId, GeneralHelper.cultivars)

        // Opens only when the ticket's cultivar is known. The picker gets the current varieties
        // and the ticket amount. A null result clears all varieties, and any list replaces them.
        if (cultivar != null) {
            val fragment = TicketCultivarVarietiesFragment.newInstance(ticket.varieties, cultivar, false, ticket.getAmount().first, object : TicketCultivarVarietiesFragment.OnDoneListener {
                override fun onDoneListener(varieties: ArrayList<TicketCultivarVariety>?) {
                    if (varieties == null) {
                        ticket.removeAllVarieties()
                    } else {
                        ticket.commitVarieties(varieties)
                    }
                    binding.textViewCultivarVarieties.text = ticket.varietyNames()
                }
            })
            fragment.show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    private fun contractClicked() {

        // A ticket without a contract opens the contract picker; a linked one opens that
        // contract's details instead, and one whose contract is not loaded (shown as unknown)
        // opens nothing.
        if (ticket.contractId.isEmpty()) {

            // Choosing a contract writes only its id. The label is then rebuilt from contracts by
            // a full rebind.
            val newListener = object : SelectContractDialogFragment.OnContractChangedListener {
                override fun onContractChanged(contractId: String) {
                    ticket.update(hashMapOf( "contractId" to contractId))
                    setupTicketDetails(binding.root)
                }
            }
            SelectContractDialogFragment(ticket, contracts, newListener).show(
                requireActivity().supportFragmentManager, "dialog")
        } else {
            val contract = ticket.getContract(contracts) ?: return
            val detailListener = object : ContractDetailFragment.OnDoneListener {
                override fun onDone(contractId: String) {
                    setupTicketDetails(binding.root)
                }
            }

            ContractDetailFragment.newInstance(detailListener, contract, true, ticket, contracts).show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    private fun siloAmountsTypeClicked() {
        // The list positions are 0 for Actual and 1 for Percentage, mapped both ways. The type is
        // stored as its ordinal and passed to the adapter, and the label is set directly rather
        // than through a full rebind.
        val siloAmountTypes = arrayOf<CharSequence>(SiloAmountsType.Actual.string(), SiloAmountsType.Percentage.string())
        var checkedItem = when (ticket.siloAmountsType) {
            SiloAmountsType.Actual -> 0
            SiloAmountsType.Percentage -> 1
        }

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Silo Amounts Type")
        builder.setSingleChoiceItems(siloAmountTypes, checkedItem
        ) { _, which -> checkedItem = which }
        builder.setPositiveButton("OK") { d, _ ->
            val newType = if (checkedItem == 1) SiloAmountsType.Percentage else  SiloAmountsType.Actual
            if (newType != ticket.siloAmountsType) {
                ticket.update(hashMapOf( "siloAmountsType" to newType.ordinal))
                binding.siloAmountsTypeTextView.text = newType.string()
                farmsAdapter.setSiloAmountsType(newType)
                d.dismiss()
            }
        }
        builder.setNegativeButton("Cancel") { d, _ -> d.dismiss() }
        builder.create().show()
    }

    private fun amountDetailsClicked() {
        val listener = object : OutgoingGrainAmountsFragment.OnOutgoingGrainAmountsDoneListener {
            override fun onOutgoingGrainAmountsDone(amount: Double, endPointAmount: Double) {
                // Amount and end point amount are written together. The rebind then applies the
                // end point rule in setupTicketDetails to the amount field and rows.
                ticket.update(hashMapOf( "amount" to amount, "endPointAmount" to endPointAmount))
                setupTicketDetails(view!!)
            }
        }

        OutgoingGrainAmountsFragment.newInstance(
            listener,
            ticket.amount,
            ticket.endPointAmount,
            GeneralHelper.user.grainInventoryEnabled() && !readOnly
        ).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun siloClicked() {

        // The silo picker is filtered by cultivar, so a cultivar must be chosen first.
        if (ticket.cultivarId.isEmpty()) {
            GeneralHelper.displayErrorAlert(context, "Please select a cultivar before selecting a silo")
        } else {
            val listener = object : SelectSiloDialogFragment.OnSiloChangedListener {
                override fun onSiloChanged(siloId: String, subType: TicketSubType) {
                    // Compared before the update is written, so this reflects the subtype the
                    // ticket had before the choice.
                    val isSubTypeChanged = ticket.subType != subType
                    ticket.update(hashMapOf(
                        "siloId" to siloId,
                        "subType" to subType.ordinal)
                    )

                    // Set the varieties to the silo's first on-board variety at 100%, if the silo has any
                    val silo = GeneralHelper.getSiloIdSilo(siloId, farms)
                    if (silo != null) {
                        if (silo.varieties.any()) {
                            // Example: a silo holding varieties X and Y sets the ticket to X at
                            // 100%. A silo with no varieties clears them, and an unknown silo id
                            // leaves them as they were.
                            val firstVariety = silo.varieties.first().copy()
                            firstVariety.amount = 100.0
                            firstVariety.amountType = SiloAmountsType.Percentage
                            ticket.commitVarieties(arrayListOf(firstVariety))
                        } else {
                            ticket.removeAllVarieties()
                        }
                    }

                    // A subtype change switches whole sections of the screen, so everything is
                    // rebound. The same subtype only needs the silo label.
                    if (isSubTypeChanged) {
                        setupTicketDetails(binding.root)
                    } else {
                        if (silo != null) {
                            binding.textViewSilo.text = silo.name
                        }
                    }
                }
            }
            SelectSiloDialogFragment.newInstance(ticket.siloId, ticket.cultivarId, TicketType.Outgoing.ordinal, null, listener).show(requireActivity().supportFragmentManager, "dialog")
        }

    }

    private fun cultivarClicked() {
        val cultivarDescriptor =
            object : SelectCultivarDialogFragment.OnCultivarChangedListener {
            override fun onCultivarChanged(cultivarId: String) {
                val varietyText = binding.textViewCultivarVarieties
                // A different cultivar invalidates the silo and the varieties, so both are cleared
                // before the new id is written. Choosing the same cultivar keeps them.
                if (cultivarId != ticket.cultivarId) {
                    ticket.update(hashMapOf("siloId" to ""))
                    binding.textViewSilo.text = getString(R.string.select)
                    ticket.removeAllVarieties()

                }


                ticket.update(hashMapOf( "cultivarId" to cultivarId))

                // The cultivar and variety labels and the traits are updated in place here, not
                // through setupTicketDetails.
                val selectedCultivar = GeneralHelper.getCultivar(ticket.cultivarId, GeneralHelper.cultivars)

                if (selectedCultivar != null) {
                    binding.textViewCultivar.text = selectedCultivar.name

                    if (selectedCultivar.varieties.isNotEmpty()) {
                        varietyText.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                        varietyText.isEnabled = true
                    } else {
                        varietyText.setTextColor(Color.DKGRAY)
                        varietyText.isEnabled = false
                    }
                } else {
                    varietyText.setTextColor(Color.DKGRAY)
                    varietyText.isEnabled = false
                }
                varietyText.text = ticket.varietyNames()

                showCultivarTraits()
            }
        }


        val fragment = SelectCultivarDialogFragment.newInstance(ticket.cultivarId, cultivarDescriptor)
        fragment.overrideCultivarOptions = true
        fragment.overrideWithEmpty = false
        fragment.overrideWithFallow = false
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun processTraitValues() {
        if (ticket == null) {
            return
        }
        val availableTraits = traitsAdapter.getAvailableTraits()

        // Keeps text traits with non-empty text and numeric traits other than zero, then replaces
        // the ticket's traits with the result. Example: text "" is dropped, 0.0 is dropped and
        // 12.3 is kept.
        val traits = arrayListOf<CultivarTrait>()
        for (trait in availableTraits) {
            if (trait.value.toString().isNotEmpty()) {
                if (trait.type.valueIsString()) traits.add(trait)
                else if (trait.value != 0.0) traits.add(trait)
            }
        }
        ticket.updateTraits(traits)
    }

    internal fun updateAmountFromSilos() {
        ticket.let {
            // Percentages do not add up to tonnes, so the amount is rebuilt only for Actual.
            // Example: silos of 10 and 12.5 give an amount of 22.5.
            if (it.siloAmountsType != SiloAmountsType.Actual) {
                return
            }
            var newAmount = 0.0
            it.ticketSilos.forEach { silo ->
                newAmount += silo.amount
            }
            it.update(hashMapOf("amount" to newAmount))
        }
    }

    /// Payment elements

    private fun paymentDateClicked() {
        val date = ticket.paymentDate
        // Uses the date-only picker, unlike the ticket date, which uses the date-and-time picker.
        // The value is written only when it differs.
        val dateFragment = DateFragment(date, object : DateFragment.OnDateChangeListener {
            override fun onDateChange(millis: Double) {
                if (millis != ticket.paymentDate) ticket.update(hashMapOf("paymentDate" to millis))
            }
        })
        dateFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun priceAdjUnitsClicked() {
        val tvOptions = arrayOf<CharSequence>(
        PriceAdjustmentUnits.PerTonne.string(),
        PriceAdjustmentUnits.Total.string())

        // Positions 0 and 1 map to PerTonne and Total, and any other position falls back to
        // PerTonne. The choice is stored as its ordinal and the label is updated in place.
        var which = when (ticket.priceAdjUnits) {
            PriceAdjustmentUnits.PerTonne -> 0
            PriceAdjustmentUnits.Total -> 1
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Price Adj. Units")
        builder.setSingleChoiceItems(tvOptions, which) { _, _which ->
            which = _which
        }
        builder.setPositiveButton("OK") { dialog, _ ->
            val units = when (which) {
                0 -> PriceAdjustmentUnits.PerTonne
                1 -> PriceAdjustmentUnits.Total
                else -> PriceAdjustmentUnits.PerTonne
            }
            if (units != ticket.priceAdjUnits) {
                ticket.update(hashMapOf("priceAdjUnits" to units.ordinal))
                view?.findViewById<TextView?>(R.id.textViewPaymentAdjUnits)?.text = units.string()
                dialog.dismiss()
            }
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    private fun calculatePaymentClicked() {
        // Focus is cleared first so that the focus listener of a field still being typed in runs
        // before the values are read.
        if (focusedEditText != null && focusedEditText!!.hasFocus()) focusedEditText!!.clearFocus()

        ticket.let {
            val contract = it.getContract(contracts)
            if (contract != null) {
                val format = NumberFormat.getCurrencyInstance(it.paymentUnits.locale())

                val editTextPaymentTotal = requireView().findViewById<EditText>(R.id.payment_total_edit_text)
                val amount = it.getAmount().first

                // Computes only for a positive amount and a positive per-tonne contract price;
                // otherwise nothing changes. Example: 30 t at 250 gives 7500. A per-tonne
                // adjustment of -5 adds -150 for 7350, while a total adjustment of 100 gives 7600.
                if (amount > 0.0  && contract.price > 0.0
                    && contract.priceUnits == PriceAdjustmentUnits.PerTonne) {
                    var totalPayment = amount * contract.price
                    if (it.priceAdj != 0.0) {
                        if (it.priceAdjUnits == PriceAdjustmentUnits.PerTonne) {
                            totalPayment += it.priceAdj * amount
                        } else if (it.priceAdjUnits == PriceAdjustmentUnits.Total) {
                            totalPayment += it.priceAdj
                        }
                    }
                    it.update(hashMapOf("payment" to totalPayment))
                    editTextPaymentTotal.setText(format.format(totalPayment))
                }
            }
        }
    }

    /// Change log elements

    private fun changeLogsClicked() {
        // Clears focus so a pending edit is saved before the change log dialog opens.
        val focused = focusedEditText != null && focusedEditText!!.hasFocus()
        if (focused) focusedEditText!!.clearFocus()

        val fragment = ChangeLogsDialogFragment.newInstance()
        fragment.addChangeLogs(ticket.changeLogs)
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /// Farm elements

    internal fun updateFarmAdapter(ticketFarms: ArrayList<TicketFarm>) {
        // Clears the farm rows and refills them from ticketFarms, skipping the set call when the
        // list is empty.
        farmsAdapter.clearTicketFarms()
        farmsAdapter.setFarms(farms)
        if (ticketFarms.isNotEmpty()) farmsAdapter.setTicketFarms(ticketFarms)
        farmsAdapter.notifyDataSetChanged()
    }

    /// Silo elements

    internal fun updateSiloAdapter(ticketSilos: ArrayList<TicketSilo>) {
        // The same refresh for silo rows, through updateTicketSilos.
        farmsAdapter.clearTicketSilos()
        farmsAdapter.setFarms(farms)
        if (ticketSilos.isNotEmpty()) farmsAdapter.updateTicketSilos(ticketSilos)
        farmsAdapter.notifyDataSetChanged()
    }

    // MARK: - Swipe methods

    private fun initPaddockSwipe() {
        // Only left swipes are handled; dragging is disabled because onMove returns false.
        val itemTouchHelper = ItemTouchHelper(
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean { return false}

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // Notifying first redraws the swiped row back in place. Removal then waits for
                    // the confirmation dialog.
                    farmsAdapter.notifyDataSetChanged()

                    val holder = viewHolder as TicketFarmRecyclerViewAdapter.ViewHolder
                    val id = holder.mFarmId
                    // mFarmId holds the row's farm id, or the silo id when the row is not showing
                    // paddocks. A row with an empty id opens no dialog.
                    if (id.isNotEmpty() && direction == ItemTouchHelper.LEFT) {
                        val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)

                        if (holder.mShowingPaddocks) {
                            builder.setTitle("Remove Farm from Ticket")
                            builder.setMessage("""
                                        Are you sure you wish to remove this farm from the ticket?

                                        This action cannot be undone
                                        """.trimIndent())
                            builder.setNegativeButton("Cancel") { dialog, _ ->
                                dialog.dismiss()
                            }
                            builder.setPositiveButton("Remove") { dialog, _ ->
                                if (ticket.url.isNotEmpty()) {
                                    // Only a saved ticket (non-empty url) has a database node to
                                    // delete from. A new ticket only loses the local entry.
                                    db.child("subscribers/${Factory.subscription.id}/tickets/${ticket.id}/paddocks/${id}").removeValue()
                                }
                                var idx = -1
                                var i = 0
                                for (ticketFarm in ticket.ticketFarms) {
                                    if (ticketFarm.id == id) {
                                        idx = i
                                        break
                                    }
                                    i++
                                }
                                // The local list is changed as well, because it feeds the adapter
                                // refresh right after.
                                if (idx > -1) ticket.ticketFarms.removeAt(idx)
                                updateFarmAdapter(ticket.ticketFarms)

                                dialog.dismiss()
                            }
                        }
                        else {
                            builder.setTitle("Remove Silo from Ticket")
                            builder.setMessage("""
                                        Are you sure you wish to remove this silo from the ticket?

                                        This action cannot be undone
                                        """.trimIndent())
                            builder.setNegativeButton("Cancel") { dialog, _ ->
                                dialog.dismiss()
                            }
                            builder.setPositiveButton("Remove") { dialog, _ ->
                                if (ticket.url.isNotEmpty()) {
                                    db.child("subscribers/${Factory.subscription.id}/tickets/${ticket.id}/silos/${id}").removeValue()
                                }
                                var idx = -1
                                var i = 0
                                for (ticketSilo in ticket.ticketSilos) {
                                    if (ticketSilo.id == id) {
                                        idx = i
                                        break
                                    }
                                    i++
                                }
                                if (idx > -1) ticket.ticketSilos.removeAt(idx)
                                updateSiloAdapter(ticket.ticketSilos)

                                dialog.dismiss()
                            }
                        }
                        val dialog = builder.create()
                        dialog.show()
                    }
                }

                override fun onChildDraw(
                    canvas: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        val itemView = viewHolder.itemView
                        // Example: a 90 px row gives a width of 30, so the icon fills a 30 px
                        // square set 30 px in from the right edge and 30 px from the top and
                        // bottom.
                        val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                        val width = height / 3
                        val paint = Paint()

                        if (dX < 0) {
                            paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            val background = RectF(itemView.right + dX, itemView.top.toFloat(),
                                itemView.right.toFloat(), itemView.bottom.toFloat())
                            canvas.drawRect(background, paint)

                            val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val iconDestination = RectF(itemView.right - 2 * width, itemView.top + width,
                                itemView.right - width, itemView.bottom - width)
                            canvas.drawBitmap(icon, null, iconDestination, paint)
                            // super runs only for a leftward offset, so the row moves with the
                            // finger only then.
                            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
            })
        itemTouchHelper.attachToRecyclerView(farmsRecyclerView)
    }

    private fun doneClicked() {
        // Focus is cleared so that the focused field's listener saves its value before the ticket
        // gets its id and is committed.
        if (focusedEditText != null && focusedEditText!!.hasFocus()) focusedEditText!!.clearFocus()

        // push() creates a new unique key under the tickets path without writing anything. The
        // ticket takes that key and url, so the commit below lands at that node.
        val ref = db.child("subscribers/${Factory.subscription.id}/tickets").push()
        ticket.id = ref.key!!
        ticket.url = ref.toString()

        processTraitValues()

        // Creation id: last 3 chars of user id, last 3 chars of ticket id, zero-padded ticket count
        Factory.user.incrementTicketCount()
        val tId = ticket.id.takeLast(3)
        val uId = Factory.user.id.takeLast(3)
        // Example: a user id ending "u12", a key ending "k9Q" and a count of 7 give
        // "u12-k9Q-0007". A count above 9999 keeps all its digits, for example 12345.
        val seq = String.format("%04d", Factory.user.ticketCount)
        ticket.creationId = "$uId-$tId-$seq"
        
        ticket.commit()
    }

    private fun showCultivarTraits() {
        val cultivar = Factory.getCultivar(ticket.cultivarId, Factory.cultivars)

        // Builds one blank entry per trait the cultivar shows, "" for text and 0.0 for numbers,
        // then copies saved values in by matching type. Saved traits whose type the cultivar does
        // not show are left out of the list.
        if (cultivar != null) {
            var availableTraits = arrayListOf<CultivarTrait>()
            for (trait in cultivar.traits) {
                if (trait.show) {
                    if (trait.type.valueIsString()) availableTraits.add(CultivarTrait(trait.type.ordinal, ""))
                    else availableTraits.add(CultivarTrait(trait.type.ordinal, 0.0))
                }
            }
            if (ticket.traits.size > 0) {
                for (trait in ticket.traits) {
                    var idx = -1
                    var i = 0
                    for (t in availableTraits) {
                        if (t.type == trait.type) {
                            idx = i
                            break
                        }
                        i++
                    }
                    if (idx > -1) availableTraits[idx].value = trait.value
                }
            }
            traitsAdapter.setAvailableTraits(availableTraits)
            traitsAdapter.setCanEdit(Factory.user.grainInventoryEnabled() && !readOnly && !ticket.paymentReceived)
        }
        else {
            traitsAdapter.clearAvailableTraits()
        }
        traitsAdapter.notifyDataSetChanged()
    }

    // ---------------------------------------------------------------------------------------------
    // General Methods
    // ---------------------------------------------------------------------------------------------

    fun createPdf() {
        // Builds a PDF of the ticket in the cache directory and opens it in a viewer. The tables
        // come in this order: exporter, ticket details, transport, then paddocks or silos for
        // those subtypes, followed by the notes and an optional disclaimer.
        val ticket = ticket ?: return
        val pdf = PdfHelper()
        val date = Date()

        // set name
        pdf.subscriberName = GeneralHelper.general.name

        // set header
        if (ticket.number > 0) {
            pdf.pageHeader = "Outgoing Ticket - ${ticket.buildIdentifier()}"
        } else pdf.pageHeader = "Outgoing Ticket"

        // start page
        pdf.startNewPage()

        // add some space
        pdf.addLineSpacing(5)
        pdf.setFontSize(14)

        // draw info table

        // ************** TABLE 1 *****************

        // fill data
        val tableData = arrayListOf(arrayListOf("", ""))
        // One row list is reused for every table: it is cleared, refilled and drawn each time.
        tableData.let {
            it.clear()
            it.add(arrayListOf("Company", GeneralHelper.general.name))
            if (GeneralHelper.general.companyAbn.isNotEmpty()) {
                it.add(arrayListOf("ABN", GeneralHelper.general.companyAbn))
            }
            if (ticket.growerRegoId.isNotEmpty()) {
                it.add(arrayListOf("Grower Registration", ticket.growerRegoName))
                it.add(arrayListOf("Registration No.", ticket.growerRegoNumber))
            }
            it.add(arrayListOf("User", GeneralHelper.user.name()))
            // The time of the export, not of the ticket.
            it.add(arrayListOf("Date", "${DateFormat.getDateInstance(DateFormat.LONG).format(date)} " +
                    "at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(date)}"))
        }

        // draw table
        pdf.drawTable("Exported by", tableData.size, 2, 20f,
            arrayListOf(100f, 430f), 1f, arrayListOf(1, 0),
            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK),
            false, tableData)

        // add some space
        pdf.addLineSpacing(20)

        // ************** TABLE 2 *****************

        // fill data
        tableData.clear()
        tableData.let {
            it.add(arrayListOf("ID", ticket.buildIdentifier()))
            it.add(arrayListOf("Creation ID", ticket.creationId))
            if (GeneralHelper.grainSettings.showKeysInPdf) {
                it.add(arrayListOf("Key", ticket.id))
            }

            when (ticket.subType) {
                TicketSubType.OutgoingFromPaddock -> {
                    it.add(arrayListOf("Silo", "None - Direct from Paddock"))
                }
                TicketSubType.MultipleSilos -> {
                    it.add(arrayListOf("Silo", "Multiple Silos, see below"))
                }
                else -> {
                    // A single silo reads "Farm - Silo" when both are found, and the silo name
                    // alone for a farm with no name. It reads "Farm - Unknown Silo" when the silo
                    // is missing, and "Unknown farm and silo" when nothing resolves.
                    val farm = GeneralHelper.getTicketFarm(ticket, farms)
                    var str = ""
                    farm?.let{ f ->
                        if (f.name.isNotEmpty()) str += "${f.name} - "
                        GeneralHelper.getTicketSilo(ticket, f)?.let { silo ->
                            str += silo.name
                        } ?: let {
                            if (str.isNotEmpty()) str += "Unknown Silo"
                        }
                    }
                    if (str.isEmpty()) str = "Unknown farm and silo"
                    it.add(arrayListOf("Silo", str))
                }
            }

            it.add(arrayListOf("Date/Time", ticket.dateString()))
            if (ticket.operators.isEmpty()) it.add(arrayListOf("Operators", "None"))
            else {
                val operatorNames = ArrayList<String>()
                ticket.operators.forEach { operator -> operatorNames.add(operator.name) }
                it.add(arrayListOf("Operators", operatorNames.joinToString()))
            }
            if (ticket.contractId.isEmpty()) it.add(arrayListOf("Contract", "None"))
            else {
                ticket.getContract(contracts)?.let{ contract ->
                    val contractParts = ArrayList<String>()
                    if (contract.contractNo.isNotEmpty()) contractParts.add(contract.contractNo)
                    if (contract.buyer.isNotEmpty()) contractParts.add(contract.buyer)
                    if (contractParts.isNotEmpty()) it.add(arrayListOf("Contract", contractParts.joinToString(": ")))
                    else it.add(arrayListOf("Contract", getString(R.string.details_not_specified)))
                } ?: it.add(arrayListOf("Contract", "Unknown"))
            }
            GeneralHelper.getCultivar(ticket.cultivarId, GeneralHelper.cultivars)?.let{ c ->
                if (c.name.isNotEmpty()) it.add(arrayListOf("Cultivar", c.name))
                else it.add(arrayListOf("Cultivar", "Name Not Specified"))
            } ?: if (ticket.product.isNotEmpty()) {
                it.add(arrayListOf("Cultivar", ticket.product))
            } else it.add(arrayListOf("Cultivar", "Not Specified"))

            if (ticket.varieties.isNotEmpty()) {
                // only the first variety row carries the label
                var row = if (ticket.varieties.size == 1) "Variety" else "Varieties"
                for (i in ticket.varieties) {
                    // Each row shows the variety name, its amount and the units of its amount
                    // type.
                    it.add(arrayListOf(row, "${i.name}, ${GeneralHelper.doubleToString(i.amount)}${i.amountType.units()}"))
                    row = ""
                }
            }
            if (ticket.cropYearDisplay.isNotEmpty()) {
                if (ticket.cropYearCode.isNotEmpty()) it.add(arrayListOf("Crop Year", "${ticket.cropYearDisplay} (${ticket.cropYearCode})"))
                else it.add(arrayListOf("Crop Year", ticket.cropYearDisplay))
            }
            if (ticket.traits.isNotEmpty()) {
                for (i in ticket.traits) {
                    // Trait values are cast to String or Double according to the type's string
                    // flag.
                    if (i.type.valueIsString()) it.add(arrayListOf(i.type.description(), i.value as String))
                    else it.add(arrayListOf(i.type.description(), GeneralHelper.doubleToString(i.value as Double)))
                }
            }
            if (ticket.tareWeight > 0) {
                it.add(arrayListOf("Tare Weight", GeneralHelper.doubleToString(ticket.tareWeight) + " tonnes"))
            }
            if (ticket.grossWeight > 0) {
                it.add(arrayListOf("Gross Weight", GeneralHelper.doubleToString(ticket.grossWeight) + " tonnes"))
            }
            it.add(arrayListOf("Amount", GeneralHelper.doubleToString(ticket.amount) + " tonnes"))
            if (ticket.endPointAmount > 0) it.add(arrayListOf("End Point Amount", GeneralHelper.doubleToString(ticket.endPointAmount) + " tonnes"))
        }

        // draw table
        pdf.drawTable("Outgoing Ticket Details", tableData.size, 2, 20f,
            arrayListOf(190f, 340f), 1f, arrayListOf(1, 0),
            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK),
            false, tableData)

        // add some space
        pdf.addLineSpacing(20)

        // ************** TABLE 3 *****************

        // fill data
        tableData.clear()
        tableData.let {
            // add transport details
            if (ticket.transportCo.isEmpty()) it.add(arrayListOf("Company", "Not Specified"))
            else it.add(arrayListOf("Company", ticket.transportCo))
            if (ticket.driverName.isEmpty()) it.add(arrayListOf("Truck Driver", "Not Specified"))
            else it.add(arrayListOf("Truck Driver", ticket.driverName))
            if (ticket.rego.isEmpty()) it.add(arrayListOf("Truck Rego", "Not Specified"))
            else it.add(arrayListOf("Truck Rego", ticket.rego))
            if (ticket.externalDocketNo.isEmpty()) it.add(arrayListOf("Ext. Docket No.", "Not Specified"))
            else it.add(arrayListOf("Ext. Docket No.", ticket.externalDocketNo))
        }

        // draw table
        pdf.drawTable("Transport Details", tableData.size, 2, 20f,
            arrayListOf(100f, 430f), 1f, arrayListOf(1, 0),
            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK),
            false, tableData)

        // add some space
        pdf.addLineSpacing(20)

        // ************** TABLE 4 *****************

        // maybe make table 4 - the paddock table
        if (ticket.subType == TicketSubType.OutgoingFromPaddock) {
            tableData.clear()
            tableData.let {
                // The header row pairs "Farm" with the strings() of the company's paddock
                // nomenclature. Each later row lists a farm's paddock names.
                it.add(arrayListOf("Farm", GeneralHelper.general.paddockNomenclature().strings()))
                if (ticket.ticketFarms.isNotEmpty()) {
                    for (farm in ticket.getFarms(farms)) {
                        val paddockArray = ArrayList<String>()
                        farm.paddocks.forEach { paddockArray.add(it.name) }
                        it.add(arrayListOf(farm.name, paddockArray.joinToString()))
                    }
                } else it.add(arrayListOf("None", ""))
            }

            // draw table
            pdf.drawTable("Paddock Details", tableData.size, 2, 20f,
                arrayListOf(100f, 430f), 1f, arrayListOf(0, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK),
                true, tableData)

            // add some space
            pdf.addLineSpacing(20)
        } else if (ticket.subType == TicketSubType.MultipleSilos) {
            // ************** TABLE 4 *****************

            // fill data
            tableData.clear()
            tableData.let {
                it.add(arrayListOf("Silo", "Amount"))
                if (ticket.ticketSilos.isNotEmpty()) {
                    for (silo in ticket.ticketSilos) {
                        val siloName = GeneralHelper.getSiloIdSilo(silo.id, farms)
                            ?.let { silo -> silo.name } ?: "Unknown Silo"
                        // Actual amounts show tonnes. Percentages show the percentage and, in
                        // brackets, the tonnes that actualAmount gives for the ticket amount.
                        it.add(arrayListOf(siloName, when (ticket.siloAmountsType) {
                            SiloAmountsType.Actual -> {
                                GeneralHelper.doubleToString(silo.amount) + "t"
                            }
                            else -> {
                                GeneralHelper.doubleToString(silo.amount) + "% (" +
                                        GeneralHelper.doubleToString(
                                            silo.actualAmount(ticket.siloAmountsType, ticket.getAmount().first)) + "t)"
                            }
                        }))
                    }
                } else it.add(arrayListOf("None", ""))
            }

            // draw table
            pdf.drawTable("Silo Details", tableData.size, 2, 20f,
                arrayListOf(190f, 340f), 1f, arrayListOf(0, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK),
                true, tableData)

            // add some space
            pdf.addLineSpacing(20)
        }

        // add the notes
        pdf.setFontSize(14)
        if (ticket.notes.isEmpty()) pdf.addStandardTextWithHeader("Notes", "None", 20)
        else pdf.addStandardTextWithHeader("Notes", ticket.notes, 20)

        if (GeneralHelper.grainSettings.ticketDisclaimer.isNotEmpty()) {
            pdf.addLineSpacing(20)
            pdf.addStandardTextWithHeader("Disclaimer", GeneralHelper.grainSettings.ticketDisclaimer, 0)
        }

        // make pdf file
        val file = File(requireActivity().cacheDir, "Outgoing_Grain_Ticket.pdf")

        // finish page
        pdf.finishPage()

        // write to file
        pdf.writeToFile(file)

        // open in viewer
        val targetUri = FileProvider.getUriForFile(requireContext(),"${requireActivity().applicationContext.packageName}.fileprovider", file)
        // The authority must match the app's FileProvider declaration. The read grant lets the
        // viewer open the cached file, which is overwritten by each export.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(targetUri, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        }
        startActivity(intent)
    }

    /*
   ---------------------------------------------------------------------------------------------------------------
   Farm List Callback
   ---------------------------------------------------------------------------------------------------------------
    */
    interface OnFarmListInteractionListener {
        /**
         * Two overloads, one for a tap on a farm row and one for a tap on a silo row.
         */
        fun onListInteractionListener(farm: TicketFarm)
        fun onListInteractionListener(ticketSilo: TicketSilo)
    }

    /**
     * Redraws the farm rows with the list returned from paddock selection, through
     * updateFarmAdapter.
     */
    inner class SelectPaddockDoneListener(private var parent: OutgoingGrainDetailFragment) :
        SelectTicketPaddocksFragment.OnSelectTicketPaddockDoneListener {

        /*
        ---------------------------------------------------------------------
        OnSelectTicketPaddockDoneListener Implementation
        ---------------------------------------------------------------------
         */
        override fun onSelectTicketPaddockDone(ticketFarms: ArrayList<TicketFarm>) {
            parent.updateFarmAdapter(ticketFarms)
        }
    }

    inner class EditSiloDoneListener(private var parent: OutgoingGrainDetailFragment) :
        EditTicketSiloDetailsFragment.OnEditTicketSiloDetailsDoneListener {
        override fun onEditTicketSiloDetailsDone(siloId: String, siloAmount: Double) {
            // Overwrites the tapped silo, then recomputes the amount from the ticket's silos.
            parent.ticket.ticketSilos[parent.selectedSiloIndex] = TicketSilo(siloId, siloAmount)
            // Order matters here: updateSilos runs on the changed list, then the amount is summed
            // from it, then the rows and the amount field are refreshed.
            parent.ticket.updateSilos()
            parent.updateAmountFromSilos()
            parent.updateSiloAdapter(parent.ticket.ticketSilos)

            // The amount field is set directly because no full rebind follows.
            parent.binding.amountEditText.setText(GeneralHelper.doubleToString(parent.ticket.amount))
        }
    }

    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    companion object {
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"
        const val idKey = "item_id"
        const val readOnlyKey = "read_only"

        /**
         * Packs the ticket as a Parcelable under ARG_ITEM_ID and the flag under ARG_READ_ONLY, the
         * keys onCreate reads.
         */
        fun newInstance(ticket: Ticket, readOnly: Boolean): OutgoingGrainDetailFragment {
            val fragment = OutgoingGrainDetailFragment()
            val bundle = Bundle()
            bundle.putParcelable(ARG_ITEM_ID, ticket)
            bundle.putBoolean(ARG_READ_ONLY, readOnly)
            fragment.arguments = bundle
            return fragment
        }

        private fun onWeighbridgeSwitchClick(weighbridgeSwitch: SwitchCompat, fragment: OutgoingGrainDetailFragment, weighbridgeFields: Ref.ObjectRef<LinearLayout>, view: View) {
            if (weighbridgeSwitch.isChecked) {
                fragment.weighbridgeEnabled = true
                weighbridgeFields.element.visibility = View.VISIBLE
            } else {
                fragment.weighbridgeEnabled = false
                weighbridgeFields.element.visibility = View.GONE
            }
        }
    }

}
