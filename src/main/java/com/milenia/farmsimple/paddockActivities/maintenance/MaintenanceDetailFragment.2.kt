package com.milenia.farmsimple.paddockActivities.maintenance

import android.os.Build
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
import com.milenia.farmsimple.databinding.FragmentHarvestBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityEquipmentRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityFarmRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityFuelTicketRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ShiftLogRecyclerViewAdapter
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import pl.aprilapps.easyphotopicker.EasyImage

class MaintenanceDetailFragment : BaseFragment(), OnMapReadyCallback {
    var maintenance: Maintenance? = null
    private var readOnly = false
    private var showFromTicket = false
    private var canAddFiles = false
    private var _binding: FragmentHarvestBinding? = null
    private var equipmentRecyclerView: RecyclerView? = null
    private var farmsRecyclerView: RecyclerView? = null
    private var conditionsRecyclerView: RecyclerView? = null
    private var fuelTicketsRecyclerView: RecyclerView? = null
    private var shiftLogRecyclerView: RecyclerView? = null
    private var filesRecyclerView: RecyclerView? = null

    private var startButton: Button? = null
    private var finishButton: Button? = null
    private var buttonsView: LinearLayout? = null
    private var infoView: LinearLayout? = null
    private var infoTextView: TextView? = null
    private var restartButton: Button? = null

    private var focusedEditText: EditText? = null
    private var shortAnimationDuration: Int = 0

