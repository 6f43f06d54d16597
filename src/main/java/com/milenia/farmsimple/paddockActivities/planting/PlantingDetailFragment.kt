/*
 * Shows one planting record from the subscription's Firebase Realtime Database and keeps a local
 * Planting object in step with it. Child events patch that object, and setupPlantingDetails then
 * redraws every section from it. onStart attaches observers for the record and for farms, users,
 * linked fuel tickets, paddock maps, chemicals and fertilisers, and onStop removes them all. The
 * first full draw waits in checkInitialLoadComplete until the record, the farms with their
 * paddocks and tanks, the users and the tickets have each delivered a value event. Edits are
 * written back through planting.update or removeValue on child paths, and the database events they
 * cause redraw the screen. The status buttons drive start, finish and restart, files are cached
 * locally and kept in Firebase Storage, and createPlantingPdf can render a map snapshot before
 * createPdf lays out the report.
 */
package com.milenia.farmsimple.paddockActivities.planting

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
import com.milenia.farmsimple.databinding.FragmentPlantingBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.FsMapView
import com.milenia.farmsimple.general.MapViewDialogFragment
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.inventory.fuel.OutgoingFuelTicketFragment
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.SprayLogFarm
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.assets.Paddock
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
 * Detail screen for one planting record, kept in step with subscribers/<id>/planting/<plantingId>.
 * It also mirrors the subscription's farms (with their paddocks and fuel tanks), users, the fuel
 * tickets linked to this planting, paddock maps, chemicals and fertilisers. It edits the record,
 * moves it through start, finish and restart, and exports it as a PDF.
 */
class PlantingDetailFragment : BaseFragment(), OnMapReadyCallback {

