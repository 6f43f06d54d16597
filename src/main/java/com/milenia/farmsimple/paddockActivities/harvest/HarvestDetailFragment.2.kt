package com.milenia.farmsimple.paddockActivities.harvest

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
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityEquipmentRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityFarmRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityFuelTicketRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ShiftLogRecyclerViewAdapter
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Shows one harvest and keeps it in step with Firebase. It also mirrors the subscription's farms,
 * with their paddocks and fuel tanks, so the detail view can be redrawn as the data arrives.
 */
class HarvestDetailFragment : BaseFragment(), OnMapReadyCallback {

    private var _binding: FragmentHarvestBinding? = null

    private lateinit var db: DatabaseReference

    private var buttonsView: LinearLayout? = null
    private var infoView: LinearLayout? = null
    private var infoTextView: TextView? = null
    private var startButton: Button? = null
    private var finishButton: Button? = null
    private var restartButton: Button? = null

    private var farmsRecyclerView: RecyclerView? = null
    private var equipmentRecyclerView: RecyclerView? = null
    private var conditionsRecyclerView: RecyclerView? = null
    private var fuelTicketsRecyclerView: RecyclerView? = null
    private var shiftLogRecyclerView: RecyclerView? = null
    private var filesRecyclerView: RecyclerView? = null

    private var shortAnimationDuration: Int = 0

    private var focusedEditText: EditText? = null

    internal lateinit var harvest: Harvest
    private var readOnly: Boolean = false
    private var showFromTicket: Boolean = false

    val farms: ArrayList<Farm> = ArrayList()

    private var initialLoad: Boolean = true
    var harvestInitialLoad: Boolean = false
    var farmsInitialLoad: Boolean = false
    private var usersInitialLoad: Boolean = false
    private var fuelTicketsInitialLoad: Boolean = false

    private lateinit var equipmentAdapter: ActivityEquipmentRecyclerViewAdapter
    private lateinit var farmsAdapter: ActivityFarmRecyclerViewAdapter
    private lateinit var conditionsAdapter: ActivityConditionsRecyclerViewAdapter
    private lateinit var fuelTicketsAdapter: ActivityFuelTicketRecyclerViewAdapter
    private lateinit var shiftLogsAdapter: ShiftLogRecyclerViewAdapter
    private lateinit var filesAdapter: FilesRecyclerViewAdapter

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // A binding is inflated only when none is held. onDestroyView drops it, so each new view
        // hierarchy gets a fresh inflation.
        if (_binding == null) {
            _binding = FragmentHarvestBinding.inflate(inflater, container, false)
        }

        equipmentRecyclerView = binding.activityEquipmentList
        val equipmentLayoutManager = LinearLayoutManager(activity)
        equipmentRecyclerView!!.layoutManager = equipmentLayoutManager
        // The adapters and harvest are lateinit and are not assigned here. They must be set before
        // the view is created, or Kotlin throws UninitializedPropertyAccessException.
        equipmentRecyclerView!!.adapter = equipmentAdapter
        // Clearing empties any rows left from an earlier view, so the lists start empty and are
        // refilled.
        equipmentAdapter.clearEquipment()

        farmsRecyclerView = binding.activityFarmList
        val farmsLayoutManager = LinearLayoutManager(activity)
        farmsRecyclerView!!.layoutManager = farmsLayoutManager
        farmsRecyclerView!!.adapter = farmsAdapter
        farmsAdapter.clearSprayLogFarms()
        farmsAdapter.clearFarms()

        conditionsRecyclerView = binding.activityConditionsList
        val conditionsLayoutManager = LinearLayoutManager(activity)
        conditionsRecyclerView!!.layoutManager = conditionsLayoutManager
        conditionsRecyclerView!!.adapter = conditionsAdapter
        conditionsAdapter.clearConditions()

        fuelTicketsRecyclerView = binding.activityFuelTicketsList
        val fuelTicketsLayoutManager = LinearLayoutManager(activity)
        fuelTicketsRecyclerView!!.layoutManager = fuelTicketsLayoutManager
        fuelTicketsRecyclerView!!.adapter = fuelTicketsAdapter
        fuelTicketsAdapter.clearFuelTickets()

        shiftLogRecyclerView = binding.activityShiftsList
        val activityShiftsLayoutManager = LinearLayoutManager(activity)
        shiftLogRecyclerView!!.layoutManager = activityShiftsLayoutManager
        shiftLogRecyclerView!!.adapter = shiftLogsAdapter
        shiftLogsAdapter.clearActivityShiftLogs()