    private lateinit var db: DatabaseReference
    private lateinit var equipmentAdapter: ActivityEquipmentRecyclerViewAdapter
    private lateinit var farmsAdapter: ActivityFarmRecyclerViewAdapter
    private lateinit var conditionsAdapter: ActivityConditionsRecyclerViewAdapter
    private lateinit var fuelTicketsAdapter: ActivityFuelTicketRecyclerViewAdapter
    private lateinit var shiftLogsAdapter: ShiftLogRecyclerViewAdapter
    private lateinit var filesAdapter: FilesRecyclerViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // take the passed in maintenance record and flags from the arguments

        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                val maintenance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_ITEM_ID, Maintenance::class.java)
                } else {
                    it.getParcelable(ARG_ITEM_ID)
                }
                // A null parcel leaves any maintenance already held unchanged. Later code
                // dereferences maintenance with !!, so ARG_ITEM_ID must carry a Maintenance.
                maintenance?.let { this.maintenance = it }
            }

            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }

            if (it.containsKey(ARG_SHOW_FROM_TICKET)) {
                showFromTicket = it.getBoolean(ARG_SHOW_FROM_TICKET)
            }

            // Read-only mode always implies the ticket view, whatever ARG_SHOW_FROM_TICKET said,
            // and this flag is later passed to userCanEditMaintenance.
            if (readOnly) {
                showFromTicket = true
            }

            // Once the subscription status is known, file uploads also need the PurchaseOrders
            // feature unlocked; if the status has not been checked, only the user check applies.
            if (GeneralHelper.subscriptionCheckedStatus()) {
                if (GeneralHelper.checkIfFeatureUnlocked(
                        Feature.PurchaseOrders,
                        requireContext()
                    )
                ) {
                    canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
                }
            } else {
                canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
            }


            EasyImage.configuration(requireContext())
                .setImagesFolderName("farmSimple") // images folder name
                .setCopyTakenPhotosToPublicGalleryAppFolder(true) // copy taken photos to the public gallery app folder
                .setAllowMultiplePickInGallery(false) // allow only a single pick in the gallery
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is inflated once per view; onDestroyView nulls it so the next view gets a
        // fresh inflate.
        if (_binding == null) {
            _binding = FragmentHarvestBinding.inflate(inflater, container, false)
        }

        equipmentRecyclerView = binding.activityEquipmentList
        equipmentRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        // Reading a lateinit adapter before it is assigned throws, so every adapter must be set
        // before the view is created.
        equipmentRecyclerView!!.adapter = equipmentAdapter
        // Adapters are fragment fields and outlive a destroyed view, so rows from a previous view
        // are cleared before the list is shown again.
        equipmentAdapter.clearEquipment()

        farmsRecyclerView = binding.activityFarmList
        farmsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        farmsRecyclerView!!.adapter = farmsAdapter
        farmsAdapter.clearSprayLogFarms()
        farmsAdapter.clearFarms()

        conditionsRecyclerView = binding.activityConditionsList
        conditionsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        conditionsRecyclerView!!.adapter = conditionsAdapter
        conditionsAdapter.clearConditions()

        fuelTicketsRecyclerView = binding.activityFuelTicketsList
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

        val rootView = binding.root

        setupPaddockMaintenanceDetails(rootView)

        binding.textViewOperators.setOnClickListener {
            operatorsClicked()
        }

        // The layout is shared with harvest, so the maintenance-only category section has to be
        // switched on here.
        binding.maintenanceCategoryLayout.visibility = View.VISIBLE
        binding.textViewMaintenanceCategory.apply {
            setOnClickListener { categoryClicked() }
        }

        binding.textViewDue.apply {
            setOnClickListener { scheduledDateClicked() }
        }

        binding.editTextDescription.let {
            setupEditTextListeners(it, "description", maintenance!!.description)
        }

        binding.editTextNotes.let {
            setupEditTextListeners(it, "notes", maintenance!!.notes)
        }

        binding.editTextDescription.clearFocus()

        shortAnimationDuration =
            resources.getInteger(android.R.integer.config_shortAnimTime)

        // MapView needs the fragment lifecycle forwarded to it, starting with onCreate and the
        // saved state.
        binding.mapView.onCreate(savedInstanceState)


        // These controls live in the host activity, not this layout. findViewById returns null if
        // they are absent, and the !! calls below then throw unless the fragment is read-only.
        startButton = requireActivity().findViewById(R.id.harvestStartButton)
        finishButton = requireActivity().findViewById(R.id.harvestFinishButton)
        buttonsView = requireActivity().findViewById(R.id.harvest_buttons_view)
        infoView = requireActivity().findViewById(R.id.harvest_info_view)
        infoTextView = requireActivity().findViewById(R.id.harvest_info_text_view)
        restartButton = requireActivity().findViewById(R.id.harvest_restart_button)
        configureStatusButtons()

        if (GeneralHelper.enterpriseAvailable()) {
            binding.shiftsLinearLayout.visibility = View.VISIBLE
        } else {
            binding.shiftsLinearLayout.visibility = View.GONE
        }

        // Swipe actions need edit permission, and equipment swipe also needs paddock maintenance
        // enabled. The status buttons are wired for any non-read-only view.
        if (!readOnly) {
            if (GeneralHelper.userCanEditMaintenance(
                    showFromTicket,
                    maintenance!!
                )
            ) {

                if (GeneralHelper.user.paddockMaintenanceEnabled()) {
                    initEquipmentSwipe()
                }
                initConditionsSwipe()
                initFuelTicketsSwipe()
                initShiftLogSwipe()
                initFilesSwipe()
            }

            startButton!!.setOnClickListener { startButtonClicked() }
            finishButton!!.setOnClickListener { finishButtonClicked() }
            restartButton!!.setOnClickListener { restartButtonClicked() }
        } else {
            requireActivity().findViewById<LinearLayout>(R.id.harvest_buttons).visibility =
                View.GONE
            infoView?.visibility = View.GONE
        }

        if (readOnly) {
            requireActivity().title = "Maintenance History"
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()

        // onStart can run many times for one view, so farms are cleared before the observers
        // reload them.
        farmsAdapter.clearFarms()

        setupFarmObservers()
        setupUserObservers()
        setupFuelTicketsObservers()
        setupPaddockMapObservers()

        var dbRef = db.child(
            "subscribers/${GeneralHelper.subscription.id}/paddockMaintenance/${
                maintenance!!.id
            }"
        )

        // On attach, Firebase sends onChildAdded for every existing child. These are skipped until
        // the first value event ends the initial load, because the record already came from the
        // arguments.
        val childEventListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                if (!maintenanceInitialLoad) {
                    maintenance!!.updateFromSnapshot(dataSnapshot)
                    view?.let { setupPaddockMaintenanceDetails(it) }
                }
            }

            // Changes are applied even during the initial load, and also refresh the status
            // buttons unless read-only.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

                maintenance!!.updateFromSnapshot(dataSnapshot)

                view?.let {
                    setupPaddockMaintenanceDetails(it)
                    if (!readOnly) {
                        configureStatusButtons()
                    }
                }

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                if (!maintenanceInitialLoad) {
                    maintenance!!.removeFromSnapshot(dataSnapshot)
                    view?.let { setupPaddockMaintenanceDetails(it) }
                }

            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        dbRef.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(dbRef, childEventListener)

        // the first value event marks the initial maintenance load as finished
        val maintenanceListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                maintenanceInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }


        dbRef.addValueEventListener(maintenanceListener)
        appendValueFirebaseObserver(dbRef, maintenanceListener)
    }



    override fun onStop() {
        super.onStop()

        // Clearing focus lets the field's focus-change handling run before the fragment stops.
        focusedEditText?.let {
            if (it.hasFocus()) {
                it.clearFocus()
            }
        }
    }

    companion object {
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"
        const val ARG_SHOW_FROM_TICKET = "item_shown_from_ticket"
    }
}
