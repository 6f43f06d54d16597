package com.milenia.farmsimple.inventory.grain

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.databinding.FragmentGrainOutgoingBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.ViewPermissionsMap
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketFarm
import com.milenia.farmsimple.models.inventory.TicketPaddock
import com.milenia.farmsimple.models.inventory.TicketSilo
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper

class OutgoingGrainDetailFragment : BaseDialogFragment() {

    // Fragment
    private var _binding: FragmentGrainOutgoingBinding? = null
    /**
     * This throws whenever _binding is null, which is before inflation and after dismissal.
     */
    private val binding get() = _binding!!
    private var alertDialog: AlertDialog? = null
    private var isDialog: Boolean = false

    // Members
    private var ticket: Ticket? = null
    private var readOnly = false
    private var settlementEnabled = false
    private var weighbridgeEnabled = false
    private var selectedSiloIndex = -1
    var contracts = ArrayList<Contract>()
    var farms = ArrayList<Farm>()
    var outgoingTickets = ArrayList<Ticket>()
    var users = ArrayList<FsUser>()

    // Recycler View / Adapters
    private var farmsRecyclerView: RecyclerView? = null
    private var traitsRecyclerView: RecyclerView? = null
    private var farmsAdapter =
        TicketFarmRecyclerViewAdapter(object : OnFarmListInteractionListener {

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
                // Every other silo already on the ticket is excluded, so the edit screen cannot
                // pick a silo that is already in use.
                val excludeSiloIds = ArrayList<String>()
                ticket!!.ticketSilos.forEach {
                    if (it.id != ticketSilo.id) {
                        excludeSiloIds.add(it.id)
                    }
                }
                // This stays -1 if the tapped silo is not found on the ticket.
                selectedSiloIndex = ticket!!.ticketSilos.indexOfFirst { it.id == ticketSilo.id }
                EditTicketSiloDetailsFragment.newInstance(
                    EditSiloDoneListener(this@OutgoingGrainDetailFragment),
                    ticket!!.cultivarId,
                    ticketSilo.id,
                    ticketSilo.amount,
                    ticket!!.siloAmountsType,
                    TicketType.Transfer.ordinal,
                    excludeSiloIds,
                    farms
                ).show(
                    this@OutgoingGrainDetailFragment.requireActivity().supportFragmentManager,
                    "dialog"
                )
            }
        })
    private var traitsAdapter = EditTraitsRecyclerViewAdapter()

    private var shortAnimationDuration = 0

    private var focusedEditText: EditText? = null

    // Initial load flags
    var initialLoad: Boolean = true
    var contractsInitialLoad: Boolean = true
    var farmsInitialLoad: Boolean = true
    var outgoingInitialLoad: Boolean = true
    var ticketInitialLoad: Boolean = true
    var usersInitialLoad: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // From API 33 the typed getParcelable overload is used, and older versions fall
                // back to the deprecated one.
                val retrievedTicket = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_ITEM_ID, Ticket::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable<Ticket>(ARG_ITEM_ID)
                }
                // A missing ticket leaves the field null, and onCreateView then fails on ticket!!,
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

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The binding is created here for the dialog. onCreateView reuses it and only inflates its
        // own when this has not run.
        _binding = FragmentGrainOutgoingBinding.inflate(layoutInflater)
        val builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)

        builder.setTitle("Add Outgoing Ticket")

        builder.setNegativeButton("CANCEL") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        // A null listener here stops the button from closing the dialog on its own; the real
        // handler is attached in the show listener so that a failed check leaves the dialog open.
        builder.setPositiveButton("OK", null)

        alertDialog = builder.create()

        alertDialog!!.setOnShowListener {
            // The positive button only exists once the dialog is shown, which is why it is looked
            // up here and not on the builder.
            val b = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            b.setOnClickListener {
                val amount = binding.amountEditText.text

                // Check amount / cultivar / contract selected
                if (amount.isEmpty() || amount.toString() == ".") {
                    GeneralHelper.displayErrorAlert(context, "An amount was not specified")
                } else if (ticket!!.cultivarId.isEmpty()) {
                    GeneralHelper.displayErrorAlert(context, "A cultivar must be specified")
                } else if (ticket!!.contractId.isEmpty() && (ticket!!.subType == TicketSubType.OutgoingFromPaddock)) {
                    GeneralHelper.displayErrorAlert(
                        context,
                        "An outgoing ticket set to direct from paddock must be assigned to a contract"
                    )
                } else if (ticket!!.contractId.isEmpty()) {
                    // Warn
                    val confirmBuilder = AlertDialog.Builder(this.context)
                    confirmBuilder.setTitle("Missing contract")
                    confirmBuilder.setMessage("Are you sure you wish to create an outgoing ticket with no contract?")
                    confirmBuilder.setNegativeButton("Cancel") { confirmDialog: DialogInterface, _: Int ->
                        confirmDialog.dismiss()
                    }
                    // The amount is parsed and saved only on confirmation. Cancelling leaves the
                    // ticket and the outer dialog untouched.
                    confirmBuilder.setPositiveButton("Create") { confirmDialog: DialogInterface, _: Int ->
                        ticket!!.amount = amount.toString().toDouble()
                        this.doneClicked()
                        confirmDialog.dismiss()
                        this.alertDialog!!.dismiss()
                    }
                    confirmBuilder.create().show()
                } else {
                    ticket!!.amount = amount.toString().toDouble()
                    this.doneClicked()
                    this.alertDialog!!.dismiss()
                }
            }
        }


        isDialog = true

        return alertDialog!!
    }

    /**
     * After dismissal the binding is gone, and any later use of binding throws.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Free up the memory
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Setup data binding
        if (_binding == null) {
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
        // The adapters are fields that outlive the view, so stale rows are cleared before the view
        // is filled again.
        farmsAdapter.clearTicketFarms()
        farmsAdapter.clearFarms()

        traitsRecyclerView = binding.activityTraitsList
        traitsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        traitsRecyclerView!!.adapter = traitsAdapter
        traitsAdapter.clearAvailableTraits()

        // Setup flags
        weighbridgeEnabled = ticket!!.tareWeight > 0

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
        setupEditTextListeners(binding.companyEditText, "transportCo", ticket!!.transportCo)
        setupEditTextListeners(binding.truckDriverEditText, "driverName", ticket!!.driverName)
        setupEditTextListeners(binding.truckRegoEditText, "rego", ticket!!.rego)
        setupEditTextListeners(binding.externalDocketNoEditText, "externalDocketNo", ticket!!.externalDocketNo)


        setupEditTextListeners(binding.editTextNotes, "notes", ticket!!.notes)
        // The settlement number listener needs only grain contracts to be enabled. The settlement
        // layout below also needs the view permission.
        if (GeneralHelper.user.grainContractsEnabled()) {
            setupEditTextListeners(binding.settlementNoEditText, "settlementNo", ticket!!.settlementNo)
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

        // The change log link is shown and made clickable only when the ticket has log entries.
        if (ticket!!.changeLogs.count() > 0) {
            binding.changeLogsTextView.visibility = View.VISIBLE
            binding.changeLogsTextView.setOnClickListener { changeLogsClicked() }
        } else {
            binding.changeLogsTextView.visibility = View.GONE
        }

        // Retrieve and cache the system's default "short" animation time.
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        // A read-only ticket never sets up paddock swiping.
        if (readOnly) {
            requireActivity().setTitle("Outgoing Ticket History")
        } else {
            if (GeneralHelper.user.grainInventoryEnabled()) {
                initPaddockSwipe()
            }
        }

        // The cultivar label is clickable only while no cultivar is set. In that case the picker
        // also opens on its own 300 ms after the view is built.
        if (ticket!!.cultivarId.isEmpty()) {
            binding.textViewCultivar.setOnClickListener { cultivarClicked() }

            // Cultivar not set, display the select cultivar screen
            val handler = Handler()
            handler.postDelayed({
                cultivarClicked()
            }, 300)
        }

        return binding.root

    }

    /*
   ---------------------------------------------------------------------------------------------------------------
   Farm List Callback
   ---------------------------------------------------------------------------------------------------------------
    */
    interface OnFarmListInteractionListener {
        fun onListInteractionListener(farm: TicketFarm)
        fun onListInteractionListener(ticketSilo: TicketSilo)
    }

    inner class SelectPaddockDoneListener(private var parent: OutgoingGrainDetailFragment) :
        SelectTicketPaddocksFragment.OnSelectTicketPaddockDoneListener {

        /*
        ---------------------------------------------------------------------
        OnSelectTicketPaddockDoneListener Implementation
        ---------------------------------------------------------------------
         */
        override fun onDoneClicked(paddockTickets: ArrayList<TicketPaddock>) {
            // The ticket keeps copies, not the list passed in. The comparison below still uses the
            // passed list against the farm's current paddocks.
            var ticketsCopy = ArrayList<TicketPaddock>()
            paddockTickets.forEach {
                ticketsCopy.add(it.copy())
            }

            // Only update farm ticket if there are change
            val farm =
                ticket!!.ticketFarms.find { it.id == paddockTickets[0].inventoryFarmId }
            if (farm != null) {
                if (GeneralHelper.hasChanged(farm.ticketPaddocks, paddockTickets)) {
                    farm.ticketPaddocks = ticketsCopy
                    farm.recalculateTotal()
                    ticket!!.recalculateTotal()

                    // Once the farm and ticket totals are recalculated, the amount field shows the
                    // new ticket total, to two decimals with trailing zeros dropped.
                    parent.binding.amountEditText.setText(GeneralHelper
                        .getDecimalString(ticket!!.amount, 2, truncateZeroDecimals = true))
                }
            }
        }
    }

    inner class EditSiloDoneListener(private var parent: OutgoingGrainDetailFragment) :
        EditTicketSiloDetailsFragment.OnEditTicketSiloDetailsDoneListener {
        override fun onDoneClicked(
            amountType: Int,
            amount: Double,
            growerRegistrationId: String,
            selectedWeighbridge: String
        ) {
            // Each silo takes two slots, one per amount type, so the slot is silo index times two
            // plus amountType. For example, silo 2 with amountType 1 writes slot 5.
            var index = (parent.selectedSiloIndex * 2) + amountType
            // No silos yet: write to the first slot
            if (parent.selectedSiloIndex == 0 && parent.ticket!!.ticketSilos.size == 0) {
                index = 0
            }
            parent.ticket!!.updateTicketSilo(index, amount, growerRegistrationId, selectedWeighbridge)

            parent.binding.amountEditText.setText(GeneralHelper
                .getDecimalString(parent.ticket!!.amount, 2, truncateZeroDecimals = true))

        }
    }

    companion object {
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"

        /**
         * The ticket and read-only flag travel as arguments so that onCreate can restore them.
         */
        fun newInstance(ticket: Ticket, readOnly: Boolean): OutgoingGrainDetailFragment {
            val fragment = OutgoingGrainDetailFragment()
            val bundle = Bundle()
            bundle.putParcelable(ARG_ITEM_ID, ticket)
            bundle.putBoolean(ARG_READ_ONLY, readOnly)
            fragment.arguments = bundle
            return fragment
        }
    }

}