        filesRecyclerView = binding.filesList
        val filesLayoutManager = LinearLayoutManager(activity)
        filesRecyclerView!!.layoutManager = filesLayoutManager
        filesRecyclerView!!.adapter = filesAdapter
        filesAdapter.clearFileItems()

        setupHarvestDetails(view = binding.root)

        binding.textViewOperators.setOnClickListener { operatorsClicked() }
        binding.textViewDue.setOnClickListener { scheduledDateClicked() }
        setupEditTextListeners(binding.editTextDescription, "description", harvest.description)
        setupEditTextListeners(binding.editTextNotes, "notes", harvest.notes)

        binding.editTextDescription.clearFocus()


        // Retrieve and cache the system's default "short" animation time.
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        val mapView = binding.mapView
        // MapView needs its lifecycle calls forwarded by the host. onCreate must receive the saved
        // state here.
        mapView.onCreate(savedInstanceState)

        // These controls are looked up in the host activity, not in this fragment's binding. The
        // activity layout must provide these ids, because the !! calls below fail on a null
        // result.
        startButton = this.requireActivity().findViewById(R.id.harvestStartButton)
        finishButton = this.requireActivity().findViewById(R.id.harvestFinishButton)
        buttonsView = this.requireActivity().findViewById(R.id.harvest_buttons_view)
        infoView = this.requireActivity().findViewById(R.id.harvest_info_view)
        infoTextView = this.requireActivity().findViewById(R.id.harvest_info_text_view)
        restartButton = this.requireActivity().findViewById(R.id.harvest_restart_button)

        configureStatusButtons()

        if (GeneralHelper.enterpriseAvailable()) {
            binding.shiftsLinearLayout.setVisibility(View.VISIBLE)
        } else {
            binding.shiftsLinearLayout.setVisibility(View.GONE)
        }

        // In read-only mode no listeners are attached and the activity's buttons are hidden. Swipe
        // actions are enabled only when the user may edit this harvest.
        if (!readOnly) {
            if (GeneralHelper.userCanEditHarvest(showFromTicket, harvest)) {
                initEquipmentSwipe()
                initConditionsSwipe()
                initFuelTicketsSwipe()
                initShiftLogSwipe()
                initFilesSwipe()
            }

            startButton!!.setOnClickListener { startButtonClicked() }
            finishButton!!.setOnClickListener { finishButtonClicked() }
            restartButton!!.setOnClickListener { restartButtonClicked() }
        } else {
            val buttonView = requireActivity().findViewById<LinearLayout>(R.id.harvest_buttons)
            buttonView.visibility = View.GONE
            if (infoView != null) {
                infoView!!.visibility = View.GONE
            }
        }

        if (readOnly) {
            val activityLabel = "Harvest History"
            requireActivity().title = activityLabel
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding keeps the fragment from holding a destroyed view hierarchy.
        _binding = null
    }

    override fun onStart() {
        super.onStart()

        // Observers are added on every start, so the farm rows are cleared first.
        farmsAdapter.clearFarms()
        setupFarmObservers()
        setupUserObservers()
        setupFuelTicketsObservers()
        setupPaddockMapObservers()

        val subscriptionID = GeneralHelper.subscription.id
        val ref = db.child("subscribers/$subscriptionID/harvest/${harvest.id}")
        val childListener = object : ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // While harvestInitialLoad is set, added children are not applied to harvest. The
                // redraw is left to checkInitialLoadComplete.
                if (harvestInitialLoad) {
                    return
                }
                harvest.updateFromSnapshot(dataSnapshot)
                // Listeners can fire after the view is destroyed. Calling requireView without this
                // check would then throw.
                if (view != null) {
                    setupHarvestDetails(requireView())
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Changes are applied even during the initial load, unlike adds and removals. The
                // status buttons are refreshed only when editing is allowed.
                harvest.updateFromSnapshot(dataSnapshot)
                if (view != null) {
                    setupHarvestDetails(requireView())
                    if (!readOnly) {
                        configureStatusButtons()
                    }
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                if (harvestInitialLoad) {
                    return
                }
                harvest.removeFromSnapshot(dataSnapshot)
                if (view != null) {
                    setupHarvestDetails(requireView())
                }
            }
        }
        ref.addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)