    /**
     * Click callbacks handed to the list adapters. The index-based ones give the tapped row of the
     * planting's matching list, except fuel tickets, whose index is into fuelTickets.
     */
    interface OnFarmListInteractionListener {
        /**
         * Receives the tapped farm entry of the planting itself rather than an index; the handler
         * in farmsAdapter reads only its id.
         */
        fun onListInteractionListener(farm: SprayLogFarm)
    }
    interface OnPaddockListInteractionListener {
        fun onListInteractionListener(paddock: ActivityPaddock)
    }
    interface OnEquipmentListInteractionListener {
        fun onListInteractionListener(index: Int)
    }
    interface OnConditionsListInteractionListener {
        fun onListInteractionListener(index: Int)
    }
    interface OnInputListInteractionListener {
        fun onListInteractionListener(index: Int)
    }
    interface OnFuelTicketListInteractionListener {
        fun onListInteractionListener(index: Int)
    }
    interface OnActivityShiftLogListInteractionListener {
        fun onListInteractionListener(index: Int)
    }
    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }

    // Firebase database reference
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    /**
     * Valid only while the view exists; onDestroyView drops it.
     */
    private val binding get() = _binding!!
    /**
     * Inflated once in onCreateView and reused while it is non-null; the upload and teardown paths
     * read _binding directly so they can stop quietly once onDestroyView has cleared it.
     */
    private var _binding: FragmentPlantingBinding? = null

    /**
     * Set from the arguments in onCreate, then patched in place by the record's child listener in
     * onStart. Most methods return early while it is null, and plantingRef is the one place that
     * asserts it is set.
     */
    var planting: Planting? = null
    /**
     * Read from ARG_READ_ONLY. Besides forcing showFromTicket, it hides the status controls, skips
     * the swipe deletions and keeps the notes field and the Add file link disabled.
     */
    private var readOnly = false
    /**
     * Handed to GeneralHelper.userCanEditPlanting and userCanEditPlantingCompleted, and
     * ownerCanEdit in setupPlantingDetails also requires it to be false.
     */
    private var showFromTicket = false // Set when opened from a ticket; also forced on when read only
    /**
     * Worked out once in onCreate and not recomputed later; it gates both the Add file link and
     * swipe deletion in the files list.
     */
    private var canAddFiles = false
    /**
     * Set while a file is transferred, so further taps on files and on Add are ignored.
     */
    var downloadingFile = false
    /**
     * The description or notes field that currently has focus, set and cleared by
     * setupEditTextListeners. Redraws and onStop clear its focus, and its focus listener then
     * writes any changed text.
     */
    private var focusedEditText: EditText? = null
    /**
     * True shows paddock details in the farms list and false shows the overview. setupFarmsSection
     * resets it on every redraw, so a manual toggle only lasts until the next database change.
     */
    private var showPaddocksDetail = false
    /**
     * The planting's paddock area in the subscriber's paddock units, see calcPaddocksTotalSize.
     */
    private var totalSize = 0.0

    /**
     * Asset farms of the subscription. Each one carries its own paddock and fuel tank observers
     * and initial-load flags, which checkInitialLoadComplete reads.
     */
    private val farms = ArrayList<Farm>()
    /**
     * Used by createPdf to print an operator's current name instead of the name stored on the
     * planting.
     */
    private val users = ArrayList<FsUser>()
    /**
     * Holds only tickets linked to this planting, kept newest first by FuelTicketDateComparator;
     * the fuel tickets adapter is given this list on every redraw.
     */
    private val fuelTickets = ArrayList<FuelTicket>()
    /**
     * Rebuilt whole on every value event, sorted by name, and passed to the input and finish
     * dialogs when they are opened.
     */
    private val chemicals = ArrayList<Chemical>()
    private val fertilisers = ArrayList<Fertiliser>()
    /**
     * Outlines keyed by paddock id, read only by onMapReady when a map page is drawn for the PDF.
     */
    private val paddockMaps = ArrayList<PaddockMap>()

    // Initial load flags, cleared by each source's first value event
    private var initialLoad = true
    private var plantingInitialLoad = true
    private var farmsInitialLoad = true
    private var usersInitialLoad = true
    private var fuelTicketsInitialLoad = true
    /**
     * Unlike the other flags it never holds back the first draw; createPlantingPdf reads it to
     * skip the map question until the outlines have loaded.
     */
    private var paddockMapsInitialLoad = true

    // Status controls, which live in the host activity's layout
    private var startButton: Button? = null
    private var finishButton: Button? = null
    private var restartButton: Button? = null
    /**
     * Holds the start and finish buttons; configStatusButtonsView shows either this or infoView,
     * whose message is set through infoTextView.
     */
    private var buttonsView: LinearLayout? = null
    private var infoView: LinearLayout? = null
    private var infoTextView: TextView? = null

    /**
     * Kept after onMapReady; the PDF itself only uses the snapshot stored in mapBitmap.
     */
    private var map: GoogleMap? = null
    /**
     * Snapshot from onMapReady, or null when the PDF gets no map page. Every path into createPdf
     * sets it first, and createPdf adds it on a page of its own when it is set.
     */
    private var mapBitmap: Bitmap? = null

    // Adapters for the lists. Their listeners run on taps, once planting has been set.
    private val equipmentAdapter = ActivityEquipmentRecyclerViewAdapter(
        object : OnEquipmentListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // getOrNull makes a tap on a row whose index no longer exists, after the list
                // shrank, do nothing.
                val equipment = planting?.equipment?.getOrNull(index) ?: return
                // Same dialog as the Add equipment link in setupPlantingDetails, but given the
                // existing entry and a listener that also carries its row index.
                PlantingEquipmentDialogFragment.newInstance(
                    EquipmentDialogListener(this@PlantingDetailFragment, index),
                    false, false, equipment, null
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    /**
     * Two callbacks: a tap on a farm header opens the paddock picker limited to that farm, and a
     * tap on a paddock row opens that paddock's details.
     */
    private val farmsAdapter = ActivityFarmRecyclerViewAdapter(
        object : OnFarmListInteractionListener {
            override fun onListInteractionListener(farm: SprayLogFarm) {
                // Paddock selection limited to the tapped farm
                SelectPaddocksFragment.newInstance(planting = planting, selectedFarmId = farm.id)
                    .show(requireActivity().supportFragmentManager, "dialog")
            }
        },
        object : OnPaddockListInteractionListener {
            override fun onListInteractionListener(paddock: ActivityPaddock) {
                // Opens on the ActivityPaddock stored in the planting, not on the farm's asset
                // paddock.
                PaddockDetailsDialogFragment.newInstance(PaddockDetailsListener(this@PlantingDetailFragment), paddock)
                    .show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    private val conditionsAdapter = ActivityConditionsRecyclerViewAdapter(
        object : OnConditionsListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // Passes no listener, unlike addConditionsClicked, so editing existing conditions
                // does not go through SetupPlantingConditionsListener; the index is the row in
                // planting.conditions.
                ActivityConditionsFragment.newInstance(null, planting = planting, conditionsIndex = index)
                    .show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    private val inputsAdapter = PlantingInputRecyclerViewAdapter(
        object : OnInputListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // Same dialog as the Add input link, which passes -1 instead of a row index.
                showInputDialog(index)
            }
        }
    )
    private val fuelTicketsAdapter = ActivityFuelTicketRecyclerViewAdapter(
        object : OnFuelTicketListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // The index may be stale if the tickets changed after the row was bound
                if (index > -1 && index < fuelTickets.size) {
                    val ticket = fuelTickets[index]
                    // The ticket's farm and equipment are looked up in the loaded farms and the
                    // shared GeneralHelper.equipment list before the dialog opens.
                    OutgoingFuelTicketFragment.newInstance(
                        fuelTicket = ticket, planting = planting,
                        farm = GeneralHelper.getFuelTicketFarm(ticket, farms),
                        equipment = GeneralHelper.getFuelTicketEquipment(ticket, GeneralHelper.equipment)
                    ).show(requireActivity().supportFragmentManager, "dialog")
                } else {
                    GeneralHelper.displayAlert(context, "Invalid Ticket", "Error Retrieving Fuel Ticket")
                }
            }
        }
    )
    private val shiftLogsAdapter = ShiftLogRecyclerViewAdapter(
        object : OnActivityShiftLogListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // Opens the tapped entry of planting.shifts in the shift log dialog.
                ShiftLogFragment.newInstance(planting = planting, shiftLogIndex = index, readOnly = false)
                    .show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    private val filesAdapter = FilesRecyclerViewAdapter(
        object : OnFilesListInteractionListener {
            override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
                // openFile shows a cached copy at once, or otherwise downloads it unless another
                // transfer is already running.
                openFile(selectedFile)
            }
        }
    )

    /**
     * Which permissions the last request asked for: 0 camera, 1 storage, 2 both.
     */
    private var currentRequest = 0

    // Registered as a property so it exists before the fragment starts, as the result API requires
    private val requestMultiplePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // An empty result means the request was dismissed, so nothing is opened
        if (permissions.isEmpty()) return@registerForActivityResult
        // A permission missing from the result map counts as refused. For example, request 1 asks
        // only for storage, so camera is false there, but case 1 never reads it.
        val camera = permissions[Manifest.permission.CAMERA] == true
        val storage = permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true
        // currentRequest records which set was launched, because the result map alone does not
        // show whether the camera was already granted.
        when (currentRequest) {
            // Without the camera only the gallery can be offered
            0 -> if (camera) openPhotoChooser() else EasyImage.openGallery(this, 0)
            // Storage alone is only requested when the camera is already granted, so a grant opens
            // the chooser and a refusal explains that photos cannot be saved.
            1 -> if (storage) openPhotoChooser() else showNoStorageSnackbar()
            // Both were requested: a refused camera falls back to the gallery whatever storage
            // says, and with the camera granted the storage result picks between chooser and
            // snackbar.
            2 -> if (!camera) EasyImage.openGallery(this, 0) else if (storage) openPhotoChooser() else showNoStorageSnackbar()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments, planting stays null and both flags stay false, so the view has
        // nothing to draw and onStart observes nothing.
        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // From API 33 the typed overload is used; older versions only have the untyped call
                val parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_ITEM_ID, Planting::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable<Planting>(ARG_ITEM_ID)
                }
                // A missing or unreadable parcel leaves planting null rather than replacing an
                // earlier value.
                if (parcelable != null) {
                    planting = parcelable
                }
            }
            // Both flags default to false when their keys are absent.
            readOnly = it.getBoolean(ARG_READ_ONLY, false)
            showFromTicket = it.getBoolean(ARG_SHOW_FROM_TICKET, false)
            // A read-only view is always treated as shown from a ticket, which blocks every edit
            if (readOnly) {
                showFromTicket = true
            }
        }

        // Once the subscription has been checked, adding files also needs the PurchaseOrders
        // feature; before the check, the user's permission alone decides.
        canAddFiles = if (GeneralHelper.subscriptionCheckedStatus()) {
            // After the check both conditions must hold: an unlocked feature with a user who
            // cannot add files still gives false.
            GeneralHelper.checkIfFeatureUnlocked(Feature.PurchaseOrders, requireContext()) &&
                    GeneralHelper.userCanAddFiles(GeneralHelper.user)
        } else {
            GeneralHelper.userCanAddFiles(GeneralHelper.user)
        }

        // Photos are saved under the farmSimple folder name, copied to the public gallery, and
        // picked one at a time; onImagesPicked uploads only the first file in any case.
        EasyImage.configuration(requireContext())
            .setImagesFolderName("farmSimple")
            .setCopyTakenPhotosToPublicGalleryAppFolder(true)
            .setAllowMultiplePickInGallery(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A binding still held from an earlier view is reused; after onDestroyView clears it, a
        // fresh one is inflated.
        if (_binding == null) {
            _binding = FragmentPlantingBinding.inflate(inflater, container, false)
        }

        // Each list gets its own LinearLayoutManager. The adapters are properties of the fragment,
        // so they keep their data when the view is recreated.
        setupList(binding.activityEquipmentList, equipmentAdapter)
        setupList(binding.activityFarmList, farmsAdapter)
        setupList(binding.activityConditionsList, conditionsAdapter)
        setupList(binding.activityInputList, inputsAdapter)
        setupList(binding.activityFuelTicketsList, fuelTicketsAdapter)
        setupList(binding.activityShiftsList, shiftLogsAdapter)
        setupList(binding.filesList, filesAdapter)

        // First draw, using only the planting from the arguments; the farm, user and ticket lists
        // are empty until the observers started in onStart fill them.
        setupPlantingDetails(binding.root)

        binding.textViewOperators.setOnClickListener { operatorsClicked() }
        binding.textViewDue.setOnClickListener { scheduledDateClicked() }
        // The field name is both the database child written and the choice of stored value that
        // the typed text is compared with.
        setupEditTextListeners(binding.editTextDescription, "description")
        setupEditTextListeners(binding.editTextNotes, "notes")
        // Keeps the description from opening in edit mode, where its focus listener would already
        // have removed the placeholder.
        binding.editTextDescription.clearFocus()

        // MapView needs its lifecycle forwarded; it stays hidden until a map is drawn for the PDF
        binding.mapView.onCreate(savedInstanceState)

        // The status controls are in the host activity's layout, not in this fragment's
        startButton = requireActivity().findViewById(R.id.harvestStartButton)
        finishButton = requireActivity().findViewById(R.id.harvestFinishButton)
        restartButton = requireActivity().findViewById(R.id.harvest_restart_button)
        buttonsView = requireActivity().findViewById(R.id.harvest_buttons_view)
        infoView = requireActivity().findViewById(R.id.harvest_info_view)
        infoTextView = requireActivity().findViewById(R.id.harvest_info_text_view)
        // Runs after the lookups; if the host layout lacks any of the three buttons,
        // configureStatusButtons returns without changing anything.
        configureStatusButtons()

        // The shift log section is only shown when the enterprise check passes.
        binding.shiftsLinearLayout.visibility = if (GeneralHelper.enterpriseAvailable()) View.VISIBLE else View.GONE

        // Swipes and button handlers are only attached to an editable view; a read-only view hides
        // the button container instead and leaves the buttons without handlers.
        if (!readOnly) {
            initSwipes()
            startButton?.setOnClickListener { startButtonClicked() }
            finishButton?.setOnClickListener { finishButtonClicked() }
            restartButton?.setOnClickListener { restartButtonClicked() }
        } else {
            requireActivity().findViewById<LinearLayout>(R.id.harvest_buttons)?.visibility = View.GONE
            infoView?.visibility = View.GONE
            requireActivity().title = "Planting History"
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The MapView gets onDestroy while the binding is still reachable; after the next line it
        // could no longer be reached.
        _binding?.mapView?.onDestroy()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // Without a planting nothing is observed, so the screen keeps its first, empty draw.
        val p = planting ?: return

        // The observers are removed on stop, so each start reloads the lists from scratch
        farms.clear()
        users.clear()
        fuelTickets.clear()
        paddockMaps.clear()
        // Each setup registers a child listener for incremental changes and a value listener that
        // marks its first full load, and both are recorded for removal in onStop.
        setupFarmObservers()
        setupUserObservers()
        setupFuelTicketsObservers(p.id)
        setupPaddockMapObservers()
        setupInputAssetObservers()

        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/planting/${p.id}")
        val childListener = object : ChildEventListener {
            // The record from the arguments already holds the initial children, so adds and
            // removals are only applied once its first value event has arrived.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                if (plantingInitialLoad) return
                // updateFromSnapshot applies one top-level child of the record, such as equipment
                // or status, onto p, the object every redraw reads.
                p.updateFromSnapshot(dataSnapshot)
                view?.let { setupPlantingDetails(it) }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                p.updateFromSnapshot(dataSnapshot)
                view?.let {
                    setupPlantingDetails(it)
                    // Status and date writes from start, finish and restart replace existing
                    // children of the record, so they arrive here, where the status buttons are
                    // reconfigured as well as the details.
                    configureStatusButtons()
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                if (plantingInitialLoad) return
                p.removeFromSnapshot(dataSnapshot)
                view?.let { setupPlantingDetails(it) }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Recorded with the base class so removeAllFirebaseObservers in onStop detaches it.
        ref.addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)

        val valueListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Once this first value event has arrived, the record's existing children have
                // been delivered, so later adds and removals are real changes to it.
                plantingInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    override fun onStop() {
        super.onStop()
        // Losing focus saves any edit still in progress
        focusedEditText?.let {
            if (it.hasFocus()) it.clearFocus()
        }
        removeAllFirebaseObservers()
    }

    /**
     * Draws the details once the planting, farms (with every farm's paddocks and fuel tanks),
     * users and fuel tickets have loaded; after that first draw every call redraws.
     */
    fun checkInitialLoadComplete() {
        if (initialLoad) {
            // Every source's value listener calls here. For example, with farms and users loaded
            // but the fuel tickets still pending, nothing is drawn yet.
            if (plantingInitialLoad || farmsInitialLoad || usersInitialLoad || fuelTicketsInitialLoad) {
                return
            }
            // A farm added after the first draw starts with its own flags set, but once
            // initialLoad is false it no longer holds back redraws.
            if (farms.any { it.paddocksInitialLoad || it.fuelTanksInitialLoad }) {
                return
            }
            initialLoad = false
        }
        view?.let { setupPlantingDetails(it) }
    }

    private fun setupList(recyclerView: RecyclerView, listAdapter: RecyclerView.Adapter<*>) {
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = listAdapter
    }

    private fun setupFarmObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // The key names the farm. A repeated add for an id already held is ignored, which
                // also keeps its paddock and tank observers from being attached twice.
                val farm = Farm(dataSnapshot.key!!, dataSnapshot)
                if (farms.any { it.id == farm.id }) return
                farms.add(farm)

                // Each farm loads its own paddocks and fuel tanks, and holds back the first draw
                // until both have arrived.
                val farmRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url)
                val paddocksRef = farmRef.child("paddocks")
                val paddockListener = PaddockChildListener(farm)
                // Child events come ordered by name, while the value listener below, on the plain
                // reference, only marks the farm's paddocks as loaded.
                paddocksRef.orderByChild("name").addChildEventListener(paddockListener)
                appendChildFirebaseObserver(paddocksRef, paddockListener)
                val paddocksLoaded = PaddockInitialLoadListener(farm, this@PlantingDetailFragment)
                paddocksRef.addValueEventListener(paddocksLoaded)
                appendValueFirebaseObserver(paddocksRef, paddocksLoaded)

                val tanksRef = farmRef.child("fuelTanks")
                val tankListener = FuelTankChildListener(farm)
                tanksRef.orderByChild("name").addChildEventListener(tankListener)
                appendChildFirebaseObserver(tanksRef, tankListener)
                val tanksLoaded = FuelTanksInitialLoadListener(farm, this@PlantingDetailFragment)
                tanksRef.addValueEventListener(tanksLoaded)
                appendValueFirebaseObserver(tanksRef, tanksLoaded)
            }

            // Changed and removed farms are not reflected in farms while the screen is open.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Farms are added in name order, which is the order the farms adapter receives them.
        ref.orderByChild("name").addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)

        val valueListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    private fun setupUserObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/users")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val user = FsUser(dataSnapshot.key!!, dataSnapshot)
                // Users are kept unique by id, so repeated add events leave one entry each.
                if (users.none { it.id == user.id }) users.add(user)
            }

            // Replaces a known user in place; a change for an id not yet held is dropped.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val user = FsUser(dataSnapshot.key!!, dataSnapshot)
                val index = users.indexOfFirst { it.id == user.id }
                if (index > -1) users[index] = user
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // Removal matches on the snapshot's key, the same id that FsUser is built with.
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
     * Only the tickets whose linkId is this planting's id are loaded, newest first.
     */
    private fun setupFuelTicketsObservers(plantingId: String) {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val ticket = FuelTicket(dataSnapshot.key!!, dataSnapshot)
                // The whole list is re-sorted after each new ticket so it stays newest first.
                if (fuelTickets.none { it.id == ticket.id }) {
                    fuelTickets.add(ticket)
                    fuelTickets.sortWith(FuelTicketDateComparator())
                }
                // Before the first draw, redrawing is left to checkInitialLoadComplete.
                if (!initialLoad) view?.let { setupPlantingDetails(it) }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val ticket = FuelTicket(dataSnapshot.key!!, dataSnapshot)
                val index = fuelTickets.indexOfFirst { it.id == ticket.id }
                if (index > -1) {
                    // A ticket linked elsewhere no longer belongs to this planting
                    if (ticket.linkId != plantingId) fuelTickets.removeAt(index) else fuelTickets[index] = ticket
                    // Re-sorted after the change, since the ticket's date may have moved.
                    fuelTickets.sortWith(FuelTicketDateComparator())
                }
                if (!initialLoad) view?.let { setupPlantingDetails(it) }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // Removal matches on the snapshot key, so a ticket deleted or moved out of the
                // query disappears from the list.
                fuelTickets.removeAll { it.id == dataSnapshot.key }
                if (!initialLoad) view?.let { setupPlantingDetails(it) }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // The query limits events to tickets whose linkId equals this planting's id; a ticket
        // re-linked elsewhere leaves the query and arrives at onChildRemoved, and onChildChanged
        // checks linkId too.
        ref.orderByChild("linkId").equalTo(plantingId).addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)

        val valueListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                fuelTicketsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // The value listener uses the same query, so its first event marks the linked tickets
        // loaded rather than every ticket of the subscription.
        ref.orderByChild("linkId").equalTo(plantingId).addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    /**
     * Paddock maps are only needed for the PDF map, so they do not hold back the first draw.
     */
    private fun setupPaddockMapObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaps")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val paddockMap = PaddockMap(dataSnapshot.key!!, dataSnapshot)
                // Outlines are kept unique by id, the key onMapReady matches against paddock ids.
                if (paddockMaps.none { it.id == paddockMap.id }) paddockMaps.add(paddockMap)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val paddockMap = PaddockMap(dataSnapshot.key!!, dataSnapshot)
                val index = paddockMaps.indexOfFirst { it.id == paddockMap.id }
                // A change for an outline not yet held is dropped.
                if (index > -1) paddockMaps[index] = paddockMap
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
                // No redraw follows, because the outlines only matter once a map is drawn for the
                // PDF.
                paddockMapsInitialLoad = false
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    /**
     * The chemicals and fertilisers are handed to the input and finish dialogs, which check rate
     * units against their inventory units. Each value event rebuilds the list, sorted by name.
     */
    private fun setupInputAssetObservers() {
        val chemicalsRef = db.child("subscribers/${GeneralHelper.subscription.id}/chemicals")
        val chemicalsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Clearing before refilling keeps the list equal to the latest snapshot; an empty
                // snapshot leaves it empty.
                chemicals.clear()
                snapshot.children.forEach { chemicals.add(Chemical(it.key!!, it)) }
                chemicals.sortBy { it.name }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        chemicalsRef.addValueEventListener(chemicalsListener)
        appendValueFirebaseObserver(chemicalsRef, chemicalsListener)

        val fertilisersRef = db.child("subscribers/${GeneralHelper.subscription.id}/fertilisers")
        val fertilisersListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                fertilisers.clear()
                snapshot.children.forEach { fertilisers.add(Fertiliser(it.key!!, it)) }
                fertilisers.sortBy { it.name }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        fertilisersRef.addValueEventListener(fertilisersListener)
        appendValueFirebaseObserver(fertilisersRef, fertilisersListener)
    }

    /**
     * Redraws every section from planting, so it can be called again after any change.
     */
    fun setupPlantingDetails(view: View) {
        // Returns without a planting, so the layout stays as inflated.
        val p = planting ?: return
        // Binds to the view it is given rather than using _binding; callers pass the fragment's
        // root view.
        val b = FragmentPlantingBinding.bind(view)

        // Clearing focus saves a field that is being edited before it is redrawn
        focusedEditText?.let {
            if (it.hasFocus()) it.clearFocus()
        }

        // canEdit governs equipment, inputs, conditions, shifts and notes; canEditDetails narrows
        // it with planting rights and canEditCompleted is the separate rule for fuel tickets.
        val canEdit = GeneralHelper.userCanEditPlanting(showFromTicket, p)
        // Operators, dates, contract, description and farms also need planting rights
        val canEditDetails = GeneralHelper.user.plantingEnabled() && canEdit
        // Fuel tickets can still be added to a completed planting
        val canEditCompleted = GeneralHelper.userCanEditPlantingCompleted(showFromTicket, p)

        // Operators and scheduled date
        b.textViewOperators.text = when {
            // For example, with no operators an editor sees Select and anyone else sees None.
            p.operators.size > 0 -> p.getOperatorNames()
            canEditDetails -> getString(R.string.select)
            else -> getString(R.string.none)
        }
        setLinkState(b.textViewOperators, canEditDetails)
        b.textViewDue.text = p.scheduledDateString()
        setLinkState(b.textViewDue, canEditDetails)

        val contractBox = b.contractJobCheckBox
        // The listener is replaced on every redraw and writes through the current planting, not
        // through p.
        contractBox.isChecked = p.contract
        contractBox.isEnabled = canEditDetails
        // Runs after the box toggles, so isChecked is the new value
        contractBox.setOnClickListener { planting?.update(hashMapOf<String, Any>("contract" to contractBox.isChecked)) }

        // Only an owner may change the started and completed times, and not on a charged out
        // record or one shown from a ticket.
        val ownerCanEdit = GeneralHelper.user.permissions() == FsUserPermissions.Owner && !showFromTicket && !p.chargedOut
        // The date and time views open the same picker for the field name passed last.
        showDateTime(b.textViewStarted, b.startedTimeTextView, p.startedDate,
            p.startedDateString(), p.startedTimeString(), ownerCanEdit, "startedDate")
        showDateTime(b.textViewCompleted, b.completedTimeTextView, p.completedDate,
            p.completedDateString(), p.completedTimeString(), ownerCanEdit, "completedDate")

        // The icon takes the planting's statusColour while the label uses the status's own colour.
        ImageViewCompat.setImageTintList(b.statusImageView,
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), p.statusColour())))
        b.statusImageView.setImageResource(p.statusIcon())
        b.textViewStatus.text = p.status().string()
        b.textViewStatus.setTextColor(ContextCompat.getColor(requireContext(), p.status().colour()))

        // Description; an empty one shows a grey placeholder unless it is being typed in
        val descriptionEditText = b.editTextDescription
        if (canEditDetails) {
            descriptionEditText.isEnabled = true
            // A stored description always replaces what is shown, even while the field is being
            // edited.
            if (p.description.isNotEmpty()) {
                descriptionEditText.setText(p.description)
                descriptionEditText.setTextColor(Color.BLACK)
            } else if (!descriptionEditText.hasFocus()) {
                descriptionEditText.setText(getString(R.string.description_empty_message))
                descriptionEditText.setTextColor(PLACEHOLDER_COLOUR)
            }
        } else {
            descriptionEditText.setText(p.description)
            descriptionEditText.isEnabled = false
            descriptionEditText.setTextColor(Color.DKGRAY)
        }

        // Equipment
        equipmentAdapter.setEquipment(p.equipment)
        equipmentAdapter.setCanEdit(canEdit)
        equipmentAdapter.notifyDataSetChanged()
        setAddLink(b.addEquipment, canEdit) {
            PlantingEquipmentDialogFragment.newInstance(SetupPlantingEquipmentListener(this), false, false, null, null)
                .show(requireActivity().supportFragmentManager, "dialog")
        }

        setupFarmsSection(b, p, canEditDetails)

        // Inputs; the estimated totals use the paddock total worked out for the farms section
        inputsAdapter.setPlantingInputs(p.inputs)
        inputsAdapter.setPlanting(p)
        inputsAdapter.setTotalSize(totalSize)
        inputsAdapter.setCanEdit(canEdit)
        inputsAdapter.notifyDataSetChanged()
        setAddLink(b.addInput, canEdit) { showInputDialog(-1) }
        b.calculator.setOnClickListener {
            // The calculator gets the same totalSize the inputs just received.
            PlantingLoadCalculatorFragment.newInstance(p, totalSize)
                .show(requireActivity().supportFragmentManager, "dialog")
        }

        // Conditions; adding conditions is also how a planting is started
        conditionsAdapter.conditions = p.conditions
        conditionsAdapter.canEdit = canEdit
        conditionsAdapter.notifyDataSetChanged()
        setAddLink(b.addApplication, canEdit) { addConditionsClicked() }

        // Fuel tickets
        fuelTicketsAdapter.fuelTickets = fuelTickets
        // The shared equipment list lets the ticket rows name their equipment.
        fuelTicketsAdapter.equipment = GeneralHelper.equipment
        fuelTicketsAdapter.canEdit = canEditCompleted
        fuelTicketsAdapter.notifyDataSetChanged()
        setAddLink(b.addFuelTicket, canEditCompleted) {
            OutgoingFuelTicketFragment.newInstance(planting = planting)
                .show(requireActivity().supportFragmentManager, "dialog")
        }
        // Sums the amounts as stored, without converting units; tickets of 120 and 80.5 give
        // 200.5, shown through doubleToString with the subscriber's fuel unit.
        b.fuelTotal.text = "Total: ${GeneralHelper.doubleToString(fuelTickets.sumOf { it.amount })} " +
                GeneralHelper.general.fuelUnits().stringShort()

        // Shift logs
        shiftLogsAdapter.setActivityShiftLogs(p.shifts)
        shiftLogsAdapter.canEdit = canEdit
        shiftLogsAdapter.notifyDataSetChanged()
        setAddLink(b.addShifts, canEdit) {
            ShiftLogFragment.newInstance(planting = planting, shiftLogIndex = -1, readOnly = false)
                .show(requireActivity().supportFragmentManager, "dialog")
        }

        // Notes; read only overrides edit rights
        val notesEditText = b.editTextNotes
        val canEditNotes = !readOnly && canEdit
        // Three cases: stored notes are shown, editable or not; empty and locked shows None; empty
        // and editable shows the placeholder unless the field is being typed in.
        if (p.notes.isNotEmpty()) {
            notesEditText.setText(p.notes)
            notesEditText.isEnabled = canEditNotes
            notesEditText.setTextColor(if (canEditNotes) Color.BLACK else Color.DKGRAY)
        } else if (!canEditNotes) {
            notesEditText.setText(getString(R.string.none))
            notesEditText.isEnabled = false
            notesEditText.setTextColor(Color.DKGRAY)
        } else if (!notesEditText.hasFocus()) {
            notesEditText.isEnabled = true
            notesEditText.setText(getString(R.string.notes_empty_message))
            notesEditText.setTextColor(PLACEHOLDER_COLOUR)
        }

        // Files
        filesAdapter.setFileItems(p.files)
        filesAdapter.notifyDataSetChanged()
        // The No files text only appears while the link is disabled, since setAddLink shows Add
        // whenever it is enabled.
        val noFilesText = if (p.files.isEmpty()) getString(R.string.no_files) else ""
        // Adding needs a screen that is not read only, the subscription and user file rights in
        // canAddFiles, and edit rights on the planting.
        setAddLink(b.addFile, !readOnly && canAddFiles && canEdit, noFilesText) {
            // Taps during a download or upload do nothing.
            if (!downloadingFile) addFileClicked()
        }
    }

    private fun setupFarmsSection(b: FragmentPlantingBinding, p: Planting, canEdit: Boolean) {
        val addFarm = b.addFarm
        val paddockDetails = b.paddockDetails
        // The Add farm link is both hidden and disabled without rights; showPaddocksMode later
        // reads isEnabled as that permission.
        addFarm.isEnabled = canEdit
        addFarm.visibility = if (canEdit) View.VISIBLE else View.GONE
        addFarm.setOnClickListener {
            // The picker opens only while some farm has none of its paddocks in the planting yet
            if (farms.any { farm -> p.farms.none { it.id == farm.id } }) {
                SelectPaddocksFragment.newInstance(planting = planting)
                    .show(requireActivity().supportFragmentManager, "dialog")
            } else {
                GeneralHelper.displayAlert(context,
                    "Add Farm / " + GeneralHelper.general.paddockNomenclature().strings(),
                    "All farms are currently specified")
            }
        }

        if (p.farms.size > 0) {
            // An in-progress planting opens on the paddock details, any other on the overview
            showPaddocksDetail = p.status() == PlantingStatus.InProgress
            paddockDetails.visibility = View.VISIBLE
        } else {
            showPaddocksDetail = false
            paddockDetails.visibility = View.GONE
            // The map link row is hidden together with the details toggle when the planting has no
            // farms.
            b.paddocksMapView.visibility = View.GONE
        }
        // Applied after the flag is set so the toggle label, the list mode and Add farm all match
        // it.
        showPaddocksMode(b)
        paddockDetails.setOnClickListener {
            // Flips between details and overview without touching the database; the next redraw
            // resets it.
            showPaddocksDetail = !showPaddocksDetail
            showPaddocksMode(b)
            // The adapter has switched mode in showPaddocksMode; this refresh redraws its rows in
            // that mode.
            farmsAdapter.notifyDataSetChanged()
        }

        b.paddocksMapTextView.setOnClickListener { showMapClicked() }
        b.paddocksMapImageView.setOnClickListener { showMapClicked() }

        // Recomputed on every redraw so the total shown here and the inputs block below read a
        // current value.
        calcPaddocksTotalSize()
        val units = GeneralHelper.general.paddockUnits().string()
        if (p.farms.size > 0) {
            // The area recorded when the planting was finished replaces the paddock total
            b.paddockTotal.text = if (p.areaPlanted > -1.0) {
                "Actual Total: ${GeneralHelper.doubleToString(p.areaPlanted)} $units"
            } else {
                "Total: ${GeneralHelper.doubleToString(totalSize)} $units"
            }
            b.paddockTotal.typeface = Typeface.DEFAULT_BOLD
        } else {
            b.paddockTotal.text = "No Farms / ${GeneralHelper.general.paddockNomenclature().strings()}"
            b.paddockTotal.typeface = Typeface.DEFAULT
        }
        // The adapter gets the planting's farm entries and the asset farms, then sorts the entries
        // before the refresh.
        farmsAdapter.setSprayLogFarms(p.farms)
        farmsAdapter.setFarms(farms)
        farmsAdapter.setCanEdit(canEdit)
        farmsAdapter.sortSprayLogFarms()
        farmsAdapter.notifyDataSetChanged()
    }

    /**
     * Applies showPaddocksDetail to the farms list and its toggle; Add farm shows only in the
     * overview, and only when enabled.
     */
    private fun showPaddocksMode(b: FragmentPlantingBinding) {
        if (showPaddocksDetail) {
            farmsAdapter.showDetails()
            b.paddockDetails.text = getString(R.string.overview)
            b.addFarm.visibility = View.GONE
        } else {
            farmsAdapter.showOverview()
            b.paddockDetails.text = getString(R.string.details)
            // isEnabled was set from edit rights in setupFarmsSection, so it serves as the
            // permission check here.
            if (b.addFarm.isEnabled) b.addFarm.visibility = View.VISIBLE
        }
    }

    /**
     * A date of zero or less is unset and hides both views.
     */
    private fun showDateTime(dateView: TextView, timeView: TextView, date: Double, dateText: String,
                             timeText: String, editable: Boolean, field: String) {
        if (date <= 0.0) {
            dateView.visibility = View.GONE
            timeView.visibility = View.GONE
            return
        }
        dateView.text = dateText
        timeView.text = timeText
        // Both views share the edit state and the picker; the field name decides which date is
        // written.
        for (textView in arrayOf(dateView, timeView)) {
            textView.visibility = View.VISIBLE
            setLinkState(textView, editable)
            textView.setOnClickListener { dateTimeClicked(field) }
        }
    }

    private fun setLinkState(textView: TextView, enabled: Boolean) {
        // A disabled link also turns dark grey, so the colour shows the state.
        textView.isEnabled = enabled
        textView.setTextColor(if (enabled) ContextCompat.getColor(requireContext(), R.color.text_link) else Color.DKGRAY)
    }

    /**
     * An enabled link reads "Add" and runs onClick; a disabled one is grey and shows disabledText.
     */
    private fun setAddLink(textView: TextView, enabled: Boolean, disabledText: String = "", onClick: () -> Unit) {
        setLinkState(textView, enabled)
        // The listener is set even when disabled; a disabled TextView does not perform clicks, so
        // onClick only runs while enabled.
        textView.text = if (enabled) getString(R.string.add) else disabledText
        textView.setOnClickListener { onClick() }
    }

    /**
     * Saves description or notes on the keyboard's Done and when the field loses focus, and only
     * when the text differs from the stored value.
     */
    private fun setupEditTextListeners(editText: EditText, field: String) {
        // Reads the current planting each time, so comparisons use the latest stored text.
        fun stored(): String = if (field == "description") planting?.description ?: "" else planting?.notes ?: ""

        editText.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && textView.text.isNotEmpty()) {
                if (textView.text.toString() != stored()) {
                    planting?.update(hashMapOf<String, Any>(field to textView.text.toString()))
                }
                // Returning true consumes Done, so the keyboard stays open and the field keeps
                // focus until it is left.
                true
            } else {
                false
            }
        }
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Cleared before any write, so a redraw caused by the write does not clear focus
                // again.
                focusedEditText = null
                // For example, stored notes Wet and typed Dry write notes as Dry, while typing Wet
                // again writes nothing.
                if (editText.text.toString() != stored()) {
                    planting?.update(hashMapOf<String, Any>(field to editText.text.toString()))
                } else if (editText.text.isEmpty()) {
                    // Nothing stored and nothing typed, so the placeholder comes back
                    editText.setText(getString(if (field == "description") R.string.description_empty_message else R.string.notes_empty_message))
                    editText.setTextColor(PLACEHOLDER_COLOUR)
                }
            } else {
                // Remembered so setupPlantingDetails and onStop can clear this focus and trigger
                // the save above.
                focusedEditText = editText
                // The placeholder is cleared so typing starts from an empty field
                if (stored().isEmpty()) {
                    editText.setText("")
                    editText.setTextColor(Color.BLACK)
                }
            }
        }
    }

    fun configureStatusButtons() {
        val p = planting ?: return
        // Read only views hide the controls; before onCreateView there are none to configure
        if (readOnly) return
        // Before onCreateView these are null, so calls from the child listener return here.
        val start = startButton ?: return
        val finish = finishButton ?: return
        val restart = restartButton ?: return
        when {
            // Charged out overrides every other state
            p.chargedOut -> configStatusButtonsView(active = false, canEdit = false, chargedOut = true)
            // An open planting needs the user to be an operator or to have planting rights
            !p.isCompleted() && !(p.userIsOperator(GeneralHelper.user.id) || GeneralHelper.user.plantingEnabled()) ->
                configStatusButtonsView(active = true, canEdit = false)
            // Scheduled: only Start is usable, and starting records conditions through
            // addConditionsClicked.
            p.status() == PlantingStatus.Scheduled -> {
                setButtonEnabledState(start, true)
                setButtonEnabledState(finish, false)
                configStatusButtonsView(active = true, canEdit = true)
            }
            // In progress: only Finish is usable.
            p.status() == PlantingStatus.InProgress -> {
                setButtonEnabledState(start, false)
                setButtonEnabledState(finish, true)
                configStatusButtonsView(active = true, canEdit = true)
            }
            else -> {
                // Any other status shows Task Completed with the Restart button visible.
                configStatusButtonsView(active = false, canEdit = true)
                restart.visibility = View.VISIBLE
                // Restart stays disabled until the planting feature is unlocked
                setButtonEnabledState(restart, GeneralHelper.checkIfFeatureUnlocked(Feature.PaddocksPlanting, requireContext()))
            }
        }
    }

    /**
     * active means the planting is still open; active without canEdit means the user has no rights
     * over it.
     */
    private fun configStatusButtonsView(active: Boolean, canEdit: Boolean, chargedOut: Boolean = false) {
        when {
            chargedOut -> {
                buttonsView?.visibility = View.GONE
                restartButton?.visibility = View.GONE
                infoView?.visibility = View.VISIBLE
                infoTextView?.text = "Planting charged out"
            }
            // Restart is hidden too, so an unassigned user sees only the message.
            active && !canEdit -> {
                buttonsView?.visibility = View.GONE
                restartButton?.visibility = View.GONE
                infoView?.visibility = View.VISIBLE
                infoTextView?.text = "Task not assigned to you"
            }
            active -> {
                buttonsView?.visibility = View.VISIBLE
                infoView?.visibility = View.GONE
            }
            else -> {
                // The start and finish row is hidden; restart visibility is set by the caller.
                buttonsView?.visibility = View.GONE
                infoView?.visibility = View.VISIBLE
                infoTextView?.text = "Task Completed"
            }
        }
    }

    private fun setButtonEnabledState(button: Button, enabled: Boolean) {
        // A disabled button ignores taps, and the colour below shows it.
        button.isEnabled = enabled
        // Disabled buttons are drawn grey at alpha 180 so they read as inactive
        button.setTextColor(if (enabled) Color.WHITE else Color.argb(180, 128, 128, 128))
    }

    private fun operatorsClicked() {
        val p = planting ?: return
        OperatorsDialogFragment.newInstance(planting = p)
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun scheduledDateClicked() {
        val p = planting ?: return
        ActivityDueDateFragment.newInstance(planting = p)
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * field is "startedDate" or "completedDate"; the picked time is written only when it differs.
     */
    private fun dateTimeClicked(field: String) {
        val p = planting ?: return
        // The picker starts at the stored value of the field that was tapped.
        val current = if (field == "startedDate") p.startedDate else p.completedDate
        DateAndTimeFragment(current, object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                // Compared on the raw seconds value, so confirming the same moment writes nothing.
                if (date != current) {
                    planting?.update(hashMapOf<String, Any>(field to date))
                }
            }
        }).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun showMapClicked() {
        val p = planting ?: return
        val mapFragment = MapViewDialogFragment()
        // The dialog gets the asset farms for their maps and the planting's farm entries for what
        // to show.
        mapFragment.farms = farms
        mapFragment.activityFarms = p.farms
        mapFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * inputIndex -1 adds a new input; otherwise it is the index into planting.inputs.
     */
    private fun showInputDialog(inputIndex: Int) {
        val p = planting ?: return
        // The chemicals and fertilisers are passed as they are at tap time; before their first
        // value event both lists are empty.
        PlantingInputFragment.newInstance(p, inputIndex, totalSize, chemicals, fertilisers)
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Records new conditions. When they are done the planting is (or stays) in progress, and the
     * first conditions also stamp the started date.
     */
    private fun addConditionsClicked() {
        val p = planting ?: return
        ActivityConditionsFragment.newInstance(SetupPlantingConditionsListener(this), planting = p, conditionsIndex = -1)
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    // A planting starts by recording the conditions it is started in
    private fun startButtonClicked() {
        addConditionsClicked()
    }

    private fun finishButtonClicked() {
        val p = planting ?: return
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Finish Planting")
        builder.setMessage("Please confirm you have finished this planting record")
        builder.setPositiveButton("OK") { dialog, _ ->
            calcPaddocksTotalSize()
            // The usage dialog asks for the area planted and the amount of each input used;
            // PlantingFinishedListener completes the record and dismisses this dialog.
            PlantingFinishedFragment.newInstance(PlantingFinishedListener(this, dialog), p, totalSize, chemicals, fertilisers)
                .show(requireActivity().supportFragmentManager, "dialog")
        }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    private fun restartButtonClicked() {
        // Only the presence of planting is checked now; the update reads it again when OK is
        // pressed.
        if (planting == null) return
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Re-Start Planting")
        builder.setMessage("Are you sure you wish to re-start this completed planting record?")
        builder.setPositiveButton("OK") { dialog, _ ->
            // Dates are seconds since the epoch; a completed date of 0.0 means not completed
            planting?.update(hashMapOf<String, Any>(
                "status" to PlantingStatus.InProgress.ordinal,
                "startedDate" to Date().time.toDouble() / 1000,
                "completedDate" to 0.0
            ))
            // Dismissed after the write is started; the resulting change events redraw the screen.
            dialog.dismiss()
        }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * Sums the planting's paddocks in the subscriber's paddock units. A paddock stored without its
     * details (no farm name) is sized from the farm's own paddock instead.
     */
    private fun calcPaddocksTotalSize() {
        // Reset first, so with no planting or no farms the total is 0.0.
        totalSize = 0.0
        val p = planting ?: return
        val units = GeneralHelper.general.paddockUnits()
        for (farm in p.farms) {
            for (paddock in farm.paddocks) {
                // For example, a stored paddock converting to 10 and a bare one whose asset
                // converts to 5 give 15; a bare paddock with no matching asset adds 0.
                totalSize += if (paddock.farmName.isNotEmpty()) {
                    paddock.convert(units)
                } else {
                    assetPaddock(p, farm.id, paddock.id)?.convert(units) ?: 0.0
                }
            }
        }
    }

    private fun assetPaddock(p: Planting, farmId: String, paddockId: String): Paddock? {
        // The farm is looked up among the loaded farms, then the paddock within it; either lookup
        // failing, for example before farms load, gives null.
        val farm = p.getFarm(farmId, farms) ?: return null
        return p.getPaddock(farm, paddockId)
    }

    /**
     * Asserts planting is set; it is only called from the swipe deletions, which are only attached
     * to a view that was not read only.
     */
    private fun plantingRef(): DatabaseReference =
        db.child("subscribers/${GeneralHelper.subscription.id}/planting/${planting!!.id}")

    /**
     * Swipe-left deletion for the lists. Rights are checked on every swipe, so a planting that is
     * completed or charged out after the view was built cannot be changed this way.
     */
    private fun initSwipes() {
        val canEdit = { GeneralHelper.userCanEditPlanting(showFromTicket, planting) }

        initSwipe(binding.activityEquipmentList, canEdit) { holder ->
            val item = (holder as ActivityEquipmentRecyclerViewAdapter.ViewHolder).mItem ?: return@initSwipe
            confirmDelete("Delete Equipment", "Are you sure you wish to delete this equipment?") {
                // Removes the item by id straight from the database; the record's child listener
                // then sees the change and redraws.
                plantingRef().child("equipment/${item.id}").removeValue()
            }
        }
        initSwipe(binding.activityConditionsList, canEdit) { holder ->
            val item = (holder as ActivityConditionsRecyclerViewAdapter.ViewHolder).mItem ?: return@initSwipe
            confirmDelete("Delete Conditions Record", "Are you sure you wish to delete this conditions record?") {
                plantingRef().child("conditions/${item.id}").removeValue()
            }
        }
        initSwipe(binding.activityInputList, canEdit) { holder ->
            val item = (holder as PlantingInputRecyclerViewAdapter.ViewHolder).mItem ?: return@initSwipe
            confirmDelete("Delete Input", "Are you sure you wish to delete this input (${item.name})?") {
                plantingRef().child("inputs/${item.id}").removeValue()
            }
        }
        initSwipe(binding.activityShiftsList, canEdit) { holder ->
            val item = (holder as ShiftLogRecyclerViewAdapter.ViewHolder).mItem ?: return@initSwipe
            confirmDelete("Delete Shift Log", "Are you sure you wish to delete this shift log?") {
                plantingRef().child("shifts/${item.id}").removeValue()
            }
        }
        // Files also need canAddFiles, the same rule as the Add file link.
        initSwipe(binding.filesList, { canAddFiles && canEdit() }) { holder ->
            val file = (holder as FilesRecyclerViewAdapter.ViewHolder).mItem ?: return@initSwipe
            confirmDelete("Delete File", "Are you sure you wish to delete this file (${file.fileName})?") {
                val p = planting ?: return@confirmDelete
                // The storage reference is rebuilt for this planting before deleting.
                file.reloadFileReference(p.id)
                // The delete is started without a completion listener, then the entry is taken out
                // of planting.files and the list is redrawn.
                file.fileRef?.delete()
                p.files.remove(file)
                filesAdapter.notifyDataSetChanged()
            }
        }
        // Fuel tickets use the completed-edit rule, so they can still be swiped on a completed
        // planting.
        initSwipe(binding.activityFuelTicketsList, { GeneralHelper.userCanEditPlantingCompleted(showFromTicket, planting) }) { holder ->
            val ticket = (holder as ActivityFuelTicketRecyclerViewAdapter.ViewHolder).fuelTicket ?: return@initSwipe
            val alert = AlertDialog.Builder(context)
            alert.setTitle("Delete or Remove Fuel Ticket Details")
            alert.setMessage("Are you sure you wish to delete the fuel ticket or de-link with this record?\n\nThis action cannot be undone")
            alert.setNeutralButton("Cancel") { dialog, _ -> dialog.dismiss() }
            alert.setNegativeButton("De-Link") { dialog, _ ->
                // De-linking keeps the ticket and only clears its link to this planting
                FirebaseDatabase.getInstance().getReferenceFromUrl(ticket.url).updateChildren(hashMapOf<String, Any>(
                    "linkType" to TicketLinkType.NoLink.ordinal,
                    "linkId" to "",
                    "linkDescription" to ""
                ))
                dialog.dismiss()
            }
            alert.setPositiveButton("Delete") { dialog, _ ->
                db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets/${ticket.id}").removeValue()
                dialog.dismiss()
            }
            alert.create().show()
        }
    }

    private fun confirmDelete(title: String, message: String, onDelete: () -> Unit) {
        val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
        builder.setTitle(title)
        // Every confirmation ends with the same undo warning.
        builder.setMessage("$message\n\nThis action cannot be undone")
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.setPositiveButton("Delete") { dialog, _ ->
            onDelete()
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Rows can be swiped left while canSwipe() holds. The row is put back at once and onDelete
     * gets its holder; nothing is removed unless the user then confirms.
     */
    private fun initSwipe(recyclerView: RecyclerView, canSwipe: () -> Boolean, onDelete: (RecyclerView.ViewHolder) -> Unit) {
        val callback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder): Boolean = false

            // Returning 0 disables swiping for every row while canSwipe() is false.
            override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
                if (canSwipe()) super.getSwipeDirs(recyclerView, viewHolder) else 0

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                recyclerView.adapter?.notifyDataSetChanged()
                onDelete(viewHolder)
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                     dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // Only leftward swipes draw the red area and icon and call super; other drags and
                // actions draw nothing here.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
                    val itemView = viewHolder.itemView
                    // The icon is a square a third of the row high, one icon width from the right
                    val size = (itemView.bottom - itemView.top).toFloat() / 3
                    val paint = Paint()
                    paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                    // dX is negative, so the red area grows from the right edge as the row moves
                    c.drawRect(RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(),
                        itemView.bottom.toFloat()), paint)
                    val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                    // For example, a 90 pixel row gives size 30, so the icon spans right minus 60
                    // to right minus 30 across and top plus 30 to bottom minus 30 down.
                    c.drawBitmap(icon, null, RectF(itemView.right - 2 * size, itemView.top + size,
                        itemView.right - size, itemView.bottom - size), paint)
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                }
            }
        }
        ItemTouchHelper(callback).attachToRecyclerView(recyclerView)
    }

    private fun addFileClicked() {
        val options = arrayOf<CharSequence>("Choose File", "Choose Photo")
        // Pressing OK without choosing picks "Choose File"
        var selected = 0
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Add File")
        builder.setSingleChoiceItems(options, selected) { _, which -> selected = which }
        builder.setPositiveButton("OK") { dialog, _ ->
            if (selected == 0) {
                SelectFileDialogFragment(FileSelectionListener(this))
                    .show(requireActivity().supportFragmentManager, "dialog")
            } else {
                addPhoto()
            }
            dialog.dismiss()
        }
        builder.setNeutralButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * Files are cached in the app's external files directory under the planting id and their own
     * name; a cached copy opens without contacting storage.
     */
    private fun openFile(selectedFile: ActivityFileStorage) {
        val p = planting ?: return
        // For example, planting id p1 and file plan.pdf are cached as p1_plan.pdf.
        val file = File(requireContext().getExternalFilesDir(null), "${p.id}_${selectedFile.fileName}")
        if (file.exists()) {
            showFile(file)
            return
        }
        // Only a cache miss is blocked while another transfer runs.
        if (downloadingFile) return
        selectedFile.reloadFileReference(p.id)
        // Without a reference nothing is downloaded and the flag stays clear.
        val fileRef = selectedFile.fileRef ?: return
        downloadingFile = true
        // The row index lets the adapter show progress on the right row; a progress of -1 clears
        // it.
        val index = filesAdapter.getFileIndex(selectedFile)
        fileRef.getFile(file)
            .addOnSuccessListener {
                // Progress is cleared and the flag dropped before opening, so the next tap is
                // accepted.
                filesAdapter.setProgress(-1, index)
                downloadingFile = false
                showFile(file)
            }
            .addOnFailureListener {
                filesAdapter.setProgress(-1, index)
                downloadingFile = false
                GeneralHelper.displayErrorAlert(context, it.localizedMessage ?: "The file could not be downloaded")
            }
            .addOnProgressListener {
                // Multiplying first keeps the Long division from truncating to zero
                filesAdapter.setProgress((if (it.totalByteCount > 0) it.bytesTransferred * 100 / it.totalByteCount else 0L).toInt(), index)
            }
    }

    private fun showFile(file: File) {
        val uri = FileProvider.getUriForFile(requireContext(),
            requireActivity().applicationContext.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
        // The file provider authority is the package name plus .fileprovider, the same one used
        // for uploads and exports.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // clipData carries the grant flags through to the viewer
        intent.clipData = ClipData.newRawUri("", uri)
        // Photos are turned into PDFs before upload, so every attached file is a PDF
        intent.setDataAndType(uri, "application/pdf")
        // Write as well as read access is granted to the viewing app.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "There is no app to load the PDF", Toast.LENGTH_LONG).show()
        }
    }

    private fun openPhotoChooser() {
        // Offers both camera and gallery; the picked image comes back through onActivityResult.
        EasyImage.openChooserWithGallery(this, "Add Photo to Planting", 0)
    }

    private fun showNoStorageSnackbar() {
        showPermissionSnackbar("This app can access the camera, but does not have permission to save the photo. " +
                "Please change the permissions for this App in Settings if you wish to also save the photo.") {
            openPhotoChooser()
        }
    }

    private fun showPermissionSnackbar(message: String, onOk: () -> Unit) {
        // Indefinite, so the message stays until OK is pressed.
        val snackbar = Snackbar.make(requireView(), message, Snackbar.LENGTH_INDEFINITE).setAction("OK") { onOk() }
        // The messages are longer than the snackbar's default line limit
        snackbar.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
        // Both views are looked up by the snackbar's own ids.
        snackbar.view.findViewById<TextView>(R.id.snackbar_action).setTextColor(Color.WHITE)
        snackbar.show()
    }

    /**
     * Opens the photo chooser, asking first for whichever of camera and storage is missing.
     */
    private fun addPhoto() {
        // Both permissions are checked up front so a single request can ask for everything
        // missing.
        val camera = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val storage = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        when {
            camera && storage -> openPhotoChooser()
            !camera && shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ->
                // The camera was refused before, so only the gallery is offered
                showPermissionSnackbar("This app does not have permission to access the camera. " +
                        "Please change the permissions for this App in Settings if you wish to use the camera") {
                    EasyImage.openGallery(this, 0)
                }
            // Neither permission held and no camera rationale needed: both are requested together.
            !camera && !storage -> {
                currentRequest = 2
                requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            }
            !camera -> {
                currentRequest = 0
                requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA))
            }
            // Camera granted but storage refused before: the snackbar explains, and its OK opens
            // the chooser anyway.
            shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) -> showNoStorageSnackbar()
            else -> {
                // Camera granted and storage never refused: only storage is requested.
                currentRequest = 1
                requestMultiplePermissions.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // EasyImage reads the result; picker errors are ignored and only the first picked image is
        // uploaded.
        EasyImage.handleActivityResult(requestCode, resultCode, data, requireActivity(), object : DefaultCallback() {
            override fun onImagePickerError(e: Exception, source: EasyImage.ImageSource, type: Int) {}

            override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                if (imageFiles.isNotEmpty()) uploadPhoto(imageFiles[0])
            }
        })
    }

    /**
     * The photo is put on a PDF page, kept in the files directory openFile reads from, and uploaded
     * to the planting's storage folder.
     */
    private fun uploadPhoto(imageFile: File) {
        val p = planting ?: return
        // Without a live view there is no progress bar, so the photo is dropped.
        val progressBar = _binding?.addFileProgressBar ?: return
        val pdfHelper = PdfHelper()
        // One page holding the image makes the PDF that is cached and uploaded.
        pdfHelper.startNewPage()
        pdfHelper.addImage(BitmapFactory.decodeFile(imageFile.absolutePath))
        pdfHelper.finishPage()
        // Named from the current time in milliseconds with no decimals, so each upload gets a new
        // name in the folder.
        val fileName = "PlantingPhoto-" + GeneralHelper.doubleToString(Date().time.toDouble(), 0) + ".pdf"
        val file = File(requireActivity().cacheDir, fileName)
        pdfHelper.writeToFile(file)
        // The copy uses openFile's naming, so the new photo opens from the cache without a
        // download; true overwrites any earlier copy.
        file.copyTo(File(requireContext().getExternalFilesDir(null), "${p.id}_$fileName"), true)

        // Stored under the subscription, the planting origin's folder and the planting id, with
        // the file name last.
        val fileRef = FirebaseStorage.getInstance().reference
            .child("/${GeneralHelper.subscription.id}/${FirebaseStorageOrigin.Planting.databaseString()}/${p.id}")
            .child(fileName)
        // Uploaded from the cache copy through a content URI from the file provider.
        val uri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", file)

        progressBar.progress = 0
        progressBar.max = 100
        progressBar.visibility = View.VISIBLE
        // Blocks file taps and Add during the upload; the failure listener clears it, and
        // ImageUploadCompleteHandler receives the progress bar for the success case.
        downloadingFile = true
        fileRef.putFile(uri)
            .addOnFailureListener {
                downloadingFile = false
                progressBar.visibility = View.GONE
                GeneralHelper.displayAlert(context, "Error", it.localizedMessage ?: "")
            }
            .addOnSuccessListener(ImageUploadCompleteHandler(this, progressBar))
            .addOnProgressListener(ImageUploadProgressHandler(progressBar))
    }

    /**
     * Builds the PDF, first offering a paddock map page once the paddock maps have loaded.
     */
    fun createPlantingPdf() {
        // Until the outlines load, the map question is skipped and the PDF has no map page.
        if (paddockMapsInitialLoad) {
            mapBitmap = null
            createPdf()
            return
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Include Map")
        builder.setMessage("Did you wish to include a ${GeneralHelper.general.paddockNomenclature().string()} Map in the PDF?")
        builder.setPositiveButton("YES") { dialog, _ ->
            // The PDF is built from onMapReady once the map has been drawn
            val mapView = requireActivity().findViewById<FsMapView>(R.id.map_view)
            mapView.visibility = View.VISIBLE
            // The map view needs onResume before it draws; onMapReady pauses and hides it again.
            mapView.onResume()
            mapView.getMapAsync(this)
            dialog.dismiss()
        }
        builder.setNegativeButton("NO") { dialog, _ ->
            mapBitmap = null
            createPdf()
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Draws every planting paddock that has a map, frames them all, and builds the PDF from a
     * snapshot; with no mapped paddocks the PDF has no map page.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        val p = planting ?: return
        // Kept for later use; the export itself only needs the snapshot.
        map = googleMap
        googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
        // Clearing removes polygons drawn for an earlier export before new ones are added.
        googleMap.clear()
        val points = ArrayList<LatLng>()
        for (farm in p.farms) {
            for (paddock in farm.paddocks) {
                // Paddocks without an outline are skipped and add no points to the bounds.
                val paddockMap = paddockMaps.firstOrNull { it.id == paddock.id } ?: continue
                val options = PolygonOptions()
                for (point in paddockMap.points) {
                    options.add(LatLng(point.lat, point.lng))
                    points.add(LatLng(point.lat, point.lng))
                }
                val colour = ContextCompat.getColor(requireContext(), paddock.statusColour())
                options.strokeWidth(4f)
                options.strokeColor(colour)
                // The fill is the status colour made partly transparent
                options.fillColor((colour and 0x00FFFFFF) or 0x66000000)
                val polygon = googleMap.addPolygon(options)
                // Polygons are not clickable; the tag ties each one to its paddock id.
                polygon.isClickable = false
                polygon.tag = paddock.id
            }
        }
        // No outlines at all: hide and pause the map, and export without a map page.
        if (points.isEmpty()) {
            activity?.findViewById<FsMapView>(R.id.map_view)?.visibility = View.GONE
            activity?.findViewById<FsMapView>(R.id.map_view)?.onPause()
            mapBitmap = null
            createPdf()
            return
        }
        val bounds = LatLngBounds.Builder()
        points.forEach { bounds.include(it) }
        // The bounds cover every outline point, with 100 pixels of padding around them.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100))
        // The snapshot waits for the tiles, then the map view is hidden again
        googleMap.setOnMapLoadedCallback {
            googleMap.snapshot { bitmap ->
                activity?.findViewById<FsMapView>(R.id.map_view)?.visibility = View.GONE
                activity?.findViewById<FsMapView>(R.id.map_view)?.onPause()
                mapBitmap = bitmap
                createPdf()
            }
        }
    }

    /**
     * Exports the planting as a PDF and opens it. A Completed planting is marked as exported first.
     */
    private fun createPdf() {
        val p = planting ?: return
        // Exporting a Completed planting moves it to CompletedAndExported, stamped in seconds;
        // other statuses are left as they are.
        if (p.status() == PlantingStatus.Completed) {
            p.update(hashMapOf<String, Any>(
                "status" to PlantingStatus.CompletedAndExported.ordinal,
                "exportedDate" to Date().time.toDouble() / 1000
            ))
        }
        // Refreshes totalSize for the paddock totals and the estimated input totals below.
        calcPaddocksTotalSize()

        val pdfHelper = PdfHelper()
        // Tables are 530 wide: two columns of 100 + 430, or four of 100 + 165 + 100 + 165
        fun table(heading: String, rows: ArrayList<ArrayList<String>>) {
            pdfHelper.drawTable(heading, rows.size, 2, 20.0f, arrayListOf(100.0f, 430.0f), 1.0f,
                arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK), false, rows)
            // Every table is followed by the same 20 units of spacing.
            pdfHelper.addLineSpacing(20)
        }
        fun table4(heading: String, rows: ArrayList<ArrayList<String>>) {
            pdfHelper.drawTable(heading, rows.size, 4, 20.0f, arrayListOf(100.0f, 165.0f, 100.0f, 165.0f), 1.0f,
                arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, rows)
            pdfHelper.addLineSpacing(20)
        }
        // Readings of -1 are unset; a reading row appears only when its start was recorded
        fun readingRows(equipment: PlantingEquipment): ArrayList<ArrayList<String>> {
            val rows = ArrayList<ArrayList<String>>()
            // A reading of -1 or less shows None; for example, a start of 120 with no finish gives
            // the start value in hrs and None.
            fun reading(value: Double, units: String) = if (value > -1) "${GeneralHelper.doubleToString(value)} $units" else "None"
            if (equipment.startHours > -1) {
                rows.add(arrayListOf("Start Hours", reading(equipment.startHours, "hrs"), "Finish Hours", reading(equipment.finishHours, "hrs")))
            }
            if (equipment.startMilage > -1) {
                val units = equipment.milageUnits.string()
                rows.add(arrayListOf("Start Mileage", reading(equipment.startMilage, units), "Finish Mileage", reading(equipment.finishMilage, units)))
            }
            return rows
        }
        val paddockUnits = GeneralHelper.general.paddockUnits().string()
        val now = Date()

        pdfHelper.subscriberName = GeneralHelper.general.name
        // The identifier is used when the planting has a number, then the description, then the
        // bare title.
        pdfHelper.pageHeader = when {
            p.number > 0 -> "Planting - ${p.buildIdentifier()}"
            p.description.isNotEmpty() -> "Planting - ${p.description}"
            else -> "Planting"
        }
        pdfHelper.startNewPage()
        pdfHelper.addLineSpacing(5)
        pdfHelper.setFontSize(14)

        table("Exported by", arrayListOf(
            arrayListOf("Subscriber", GeneralHelper.general.name),
            arrayListOf("User", GeneralHelper.user.name()),
            arrayListOf("Date", "${DateFormat.getDateInstance(DateFormat.LONG).format(now)} at " +
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(now))
        ))

        val details = ArrayList<ArrayList<String>>()
        // The identifier row only appears for numbered plantings.
        if (p.number > 0) details.add(arrayListOf("Identifier", p.buildIdentifier()))
        details.add(arrayListOf("Description", p.description))
        details.add(arrayListOf("Contract", if (p.contract) "Yes" else "No"))
        // An empty list gets a single None row; otherwise each operator gets its own numbered row.
        if (p.operators.isEmpty()) details.add(arrayListOf("Operators", "None"))
        p.operators.forEachIndexed { index, operator ->
            // The user's current name is used when the user is still in the subscription
            val name = users.firstOrNull { it.id == operator.id }?.name() ?: operator.name
            details.add(arrayListOf("Operator ${index + 1}", name))
        }
        details.add(arrayListOf("Scheduled", p.scheduledDateString()))
        // Dates of zero or less are unset and print None, as on screen.
        details.add(arrayListOf("Started", if (p.startedDate > 0) "${p.startedDateString()}, ${p.startedTimeString()}" else "None"))
        details.add(arrayListOf("Completed", if (p.completedDate > 0) "${p.completedDateString()}, ${p.completedTimeString()}" else "None"))
        details.add(arrayListOf("Status", p.status().string()))
        table("Planting Details", details)

        // An empty list prints one None block; otherwise each item gets its own table plus
        // readings.
        if (p.equipment.isEmpty()) pdfHelper.addStandardTextWithHeader("Equipment", "None", 20)
        p.equipment.forEachIndexed { index, item ->
            val equipment = GeneralHelper.getEquipment(item.equipmentId, GeneralHelper.equipment)
            val type = if (equipment != null && equipment.type.isNotEmpty()) equipment.type else "Unknown"
            table("Equipment ${index + 1}", arrayListOf(arrayListOf("Name", item.name), arrayListOf("Type", type)))
            val readings = readingRows(item)
            if (readings.isNotEmpty()) table4("", readings)
        }

        val paddockRows = ArrayList<ArrayList<String>>()
        for (farm in p.farms) {
            for (paddock in farm.paddocks) {
                // A paddock stored without its details takes its names and size from the farm asset
                val asset = if (paddock.farmName.isEmpty()) assetPaddock(p, farm.id, paddock.id) else null
                // The farm entry supplies the farm name when the paddock stores none.
                val farmName = paddock.farmName.ifEmpty { farm.name(farms) }
                var label = asset?.name ?: paddock.name
                if (asset == null) {
                    // For example, name North, cultivar Alpha, no rotation and year 0 give North
                    // (Alpha).
                    label += " (${paddock.cultivarName}"
                    if (paddock.rotation() != Rotation.None) label += ", ${paddock.rotation().string()}"
                    if (paddock.year > 0) label += ", ${paddock.year}"
                    label += ")"
                }
                paddockRows.add(arrayListOf(farmName, label))
                if (asset == null) {
                    var status = paddock.status().string()
                    if (paddock.statusUpdatedDate > 0.0) status += ", ${GeneralHelper.getShortDateTimeString(paddock.statusUpdatedDate)}"
                    // A second row with status, update time and actual area is added only for
                    // paddocks stored with their details.
                    paddockRows.add(arrayListOf("", "$status; ${GeneralHelper.doubleToString(paddock.actualArea)} ${paddock.actualUnits().short()}"))
                }
            }
        }
        // A planting without paddocks prints None and no totals.
        if (paddockRows.isEmpty()) {
            paddockRows.add(arrayListOf("None", ""))
        } else {
            paddockRows.add(arrayListOf("Total Size", "${GeneralHelper.doubleToString(totalSize)} $paddockUnits"))
            // An areaPlanted of -1 or less is unset, so the row only follows a recorded area.
            if (p.areaPlanted > -1.0) {
                paddockRows.add(arrayListOf("Area Planted", "${GeneralHelper.doubleToString(p.areaPlanted)} $paddockUnits"))
            }
        }
        table("Farms/${GeneralHelper.general.paddockNomenclature().strings()}", paddockRows)

        if (p.inputs.isEmpty()) pdfHelper.addStandardTextWithHeader("Inputs", "None", 20)
        p.inputs.forEachIndexed { index, input ->
            val rows = arrayListOf(
                arrayListOf(input.category.title(), input.name.ifEmpty { "Unknown" }),
                arrayListOf("Rate", "${GeneralHelper.doubleToString(input.rate)} ${input.rateUnits.string()}")
            )
            // The tank row only appears when a tank capacity was recorded.
            if (input.tankCapacity > 0) {
                rows.add(arrayListOf("Tank", "${input.tankName} ${GeneralHelper.doubleToString(input.tankCapacity)} " +
                        "${input.tankUnits.string()} (${input.computeArea()})"))
            }
            // An actual amount recorded at finish replaces the estimate worked out from totalSize.
            rows.add(if (input.actualAmount > 0) {
                arrayListOf("Actual Total", "${GeneralHelper.doubleToString(input.actualAmount)} ${input.actualUnits.string()}")
            } else {
                arrayListOf("Est. Total", input.computeAmount(totalSize))
            })
            table("Input ${index + 1}", rows)
        }

        if (p.conditions.isEmpty()) pdfHelper.addStandardTextWithHeader("Conditions", "None", 20)
        p.conditions.forEachIndexed { index, conditions ->
            val rows = arrayListOf(
                arrayListOf("Date & Time", conditions.dateTimeString()),
                arrayListOf("Temperature", "${GeneralHelper.doubleToString(conditions.temperature)} ${conditions.temperatureUnits.string()}"),
                arrayListOf("Wind", "From ${conditions.windDirection.string()} @ " +
                        "${GeneralHelper.doubleToString(conditions.windSpeed)} ${conditions.windSpeedUnits.string()}"),
                arrayListOf("Humidity", "${GeneralHelper.doubleToString(conditions.humidity)} %RH"),
                arrayListOf("Weather Station", conditions.weatherStationId)
            )
            // The retrieved row only appears when weather data was fetched.
            if (conditions.retrievedDataDate > 0.0) rows.add(arrayListOf("Data Retrieved", conditions.retrievedDataDateString()))
            table("Conditions ${index + 1}", rows)
        }

        // Tickets print in list order, newest first, numbered from 1.
        fuelTickets.forEachIndexed { index, ticket ->
            val equipment = GeneralHelper.equipment.firstOrNull { it.id == ticket.equipmentId }
            table4("Fuel Ticket ${index + 1}", arrayListOf(
                arrayListOf("Date", ticket.dateString(), "Operator", ticket.operatorName),
                arrayListOf("Equipment", equipment?.description() ?: "None", "Amount",
                    "${GeneralHelper.doubleToString(ticket.amount)} ${ticket.units.string()}")
            ))
        }

        p.shifts.forEachIndexed { index, shift ->
            val rows = arrayListOf(
                arrayListOf("Operator", shift.userName),
                arrayListOf("Start", GeneralHelper.getShortDateTimeUTCString(shift.startDate)),
                arrayListOf("Finish", if (shift.finishDate > 0) GeneralHelper.getShortDateTimeUTCString(shift.finishDate) else "None")
            )
            // The total row appears only once the shift has a finish time.
            if (shift.finishDate > 0) rows.add(arrayListOf("Total", shift.hoursWorkedString()))
            rows.add(arrayListOf("Equipment", if (shift.equipment.isEmpty()) "Not Specified" else shift.equipment.joinToString { it.name }))
            rows.add(arrayListOf(GeneralHelper.general.paddockNomenclature().strings(),
                if (shift.paddocks.isEmpty()) "None Specified" else shift.paddocks.joinToString {
                    "${it.name} (${GeneralHelper.doubleToString(it.areaCovered)} ${it.areaUnits.short()})"
                }))
            table("Shift Log ${index + 1}", rows)
            // Each piece of equipment in the shift gets its own readings table, named after it.
            shift.equipment.forEach { equipment ->
                val readings = readingRows(equipment)
                if (readings.isNotEmpty()) table4(equipment.name, readings)
            }
        }

        // Notes always print, with None when empty.
        pdfHelper.addStandardTextWithHeader("Notes", p.notes.ifEmpty { "None" }, 20)

        // The map snapshot gets a page of its own
        mapBitmap?.let {
            pdfHelper.finishPage()
            pdfHelper.startNewPage()
            pdfHelper.addImage(it, Layout.Alignment.ALIGN_CENTER)
        }

        // Fixed name in the cache directory, so each export replaces the last
        val file = File(requireActivity().cacheDir, "Planting.pdf")
        // Closes whichever page is open, the details or the map page, before writing.
        pdfHelper.finishPage()
        pdfHelper.writeToFile(file)

        val uri = FileProvider.getUriForFile(requireContext(),
            requireActivity().applicationContext.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "There is no app to load the PDF", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Argument keys read in onCreate; PlantingDetailActivity uses the same strings.
         */
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"
        const val ARG_SHOW_FROM_TICKET = "item_shown_from_ticket"

        // Grey used for the description and notes placeholders
        private val PLACEHOLDER_COLOUR = Color.argb(255, 128, 128, 128)
    }
}
