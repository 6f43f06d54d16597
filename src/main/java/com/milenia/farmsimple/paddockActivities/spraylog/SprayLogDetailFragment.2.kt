package com.milenia.farmsimple.paddockActivities.spraylog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentSpraylogBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.paddockActivities.common.ActivityFarmRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityFuelTicketRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ShiftLogRecyclerViewAdapter
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class SprayLogDetailFragment :
        BaseFragment(),
        OnMapReadyCallback {

    private var _binding: FragmentSpraylogBinding? = null

    // UI variables
    private var farmsRecyclerView: RecyclerView? = null
    private var chemicalsRecyclerView: RecyclerView? = null
    private var applicationsRecyclerView: RecyclerView? = null
    private var fuelTicketsRecyclerView: RecyclerView? = null
    private var shiftLogRecyclerView: RecyclerView? = null
    private var filesRecyclerView: RecyclerView? = null
    private var infoTextView: TextView? = null
    private var approvalInfoTextView: TextView? = null
    private var startButton: Button? = null
    private var holdButton: Button? = null
    private var finishButton: Button? = null
    private var restartButton: Button? = null
    private var approveToStartButton: Button? = null
    private var buttonsView: LinearLayout? = null
    private var infoView: LinearLayout? = null
    private var approvalView: LinearLayout? = null

    /**
     * Must be assigned before onCreateView runs, since the view setup reads its fields straight
     * away.
     */
    lateinit var sprayLog: SprayLog
    private var readOnly = false
    private var showFromTicket = false

    private var focusedEditText: EditText? = null

    private var shortAnimationDuration: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The binding is kept across repeated onCreateView calls and rebuilt only after
        // onDestroyView has cleared it.
        if (_binding == null) {
            _binding = FragmentSpraylogBinding.inflate(inflater, container, false)
        }

        farmsRecyclerView = binding.spraylogFarmList
        farmsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        farmsRecyclerView!!.adapter = farmsAdapter
        // Adapters outlive the view, so rows from an earlier view are cleared here; the observers
        // registered in onStart fill them again.
        farmsAdapter.clearSprayLogFarms()
        farmsAdapter.clearFarms()

        chemicalsRecyclerView = binding.spraylogChemicalList
        chemicalsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        chemicalsRecyclerView!!.adapter = chemicalsAdapter
        chemicalsAdapter.clearSprayLogChemicals()
        chemicalsAdapter.clearChemicals()

        applicationsRecyclerView = binding.spraylogApplicationList
        applicationsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        applicationsRecyclerView!!.adapter = applicationsAdapter
        applicationsAdapter.clearSprayLogApplications()

        fuelTicketsRecyclerView = binding.spraylogFuelTicketsList
        fuelTicketsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        fuelTicketsRecyclerView!!.adapter = fuelTicketsAdapter
        fuelTicketsAdapter.clearFuelTickets()

        shiftLogRecyclerView = binding.activityShiftsList
        shiftLogRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        shiftLogRecyclerView!!.adapter = shiftLogsAdapter
        shiftLogsAdapter.clearActivityShiftLogs()

        filesRecyclerView = binding.filesList
        filesRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        filesRecyclerView!!.adapter = filesAdapter
        filesAdapter.clearFileItems()

        val view = binding.root
        setupSprayLogDetails(view)

        binding.textViewOperators.setOnClickListener { operatorsClicked() }
        binding.textViewDue.setOnClickListener { dueDateClicked() }

        setupEditTextListeners(binding.editTextDescription, "crop", sprayLog.crop)
        setupEditTextListeners(binding.editTextNotes, "notes", sprayLog.notes)

        binding.editTextDescription.clearFocus()

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime) // Retrieve and cache the system's default "short" animation time.


        val mapView = binding.mapView
        // MapView needs its lifecycle forwarded by the host, starting with onCreate and the saved
        // state.
        mapView.onCreate(savedInstanceState)

        // These controls live in the host activity's layout, not in this binding. If an id is
        // absent, findViewById returns null and the !! calls below throw.
        startButton = requireActivity().findViewById(R.id.spraylogStartButton)
        holdButton = requireActivity().findViewById(R.id.spraylogHoldButton)
        finishButton = requireActivity().findViewById(R.id.spraylogFinishButton)
        buttonsView = requireActivity().findViewById(R.id.spraylog_buttons_view)
        infoView = requireActivity().findViewById(R.id.spraylog_info_view)
        approvalView = requireActivity().findViewById(R.id.spraylog_approval_view)
        infoTextView = requireActivity().findViewById(R.id.spraylog_info_text_view)
        restartButton = requireActivity().findViewById(R.id.spraylog_restart_button)
        approvalInfoTextView = requireActivity().findViewById(R.id.spraylog_approval_info_text_view)
        approveToStartButton = requireActivity().findViewById(R.id.spraylog_approve_to_start_button)

        configureSprayLogButtons()

        if (GeneralHelper.enterpriseAvailable()) {
            binding.shiftsLinearLayout.visibility = View.VISIBLE
        } else {
            binding.shiftsLinearLayout.visibility = View.GONE
        }

        if (!readOnly) {
            // Swipe actions need edit permission, but the status buttons below are wired whenever
            // the log is not read-only.
            if (GeneralHelper.userCanEditSprayLog(showFromTicket, sprayLog)) {
                initSprayChemicalSwipe()
                initSprayApplicationsSwipe()
                initFuelTicketsSwipe()
                initShiftLogSwipe()
                initFilesSwipe()
            }

            startButton!!.setOnClickListener { startButtonClicked() }
            holdButton!!.setOnClickListener { holdResumeButtonClicked() }
            finishButton!!.setOnClickListener { finishButtonClicked() }
            restartButton!!.setOnClickListener { restartButtonClicked() }
            approveToStartButton!!.setOnClickListener { approveToStartButtonClicked() }

        } else {
            // In read-only mode the whole button container is hidden, not just the individual
            // buttons.
            val buttonsLayout = requireActivity().findViewById<LinearLayout>(R.id.spraylog_buttons)
            buttonsLayout.visibility = View.GONE
            infoView?.visibility = View.GONE
        }

        if (readOnly) requireActivity().title = "Spray Log History"

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    // Firebase realtime database reference
    private lateinit var db: DatabaseReference

    // Data
    private lateinit var farms: ArrayList<Farm>
    private lateinit var chemicals: ArrayList<Chemical>

    // Loading flags
    private var farmsInitialLoad = false
    private var usersInitialLoad = false
    private var chemicalInitialLoad = false
    private var fuelTicketsInitialLoad = false
    var sprayLogInitialLoad = false
    private var initialLoad = false

    // Adapters
    private lateinit var farmsAdapter: ActivityFarmRecyclerViewAdapter
    private lateinit var chemicalsAdapter: SprayLogChemicalRecyclerViewAdapter
    private lateinit var applicationsAdapter: SprayLogApplicationRecyclerViewAdapter
    private lateinit var fuelTicketsAdapter: ActivityFuelTicketRecyclerViewAdapter
    private lateinit var shiftLogsAdapter: ShiftLogRecyclerViewAdapter
    private lateinit var filesAdapter: FilesRecyclerViewAdapter

    override fun onStart() {
        super.onStart()

        // Child listeners replay every existing child when attached, so the lists are emptied
        // first to avoid duplicate rows after each restart.
        farmsAdapter.clearFarms()
        setupFarmObservers()

        chemicalsAdapter.clearChemicals()
        setupUserObservers()
        setupChemicalsObservers()
        setupFuelTicketsObservers()
        setupPaddockMapObservers()

        // get spray log from firebase
        val subscriptionId = GeneralHelper.subscription.id
        val path = "subscribers/$subscriptionId/sprayLogs/${sprayLog.id}"
        val thisSprayLogRef = db.child(path)
        // Each child of this node is one field of the spray log, so every callback patches a
        // single field and then redraws.
        val thisSprayLogListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                // Added and removed fields are applied only while sprayLogInitialLoad is false.
                // Changed fields are always applied.
                if (!sprayLogInitialLoad) {
                    sprayLog.updateFromSnapshot(dataSnapshot)
                    // Callbacks can arrive after the view is gone; the model is still updated, but
                    // the redraw is skipped.
                    view?.let { setupSprayLogDetails(it) }
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                sprayLog.updateFromSnapshot(dataSnapshot)
                view?.let {
                    setupSprayLogDetails(it)
                    // Only a change can move the log to another status, so the buttons are
                    // reconfigured here and not on add or remove.
                    if (!readOnly) configureSprayLogButtons()
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                if (!sprayLogInitialLoad) {
                    sprayLog.removeFromSnapshot(dataSnapshot)
                    view?.let { setupSprayLogDetails(it) }
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onCancelled(error: DatabaseError) {}
        }

        thisSprayLogRef.addChildEventListener(thisSprayLogListener)
        this.appendChildFirebaseObserver(thisSprayLogRef, thisSprayLogListener)

        // Firebase fires value events after the child events for the same data. By the time this
        // runs, every field has been applied, so the flag can be cleared and overall completion
        // checked.
        thisSprayLogRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                sprayLogInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    override fun onStop() {
        super.onStop()
        // Only a field that still holds focus is cleared, so focus is never taken from a view this
        // fragment did not record.
        if (focusedEditText != null && focusedEditText!!.hasFocus()) focusedEditText!!.clearFocus()
    }

    /**
     * Called by each loader as it finishes. The details are set up only once every flag is false
     * and no farm is still loading paddocks or fuel tanks. An empty farm list passes the none()
     * check. Once complete, every later call sorts and redraws again.
     */
    internal fun checkInitialLoadComplete() {
        if (!farmsInitialLoad &&
            !usersInitialLoad &&
            !chemicalInitialLoad &&
            !fuelTicketsInitialLoad &&
            !sprayLogInitialLoad &&
            farms.none { it.paddocksInitialLoad || it.fuelTanksInitialLoad }
        ) {
            // Initial data load is complete
            initialLoad = false
            // Sorting waits until all chemicals have arrived, so the list is ordered once and does
            // not reshuffle as each one is added.
            chemicals.sortBy { it.name }
            // requireView() would throw without a view, hence the null check.
            if (view != null) setupSprayLogDetails(requireView())
        }
    }
}
