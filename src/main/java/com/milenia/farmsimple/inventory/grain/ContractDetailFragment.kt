/*
 * Shows one grain contract and lets the user edit it, either as a pop-up dialog opened from a
 * ticket or embedded in an activity layout that supplies the status buttons. newInstance packs the
 * contract, read-only flag, optional ticket and optional contract list into arguments, and
 * onCreate unpacks them. onCreateView binds the layout and calls setupContractDetails, which fills
 * every widget and attaches listeners; each edit goes back as a small field map to
 * contract.update. onStart attaches farm and silo listeners, and once all their first loads
 * report, checkInitialLoadComplete redraws the details so farm names resolve. File upload and
 * download share the downloadingFile flag, and createPdf renders the contract and its outgoing
 * tickets into a PDF that is opened in an external viewer.
 */
package com.milenia.farmsimple.inventory.grain

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentContractBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.models.SiloUnits
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.models.assets.ViewPermissionsMap
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.models.inventory.ContractStatus
import com.milenia.farmsimple.models.inventory.PriceAdjustmentUnits
import com.milenia.farmsimple.models.inventory.SiloAmountsType
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.models.settings.CropYear
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.EditTextType
import com.milenia.farmsimple.utils.FileHelper
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage

import java.io.File
import java.text.DateFormat
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

/**
 * mListener arrives through the constructor, not the arguments bundle. Because it has a default
 * value, Kotlin also generates a no-argument constructor, and an instance built that way has a
 * null listener. Every onDone call is then skipped.
 */
