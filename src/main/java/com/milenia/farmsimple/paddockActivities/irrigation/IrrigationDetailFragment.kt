/*
 * Runs the irrigation detail screen from Firebase Realtime Database listeners that onStart
 * attaches and onStop hands to removeAllFirebaseObservers. Each list's first value event sets one
 * bit in loadedMap through setLoaded. checkInitialLoadComplete builds the whole screen with
 * setupIrrigationDetails only once every bit is set and every farm's own paddock and fuel tank
 * loads are done, and later events redraw it. Most edits go out through Irrigation.update or
 * removeValue and come back as child events that redraw. The PDF export may first wait for a map
 * snapshot from onMapReady, then createPdf writes the file and showFile opens it.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.DialogInterface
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
import com.milenia.farmsimple.databinding.FragmentIrrigationBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.MapViewDialogFragment
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.general.WaterLicenceDialogFragment
import com.milenia.farmsimple.general.WaterLicenceRecyclerViewAdapter
import com.milenia.farmsimple.inventory.fuel.OutgoingFuelTicketFragment
import com.milenia.farmsimple.inventory.water.IngoingWaterTicketFragment
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.IrrigationInput
import com.milenia.farmsimple.models.activities.IrrigationRainEquivalent
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.SprayLogFarm
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.assets.PaddockMap
import com.milenia.farmsimple.models.assets.WaterLicence
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.TicketLinkType
import com.milenia.farmsimple.models.inventory.WaterMeteringType
import com.milenia.farmsimple.models.inventory.WaterSourceType
import com.milenia.farmsimple.paddockActivities.common.ActivityDueDateFragment
import com.milenia.farmsimple.paddockActivities.common.ActivityFarmRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityFuelTicketRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import com.milenia.farmsimple.paddockActivities.common.PaddockDetailsDialogFragment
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
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Shows one irrigation record and keeps it in step with subscribers/<id>/irrigation/<record id>.
 * It also mirrors the farms (with paddocks and fuel tanks), users, chemicals, fertilisers, water
 * licences, paddock maps and the fuel tickets linked to this record, edits the record's fields,
 * moves it through start, finish and restart, and exports it as a PDF.
 */
class IrrigationDetailFragment : BaseFragment(), OnMapReadyCallback {

