/*
 * Displays one spreading record, keeps it current from the realtime database while the fragment is
 * started, and can export it as a PDF. onStart clears the mirrored lists and attaches child and
 * value listeners for the record, the farms (and each farm's paddocks and fuel tanks), users,
 * fertilisers, linked fuel tickets and paddock maps. Value listeners clear initial-load flags and
 * call checkInitialLoadComplete, which draws the screen once and then redraws on every later
 * change. Edits go out through spreading.update or direct removeValue calls and come back as child
 * events that mutate the shared spreading object before a redraw. onStop saves any pending text
 * edit and detaches every observer registered with the base class.
 */
package com.milenia.farmsimple.paddockActivities.spreading

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentSpreadingBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.MapViewDialogFragment
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.inventory.fuel.OutgoingFuelTicketFragment
import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.activities.SprayLogFarm
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.assets.PaddockMap
import com.milenia.farmsimple.models.assets.Rotation
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.TicketLinkType
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsFragment
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityDueDateFragment
import com.milenia.farmsimple.paddockActivities.common.ActivityEquipmentRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityFarmRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityFuelTicketRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import com.milenia.farmsimple.paddockActivities.common.PaddockDetailsDialogFragment
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import com.milenia.farmsimple.paddockActivities.common.SelectPaddocksFragment
import com.milenia.farmsimple.paddockActivities.common.ShiftLogFragment
import com.milenia.farmsimple.paddockActivities.common.ShiftLogRecyclerViewAdapter
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Shows one spreading (fertilising) record and keeps it in step with
 * subscribers/<id>/fertilising/<record id>. It also mirrors the subscription's farms (with their
 * paddocks and fuel tanks), users, fertilisers, linked fuel tickets and paddock maps, which the
 * lists, dialogs and PDF need.
 */
class SpreadingDetailFragment : BaseFragment(), OnMapReadyCallback {

    /**
     * Click callbacks handed to the list adapters. The index-based ones refer to the tapped row.
     */
    interface OnFarmListInteractionListener {
        /**
         * Receives the tapped farm row; farmsAdapter answers it by opening the paddock picker
         * preselected on that farm's id.
         */
        fun onListInteractionListener(farm: SprayLogFarm)
    }
    interface OnPaddockListInteractionListener {
        /**
         * Receives the tapped paddock row; farmsAdapter answers it by opening a paddock details
         * dialog whose listener is bound to this fragment.
         */
        fun onListInteractionListener(paddock: ActivityPaddock)
    }
    interface OnFertiliserListInteractionListener {
        /**
         * Receives a fertiliser row index; the same dialog is opened with -1 from the Add link to
         * create a new entry.
         */
        fun onListInteractionListener(index: Int)
    }
    interface OnEquipmentListInteractionListener {
        /**
         * Receives a row index that equipmentAdapter uses directly as a position in
         * spreading.equipment.
         */
        fun onListInteractionListener(index: Int)
    }
    interface OnConditionsListInteractionListener {
        /**
         * Receives a conditions row index; addConditionsClicked passes -1 to the same dialog for a
         * new record.
         */
        fun onListInteractionListener(index: Int)
    }
    interface OnFuelTicketListInteractionListener {
        /**
         * Receives a position in fuelTickets, which is range-checked before use because that list
         * changes on every ticket event.
         */
        fun onListInteractionListener(index: Int)
    }
    interface OnActivityShiftLogListInteractionListener {
        /**
         * Receives a shift log index; the Add link uses -1 for a new log.
         */
        fun onListInteractionListener(index: Int)
    }
    interface OnFilesListInteractionListener {
        /**
         * Passes the file item itself rather than an index, because openFile needs its file name
         * to build the cached copy's path.
         */
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }

    // Firebase database reference
    private val db: DatabaseReference = FirebaseDatabase.getInstance().reference

    /**
     * Shared, mutable model for the whole screen: filled from the arguments, changed in place by
     * the record's child events, and handed to every dialog. While it is null nothing is drawn, no
     * observers are attached and the click handlers return early.
     */
    var spreading: Spreading? = null
    /**
     * While true, taps on the add-file label and on files are ignored.
     */
    var downloadingFile = false

    /**
     * Read from the arguments; when true it hides the status controls, skips swipe setup and
     * disables notes and file adding.
     */
    private var readOnly = false
    private var showFromTicket = false // Set when opened from a ticket; also forced on when read only
    /**
     * Fixed once in onCreate; setupSpreadingDetails combines it with readOnly and edit rights to
     * enable the Add file link.
     */
    private var canAddFiles = false
    /**
     * Chooses between the farms adapter's detail and overview modes. Each redraw with farms
     * present resets it from the status, and the toggle link flips it.
     */
    private var showPaddocksDetail = false
    /**
     * Sum of the spreading's paddock sizes in the user's paddock units, rebuilt by
     * calcPaddocksTotalSize on each farms redraw. Fertiliser dialogs, the calculator, the usage
     * dialog and the PDF read it; the finish flow and createPdf recompute it when it is 0.0.
     */
    private var totalSize = 0.0
    /**
     * Set when the description or notes field gains focus and cleared when it loses focus, so
     * onStop knows which field may hold an unsaved edit.
     */
    private var focusedEditText: EditText? = null

    // value for the current permission request we are making
    private var currentRequest = 0

    /**
     * Snapshot taken in onMapReady, or null when the PDF should have no map; createPdf adds a
     * second page only when it is set.
     */
    private var mapBitmap: Bitmap? = null

    private val farms = ArrayList<Farm>() // List of all available farms
    private val users = ArrayList<FsUser>() // List of all available users
    private val fertilisers = ArrayList<Fertiliser>() // List of all fertilisers
    private val fuelTickets = ArrayList<FuelTicket>() // Fuel tickets linked to this spreading
    /**
     * Every paddock map of the subscription; only onMapReady reads it, matching maps to paddocks
     * by id.
     */
    private val paddockMaps = ArrayList<PaddockMap>()

    // Initial load booleans
    private var initialLoad = true
    /**
     * Each of these flags starts true and is cleared by the first value event of its location;
     * checkInitialLoadComplete waits on them.
     */
    private var spreadingInitialLoad = true
    private var farmsInitialLoad = true
    private var usersInitialLoad = true
    private var fertilisersInitialLoad = true
    private var fuelTicketsInitialLoad = true
    /**
     * Not part of the initial-load gate; createSpreadingPdf reads it to decide whether a map can
     * be offered.
     */
    private var paddockMapsInitialLoad = true

    // Status controls, which live in the host activity's layout
    private var buttonsView: LinearLayout? = null
    /**
     * These six views are found by id in the host activity during onCreateView, so they stay null
     * before that and configureStatusButtons returns early while startButton is null.
     */
    private var infoView: LinearLayout? = null
    private var infoTextView: TextView? = null
    private var startButton: Button? = null
    private var finishButton: Button? = null
    private var restartButton: Button? = null

    /**
     * Kept as fields so initSwipes can attach a swipe helper to each list after onCreateView has
     * assigned them.
     */
    private var fertilisersRecyclerView: RecyclerView? = null
    private var equipmentRecyclerView: RecyclerView? = null
    private var conditionsRecyclerView: RecyclerView? = null
    private var fuelTicketsRecyclerView: RecyclerView? = null
    private var shiftLogRecyclerView: RecyclerView? = null
    private var filesRecyclerView: RecyclerView? = null