class ContractDetailFragment(
    private val mListener: OnDoneListener? = null
) : BaseDialogFragment() {

    /**
     * onDone receives the id of the contract the caller should keep. The dialog's OK button sends
     * the current contract's id, and the change-contract picker sends the id of the newly chosen
     * contract.
     */
    interface OnDoneListener {
        fun onDone(contractId: String)
    }

    /**
     * Receives an edited value already parsed to a Double. It is used for the contract price,
     * after the currency listeners have checked that the value differs from contract.price.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    /**
     * Receives an edited whole-number value. It is used for payment terms, after
     * setupEditTextIntListeners has checked that the value differs from contract.paymentTerms.
     */
    interface OnEditTextIntValueChange {
        fun onValueChangeListener(value: Int)
    }

    /**
     * The files adapter calls this with the row the user tapped. The fragment's adapter forwards
     * it straight to openFile.
     */
    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }

    /**
     * Backing field for the view binding. onDismiss and onDestroyView set it back to null.
     */
    private var _binding: FragmentContractBinding? = null
    /**
     * Throws if read while _binding is null. Code that uses it, such as the crop-year callback,
     * must therefore run while the view exists.
     */
    internal val binding get() = _binding!!

    /**
     * Set in onCreate from ARG_CONTRACT_ITEM. Apart from the null checks in setupContractDetails,
     * configureStatusButtons, statusActionButtonClicked and createPdf, the methods dereference it
     * with !!, so they assume it has been set.
     */
    internal var contract: Contract? = null
    /**
     * Becomes true only in onCreateDialog. onCreateView reads it to choose between dialog mode
     * (change-contract link and PDF button) and embedded mode (activity status bar and
     * swipe-to-delete).
     */
    private var isDialog: Boolean = false
    /**
     * When true, or when the user lacks grainContractsEnabled, setupContractDetails greys out and
     * disables the editable widgets. Embedded mode then also skips the swipe handler and the
     * status button's click listener.
     */
    private var readOnly: Boolean = false
    /**
     * Needed only in dialog mode, where it is handed to SelectContractDialogFragment when the user
     * changes the contract.
     */
    internal var ticket: Ticket? = null
    private var alertDialog: AlertDialog? = null
    private var buttonsView: LinearLayout? = null
    /**
     * Candidates offered by the change-contract picker. onCreate replaces this with the
     * ARG_ALL_CONTRACTS list when one was supplied.
     */
    var contracts: ArrayList<Contract> = arrayListOf()
    /**
     * Filled by the farm child listener in setupFarmObservers, each farm with its own silos list.
     * setupContractDetails uses it for assigned farm names, and createPdf uses it to resolve silo
     * and farm names on tickets.
     */
    var farms: ArrayList<Farm> = arrayListOf()
    /**
     * Stays true until the single-value read of the farms node completes. checkInitialLoadComplete
     * waits on it.
     */
    var farmsInitialLoad = true
    /**
     * True until checkInitialLoadComplete has run its one redraw. After that, later calls return
     * at once.
     */
    var initialLoad = true
    private var statusActionButton: Button? = null
    private var statusInfoTextView: TextView? = null

    /**
     * Says which figures the progress panel shows: true for fulfilled, false for remaining.
     * setupContractDetails resets it to true on every render.
     */
    internal var viewFulfilled = true

    /**
     * The EditText that currently has focus, set and cleared by the focus listeners.
     * setupContractDetails skips rewriting the price field while it is focused, so a redraw after
     * the farms load does not overwrite what the user is typing.
     */
    private var focusedEditText: EditText? = null

    private var filesRecyclerView: RecyclerView? = null
    /**
     * Created with the fragment rather than with the view, so it outlives view recreation.
     * onCreateView therefore clears it before setupContractDetails refills it from contract.files.
     */
    private var filesAdapter: FilesRecyclerViewAdapter = FilesRecyclerViewAdapter(object :
        OnFilesListInteractionListener {
        override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
            openFile(selectedFile)
        }
    })
    /**
     * Shared guard for uploads and downloads. While it is true, the Add link ignores taps and
     * openFile will not start a second download.
     */
    internal var downloadingFile: Boolean = false

    companion object {
        const val ARG_CONTRACT_ITEM = "item_id"
        const val ARG_READ_ONLY = "read_only"
        const val ARG_TICKET_ITEM = "ticket_item"
        const val ARG_ALL_CONTRACTS = "all_contracts"

        /**
         * The ticket and allContracts arguments may be null. putParcelable stores the key even
         * then, and onCreate's null checks leave the fields at their defaults.
         */
        fun newInstance(
            mListener: OnDoneListener?,
            contract: Contract,
            readOnly: Boolean,
            ticket: Ticket? = null,
            allContracts: ArrayList<Contract>? = null
        ): ContractDetailFragment {
            val fragment = ContractDetailFragment(mListener)
            val args = Bundle().apply {
                putParcelable(ARG_CONTRACT_ITEM, contract)
                putBoolean(ARG_READ_ONLY, readOnly)
                putParcelable(ARG_TICKET_ITEM, ticket)
                putParcelableArrayList(ARG_ALL_CONTRACTS, allContracts)
            }
            fragment.arguments = args
            return fragment
        }

        /**
         * Flips the progress panel between fulfilled and remaining figures.
         */
        internal fun handleClick(fragment: ContractDetailFragment, progressTitleTextView: TextView, progressAmountTextView: TextView,
                                 progressPercentageTextView: TextView, progressBar: ProgressBar, v: View) {
            // Flips the flag first, then renders the state it now holds. Each percentage goes to
            // the bar through toInt, which truncates, so 62.7 shows as "62.7%" in the text but as
            // 62 on the bar.
            fragment.viewFulfilled = !fragment.viewFulfilled
            val contract = fragment.contract!!
            if (fragment.viewFulfilled) {
                progressTitleTextView.text = fragment.getString(R.string.title_fulfilled)
                progressAmountTextView.text = GeneralHelper.doubleToString(contract.getTotalFulfilled()) + " " + SiloUnits.Tonnes.string()
                val percentage = contract.getTotalFulfilledAsPercentage()
                progressPercentageTextView.text = GeneralHelper.doubleToString(percentage) + "%"
                progressBar.progress = percentage.toInt()
            } else {
                progressTitleTextView.text = fragment.getString(R.string.title_remaining)
                progressAmountTextView.text = GeneralHelper.doubleToString(contract.getTotalRemaining()) + " " + SiloUnits.Tonnes.string()
                val remainingPercentage = contract.getTotalRemainingAsPercentage()
                progressPercentageTextView.text = GeneralHelper.doubleToString(remainingPercentage) + "%"
                progressBar.progress = remainingPercentage.toInt()
            }
        }
    }

    /**
     * Each argument is read only when its key is present and kept only when non-null. A missing or
     * null entry leaves the field's default in place, such as a null contract or an empty
     * contracts list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey(ARG_CONTRACT_ITEM)) {
                // From API 33 (TIRAMISU) the typed getParcelable overload is used. Older releases
                // fall back to the deprecated untyped call, which returns the same object here.
                val itemTemp: Contract? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_CONTRACT_ITEM, Contract::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable(ARG_CONTRACT_ITEM)
                }
                if (itemTemp != null) {
                    contract = itemTemp
                }
            }
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
            if (it.containsKey(ARG_TICKET_ITEM)) {
                val itemTemp: Ticket? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_TICKET_ITEM, Ticket::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable(ARG_TICKET_ITEM)
                }
                if (itemTemp != null) {
                    ticket = itemTemp
                }
            }
            // Only a non-null list replaces contracts. Otherwise the picker in dialog mode is
            // offered an empty list.
            if (it.containsKey(ARG_ALL_CONTRACTS)) {
                val itemTemp: ArrayList<Contract>? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        it.getParcelableArrayList(ARG_ALL_CONTRACTS, Contract::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        it.getParcelableArrayList(ARG_ALL_CONTRACTS)
                    }
                if (itemTemp != null) {
                    contracts = itemTemp
                }
            }
        }
    }

    /**
     * Inflates the binding here so onCreateView finds _binding already set and reuses the same
     * view tree inside the dialog. The OK button reports contract!!.id to the listener before
     * dismissing, while Cancel only dismisses.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentContractBinding.inflate(layoutInflater)

        val builder = AlertDialog.Builder(activity).apply {
            setView(binding.root)
            setTitle("Contract")
            setPositiveButton("OK") { dialog, _ ->
                mListener?.onDone(contract!!.id)
                dialog.dismiss()
            }

            setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
        }
        alertDialog = builder.create()
        // Marks dialog mode. onCreateView only sees this when onCreateDialog has run before it,
        // which happens when the fragment is shown as a dialog.
        isDialog = true

        return alertDialog!!
    }

    /**
     * Drops the binding when the dialog closes, alongside onDestroyView doing the same for the
     * embedded case.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _binding = null
    }

    /**
     * Wires the files list, fills the details, then sets up the mode-specific controls. The branch
     * taken depends on isDialog.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // In dialog mode the binding already exists from onCreateDialog and must not be replaced,
        // or the dialog would show a different view tree from the one configured here.
        if (_binding == null) {
            _binding = FragmentContractBinding.inflate(inflater, container, false)
        }

        filesRecyclerView = binding.filesList
        filesRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        filesRecyclerView!!.adapter = filesAdapter
        // The adapter outlives the view, so any earlier file rows are cleared.
        // setupContractDetails adds the contract's files back.
        filesAdapter.clearFileItems()

        val rootView: ScrollView = binding.root
        setupContractDetails(rootView)

        // Embedded mode looks up the status bar in the host activity by id. The host layout must
        // contain contract_buttons, contract_status_info_text_view and
        // contract_status_action_button, or the !! dereferences below throw.
        if (!isDialog) {
            buttonsView = requireActivity().findViewById(R.id.contract_buttons)
            statusInfoTextView = requireActivity().findViewById(R.id.contract_status_info_text_view)
            statusActionButton = requireActivity().findViewById(R.id.contract_status_action_button)
            buttonsView!!.visibility = View.VISIBLE
            configureStatusButtons()
            // Read-only embedded views still show the status text from configureStatusButtons, but
            // get no swipe-to-delete and no status action.
            if (!readOnly) {
                initFilesSwipe()
                statusActionButton!!.setOnClickListener { statusActionButtonClicked() }
            }
        } else {
            binding.dialogItemsLinearLayout.visibility = View.VISIBLE
            binding.changeContractTextView.setOnClickListener {
                // Needs the ticket argument. If the user picks another contract, the listener is
                // told the new id and this dialog closes, so the caller can reopen or reassign.
                SelectContractDialogFragment(
                    ticket!!,
                    contracts,
                    object : SelectContractDialogFragment.OnContractChangedListener {
                        override fun onContractChanged(contractId: String) {
                            mListener?.onDone(contractId)
                            dismiss()
                        }
                    }
                ).show(requireActivity().supportFragmentManager, "dialog" )
            }
            val contractPdfImageView = binding.contractPdfImageView
            // The PDF button appears only for users with the GrainContracts view permission. The
            // same permission gates the progress and payment sections in setupContractDetails.
            if (GeneralHelper.user.hasViewPermission(ViewPermissionsMap.GrainContracts)) {
                contractPdfImageView.visibility = View.VISIBLE
                contractPdfImageView.setOnClickListener {
                    createPdf()
                }
            } else {
                contractPdfImageView.visibility = View.GONE
            }
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Attaches the Firebase observers each time the fragment starts. In dialog mode it also
     * stretches the dialog window to full width, which needs the window that exists once the
     * dialog has been created.
     */
    override fun onStart() {
        super.onStart()
        setupFarmObservers()
        if (isDialog) {
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Runs setupContractDetails once, after all first loads are done: the farms value read and
     * every known farm's silos value read. For example, with farms A and B where only A's silos
     * have reported, the loop returns on B; B's later callback passes every check. With no farms
     * at all, the farms read alone completes it.
     */
    private fun checkInitialLoadComplete() {
        if (farmsInitialLoad || !initialLoad) return
        for (farm in farms) {
            if (farm.silosInitialLoad) return
        }
        initialLoad = false
        // The view may already be gone if the callbacks arrive after the fragment was torn down,
        // so the redraw is skipped then.
        if (view != null) {
            setupContractDetails(requireView())
        }
    }

    /**
     * Listens to the subscriber's farms node. For each new farm it also listens to that farm's
     * silos node. Single-value reads on both levels drive checkInitialLoadComplete.
     */
    private fun setupFarmObservers() {
        val farmsQuery: DatabaseReference =
            db.child(String.format("subscribers/%s/farms", GeneralHelper.subscription.id))
        val farmsChildEventListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Each snapshot becomes a Farm keyed by its database key. The farm's url is used
                // below to reach its silos.
                val addedFarm = Farm(dataSnapshot.key!!, dataSnapshot)
                var duplicate = -1
                // A farm whose id is already in farms is ignored entirely. No second silo listener
                // is attached, so onStart running again does not duplicate farms or silo
                // listeners.
                for ((i, farm) in farms.withIndex()) {
                    if (farm.id == addedFarm.id) {
                        duplicate = i
                        break
                    }
                }
                if (duplicate == -1) {
                    farms.add(addedFarm)
                    // Resolves the farm's own database location from its url. Silos are then read
                    // from its "silos" child.
                    val farmRef = FirebaseDatabase.getInstance().getReferenceFromUrl(addedFarm.url)
                    val silosQuery: DatabaseReference =
                        farmRef.child("silos")
                    val silosChildEventListener: ChildEventListener = object : ChildEventListener {
                        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                            val silo = Silo(dataSnapshot.key!!, dataSnapshot)
                            // Skips a silo id that is already present in this farm's list, so
                            // repeated add events leave one entry per silo.
                            if (addedFarm.silos.none { it.id == silo.id }) {
                                addedFarm.silos.add(silo)
                            }
                        }

                        // Changes, removals and moves are ignored. After a silo has been added,
                        // its later edits do not reach this screen.
                        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        }

                        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                        }

                        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        }

                        override fun onCancelled(error: DatabaseError) {
                        }
                    }
                    // Ordered by name, so child events, and with them the silos list, arrive in
                    // name order.
                    silosQuery.orderByChild("name")
                        .addChildEventListener(silosChildEventListener)
                    // Registers the query and listener pair with appendChildFirebaseObserver, as
                    // is done for the farms query below.
                    appendChildFirebaseObserver(
                        silosQuery,
                        silosChildEventListener
                    )
                    // Value event listener for the farm's silos initial load
                    val farmValueEventListener: ValueEventListener = object : ValueEventListener {
                        // Fires once, after the first read of this farm's silos. Clearing the
                        // farm's flag lets checkInitialLoadComplete proceed once every farm has
                        // reported.
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            addedFarm.silosInitialLoad = false
                            checkInitialLoadComplete()
                        }

                        override fun onCancelled(error: DatabaseError) {
                        }
                    }
                    // This one-off read is what marks the farm's silos as loaded. The child
                    // listener above keeps adding silos afterwards.
                    silosQuery.addListenerForSingleValueEvent(farmValueEventListener)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        // Farms are added in name order. Like the silo listener, it reacts only to additions.
        farmsQuery.orderByChild("name").addChildEventListener(farmsChildEventListener)
        appendChildFirebaseObserver(farmsQuery, farmsChildEventListener)

        // Fires once, after the whole farms node has been read, and ends the farms part of the
        // initial wait.
        val contractsFarmEL: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        farmsQuery.addListenerForSingleValueEvent(contractsFarmEL)
    }

    /**
     * Fills every widget from contract and chooses between read-only and editable wiring. It does
     * nothing when contract is null. It usually runs twice, once from onCreateView and again after
     * the farm load, and each run replaces the click, editor and focus listeners set by the
     * previous one.
     */
    internal fun setupContractDetails(view: View) {
        if (contract != null) {
            val contractNoEditText = view.findViewById<EditText>(R.id.contract_no_edit_text)
            contractNoEditText.setText(contract!!.contractNo)

            val startDateButton = view.findViewById<TextView>(R.id.textViewStartDate)
            startDateButton.text = contract!!.startDateString()
            startDateButton.visibility = View.VISIBLE
            val endDateButton = view.findViewById<TextView>(R.id.textViewEndDate)
            endDateButton.text = contract!!.endDateString()
            endDateButton.visibility = View.VISIBLE

            val buyerEditText = view.findViewById<EditText>(R.id.buyer_edit_text)
            buyerEditText.setText(contract!!.buyer)
            val destinationEditText = view.findViewById<EditText>(R.id.destination_edit_text)
            destinationEditText.setText(contract!!.destination)

            val assignedFarmsLayout: LinearLayout =
                view.findViewById(R.id.assigned_farms_layout)
            // The assigned-farms row exists only when enterprise features are available. Its text
            // comes from getFarmNames over farms, which may still be empty on the first render;
            // the redraw after loading fills it in.
            if (GeneralHelper.enterpriseAvailable()) {
                assignedFarmsLayout.visibility = View.VISIBLE

                val assignedFarmsTextView =
                    view.findViewById<TextView>(R.id.assigned_farms_text_view)
                assignedFarmsTextView.text = contract!!.getFarmNames(farms)
                val farmPermissionsButton = view.findViewById<TextView>(R.id.farm_permissions_button)
                // Only editable views whose user has grainContractsEnabled get the permissions
                // button. After a selection, the row is refreshed from the contract and the
                // current farms.
                if (!readOnly && GeneralHelper.user.grainContractsEnabled()) {
                    farmPermissionsButton.visibility = View.VISIBLE
                    farmPermissionsButton.setOnClickListener {
                        SelectAssignedFarmsFragment.newInstance(
                            contract!!,
                            object : SelectAssignedFarmsFragment.OnFragmentInteractionListener {
                                override fun onFarmsSelected() {
                                    assignedFarmsTextView.text = contract!!.getFarmNames(farms)
                                }
                            }
                        ).show(requireActivity().supportFragmentManager, "dialog")
                    }
                } else {
                    farmPermissionsButton.visibility = View.GONE
                }
            } else {
                assignedFarmsLayout.visibility = View.GONE
            }

            val progressLinearLayout: LinearLayout =
                view.findViewById(R.id.fulfilment_and_chart_layout)
            // The fulfilment panel and chart button need the GrainContracts view permission.
            // Without it the whole layout is hidden.
            if (GeneralHelper.user.hasViewPermission(ViewPermissionsMap.GrainContracts)) {
                progressLinearLayout.visibility = View.VISIBLE

                val progressTitleTextView =
                    view.findViewById<TextView>(R.id.fulfilledTitleTextView)
                // Every render starts on the fulfilled view, even if the user had switched to
                // remaining before the redraw.
                viewFulfilled = true
                progressTitleTextView.text = getString(R.string.title_fulfilled)
                val progressAmountTextView = view.findViewById<TextView>(R.id.textViewFulfilledAmount)
                progressAmountTextView.text =
                    GeneralHelper.doubleToString(contract!!.getTotalFulfilled()) + " " + SiloUnits.Tonnes.string()
                val progressPercentageTextView =
                    view.findViewById<TextView>(R.id.textViewFulfilledPercentage)
                val fulfilledAsPercentage = contract!!.getTotalFulfilledAsPercentage()
                progressPercentageTextView.text =
                    GeneralHelper.doubleToString(fulfilledAsPercentage) + "%"

                val progressBar =
                    view.findViewById<ProgressBar>(R.id.contract_fulfilled_progress_bar)
                progressBar.progress = fulfilledAsPercentage.toInt()

                val progressBarSwitchButton = view.findViewById<ImageButton>(R.id.switchBarButton)
                // Toggles the panel in the same way as handleClick, but through the views captured
                // here. For example, from fulfilled it switches to the title_remaining string with
                // getTotalRemaining tonnes and getTotalRemainingAsPercentage.
                progressBarSwitchButton.setOnClickListener {
                    viewFulfilled = !viewFulfilled
                    if (viewFulfilled) {
                        progressTitleTextView.text = getString(R.string.title_fulfilled)
                        progressAmountTextView.text =
                            GeneralHelper.doubleToString(contract!!.getTotalFulfilled()) + " " + SiloUnits.Tonnes.string()
                        val percentage = contract!!.getTotalFulfilledAsPercentage()
                        progressPercentageTextView.text =
                            GeneralHelper.doubleToString(percentage) + "%"
                        progressBar.progress = percentage.toInt()
                    } else {
                        progressTitleTextView.text = getString(R.string.title_remaining)
                        progressAmountTextView.text =
                            GeneralHelper.doubleToString(contract!!.getTotalRemaining()) + " " + SiloUnits.Tonnes.string()
                        val remainingPercentage =
                            contract!!.getTotalRemainingAsPercentage()
                        progressPercentageTextView.text =
                            GeneralHelper.doubleToString(remainingPercentage) + "%"
                        progressBar.progress = remainingPercentage.toInt()
                    }
                }

                // Opens the chart dialog for the current contract object.
                val contractChartButton = view.findViewById<ImageButton>(R.id.contractChartButton)
                contractChartButton.setOnClickListener {
                    ContractChartDialogFragment.newInstance(
                        contract
                    ).show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                progressLinearLayout.visibility = View.GONE
            }

            // Cultivar
            val commodityTextView = view.findViewById<TextView>(R.id.textViewCommodity)
            // A non-empty commodity string takes priority over cultivarIds. Otherwise each id is
            // resolved, and an id that is not found or has an empty name becomes "Unknown". For
            // example, ids for a cultivar named "Wheat X" and an unknown id join to "Wheat X,
            // Unknown".
            val selectCultivarStrings = arrayListOf<String>()
            if (contract!!.commodity.isNotEmpty()) {
                selectCultivarStrings.add(contract!!.commodity)
            } else if (contract!!.cultivarIds.isNotEmpty()) {
                for (cultId in contract!!.cultivarIds) {
                    val cultivar = GeneralHelper.getCultivar(cultId, GeneralHelper.cultivars)
                    if (cultivar != null) {
                        if (cultivar.name.isEmpty()) {
                            selectCultivarStrings.add("Unknown")
                        } else {
                            selectCultivarStrings.add(cultivar.name)
                        }
                    } else {
                        selectCultivarStrings.add("Unknown")
                    }
                }
            }
            // With nothing to show, editable views invite a choice with the select string, while
            // read-only views say not_specified.
            if (selectCultivarStrings.isEmpty()) {
                if (readOnly || !GeneralHelper.user.grainContractsEnabled()) {
                    commodityTextView.text = getString(R.string.not_specified)
                } else {
                    commodityTextView.text = getString(R.string.select)
                }
            } else {
                val cultivarsStr = selectCultivarStrings.joinToString()
                commodityTextView.text = cultivarsStr
            }

            // Crop Year
            val cropYearTextView =
                view.findViewById<TextView>(R.id.crop_year_display_text_view)
            // An empty cropYearDisplay means the contract is not tied to a crop year and is shown
            // as all_years.
            if (contract!!.cropYearDisplay.isNotEmpty()) {
                cropYearTextView.text = contract!!.cropYearDisplay
            } else {
                cropYearTextView.text = getString(R.string.all_years)
            }

            // Quantity
            val quantityEditText = view.findViewById<EditText>(R.id.quantity_edit_text)
            // Quantity is shown through doubleToString. Its listener, set further down, compares
            // edits against quantity.toString() instead.
            quantityEditText.setText(GeneralHelper.doubleToString(contract!!.quantity))
            val gradeEditText = view.findViewById<EditText>(R.id.grade_edit_text)
            gradeEditText.setText(contract!!.grade)
            val toleranceEditText = view.findViewById<EditText>(R.id.tolerance_edit_text)
            toleranceEditText.setText(contract!!.tolerance)

            // Payment
            val paymentLayout = view.findViewById<LinearLayout>(R.id.contract_payment_layout)
            if (GeneralHelper.user.hasViewPermission(ViewPermissionsMap.GrainContracts)) {
                paymentLayout.visibility = View.VISIBLE

                val termsEditText = view.findViewById<EditText>(R.id.payment_terms_edit_text)
                // Payment terms are edited as a whole number. The value goes through
                // setupEditTextIntListeners to contract.update under "paymentTerms".
                termsEditText.setText(contract!!.paymentTerms.toString())
                if (readOnly || !GeneralHelper.user.grainContractsEnabled()) {
                    termsEditText.setTextColor(Color.DKGRAY)
                    termsEditText.isEnabled = false
                } else {
                    termsEditText.setTextColor(Color.BLACK)
                    termsEditText.isEnabled = true
                    setupEditTextIntListeners(termsEditText,
                        object : OnEditTextIntValueChange {
                            override fun onValueChangeListener(value: Int) {
                                contract!!.update(hashMapOf("paymentTerms" to value))
                            }
                        })
                }

                // The currency formatter follows the contract's own priceCurrency locale, so the
                // symbol and separators match that currency, not the device locale.
                val nf = NumberFormat.getCurrencyInstance(contract!!.priceCurrency.locale())
                val priceEditText = view.findViewById<EditText>(R.id.base_price_edit_text)
                // Leaves the price text alone while the user is editing it. The focus listener
                // shows a plain number during editing and reformats it on exit.
                if (focusedEditText != priceEditText) {
                    priceEditText.setText(nf.format(contract!!.price))
                }
                if (readOnly || !GeneralHelper.user.grainContractsEnabled()) {
                    priceEditText.setTextColor(Color.DKGRAY)
                    priceEditText.isEnabled = false
                } else {
                    priceEditText.setTextColor(Color.BLACK)
                    priceEditText.isEnabled = true
                    setupEditCurrencyTextListeners(priceEditText,
                        object : OnEditTextValueChange {
                            override fun onValueChangeListener(value: Double) {
                                contract!!.update(hashMapOf("price" to value))
                            }
                        })
                }

                // In editable mode the units label is styled as a link and opens the per-tonne or
                // total picker.
                val priceUnitsTextView = view.findViewById<TextView>(R.id.textViewPaymentAdjUnits)
                priceUnitsTextView.text = contract!!.priceUnits.string()
                if (readOnly || !GeneralHelper.user.grainContractsEnabled()) {
                    priceUnitsTextView.setTextColor(Color.DKGRAY)
                    priceUnitsTextView.isEnabled = false
                } else {
                    priceUnitsTextView.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_link
                        )
                    )
                    priceUnitsTextView.setOnClickListener { priceAdjUnitsClicked() }
                    priceUnitsTextView.isEnabled = true
                }
            } else {
                paymentLayout.visibility = View.GONE
            }

            // Notes
            val mNotesView = view.findViewById<EditText>(R.id.editTextNotes)
            // Empty notes show none when read-only. When editable and not focused, they show a
            // grey placeholder written as real text into the field; the focus listener clears it
            // on focus and puts it back when the field is left empty.
            if (contract!!.notes.isEmpty()) {
                if (readOnly || !GeneralHelper.user.grainContractsEnabled()) {
                    mNotesView.setText(getString(R.string.none))
                } else {
                    if (!mNotesView.hasFocus()) {
                        mNotesView.setText(getString(R.string.notes_empty_message))
                        mNotesView.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                mNotesView.setText(contract!!.notes)
            }

            // Files
            if (contract!!.files.isNotEmpty()) {
                filesAdapter.setFileItems(contract!!.files)
            }
            filesAdapter.notifyDataSetChanged()

            val addFile = view.findViewById<TextView>(R.id.addFile)
            // Read-only views blank the Add link's text and disable it rather than hiding the
            // view.
            if (readOnly || !GeneralHelper.user.grainContractsEnabled()) {
                addFile.setTextColor(Color.DKGRAY)
                addFile.text = ""
                addFile.isEnabled = false
            } else {
                addFile.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                addFile.isEnabled = true
                addFile.text = getString(R.string.add)
                addFile.setOnClickListener {
                    // Ignores taps while a transfer is running, since only one upload or download
                    // is tracked at a time.
                    if (!downloadingFile) addFileClicked()
                }
            }

            // Read-only views, and users without grainContractsEnabled, get every field disabled
            // and greyed.
            if (readOnly || !GeneralHelper.user.grainContractsEnabled()) {
                startDateButton.setTextColor(Color.DKGRAY)
                startDateButton.isEnabled = false
                endDateButton.setTextColor(Color.DKGRAY)
                endDateButton.isEnabled = false
                commodityTextView.setTextColor(Color.DKGRAY)
                commodityTextView.isEnabled = false
                cropYearTextView.setTextColor(Color.DKGRAY)
                cropYearTextView.isEnabled = false

                contractNoEditText.isEnabled = false
                contractNoEditText.setTextColor(Color.DKGRAY)
                buyerEditText.isEnabled = false
                buyerEditText.setTextColor(Color.DKGRAY)
                destinationEditText.isEnabled = false
                destinationEditText.setTextColor(Color.DKGRAY)
                quantityEditText.isEnabled = false
                quantityEditText.setTextColor(Color.DKGRAY)
                gradeEditText.isEnabled = false
                gradeEditText.setTextColor(Color.DKGRAY)
                toleranceEditText.isEnabled = false
                toleranceEditText.setTextColor(Color.DKGRAY)
                mNotesView.isEnabled = false
                mNotesView.setTextColor(Color.DKGRAY)
            } else {
                startDateButton.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                startDateButton.isEnabled = true
                startDateButton.setOnClickListener { startDateClicked() }
                endDateButton.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                endDateButton.isEnabled = true
                endDateButton.setOnClickListener { endDateClicked() }
                commodityTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                commodityTextView.isEnabled = true
                commodityTextView.setOnClickListener { commodityClicked() }
                cropYearTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                cropYearTextView.isEnabled = true
                cropYearTextView.setOnClickListener { cropYearClicked() }

                // Each text field sends its own database key. Its starting value is captured at
                // this render, and an edit is only sent when the text differs from that value.
                contractNoEditText.isEnabled = true
                setupEditTextListeners(
                    contractNoEditText,
                    EditTextType.String,
                    "contractNo",
                    contract!!.contractNo
                )
                buyerEditText.isEnabled = true
                setupEditTextListeners(
                    buyerEditText,
                    EditTextType.String,
                    "buyer",
                    contract!!.buyer
                )
                destinationEditText.isEnabled = true
                setupEditTextListeners(
                    destinationEditText,
                    EditTextType.String,
                    "destination",
                    contract!!.destination
                )
                quantityEditText.isEnabled = true
                // Decimal type means the text is parsed to a Double before it is written.
                // Unparsable text is stored as 0.0.
                setupEditTextListeners(
                    quantityEditText,
                    EditTextType.Decimal,
                    "quantity",
                    contract!!.quantity.toString()
                )
                gradeEditText.isEnabled = true
                setupEditTextListeners(
                    gradeEditText,
                    EditTextType.String,
                    "grade",
                    contract!!.grade
                )
                toleranceEditText.isEnabled = true
                setupEditTextListeners(
                    toleranceEditText,
                    EditTextType.String,
                    "tolerance",
                    contract!!.tolerance
                )
                mNotesView.isEnabled = true
                setupEditTextListeners(
                    mNotesView, EditTextType.String, "notes",
                    contract!!.notes
                )
            }
        }
    }

    /**
     * Sets the embedded status bar from the contract status: Planned offers Start, InProgress
     * offers Finish, and anything else is treated as completed and offers Re-open. Uses
     * statusActionButton and statusInfoTextView with !!, so it only works in embedded mode after
     * onCreateView has looked them up.
     */
    fun configureStatusButtons() {
        if (contract != null) {
            when (contract!!.status) {
                ContractStatus.Planned -> {
                    statusActionButton!!.text = "Start"
                    statusInfoTextView!!.text = "Contract planned"
                }
                ContractStatus.InProgress -> {
                    statusActionButton!!.text = "Finish"
                    statusInfoTextView!!.text = "Contract in progress"
                }
                else -> {
                    statusActionButton!!.text = "Re-open"
                    statusInfoTextView!!.text = "Contract completed"
                }
            }

            // The action button appears only for users with grainContractsEnabled. The info text
            // is set regardless.
            if (GeneralHelper.user.grainContractsEnabled()) {
                statusActionButton!!.visibility = View.VISIBLE
                statusActionButton!!.isEnabled = true
            } else {
                statusActionButton!!.visibility = View.GONE
                statusActionButton!!.isEnabled = false
            }
        } else {
            statusActionButton!!.visibility = View.GONE
            statusActionButton!!.isEnabled = false
            statusInfoTextView!!.text = "No Contract"
        }
    }

    /**
     * Opens the date picker on the current start value. A different pick is stored on the
     * contract, sent through update, and shown on the label; the same value changes nothing.
     */
    private fun startDateClicked() {
        val date = contract!!.startDate

        val dateChangeListener = object : DateFragment.OnDateChangeListener {
            override fun onDateChange(dt: Double) {
                if (dt != contract!!.startDate) {
                    contract!!.startDate = dt
                    contract!!.update(hashMapOf("startDate" to dt))
                    // view?. leaves the label alone if the fragment's view is already gone when
                    // the picker reports back.
                    view?.findViewById<TextView>(R.id.textViewStartDate)?.text = contract!!.startDateString()
                }
            }
        }
        val fragment = DateFragment(date, dateChangeListener)
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Same flow as startDateClicked, applied to endDate and its label.
     */
    private fun endDateClicked() {
        val date = contract!!.endDate

        val dateChangeListener = object : DateFragment.OnDateChangeListener {
            override fun onDateChange(dt: Double) {
                if (dt != contract!!.endDate) {
                    contract!!.endDate = dt
                    contract!!.update(hashMapOf("endDate" to dt))
                    view?.findViewById<TextView>(R.id.textViewEndDate)?.text = contract!!.endDateString()
                }
            }
        }
        val fragment = DateFragment(date, dateChangeListener)
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Opens the multi-cultivar picker seeded with the contract's current cultivar ids. The
     * callback rebuilds cultivarIds, commodity and the label from the returned selection.
     */
    private fun commodityClicked() {
        val selectedCultivars = contract!!.cultivarIds

        val cultivarChanged = object : SelectMultiCultivarsDialogFragment.OnCultivarsChangedListener {
            override fun onCultivarsChanged(selectedCultivarIds: ArrayList<String>) {
                val cultivarTextView = view?.findViewById<TextView>(R.id.textViewCommodity)
                // The single cultivarId is always cleared and the id list emptied before the new
                // selection is applied, so the list ends up holding exactly the returned ids.
                contract!!.cultivarId = ""
                contract!!.cultivarIds.clear()
                // An empty selection clears commodity and writes empty strings for cultivarId,
                // commodity and cultivars.
                if (selectedCultivarIds.isEmpty()) {
                    contract!!.commodity = ""
                    cultivarTextView?.text = getString(R.string.select)

                    val cultivarMap = hashMapOf<String, Any?>()
                    cultivarMap["cultivarId"] = ""
                    cultivarMap["commodity"] = ""
                    cultivarMap["cultivars"] = ""

                    contract!!.update(cultivarMap)
                } else {
                    /* Multiple Cultivars */
                    contract!!.cultivarId = ""
                    val cultivarNames = arrayListOf<String>()
                    // The cultivars map holds each selected id mapped to true. Names are collected
                    // only for ids that resolve, so for ids [x, y] where y is unknown the
                    // commodity string is just x's name.
                    val cultivarMap = HashMap<String, Boolean>()
                    for (id in selectedCultivarIds) {
                        cultivarMap[id] = true
                        contract!!.cultivarIds.add(id)

                        val selectedCultivar = GeneralHelper.getCultivar(id, GeneralHelper.cultivars)
                        if (selectedCultivar != null) {
                            cultivarNames.add(selectedCultivar.name)
                        }
                    }
                    val commodityString = cultivarNames.joinToString()
                    contract!!.commodity = commodityString
                    cultivarTextView?.text = commodityString
                    // Writes commodity, the id map and an empty cultivarId in one update.
                    contract!!.update(hashMapOf("commodity" to commodityString, "cultivars" to cultivarMap, "cultivarId" to ""))
                }
            }
        }

        val fragment = SelectMultiCultivarsDialogFragment(selectedCultivars, cultivarChanged)
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Starts the crop-year picker on the settings default unless the contract's cropYearId still
     * exists in the configured crop years. A deleted crop year therefore falls back to the
     * default.
     */
    private fun cropYearClicked() {
        var initSelection = GeneralHelper.grainSettings.defaultCropYear
        var existingCropYear: CropYear? = null
        if (contract!!.cropYearId.isNotEmpty()) {
            existingCropYear = GeneralHelper.grainSettings.cropYears.firstOrNull { it.id == contract!!.cropYearId }
            if (existingCropYear != null) {
                initSelection = contract!!.cropYearId
            }
        }
        val fragment =
            SelectCropYearDialogFragment.newInstance(initSelection, true, object : SelectCropYearDialogFragment.OnCropYearChangedListener {
                override fun onCropYearChanged(cropYearId: String) {
                    // An empty id or an id no longer in settings produces a blank CropYear(). Its
                    // id, display and code fields are then written, so the contract is cleared
                    // back to all years.
                    val cropYear = if (cropYearId.isNotEmpty()) {
                        val matchingYear = GeneralHelper.grainSettings.cropYears.firstOrNull { it.id == cropYearId }
                        matchingYear?.copy() ?: CropYear()
                    } else {
                        CropYear()
                    }
                    contract!!.update(
                        hashMapOf(
                            "cropYearId" to cropYear.id,
                            "cropYearDisplay" to cropYear.display,
                            "cropYearCode" to cropYear.code
                        )
                    )
                    // Update TextView
                    if (cropYearId.isNotEmpty()) {
                        // Writes through binding instead of a view lookup, so this callback
                        // expects the fragment's view to still exist.
                        binding.cropYearDisplayTextView.text = cropYear.display
                    } else {
                        binding.cropYearDisplayTextView.text = getString(R.string.all_years)
                    }
                }
            })
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Offers the two price-unit choices by index: 0 is PerTonne and 1 is Total. Any unknown saved
     * unit starts on index 0.
     */
    private fun priceAdjUnitsClicked() {
        val items = arrayOf(
            PriceAdjustmentUnits.PerTonne.string(),
            PriceAdjustmentUnits.Total.string()
        )
        var selection =
            when (contract!!.priceUnits) {
                PriceAdjustmentUnits.Total -> 1
                else -> 0
            }

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Price Units")
        // Only records the tapped index. Nothing is written until OK is pressed.
        builder.setSingleChoiceItems(items, selection) { _, selected ->
            selection = selected
        }
        builder.setPositiveButton("OK") { dialog, _ ->
            val newAdjUnitValue = when (selection) {
                0 -> PriceAdjustmentUnits.PerTonne
                1 -> PriceAdjustmentUnits.Total
                else -> PriceAdjustmentUnits.PerTonne
            }
            // Writes the enum ordinal, not its name, and only when the choice differs from the
            // current priceUnits.
            if (newAdjUnitValue != contract!!.priceUnits) {
                contract!!.update(hashMapOf("priceUnits" to newAdjUnitValue.ordinal))
                view?.findViewById<TextView>(R.id.textViewPaymentAdjUnits)?.text = newAdjUnitValue.string()
                dialog.dismiss()
            }
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * After a file is chosen, uploads it to Firebase Storage under subscription id, the contracts
     * origin string and the contract id. On success it records a files entry for the contract. A
     * progress bar tracks the upload.
     */
    private fun addFileClicked() {
        val fragment = SelectFileDialogFragment(object : SelectFileDialogFragment.OnFragmentInteractionListener {
            override fun onFileSelected(selected: File) {
                // Set before the upload starts, so the Add link and openFile stay blocked until a
                // listener clears it.
                downloadingFile = true

                val storage = FirebaseStorage.getInstance()
                val storageRef = storage.reference
                val filePath = "/${GeneralHelper.subscription.id}/${FirebaseStorageOrigin.Contracts.databaseString()}/${contract!!.id}"
                val nestedRef = storageRef.child(filePath)
                val fileNestedRef = nestedRef.child(selected.name)
                // The authority is the package name plus ".fileprovider". It has to match the
                // FileProvider declared for the app, or getUriForFile throws.
                val fileUri = FileProvider.getUriForFile(
                    context!!,
                    context!!.packageName + ".fileprovider",
                    selected
                )

                val fileProgressBar =
                    view!!.findViewById<ProgressBar>(R.id.add_file_progress_bar)
                // The bar runs from 0 to 100 and is fed whole-number percentages by the progress
                // listener.
                fileProgressBar.progress = 0
                fileProgressBar.max = 100
                fileProgressBar.visibility = View.VISIBLE
                fileNestedRef.putFile(fileUri)
                    .addOnFailureListener {
                        // A failed upload clears the busy flag, hides the bar and shows the
                        // storage error text in an alert.
                        downloadingFile = false
                        fileProgressBar.visibility = View.GONE
                        val alert = AlertDialog.Builder(context).apply {
                            setTitle("Error")
                            setMessage(it.localizedMessage)
                            setPositiveButton("OK") { dialog, _ ->
                                dialog.dismiss()
                            }
                        }
                        alert.create().show()
                    }
                    .addOnSuccessListener {
                        if (it!!.task.result != null) {
                            val fileKey = (it.task.result.storage.toString())
                                .replace("/", "`")
                                .replace(".", "DOT")
                                .replace("#", "HASH")
                                .replace("$", "DOLLAR")
                            val downloadUrl = FileHelper.getDownloadUrl(it)
                            // The stored value packs five fields separated by "|": uploader user
                            // id, the literal false, the upload time in milliseconds, the storage
                            // object name and the download URL.
                            db.child("subscribers/${GeneralHelper.subscription.id}/files/${contract!!.id}")
                                .child(fileKey).setValue("${GeneralHelper.user.id}|false|${System.currentTimeMillis()}|${it.storage.name}|$downloadUrl")
                                .addOnFailureListener { error ->
                                    val alert = AlertDialog.Builder(context).apply {
                                        setTitle("Error")
                                        setMessage(error.message.toString())
                                        setPositiveButton("OK") { dialog, _ ->
                                            dialog.dismiss()
                                        }
                                    }
                                    alert.create().show()
                                }
                            // The bar is hidden and the busy flag cleared without waiting for the
                            // database write to finish. A failed write is only reported in its own
                            // alert.
                            fileProgressBar.visibility = View.GONE
                            fileProgressBar.progress = 0
                            downloadingFile = false
                        }
                    }
                    .addOnProgressListener {
                        // Get Progress
                        val percentage = (100.0 *it.bytesTransferred) / it.totalByteCount
                        // Update Progress Bar
                        fileProgressBar.progress = percentage.toInt()
                    }
            }
        })
        // The upload itself starts from the picker's callback, not from here.
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Downloaded files are cached by contract id and file name in the app's external files
     * directory. A cached file opens directly; otherwise one download runs at a time.
     */
    fun openFile(selectedFile: ActivityFileStorage) {
        // The cache name joins the contract id and the file name with an underscore, for example
        // "abc_invoice.pdf". Two contracts can hold files of the same name without overwriting
        // each other's cached copy.
        val file = File(requireContext().getExternalFilesDir(null), "${contract!!.id}_${selectedFile.fileName}")
        if (file.exists()) {
            showFile(file)
        } else {
            if (!downloadingFile) {
                downloadingFile = true

                // The adapter row index is taken before the download starts, so every progress
                // update and the final reset target that row.
                val fileIndex = filesAdapter.getFileIndex(selectedFile)
                // Reloads the storage reference for this contract before use. If none results, the
                // busy flag is cleared and nothing is shown.
                selectedFile.reloadFileReference(contract!!.id)
                if (selectedFile.fileRef != null) {
                    // On success the file opens and the row's progress is reset with -1.
                    selectedFile.fileRef!!.getFile(file)?.addOnSuccessListener {
                        showFile(file)
                        filesAdapter.setProgress(-1, fileIndex)
                        downloadingFile = false
                    }?.addOnFailureListener {
                        println(it.message)
                        // A failed download deletes whatever partial file was written.
                        // file.exists() is the cache test above, so a leftover fragment would
                        // otherwise be opened as if it were complete.
                        file.delete()
                        Toast.makeText(requireContext(), "The file could not be downloaded", Toast.LENGTH_LONG).show()
                        filesAdapter.setProgress(-1, fileIndex)
                        downloadingFile = false
                    }?.addOnProgressListener {
                        // Converts bytes to a percentage for the row. For example, 512 of 2048
                        // bytes gives 25.
                        val progress = (100.0 * it.bytesTransferred) / it.totalByteCount
                        filesAdapter.setProgress(progress.toInt(), fileIndex)
                    }
                } else {
                    downloadingFile = false
                }
            }
        }
    }

    /**
     * Opens a local file in an external viewer through the app's FileProvider. The intent always
     * declares application/pdf, whatever the file actually holds.
     */
    private fun showFile(file: File) {
        val path: Uri =
            FileProvider.getUriForFile(
                requireContext(),
                requireActivity().applicationContext.packageName + ".fileprovider",
                file
            )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Putting the URI in ClipData as well as the data field lets the read and write grant
            // flags cover it for the receiving app.
            setClipData(ClipData.newRawUri("", path))
            setDataAndType(path, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        // Without an installed PDF viewer, startActivity throws ActivityNotFoundException, which
        // is turned into a toast.
        try {
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // No Application for PDF view
            Toast.makeText(
                requireContext(),
                "There is no app to load the PDF",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Sends a field edit in two ways: the keyboard Done action and loss of focus. Both compare the
     * text with startingValueString and send {key: value} to contract.update only on a difference.
     * Decimal fields that fail to parse, such as "12,5", are stored as 0.0. Types other than
     * String and Decimal send nothing.
     */
    private fun setupEditTextListeners(
        editText: EditText,
        editTextType: EditTextType,
        key: String,
        startingValueString: String
    ) {
        editText.setOnEditorActionListener { view, i, _ ->
            var consume = false
            if (i == EditorInfo.IME_ACTION_DONE) {
                // Done on an empty field is not consumed and sends nothing. An empty String field
                // is still sent when it later loses focus.
                if (view.text.isNotEmpty()) {
                    if (view.text.toString() != startingValueString) {
                        when (editTextType) {
                            EditTextType.String -> {
                                this.contract!!.update(hashMapOf(key to view.text.toString()))
                            }
                            EditTextType.Decimal -> {
                                val decimalValue = view.text.toString().toDoubleOrNull()
                                if (decimalValue != null) {
                                    this.contract!!.update(hashMapOf(key to decimalValue))
                                } else {
                                    this.contract!!.update(hashMapOf(key to 0.0))
                                }
                            }
                            else -> { }
                        }
                    }
                    // Returning true marks the Done action as handled for any non-empty text, so
                    // the default Done handling is skipped.
                    consume = true
                }
            }
            consume
        }
        // Also tracks focusedEditText, so setupContractDetails knows which field not to overwrite
        // during a redraw.
        editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            val v = view as EditText
            if (!hasFocus) {
                focusedEditText = null
                if (v.text.toString() != startingValueString) {
                    when (editTextType) {
                        EditTextType.String -> {
                            this.contract!!.update(hashMapOf(key to v.text.toString()))
                        }
                        EditTextType.Decimal -> {
                            val decimalValue = v.text.toString().toDoubleOrNull()
                            if (decimalValue != null) {
                                this.contract!!.update(hashMapOf(key to decimalValue))
                            } else {
                                this.contract!!.update(hashMapOf(key to 0.0))
                            }
                        }
                        else -> { }
                    }
                }
                // The notes field shows its grey placeholder again when left empty. Because that
                // placeholder is real text, it is only put back after the comparison above has
                // run.
                if (key == "notes" && v.text.isEmpty()) {
                    v.setText(getString(R.string.notes_empty_message))
                    v.setTextColor(Color.argb(255, 128, 128, 128))
                }
            } else {
                focusedEditText = v
                // On focus, an empty-notes field drops the placeholder and switches to black text,
                // so the user starts typing into a blank field.
                if (key == "notes" && this.contract!!.notes.isEmpty()) {
                    v.setText("")
                    v.setTextColor(Color.BLACK)
                }
            }
        }
    }

    /**
     * Handles payment terms. Done returns false, so the default Done handling still runs after a
     * change is reported. On focus loss an empty field counts as 30; for example, clearing a field
     * that held 45 reports 30. On focus gain the field is reset to the contract's current terms.
     */
    private fun setupEditTextIntListeners(editText: EditText, listener: OnEditTextIntValueChange?) {
        editText.setOnEditorActionListener { view, i, _ ->
            if (i == EditorInfo.IME_ACTION_DONE) {
                val v = view as EditText
                if (v.text.isNotEmpty()) {
                    // The text is parsed with Integer.parseInt and compared with
                    // contract.paymentTerms. The listener is called only on a difference.
                    val termsValue = Integer.parseInt(v.text.toString())
                    if (termsValue != contract!!.paymentTerms) {
                        listener?.onValueChangeListener(termsValue)
                    }
                }
            }
            false
        }
        editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            val v = view as EditText
            if (!hasFocus) {
                focusedEditText = null
                val termsValue = if (v.text.isNotEmpty()) {
                    Integer.parseInt(v.text.toString())
                } else {
                    30
                }
                if (termsValue != contract!!.paymentTerms) {
                    listener?.onValueChangeListener(termsValue)
                }
            } else {
                focusedEditText = v
                v.setText(contract!!.paymentTerms.toString())
            }
        }
    }

    /**
     * Switches the price field between a plain number while focused and locale currency text
     * otherwise. On focus loss the typed value is parsed, reformatted and reported when it differs
     * from contract.price. For example, "1250.5" in a US-dollar locale becomes "$1,250.50".
     */
    private fun setupEditCurrencyTextListeners(editText: EditText, listener: OnEditTextValueChange?) {
        editText.setOnEditorActionListener { view, i, _ ->
            if (i == EditorInfo.IME_ACTION_DONE) {
                val v = view as EditText
                if (v.text.isNotEmpty()) {
                    // Unparsable text ends the Done handling early, leaving the field as typed and
                    // reporting nothing.
                    val value = v.text.toString().toDoubleOrNull() ?: return@setOnEditorActionListener false
                    v.setText(GeneralHelper.doubleToString(value))
                    if (value != contract!!.price) {
                        listener?.onValueChangeListener(value)
                    }
                }
            }
            false
        }
        editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            val v = view as EditText
            if (!hasFocus) {
                focusedEditText = null
                val value: Double = if (v.text.isNotEmpty()) {
                    // On focus loss, text that does not parse is left untouched and nothing is
                    // reported. An empty field counts as 0.0.
                    v.text.toString().toDoubleOrNull() ?: return@OnFocusChangeListener
                } else {
                    0.0
                }
                v.setText(NumberFormat.getCurrencyInstance(contract!!.priceCurrency.locale()).format(value))
                if (value != contract!!.price) {
                    listener?.onValueChangeListener(value)
                }
            } else {
                focusedEditText = v
                // A zero price shows an empty field while editing, so the user does not have to
                // delete a leading "0".
                if (contract!!.price == 0.0) {
                    v.setText("")
                } else {
                    v.setText(GeneralHelper.doubleToString(contract!!.price))
                }
            }
        }
    }

    /**
     * Cycles the status after confirmation: Planned to InProgress, InProgress to Completed, and
     * any other status back to Planned. Each step writes the new status ordinal through update and
     * then refreshes the status bar.
     */
    private fun statusActionButtonClicked() {
        if (contract != null) {
            when (contract!!.status) {
                ContractStatus.Planned -> {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Start Contract")
                    builder.setMessage("Please confirm this contract is ready to start")
                    builder.setPositiveButton("OK") { dialog, _ ->
                        contract!!.update(hashMapOf("status" to ContractStatus.InProgress.ordinal))
                        configureStatusButtons()
                        dialog.dismiss()
                    }
                    builder.setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    val dialog = builder.create()
                    dialog.show()
                }
                ContractStatus.InProgress -> {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Finish Contract")
                    builder.setMessage("Please confirm this contract is complete")
                    builder.setPositiveButton("OK") { dialog, _ ->
                        contract!!.update(hashMapOf("status" to ContractStatus.Completed.ordinal))
                        configureStatusButtons()
                        dialog.dismiss()
                    }
                    builder.setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    val dialog = builder.create()
                    dialog.show()
                }
                else -> {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Re-open Contract")
                    builder.setMessage("Please confirm you wish to re-open this contract")
                    builder.setPositiveButton("OK") { dialog, _ ->
                        contract!!.update(hashMapOf("status" to ContractStatus.Planned.ordinal))
                        configureStatusButtons()
                        dialog.dismiss()
                    }
                    builder.setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    val dialog = builder.create()
                    dialog.show()
                }
            }
        }
    }

    // DELETE SWIPE
    private fun initFilesSwipe() {
        // Enables left swipes only and no drag moves. onMove always refuses.
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(0,
            ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder)
            : Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Rebinding first makes the swiped row spring back into place, whether the user
                // then confirms or cancels.
                filesAdapter.notifyDataSetChanged()

                val item = (viewHolder as FilesRecyclerViewAdapter.ViewHolder).mItem
                if (item != null) {
                    if (direction == ItemTouchHelper.LEFT) {
                        val dialogTheme = R.style.SwipeDialogTheme
                        val alert = AlertDialog.Builder(context, dialogTheme).apply {
                            setTitle("Delete File")
                            setMessage("Are you sure you wish to delete this file (${item.fileName})?\n\nThis action cannot be undone")
                            setNegativeButton("Cancel") { dialog, _ ->
                                dialog.dismiss()
                            }
                            setPositiveButton("Delete") { dialog, _ ->
                                item.reloadFileReference(contract!!.id)
                                if (item.fileRef != null) {
                                    item.fileRef!!.delete()
                                    contract!!.files.remove(item)
                                    filesAdapter.removeFile(item)
                                    filesAdapter.notifyDataSetChanged()
                                }
                                dialog.dismiss()
                            }
                        }
                        alert.create().show()
                    }
                }
            }

            // While swiping left, paints a delete-coloured band behind the row and a delete icon
            // inside it. The icon is a square one third of the row height, set in from the right
            // edge. For example, a 90-pixel row gives a 30-pixel icon from right-60 to right-30,
            // and top+30 to bottom-30. The default drawing is only called in this branch.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView,
                                     viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val indent = height / 3
                    val p = Paint()
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(
                            resources,
                            R.color.swipe_delete,
                            null
                        )
                        val background = RectF(itemView.right.toFloat() + dX,
                            itemView.top.toFloat(),
                            itemView.right.toFloat(),
                            itemView.bottom.toFloat())
                        c.drawRect(background, p)

                        val bitmapDelete = BitmapFactory.decodeResource(resources,
                            R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right.toFloat() - 2 * indent,
                            itemView.top.toFloat() + indent,
                            itemView.right.toFloat() - indent,
                            itemView.bottom.toFloat() - indent)
                        c.drawBitmap(bitmapDelete, null, iconDest, p)

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(filesRecyclerView)
    }

    /**
     * Builds a PDF report of the contract in fixed order: exporter, contract details, product,
     * each outgoing ticket with its notes, then contract notes. It writes the report to
     * Contract.pdf in the app cache and opens it in a viewer.
     */
    fun createPdf() {
        if (contract == null) return
        val pdf = PdfHelper()
        val date = Date()

        pdf.subscriberName = GeneralHelper.general.name
        if (contract!!.contractNo.isEmpty()) {
            pdf.pageHeader = "Contract"
        } else {
            pdf.pageHeader = "Contract - ${contract!!.contractNo}"
        }
        pdf.startNewPage()
        pdf.addLineSpacing(5)
        pdf.setFontSize(14)
        val textList = arrayListOf<ArrayList<String>>()

        textList.add(arrayListOf("Subscriber", GeneralHelper.general.name))
        textList.add(arrayListOf("User", GeneralHelper.user.name()))
        textList.add(arrayListOf("Date", "${DateFormat.getDateInstance(DateFormat.LONG).format(date)} at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(date)}"))
        // The two column widths, 100 and 430, add up to 530. The four-column ticket tables below
        // use the same total.
        var options = arrayListOf(100f, 430f)
        var formatStrings = arrayListOf(Typeface.BOLD, Typeface.NORMAL)
        var alignment =
            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
        // Each table gets a title, row count, column count, column widths, per-column typeface,
        // alignment and colour, and the row strings.
        pdf.drawTable("Exported by", textList.size, 2, 20f, options, 1f, formatStrings, alignment, arrayListOf(Color.BLACK, Color.BLACK), false, textList)
        pdf.addLineSpacing(20)
        textList.clear()

        val unknownString = "Not specified"

        /* Contract Details */
        if (contract!!.contractNo.isEmpty()) {
            // Missing text fields print as "Not specified" in the contract and product tables.
            textList.add(arrayListOf("Contract No", unknownString))
        } else {
            textList.add(arrayListOf("Contract No", contract!!.contractNo))
        }
        textList.add(arrayListOf("Start Date", contract!!.startDateString()))
        textList.add(arrayListOf("End Date", contract!!.endDateString()))
        if (contract!!.buyer.isEmpty()) {
            textList.add(arrayListOf("Buyer", unknownString))
        } else {
            textList.add(arrayListOf("Buyer", contract!!.buyer))
        }
        if (contract!!.destination.isEmpty()) {
            textList.add(arrayListOf("Destination", unknownString))
        } else {
            textList.add(arrayListOf("Destination", contract!!.destination))
        }

        // A non-zero manual adjustment is named next to the total. For example, 120 t fulfilled
        // including a 5 t adjustment prints "120 t (Includes manual adjustment of 5 t)" once
        // doubleToString and the unit string are applied.
        var fulfilledText = "${GeneralHelper.doubleToString(contract!!.getTotalFulfilled())} ${SiloUnits.Tonnes.string()}"
        if (contract!!.fulfilledAdj != 0.0) {
            fulfilledText += " (Includes manual adjustment of ${GeneralHelper.doubleToString(contract!!.fulfilledAdj)} ${SiloUnits.Tonnes.string()})"
        }
        textList.add(arrayListOf("Fulfilled", fulfilledText))

        textList.add(arrayListOf("Status", contract!!.status.string()))

        options = arrayListOf(100f, 430f)
        formatStrings = arrayListOf(Typeface.BOLD, Typeface.NORMAL)
        alignment =
            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
        pdf.drawTable("Contract Details", textList.size, 2, 20f, options, 1f, formatStrings, alignment, arrayListOf(Color.BLACK, Color.BLACK), false, textList)
        pdf.addLineSpacing(20)
        textList.clear()

        /* Product */
        if (contract!!.cultivarIds.size > 0) {
            for (cultivarId in contract!!.cultivarIds) {
                var commodityValue = ""
                val cultivar = GeneralHelper.getCultivar(cultivarId, GeneralHelper.cultivars)
                if (cultivar != null) {
                    commodityValue = cultivar.name
                    if (commodityValue.isEmpty()) {
                        commodityValue = "Cultivar Name not Specified"
                    }
                } else {
                    commodityValue = "Unknown"
                }
                if (textList.isEmpty()) {
                    textList.add(arrayListOf("Commodity", commodityValue))
                } else {
                    textList.add(arrayListOf("", commodityValue))
                }
            }
        } else if (contract!!.commodity.isNotEmpty()) {
            textList.add(arrayListOf("Commodity", contract!!.commodity))
        } else {
            textList.add(arrayListOf("Commodity", "Not Specified"))
        }

        // The crop year prints with its code in brackets when both exist, otherwise display alone.
        // An empty display prints as all_years.
        if (contract!!.cropYearDisplay.isNotEmpty()) {
            if (contract!!.cropYearCode.isNotEmpty()) {
                textList.add(arrayListOf("Crop Year", "${contract!!.cropYearDisplay} (${contract!!.cropYearCode})"))
            } else {
                textList.add(arrayListOf("Crop Year", contract!!.cropYearDisplay))
            }
        } else {
            textList.add(arrayListOf("Crop Year", getString(R.string.all_years)))
        }

        textList.add(arrayListOf("Quantity", GeneralHelper.doubleToString(contract!!.quantity)))
        if (contract!!.grade.isEmpty()) {
            textList.add(arrayListOf("Grade", unknownString))
        } else {
            textList.add(arrayListOf("Grade", contract!!.grade))
        }
        if (contract!!.tolerance.isEmpty()) {
            textList.add(arrayListOf("Tolerance", unknownString))
        } else {
            textList.add(arrayListOf("Tolerance", contract!!.tolerance))
        }

        options = arrayListOf(100f, 430f)
        formatStrings = arrayListOf(Typeface.BOLD, Typeface.NORMAL)
        alignment =
            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
        pdf.drawTable("Product", textList.size, 2, 20f, options, 1f, formatStrings, alignment, arrayListOf(Color.BLACK, Color.BLACK), false, textList)
        pdf.addLineSpacing(20)

        /* Outgoing Tickets */
        var ticketCount = 0
        // Each outgoing ticket becomes its own four-column table, numbered in print order.
        if (contract!!.outgoingTickets.isNotEmpty()) {
            if (contract!!.outgoingTickets.size > 1) {
                // sortBy sorts the contract's outgoing ticket list in place by ticket number, so
                // the contract keeps that order after the export.
                contract!!.outgoingTickets.sortBy { it.number }
            }
            for (ticket in contract!!.outgoingTickets) {
                ticketCount ++
                textList.clear()

                /* Identifier and Creation ID */
                if (ticket.number > 0 || ticket.creationId.isNotEmpty()) {
                    // An identifier row is printed only when the ticket has a positive number or a
                    // creation id.
                    textList.add(arrayListOf("Identifier", ticket.buildIdentifier(), "Creation ID", ticket.creationId))
                }

                /* Key */
                if (GeneralHelper.grainSettings.showKeysInPdf) {
                    // Ticket keys appear only when the grain settings ask for keys in PDFs.
                    textList.add(arrayListOf("Key", ticket.id, "", ""))
                }

                /* Silo(s) */
                if (ticket.subType == TicketSubType.OutgoingFromPaddock) {
                    // The silo rows depend on the ticket subtype: direct-from-paddock, several
                    // silos with amounts, or one farm and silo.
                    textList.add(arrayListOf("Silo", "None - Direct from Paddock", "", ""))
                } else if (ticket.subType == TicketSubType.MultipleSilos) {
                    if (ticket.ticketSilos.isNotEmpty()) {
                        for (ticketSilo in ticket.ticketSilos) {
                            // Silos are looked up by id across every loaded farm. One not found
                            // prints as "Unknown Silo".
                            val silo = GeneralHelper.getSiloIdSilo(ticketSilo.id, farms)
                            val siloName = silo?.name ?: "Unknown Silo"
                            val siloAmount = GeneralHelper.doubleToString(ticketSilo.amount)
                            val siloUnits = ticket.siloAmountsType.units()
                            // For percentage amounts the tonnes equivalent is added. For example
                            // getAmount().first = 40 and a silo share of 25 gives "(10t)".
                            val alsoAmountTonnes = if (ticket.siloAmountsType == SiloAmountsType.Percentage) {
                                // A zero or negative share prints "(0t)" without being multiplied
                                // out.
                                if (ticketSilo.amount > 0) {
                                    val tonnes = (ticket.getAmount().first * (ticketSilo.amount / 100))
                                    " (${GeneralHelper.doubleToString(tonnes)}t)"
                                } else {
                                    " (0t)"
                                }
                            } else {
                                ""
                            }
                            textList.add(arrayListOf("Silo", siloName, "Amount", "${siloAmount}${siloUnits}${alsoAmountTonnes}"))
                        }
                    } else {
                        textList.add(arrayListOf("Silo", "None", "Amount", ""))
                    }
                } else {
                    // A single-silo ticket resolves its farm and then the silo within that farm.
                    // Each missing name or object prints as "Not Specified" or "Unknown".
                    val farm = GeneralHelper.getTicketFarm(ticket, farms)
                    if (farm != null) {
                        val farmName = if (farm.name.isEmpty()) "Not Specified" else farm.name
                        val silo = GeneralHelper.getTicketSilo(ticket, farm)
                        if (silo != null) {
                            val siloName = if (silo.name.isEmpty()) "Unknown" else silo.name
                            textList.add(arrayListOf("Farm", farmName, "Silo", siloName))
                        } else {
                            textList.add(arrayListOf("Farm", farmName, "Silo", "Unknown"))
                        }
                    } else {
                        textList.add(arrayListOf("Farm", "Unknown", "Silo", "Unknown"))
                    }
                }

                /* Date/Time and Operators */
                if (ticket.operators.isEmpty()) {
                    // Operator names are joined with commas, and an empty list prints "None".
                    textList.add(arrayListOf("Date/Time", ticket.dateString(), "Operators", "None"))
                } else {
                    val operatorNames = arrayListOf<String>()
                    ticket.operators.forEach {
                        operatorNames.add(it.name)
                    }
                    textList.add(arrayListOf("Date/Time", ticket.dateString(), "Operators ", operatorNames.joinToString()))
                }

                /* Cultivar and Crop Year */
                var cropYearStr = ""
                if (ticket.cropYearDisplay.isNotEmpty()) {
                    cropYearStr = ticket.cropYearDisplay
                    if (ticket.cropYearCode.isNotEmpty()) {
                        cropYearStr += " (${ticket.cropYearCode})"
                    }
                }
                // When the cultivar id resolves, its name is printed with the crop year and the
                // ticket's traits follow. Otherwise the ticket's product text, or "Not Specified",
                // stands in and no traits are printed.
                val cultivar =
                    GeneralHelper.getCultivar(ticket.cultivarId, GeneralHelper.cultivars)
                if (cultivar != null) {
                    textList.add(arrayListOf("Cultivar", cultivar.name, "Crop Year", cropYearStr))
                    if (ticket.traits.isNotEmpty()) {
                        val traitStrings = arrayListOf<List<String>>()
                        for (trait in ticket.traits) {
                            // Trait values are cast by type: string-valued types as String, all
                            // others as Double formatted through doubleToString.
                            val value = if (trait.type.valueIsString()) {
                                trait.value as String
                            } else {
                                GeneralHelper.doubleToString(trait.value as Double)
                            }
                            traitStrings.add(arrayListOf(trait.type.short(), value))
                        }
                        var traitIdx = 0
                        // Packs traits two per row. An odd last trait gets blank right-hand cells;
                        // for example, five traits give three rows, the third holding only trait
                        // five.
                        while (traitIdx < traitStrings.size) {
                            if (traitIdx + 2 > traitStrings.size) {
                                textList.add(arrayListOf(traitStrings[traitIdx][0], traitStrings[traitIdx][1], "", ""))
                                traitIdx ++
                            } else {
                                textList.add(arrayListOf(traitStrings[traitIdx][0], traitStrings[traitIdx][1], traitStrings[traitIdx + 1][0], traitStrings[traitIdx + 1][1]))
                                traitIdx += 2
                            }
                        }
                    }
                } else {
                    if (ticket.product.isNotEmpty()) {
                        textList.add(arrayListOf("Cultivar", ticket.product, "Crop Year", cropYearStr))
                    } else {
                        textList.add(arrayListOf("Cultivar", "Not Specified", "Crop Year", cropYearStr))
                    }
                }

                /* Transport */
                textList.add(arrayListOf("Trans Co",
                    if (ticket.transportCo.isEmpty()) "Not Specified" else ticket.transportCo, "Driver",
                    if (ticket.driverName.isEmpty()) "Not Specified" else ticket.driverName))

                /* Rego and External Docket No. */
                textList.add(arrayListOf("Rego",
                    if (ticket.rego.isEmpty()) "Not Specified" else ticket.rego, "Ext. Docket No.",
                    if (ticket.externalDocketNo.isEmpty()) "Not Specified" else ticket.externalDocketNo))

                /* Amounts */
                if (ticket.endPointAmount > 0) {
                    // The end-point amount is printed only when it is positive. Otherwise that
                    // cell reads "Not Specified".
                    textList.add(arrayListOf(
                        "Amount",
                        "${GeneralHelper.doubleToString(ticket.amount)} ${SiloUnits.Tonnes.string()}",
                        "EP Amount",
                        "${GeneralHelper.doubleToString(ticket.endPointAmount)} ${SiloUnits.Tonnes.string()}"
                    ))
                } else {
                    textList.add(arrayListOf(
                        "Amount",
                        "${GeneralHelper.doubleToString(
                            ticket.amount)} ${SiloUnits.Tonnes.string()}", "EP Amount", "Not Specified"))
                }

                /* ================ PRINT TABLE ================ */
                options = arrayListOf(73f, 192f, 73f, 192f)
                // Labels are bold and values normal in both column pairs.
                formatStrings = arrayListOf(Typeface.BOLD, Typeface.NORMAL, Typeface.BOLD, Typeface.NORMAL)
                alignment =
                    arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
                // Restores font size 14 after each table, since the notes text that follows uses
                // it.
                pdf.drawTable("Outgoing Ticket $ticketCount", textList.size, 4, 20f, options, 1f, formatStrings, alignment, arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, textList)
                pdf.addLineSpacing(5)
                pdf.setFontSize(14)
                // Ticket notes print under their own header. A ticket without notes gets plain
                // spacing instead.
                if (ticket.notes.isNotEmpty()) {
                    pdf.addStandardTextWithHeader("Ticket Notes", ticket.notes, 20)
                } else {
                    pdf.addLineSpacing(20)
                }
            }
            if (ticketCount == 0) {
                pdf.setFontSize(14)
                pdf.addStandardTextWithHeader("Outgoing Tickets", "None", 20)
            }
        } else {
            // A contract with no outgoing tickets prints a single "None" entry instead of any
            // tables.
            pdf.setFontSize(14)
            pdf.addStandardTextWithHeader("Outgoing Tickets", "None", 20)
        }

        /* Contract Notes */
        pdf.setFontSize(14)
        // Empty contract notes print as "None".
        if (contract!!.notes.isEmpty()) {
            pdf.addStandardTextWithHeader("Notes", "None", 20)
        } else {
            pdf.addStandardTextWithHeader("Notes", contract!!.notes, 20)
        }
        pdf.setFontSize(20)


        // The same cache file name is reused, so each export overwrites the previous PDF.
        val file = File(requireActivity().cacheDir, "Contract.pdf")
        // The last page is finished before writeToFile is called.
        pdf.finishPage()
        pdf.writeToFile(file)

        // The same FileProvider authority as showFile is used. FLAG_ACTIVITY_NO_HISTORY keeps the
        // viewer out of the back stack once the user leaves it.
        val path: Uri = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(path, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        }
        try {
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(
                requireContext(),
                "There is no app to load the PDF",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