    // Firebase database reference
    internal var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    /**
     * Click callbacks handed to the list adapters. The index-based ones refer to the tapped row's
     * position in the irrigation's own list.
     */
    interface OnFarmListInteractionListener {
        fun onListInteractionListener(farm: SprayLogFarm)
    }
    /**
     * Second callback of ActivityFarmRecyclerViewAdapter; a tapped paddock opens the paddock
     * details dialog rather than the paddock picker.
     */
    interface OnPaddockListInteractionListener {
        fun onListInteractionListener(paddock: ActivityPaddock)
    }
    interface OnEquipmentListInteractionListener {
        fun onListInteractionListener(index: Int)
    }
    interface OnWaterStorageListInteractionListener {
        fun onListInteractionListener(index: Int)
    }
    interface OnInputListInteractionListener {
        fun onListInteractionListener(index: Int)
    }
    interface OnFuelTicketListInteractionListener {
        /**
         * This index is a position in the fragment's own fuelTickets list, not in a list on the
         * irrigation, and the handler checks its range before reading it.
         */
        fun onListInteractionListener(index: Int)
    }
    interface OnActivityShiftLogListInteractionListener {
        /**
         * The index is passed on unchanged as shiftLogIndex, so ShiftLogFragment works on the
         * shift at that position in the record's shifts.
         */
        fun onListInteractionListener(index: Int)
    }
    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }

    // Lists and variables
    var irrigation: Irrigation? = null

    /**
     * While true, taps on the add-file label and on listed files are ignored.
     */
    var downloadingFile = false

    /**
     * Set from ARG_READ_ONLY. When true, no status button handlers or swipe actions are installed,
     * the host's button bar is hidden, and notes and files cannot be edited.
     */
    private var readOnly = false
    private var showFromTicket = false // Set when opened from a ticket; also forced on when read only
    /**
     * Decided once in onCreate. setupIrrigationDetails also needs readOnly to be false and edit
     * rights before it offers the Add link for files.
     */
    private var canAddFiles = false
    /**
     * Chooses between the farms adapter's details mode and its overview mode; showPaddocksMode
     * applies it.
     */
    private var showPaddocksDetail = false
    /**
     * Becomes true after the first tap on the mode label. From then on setupFarmDetails stops
     * resetting showPaddocksDetail from the record's status on each draw.
     */
    private var paddocksModeChosen = false
    /**
     * Sum of the record's paddock areas in the user's paddock units, rebuilt by
     * calcPaddocksTotalSize. The input estimates, the water rate and the PDF read it. Several
     * handlers recalculate it first when it is still 0.0.
     */
    private var totalSize = 0.0
    /**
     * The description or notes field that has focus, or null. onStop and each draw clear its focus
     * so that the focus-lost handler saves what was typed.
     */
    private var focusedEditText: EditText? = null

    // value for the current permission request we are making
    private var currentRequest = 0

    /**
     * Map snapshot for the PDF. createPdf adds it as a final page, and null means the PDF gets no
     * map page.
     */
    private var mapBitmap: Bitmap? = null

    /**
     * Filled by setupFarmObservers. checkInitialLoadComplete reads each farm's paddocksInitialLoad
     * and fuelTanksInitialLoad flags, and the add-farm check compares this list with the record's
     * farms.
     */
    private val farms = ArrayList<Farm>() // List of all available farms
    private val users = ArrayList<FsUser>() // List of all available users
    private val chemicals = ArrayList<Chemical>() // Passed to the input and finalisation dialogs
    private val fertilisers = ArrayList<Fertiliser>() // Passed to the input and finalisation dialogs
    /**
     * Only the Add licence link reads this list, to tell "none set up" and "all already chosen"
     * apart from a real choice.
     */
    private val waterLicences = ArrayList<WaterLicence>() // List of all the subscription's water licences
    /**
     * Filled through a query on linkId. The de-link and delete actions also remove entries here at
     * once, before the database answers.
     */
    private val fuelTickets = ArrayList<FuelTicket>() // Fuel tickets linked to this irrigation
    /**
     * Read only by onMapReady, which matches a paddock to its outline by id to draw the polygons.
     */
    private val paddockMaps = ArrayList<PaddockMap>()

    /**
     * One bit per IrrigationDetailLoadedMap entry; the details are drawn once it equals allOn().
     */
    private var loadedMap = 0
    /**
     * True until the first value event for paddockMaps arrives. While it is true,
     * createIrrigationPdf skips the map question and exports without a map.
     */
    private var paddockMapsInitialLoad = true

    // Views of the host activity (status buttons)
    private var buttonsView: LinearLayout? = null
    private var infoView: LinearLayout? = null
    private var infoTextView: TextView? = null
    /**
     * The start, finish and restart buttons have harvest-named ids in the host layout.
     * findViewById can return null, and configureStatusButtons does nothing until all three have
     * been found.
     */
    private var startButton: Button? = null
    private var finishButton: Button? = null
    private var restartButton: Button? = null

    // Adapters for the lists. Adapters holding a list keep the irrigation's own list, so the
    // positions they report index that list.
    private val equipmentAdapter = IrrigationEquipmentRecyclerViewAdapter(
        object : OnEquipmentListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // Looks up the tapped row in the record's equipment list. The dialog also gets the
                // matching entry from the shared GeneralHelper.equipment list, and its listener
                // receives the row index.
                val equipment = irrigation!!.equipment[index]
                IrrigationEquipmentDialogFragment.newInstance(
                    EquipmentDialogListener(this@IrrigationDetailFragment, index), false, false, equipment,
                    GeneralHelper.getEquipment(equipment.equipmentId, GeneralHelper.equipment)
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    private val storagesAdapter = WaterStorageRecyclerViewAdapter(
        object : OnWaterStorageListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // The dialog gets the storage at the tapped index and the record's current
                // metering type, read at the moment of the tap.
                IrrigationWaterStorageDialogFragment.newInstance(
                    IrrigationStorageIndexListener(this@IrrigationDetailFragment, index), false,
                    irrigation!!.storages[index], irrigation!!.waterMeteringType()
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    private val licencesAdapter = WaterLicenceRecyclerViewAdapter(
        object : IngoingWaterTicketFragment.OnLicenceListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // The row's current licence is ticked, and the others already chosen are left out.
                val currentId = irrigation!!.licences[index].id
                // For example, with licences A, B and C on the record and row B tapped, otherIds
                // is [A, C]. The dialog then cannot pick A or C a second time, while B stays
                // selectable.
                val otherIds = ArrayList(irrigation!!.licences.map { it.id }.filter { it != currentId })
                WaterLicenceDialogFragment(LicenceDialogListener(this@IrrigationDetailFragment, index, currentId), otherIds)
                    .apply { selectedLicenceId = currentId }
                    .show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    private val inputsAdapter = IrrigationInputRecyclerViewAdapter(
        object : OnInputListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // The dialog receives the whole record, the row index, and whatever totalSize the
                // last calcPaddocksTotalSize left, along with the loaded chemicals and
                // fertilisers.
                IrrigationInputDialogFragment.newInstance(
                    InputDialogListener(this@IrrigationDetailFragment, index), irrigation!!, index,
                    totalSize, chemicals, fertilisers
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    private val farmsAdapter = ActivityFarmRecyclerViewAdapter(
        object : OnFarmListInteractionListener {
            override fun onListInteractionListener(farm: SprayLogFarm) {
                // Opens the paddock picker with the tapped farm preselected. The Add farm link
                // opens the same picker with no farm chosen.
                SelectPaddocksFragment.newInstance(irrigation = irrigation!!, selectedFarmId = farm.id)
                    .show(requireActivity().supportFragmentManager, "dialog")
            }
        },
        object : OnPaddockListInteractionListener {
            override fun onListInteractionListener(paddock: ActivityPaddock) {
                // PaddockDetailsListener is given this fragment, so the dialog can report back
                // about the paddock it shows.
                PaddockDetailsDialogFragment.newInstance(PaddockDetailsListener(this@IrrigationDetailFragment), paddock)
                    .show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    private val fuelTicketsAdapter = ActivityFuelTicketRecyclerViewAdapter(
        object : OnFuelTicketListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // Displays the chosen fuel ticket's detail page
                if (index > -1 && index < fuelTickets.size) {
                    // Before the ticket's detail dialog opens, the farm and the equipment for that
                    // ticket are looked up from the loaded farms and the shared equipment list.
                    val ticket = fuelTickets[index]
                    OutgoingFuelTicketFragment.newInstance(
                        fuelTicket = ticket, irrigation = irrigation!!,
                        farm = GeneralHelper.getFuelTicketFarm(ticket, farms),
                        equipment = GeneralHelper.getFuelTicketEquipment(ticket, GeneralHelper.equipment)
                    ).show(requireActivity().supportFragmentManager, "dialog")
                } else {
                    // A position outside fuelTickets, for example one tapped after a ticket was
                    // removed locally but before the next redraw, shows this alert instead of
                    // throwing.
                    GeneralHelper.displayAlert(context, "Invalid Ticket", "Error Retrieving Fuel Ticket")
                }
            }
        }
    )
    private val shiftLogsAdapter = ShiftLogRecyclerViewAdapter(
        object : OnActivityShiftLogListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // Opens the dialog that displays the details of this shift log
                ShiftLogFragment.newInstance(irrigation = irrigation!!, shiftLogIndex = index, readOnly = false)
                    .show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    private val filesAdapter = FilesRecyclerViewAdapter(
        object : OnFilesListInteractionListener {
            override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
                // openFile shows a cached copy at once; if there is none, it starts a download,
                // but only when no transfer is already running.
                openFile(selectedFile)
            }
        }
    )

    /**
     * Throws if read while _binding is null, so it may only be used while the view exists.
     */
    private val binding get() = _binding!!
    /**
     * Set in onCreateView and cleared in onDestroyView. Code that can run without a view reads
     * this nullable field and returns on null instead of going through binding.
     */
    private var _binding: FragmentIrrigationBinding? = null

    /**
     * Registered as a property initializer so it exists before the fragment is started, which the
     * AndroidX result API requires. currentRequest records which set was asked for: 0 camera only,
     * 1 storage only, 2 both.
     */
    private val requestMultiplePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // An empty result means the request was dismissed, so no picker is opened.
        if (permissions.isNotEmpty()) {
            // A missing key counts as refused, because comparing null with true gives false.
            val camera = permissions[Manifest.permission.CAMERA] == true
            val storage = permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true
            when (currentRequest) {
                // Camera-only request: if granted, the camera-or-gallery chooser opens; if
                // refused, the gallery opens alone.
                0 -> if (camera) EasyImage.openChooserWithGallery(this, "Add Photo to Irrigation", 0)
                     else EasyImage.openGallery(this, 0)
                // Storage-only request: if granted, the chooser opens; if refused, the storage
                // snackbar appears, and its OK still opens the chooser.
                1 -> if (storage) EasyImage.openChooserWithGallery(this, "Add Photo to Irrigation", 0)
                     else showNoStorageSnackbar()
                // Request for both: a refused camera falls back to the gallery. If the camera is
                // granted but storage is refused, the storage snackbar is shown.
                2 -> if (!camera) EasyImage.openGallery(this, 0)
                     else if (storage) EasyImage.openChooserWithGallery(this, "Add Photo to Irrigation", 0)
                     else showNoStorageSnackbar()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // All argument handling, including the file permission and the EasyImage setup, runs only
        // when arguments were supplied.
        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // From API 33 the typed getParcelable overload is used; older versions only have
                // the untyped call.
                val parcelable = if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelable(ARG_ITEM_ID, Irrigation::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable<Irrigation>(ARG_ITEM_ID)
                }
                // Without a parcel, irrigation stays null and the irrigation!! reads in onStart
                // throw, so ARG_ITEM_ID has to be supplied.
                if (parcelable != null) {
                    irrigation = parcelable
                }
            }
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
            if (it.containsKey(ARG_SHOW_FROM_TICKET)) {
                showFromTicket = it.getBoolean(ARG_SHOW_FROM_TICKET)
            }
            // A read-only view always blocks edits, whatever ARG_SHOW_FROM_TICKET held.
            if (readOnly) {
                showFromTicket = true
            }
            // Once the subscription status has been checked, files can be added only if
            // PurchaseOrders is unlocked and the user is allowed. Before the check, the user's
            // permission alone decides.
            if (GeneralHelper.subscriptionCheckedStatus()) {
                if (GeneralHelper.checkIfFeatureUnlocked(Feature.PurchaseOrders, requireContext())) {
                    canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
                }
            } else {
                canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
            }

            // Pictures are saved in a folder named farmSimple, camera photos are also copied to
            // the public gallery folder, and only one image can be picked, which matches
            // onImagesPicked taking just the first file.
            EasyImage.configuration(requireContext())
                .setImagesFolderName("farmSimple")
                .setCopyTakenPhotosToPublicGalleryAppFolder(true)
                .setAllowMultiplePickInGallery(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // An existing binding is reused, so its views are set up again rather than inflated.
        if (_binding == null) {
            _binding = FragmentIrrigationBinding.inflate(inflater, container, false)
        }

        // Each list gets a vertical LinearLayoutManager and an adapter created with the fragment.
        // Adapters therefore keep their click callbacks when the view is recreated.
        setupRecyclerView(binding.activityEquipmentList, equipmentAdapter)
        setupRecyclerView(binding.activityWaterStorageList, storagesAdapter)
        setupRecyclerView(binding.activityWaterLicencesList, licencesAdapter)
        setupRecyclerView(binding.activityInputsList, inputsAdapter)
        setupRecyclerView(binding.activityFarmList, farmsAdapter)
        setupRecyclerView(binding.activityFuelTicketsList, fuelTicketsAdapter)
        setupRecyclerView(binding.activityShiftsList, shiftLogsAdapter)
        setupRecyclerView(binding.filesList, filesAdapter)

        binding.textViewOperators.setOnClickListener { operatorsClicked() }
        binding.textViewDue.setOnClickListener { scheduledDateClicked() }
        // Description and notes are saved from their Done action and focus-lost handlers, so
        // nothing is written on each keystroke.
        setupEditTextListeners(binding.editTextDescription, "description")
        setupEditTextListeners(binding.editTextNotes, "notes")
        binding.editTextDescription.clearFocus()

        // MapView needs its lifecycle calls forwarded by the host; it is only shown for the PDF.
        binding.mapView.onCreate(savedInstanceState)
        binding.mapView.visibility = View.GONE

        // These controls are looked up in the host activity, not in this fragment's binding.
        startButton = requireActivity().findViewById(R.id.harvestStartButton)
        finishButton = requireActivity().findViewById(R.id.harvestFinishButton)
        buttonsView = requireActivity().findViewById(R.id.harvest_buttons_view)
        infoView = requireActivity().findViewById(R.id.harvest_info_view)
        infoTextView = requireActivity().findViewById(R.id.harvest_info_text_view)
        restartButton = requireActivity().findViewById(R.id.harvest_restart_button)

        // Runs before the read-only check, so the info view has its state even when it is then
        // hidden.
        configureStatusButtons()

        // The shift log section appears only when enterprise features are available.
        binding.shiftsLinearLayout.visibility = if (GeneralHelper.enterpriseAvailable()) View.VISIBLE else View.GONE

        // In read-only mode no listeners are attached and the activity's buttons are hidden. Swipe
        // actions are enabled only when the user may edit this irrigation.
        if (!readOnly) {
            if (GeneralHelper.userCanEditIrrigation(showFromTicket, irrigation)) {
                initSwipes()
            }
            // The handlers are attached only when the screen is editable. Each click method reads
            // irrigation again and returns if it is null.
            startButton?.setOnClickListener { startButtonClicked() }
            finishButton?.setOnClickListener { finishButtonClicked() }
            restartButton?.setOnClickListener { restartButtonClicked() }
        } else {
            requireActivity().findViewById<LinearLayout>(R.id.harvest_buttons)?.visibility = View.GONE
            infoView?.visibility = View.GONE
            // Read-only mode also retitles the host activity.
            requireActivity().title = "Irrigation History"
        }

        // The first draw uses only what the parcel held, because the lists are still empty until
        // the listeners started in onStart deliver data.
        setupIrrigationDetails(binding.root)

        return binding.root
    }

    override fun onDestroyView() {
        // The MapView gets its destroy call while its views still exist, before the binding is
        // dropped.
        _binding?.mapView?.onDestroy()
        super.onDestroyView()
        // Dropping the binding keeps the fragment from holding a destroyed view hierarchy.
        _binding = null
    }

    override fun onStart() {
        super.onStart()

        // Every start reloads the related lists from scratch, so the draw waits for all of them.
        loadedMap = 1 shl IrrigationDetailLoadedMap.InitialLoad.ordinal
        // Without this clear, farms from the previous start would count as duplicates in
        // setupFarmObservers and would get no new paddock or fuel tank listeners.
        farms.clear()
        setupFarmObservers()
        // Each subscription list uses the same generic observer. The build lambda makes a model
        // from a child snapshot and its key, and the id lambda matches children on add, change and
        // remove.
        setupListObserver(db.child("subscribers/${GeneralHelper.subscription.id}/users"), null, users,
            IrrigationDetailLoadedMap.UsersInitialLoad, { it.id }) { FsUser(it.key!!, it) }
        setupListObserver(db.child("subscribers/${GeneralHelper.subscription.id}/chemicals"), null, chemicals,
            IrrigationDetailLoadedMap.ChemicalsInitialLoad, { it.id }) { Chemical(it.key!!, it) }
        setupListObserver(db.child("subscribers/${GeneralHelper.subscription.id}/fertilisers"), null, fertilisers,
            IrrigationDetailLoadedMap.FertilisersInitialLoad, { it.id }) { Fertiliser(it.key!!, it) }
        setupListObserver(db.child("subscribers/${GeneralHelper.subscription.id}/waterLicences"), null, waterLicences,
            IrrigationDetailLoadedMap.InitialLoadWaterLicences, { it.id }) { WaterLicence(it.key!!, it) }
        // Only tickets whose linkId equals this irrigation's id are delivered.
        val fuelTicketsRef = db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets")
        // The query is passed as well as the plain reference, so the listeners see only this
        // record's tickets while being recorded against fuelTicketsRef.
        setupListObserver(fuelTicketsRef, fuelTicketsRef.orderByChild("linkId").equalTo(irrigation!!.id), fuelTickets,
            IrrigationDetailLoadedMap.FuelInitialLoad, { it.id }) { FuelTicket(it.key!!, it) }
        setupPaddockMapObservers()
        // The record's own observer is attached last. Its bit can arrive before or after the
        // lists' bits, and the first draw comes with whichever bit is last.
        setupIrrigationObserver()
    }

    override fun onStop() {
        super.onStop()

        // Clearing focus runs the focus-lost handler, which saves an edit still in progress.
        if (focusedEditText != null && focusedEditText!!.hasFocus()) {
            focusedEditText!!.clearFocus()
        }
        // Every listener recorded through the append helpers is handed over for removal, and the
        // next onStart attaches fresh ones.
        removeAllFirebaseObservers()
    }

    /**
     * Applies every child event to the record. The redraw waits until the record's value event
     * has arrived, so the screen is not rebuilt once per field on start.
     */
    private fun setupIrrigationObserver() {
        // Listening on the record node means each top-level field or collection of the irrigation
        // arrives as a separate child event.
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/irrigation/${irrigation!!.id}")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Before the record's value event, added children only fill in the record and
                // nothing is drawn.
                irrigation!!.updateFromSnapshot(dataSnapshot)
                if (isLoaded(IrrigationDetailLoadedMap.IrrigationInitialLoad)) {
                    redraw()
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                irrigation!!.updateFromSnapshot(dataSnapshot)
                if (isLoaded(IrrigationDetailLoadedMap.IrrigationInitialLoad)) {
                    redraw()
                    // The status buttons only have click handlers when the fragment is editable.
                    if (!readOnly) {
                        configureStatusButtons()
                    }
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // The removed child is passed to the record's removeFromSnapshot, and the screen
                // is redrawn once the initial load is done.
                irrigation!!.removeFromSnapshot(dataSnapshot)
                if (isLoaded(IrrigationDetailLoadedMap.IrrigationInitialLoad)) {
                    redraw()
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)

        val valueListener = object : ValueEventListener {
            // Firebase fires the value event after the child events for the initial data.
            override fun onDataChange(snapshot: DataSnapshot) {
                // The value event also fires after every later change. Each change therefore
                // reaches checkInitialLoadComplete as well, and once all bits are set it redraws
                // again.
                setLoaded(IrrigationDetailLoadedMap.IrrigationInitialLoad)
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    /**
     * Farms are added once each; every farm then loads its own paddocks and fuel tanks, and the
     * first draw also waits for those.
     */
    private fun setupFarmObservers() {
        val farmsRef = db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        val farmsChildListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // The farm keeps its database url, and the paddock and fuel tank references below
                // are built from it.
                val farm = Farm(dataSnapshot.key!!, dataSnapshot)
                // A farm already in farms returns here, so no second set of paddock and fuel tank
                // listeners is attached to it.
                if (farms.indexOfFirst { it.id == farm.id } != -1) {
                    return
                }
                farms.add(farm)

                val paddocksRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")
                val paddockListener = PaddockChildEventListener(farm)
                // The child listener goes on a name-ordered query but is recorded against the
                // plain paddocks reference, which is what later removal receives.
                paddocksRef.orderByChild("name").addChildEventListener(paddockListener)
                appendChildFirebaseObserver(paddocksRef, paddockListener)
                // The listener gets the farm and this fragment. checkInitialLoadComplete reads
                // that farm's paddocksInitialLoad flag, so the first draw can wait for every
                // farm's paddocks.
                val paddocksLoadedListener = PaddocksInitialLoadListener(farm, this@IrrigationDetailFragment)
                paddocksRef.addValueEventListener(paddocksLoadedListener)
                appendValueFirebaseObserver(paddocksRef, paddocksLoadedListener)

                val tanksRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("fuelTanks")
                val tankListener = FuelTankChildEventListener(farm)
                tanksRef.orderByChild("name").addChildEventListener(tankListener)
                appendChildFirebaseObserver(tanksRef, tankListener)
                // The fuel tank load is tracked per farm in the same way, through the farm's
                // fuelTanksInitialLoad flag.
                val tanksLoadedListener = FuelTanksInitialLoadListener(farm, this@IrrigationDetailFragment)
                tanksRef.addValueEventListener(tanksLoadedListener)
                appendValueFirebaseObserver(tanksRef, tanksLoadedListener)
            }

            // Changes to farms and removals of farms are ignored while the screen is shown.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Requested in name order, so onChildAdded receives the farms sorted by name during the
        // initial load.
        farmsRef.orderByChild("name").addChildEventListener(farmsChildListener)
        appendChildFirebaseObserver(farmsRef, farmsChildListener)

        val farmsValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // This bit can be set before the per-farm listeners finish, which is why
                // checkInitialLoadComplete also checks each farm's own flags.
                setLoaded(IrrigationDetailLoadedMap.FarmsInitialLoad)
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        farmsRef.addValueEventListener(farmsValueListener)
        appendValueFirebaseObserver(farmsRef, farmsValueListener)
    }

    /**
     * Mirrors the children of ref (or of query, when given) into list, keyed by id, and marks
     * loaded once the first value event arrives.
     */
    private fun <T> setupListObserver(
        ref: DatabaseReference,
        query: Query?,
        list: ArrayList<T>,
        loaded: IrrigationDetailLoadedMap,
        idOf: (T) -> String,
        build: (DataSnapshot) -> T
    ) {
        // Clearing first makes a restarted observer rebuild the list from its child events instead
        // of keeping old entries.
        list.clear()
        val source = query ?: ref
        val childListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val item = build(dataSnapshot)
                // Adds skip ids already present and do not redraw themselves. After the initial
                // load, the value event that follows an add does the redraw.
                if (list.indexOfFirst { idOf(it) == idOf(item) } == -1) {
                    list.add(item)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val item = build(dataSnapshot)
                // A change for an id not in the list is dropped, not added.
                val index = list.indexOfFirst { idOf(it) == idOf(item) }
                if (index > -1) {
                    list[index] = item
                }
                // This calls redraw directly, not checkInitialLoadComplete. Once this list's own
                // bit is set, a change redraws even while other loads are still pending.
                if (isLoaded(loaded)) {
                    redraw()
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // Removal compares ids with the snapshot key, so it matches only when idOf returns
                // the key the item was built from.
                val index = list.indexOfFirst { idOf(it) == dataSnapshot.key }
                if (index > -1) {
                    list.removeAt(index)
                }
                if (isLoaded(loaded)) {
                    redraw()
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        source.addChildEventListener(childListener)
        // Recorded against ref even when the listener sits on a query, so the removal helper
        // always receives the plain reference.
        appendChildFirebaseObserver(ref, childListener)

        val valueListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A value event after the first one means a later add, so it redraws too.
                setLoaded(loaded)
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        source.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    private fun setupPaddockMapObservers() {
        paddockMaps.clear()
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaps")
        val childListener = object : ChildEventListener {
            // Paddock map events never redraw, because the outlines are read only when the PDF map
            // is built.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val paddockMap = PaddockMap(dataSnapshot.key.toString(), dataSnapshot)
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
                val index = paddockMaps.indexOfFirst { it.id == dataSnapshot.key }
                if (index > -1) {
                    paddockMaps.removeAt(index)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addChildEventListener(childListener)
        appendChildFirebaseObserver(ref, childListener)

        // Paddock maps do not hold back the first draw; the flag only decides whether the PDF
        // export offers to include a map.
        val valueListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                paddockMapsInitialLoad = false
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    /**
     * For example, an entry at ordinal 2 has the mask 1 shl 2 = 4, and it counts as loaded when
     * that bit is set in loadedMap.
     */
    private fun isLoaded(item: IrrigationDetailLoadedMap): Boolean = (loadedMap and (1 shl item.ordinal)) != 0

    private fun setLoaded(item: IrrigationDetailLoadedMap) {
        // Setting a bit that is already set changes nothing, but every call still runs the
        // completion check again, and that check redraws after the initial load.
        loadedMap = loadedMap or (1 shl item.ordinal)
        checkInitialLoadComplete()
    }

    private fun redraw() {
        // Listeners can fire after the view is destroyed, when requireView would throw.
        if (view != null) {
            // The root is passed only because setupIrrigationDetails takes a view; it reaches its
            // views through the binding.
            setupIrrigationDetails(requireView())
        }
    }

    /**
     * Draws the details once every initial load has finished, including the paddocks and fuel
     * tanks of every farm known so far; after that every call redraws.
     */
    internal fun checkInitialLoadComplete() {
        // Any missing bit, such as one for a list whose first value event has not arrived, holds
        // back the draw.
        if (loadedMap != IrrigationDetailLoadedMap.allOn()) {
            return
        }
        for (farm in farms) {
            if (farm.paddocksInitialLoad || farm.fuelTanksInitialLoad) {
                return
            }
        }
        redraw()
    }

    /* -------------------- Status buttons -------------------- */

    fun configureStatusButtons() {
        // The buttons are left as they are until there is a record.
        val record = irrigation ?: return
        // The buttons belong to the host activity's layout and exist once the view is created.
        if (startButton == null || finishButton == null || restartButton == null) {
            return
        }
        // Charged out beats every other state, then the assignment check, then status.
        if (record.chargedOut) {
            configStatusButtonsView(isActive = false, canEdit = false, chargedOut = true)
        } else if (!record.isCompleted() && !(record.userIsOperator(GeneralHelper.user.id) || GeneralHelper.user.irrigationEnabled())) {
            // For example, a scheduled record opened by a user who is neither one of its operators
            // nor irrigation-enabled lands here and shows "Task not assigned to you". A completed
            // record skips this check.
            configStatusButtonsView(isActive = true, canEdit = false)
        } else if (record.status() == PlantingStatus.Scheduled) {
            // Scheduled: only Start is enabled.
            setButtonEnabledState(startButton!!, true)
            setButtonEnabledState(finishButton!!, false)
            configStatusButtonsView(isActive = true, canEdit = true)
        } else if (record.status() == PlantingStatus.InProgress) {
            // In progress: only Finish is enabled.
            setButtonEnabledState(startButton!!, false)
            setButtonEnabledState(finishButton!!, true)
            configStatusButtonsView(isActive = true, canEdit = true)
        } else if (record.isCompleted()) {
            // A record that matches none of these branches leaves the buttons and info view as
            // they were.
            configStatusButtonsView(isActive = false, canEdit = true)
            // Restart stays visible but disabled until the PaddocksIrrigation feature is unlocked.
            setButtonEnabledState(restartButton!!, GeneralHelper.checkIfFeatureUnlocked(Feature.PaddocksIrrigation, requireContext()))
        }
    }

    /**
     * Three layouts. Charged out shows only the info text. Active shows either the start and
     * finish bar or the not-assigned text. Inactive shows Restart with "Task Completed".
     */
    private fun configStatusButtonsView(isActive: Boolean, canEdit: Boolean, chargedOut: Boolean = false) {
        if (chargedOut) {
            buttonsView?.visibility = View.GONE
            restartButton?.visibility = View.GONE
            infoView?.visibility = View.VISIBLE
            infoTextView?.text = "Irrigation charged out"
        } else if (isActive) {
            if (!canEdit) {
                buttonsView?.visibility = View.GONE
                restartButton?.visibility = View.GONE
                infoView?.visibility = View.VISIBLE
                infoTextView?.text = "Task not assigned to you"
            } else {
                buttonsView?.visibility = View.VISIBLE
                restartButton?.visibility = View.GONE
                infoView?.visibility = View.GONE
            }
        } else {
            buttonsView?.visibility = View.GONE
            restartButton?.visibility = View.VISIBLE
            infoView?.visibility = View.VISIBLE
            infoTextView?.text = "Task Completed"
        }
    }

    private fun setButtonEnabledState(button: Button, enabled: Boolean) {
        // A disabled button does not deliver clicks, so the grey colour matches what the button
        // does.
        button.isEnabled = enabled
        // Disabled buttons are drawn grey at alpha 180 so they read as inactive.
        if (enabled) button.setTextColor(Color.WHITE)
        else button.setTextColor(Color.argb(180, 128, 128, 128))
    }

    private fun startButtonClicked() {
        val record = irrigation ?: return
        // startedDate is stored as seconds since the epoch in a Double; for example, 5,500 ms
        // becomes 5.5.
        val updates = hashMapOf<String, Any>(
            "status" to PlantingStatus.InProgress.ordinal,
            "startedDate" to (Date().time.toDouble() / 1000)
        )
        // An irrigation started with no operators gets the current user as its single operator.
        if (record.operators.size == 0) {
            // The operators value is a map from user id to display name.
            updates["operators"] = hashMapOf(GeneralHelper.user.id to GeneralHelper.user.name())
        }
        // The record's child listener redraws and reconfigures the buttons when the changed fields
        // arrive.
        record.update(updates)
    }

    private fun finishButtonClicked() {
        if (irrigation == null) {
            return
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Finish Irrigation")
        builder.setMessage("Please confirm you have finished this irrigation record")
        builder.setPositiveButton("OK") { widget: DialogInterface, _: Int ->
            if (totalSize == 0.0) {
                // A zero total is worked out first, because the finalisation dialog is given
                // totalSize.
                calcPaddocksTotalSize()
            }
            // The finalisation records the water and inputs used; its listener completes the
            // record and dismisses this confirmation.
            IrrigationFinalisationDialogFragment.newInstance(
                IrrigationFinishedListener(this, widget), irrigation!!, totalSize, chemicals, fertilisers
            ).show(requireActivity().supportFragmentManager, "dialog")
        }
        builder.setNegativeButton("Cancel") { widget, _ -> widget.dismiss() }
        builder.create().show()
    }

    private fun restartButtonClicked() {
        if (irrigation == null) {
            return
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Re-Start Irrigation")
        builder.setMessage("Are you sure you wish to re-start this completed irrigation record?")
        // Restart sets the status back to in progress, stamps a new start time in seconds and
        // writes 0.0 to completedDate, which setupDateViews treats as not set.
        builder.setPositiveButton("OK") { widget: DialogInterface, _: Int ->
            irrigation!!.update(hashMapOf(
                "status" to PlantingStatus.InProgress.ordinal,
                "startedDate" to (Date().time.toDouble() / 1000),
                "completedDate" to 0.0
            ))
            widget.dismiss()
        }
        builder.setNegativeButton("Cancel") { widget, _ -> widget.dismiss() }
        builder.create().show()
    }

    /* -------------------- Details -------------------- */

    /**
     * view is the fragment's root, as callers pass it; its views are reached through the binding.
     */
    fun setupIrrigationDetails(@Suppress("UNUSED_PARAMETER") view: View) {
        // Does nothing when there is no record or no live binding.
        val record = irrigation ?: return
        val b = _binding ?: return

        //clear focus from any field being edited
        focusedEditText?.let { if (it.hasFocus()) it.clearFocus() }

        // canEdit controls the lists. canEditHeader also needs the user's irrigation permission
        // and controls operators, dates, the contract flag, the description and the farms section.
        val canEdit = GeneralHelper.userCanEditIrrigation(showFromTicket, record)
        val canEditHeader = GeneralHelper.user.irrigationEnabled() && canEdit

        // Operators and scheduled date
        b.textViewOperators.text = if (record.operators.size > 0) record.getOperatorNames()
            else getString(if (canEditHeader) R.string.select else R.string.none)
        // When there are no operators, the text reads "select" for a user who may edit and "none"
        // for one who may not.
        setLinkState(b.textViewOperators, canEditHeader)
        b.textViewDue.text = record.scheduledDateString()
        setLinkState(b.textViewDue, canEditHeader)

        b.contractJobCheckBox.isChecked = record.contract
        b.contractJobCheckBox.isEnabled = canEditHeader
        // The listener is attached again on every draw. Because isChecked is set from the record
        // just before it, the box shows the stored value until tapped.
        b.contractJobCheckBox.setOnClickListener {
            // This runs after the box toggles, so isChecked is the new value.
            irrigation!!.update(hashMapOf<String, Any>("contract" to b.contractJobCheckBox.isChecked))
        }

        // Started and completed: only the owner may change them, and not on a charged out record.
        val ownerCanEdit = GeneralHelper.user.permissions() == FsUserPermissions.Owner && !showFromTicket && !record.chargedOut
        // For example, a startedDate of 0 hides both started views, so a scheduled record shows no
        // start time to edit.
        setupDateViews(b.textViewStarted, b.startedTimeTextView, record.startedDate, record.startedDateString(),
            record.startedTimeString(), ownerCanEdit) { dateClicked("startedDate", record.startedDate) }
        setupDateViews(b.textViewCompleted, b.completedTimeTextView, record.completedDate, record.completedDateString(),
            record.completedTimeString(), ownerCanEdit) { dateClicked("completedDate", record.completedDate) }

        // The status icon is tinted with the record's status colour resource, turned into a colour
        // int first.
        ImageViewCompat.setImageTintList(b.statusImageView, ColorStateList.valueOf(ContextCompat.getColor(requireContext(), record.statusColour())))
        b.statusImageView.setImageResource(record.statusIcon())
        b.textViewStatus.text = record.status().string()
        b.textViewStatus.setTextColor(ContextCompat.getColor(requireContext(), record.status().colour()))

        // Description: the placeholder is grey text, not a hint, and is not set while typing.
        val descriptionEditText = b.editTextDescription
        if (canEditHeader) {
            descriptionEditText.isEnabled = true
            if (record.description.isEmpty()) {
                if (!descriptionEditText.hasFocus()) {
                    // The placeholder is real text, which is why the editor and focus handlers
                    // compare with the stored value rather than checking whether the field is
                    // empty.
                    descriptionEditText.setText(getString(R.string.description_empty_message))
                    descriptionEditText.setTextColor(Color.argb(255, 128, 128, 128))
                }
            } else {
                descriptionEditText.setText(record.description)
                descriptionEditText.setTextColor(Color.BLACK)
            }
        } else {
            descriptionEditText.setText(record.description)
            descriptionEditText.isEnabled = false
            descriptionEditText.setTextColor(Color.DKGRAY)
        }

        // Farms are drawn before the water section because setupFarmDetails recalculates
        // totalSize, which the water rate and the input totals below use.
        setupFarmDetails(record, canEditHeader)
        setupWaterDetails(record, canEdit)

        // Equipment
        equipmentAdapter.setEquipment(record.equipment)
        equipmentAdapter.setCanEdit(canEdit)
        equipmentAdapter.notifyDataSetChanged()
        // Add opens the equipment dialog with no equipment and no matching shared entry, and its
        // selection listener receives the result.
        setAddState(b.addEquipment, canEdit) {
            IrrigationEquipmentDialogFragment.newInstance(IrrigationEquipmentSelectionListener(this), false, false, null, null)
                .show(requireActivity().supportFragmentManager, "dialog")
        }

        // Inputs, with the estimated totals for the covered area
        inputsAdapter.setInputs(record.inputs)
        // The adapter is given the current totalSize so it can show an estimated total for each
        // input.
        inputsAdapter.setTotalSize(totalSize)
        inputsAdapter.setCanEdit(canEdit)
        inputsAdapter.notifyDataSetChanged()
        setAddState(b.addInput, canEdit) {
            // -1 is passed where a row tap passes the tapped index.
            IrrigationInputDialogFragment.newInstance(IrrigationInputSelectionListener(this), irrigation!!, -1,
                totalSize, chemicals, fertilisers).show(requireActivity().supportFragmentManager, "dialog")
        }
        // The calculator is offered only when the record has at least one input.
        b.calculator.visibility = if (record.inputs.isNotEmpty()) View.VISIBLE else View.GONE
        b.calculator.setOnClickListener {
            IrrigationInputsCalculatorFragment.newInstance(irrigation!!, totalSize)
                .show(requireActivity().supportFragmentManager, "dialog")
        }

        // Fuel tickets can still be added to a completed record.
        val canEditTickets = GeneralHelper.userCanEditIrrigationCompleted(showFromTicket, record)
        // The adapter is handed the fragment's own list, so entries removed in fuelTicketSwiped
        // disappear on the next notify.
        fuelTicketsAdapter.fuelTickets = fuelTickets
        fuelTicketsAdapter.equipment = GeneralHelper.equipment
        fuelTicketsAdapter.canEdit = canEditTickets
        fuelTicketsAdapter.notifyDataSetChanged()
        setLinkState(b.addFuelTicket, canEditTickets)
        b.addFuelTicket.setOnClickListener {
            OutgoingFuelTicketFragment.newInstance(irrigation = irrigation!!).show(requireActivity().supportFragmentManager, "dialog")
        }
        // Adds every linked ticket's amount as stored and labels it with the app-wide short unit;
        // tickets of 50 and 30.5 sum to 80.5 before formatting.
        b.fuelTotal.text = "Total: ${GeneralHelper.doubleToString(fuelTickets.sumOf { it.amount })} ${GeneralHelper.general.fuelUnits().stringShort()}"

        // Shift logs
        shiftLogsAdapter.setActivityShiftLogs(record.shifts)
        shiftLogsAdapter.canEdit = canEdit
        shiftLogsAdapter.notifyDataSetChanged()
        setLinkState(b.addShifts, canEdit)
        b.addShifts.setOnClickListener {
            // -1 is passed as shiftLogIndex where a row tap passes the tapped position.
            ShiftLogFragment.newInstance(irrigation = irrigation!!, shiftLogIndex = -1, readOnly = false)
                .show(requireActivity().supportFragmentManager, "dialog")
        }

        // Notes: empty notes that cannot be edited show "none", greyed and disabled.
        val notesEditText = b.editTextNotes
        if (record.notes.isEmpty()) {
            if (readOnly || !canEdit) {
                notesEditText.setText(getString(R.string.none))
                notesEditText.setTextColor(Color.DKGRAY)
                notesEditText.isEnabled = false
            } else if (!notesEditText.hasFocus()) {
                notesEditText.setText(getString(R.string.notes_empty_message))
                notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
            }
        } else {
            notesEditText.setText(record.notes)
            // Notes that are not empty can be edited only when the screen is not read only and
            // canEdit holds, and the colour follows isEnabled.
            notesEditText.isEnabled = !readOnly && canEdit
            notesEditText.setTextColor(if (notesEditText.isEnabled) Color.BLACK else Color.DKGRAY)
        }

        // Files: adding needs all three of not read-only, canAddFiles and edit rights.
        filesAdapter.setFileItems(record.files)
        filesAdapter.notifyDataSetChanged()
        if (!readOnly && canAddFiles && canEdit) {
            setAddState(b.addFile, true) {
                // Taps are ignored while a file is transferring.
                if (!downloadingFile) {
                    addFileClicked()
                }
            }
        } else {
            setLinkState(b.addFile, false)
            // Without add rights the link says "no files" when there are none, and is blank when
            // files are listed.
            b.addFile.text = if (record.files.isEmpty()) getString(R.string.no_files) else ""
        }
    }

    private fun setupFarmDetails(record: Irrigation, canEdit: Boolean) {
        val b = binding
        // The canEdit received here is the header permission, canEditHeader.
        if (canEdit) {
            b.addFarm.isEnabled = true
            b.addFarm.visibility = View.VISIBLE
            b.addFarm.setOnClickListener {
                // The paddock picker opens only while some farm is not yet on this irrigation.
                if (farms.any { farm -> irrigation!!.farms.none { it.id == farm.id } }) {
                    SelectPaddocksFragment.newInstance(irrigation = irrigation!!).show(requireActivity().supportFragmentManager, "dialog")
                } else {
                    GeneralHelper.displayAlert(context, "Add Farm / " + GeneralHelper.general.paddockNomenclature().strings(), "All farms are currently specified")
                }
            }
        } else {
            b.addFarm.isEnabled = false
            b.addFarm.visibility = View.GONE
        }

        if (record.farms.size > 0) {
            // An in-progress irrigation opens in detail mode with Add farm hidden, until the user
            // toggles the mode.
            if (!paddocksModeChosen) {
                // Until the user toggles the mode, it follows the status on each draw: details for
                // an in-progress record, overview otherwise.
                showPaddocksDetail = record.status() == PlantingStatus.InProgress
            }
            b.paddockDetails.visibility = View.VISIBLE
            b.paddocksMapView.visibility = View.VISIBLE
        } else {
            b.paddockDetails.visibility = View.GONE
            b.paddocksMapView.visibility = View.GONE
        }
        // Runs after the addFarm state is set above, because overview mode brings the link back
        // only when it is enabled, and details mode hides it.
        showPaddocksMode()
        b.paddockDetails.setOnClickListener {
            showPaddocksDetail = !showPaddocksDetail
            // Once set, later draws keep the user's choice instead of going back to the status
            // default.
            paddocksModeChosen = true
            showPaddocksMode()
            farmsAdapter.notifyDataSetChanged()
        }
        b.paddocksMapTextView.setOnClickListener { showMapClicked() }
        b.paddocksMapImageView.setOnClickListener { showMapClicked() }

        // This must run first, because totalSize is used by the totals and the input estimates.
        calcPaddocksTotalSize()
        if (record.farms.size > 0) {
            // Any recorded area, including 0, replaces the calculated total.
            b.paddockTotal.text = if (record.areaCovered > -1.0)
                "Actual Total: ${GeneralHelper.doubleToString(record.areaCovered)} ${GeneralHelper.general.paddockUnits().string()}"
            else
                "Total: ${GeneralHelper.doubleToString(totalSize)} ${GeneralHelper.general.paddockUnits().string()}"
            // A bold total marks that at least one farm is on the record.
            b.paddockTotal.typeface = Typeface.DEFAULT_BOLD
        } else {
            b.paddockTotal.text = "No Farms / ${GeneralHelper.general.paddockNomenclature().strings()}"
            b.paddockTotal.typeface = Typeface.DEFAULT
        }
        // The adapter gets both the record's farms and all loaded farms, then sorts the record's
        // farms before it is notified.
        farmsAdapter.setSprayLogFarms(record.farms)
        farmsAdapter.setFarms(farms)
        farmsAdapter.setCanEdit(canEdit)
        farmsAdapter.sortSprayLogFarms()
        farmsAdapter.notifyDataSetChanged()
    }

    /**
     * Keeps the adapter mode, the details/overview label and the Add farm link in step.
     */
    private fun showPaddocksMode() {
        val b = binding
        if (showPaddocksDetail) {
            farmsAdapter.showDetails()
            b.paddockDetails.text = getString(R.string.overview)
            b.addFarm.visibility = View.GONE
        } else {
            farmsAdapter.showOverview()
            b.paddockDetails.text = getString(R.string.details)
            // Add farm comes back only if it was enabled, which means the user may edit.
            if (b.addFarm.isEnabled) b.addFarm.visibility = View.VISIBLE
        }
    }

    /**
     * Water source and metering type, the sections that depend on them, and the water totals.
     */
    private fun setupWaterDetails(record: Irrigation, canEdit: Boolean) {
        val b = binding
        val source = record.waterSourceType()
        val metering = record.waterMeteringType()

        b.waterSourceTypeTextView.text = source.string()
        setLinkState(b.waterSourceTypeTextView, canEdit)
        // The listener is set whether or not editing is allowed. setLinkState disables the view
        // when canEdit is false, and a disabled view does not deliver clicks.
        b.waterSourceTypeTextView.setOnClickListener { waterSourceClicked() }
        b.waterMeteringTypeTextView.text = metering.string()
        setLinkState(b.waterMeteringTypeTextView, canEdit)
        b.waterMeteringTypeTextView.setOnClickListener { waterMeteringClicked() }

        // Water storages apply only to a storage source, licences only to river and bore.
        b.waterStorageView.visibility = if (source == WaterSourceType.WaterStorage) View.VISIBLE else View.GONE
        storagesAdapter.setStorages(record.storages)
        // The storage rows are given the record's metering type as well as the storages.
        storagesAdapter.setWaterMeteringType(metering)
        storagesAdapter.setCanEdit(canEdit)
        storagesAdapter.notifyDataSetChanged()
        setAddState(b.addWaterStorageButton, canEdit) {
            IrrigationWaterStorageDialogFragment.newInstance(IrrigationStorageSelectionListener(this), false, null,
                irrigation!!.waterMeteringType()).show(requireActivity().supportFragmentManager, "dialog")
        }

        b.waterLicencesView.visibility = if (source.canUseLicences()) View.VISIBLE else View.GONE
        licencesAdapter.setLicences(record.licences)
        licencesAdapter.setCanEdit(canEdit)
        licencesAdapter.notifyDataSetChanged()
        setAddState(b.addWaterLicenceButton, canEdit) {
            // The ids of the licences already on the record, used both for the "all chosen" check
            // and to keep them out of the dialog.
            val selectedIds = ArrayList(irrigation!!.licences.map { it.id })
            if (waterLicences.isEmpty()) {
                GeneralHelper.displayAlert(context, "Add Water Licence", "No water licences have been set up")
            } else if (waterLicences.none { !selectedIds.contains(it.id) }) {
                GeneralHelper.displayAlert(context, "Add Water Licence", "All water licences are currently specified")
            } else {
                WaterLicenceDialogFragment(WaterLicenceSelectionListener(this), selectedIds)
                    .show(requireActivity().supportFragmentManager, "dialog")
            }
        }

        // Rain equivalent metering takes the rain amount over the covered area.
        b.equivalentRainView.visibility = if (metering == WaterMeteringType.RainEquivalent) View.VISIBLE else View.GONE
        // Only the first rain equivalent entry is shown.
        b.equivalentRainTextView.text = when {
            record.rainEquivalents.isNotEmpty() -> record.rainEquivalents[0].description()
            canEdit -> getString(R.string.select)
            else -> getString(R.string.none)
        }
        setLinkState(b.equivalentRainTextView, canEdit)
        b.equivalentRainTextView.setOnClickListener { rainEquivalentClicked() }

        // A recorded total wins; otherwise the total is estimated from the readings so far.
        val units = record.totalWaterUnits()
        // A totalWater of -1.0 or below means none was recorded. computeTotalWater is asked for
        // the total in the record's own units, and a result of -1 or below gives "Not Set".
        val totalWater = if (record.totalWater > -1.0) record.totalWater else record.computeTotalWater(units)
        if (totalWater > -1.0) {
            b.waterStorageTotalTextView.text = "Total Water: ${GeneralHelper.doubleToString(totalWater)} ${units.shortString()}"
            // The rate uses the recorded area when it is positive and otherwise the computed
            // paddock total; an area of zero leaves the rate blank.
            val area = if (record.areaCovered > 0.0) record.areaCovered else totalSize
            // For example, 12 ML over 4 ha gives "Rate: 3 ML/ha".
            b.waterStorageRateTextView.text = if (area > 0.0)
                "Rate: ${GeneralHelper.doubleToString(totalWater / area)} ${units.shortString()}/${GeneralHelper.general.paddockUnits().short()}"
            else ""
        } else {
            b.waterStorageTotalTextView.text = "Total Water: Not Set"
            b.waterStorageRateTextView.text = ""
        }
    }

    private fun waterSourceClicked() {
        val record = irrigation ?: return
        // The choices are all water source types in declaration order, so the current type's
        // ordinal is also its position in the list and marks the checked item.
        val sources = WaterSourceType.values()
        AlertDialog.Builder(context)
            .setTitle("Water Source")
            .setSingleChoiceItems(sources.map { it.string() }.toTypedArray(), record.waterSourceType().ordinal) { dialog, which ->
                val source = sources[which]
                if (source != record.waterSourceType()) {
                    val updates = hashMapOf<String, Any>("waterSourceType" to source.ordinal)
                    // A metering type the new source does not allow falls back to its first valid one.
                    if (!source.isMeteringTypeValid(record.waterMeteringType())) {
                        updates["waterMeteringType"] = source.validMeteringTypes()[0].ordinal
                    }
                    // Both fields go out in one update, and redraw shows the new sections at once
                    // without waiting for the child events.
                    record.update(updates)
                    redraw()
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .create().show()
    }

    private fun waterMeteringClicked() {
        val record = irrigation ?: return
        // Only the metering types valid for the current source are offered. indexOf gives -1 when
        // the current type is not among them, and then no item is checked.
        val meteringTypes = record.waterSourceType().validMeteringTypes()
        AlertDialog.Builder(context)
            .setTitle("Water Metering")
            .setSingleChoiceItems(meteringTypes.map { it.string() }.toTypedArray(), meteringTypes.indexOf(record.waterMeteringType())) { dialog, which ->
                if (meteringTypes[which] != record.waterMeteringType()) {
                    record.update(hashMapOf<String, Any>("waterMeteringType" to meteringTypes[which].ordinal))
                    redraw()
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .create().show()
    }

    private fun rainEquivalentClicked() {
        // The rain equivalent dialog is given totalSize, so a zero total is worked out first.
        if (totalSize == 0.0) {
            calcPaddocksTotalSize()
        }
        IrrigationRainEquivalentFragment.newInstance(object : IrrigationRainEquivalentFragment.OnFragmentInteractionListener {
            override fun onFragmentInteractionListener(rainEquivalent: IrrigationRainEquivalent) {
                // The dialog writes the entry itself; only the first entry is ever used.
                val record = irrigation ?: return
                // The first entry is added or replaced locally, so the redraw shows it before the
                // database echoes it back.
                if (record.rainEquivalents.isEmpty()) record.rainEquivalents.add(rainEquivalent)
                else record.rainEquivalents[0] = rainEquivalent
                redraw()
            }
        }, irrigation!!, totalSize).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun setLinkState(textView: TextView, enabled: Boolean) {
        textView.isEnabled = enabled
        // Enabled links use the text_link colour and disabled ones dark grey.
        if (enabled) textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
        else textView.setTextColor(Color.DKGRAY)
    }

    /**
     * An enabled "Add" link runs onClick; a disabled one is blanked so no greyed "Add" is left.
     */
    private fun setAddState(textView: TextView, enabled: Boolean, onClick: () -> Unit) {
        setLinkState(textView, enabled)
        if (enabled) {
            textView.text = getString(R.string.add)
            textView.setOnClickListener { onClick() }
        } else {
            textView.text = ""
            textView.setOnClickListener(null)
        }
    }

    /**
     * A date of zero or less counts as not set and hides both views.
     */
    private fun setupDateViews(dateView: TextView, timeView: TextView, date: Double, dateString: String,
                               timeString: String, canEdit: Boolean, onClick: () -> Unit) {
        // The link colour and click listener are set only when the views can be edited.
        if (date > 0.0) {
            dateView.text = dateString
            timeView.text = timeString
            dateView.visibility = View.VISIBLE
            timeView.visibility = View.VISIBLE
            for (v in arrayOf(dateView, timeView)) {
                v.isEnabled = canEdit
                if (canEdit) {
                    v.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    v.setOnClickListener { onClick() }
                }
            }
        } else {
            dateView.visibility = View.GONE
            timeView.visibility = View.GONE
        }
    }

    private fun setupRecyclerView(recyclerView: RecyclerView, adapter: RecyclerView.Adapter<*>) {
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
    }

    private fun setupEditTextListeners(et: EditText, dbField: String) {
        et.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && v.text.isNotEmpty()) {
                // Done on an empty field neither writes nor consumes the action, so the keyboard
                // handles it in its usual way.
                if (v.text.toString() != storedText(dbField)) {
                    irrigation!!.update(hashMapOf<String, Any>(dbField to v.text.toString()))
                }
                // Returning true consumes the Done action, so the default IME handling does not
                // run.
                return@setOnEditorActionListener true
            }
            false
        }
        et.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                focusedEditText = null
                // A changed value is written; an unchanged empty one gets its grey placeholder back.
                if (et.text.toString() != storedText(dbField)) {
                    // For example, if the stored notes are "a" and the field holds "ab" when focus
                    // is lost, notes is written as "ab". Leaving the field empty when nothing is
                    // stored writes nothing and restores the placeholder.
                    irrigation!!.update(hashMapOf<String, Any>(dbField to et.text.toString()))
                } else if (et.text.isEmpty()) {
                    et.setText(getString(if (dbField == "notes") R.string.notes_empty_message else R.string.description_empty_message))
                    et.setTextColor(Color.argb(255, 128, 128, 128))
                }
            } else {
                focusedEditText = et
                // The placeholder is cleared only when nothing is stored.
                if (storedText(dbField).isEmpty()) {
                    // Stored text is left in place on focus, so only the placeholder is cleared.
                    et.setText("")
                    et.setTextColor(Color.BLACK)
                }
            }
        }
    }

    /**
     * Only "notes" reads the notes; any other field name reads the description.
     */
    private fun storedText(dbField: String): String =
        if (dbField == "notes") irrigation!!.notes else irrigation!!.description

    private fun operatorsClicked() {
        OperatorsDialogFragment.newInstance(irrigation = irrigation!!).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun scheduledDateClicked() {
        ActivityDueDateFragment.newInstance(irrigation = irrigation!!).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun dateClicked(dbField: String, current: Double) {
        DateAndTimeFragment(current, object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            // The picker starts from the stored value passed as current.
            override fun onDateAndTimeChange(date: Double) {
                // A write happens only when the picked date differs from the stored one.
                if (date != current) {
                    irrigation!!.update(hashMapOf<String, Any>(dbField to date))
                }
            }
        }).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun showMapClicked() {
        val mapFragment = MapViewDialogFragment()
        // The map dialog receives all loaded farms and also the record's own farm list.
        mapFragment.farms = farms
        mapFragment.activityFarms = irrigation!!.farms
        mapFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Rebuilds totalSize from zero in the user's paddock units. Paddocks stored with their farm
     * name carry their own area; otherwise the paddocks are resolved through the loaded farms.
     */
    private fun calcPaddocksTotalSize() {
        // Reset first, so every call rebuilds the sum, and a missing record leaves it at 0.0.
        totalSize = 0.0
        val record = irrigation ?: return
        val units = GeneralHelper.general.paddockUnits()
        // The first paddock of the first farm decides for the whole record. A non-empty farmName
        // there means the stored paddocks are summed directly, so paddocks of 10 and 2.5 give
        // 12.5.
        if (record.farms.firstOrNull()?.paddocks?.firstOrNull()?.farmName?.isNotEmpty() == true) {
            for (farm in record.farms) {
                for (paddock in farm.paddocks) {
                    totalSize += paddock.convert(units)
                }
            }
        } else {
            // Otherwise the paddocks come from record.getFarms, which is given the loaded farms
            // list.
            for (farm in record.getFarms(farms)) {
                for (paddock in farm.paddocks) {
                    totalSize += paddock.convert(units)
                }
            }
        }
    }

    /* -------------------- Swipe to delete -------------------- */

    private fun initSwipes() {
        val b = binding
        // Each swipe casts the holder to its list's own view holder type and returns quietly when
        // the row has no item.
        initDeleteSwipe(b.activityEquipmentList) { holder ->
            val item = (holder as IrrigationEquipmentRecyclerViewAdapter.ViewHolder).mItem ?: return@initDeleteSwipe
            confirmDelete("Delete Equipment", "Are you sure you wish to delete this equipment?") {
                // Removing a nested entry reaches the record listener as a change to the whole
                // collection, or as a removal when it was the last entry, and that listener
                // redraws.
                db.child(recordPath("equipment/${item.id}")).removeValue()
            }
        }
        initDeleteSwipe(b.activityWaterStorageList) { holder ->
            val item = (holder as WaterStorageRecyclerViewAdapter.ViewHolder).mItem ?: return@initDeleteSwipe
            confirmDelete("Delete Water Storage", "Are you sure you wish to delete this water storage?") {
                db.child(recordPath("storages/${item.id}")).removeValue()
            }
        }
        initDeleteSwipe(b.activityWaterLicencesList) { holder ->
            val item = (holder as WaterLicenceRecyclerViewAdapter.ViewHolder).mItem ?: return@initDeleteSwipe
            confirmDelete("Remove Water Licence", "Are you sure you wish to remove this water licence from the irrigation?") {
                db.child(recordPath("licences/${item.id}")).removeValue()
            }
        }
        initDeleteSwipe(b.activityInputsList) { holder ->
            val item = (holder as IrrigationInputRecyclerViewAdapter.ViewHolder).mItem ?: return@initDeleteSwipe
            confirmDelete("Delete Input", "Are you sure you wish to delete this input (${item.name})?") {
                db.child(recordPath("inputs/${item.id}")).removeValue()
            }
        }
        initDeleteSwipe(b.activityShiftsList) { holder ->
            val item = (holder as ShiftLogRecyclerViewAdapter.ViewHolder).mItem ?: return@initDeleteSwipe
            confirmDelete("Delete Shift Log", "Are you sure you wish to delete this shift log?") {
                db.child(recordPath("shifts/${item.id}")).removeValue()
            }
        }
        initDeleteSwipe(b.activityFuelTicketsList) { holder ->
            val ticket = (holder as ActivityFuelTicketRecyclerViewAdapter.ViewHolder).fuelTicket ?: return@initDeleteSwipe
            // Fuel tickets get their own dialog with a choice between deleting and de-linking.
            fuelTicketSwiped(ticket)
        }
        initDeleteSwipe(b.filesList) { holder ->
            val pdf = (holder as FilesRecyclerViewAdapter.ViewHolder).mItem ?: return@initDeleteSwipe
            confirmDelete("Delete File", "Are you sure you wish to delete this file (${pdf.fileName})?") {
                // The storage reference is rebuilt from the irrigation id before deleting. When it
                // stays null, no storage delete is sent, but the file still leaves both lists.
                pdf.reloadFileReference(irrigation!!.id)
                pdf.fileRef?.delete()
                // The file is dropped locally once the delete is requested, not after it finishes.
                irrigation!!.files.remove(pdf)
                filesAdapter.removeFile(pdf)
                filesAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun recordPath(child: String): String =
        "subscribers/${GeneralHelper.subscription.id}/irrigation/${irrigation!!.id}/$child"

    /**
     * A ticket can be deleted outright, or de-linked, which keeps it and clears its link fields.
     */
    private fun fuelTicketSwiped(fuelTicket: FuelTicket) {
        val alert = AlertDialog.Builder(context)
        alert.setTitle("Delete or Remove Fuel Ticket Details")
        alert.setMessage("Are you sure you wish to delete the fuel ticket or de-link with this record?\n\nThis action cannot be undone")
        alert.setNeutralButton("Cancel") { dialog, _ -> dialog.dismiss() }
        // De-link writes to the ticket's own url. Once its linkId changes, the ticket leaves the
        // linkId query, and the local removal has already taken it out.
        alert.setNegativeButton("De-Link") { dialog, _ ->
            fuelTickets.removeAll { it.id == fuelTicket.id }
            // linkType is stored as the enum ordinal.
            FirebaseDatabase.getInstance().getReferenceFromUrl(fuelTicket.url).updateChildren(hashMapOf<String, Any>(
                "linkType" to TicketLinkType.NoLink.ordinal,
                "linkId" to "",
                "linkDescription" to ""
            ))
            dialog.dismiss()
        }
        alert.setPositiveButton("Delete") { dialog, _ ->
            fuelTickets.removeAll { it.id == fuelTicket.id }
            // Neither branch notifies the adapter here; the change shows on the next redraw.
            db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets/${fuelTicket.id}").removeValue()
            dialog.dismiss()
        }
        alert.create().show()
    }

    private fun confirmDelete(title: String, message: String, onDelete: () -> Unit) {
        // The swipe confirmations use SwipeDialogTheme, unlike the other dialogs in this screen.
        AlertDialog.Builder(context, R.style.SwipeDialogTheme).apply {
            setTitle(title)
            setMessage("$message\n\nThis action cannot be undone")
            setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            setPositiveButton("Delete") { dialog, _ ->
                onDelete()
                dialog.dismiss()
            }
        }.create().show()
    }

    /**
     * Left swipe draws a red delete background and hands the row to onSwiped; the row is redrawn
     * in place first, so nothing changes unless the delete is confirmed.
     */
    private fun initDeleteSwipe(recyclerView: RecyclerView, onSwiped: (RecyclerView.ViewHolder) -> Unit) {
        // Drag flags of 0 turn off moving rows; only left swipes are recognised.
        val callback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Notifying first puts the swiped row back. If the delete is confirmed, the data
                // change removes the row.
                recyclerView.adapter?.notifyDataSetChanged()
                if (direction == ItemTouchHelper.LEFT) {
                    onSwiped(viewHolder)
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // Other states draw nothing, not even the default row movement, because super is
                // called only inside this branch.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
                    val itemView = viewHolder.itemView
                    // The icon is a square one third of the row height, one icon-width from the
                    // right edge.
                    val width = (itemView.bottom - itemView.top).toFloat() / 3
                    val p = Paint()
                    p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                    c.drawRect(RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat()), p)
                    val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                    // For a 90 px row the width is 30, so the icon spans from right minus 60 to
                    // right minus 30, and from top plus 30 to bottom minus 30.
                    c.drawBitmap(icon, null, RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width), p)
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                }
            }
        }
        ItemTouchHelper(callback).attachToRecyclerView(recyclerView)
    }

    /* -------------------- Files -------------------- */

    private fun addFileClicked() {
        val addFileOptions = arrayOf<CharSequence>("Choose File", "Choose Photo")
        // selected starts at 0, so pressing OK without choosing picks "Choose File".
        var selected = 0
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Add File")
        builder.setSingleChoiceItems(addFileOptions, selected) { _, which -> selected = which }
        builder.setPositiveButton("OK") { dialog, _ ->
            if (selected == 0) {
                // For files, the selection dialog's listener receives the chosen file.
                SelectFileDialogFragment(FileSelectedListener(this)).show(requireActivity().supportFragmentManager, "dialog")
            } else {
                // The flag is cleared before the photo flow so later taps on the list are not
                // blocked.
                downloadingFile = false
                addChangePhoto()
            }
            dialog.dismiss()
        }
        builder.setNeutralButton("Cancel") { dialog, _ ->
            downloadingFile = false
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Files are cached in the app's external files directory under the irrigation id and their
     * own name; a cached copy opens without contacting storage.
     */
    private fun openFile(selectedFile: ActivityFileStorage) {
        val file = File(requireContext().getExternalFilesDir(null), "${irrigation!!.id}_${selectedFile.fileName}")
        if (file.exists()) {
            showFile(file)
        } else if (!downloadingFile) {
            // The flag is set before the download starts, so a second tap on an uncached file does
            // not start another one.
            downloadingFile = true
            // The row index is taken now, so the progress and reset calls from the callbacks go to
            // the same row.
            val index = filesAdapter.getFileIndex(selectedFile)
            selectedFile.reloadFileReference(irrigation!!.id)
            val downloadTask = selectedFile.fileRef?.getFile(file)
            // With no storage reference there is nothing to fetch, and the flag is reset so later
            // taps still work.
            if (downloadTask == null) {
                downloadingFile = false
                return
            }
            downloadTask.addOnSuccessListener {
                showFile(file)
                // The row's progress is set to -1 on success and on failure alike.
                filesAdapter.setProgress(-1, index)
                downloadingFile = false
            }.addOnFailureListener {
                filesAdapter.setProgress(-1, index)
                downloadingFile = false
                GeneralHelper.displayErrorAlert(context, it.localizedMessage ?: "Error downloading file")
            }.addOnProgressListener {
                // Multiplying before dividing keeps the Long division from truncating to zero.
                filesAdapter.setProgress((if (it.totalByteCount > 0) it.bytesTransferred * 100 / it.totalByteCount else 0L).toInt(), index)
            }
        }
    }

    private fun showFile(file: File) {
        // The file is shared through the app's FileProvider authority, which is the package name
        // followed by ".fileprovider".
        val uri = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Setting clipData as well as data lets the read and write grants reach the viewer app.
        intent.clipData = ClipData.newRawUri("", uri)
        // Photos are turned into PDFs before upload, so every attached file is opened as a PDF.
        intent.setDataAndType(uri, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // With no app able to handle the PDF, a toast is shown instead of crashing.
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "There is no app to load the PDF", Toast.LENGTH_LONG).show()
        }
    }

    private fun addChangePhoto() {
        val camera = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val storage = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

        // With both permissions already granted, the chooser opens without asking.
        if (camera && storage) {
            EasyImage.openChooserWithGallery(this, "Add Photo to Irrigation", 0)
        } else if (!camera) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                // The camera was refused before, so only the gallery is offered.
                showPermissionSnackbar("This app does not have permission to access the camera. Please change the permissions for this App in Settings if you wish to use the camera") {
                    EasyImage.openGallery(this, 0)
                }
            } else if (!storage) {
                // When the camera and storage were both refused with no rationale due, both are
                // asked for at once, and currentRequest 2 tells the result handler which branch to
                // take.
                currentRequest = 2
                requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            } else {
                // Only the camera is missing, so only it is requested.
                currentRequest = 0
                requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA))
            }
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The camera is granted, and storage was refused before with a rationale due, so only
            // the snackbar is shown.
            showNoStorageSnackbar()
        } else {
            // The camera is granted and storage has not been refused yet, so only storage is
            // requested.
            currentRequest = 1
            requestMultiplePermissions.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }

    private fun showNoStorageSnackbar() {
        showPermissionSnackbar("This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.") {
            EasyImage.openChooserWithGallery(this, "Add Photo to Irrigation", 0)
        }
    }

    private fun showPermissionSnackbar(message: String, action: () -> Unit) {
        // LENGTH_INDEFINITE keeps the snackbar up until its OK action is pressed or it is
        // dismissed.
        val snackbar = Snackbar.make(requireView(), message, Snackbar.LENGTH_INDEFINITE).setAction("OK") { action() }
        // The message is longer than the snackbar's default line limit.
        snackbar.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
        snackbar.view.findViewById<TextView>(R.id.snackbar_action).setTextColor(Color.WHITE)
        snackbar.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // EasyImage handles the results from its own pickers. Picker errors are ignored, and only
        // the first picked file is uploaded.
        EasyImage.handleActivityResult(requestCode, resultCode, data, requireActivity(), object : DefaultCallback() {
            override fun onImagePickerError(e: Exception, source: EasyImage.ImageSource, type: Int) {}

            override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                uploadPhoto(imageFiles[0])
            }
        })
    }

    /**
     * The photo is turned into a one-page PDF named after the current time, copied to where
     * openFile looks for it, and uploaded under the irrigation's storage folder.
     */
    private fun uploadPhoto(imageFile: File) {
        val pdfHelper = PdfHelper()
        pdfHelper.startNewPage()
        pdfHelper.addImage(BitmapFactory.decodeFile(imageFile.absolutePath))
        pdfHelper.finishPage()
        // The name takes the current millisecond time through doubleToString with 0 decimal
        // places.
        val file = File(requireActivity().cacheDir, "IrrigationPhoto-" + GeneralHelper.doubleToString(Date().time.toDouble(), 0) + ".pdf")
        pdfHelper.writeToFile(file)
        // Copied, with overwrite, to the irrigation id followed by the file name, the same name
        // openFile looks for, so the new photo opens without a download.
        file.copyTo(File(requireContext().getExternalFilesDir(null), "${irrigation!!.id}_${file.name}"), true)

        // The storage path is the subscription id, then the irrigation origin's database string,
        // then the irrigation id, then the file name.
        val fileRef = FirebaseStorage.getInstance().reference
            .child("/${GeneralHelper.subscription.id}/${FirebaseStorageOrigin.Irrigation.databaseString()}/${irrigation!!.id}")
            .child(file.name)
        val fileUri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", file)

        val progressBar = binding.addFileProgressBar
        progressBar.progress = 0
        progressBar.max = 100
        progressBar.visibility = View.VISIBLE
        // Success and progress are handled by listener objects that hold the fragment and the bar.
        // The failure handler clears downloadingFile, hides the bar and shows the error.
        val onSuccess: (UploadTask.TaskSnapshot) -> Unit = ImagesPickedSuccessListener(this, progressBar)
        val onProgress: (UploadTask.TaskSnapshot) -> Unit = ImagesPickedProgressListener(progressBar)
        fileRef.putFile(fileUri)
            .addOnFailureListener {
                downloadingFile = false
                progressBar.visibility = View.GONE
                GeneralHelper.displayAlert(context, "Error", it.localizedMessage ?: "")
            }
            .addOnSuccessListener { onSuccess(it) }
            .addOnProgressListener { onProgress(it) }
    }

    /* -------------------- PDF -------------------- */

    /**
     * Once the paddock maps have loaded the user may include a map: YES shows the map view and
     * waits for onMapReady to build the PDF; NO builds it without a map.
     */
    fun createIrrigationPdf() {
        if (irrigation == null || _binding == null) {
            return
        }
        if (!paddockMapsInitialLoad && irrigation!!.farms.isNotEmpty()) {
            val alert = AlertDialog.Builder(context)
            alert.setTitle("Include Map")
            alert.setMessage("Did you wish to include a ${GeneralHelper.general.paddockNomenclature().string()} Map in the PDF?")
            alert.setPositiveButton("YES") { dialog, _ ->
                binding.mapView.visibility = View.VISIBLE
                binding.mapView.onResume()
                binding.mapView.getMapAsync(this)
                dialog.dismiss()
            }
            alert.setNegativeButton("NO") { dialog, _ ->
                mapBitmap = null
                createPdf()
                dialog.dismiss()
            }
            alert.create().show()
        } else {
            // Cleared so a snapshot from an earlier run is not put into this PDF.
            mapBitmap = null
            createPdf()
        }
    }

    /**
     * Draws every paddock with a matching PaddockMap, frames them all and snapshots the map for the
     * PDF once it has loaded.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
        // Clearing removes the polygons drawn for an earlier export.
        googleMap.clear()
        val bounds = LatLngBounds.Builder()
        var pointCount = 0
        for (farm in irrigation!!.farms) {
            for (paddock in farm.paddocks) {
                // A paddock with no stored outline is skipped and adds no points to the bounds.
                val paddockMap = paddockMaps.firstOrNull { it.id == paddock.id } ?: continue
                val polygonOptions = PolygonOptions()
                for (p in paddockMap.points) {
                    polygonOptions.add(LatLng(p.lat, p.lng))
                    bounds.include(LatLng(p.lat, p.lng))
                    pointCount++
                }
                val colour = ContextCompat.getColor(requireContext(), paddock.statusColour())
                // The fill keeps the colour's RGB and sets alpha to 0x66; for example, 0xFF00AA00
                // becomes 0x6600AA00.
                polygonOptions.strokeWidth(4f)
                polygonOptions.strokeColor(colour)
                // The fill is the stroke colour at 40% opacity.
                polygonOptions.fillColor((colour and 0x00FFFFFF) or 0x66000000)
                // Each polygon is tagged with its paddock id.
                googleMap.addPolygon(polygonOptions).tag = paddock.id
            }
        }

        // LatLngBounds.Builder.build throws when no point was included, so with no outlines the
        // map is hidden and the PDF is built without it.
        if (pointCount > 0) {
            // The camera frames every outline point with 100 px of padding.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100))
            // The snapshot waits until the tiles have loaded, then the map view is hidden again.
            googleMap.setOnMapLoadedCallback {
                googleMap.snapshot { bitmap ->
                    _binding?.mapView?.visibility = View.GONE
                    _binding?.mapView?.onPause()
                    mapBitmap = bitmap
                    createPdf()
                }
            }
        } else {
            binding.mapView.visibility = View.GONE
            binding.mapView.onPause()
            mapBitmap = null
            createPdf()
        }
    }

    /**
     * Labelled tables hold label/value pairs with the labels in bold; other tables are plain.
     */
    private fun drawTable(pdfHelper: PdfHelper, heading: String, rows: ArrayList<ArrayList<String>>,
                          widths: ArrayList<Float> = arrayListOf(100.0f, 430.0f), labelled: Boolean = true) {
        if (rows.isEmpty()) {
            return
        }
        val columns = widths.size
        // For the four-column layout the weights are [1, 0, 1, 0], so columns 0 and 2 carry the
        // labels; an unlabelled table gets all zeros.
        val weights = ArrayList(List(columns) { if (labelled && it % 2 == 0) 1 else 0 })
        // The row height is 20 and the line width 1, with every column left-aligned in black.
        pdfHelper.drawTable(heading, rows.size, columns, 20.0f, widths, 1.0f, weights,
            ArrayList(List(columns) { Paint.Align.LEFT }), ArrayList(List(columns) { Color.BLACK }), false, rows)
    }

    private fun reading(start: Double, finish: Double, units: String): Pair<String, String>? {
        // -1 marks a reading as not recorded; a finish without a start is not printed.
        if (start <= -1.0) return null
        // A start with no finish still prints, with "None" as the finish text.
        val finishText = if (finish > -1.0) "${GeneralHelper.doubleToString(finish, 2)} $units" else "None"
        return Pair("${GeneralHelper.doubleToString(start, 2)} $units", finishText)
    }

    /**
     * A Completed irrigation is first marked as exported; the PDF is then built in the cache
     * directory and handed to an external viewer.
     */
    private fun createPdf() {
        val record = irrigation ?: return
        if (record.status() == PlantingStatus.Completed) {
            record.update(hashMapOf(
                "status" to PlantingStatus.CompletedAndExported.ordinal,
                "exportedDate" to Date().time.toDouble() / 1000
            ))
        }
        // Both layouts add up to a width of 530: 100 + 430, and 100 + 165 + 100 + 165.
        val twoColumns = arrayListOf(100.0f, 430.0f)
        val fourColumns = arrayListOf(100.0f, 165.0f, 100.0f, 165.0f)
        val pdfHelper = PdfHelper()
        val currentDate = Date()

        pdfHelper.subscriberName = GeneralHelper.general.name
        var pageHeader = if (record.contract) "Irrigation (Contract)" else "Irrigation"
        // A positive number puts the built identifier in the header; otherwise a non-empty
        // description is used, and otherwise the bare title.
        if (record.number > 0) {
            pageHeader += " - ${record.buildIdentifier()}"
        } else if (record.description.isNotEmpty()) {
            pageHeader += " - ${record.description}"
        }
        pdfHelper.pageHeader = pageHeader
        pdfHelper.startNewPage()
        pdfHelper.addLineSpacing(5)
        pdfHelper.setFontSize(14)

        drawTable(pdfHelper, "Exported by", arrayListOf(
            arrayListOf("Subscriber", GeneralHelper.general.name),
            arrayListOf("User", GeneralHelper.user.name()),
            arrayListOf("Date", "${DateFormat.getDateInstance(DateFormat.LONG).format(currentDate)} at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(currentDate)}")
        ))
        pdfHelper.addLineSpacing(20)

        // Details
        val rows = arrayListOf<ArrayList<String>>()
        if (record.number > 0) rows.add(arrayListOf("Identifier", record.buildIdentifier()))
        rows.add(arrayListOf("Description", record.description))
        if (record.operators.isEmpty()) rows.add(arrayListOf("Operators", "None"))
        // Each operator gets a numbered row of its own, such as "Operator 1" and "Operator 2".
        record.operators.forEachIndexed { i, operator -> rows.add(arrayListOf("Operator ${i + 1}", operator.name)) }
        rows.add(arrayListOf("Scheduled", record.scheduledDateString()))
        rows.add(arrayListOf("Started", if (record.startedDate > 0) "${record.startedDateString()}, ${record.startedTimeString()}" else "None"))
        rows.add(arrayListOf("Completed", if (record.completedDate > 0) "${record.completedDateString()}, ${record.completedTimeString()}" else "None"))
        rows.add(arrayListOf("Status", record.status().string()))
        rows.add(arrayListOf("Water Source", record.waterSourceType().string()))
        rows.add(arrayListOf("Metering", record.waterMeteringType().string()))
        rows.add(arrayListOf("Total Water", if (record.totalWater > -1.0) "${GeneralHelper.doubleToString(record.totalWater)} ${record.totalWaterUnits().string()}" else "None"))
        drawTable(pdfHelper, "Irrigation Details", rows)
        pdfHelper.addLineSpacing(20)

        // Equipment
        if (record.equipment.isEmpty()) {
            pdfHelper.addStandardTextWithHeader("Equipment", "None", 20)
        }
        record.equipment.forEachIndexed { i, equipment ->
            drawTable(pdfHelper, "Equipment ${i + 1}", arrayListOf(
                arrayListOf("Name", equipment.name),
                arrayListOf("Type", equipment.equipmentType().string())
            ))
            val readings = arrayListOf<ArrayList<String>>()
            reading(equipment.startHours, equipment.finishHours, "hrs")?.let { readings.add(arrayListOf("Start Hours", it.first, "Finish Hours", it.second)) }
            reading(equipment.startMilage, equipment.finishMilage, equipment.milageUnits().string())?.let { readings.add(arrayListOf("Start Mileage", it.first, "Finish Mileage", it.second)) }
            reading(equipment.startMeter, equipment.finishMeter, equipment.meterUnits().shortString())?.let { readings.add(arrayListOf("Start Meter", it.first, "Finish Meter", it.second)) }
            // drawTable returns without drawing when no reading was recorded, leaving only the
            // name and type table.
            drawTable(pdfHelper, "", readings, fourColumns)
            pdfHelper.addLineSpacing(20)
        }

        // Water storages, licences and rain equivalent, as they apply to the source and metering
        if (record.waterSourceType() == WaterSourceType.WaterStorage) {
            if (record.storages.isEmpty()) {
                pdfHelper.addStandardTextWithHeader("Water Storages", "None", 20)
            }
            record.storages.forEachIndexed { i, storage ->
                val storageRows = arrayListOf(arrayListOf("Name", storage.name))
                reading(storage.startHeight, storage.finishHeight, storage.heightUnits().string())?.let {
                    storageRows.add(arrayListOf("Start Height", it.first))
                    storageRows.add(arrayListOf("Finish Height", it.second))
                }
                storageRows.add(arrayListOf("Usage", if (storage.totalUsage > -1.0) "${GeneralHelper.doubleToString(storage.totalUsage)} ${storage.totalUsageUnits().string()}" else "None"))
                drawTable(pdfHelper, "Water Storage ${i + 1}", storageRows)
                pdfHelper.addLineSpacing(20)
            }
        }
        if (record.waterSourceType().canUseLicences()) {
            // Each licence fills one four-column row with its name and licence number.
            val licenceRows = ArrayList(record.licences.map { arrayListOf("Name", it.name, "Licence No.", it.licenceNumber) })
            if (licenceRows.isEmpty()) pdfHelper.addStandardTextWithHeader("Water Licences", "None", 20)
            else drawTable(pdfHelper, "Water Licences", licenceRows, fourColumns)
            pdfHelper.addLineSpacing(20)
        }
        if (record.waterMeteringType() == WaterMeteringType.RainEquivalent) {
            pdfHelper.addStandardTextWithHeader("Rain Equivalent",
                if (record.rainEquivalents.isNotEmpty()) record.rainEquivalents[0].description() else "None", 20)
        }

        // Inputs
        if (record.inputs.isEmpty()) {
            pdfHelper.addStandardTextWithHeader("Inputs", "None", 20)
        } else {
            val inputRows = arrayListOf<ArrayList<String>>()
            // Inputs are sorted with IrrigationInputNameComparator. The last column shows the
            // actual amount when one is recorded, and otherwise the estimate from
            // computeAmount(totalSize).
            for (input in record.inputs.sortedWith(IrrigationInputNameComparator<IrrigationInput>())) {
                inputRows.add(arrayListOf(input.category().string(), input.name,
                    "${GeneralHelper.doubleToString(input.rate)} ${input.rateUnits().string()}",
                    if (input.actualAmount > -1.0) "${GeneralHelper.doubleToString(input.actualAmount)} ${input.actualAmountUnits().short()}" else "Est. ${input.computeAmount(totalSize)}"))
            }
            drawTable(pdfHelper, "Inputs", inputRows, arrayListOf(100.0f, 170.0f, 130.0f, 130.0f), false)
            pdfHelper.addLineSpacing(20)
        }

        // Farms / Paddocks
        calcPaddocksTotalSize()
        if (record.farms.isEmpty()) {
            pdfHelper.addStandardTextWithHeader(GeneralHelper.general.paddockNomenclature().strings(), "None", 20)
        } else {
            val paddockRows = arrayListOf<ArrayList<String>>()
            for (farm in record.farms) {
                // The farm name comes from the loaded farms; a paddock's own farmName takes
                // precedence when it is set.
                val farmName = farm.name(farms)
                for (paddock in farm.paddocks) {
                    paddockRows.add(arrayListOf(paddock.farmName.ifEmpty { farmName }, paddock.name,
                        "${paddock.status().string()}; ${GeneralHelper.doubleToString(paddock.convert(GeneralHelper.general.paddockUnits()), 2)} ${GeneralHelper.general.paddockUnits().short()}"))
                }
            }
            // The recorded area covered is used when present, including 0; otherwise the computed
            // total, labelled "Total Size".
            val area = if (record.areaCovered > -1.0) record.areaCovered else totalSize
            paddockRows.add(arrayListOf("", if (record.areaCovered > -1.0) "Area Covered" else "Total Size",
                "${GeneralHelper.doubleToString(area, 2)} ${GeneralHelper.general.paddockUnits().string()}"))
            drawTable(pdfHelper, "Farms / ${GeneralHelper.general.paddockNomenclature().strings()}", paddockRows, arrayListOf(100.0f, 130.0f, 300.0f), false)
            pdfHelper.addLineSpacing(20)
        }

        // Fuel tickets, newest first
        if (fuelTickets.isNotEmpty()) {
            // Sorted with FuelTicketDateComparator. Each row holds the date, the operator and the
            // amount in the ticket's own units.
            val ticketRows = ArrayList(fuelTickets.sortedWith(FuelTicketDateComparator<FuelTicket>()).map {
                arrayListOf(it.dateString(), it.operatorName, "${GeneralHelper.doubleToString(it.amount)} ${it.units.string()}")
            })
            drawTable(pdfHelper, "Fuel Tickets", ticketRows, arrayListOf(130.0f, 200.0f, 200.0f), false)
            pdfHelper.addLineSpacing(20)
        }

        // Shift logs
        record.shifts.forEachIndexed { i, shift ->
            drawTable(pdfHelper, "Shift ${i + 1}", arrayListOf(
                arrayListOf("Operator", shift.userName, "Hours", if (shift.finishDate > 0) shift.hoursWorkedString() else "None"),
                arrayListOf("Start", shift.startDateTimeString(), "Finish", if (shift.finishDate > 0) shift.finishDateTimeString() else "None")
            ), fourColumns)
            // A shift without a finish date prints "None" for both its hours and its finish.
            pdfHelper.addLineSpacing(20)
        }

        pdfHelper.addStandardTextWithHeader("Notes", record.notes.ifEmpty { "None" }, 20)

        // Map
        mapBitmap?.let {
            // The map gets a page of its own: the current page is finished and a new one started
            // before the image is added.
            pdfHelper.finishPage()
            pdfHelper.startNewPage()
            pdfHelper.addImage(it, Layout.Alignment.ALIGN_CENTER)
        }

        // Fixed name in the cache directory, so each export overwrites the previous file.
        val file = File(requireActivity().cacheDir, "Irrigation.pdf")
        // The last page is finished before writing, and showFile then opens the file with a PDF
        // viewer.
        pdfHelper.finishPage()
        pdfHelper.writeToFile(file)
        showFile(file)
    }

    companion object {
        /**
         * Argument keys read in onCreate; IrrigationDetailActivity supplies them.
         */
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"
        const val ARG_SHOW_FROM_TICKET = "item_shown_from_ticket"
    }
}