        val valueListener = object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}

            // Firebase fires the value event for a location after the child events for its initial
            // data. This is the point where the harvest's initial data has been received.
            override fun onDataChange(snapshot: DataSnapshot) {
                harvestInitialLoad = false
                checkInitialLoadComplete()
            }
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    override fun onStop() {
        super.onStop()

        if (focusedEditText != null && focusedEditText!!.hasFocus()) {
            focusedEditText!!.clearFocus()
        }
    }

    /**
     * Waits until every load flag is cleared, and until every farm known so far has loaded both
     * its paddocks and its fuel tanks. Only then does it draw the details once. For example, with
     * two farms, nothing is drawn until the farms, users, fuel tickets and harvest flags are false
     * and both farms have cleared both of their flags. After that first draw, every call redraws.
     */
    internal fun checkInitialLoadComplete() {
        if (initialLoad) {
            if (farmsInitialLoad ||
                    usersInitialLoad ||
                    fuelTicketsInitialLoad ||
                    this.harvestInitialLoad) {
                return
            }

            // Only farms already in the list are checked. A farm added after this point does not
            // hold back the first draw.
            for (farm in farms) {
                if (farm.paddocksInitialLoad || farm.fuelTanksInitialLoad) {
                    return
                }
            }

            this.initialLoad = false            // Only fire this once

            if (view != null) {
                setupHarvestDetails(requireView())
            }
        } else {
            if (view != null) {
                setupHarvestDetails(requireView())
            }
        }
    }

    private fun setupFarmObservers() {
        val subscriptionID = GeneralHelper.subscription.id
        val farmsRef = db.child("subscribers/$subscriptionID/farms")
        val farmsChildListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Child snapshots always carry a key, so the !! does not fail here.
                val id = dataSnapshot.key!!
                val farm = Farm(id, dataSnapshot)
                // The farms list is not cleared on stop. A farm that is already present is skipped
                // entirely, including attaching its paddock and tank listeners.
                val index = farms.indexOfFirst { it.id == farm.id }
                if (index != -1) {
                    return
                }
                farms.add(farm)

                // farm.url must be a full database URL for this farm's node, because
                // getReferenceFromUrl rejects anything else. Paddocks and fuel tanks are read from
                // under that node.
                val paddocksRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")
                val childListener = object : ChildEventListener {
                    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        farm.updatePaddockFromSnapshot(dataSnapshot)
                    }

                    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        farm.updatePaddockFromSnapshot(dataSnapshot)
                    }

                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                        farm.removePaddockFromSnapshot(dataSnapshot)
                    }

                    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                paddocksRef.orderByChild("name").addChildEventListener(childListener)
                appendChildFirebaseObserver(paddocksRef, childListener)

                val valueListener = object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // Each farm tracks its own paddock load. checkInitialLoadComplete checks
                        // this flag for every farm.
                        farm.paddocksInitialLoad = false
                        checkInitialLoadComplete()
                    }

                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                paddocksRef.addValueEventListener(valueListener)
                appendValueFirebaseObserver(paddocksRef, valueListener)

                val tanksRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("fuelTanks")
                val tankChildListener = object : ChildEventListener {
                    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        farm.updateFuelTankFromSnapshot(dataSnapshot)
                    }

                    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                        farm.updateFuelTankFromSnapshot(dataSnapshot)
                    }

                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                        farm.removeFuelTankFromSnapshot(dataSnapshot)
                    }

                    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                tanksRef.orderByChild("name").addChildEventListener(tankChildListener)
                appendChildFirebaseObserver(tanksRef, tankChildListener)

                val tankValueListener = object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        farm.fuelTanksInitialLoad = false
                        checkInitialLoadComplete()
                    }

                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                tanksRef.addValueEventListener(tankValueListener)
                appendValueFirebaseObserver(tanksRef, tankValueListener)
            }

            // Changes to farms and removals of farms are ignored. The farms list only ever grows
            // while this listener is attached.
            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        farmsRef.orderByChild("name").addChildEventListener(farmsChildListener)
        appendChildFirebaseObserver(farmsRef, farmsChildListener)

        val farmsValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Farms added after this first value event still trigger their own per-farm loads.
                // Those loads call checkInitialLoadComplete again.
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        farmsRef.addValueEventListener(farmsValueListener)
        appendValueFirebaseObserver(farmsRef, farmsValueListener)
    }

}