    // Adapters for the lists
    private val fertilisersAdapter = SpreadingFertiliserRecyclerViewAdapter(
        object : OnFertiliserListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // Passes totalSize and the fertiliser catalogue as they are at tap time; the
                // dialog gets no later updates.
                SpreadingFertiliserFragment.newInstance(spreading!!, index, totalSize, fertilisers)
                    .show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    /**
     * Equipment rows open the shared equipment dialog in edit mode with the tapped item.
     */
    private val equipmentAdapter = ActivityEquipmentRecyclerViewAdapter(
        object : OnEquipmentListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // The edited equipment is written back to the same slot of spreading.equipment.
                PlantingEquipmentDialogFragment.newInstance(
                    EquipmentDialogListener(this@SpreadingDetailFragment, index),
                    false, false, spreading!!.equipment[index], null
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    private val farmsAdapter = ActivityFarmRecyclerViewAdapter(
        object : OnFarmListInteractionListener {
            override fun onListInteractionListener(farm: SprayLogFarm) {
                // Opens the paddock picker preselected on the tapped farm's id.
                SelectPaddocksFragment.newInstance(spreading = spreading!!, selectedFarmId = farm.id)
                    .show(requireActivity().supportFragmentManager, "dialog")
            }
        },
        object : OnPaddockListInteractionListener {
            override fun onListInteractionListener(paddock: ActivityPaddock) {
                // The paddock dialog reports back through a listener holding this fragment.
                PaddockDetailsDialogFragment.newInstance(PaddockDetailsListener(this@SpreadingDetailFragment), paddock)
                    .show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    private val conditionsAdapter = ActivityConditionsRecyclerViewAdapter(
        object : OnConditionsListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // Editing passes no done listener, so only new conditions from
                // addConditionsClicked get the callback that can change the status.
                ActivityConditionsFragment.newInstance(null, spreading = spreading!!, conditionsIndex = index)
                    .show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    private val fuelTicketsAdapter = ActivityFuelTicketRecyclerViewAdapter(
        object : OnFuelTicketListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // Displays the chosen fuel ticket's detail page
                if (index > -1 && index < fuelTickets.size) {
                    val ticket = fuelTickets[index]
                    // The ticket's farm and equipment are resolved from the loaded farms and the
                    // shared equipment list before the dialog opens.
                    OutgoingFuelTicketFragment.newInstance(
                        ticket, spreading = spreading!!,
                        farm = GeneralHelper.getFuelTicketFarm(ticket, farms),
                        equipment = GeneralHelper.getFuelTicketEquipment(ticket, GeneralHelper.equipment)
                    ).show(requireActivity().supportFragmentManager, "dialog")
                } else {
                    // Shown for an index outside fuelTickets instead of opening the dialog.
                    GeneralHelper.displayAlert(context, "Invalid Ticket", "Error Retrieving Fuel Ticket")
                }
            }
        }
    )
    private val shiftLogsAdapter = ShiftLogRecyclerViewAdapter(
        object : OnActivityShiftLogListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // Opens the tapped log by index into spreading.shifts.
                ShiftLogFragment.newInstance(spreading = spreading!!, shiftLogIndex = index, readOnly = false)
                    .show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    private val filesAdapter = FilesRecyclerViewAdapter(
        object : OnFilesListInteractionListener {
            override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
                // Opens a cached copy or starts a download.
                openFile(selectedFile)
            }
        }
    )

    /**
     * Throws if read while _binding is null, so it may only be used while the view exists.
     */
    private val binding get() = _binding!!
    /**
     * Created in onCreateView only when null and set back to null in onDestroyView.
     */
    private var _binding: FragmentSpreadingBinding? = null

    /**
     * currentRequest records which set was asked for: 0 camera only, 1 storage only, 2 both. An
     * empty result means the request was dismissed, so no picker is opened.
     */
    private val requestMultiplePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.isNotEmpty()) {
            // Comparing with true counts a permission missing from the result map as refused.
            val camera = permissions[Manifest.permission.CAMERA] == true
            val storage = permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true
            // Case 0 asked for the camera only: granted opens the chooser, refused falls back to
            // the gallery. Case 1 asked for storage only: refused shows a snackbar whose OK still
            // opens the chooser. Case 2 asked for both: a camera refusal goes to the gallery
            // whatever storage says.
            when (currentRequest) {
                0 -> if (camera) openPhotoChooser() else EasyImage.openGallery(this, 0)
                1 -> if (storage) openPhotoChooser() else showCannotSaveSnackbar()
                2 -> if (!camera) EasyImage.openGallery(this, 0) else if (storage) openPhotoChooser() else showCannotSaveSnackbar()
            }
        }
    }

    /**
     * Reads the arguments, works out whether files may be added and configures the photo picker
     * before any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments spreading stays null and both flags stay false, so the screen draws
        // nothing and attaches no observers.
        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // From API 33 the typed getParcelable overload is used; older versions only have
                // the untyped call.
                spreading = if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelable(ARG_ITEM_ID, Spreading::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable(ARG_ITEM_ID)
                }
            }
            readOnly = it.getBoolean(ARG_READ_ONLY, false)
            showFromTicket = it.getBoolean(ARG_SHOW_FROM_TICKET, false)
            // A read-only view always counts as shown from a ticket, which blocks every edit.
            if (readOnly) {
                showFromTicket = true
            }
        }

        // Once the subscription status has been checked, files can be added only if
        // PurchaseOrders is unlocked and the user is allowed. Before the check, the user's
        // permission alone decides.
        if (GeneralHelper.subscriptionCheckedStatus()) {
            // When the feature is locked canAddFiles keeps its default false.
            if (GeneralHelper.checkIfFeatureUnlocked(Feature.PurchaseOrders, requireContext())) {
                canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
            }
        } else {
            canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
        }

        // Taken photos are also copied to a public gallery folder and the gallery allows one pick,
        // matching onImagesPicked, which uploads the first file.
        EasyImage.configuration(requireContext())
            .setImagesFolderName("farmSimple")
            .setCopyTakenPhotosToPublicGalleryAppFolder(true)
            .setAllowMultiplePickInGallery(false)
    }

    /**
     * Wires the lists, text fields, map view and the host's status controls, then draws whatever
     * the passed-in record already holds.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Normally true, since onDestroyView clears the binding; a binding still held is reused
        // instead of inflating again.
        if (_binding == null) {
            _binding = FragmentSpreadingBinding.inflate(inflater, container, false)
        }

        // Each list gets a new vertical LinearLayoutManager and its long-lived adapter.
        fertilisersRecyclerView = binding.spreadingFertiliserList
        fertilisersRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        fertilisersRecyclerView!!.adapter = fertilisersAdapter

        equipmentRecyclerView = binding.activityEquipmentList
        equipmentRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        equipmentRecyclerView!!.adapter = equipmentAdapter

        binding.activityFarmList.layoutManager = LinearLayoutManager(activity)
        binding.activityFarmList.adapter = farmsAdapter

        conditionsRecyclerView = binding.activityConditionsList
        conditionsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        conditionsRecyclerView!!.adapter = conditionsAdapter

        fuelTicketsRecyclerView = binding.activityFuelTicketsList
        fuelTicketsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        fuelTicketsRecyclerView!!.adapter = fuelTicketsAdapter

        shiftLogRecyclerView = binding.activityShiftsList
        shiftLogRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        shiftLogRecyclerView!!.adapter = shiftLogsAdapter

        filesRecyclerView = binding.filesList
        filesRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        filesRecyclerView!!.adapter = filesAdapter

        // Both links are enabled or disabled on every redraw, so their clicks only land while
        // details are editable.
        binding.textViewOperators.setOnClickListener { operatorsClicked() }
        binding.textViewDue.setOnClickListener { scheduledDateClicked() }
        // The keys are the database field names written back by setupEditTextListeners.
        setupEditTextListeners(binding.editTextDescription, "description")
        setupEditTextListeners(binding.editTextNotes, "notes")
        // Clears focus so the description does not start in edit mode, which would clear its
        // placeholder.
        binding.editTextDescription.clearFocus()

        // MapView needs its lifecycle calls forwarded by the host. It stays hidden until a PDF
        // with a map is requested.
        binding.mapView.onCreate(savedInstanceState)

        // Hides the whole shift section when the enterprise option is not available.
        binding.shiftsLinearLayout.visibility = if (GeneralHelper.enterpriseAvailable()) View.VISIBLE else View.GONE

        // These controls are looked up in the host activity, not in this fragment's binding.
        startButton = requireActivity().findViewById(R.id.harvestStartButton)
        finishButton = requireActivity().findViewById(R.id.harvestFinishButton)
        restartButton = requireActivity().findViewById(R.id.harvest_restart_button)
        buttonsView = requireActivity().findViewById(R.id.harvest_buttons_view)
        infoView = requireActivity().findViewById(R.id.harvest_info_view)
        infoTextView = requireActivity().findViewById(R.id.harvest_info_text_view)

        // Start, finish and restart are wired only for an editable view; configureStatusButtons
        // then picks which are visible and enabled.
        if (!readOnly) {
            // Swipe actions are enabled only when the user may edit this spreading.
            if (GeneralHelper.userCanEditSpreading(showFromTicket, spreading)) {
                initSwipes()
            }
            startButton!!.setOnClickListener { startButtonClicked() }
            finishButton!!.setOnClickListener { finishButtonClicked() }
            restartButton!!.setOnClickListener { restartButtonClicked() }
            // Called here so the buttons match the passed-in record before any database event
            // arrives.
            configureStatusButtons()
        } else {
            // Hides the whole button container, not just the inner buttons view.
            requireActivity().findViewById<LinearLayout>(R.id.harvest_buttons).visibility = View.GONE
            infoView?.visibility = View.GONE
            requireActivity().title = "Spreading History"
        }

        // The record passed in is shown straight away; listeners redraw it as data arrives.
        setupSpreadingDetails(binding.root)

        return binding.root
    }

    /**
     * Forwards destroy to the map view before the binding is dropped.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding keeps the fragment from holding a destroyed view hierarchy.
        _binding?.mapView?.onDestroy()
        _binding = null
    }

    /**
     * Rebuilds every mirrored list and reattaches all observers for the duration of the started
     * state.
     */
    override fun onStart() {
        super.onStart()
        // A null record attaches no listeners, so the initial-load flags never clear and nothing
        // is redrawn.
        if (spreading == null) return

        // Observers are removed on stop, so the mirrored lists are rebuilt from scratch.
        farms.clear()
        users.clear()
        fertilisers.clear()
        fuelTickets.clear()
        paddockMaps.clear()

        // Helper lists are subscribed before the record so their flags can clear alongside the
        // record's.
        setupFarmObservers()
        setupUserObservers()
        setupFertiliserObservers()
        setupFuelTicketsObservers()
        setupPaddockMapObservers()

        // Each child of the record node is one field or list of the record, such as "equipment" or
        // "paddocks".
        val ref = spreadingRef()
        val childListener = object : ChildEventListener {
            // Fires once per existing child when attached; before the first full load
            // refreshDetails does nothing, so these calls only fill the model.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                spreading?.updateFromSnapshot(dataSnapshot)
                refreshDetails()
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                spreading?.updateFromSnapshot(dataSnapshot)
                refreshDetails()
                // Only changed children reconfigure the status buttons, since status, start and
                // completion writes arrive as changes to existing children.
                if (view != null) configureStatusButtons()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // The model only removes entries of conditions, files, inputs and shifts. The
                // other lists lose their last entry when their whole node goes.
                spreading?.let {
                    when (dataSnapshot.key) {
                        "equipment" -> it.equipment.clear()
                        "paddocks" -> it.farms.clear()
                        "operators" -> it.operators.clear()
                        else -> it.removeFromSnapshot(dataSnapshot)
                    }
                }
                refreshDetails()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Every listener in this fragment is both attached and registered with the base class,
        // which is how removeAllFirebaseObservers detaches it in onStop.
        ref.addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)

        // Firebase fires the value event for a location after the child events for its initial
        // data, so this marks the record as loaded.
        val valueListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The record's flag clears here even when the record has no children at all.
                spreadingInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    /**
     * Saves a pending text edit first, then detaches every observer attached in onStart.
     */
    override fun onStop() {
        super.onStop()
        // Clearing focus fires the focus listener, so a pending description or notes edit is
        // saved before the fragment stops.
        focusedEditText?.let { if (it.hasFocus()) it.clearFocus() }
        removeAllFirebaseObservers()
    }

    /**
     * Needs a non-null spreading; the same path is used for the record listener and the swipe
     * deletes.
     */
    private fun spreadingRef(): DatabaseReference =
        db.child("subscribers/${GeneralHelper.subscription.id}/fertilising/${spreading!!.id}")

    /**
     * Skips drawing until the first full load is done or when no view exists.
     */
    private fun refreshDetails() {
        if (!initialLoad && view != null) {
            setupSpreadingDetails(requireView())
        }
    }

    /**
     * Waits until the record, farms, users, fertilisers and fuel tickets have loaded, and every
     * farm known so far has loaded its paddocks and fuel tanks. After that first pass, every call
     * redraws the details.
     */
    internal fun checkInitialLoadComplete() {
        // Trace: if users arrive last, usersInitialLoad clearing is the call that finds every
        // other flag false and every farm loaded, clears initialLoad and draws; later calls go
        // straight to refreshDetails.
        if (initialLoad) {
            if (spreadingInitialLoad || farmsInitialLoad || usersInitialLoad ||
                fertilisersInitialLoad || fuelTicketsInitialLoad) {
                return
            }
            // A farm added after its own paddock or tank loads are pending keeps the first draw
            // waiting.
            if (farms.any { it.paddocksInitialLoad || it.fuelTanksInitialLoad }) {
                return
            }
            initialLoad = false
            // Sorted once at the end of the first load; fertilisers added later are appended at
            // the end.
            fertilisers.sortBy { it.name }
        }
        refreshDetails()
    }

    /**
     * Mirrors the subscription's farms and attaches paddock and fuel tank listeners under each
     * farm as it appears.
     */
    private fun setupFarmObservers() {
        val farmsRef = db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        val farmsChildListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val farm = Farm(dataSnapshot.key!!, dataSnapshot)
                // A farm id already in the list is skipped, so its paddock and tank listeners are
                // attached only once.
                if (farms.indexOfFirst { it.id == farm.id } != -1) {
                    return
                }
                farms.add(farm)

                // Paddocks and fuel tanks are read from under the farm's own node.
                val paddocksRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")
                val paddockListener = PaddockChildEventListener(farm)
                paddocksRef.orderByChild("name").addChildEventListener(paddockListener)
                appendChildFirebaseObserver(paddocksRef, paddockListener)
                val paddocksLoadListener = PaddockInitialLoadListener(farm, this@SpreadingDetailFragment)
                paddocksRef.addValueEventListener(paddocksLoadListener)
                appendValueFirebaseObserver(paddocksRef, paddocksLoadListener)

                val tanksRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("fuelTanks")
                val tankListener = FuelTankChildEventListener(farm)
                tanksRef.orderByChild("name").addChildEventListener(tankListener)
                appendChildFirebaseObserver(tanksRef, tankListener)
                val tanksLoadListener = FuelTankInitialLoadListener(farm, this@SpreadingDetailFragment)
                tanksRef.addValueEventListener(tanksLoadListener)
                appendValueFirebaseObserver(tanksRef, tanksLoadListener)
            }

            // Changed, removed and moved farms are not handled, so the list only grows while the
            // fragment is started.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        farmsRef.orderByChild("name").addChildEventListener(farmsChildListener)
        appendChildFirebaseObserver(farmsRef, farmsChildListener)

        val farmsValueListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The value event follows the initial farm children, so every farm present at load
                // time is in the list with its loads pending when this runs.
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        farmsRef.addValueEventListener(farmsValueListener)
        appendValueFirebaseObserver(farmsRef, farmsValueListener)
    }

    /**
     * Mirrors the subscription's users; createPdf uses them for each operator's phone number and
     * address.
     */
    private fun setupUserObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/users")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val user = FsUser(dataSnapshot.key!!, dataSnapshot)
                if (users.indexOfFirst { it.id == user.id } == -1) {
                    users.add(user)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val user = FsUser(dataSnapshot.key!!, dataSnapshot)
                val index = users.indexOfFirst { it.id == user.id }
                // Changes to users not yet in the list are ignored.
                if (index > -1) {
                    users[index] = user
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                users.removeAll { it.id == dataSnapshot.key }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)

        val valueListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                usersInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    /**
     * Mirrors the fertiliser catalogue that the fertiliser adapter, dialogs and PDF name fallback
     * read.
     */
    private fun setupFertiliserObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/fertilisers")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val fertiliser = Fertiliser(dataSnapshot.key!!, dataSnapshot)
                if (fertilisers.indexOfFirst { it.id == fertiliser.id } == -1) {
                    fertilisers.add(fertiliser)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val fertiliser = Fertiliser(dataSnapshot.key!!, dataSnapshot)
                val index = fertilisers.indexOfFirst { it.id == fertiliser.id }
                // Changes to fertilisers not yet in the list are ignored.
                if (index > -1) {
                    fertilisers[index] = fertiliser
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                fertilisers.removeAll { it.id == dataSnapshot.key }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)

        val valueListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                fertilisersInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    /**
     * Only tickets whose linkId is this spreading's id are delivered. They are kept newest first.
     */
    private fun setupFuelTicketsObservers() {
        // The query asks the server for tickets whose linkId equals this spreading's id.
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets")
        val query = ref.orderByChild("linkId").equalTo(spreading!!.id)
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val ticket = FuelTicket(dataSnapshot.key!!, dataSnapshot)
                // Duplicate ids are ignored; each addition re-sorts the whole list.
                if (fuelTickets.indexOfFirst { it.id == ticket.id } == -1) {
                    fuelTickets.add(ticket)
                    fuelTickets.sortWith(FuelTicketDateComparator())
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val ticket = FuelTicket(dataSnapshot.key!!, dataSnapshot)
                val index = fuelTickets.indexOfFirst { it.id == ticket.id }
                // A changed ticket not already in the list is ignored.
                if (index > -1) {
                    // A ticket that no longer links to this spreading is dropped from the list.
                    if (ticket.linkId != spreading!!.id) {
                        fuelTickets.removeAt(index)
                    } else {
                        fuelTickets[index] = ticket
                        fuelTickets.sortWith(FuelTicketDateComparator())
                    }
                }
            }

            // Removal matches by key, so a ticket deleted in the database also disappears here.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                fuelTickets.removeAll { it.id == dataSnapshot.key }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        query.addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)

        val valueListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                fuelTicketsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Cleared by the first query result, even when no tickets are linked.
        query.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    /**
     * Paddock maps are only needed for the PDF map, so they do not hold back the first draw.
     */
    private fun setupPaddockMapObservers() {
        // Mirrors every paddock map in the subscription; matching to this record's paddocks
        // happens in onMapReady.
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaps")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val paddockMap = PaddockMap(dataSnapshot.key!!, dataSnapshot)
                if (paddockMaps.indexOfFirst { it.id == paddockMap.id } == -1) {
                    paddockMaps.add(paddockMap)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val paddockMap = PaddockMap(dataSnapshot.key!!, dataSnapshot)
                val index = paddockMaps.indexOfFirst { it.id == paddockMap.id }
                if (index > -1) {
                    paddockMaps[index] = paddockMap
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                paddockMaps.removeAll { it.id == dataSnapshot.key }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)

        val valueListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Only sets the flag, so loading maps never triggers a redraw.
                paddockMapsInitialLoad = false
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    /**
     * Redraws every section from `spreading`; view must be this fragment's root view. Does nothing
     * while spreading is null.
     */
    fun setupSpreadingDetails(view: View) {
        // The local copy keeps one record instance for this pass and for every click lambda
        // created in it.
        val spreading = spreading ?: return
        // Binds the given root afresh on each call rather than going through the binding property.
        val details = FragmentSpreadingBinding.bind(view)
        val linkColour = ContextCompat.getColor(requireContext(), R.color.text_link)

        // Operators, due date, contract, description, farms and fertilisers need spreading
        // enabled as well as edit rights. The other sections check edit rights only.
        val canEdit = GeneralHelper.userCanEditSpreading(showFromTicket, spreading)
        // Trace: a user with edit rights but spreading disabled can still edit equipment,
        // conditions, shifts and notes, but not operators, dates, contract, description, farms or
        // fertilisers.
        val canEditDetails = GeneralHelper.user.spreadingEnabled() && canEdit

        // Operators
        if (spreading.operators.size == 0) {
            // An empty operator list reads as "select" for editors and "none" otherwise.
            details.textViewOperators.text = getString(if (canEditDetails) R.string.select else R.string.none)
        } else {
            details.textViewOperators.text = spreading.getOperatorNames()
        }
        details.textViewOperators.setTextColor(if (canEditDetails) linkColour else Color.DKGRAY)
        details.textViewOperators.isEnabled = canEditDetails

        // Scheduled date
        details.textViewDue.text = spreading.scheduledDateString()
        details.textViewDue.setTextColor(if (canEditDetails) linkColour else Color.DKGRAY)
        details.textViewDue.isEnabled = canEditDetails

        // Contract
        details.contractJobCheckBox.isChecked = spreading.contract
        details.contractJobCheckBox.isEnabled = canEditDetails
        // The click writes the checkbox's new state at once; the next redraw sets it again from
        // the stored value.
        details.contractJobCheckBox.setOnClickListener {
            spreading.update(hashMapOf<String, Any>("contract" to details.contractJobCheckBox.isChecked))
        }

        // Started and completed times; only the owner may change them, and only while the record
        // is not charged out and not opened from a ticket.
        val ownerCanEdit = GeneralHelper.user.permissions() == FsUserPermissions.Owner && !showFromTicket && !spreading.chargedOut
        setupDateViews(details.textViewStarted, details.startedTimeTextView, spreading.startedDate,
            spreading.startedDateString(), spreading.startedTimeString(), ownerCanEdit) { startedDateClicked() }
        setupDateViews(details.textViewCompleted, details.completedTimeTextView, spreading.completedDate,
            spreading.completedDateString(), spreading.completedTimeString(), ownerCanEdit) { completedDateClicked() }

        // Status
        ImageViewCompat.setImageTintList(details.statusImageView,
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), spreading.statusColour())))
        details.statusImageView.setImageResource(spreading.statusIcon())
        details.textViewStatus.text = spreading.status().string()
        details.textViewStatus.setTextColor(ContextCompat.getColor(requireContext(), spreading.status().colour()))

        // Description; an empty one shows a grey placeholder while the field is not being edited.
        val descriptionEditText = details.editTextDescription
        descriptionEditText.isEnabled = canEditDetails
        // A focused field is left alone so a remote change does not overwrite what the user is
        // typing.
        if (!descriptionEditText.hasFocus()) {
            // Read-only viewers with an empty description get a blank grey field rather than the
            // placeholder.
            if (spreading.description.isEmpty() && canEditDetails) {
                descriptionEditText.setText(DESCRIPTION_PLACEHOLDER)
                descriptionEditText.setTextColor(Color.argb(255, 128, 128, 128))
            } else {
                descriptionEditText.setText(spreading.description)
                descriptionEditText.setTextColor(if (canEditDetails) Color.BLACK else Color.DKGRAY)
            }
        }

        // Equipment
        equipmentAdapter.setEquipment(spreading.equipment)
        equipmentAdapter.setCanEdit(canEdit)
        equipmentAdapter.notifyDataSetChanged()
        // New equipment goes through a listener class bound to this fragment rather than through
        // spreading.update here.
        setupAddView(details.addEquipment, canEdit) {
            PlantingEquipmentDialogFragment.newInstance(SpreadingDetailFragmentEquipmentListener(this), false, false, null, null)
                .show(requireActivity().supportFragmentManager, "dialog")
        }

        // Farms
        setupFarmDetails(details, spreading, canEditDetails)

        // Fertilisers
        fertilisersAdapter.setSpreadingInputs(spreading.inputs)
        fertilisersAdapter.setFertilisers(fertilisers)
        fertilisersAdapter.setSpreading(spreading)
        fertilisersAdapter.setTotalSize(totalSize)
        fertilisersAdapter.setCanEdit(canEditDetails)
        fertilisersAdapter.notifyDataSetChanged()
        setupAddView(details.addFertiliser, canEditDetails) {
            SpreadingFertiliserFragment.newInstance(spreading, -1, totalSize, fertilisers)
                .show(requireActivity().supportFragmentManager, "dialog")
        }
        // The load calculator stays clickable regardless of edit rights.
        details.calculator.setOnClickListener {
            SpreadingLoadCalculatorFragment.newInstance(spreading, totalSize)
                .show(requireActivity().supportFragmentManager, "dialog")
        }

        // Conditions
        conditionsAdapter.conditions = spreading.conditions
        conditionsAdapter.canEdit = canEdit
        conditionsAdapter.notifyDataSetChanged()
        setupAddView(details.addApplication, canEdit) { addConditionsClicked() }

        // Fuel tickets use the completed check, so tickets can still be added after finishing.
        val canEditCompleted = GeneralHelper.userCanEditSpreadingCompleted(showFromTicket, spreading)
        fuelTicketsAdapter.fuelTickets = fuelTickets
        fuelTicketsAdapter.equipment = GeneralHelper.equipment
        fuelTicketsAdapter.canEdit = canEditCompleted
        fuelTicketsAdapter.notifyDataSetChanged()
        setupAddView(details.addFuelTicket, canEditCompleted) {
            OutgoingFuelTicketFragment.newInstance(spreading = spreading)
                .show(requireActivity().supportFragmentManager, "dialog")
        }
        // Amounts are added as stored and labelled with the subscription's fuel units; for example
        // tickets of 40 and 25.5 give a total of 65.5.
        val fuelSum = fuelTickets.sumOf { it.amount }
        details.fuelTotal.text = "Total: ${GeneralHelper.doubleToString(fuelSum)} ${GeneralHelper.general.fuelUnits().stringShort()}"

        // Shift logs
        shiftLogsAdapter.setActivityShiftLogs(spreading.shifts)
        shiftLogsAdapter.canEdit = canEdit
        shiftLogsAdapter.notifyDataSetChanged()
        setupAddView(details.addShifts, canEdit) {
            ShiftLogFragment.newInstance(spreading = spreading, shiftLogIndex = -1, readOnly = false)
                .show(requireActivity().supportFragmentManager, "dialog")
        }

        // Notes; read-only mode wins over edit rights.
        val notesEditText = details.editTextNotes
        val canEditNotes = !readOnly && canEdit
        notesEditText.isEnabled = canEditNotes
        // As with the description, a focused field is not rewritten.
        if (!notesEditText.hasFocus()) {
            if (spreading.notes.isEmpty()) {
                notesEditText.setText(getString(if (canEditNotes) R.string.notes_empty_message else R.string.none))
                notesEditText.setTextColor(if (canEditNotes) Color.argb(255, 128, 128, 128) else Color.DKGRAY)
            } else {
                notesEditText.setText(spreading.notes)
                notesEditText.setTextColor(if (canEditNotes) Color.BLACK else Color.DKGRAY)
            }
        }

        // Files
        filesAdapter.setFileItems(spreading.files)
        filesAdapter.notifyDataSetChanged()
        // Add file needs an editable view, the file permission from onCreate and edit rights
        // together.
        setupAddView(details.addFile, !readOnly && canAddFiles && canEdit) {
            // Taps are ignored while a file is transferring.
            if (!downloadingFile) addFileClicked()
        }
        // With adding disabled and no files the empty link shows the no-files text instead of
        // staying blank.
        if (!details.addFile.isEnabled && spreading.files.isEmpty()) {
            details.addFile.text = getString(R.string.no_files)
        }
    }

    /**
     * Draws the farms block: Add farm link, detail toggle, map links, area total and the farms
     * adapter.
     */
    private fun setupFarmDetails(details: FragmentSpreadingBinding, spreading: Spreading, canEditDetails: Boolean) {
        // Hidden as well as disabled when details cannot be edited, so showPaddocksMode never
        // shows it for read-only viewers.
        details.addFarm.isEnabled = canEditDetails
        details.addFarm.visibility = if (canEditDetails) View.VISIBLE else View.GONE
        details.addFarm.setOnClickListener {
            // The picker opens only while some farm is not yet part of this spreading.
            if (farms.any { farm -> spreading.farms.none { it.id == farm.id } }) {
                SelectPaddocksFragment.newInstance(spreading = spreading)
                    .show(requireActivity().supportFragmentManager, "dialog")
            } else {
                GeneralHelper.displayAlert(context, "Add Farm / " + GeneralHelper.general.paddockNomenclature().strings(), "All farms are currently specified")
            }
        }

        // With no farms both the detail toggle and the map entry are hidden.
        if (spreading.farms.size > 0) {
            // An in-progress spreading opens in detail mode with Add farm hidden.
            showPaddocksDetail = spreading.status() == PlantingStatus.InProgress
            details.paddockDetails.visibility = View.VISIBLE
            details.paddocksMapView.visibility = View.VISIBLE
        } else {
            details.paddockDetails.visibility = View.GONE
            details.paddocksMapView.visibility = View.GONE
        }
        // Applied on every redraw so the label and Add farm visibility follow the mode just
        // chosen.
        showPaddocksMode(details)
        // Each tap flips the mode and redraws the farm rows in the new layout without a full
        // redraw.
        details.paddockDetails.setOnClickListener {
            showPaddocksDetail = !showPaddocksDetail
            showPaddocksMode(details)
            farmsAdapter.notifyDataSetChanged()
        }

        // The map label and the map image open the same dialog.
        val openMap = View.OnClickListener {
            val mapFragment = MapViewDialogFragment()
            mapFragment.farms = farms
            mapFragment.activityFarms = spreading.farms
            mapFragment.show(requireActivity().supportFragmentManager, "dialog")
        }
        details.paddocksMapTextView.setOnClickListener(openMap)
        details.paddocksMapImageView.setOnClickListener(openMap)

        // Recomputed on every redraw so fertiliser estimates follow paddock changes.
        calcPaddocksTotalSize()
        val paddockUnits = GeneralHelper.general.paddockUnits().string()
        // Trace: areaFertilised -1.0 shows "Total: <sum>", while 12.5 shows "Actual Total: 12.5"
        // with the same units.
        if (spreading.farms.size > 0) {
            // A recorded area (anything above -1.0) replaces the calculated total.
            details.paddockTotal.text = if (spreading.areaFertilised > -1.0)
                "Actual Total: ${GeneralHelper.doubleToString(spreading.areaFertilised)} $paddockUnits"
            else
                "Total: ${GeneralHelper.doubleToString(totalSize)} $paddockUnits"
            details.paddockTotal.typeface = Typeface.DEFAULT_BOLD
        } else {
            details.paddockTotal.text = "No Farms / ${GeneralHelper.general.paddockNomenclature().strings()}"
            details.paddockTotal.typeface = Typeface.DEFAULT
        }
        // The adapter gets the record's farms and the loaded farms, sorts its rows, then redraws.
        farmsAdapter.setSprayLogFarms(spreading.farms)
        farmsAdapter.setFarms(farms)
        farmsAdapter.setCanEdit(canEditDetails)
        farmsAdapter.sortSprayLogFarms()
        farmsAdapter.notifyDataSetChanged()
    }

    /**
     * Keeps the adapter mode, the toggle label and Add farm's visibility in step.
     */
    private fun showPaddocksMode(details: FragmentSpreadingBinding) {
        // Detail mode always hides Add farm; overview mode shows it only when it was enabled for
        // this user.
        if (showPaddocksDetail) {
            farmsAdapter.showDetails()
            details.paddockDetails.text = getString(R.string.overview)
            details.addFarm.visibility = View.GONE
        } else {
            farmsAdapter.showOverview()
            details.paddockDetails.text = getString(R.string.details)
            if (details.addFarm.isEnabled) details.addFarm.visibility = View.VISIBLE
        }
    }

    /**
     * A date of zero or less counts as unset and hides both views.
     */
    private fun setupDateViews(dateView: TextView, timeView: TextView, date: Double, dateString: String,
                               timeString: String, canEdit: Boolean, onClick: () -> Unit) {
        // Trace: a completed date of 0.0 hides both completed views, so an unfinished record shows
        // no completion time.
        if (date > 0.0) {
            dateView.text = dateString
            timeView.text = timeString
            dateView.visibility = View.VISIBLE
            timeView.visibility = View.VISIBLE
            // When not editable the views are disabled, so listeners set in an earlier pass
            // receive no clicks.
            dateView.isEnabled = canEdit
            timeView.isEnabled = canEdit
            if (canEdit) {
                val linkColour = ContextCompat.getColor(requireContext(), R.color.text_link)
                dateView.setTextColor(linkColour)
                timeView.setTextColor(linkColour)
                dateView.setOnClickListener { onClick() }
                timeView.setOnClickListener { onClick() }
            }
        } else {
            dateView.visibility = View.GONE
            timeView.visibility = View.GONE
        }
    }

    /**
     * An "Add" link when enabled; otherwise a blank, grey, disabled label.
     */
    private fun setupAddView(textView: TextView, enabled: Boolean, onClick: () -> Unit) {
        // Enabled links get the link colour, the Add text and the given click handler.
        if (enabled) {
            textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            textView.isEnabled = true
            textView.text = getString(R.string.add)
            textView.setOnClickListener { onClick() }
        } else {
            textView.setTextColor(Color.DKGRAY)
            textView.isEnabled = false
            // Disabled links lose their text, which setupSpreadingDetails may replace for files.
            textView.text = ""
        }
    }

    /**
     * Opens the operator picker for the current record; nothing happens while spreading is null.
     */
    private fun operatorsClicked() {
        spreading?.let {
            OperatorsDialogFragment.newInstance(spreading = it)
                .show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    /**
     * Opens the due date picker for the current record.
     */
    private fun scheduledDateClicked() {
        spreading?.let {
            ActivityDueDateFragment.newInstance(spreading = it)
                .show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    /**
     * The picker starts at the stored start date; the listener closes over the record instance,
     * not the field.
     */
    private fun startedDateClicked() {
        spreading?.let {
            DateAndTimeFragment(it.startedDate, object : DateAndTimeFragment.OnDateAndTimeChangeListener {
                override fun onDateAndTimeChange(date: Double) {
                    // A write happens only when the picked date differs from the stored one.
                    if (date != it.startedDate) {
                        it.update(hashMapOf<String, Any>("startedDate" to date))
                    }
                }
            }).show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    private fun completedDateClicked() {
        spreading?.let {
            DateAndTimeFragment(it.completedDate, object : DateAndTimeFragment.OnDateAndTimeChangeListener {
                override fun onDateAndTimeChange(date: Double) {
                    // As with the start date, an unchanged pick writes nothing.
                    if (date != it.completedDate) {
                        it.update(hashMapOf<String, Any>("completedDate" to date))
                    }
                }
            }).show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    /**
     * New conditions also start the spreading: the listener marks it in progress and, for the
     * first conditions, records the start time.
     */
    private fun addConditionsClicked() {
        spreading?.let {
            // The conditions dialog gets a done listener bound to this fragment, unlike edits from
            // the conditions list.
            ActivityConditionsFragment.newInstance(SpreadingDetailFragmentConditionsDoneListener(this), spreading = it, conditionsIndex = -1)
                .show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    /**
     * Start has no write of its own; the status change happens through the new conditions.
     */
    private fun startButtonClicked() {
        addConditionsClicked()
    }

    /**
     * Finished status is written only when the usage dialog reports done, so cancelling that
     * dialog leaves the status unchanged.
     */
    private fun finishButtonClicked() {
        // The confirmation dialog only opens the usage dialog; it does not change the record
        // itself.
        if (spreading == null) return
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Finish Spreading")
        builder.setMessage("Please confirm you have finished this spreading record")
        builder.setPositiveButton("OK") { dialog, _ ->
            if (totalSize == 0.0) calcPaddocksTotalSize()
            // The confirmation dialog is handed to the done listener along with the record, the
            // area and the catalogue.
            SpreadingFertiliserUsageFragment.newInstance(FertiliserUsageDoneListener(this, dialog), spreading!!, totalSize, fertilisers)
                .show(requireActivity().supportFragmentManager, "dialog")
        }
        // Cancel here leaves the record untouched.
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * Asks before reopening a completed record.
     */
    private fun restartButtonClicked() {
        if (spreading == null) return
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Re-Start Spreading")
        builder.setMessage("Are you sure you wish to re-start this completed spreading record?")
        // Restarting clears completedDate and resets startedDate to now, in seconds.
        builder.setPositiveButton("OK") { dialog, _ ->
            spreading!!.update(hashMapOf<String, Any>(
                "status" to PlantingStatus.InProgress.ordinal,
                "startedDate" to Date().time / 1000.0,
                "completedDate" to 0.0
            ))
            // The write returns as child changes, which redraw the details and the status buttons.
            dialog.dismiss()
        }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * Saves key ("description" or "notes") when the field loses focus or Done is pressed with a
     * changed value. An empty field shows grey placeholder text while it is not being edited.
     */
    private fun setupEditTextListeners(editText: EditText, key: String) {
        // Returning false leaves the Done action unconsumed, so the keyboard still handles it
        // normally.
        editText.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && view.text.toString() != storedText(key)) {
                spreading?.update(hashMapOf<String, Any>(key to view.text.toString()))
            }
            false
        }

        // Focus changes carry both the save on leaving and the placeholder handling on entering.
        editText.setOnFocusChangeListener { view, hasFocus ->
            val et = view as EditText
            val current = storedText(key)
            if (!hasFocus) {
                focusedEditText = null
                // The write returns as a child change, which redraws and recolours the field once
                // it is no longer focused.
                if (et.text.toString() != current) {
                    spreading?.update(hashMapOf<String, Any>(key to et.text.toString()))
                } else if (et.text.isEmpty()) {
                    et.setText(if (key == "description") DESCRIPTION_PLACEHOLDER else getString(R.string.notes_empty_message))
                    et.setTextColor(Color.argb(255, 128, 128, 128))
                }
            } else {
                focusedEditText = et
                // Clears the placeholder only when nothing is stored.
                if (current.isEmpty()) {
                    et.setText("")
                    et.setTextColor(Color.BLACK)
                }
            }
        }
    }

    /**
     * A null spreading gives an empty string, so any typed text counts as a change but the update
     * is skipped.
     */
    private fun storedText(key: String): String =
        (if (key == "description") spreading?.description else spreading?.notes) ?: ""

    /**
     * Charged out beats every other state, then the assignment check, then status. Does nothing
     * in read-only mode or before the view (and so the activity's buttons) exists.
     */
    fun configureStatusButtons() {
        // Picks one of three host layouts: charged out, active with or without rights, or
        // completed with restart.
        val spreading = spreading ?: return
        if (readOnly || startButton == null) return

        // Charged out hides both the buttons and restart and shows an info line.
        if (spreading.chargedOut) {
            configStatusButtonsView(isActive = false, canEdit = false, chargedOut = true)
            return
        }
        // Completed records skip this check; open ones need the user to be an operator or have
        // spreading enabled.
        if (!spreading.isCompleted() && !(spreading.userIsOperator(GeneralHelper.user.id) || GeneralHelper.user.spreadingEnabled())) {
            configStatusButtonsView(isActive = true, canEdit = false)
            return
        }
        when (spreading.status()) {
            // Scheduled allows start only; in progress allows finish only.
            PlantingStatus.Scheduled -> {
                setButtonEnabledState(startButton!!, true)
                setButtonEnabledState(finishButton!!, false)
                configStatusButtonsView(isActive = true, canEdit = true)
            }
            PlantingStatus.InProgress -> {
                setButtonEnabledState(startButton!!, false)
                setButtonEnabledState(finishButton!!, true)
                configStatusButtonsView(isActive = true, canEdit = true)
            }
            else -> {
                configStatusButtonsView(isActive = false, canEdit = true)
                // Restart stays visible but disabled until the PaddocksSpreading feature is
                // unlocked.
                setButtonEnabledState(restartButton!!, GeneralHelper.checkIfFeatureUnlocked(Feature.PaddocksSpreading, requireContext()))
            }
        }
    }

    /**
     * The three states are exclusive: charged out, active, or completed.
     */
    private fun configStatusButtonsView(isActive: Boolean, canEdit: Boolean, chargedOut: Boolean = false) {
        if (chargedOut) {
            buttonsView?.visibility = View.GONE
            restartButton?.visibility = View.GONE
            infoView?.visibility = View.VISIBLE
            infoTextView?.text = "Spreading charged out"
        } else if (isActive) {
            restartButton?.visibility = View.GONE
            // Active but not editable swaps the buttons for the not-assigned notice.
            if (!canEdit) {
                buttonsView?.visibility = View.GONE
                infoView?.visibility = View.VISIBLE
                infoTextView?.text = "Task not assigned to you"
            } else {
                buttonsView?.visibility = View.VISIBLE
                infoView?.visibility = View.GONE
            }
        } else {
            buttonsView?.visibility = View.GONE
            restartButton?.visibility = View.VISIBLE
            infoView?.visibility = View.VISIBLE
            infoTextView?.text = "Task Completed"
        }
    }

    /**
     * Sets enabled state and text colour together.
     */
    private fun setButtonEnabledState(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        // Disabled buttons are drawn grey at alpha 180 so they read as inactive.
        if (enabled) button.setTextColor(Color.WHITE)
        else button.setTextColor(Color.argb(180, 128, 128, 128))
    }

    /**
     * Offers a file pick or a photo in a single-choice dialog.
     */
    private fun addFileClicked() {
        val addFileOptions = arrayOf<CharSequence>("Choose File", "Choose Photo")
        // selected starts at 0, so pressing OK without choosing picks "Choose File".
        var selected = 0
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Add File")
        // which is the position in addFileOptions.
        builder.setSingleChoiceItems(addFileOptions, selected) { _, which ->
            selected = which
        }
        builder.setPositiveButton("OK") { dialog, _ ->
            when (selected) {
                // The file picker reports through a listener bound to this fragment.
                0 -> SelectFileDialogFragment(FileSelectedListener(this))
                    .show(requireActivity().supportFragmentManager, "dialog")
                1 -> addChangePhoto()
            }
            dialog.dismiss()
        }
        builder.setNeutralButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * Files are cached in the app's external files directory under the spreading id and their own
     * name. A cached copy opens without contacting storage.
     */
    private fun openFile(selectedFile: ActivityFileStorage) {
        // Trace: record id "abc" and file "Report.pdf" give "abc_Report.pdf" in the external files
        // directory.
        val file = File(requireContext().getExternalFilesDir(null), "${spreading!!.id}_${selectedFile.fileName}")
        if (file.exists()) {
            showFile(file)
        } else if (!downloadingFile) {
            downloadingFile = true
            // The row index is taken before the download so progress updates reach the right row.
            val index = filesAdapter.getFileIndex(selectedFile)
            // Rebuilds the storage reference for this record before downloading.
            selectedFile.reloadFileReference(spreading!!.id)
            val downloadTask = selectedFile.fileRef?.getFile(file)
            // Without a reference the busy flag is reset and nothing is opened.
            if (downloadTask == null) {
                downloadingFile = false
                return
            }
            downloadTask.addOnSuccessListener {
                // The same -1 call ends both the success and failure paths.
                filesAdapter.setProgress(-1, index)
                downloadingFile = false
                showFile(file)
            }.addOnFailureListener {
                filesAdapter.setProgress(-1, index)
                downloadingFile = false
                GeneralHelper.displayErrorAlert(context, it.localizedMessage ?: "The file could not be downloaded")
            }.addOnProgressListener {
                // Trace: 512 of 2048 bytes gives 25; a zero total gives 0 rather than dividing by
                // zero.
                val progress = if (it.totalByteCount > 0) it.bytesTransferred * 100 / it.totalByteCount else 0L
                filesAdapter.setProgress(progress.toInt(), index)
            }
        }
    }

    /**
     * Photos are turned into PDFs before upload, so every attached file is opened as a PDF.
     */
    private fun showFile(file: File) {
        // The provider authority is the package name plus ".fileprovider", the same form
        // uploadPhoto uses.
        val uri = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The clip data carries the URI so the grant flags apply to it.
        intent.clipData = ClipData.newRawUri("", uri)
        intent.setDataAndType(uri, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Without a PDF viewer a toast replaces the crash the missing activity would cause.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "There is no app to load the PDF", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * With camera and storage granted the chooser offers both; otherwise the missing permissions
     * are requested, or explained when refused before.
     */
    private fun addChangePhoto() {
        // Trace: camera granted, storage refused without rationale sets currentRequest to 1 and
        // asks for storage only.
        val camera = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val storage = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

        if (camera && storage) {
            openPhotoChooser()
        } else if (!camera) {
            // A camera refused before gives a snackbar whose OK opens the gallery only.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showPermissionSnackbar("This app does not have permission to access the camera. Please change the permissions for this App in Settings if you wish to use the camera") {
                    EasyImage.openGallery(this, 0)
                }
            } else if (!storage) {
                // Both missing asks for both at once, case 2 in the result handler.
                currentRequest = 2
                requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            } else {
                currentRequest = 0
                requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA))
            }
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showCannotSaveSnackbar()
        } else {
            currentRequest = 1
            requestMultiplePermissions.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }

    private fun openPhotoChooser() {
        // The chooser offers camera and gallery under one title.
        EasyImage.openChooserWithGallery(this, "Add Photo to Spreading", 0)
    }

    private fun showCannotSaveSnackbar() {
        // OK still opens the chooser, so the camera stays usable without saving.
        showPermissionSnackbar("This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.") {
            openPhotoChooser()
        }
    }

    private fun showPermissionSnackbar(message: String, onOk: () -> Unit) {
        // Indefinite, so it stays until the user presses OK.
        val snackbar = Snackbar.make(requireView(), message, Snackbar.LENGTH_INDEFINITE).setAction("OK") { onOk() }
        // The message is longer than the snackbar's default line limit.
        snackbar.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
        // The action text is forced to white.
        snackbar.view.findViewById<TextView>(R.id.snackbar_action).setTextColor(Color.WHITE)
        snackbar.show()
    }

    /**
     * Picker results from EasyImage come back here and are handed to its callback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EasyImage.handleActivityResult(requestCode, resultCode, data, requireActivity(), object : DefaultCallback() {
            override fun onImagePickerError(e: Exception, source: EasyImage.ImageSource, type: Int) {
                GeneralHelper.displayErrorAlert(context, e.localizedMessage ?: "The photo could not be loaded")
            }

            override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                // Only the first picked image is used.
                if (imageFiles.isNotEmpty()) uploadPhoto(imageFiles[0])
            }
        })
    }

    /**
     * Wraps the photo in a one-page PDF, keeps a copy where openFile looks for cached files, and
     * uploads it to the spreading's storage folder.
     */
    private fun uploadPhoto(imageFile: File) {
        // Returns without uploading once the view is gone, since the progress bar lives in the
        // binding.
        val progressBar = _binding?.addFileProgressBar ?: return
        val pdfHelper = PdfHelper()
        pdfHelper.startNewPage()
        pdfHelper.addImage(BitmapFactory.decodeFile(imageFile.absolutePath))
        pdfHelper.finishPage()
        // The millisecond time in the name keeps each upload distinct; the same name is used in
        // storage.
        val file = File(requireActivity().cacheDir, "SpreadingPhoto-${Date().time}.pdf")
        pdfHelper.writeToFile(file)
        // Overwrites any file of the same name, so the uploaded photo opens from cache without a
        // download.
        file.copyTo(File(requireContext().getExternalFilesDir(null), "${spreading!!.id}_${file.name}"), true)

        // Storage path is subscription id, origin folder, record id, then the file name.
        val fileRef = FirebaseStorage.getInstance().reference
            .child("/${GeneralHelper.subscription.id}/${FirebaseStorageOrigin.Spreading.databaseString()}/${spreading!!.id}")
            .child(file.name)
        val fileUri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", file)

        progressBar.progress = 0
        progressBar.max = 100
        progressBar.visibility = View.VISIBLE
        // Marks a transfer as running, which blocks Add file and uncached file opens until the
        // upload ends.
        downloadingFile = true

        // Failure resets the busy flag and hides the bar; success and progress go to handler
        // classes.
        fileRef.putFile(fileUri).addOnFailureListener {
            downloadingFile = false
            progressBar.visibility = View.GONE
            GeneralHelper.displayAlert(context, "Error", it.localizedMessage ?: "")
        }.addOnSuccessListener(ImageUploadSuccessHandler(this, progressBar))
            .addOnProgressListener(ImageUploadProgressHandler(progressBar))
    }

    /**
     * Left swipes delete fertilisers, equipment, conditions, shift logs and files, after
     * confirmation. Fuel tickets can be de-linked or deleted.
     */
    private fun initSwipes() {
        // Swipes are attached only when the view is editable and the user may edit the record.
        initDeleteSwipe(fertilisersRecyclerView) { holder ->
            val input = (holder as SpreadingFertiliserRecyclerViewAdapter.ViewHolder).mItem ?: return@initDeleteSwipe
            confirmDelete("Delete Fertiliser", "Are you sure you wish to delete this fertiliser?") {
                // Removing the child returns as a child removal on the record, which updates the
                // model and redraws.
                spreadingRef().child("inputs/${input.id}").removeValue()
            }
        }
        initDeleteSwipe(equipmentRecyclerView) { holder ->
            val equipment = (holder as ActivityEquipmentRecyclerViewAdapter.ViewHolder).mItem ?: return@initDeleteSwipe
            confirmDelete("Delete Equipment", "Are you sure you wish to delete this equipment?") {
                spreadingRef().child("equipment/${equipment.id}").removeValue()
            }
        }
        initDeleteSwipe(conditionsRecyclerView) { holder ->
            val conditions = (holder as ActivityConditionsRecyclerViewAdapter.ViewHolder).mItem ?: return@initDeleteSwipe
            confirmDelete("Delete Conditions Record", "Are you sure you wish to delete this conditions record?") {
                spreadingRef().child("conditions/${conditions.id}").removeValue()
            }
        }
        initDeleteSwipe(shiftLogRecyclerView) { holder ->
            val shiftLog = (holder as ShiftLogRecyclerViewAdapter.ViewHolder).mItem ?: return@initDeleteSwipe
            confirmDelete("Delete Shift Log", "Are you sure you wish to delete this shift log?") {
                spreadingRef().child("shifts/${shiftLog.id}").removeValue()
            }
        }
        initDeleteSwipe(filesRecyclerView) { holder ->
            val file = (holder as FilesRecyclerViewAdapter.ViewHolder).mItem ?: return@initDeleteSwipe
            confirmDelete("Delete File", "Are you sure you wish to delete this file (${file.fileName})?") {
                // Deletes the stored object and drops the entry from the model and adapter in
                // place.
                file.reloadFileReference(spreading!!.id)
                file.fileRef?.delete()
                spreading!!.files.remove(file)
                filesAdapter.removeFile(file)
                filesAdapter.notifyDataSetChanged()
            }
        }
        // Fuel tickets get a three-button dialog instead of the shared delete confirmation.
        initDeleteSwipe(fuelTicketsRecyclerView) { holder ->
            val ticket = (holder as ActivityFuelTicketRecyclerViewAdapter.ViewHolder).fuelTicket ?: return@initDeleteSwipe
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Delete or Remove Fuel Ticket Details")
            builder.setMessage("Are you sure you wish to delete the fuel ticket or de-link with this record?\n\nThis action cannot be undone")
            builder.setNeutralButton("Cancel") { dialog, _ -> dialog.dismiss() }
            // De-linking keeps the ticket and only clears its link fields.
            builder.setNegativeButton("De-Link") { dialog, _ ->
                fuelTickets.removeAll { it.id == ticket.id }
                FirebaseDatabase.getInstance().getReferenceFromUrl(ticket.url).updateChildren(hashMapOf<String, Any>(
                    "linkType" to TicketLinkType.NoLink.ordinal,
                    "linkId" to "",
                    "linkDescription" to ""
                ))
                dialog.dismiss()
            }
            // Delete removes the ticket node itself from the subscription's tickets.
            builder.setPositiveButton("Delete") { dialog, _ ->
                fuelTickets.removeAll { it.id == ticket.id }
                db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets/${ticket.id}").removeValue()
                dialog.dismiss()
            }
            builder.create().show()
        }
    }

    /**
     * The swiped row is redrawn in place straight away; nothing is removed until onDelete's
     * confirmation writes to the database.
     */
    private fun initDeleteSwipe(recyclerView: RecyclerView?, onDelete: (RecyclerView.ViewHolder) -> Unit) {
        // No drag directions and only leftward swipes.
        val callback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The full redraw puts the swiped row back before the dialog appears.
                recyclerView?.adapter?.notifyDataSetChanged()
                if (direction == ItemTouchHelper.LEFT) {
                    onDelete(viewHolder)
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // Drawing happens only for a leftward swipe in progress.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
                    val itemView = viewHolder.itemView
                    // The icon is a square one third of the row height, one icon-width from the
                    // right edge.
                    val width = (itemView.bottom - itemView.top).toFloat() / 3
                    // Trace: a row 90 px tall gives a 30 px icon drawn from right-60 to right-30
                    // and from top+30 to bottom-30.
                    val p = Paint()
                    p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                    // dX is negative, so the coloured area grows from the right edge as the row
                    // slides left.
                    c.drawRect(RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat()), p)
                    val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                    c.drawBitmap(icon, null, RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width), p)
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                }
            }
        }
        ItemTouchHelper(callback).attachToRecyclerView(recyclerView)
    }

    private fun confirmDelete(title: String, message: String, onDelete: () -> Unit) {
        // The Delete button alone runs onDelete; Cancel only closes.
        val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
        builder.setTitle(title)
        builder.setMessage("$message\n\nThis action cannot be undone")
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.setPositiveButton("Delete") { dialog, _ ->
            onDelete()
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Rebuilds totalSize in the user's paddock units. Paddocks carrying a farm name are summed as
     * stored; otherwise sizes come from the loaded farms.
     */
    private fun calcPaddocksTotalSize() {
        // Zeroed before the null check, so a missing record leaves the total at 0.0.
        totalSize = 0.0
        val spreading = spreading ?: return
        val units = GeneralHelper.general.paddockUnits()
        // Only the first paddock of the first farm decides which branch is used for all farms.
        if (spreading.farms.firstOrNull()?.paddocks?.firstOrNull()?.farmName?.isNotEmpty() == true) {
            for (farm in spreading.farms) {
                for (paddock in farm.paddocks) {
                    // Each paddock converts its own size into the user's paddock units before
                    // adding.
                    totalSize += paddock.convert(units)
                }
            }
        } else {
            for (farm in spreading.getFarms(farms)) {
                for (paddock in farm.paddocks) {
                    totalSize += paddock.convert(units)
                }
            }
        }
    }

    /**
     * While paddock maps are still loading, or there are no farms, the PDF is built without a
     * map. Otherwise the user is asked, and YES waits for onMapReady to build it.
     */
    fun createSpreadingPdf() {
        // Asks about a map only when maps have loaded and the record has farms.
        if (spreading == null) return
        if (!paddockMapsInitialLoad && spreading!!.farms.isNotEmpty()) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Include Map")
            builder.setMessage("Did you wish to include a ${GeneralHelper.general.paddockNomenclature().string()} map in the PDF?")
            builder.setPositiveButton("YES") { dialog, _ ->
                binding.mapView.visibility = View.VISIBLE
                binding.mapView.onResume()
                binding.mapView.getMapAsync(this)
                dialog.dismiss()
            }
            builder.setNegativeButton("NO") { dialog, _ ->
                mapBitmap = null
                createPdf()
                dialog.dismiss()
            }
            builder.create().show()
        } else {
            mapBitmap = null
            createPdf()
        }
    }

    /**
     * Draws every paddock that has a PaddockMap, frames the camera on them and snapshots the map
     * for the PDF. With no mapped paddocks the PDF is built without a map.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        // Clears polygons left by an earlier export before drawing again.
        googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
        googleMap.clear()

        val points = ArrayList<LatLng>()
        for (farm in spreading!!.farms) {
            for (paddock in farm.paddocks) {
                // Paddocks without a matching map are skipped.
                val paddockMap = paddockMaps.firstOrNull { it.id == paddock.id } ?: continue
                val polygonOptions = PolygonOptions()
                for (point in paddockMap.points) {
                    polygonOptions.add(LatLng(point.lat, point.lng))
                    points.add(LatLng(point.lat, point.lng))
                }
                val colour = ContextCompat.getColor(requireContext(), paddock.statusColour())
                polygonOptions.strokeWidth(4f)
                polygonOptions.strokeColor(colour)
                // Trace: an opaque 0xFF336699 plus 0x66000000 wraps in 32-bit Int to 0x65336699,
                // keeping the RGB with a lower alpha byte.
                polygonOptions.fillColor(colour + 0x66000000)
                // Tags each polygon with its paddock id.
                googleMap.addPolygon(polygonOptions).tag = paddock.id
            }
        }

        if (points.isNotEmpty()) {
            val bounds = LatLngBounds.builder()
            points.forEach { bounds.include(it) }
            // The bounds are padded by 100 pixels on each side.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100))
            // The snapshot waits until the tiles have loaded.
            googleMap.setOnMapLoadedCallback {
                googleMap.snapshot { snapshot ->
                    _binding?.mapView?.visibility = View.GONE
                    _binding?.mapView?.onPause()
                    mapBitmap = snapshot
                    createPdf()
                }
            }
        } else {
            // No mapped paddocks means no snapshot and a map-less PDF.
            _binding?.mapView?.visibility = View.GONE
            _binding?.mapView?.onPause()
            mapBitmap = null
            createPdf()
        }
    }

    /**
     * A Completed spreading is first marked as exported. The PDF is then written to the cache
     * directory and handed to a viewer.
     */
    private fun createPdf() {
        // Writes the export status first, then builds every section in order on one or two pages.
        val record = spreading ?: return
        if (record.status() == PlantingStatus.Completed) {
            // Trace: a Completed record becomes CompletedAndExported, with exportedDate in
            // seconds; other statuses are left as they are.
            record.update(hashMapOf<String, Any>(
                "status" to PlantingStatus.CompletedAndExported.ordinal,
                "exportedDate" to Date().time.toDouble() / 1000
            ))
        }
        // Recomputes the area when it is still 0.0.
        if (totalSize == 0.0) calcPaddocksTotalSize()

        val pdfHelper = PdfHelper()
        val currentDate = Date()
        val paddockUnits = GeneralHelper.general.paddockUnits()

        pdfHelper.subscriberName = GeneralHelper.general.name
        // Trace: a contract with a number gives "Spreading (Contract) - <identifier>"; no number
        // but a description uses the description; neither leaves the bare title.
        var pageHeader = if (record.contract) "Spreading (Contract)" else "Spreading"
        if (record.number > 0) {
            pageHeader += " - ${record.buildIdentifier()}"
        } else if (record.description.isNotEmpty()) {
            pageHeader += " - ${record.description}"
        }
        pdfHelper.pageHeader = pageHeader
        pdfHelper.startNewPage()
        pdfHelper.addLineSpacing(5)
        pdfHelper.setFontSize(14)

        // One rows list is reused for every table; drawRows draws and clears record. Two-column
        // widths (100 + 430) and four-column widths (100 + 165 + 100 + 165) both total 530.
        val rows = ArrayList<ArrayList<String>>()
        // Empty rows draw nothing, so a section whose rows were all skipped leaves no empty table.
        fun drawRows(heading: String, columns: Int) {
            if (rows.isEmpty()) return
            if (columns == 2) {
                pdfHelper.drawTable(heading, rows.size, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0),
                    arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)
            } else {
                pdfHelper.drawTable(heading, rows.size, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0),
                    arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT),
                    arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, rows)
            }
            rows.clear()
        }
        // -1 marks an unset reading; a row appears only when the start reading is set.
        fun addReadings(equip: PlantingEquipment) {
            // Trace: start hours 120 and finish -1 give a row reading "120 hrs" and "None".
            if (equip.startHours > -1) {
                rows.add(arrayListOf("Start Hours", "${GeneralHelper.doubleToString(equip.startHours)} hrs", "Finish Hours",
                    if (equip.finishHours > -1) "${GeneralHelper.doubleToString(equip.finishHours)} hrs" else "None"))
            }
            if (equip.startMilage > -1) {
                rows.add(arrayListOf("Start Mileage", "${GeneralHelper.doubleToString(equip.startMilage)} ${equip.milageUnits.string()}", "Finish Mileage",
                    if (equip.finishMilage > -1) "${GeneralHelper.doubleToString(equip.finishMilage)} ${equip.milageUnits.string()}" else "None"))
            }
        }

        // Exported by
        rows.add(arrayListOf("Subscriber", GeneralHelper.general.name))
        rows.add(arrayListOf("User", GeneralHelper.user.name()))
        rows.add(arrayListOf("Date", "${DateFormat.getDateInstance(DateFormat.LONG).format(currentDate)} at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(currentDate)}"))
        // Each section is drawn and cleared before the next begins filling rows.
        drawRows("Exported by", 2)
        pdfHelper.addLineSpacing(20)

        // Spreading details
        if (record.number > 0) {
            // The identifier row appears only for records with a positive number.
            rows.add(arrayListOf("Identifier", record.buildIdentifier()))
        }
        rows.add(arrayListOf("Description", record.description))
        if (record.operators.size == 0) {
            rows.add(arrayListOf("Operators", "None"))
        } else {
            for ((index, operator) in record.operators.withIndex()) {
                rows.add(arrayListOf("Operator ${index + 1}", operator.name))
                // Operators are matched to users by id; an unmatched operator gets "unknown" rows.
                val user = users.firstOrNull { user -> user.id == operator.id }
                if (user == null) {
                    rows.add(arrayListOf("", "Phone number unknown"))
                    rows.add(arrayListOf("", "Address unknown"))
                } else {
                    rows.add(arrayListOf("", if (user.phoneNumber.isEmpty()) "Phone number not specified" else user.phoneNumber))
                    if (user.addressSpecified()) {
                        // Empty address lines are dropped.
                        listOf(user.getAddressLine1(), user.getAddressLine2(), user.getAddressLine3(), user.getAddressLine4())
                            .filter { line -> line.isNotEmpty() }
                            .forEach { line -> rows.add(arrayListOf("", line)) }
                    } else {
                        rows.add(arrayListOf("", "Address not specified"))
                    }
                }
            }
        }
        rows.add(arrayListOf("Scheduled", record.scheduledDateString()))
        // Start and completion show "None" when their date is not positive.
        rows.add(arrayListOf("Started", if (record.startedDate > 0) "${record.startedDateString()}, ${record.startedTimeString()}" else "None"))
        rows.add(arrayListOf("Completed", if (record.completedDate > 0) "${record.completedDateString()}, ${record.completedTimeString()}" else "None"))
        rows.add(arrayListOf("Status", record.status().string()))
        drawRows("Spreading Details", 2)
        pdfHelper.addLineSpacing(20)

        // Equipment
        if (record.equipment.size == 0) {
            pdfHelper.addStandardTextWithHeader("Equipment", "None", 20)
        } else {
            for ((index, equip) in record.equipment.withIndex()) {
                // Looks up the equipment type from the shared list by id, falling back to
                // "Unknown".
                val equipment = GeneralHelper.getEquipment(equip.equipmentId, GeneralHelper.equipment)
                rows.add(arrayListOf("Name", equip.name))
                rows.add(arrayListOf("Type", if (equipment != null && equipment.type.isNotEmpty()) equipment.type else "Unknown"))
                drawRows("Equipment ${index + 1}", 2)
                addReadings(equip)
                drawRows("", 4)
                pdfHelper.addLineSpacing(20)
            }
        }

        // Farms / Paddocks
        if (record.farms.size > 0) {
            // Paddocks carrying names are listed one by one; otherwise names come from the farms.
            if (record.farms[0].paddocks.firstOrNull()?.name?.isNotEmpty() == true) {
                for (farm in record.farms) {
                    for (paddock in farm.paddocks) {
                        // Parts in brackets: cultivar always, rotation only when set, year only
                        // when positive.
                        var label = "${paddock.name} (${paddock.cultivarName}"
                        if (paddock.rotation != Rotation.None.ordinal) {
                            label += ", ${paddock.rotation().string()}"
                        }
                        if (paddock.year > 0) {
                            label += ", ${paddock.year}"
                        }
                        rows.add(arrayListOf(paddock.farmName, "$label)"))
                        var status = paddock.status().string()
                        if (paddock.statusUpdatedDate > 0.0) {
                            status += ", ${GeneralHelper.getShortDateTimeString(paddock.statusUpdatedDate)}"
                        }
                        // Second row per paddock: status with its update time when positive, then
                        // the actual area.
                        rows.add(arrayListOf("", "$status; ${GeneralHelper.doubleToString(paddock.actualArea)} ${paddock.actualUnits().short()}"))
                    }
                }
            } else {
                for (farm in record.getFarms(farms)) {
                    // Farm names with their paddock names joined by commas.
                    rows.add(arrayListOf(farm.name, farm.paddocks.joinToString { paddock -> paddock.name }))
                }
            }
            // Uses the totalSize computed at the top of createPdf.
            rows.add(arrayListOf("Total Size", "${GeneralHelper.doubleToString(totalSize)} ${paddockUnits.string()}"))
            if (record.areaFertilised > -1.0) {
                rows.add(arrayListOf("Area Fertilised", "${GeneralHelper.doubleToString(record.areaFertilised)} ${paddockUnits.string()}"))
            }
        } else {
            rows.add(arrayListOf("None", ""))
        }
        drawRows("Farms/${GeneralHelper.general.paddockNomenclature().strings()}", 2)
        pdfHelper.addLineSpacing(20)

        // Fertilisers; a recorded actual amount above zero replaces the estimate.
        if (record.inputs.size == 0) {
            pdfHelper.addStandardTextWithHeader("Fertilisers", "None", 20)
        } else {
            for ((index, input) in record.inputs.withIndex()) {
                // A blank input name falls back to the catalogue name, then to "Unknown".
                val name = input.name.ifEmpty { fertilisers.firstOrNull { f -> f.id == input.fertiliserId }?.name ?: "Unknown" }
                rows.add(arrayListOf("Name", name))
                rows.add(arrayListOf("Batch No.", input.batchNo.ifEmpty { "None" }))
                drawRows("Fertiliser ${index + 1}", 2)
                // A rate of zero or less prints "None".
                val rate = if (input.rate > 0) "${GeneralHelper.doubleToString(input.rate)} ${input.rateUnits.string()}" else "None"
                if (input.actualAmount > 0) {
                    rows.add(arrayListOf("Application Rate", rate, "Actual Total", "${GeneralHelper.doubleToString(input.actualAmount)} ${input.actualUnits.short()}"))
                } else {
                    rows.add(arrayListOf("Application Rate", rate, "Estimated Total", input.computeAmount(totalSize)))
                }
                // Tank and area-per-load appear only when a tank capacity is set.
                if (input.tankCapacity > 0) {
                    rows.add(arrayListOf("Tank/Bin", input.tankName.ifEmpty { "None" }, "Area per Load", input.computeArea()))
                }
                drawRows("", 4)
                pdfHelper.addLineSpacing(20)
            }
        }

        // Conditions
        if (record.conditions.size == 0) {
            pdfHelper.addStandardTextWithHeader("Conditions", "None", 20)
        } else {
            for ((index, condition) in record.conditions.withIndex()) {
                // Date first as its own table, then the readings in four columns.
                rows.add(arrayListOf("Date & Time", condition.dateTimeString()))
                drawRows("Conditions ${index + 1}", 2)
                rows.add(arrayListOf("Air Temperature", "${GeneralHelper.doubleToString(condition.temperature)} ${condition.temperatureUnits.string()}",
                    "Wind Speed", "${GeneralHelper.doubleToString(condition.windSpeed)} ${condition.windSpeedUnits.string()}"))
                rows.add(arrayListOf("Wind Direction From", condition.windDirection.string(),
                    "Relative Humidity", "${GeneralHelper.doubleToString(condition.humidity)}%"))
                drawRows("", 4)
                // Station and retrieval rows form a closing two-column table.
                rows.add(arrayListOf("Weather Station ID", condition.weatherStationId))
                if (condition.retrievedDataDate > 0.0) {
                    rows.add(arrayListOf("Data Retrieved Date", condition.retrievedDataDateString()))
                }
                drawRows("", 2)
                pdfHelper.addLineSpacing(20)
            }
        }

        // Fuel tickets
        for ((index, ticket) in fuelTickets.withIndex()) {
            val equipment = GeneralHelper.getFuelTicketEquipment(ticket, GeneralHelper.equipment)
            rows.add(arrayListOf("Date", ticket.dateString(), "Operator", ticket.operatorName))
            rows.add(arrayListOf("Equipment", equipment?.description() ?: "None", "Amount", "${GeneralHelper.doubleToString(ticket.amount)} ${ticket.units.string()}"))
            drawRows("Fuel Ticket ${index + 1}", 4)
            pdfHelper.addLineSpacing(20)
        }

        // Shift logs
        for ((index, log) in record.shifts.withIndex()) {
            rows.add(arrayListOf("Operator", log.userName))
            drawRows("Shift Log ${index + 1}", 2)
            // Start and finish use UTC strings; an unset finish prints "None" and skips the total
            // row.
            rows.add(arrayListOf("Start", GeneralHelper.getShortDateTimeUTCString(log.startDate), "Finish",
                if (log.finishDate > 0.0) GeneralHelper.getShortDateTimeUTCString(log.finishDate) else "None"))
            if (log.finishDate > 0.0) {
                rows.add(arrayListOf("", "", "Total", log.hoursWorkedString()))
            }
            drawRows("", 4)
            // Each equipment entry gets a name table followed by its readings, if any.
            for (equip in log.equipment) {
                rows.add(arrayListOf("Equipment", equip.name))
                drawRows("", 2)
                addReadings(equip)
                drawRows("", 4)
            }
            if (log.fuelUsed > 0.0) {
                rows.add(arrayListOf("Fuel Used", "${GeneralHelper.doubleToString(log.fuelUsed)} ${log.fuelUnits.string()}", "Fuel Type", log.fuelType.string()))
            }
            drawRows("", 4)
            if (log.paddocks.size > 0) {
                // Trace: areas 3.0 and 4.5 give a total of 7.5 labelled with the first paddock's
                // units.
                var totalArea = 0.0
                for (paddock in log.paddocks) {
                    rows.add(arrayListOf(paddock.farmName, "${paddock.name}, ${GeneralHelper.doubleToString(paddock.areaCovered)} ${paddock.areaUnits.short()}"))
                    totalArea += paddock.areaCovered
                }
                rows.add(arrayListOf("Total", "${GeneralHelper.doubleToString(totalArea)} ${log.paddocks[0].areaUnits.short()}"))
                drawRows(GeneralHelper.general.paddockNomenclature().strings(), 2)
            }
            pdfHelper.addLineSpacing(20)
        }

        // Notes
        pdfHelper.addStandardTextWithHeader("Notes", record.notes.ifEmpty { "None" }, 20)

        // Map
        mapBitmap?.let { bitmap ->
            pdfHelper.finishPage()
            pdfHelper.startNewPage()
            pdfHelper.addImage(bitmap, Layout.Alignment.ALIGN_CENTER)
        }

        // Fixed name in the cache directory, so each export overwrites the previous file.
        val file = File(requireActivity().cacheDir, "Spreading.pdf")
        // Closes the last page before writing and opening the file.
        pdfHelper.finishPage()
        pdfHelper.writeToFile(file)
        showFile(file)
    }

    companion object {
        /**
         * Argument keys read in onCreate; SpreadingDetailActivity writes the same literals.
         */
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"
        const val ARG_SHOW_FROM_TICKET = "item_shown_from_ticket"

        /**
         * Grey placeholder for an empty description, used by both the redraw and the focus
         * handler.
         */
        private const val DESCRIPTION_PLACEHOLDER = "Leave your description here"
    }
}
