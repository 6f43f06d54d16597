/*
 * Displays and edits one paddock maintenance record held in the Firebase Realtime Database, and
 * exports it as a PDF. onStart attaches listeners to several nodes: the record's own node, the
 * subscriber's farms (each new farm also gets paddock and fuel tank listeners), users, the fuel
 * tickets linked to the record, and paddock maps. Each node's first value event clears that node's
 * initial-load flag, and checkInitialLoadComplete re-renders through
 * setupPaddockMaintenanceDetails once every flag it checks is clear. User edits go back as small
 * maps through maintenance.update, and the record's child events apply them to the same object
 * with updateFromSnapshot and redraw. Left swipes delete sub-entries after confirmation, files are
 * cached on open, and createMaintenancePdf can draw paddocks on a map and snapshot it through
 * onMapReady before createPdf builds and opens the report.
 */
package com.milenia.farmsimple.paddockActivities.maintenance

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentHarvestBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.inventory.fuel.OutgoingFuelTicketFragment
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.models.activities.SprayLogFarm
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.PaddockMap
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsFragment
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityEquipmentRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityFarmRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityFuelTicketRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.PaddockDetailsDialogFragment
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import com.milenia.farmsimple.paddockActivities.common.SelectPaddocksFragment
import com.milenia.farmsimple.paddockActivities.common.ShiftLogFragment
import com.milenia.farmsimple.paddockActivities.common.ShiftLogRecyclerViewAdapter
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import pl.aprilapps.easyphotopicker.EasyImage
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.milenia.farmsimple.utils.Feature
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.widget.CheckBox
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.milenia.farmsimple.general.MapViewDialogFragment
import com.milenia.farmsimple.models.activities.MaintenanceCategory
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.assets.FsUserPermissions
import java.util.ArrayList
import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.content.FileProvider
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.paddockActivities.common.ActivityDueDateFragment
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import java.io.File
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import com.milenia.farmsimple.paddockActivities.common.ActivityAreaCoveredFragment
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.storage.FirebaseStorage
import java.io.FileOutputStream
import java.util.Date
import java.util.HashMap
import pl.aprilapps.easyphotopicker.DefaultCallback
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import com.milenia.farmsimple.models.inventory.TicketLinkType
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.milenia.farmsimple.general.FsMapView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolygonOptions
import android.text.Layout
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.assets.Rotation
import java.text.DateFormat

/**
 * Shows one maintenance record. The map and details depend on the farms, users, fuel tickets and
 * paddock maps loaded from the subscriber's database node.
 *
 * Shows one Maintenance record and lets permitted users edit its fields. Each edit is written back
 * through maintenance.update with a single-key map.
 *
 * Shows a single maintenance record and lets the user swipe left to delete its equipment, its
 * conditions records or its fuel tickets. Each deletion asks for confirmation first.
 *
 * Detail screen for one maintenance record. It also receives map callbacks, and a map image
 * captured into mapBitmap is added to the exported PDF.
 */
class MaintenanceDetailFragment : BaseFragment(), OnMapReadyCallback {

    // set up firebase database instance
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    /**
     * The binding is nullable so that onDestroyView can drop it. Only onCreateView reads binding
     * in this class; later renders work on a passed View and look up children by id.
     */
    private var _binding: FragmentHarvestBinding? = null
    private val binding get() = _binding!!

    /**
     * The record being shown, taken from the ARG_ITEM_ID argument in onCreate. Most methods
     * dereference it with !!, so the fragment must be created with that argument. Child events on
     * the record's node update this same object in place through updateFromSnapshot, so every
     * holder of the reference sees the changes.
     */
    var maintenance: Maintenance? = null
    /**
     * Filled by setupFarmObservers with at most one entry per farm id. Each Farm also carries its
     * own paddocksInitialLoad and fuelTanksInitialLoad flags, which checkInitialLoadComplete waits
     * on. The list is handed to the farms adapter, the map dialog, getFarms and the fuel ticket
     * farm lookup.
     */
    var farms : ArrayList<Farm> = arrayListOf()
    /**
     * Users under the subscriber, deduplicated by id and emptied at the start of every
     * setupUserObservers call. Its loading only gates checkInitialLoadComplete through
     * usersInitialLoad.
     */
    var users : ArrayList<FsUser> = arrayListOf()
    /**
     * Row positions from fuelTicketsAdapter index into this list, not into maintenance.
     *
     * Fuel tickets listed in the PDF. An empty list leaves that section out.
     */
    var fuelTickets: ArrayList<FuelTicket> = arrayListOf()
    /**
     * All six adapters are built in init, before any view exists, so onCreateView can attach them
     * and clear their rows each time a view is created.
     */
    private lateinit var equipmentAdapter: ActivityEquipmentRecyclerViewAdapter
    private lateinit var farmsAdapter: ActivityFarmRecyclerViewAdapter
    private lateinit var conditionsAdapter: ActivityConditionsRecyclerViewAdapter
    private lateinit var fuelTicketsAdapter: ActivityFuelTicketRecyclerViewAdapter
    private lateinit var shiftLogsAdapter: ShiftLogRecyclerViewAdapter
    private lateinit var filesAdapter: FilesRecyclerViewAdapter

    // check that all elements have loaded before setting missing pieces of data
    var farmsInitialLoad = true
    /**
     * Each of these four flags goes false on the first value event of its node.
     * checkInitialLoadComplete renders only when all four are false and every farm's own load
     * flags are clear.
     */
    var usersInitialLoad = true
    var fuelTicketsInitialLoad = true
    var maintenanceInitialLoad = true
    /**
     * Cleared once checkInitialLoadComplete finds every flag down; only that method writes it in
     * this class.
     */
    var initialLoad = true
    /**
     * true makes the farms adapter list paddock details, false shows its overview. When the record
     * has farms, setupPaddockMaintenanceDetails sets it true while the status is InProgress and
     * false otherwise. The Details/Overview link then toggles it.
     */
    var showPaddocksDetail = false

    /**
     * Passed to every userCanEditMaintenance check. onCreate also sets it whenever readOnly is
     * set, so a read-only screen is checked the same way as one opened from a ticket.
     */
    private var showFromTicket = false
    /**
     * From ARG_READ_ONLY. When true, the status buttons and info view are hidden, no swipe
     * handlers or button listeners are attached, and notes and the Add file link stay disabled.
     */
    private var readOnly = false
    /**
     * Decided once in onCreate. The Add file link needs this, !readOnly and edit permission
     * together.
     */
    private var canAddFiles = false
    /**
     * Guard shared by openFile, the Add file link and the add-file callbacks. While it is true,
     * opening a file that is not cached starts no second download, and the Add file link does
     * nothing.
     */
    var downloadingFile = false
    /**
     * The description or notes field that currently has focus. Renders can clear its focus, and
     * onStop does so too, which runs the focus-loss write in setupEditTextListeners.
     */
    private var focusedEditText : EditText? = null
    /**
     * Set from the platform's short animation time in onCreateView.
     */
    private var shortAnimationDuration = 0
    /**
     * Filled by calcPaddocksTotalSize and read for the "Total" label.
     *
     * This is the sum of paddock sizes in the user's chosen paddock units.
     *
     * The total shown in the collection layout of the PDF.
     */
    private var totalSize = 0.0

    /**
     * Paddock outlines keyed by paddock id, kept in step with the paddockMaps node. onMapReady
     * matches them to the record's paddocks by id.
     */
    private var paddockMaps: ArrayList<PaddockMap> = arrayListOf()
    /**
     * Only createMaintenancePdf reads this flag. While it is true, the map question is skipped and
     * the PDF is built without a map. checkInitialLoadComplete does not wait on it.
     */
    private var paddockMapsInitialLoad = true

    /**
     * Set in onMapReady from the map obtained through getMapAsync, after the user asks for a map
     * in the PDF.
     */
    private var map : GoogleMap? = null
    /**
     * Map snapshot for the PDF; null means no map page. createMaintenancePdf resets it to null on
     * the paths that skip the map, so an earlier snapshot is not reused.
     */
    private var mapBitmap : Bitmap? = null

    /**
     * The equipment adapter reports a tap with the row position. The listener built in init uses
     * it as an index into maintenance.equipment.
     */
    interface OnEquipmentListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    /**
     * A tap on a farm row, used to open paddock selection for that farm.
     */
    interface OnFarmListInteractionListener {
        fun onListInteractionListener(farm: SprayLogFarm)
    }

    /**
     * A tap on a single paddock row, used to open its details dialog.
     */
    interface OnPaddockListInteractionListener {
        fun onListInteractionListener(paddock: ActivityPaddock)
    }

    /**
     * Row position into maintenance.conditions, passed on as conditionsIndex.
     */
    interface OnConditionsListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    /**
     * Row position into fuelTickets. The listener checks it against the list size before use.
     */
    interface OnFuelTicketListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    /**
     * Row position into maintenance.shifts, passed on as shiftLogIndex.
     */
    interface OnActivityShiftLogListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    /**
     * Hands over the tapped file itself rather than a position, and the listener opens it through
     * openFile.
     */
    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }

    /**
     * The listeners are built at construction but read maintenance, fuelTickets and farms only
     * when a row is tapped. They therefore see whatever the observers have loaded by then.
     */
    init {
        equipmentAdapter = ActivityEquipmentRecyclerViewAdapter(object : OnEquipmentListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // The cast throws a ClassCastException if the element at that position is not a
                // PlantingEquipment. EquipmentSelectedListener is given the same position as the
                // dialog's item.
                val equipment = maintenance!!.equipment[index] as PlantingEquipment
                // The edited item replaces the one at the same index.
                PlantingEquipmentDialogFragment.newInstance(
                    EquipmentSelectedListener(this@MaintenanceDetailFragment, index),
                    readOnly = false, incRotorHours = false, plantingEquipment = equipment, equipment = null
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        })

        farmsAdapter = ActivityFarmRecyclerViewAdapter(object : OnFarmListInteractionListener {
            override fun onListInteractionListener(farm: SprayLogFarm) {
                // Opens paddock selection on the current record with this farm preselected by id.
                SelectPaddocksFragment.newInstance(
                    maintenance = maintenance, selectedFarmId = farm.id
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        }, object : OnPaddockListInteractionListener {
            override fun onListInteractionListener(paddock: ActivityPaddock) {
                // PaddockDetailsListener receives any result from the details dialog for this
                // paddock.
                PaddockDetailsDialogFragment.newInstance(PaddockDetailsListener(this@MaintenanceDetailFragment), paddock)
                    .show(
                        requireActivity().supportFragmentManager,
                        "dialog"
                    )            }
        })

        conditionsAdapter = ActivityConditionsRecyclerViewAdapter(object : OnConditionsListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // No listener is passed here. The Add link passes
                // MaintenanceDetailConditionsListener with -1 in place of a position.
                ActivityConditionsFragment.newInstance(
                    null, maintenance = maintenance!!, conditionsIndex = index
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        })

        fuelTicketsAdapter = ActivityFuelTicketRecyclerViewAdapter(object : OnFuelTicketListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // The position can be stale if fuelTickets changed after the rows were bound. For
                // example, position 3 with only 3 tickets fails the check and shows the alert
                // instead of throwing.
                if (index > -1 && index < fuelTickets.size) {
                    val fuelTicket = fuelTickets[index]
                    // The ticket's farm and equipment are looked up in the loaded farms and the
                    // shared equipment list, so the ticket dialog can show them.
                    val fuelTicketFarm = GeneralHelper.Factory.getFuelTicketFarm(
                        ticket = fuelTicket, farms = farms)
                    val fuelTicketEquipment = GeneralHelper.Factory.getFuelTicketEquipment(
                        ticket = fuelTicket, equipment = GeneralHelper.Factory.equipment)
                    OutgoingFuelTicketFragment.newInstance(
                        fuelTicket = fuelTicket, maintenance = maintenance!!,
                        farm = fuelTicketFarm,
                        equipment = fuelTicketEquipment
                    ).show(requireActivity().supportFragmentManager, "dialog")
                } else {
                    GeneralHelper.Factory.displayAlert(
                        context = context,
                        title = "Invalid Ticket",
                        errorMsg = "Error Retrieving Fuel Ticket"
                    )
                }
            }
        })

        shiftLogsAdapter = ShiftLogRecyclerViewAdapter(object : OnActivityShiftLogListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // Opens the shift log at that position with readOnly false, whatever this
                // fragment's readOnly flag holds.
                ShiftLogFragment.newInstance(
                    maintenance = maintenance, shiftLogIndex = index, readOnly = false
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        })

        filesAdapter = FilesRecyclerViewAdapter(object : OnFilesListInteractionListener {
            override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
                // openFile shows a cached copy if one exists, otherwise it downloads the file.
                openFile(selectedFile)
            }
        })
    }

    // UI Elements
    private var infoView : LinearLayout? = null
    /**
     * These views and the buttons below belong to the host activity and are looked up in
     * onCreateView. configureStatusButtons and configStatusButtonsView use them with !!, so the
     * activity layout must contain them.
     */
    private var infoTextView : TextView? = null
    private var buttonsView : LinearLayout? = null
    private var startButton : Button? = null
    private var restartButton : Button? = null
    private var finishButton : Button? = null

    /**
     * References into the fragment layout, set in onCreateView. The swipe helpers attach to them.
     */
    private var equipmentRecyclerView : RecyclerView? = null
    private var farmsRecyclerView : RecyclerView? = null
    private var conditionsRecyclerView : RecyclerView? = null
    private var fuelTicketsRecyclerView : RecyclerView? = null
    private var shiftLogRecyclerView : RecyclerView? = null
    private var filesRecyclerView : RecyclerView? = null

    companion object {
        // the fragment initialization parameters, e.g. ARG_ITEM_ID
        const val ARG_ITEM_ID = "item_id"
        /**
         * Boolean argument; when true it also forces showFromTicket in onCreate.
         */
        const val ARG_READ_ONLY = "read_only"
        /**
         * Boolean argument, passed to the edit checks as showFromTicket.
         */
        const val ARG_SHOW_FROM_TICKET = "item_shown_from_ticket"
    }

    // Which permission set was last requested: 0 camera, 1 storage, 2 both
    private var currentRequest = 0

    // currentRequest: 0 = camera only, 1 = storage only, 2 = camera and storage
    private val requestMultiplePermissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        when (currentRequest) {
            // Camera-only request, made when the camera is missing and storage is already granted.
            // A granted camera opens the camera-and-gallery chooser; a refusal falls back to the
            // gallery alone.
            0 -> {
                // An empty result map, which the contract can return when the request is
                // interrupted, opens nothing.
                if (permissions.isNotEmpty()) {
                    if (permissions["android.permission.CAMERA"] == true) {
                        EasyImage.openChooserWithGallery(this, "Add Photo to Paddock Maintenance", 0)
                    } else {
                        EasyImage.openGallery(this, 0)
                    }
                }
            }
            // Storage-only request, made when the camera is already granted. A refusal still lets
            // a photo be taken, but the snackbar explains before the chooser opens.
            1 -> {
                if (permissions.isNotEmpty()) {
                    if (permissions["android.permission.WRITE_EXTERNAL_STORAGE"] == true) {
                        EasyImage.openChooserWithGallery(this, "Add Photo to Paddock Maintenance", 0)
                    } else {

                        // The indefinite snackbar stays until OK is pressed, and OK opens the
                        // chooser anyway.
                        val snackbar = Snackbar.make(
                            requireView(),
                            "This app can access the camera, but does not have permission to save the photo. " +
                                    "Please change the permissions for this App in Settings if you wish to also save the photo.",
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction("OK") {
                                EasyImage.openChooserWithGallery(this, "Add Photo to Paddock Maintenance", 0)
                            }
                        // Five lines give room for the long message, which the default snackbar
                        // text line limit would cut off.
                        snackbar.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
                        snackbar.view.findViewById<TextView>(R.id.snackbar_action).setTextColor(
                            Color.WHITE
                        )
                        snackbar.show()
                    }
                }
            }
            // Both permissions were requested, and the camera result decides the picker. Without
            // the camera only the gallery opens, whatever happened to storage. With it, storage
            // decides between opening the chooser straight away and showing the snackbar first.
            2 -> {
                if (permissions.isNotEmpty()) {
                    if (permissions["android.permission.CAMERA"] == true) {
                        if (permissions["android.permission.WRITE_EXTERNAL_STORAGE"] == true) {
                            EasyImage.openChooserWithGallery(this, "Add Photo to Paddock Maintenance", 0)
                        } else {
                            val snackbar = Snackbar.make(
                                requireView(),
                                "This app can access the camera, but does not have permission to save the photo. " +
                                        "Please change the permissions for this App in Settings if you wish to also save the photo.",
                                Snackbar.LENGTH_INDEFINITE)
                                .setAction("OK") {
                                    EasyImage.openChooserWithGallery(this, "Add Photo to Paddock Maintenance", 0)
                                }
                            snackbar.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
                            snackbar.view.findViewById<TextView>(R.id.snackbar_action).setTextColor(
                                Color.WHITE
                            )
                            snackbar.show()
                        }
                    } else {
                        EasyImage.openGallery(this, 0)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // take the passed in maintenance record and flags from the arguments

        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // Android 13 (TIRAMISU) added a getParcelable overload that takes the class; older
                // versions use the untyped call.
                val maintenance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_ITEM_ID, Maintenance::class.java)
                } else {
                    it.getParcelable(ARG_ITEM_ID)
                }
                // A missing or null parcel leaves maintenance as it was.
                maintenance?.let { this.maintenance = it }
            }

            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }

            if (it.containsKey(ARG_SHOW_FROM_TICKET)) {
                showFromTicket = it.getBoolean(ARG_SHOW_FROM_TICKET)
            }

            // readOnly wins over the ticket argument: once the screen is read-only, showFromTicket
            // is true whatever ARG_SHOW_FROM_TICKET held.
            if (readOnly) {
                showFromTicket = true
            }

            // If the subscription status has been checked, adding files also needs the
            // PurchaseOrders feature unlocked. If it has not, userCanAddFiles alone decides. In
            // both cases canAddFiles stays false unless userCanAddFiles agrees.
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


            // This runs inside the arguments block, so a fragment created without arguments skips
            // the picker setup.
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
        // onDestroyView nulls the binding, so each new view inflates a fresh layout. An existing
        // binding is reused only if onCreateView runs again without onDestroyView in between.
        if (_binding == null) {
            _binding = FragmentHarvestBinding.inflate(inflater, container, false)
        }

        equipmentRecyclerView = binding.activityEquipmentList
        equipmentRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        equipmentRecyclerView!!.adapter = equipmentAdapter
        // Adapters outlive views, so rows from an earlier view are cleared here.
        // setupPaddockMaintenanceDetails below refills them.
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

        // This first render uses the argument copy of the record. Farms and fuel tickets may still
        // be empty until their observers fire and checkInitialLoadComplete renders again.
        setupPaddockMaintenanceDetails(rootView)

        binding.textViewOperators.setOnClickListener {
            operatorsClicked()
        }

        // The category row of this layout is made visible for maintenance records.
        binding.maintenanceCategoryLayout.visibility = View.VISIBLE
        binding.textViewMaintenanceCategory.apply {
            setOnClickListener { categoryClicked() }
        }

        binding.textViewDue.apply {
            setOnClickListener { scheduledDateClicked() }
        }

        binding.editTextDescription.let {
            // currentValue is captured now. The Done key compares against this snapshot, while
            // focus loss compares against the live record.
            setupEditTextListeners(it, "description", maintenance!!.description)
        }

        binding.editTextNotes.let {
            setupEditTextListeners(it, "notes", maintenance!!.notes)
        }

        // Clears focus after setup so the description field is not left focused with its
        // focus-gain handling applied.
        binding.editTextDescription.clearFocus()

        shortAnimationDuration =
            resources.getInteger(android.R.integer.config_shortAnimTime)

        // MapView needs its lifecycle forwarded, starting with onCreate and the saved state.
        binding.mapView.onCreate(savedInstanceState)


        // The status buttons live in the host activity's layout, so they are found through
        // requireActivity rather than the binding.
        startButton = requireActivity().findViewById(R.id.harvestStartButton)
        finishButton = requireActivity().findViewById(R.id.harvestFinishButton)
        buttonsView = requireActivity().findViewById(R.id.harvest_buttons_view)
        infoView = requireActivity().findViewById(R.id.harvest_info_view)
        infoTextView = requireActivity().findViewById(R.id.harvest_info_text_view)
        restartButton = requireActivity().findViewById(R.id.harvest_restart_button)
        // Sets up start, finish or restart for the argument copy's status before any database data
        // arrives.
        configureStatusButtons()

        // The shift log section is shown only when GeneralHelper reports enterprise available.
        if (GeneralHelper.enterpriseAvailable()) {
            binding.shiftsLinearLayout.visibility = View.VISIBLE
        } else {
            binding.shiftsLinearLayout.visibility = View.GONE
        }

        // Swipe-to-delete is attached only when the user can edit the record. Equipment swipes
        // also need paddock maintenance enabled for the user.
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

            // Listeners are set whenever the screen is not read-only. Whether a button can be
            // pressed is left to configureStatusButtons.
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

    /**
     * Drops the binding with the view hierarchy; binding cannot be read again until the next
     * onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Listeners are registered on every start and handed to BaseFragment through
     * appendChildFirebaseObserver and appendValueFirebaseObserver. farms keeps its entries across
     * restarts, and the id check in the farm observer stops duplicates.
     */
    override fun onStart() {
        super.onStart()

        // Only the adapter's farm rows are cleared; the farms list itself is kept.
        farmsAdapter.clearFarms()

        setupFarmObservers()
        setupUserObservers()
        setupFuelTicketsObservers()
        setupPaddockMapObservers()

        // The record's own node. Child events here are single fields of the record, such as status
        // or equipment.
        var dbRef = db.child(
            "subscribers/${GeneralHelper.subscription.id}/paddockMaintenance/${
                maintenance!!.id
            }"
        )

        val childEventListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Firebase replays every existing child as onChildAdded when the listener
                // attaches. These are skipped until maintenanceInitialLoad goes false, because the
                // record already came from the arguments. Later additions, such as a field set for
                // the first time, are applied.
                if (!maintenanceInitialLoad) {
                    maintenance!!.updateFromSnapshot(dataSnapshot)
                    view?.let { setupPaddockMaintenanceDetails(it) }
                }
            }

            // Changes are applied even during the initial load. Deleting one equipment, condition
            // or shift entry arrives here as a change of its parent field.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

                maintenance!!.updateFromSnapshot(dataSnapshot)

                view?.let {
                    setupPaddockMaintenanceDetails(it)
                    // The status buttons are wired only when the screen is not read-only, so they
                    // are reconfigured only then.
                    if (!readOnly) {
                        configureStatusButtons()
                    }
                }

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            // Removal of a whole field, for example when the last equipment entry goes and the
            // empty node with it. Like additions, removals are ignored during the initial replay.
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
                // Firebase delivers a value event after the child events for the same data, so by
                // this point the initial replay of the record is over.
                maintenanceInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }


        dbRef.addValueEventListener(maintenanceListener)
        appendValueFirebaseObserver(dbRef, maintenanceListener)
    }



    /**
     * Clearing focus fires the focus-change listener from setupEditTextListeners, which writes the
     * text being edited before the fragment stops.
     */
    override fun onStop() {
        super.onStop()

        focusedEditText?.let {
            if (it.hasFocus()) {
                it.clearFocus()
            }
        }
    }

    /**
     * Listens to the farms node ordered by name. Farms seen for the first time get paddock and
     * fuel tank listeners of their own. The node's value event clears farmsInitialLoad.
     */
    private fun setupFarmObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/farms")

        ref.orderByChild("name")
            .addChildEventListener(object : ChildEventListener {
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    // Child snapshots of a node have a key, so the !! holds here.
                    val id = snapshot.key!!
                    val model = Farm(id,snapshot)

                    // Linear search by id, so with n farms already held each addition costs up to
                    // n comparisons.
                    var found = -1
                    for ((i, m) in farms.withIndex()) {
                        if (m.id == model.id) {
                            found = i
                            break
                        }
                    }
                    // Sub-listeners are attached only at the moment a farm is first put into the
                    // list.
                    if (found == -1) {
                        farms.add(model)

                        // Each newly seen farm gets its own paddock and fuel tank observers
                        val paddocksRef = FirebaseDatabase.getInstance().getReferenceFromUrl(model.url)
                            .child("paddocks")
                        paddocksRef.orderByChild("name").addChildEventListener(FarmPaddocksListener(model))
                            .also { childListenerItem ->
                                appendChildFirebaseObserver(
                                    paddocksRef,
                                    childListenerItem
                                )
                            }
                        // PaddocksLoadListener is given the fragment as well as the farm, while
                        // FarmPaddocksListener gets only the farm.
                        paddocksRef.addValueEventListener(PaddocksLoadListener(model,this@MaintenanceDetailFragment))
                            .also { valueListenerItem ->
                                appendValueFirebaseObserver(paddocksRef, valueListenerItem)
                            }

                        val fuelTanksRef = FirebaseDatabase.getInstance().getReferenceFromUrl(model.url)
                            .child("fuelTanks")
                        fuelTanksRef.orderByChild("name")
                            .addChildEventListener(FarmFuelTanksListener(model))
                            .also { childListenerItem ->
                                appendChildFirebaseObserver(
                                    fuelTanksRef,
                                    childListenerItem
                                )
                            }
                        fuelTanksRef.addValueEventListener(FuelTanksLoadListener(model,this@MaintenanceDetailFragment))
                            .also { valueListenerItem ->
                                appendValueFirebaseObserver(fuelTanksRef, valueListenerItem)
                            }
                    }
                }

                // Changes, removals and moves of farms are ignored. A farm keeps the data it had
                // when it was added.
                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

                override fun onChildRemoved(snapshot: DataSnapshot) {}

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

                override fun onCancelled(databaseError: DatabaseError) {}

            })
            .also { childListenerItem ->
                appendChildFirebaseObserver(ref, childListenerItem)
            }

        ref.addValueEventListener(object: ValueEventListener{
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Individual farms' paddock and fuel tank loads may still be pending;
                    // checkInitialLoadComplete checks those farm by farm.
                    farmsInitialLoad = false

                    checkInitialLoadComplete()
                }

                override fun onCancelled(databaseError: DatabaseError) {}

            })
            .also { valueListenerItem ->
                appendValueFirebaseObserver(ref, valueListenerItem)
            }
    }

    /**
     * Users are only collected here; nothing is rendered from them in this method.
     */
    private fun setupUserObservers() {
        // Emptied on every start, so the id check below only guards against repeats within one
        // listener's lifetime.
        users.clear()

        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/users")

        ref.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val id = snapshot.key!!
                val model = FsUser(id, snapshot)

                var found = -1
                for ((i, m) in users.withIndex()) {
                    if (m.id == model.id) {
                        found = i
                        break
                    }
                }
                // Duplicate ids are dropped. Changes, removals and moves are ignored.
                if (found == -1) {
                    users.add(model)
                }

            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {}

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}

        })
            .also { childListenerItem ->
                appendChildFirebaseObserver(ref, childListenerItem)
            }

        ref.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                usersInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}

        }).also { valueListenerItem ->
            appendValueFirebaseObserver(ref, valueListenerItem)
        }

    }

    /**
     * The query limits events to tickets whose linkId equals this record's id. None of these
     * callbacks re-render; the updated list shows on the next setupPaddockMaintenanceDetails.
     */
    private fun setupFuelTicketsObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets")
        ref.orderByChild("linkId")
            .equalTo(maintenance!!.id)
            .addChildEventListener(object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                    val key = dataSnapshot.key!!
                    val item = FuelTicket(key, dataSnapshot)
                    // A ticket already held under the same id is not added twice.
                    var foundIndex = -1
                    for ((i, mapItem) in fuelTickets.withIndex()) {
                        if (mapItem.id == item.id) {
                            foundIndex = i
                            break
                        }
                    }
                    if (foundIndex == -1) {
                        fuelTickets.add(item)
                    }
                    // Sorting is skipped for zero or one ticket. Otherwise the list is re-sorted
                    // with FuelTicketDateComparator after every add.
                    if (fuelTickets.size > 1) {
                        fuelTickets.sortWith(FuelTicketDateComparator())
                    }

                }

                // A change for a ticket not in the list is ignored. A matched ticket that stays
                // linked is replaced in place and keeps its position without re-sorting.
                override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
                    val key = dataSnapshot.key!!
                    val item = FuelTicket(key, dataSnapshot)
                    var foundIndex = -1
                    for ((i, mapItem) in fuelTickets.withIndex()) {
                        if (mapItem.id == item.id) {
                            foundIndex = i
                            break
                        }
                    }
                    if (foundIndex > -1) {
                        // A ticket moved to another activity no longer belongs to this list
                        if (item.linkId != maintenance!!.id) {
                            fuelTickets.removeAt(foundIndex)
                        } else {
                            fuelTickets[foundIndex] = item
                        }

                    }

                }

                // Removal matches by id only; the snapshot is parsed into a FuelTicket just to get
                // it.
                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    val key = dataSnapshot.key!!
                    val item = FuelTicket(key, dataSnapshot)
                    var foundIndex = -1
                    for ((i, mapItem) in fuelTickets.withIndex()) {
                        if (mapItem.id == item.id) {
                            foundIndex = i
                            break
                        }
                    }
                    if (foundIndex > -1) {
                        fuelTickets.removeAt(foundIndex)
                    }

                }

                override fun onCancelled(databaseError: DatabaseError) {}
                override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {}
            }).also { childListenerItem ->
                appendChildFirebaseObserver(ref, childListenerItem)
            }

        // The value listener uses the same query, so it fires once the linked tickets have loaded,
        // including when there are none.
        ref.orderByChild("linkId")
            .equalTo(maintenance!!.id)
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    fuelTicketsInitialLoad = false

                    checkInitialLoadComplete()

                }

                override fun onCancelled(databaseError: DatabaseError) {}
            }).also { valueListenerItem ->
            appendValueFirebaseObserver(ref, valueListenerItem)
        }

    }

    /**
     * Keeps paddockMaps in step with the paddockMaps node so onMapReady can draw outlines.
     */
    private fun setupPaddockMapObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaps")

        ref.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                // key.toString() yields "null" for a missing key instead of throwing, unlike the
                // !! used in the other callbacks.
                val item = PaddockMap(dataSnapshot.key.toString(),dataSnapshot)
                var foundIndex = -1
                for ((i, mapItem) in paddockMaps.withIndex()) {
                    if (mapItem.id == item.id) {
                        foundIndex = i
                        break
                    }
                }
                if (foundIndex == -1) {
                    paddockMaps.add(item)
                }

            }

            // Only ids already held are replaced; a change for an unseen id is dropped.
            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
                val key = dataSnapshot.key!!
                val item = PaddockMap(key, dataSnapshot)
                var foundIndex = -1
                for ((i, mapItem) in paddockMaps.withIndex()) {
                    if (mapItem.id == item.id) {
                        foundIndex = i
                        break
                    }
                }
                if (foundIndex > -1) {
                    paddockMaps[foundIndex] = item

                }

            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val key = dataSnapshot.key!!
                val item = PaddockMap(key, dataSnapshot)
                var foundIndex = -1
                for ((i, mapItem) in paddockMaps.withIndex()) {
                    if (mapItem.id == item.id) {
                        foundIndex = i
                        break
                    }
                }
                if (foundIndex > -1) {
                    paddockMaps.removeAt(foundIndex)
                }

            }

            override fun onCancelled(databaseError: DatabaseError) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {

            }
        }).also { childListenerItem ->
            appendChildFirebaseObserver(ref, childListenerItem)
        }

        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // This only marks the maps as available for the PDF; it does not call
                // checkInitialLoadComplete.
                paddockMapsInitialLoad = false
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }).also { valueListenerItem ->
            appendValueFirebaseObserver(ref, valueListenerItem)
        }

    }
    /**
     * Each of the four main observers calls this on its first value event. Rendering waits for
     * farms, users, fuel tickets and the record, then for every farm's paddocks and fuel tanks;
     * paddock maps are not part of the check. For example, with all four flags false but one farm
     * still loading its paddocks, it returns and renders nothing.
     */
    fun checkInitialLoadComplete() {
        if (!farmsInitialLoad &&
            !usersInitialLoad &&
            !fuelTicketsInitialLoad &&
            !maintenanceInitialLoad) {
            // Wait until every farm has loaded its paddocks and fuel tanks too
            for (farm in farms) {
                // One farm with either load pending is enough to stop the render.
                if (farm.paddocksInitialLoad || farm.fuelTanksInitialLoad) {
                    return
                }
            }

            initialLoad = false

            // Without a view only initialLoad changes, and the next view creation renders from
            // onCreateView.
            if (view != null) {
                setupPaddockMaintenanceDetails(requireView())
            }
        }
    }

    // Fills in the paddock maintenance detail views: operators, status, dates, description,
    // equipment, farms, conditions, fuel tickets, shift logs, notes and files.
    internal fun setupPaddockMaintenanceDetails(view: View) {
        // Rebuilds every section from maintenance, farms and fuelTickets, choosing an editable or
        // greyed-out form for each field. It runs from onCreateView, from the record's child
        // events and after the initial load completes. With maintenance null it does nothing.
        maintenance?.let { maintenance ->

            focusedEditText?.let {
                if (it.hasFocus())
                    focusedEditText!!.clearFocus()
            }

            view.apply {
                val textViewOperators = findViewById<TextView>(R.id.textViewOperators)
                // Editing needs the user-level paddock maintenance flag and userCanEditMaintenance
                // together. Editable fields get the link colour and stay enabled; the others turn
                // dark grey and are disabled.
                if (GeneralHelper.user.paddockMaintenanceEnabled() && GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)) {
                    // With no operators, an editable field reads as "select" and a read-only one
                    // as "none".
                    if (maintenance.operators.size == 0)
                        textViewOperators.text = getString(R.string.select)
                    else
                        textViewOperators.text = maintenance.getOperatorNames()

                    textViewOperators.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    textViewOperators.isEnabled = true
                } else {
                    if (maintenance.operators.size == 0)
                        textViewOperators.text = getString(R.string.none)
                    else
                        textViewOperators.text = maintenance.getOperatorNames()

                    textViewOperators.setTextColor(Color.DKGRAY)
                    textViewOperators.isEnabled = false
                }

                val textViewMaintenanceCategory = findViewById<TextView>(R.id.textViewMaintenanceCategory)
                // The stored category is an Int, mapped to its display text through
                // MaintenanceCategory.fromInt.
                textViewMaintenanceCategory.text = MaintenanceCategory.fromInt(maintenance.category).string()
                if (GeneralHelper.user.paddockMaintenanceEnabled() && GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)) {
                    textViewMaintenanceCategory.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_link
                        )
                    )
                    textViewMaintenanceCategory.isEnabled = true
                } else {
                    textViewMaintenanceCategory.setTextColor(Color.DKGRAY)
                    textViewMaintenanceCategory.isEnabled = false
                }

                val dueDate = findViewById<TextView>(R.id.textViewDue)
                dueDate.text = maintenance.scheduledDateString()

                if (GeneralHelper.user.paddockMaintenanceEnabled() && GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)) {
                    dueDate.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_link
                        )
                    )
                    dueDate.isEnabled = true
                } else {
                    dueDate.setTextColor(Color.DKGRAY)
                    dueDate.isEnabled = false
                }

                val checkboxContractJob =
                    findViewById<CheckBox>(R.id.contract_job_check_box)
                // The box shows the stored flag. When editable, a click writes the new checked
                // state as a single "contract" update.
                checkboxContractJob.isChecked = maintenance.contract
                if (GeneralHelper.user.paddockMaintenanceEnabled() && GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)) {
                    checkboxContractJob.isEnabled = true
                    checkboxContractJob.setOnClickListener {
                        this@MaintenanceDetailFragment.maintenance!!.update(hashMapOf("contract" to checkboxContractJob.isChecked))
                    }
                } else {
                    checkboxContractJob.setTextColor(Color.DKGRAY)
                    checkboxContractJob.isEnabled = false
                }

                val startedDate = findViewById<TextView>(R.id.textViewStarted)
                val startedTime =
                    findViewById<TextView>(R.id.started_time_text_view)
                // A startedDate of 0.0 means not started and hides both started views.
                if (maintenance.startedDate > 0.0) {
                    startedDate.text = maintenance.startedDateString()
                    startedTime.text = maintenance.startedTimeString()

                    startedDate.visibility = View.VISIBLE
                    startedTime.visibility = View.VISIBLE

                    // Changing the started time is open only to owners, outside ticket mode and
                    // before charge-out. Otherwise the views are just disabled.
                    if (GeneralHelper.user.permissions() == FsUserPermissions.Owner && !showFromTicket && !maintenance.chargedOut) {
                        startedDate.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.text_link
                            )
                        )
                        startedTime.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.text_link
                            )
                        )
                        startedDate.isEnabled = true
                        startedTime.isEnabled = true

                        startedDate.setOnClickListener { startedDateClicked() }
                        startedTime.setOnClickListener { startedDateClicked() }
                    } else {
                        startedDate.isEnabled = false
                        startedTime.isEnabled = false
                    }
                } else {
                    startedDate.visibility = View.GONE
                    startedTime.visibility = View.GONE
                }

                val completedDate =
                    findViewById<TextView>(R.id.textViewCompleted)
                val completedTime =
                    findViewById<TextView>(R.id.completed_time_text_view)
                // As with started, 0.0 hides the views. restartButtonClicked writes 0.0 to
                // completedDate, which hides them again.
                if (maintenance.completedDate > 0.0) {
                    completedDate.text = maintenance.completedDateString()
                    completedTime.text = maintenance.completedTimeString()

                    completedDate.visibility = View.VISIBLE
                    completedTime.visibility = View.VISIBLE

                    if (GeneralHelper.user.permissions() == FsUserPermissions.Owner && !showFromTicket && !maintenance.chargedOut) {
                        completedDate.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.text_link
                            )
                        )
                        completedTime.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.text_link
                            )
                        )
                        completedDate.isEnabled = true
                        completedTime.isEnabled = true

                        completedDate.setOnClickListener { completedDateClicked() }
                        completedTime.setOnClickListener { completedDateClicked() }
                    } else {
                        completedDate.isEnabled = false
                        completedTime.isEnabled = false
                    }
                } else {
                    completedDate.visibility = View.GONE
                    completedTime.visibility = View.GONE
                }

                val statusButton =
                    findViewById<ImageView>(R.id.status_image_view)
                // The icon's tint and image come from the record's status colour and icon. The
                // label uses the status enum's own text and colour.
                ImageViewCompat.setImageTintList(
                    statusButton,
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            statusButton.context,
                            maintenance.statusColour()
                        )
                    )
                )
                statusButton.setImageResource(maintenance.statusIcon())
                findViewById<TextView>(R.id.textViewStatus).text =
                    maintenance.status().string()
                findViewById<TextView>(R.id.textViewStatus).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        maintenance.status().colour()
                    )
                )

                val description = findViewById<EditText>(R.id.editTextDescription)
                // An editable, empty description shows a grey placeholder, but only while the
                // field lacks focus so typing is not overwritten. The focus handler removes the
                // placeholder when the field gains focus.
                if (GeneralHelper.user.paddockMaintenanceEnabled() && GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)) {
                    description.isEnabled = true
                    if (maintenance.description.isEmpty()) {
                        if (!description.hasFocus()) {
                            description.setText("Leave your description here")
                            description.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    } else {
                        description.setText(maintenance.description)
                        description.setTextColor(Color.BLACK)
                    }
                } else {
                    description.setText(maintenance.description)
                    description.isEnabled = false
                    description.setTextColor(Color.DKGRAY)
                }

                // setEquipment and setCanEdit run only for a non-empty list; notifyDataSetChanged
                // runs in both cases.
                if (maintenance.equipment.size > 0) {
                    equipmentAdapter.setEquipment(maintenance.equipment)
                    equipmentAdapter.setCanEdit(GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance))
                }
                equipmentAdapter.notifyDataSetChanged()

                val addEquipment = findViewById<TextView>(R.id.addEquipment)
                // Unlike the farm link, adding equipment needs only userCanEditMaintenance, not
                // the user's paddock maintenance flag.
                if (GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)) {
                    addEquipment.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_link
                        )
                    )
                    addEquipment.isEnabled = true
                    addEquipment.text = getString(R.string.add)
                    addEquipment.setOnClickListener {
                        // Both item arguments are null here, unlike the row tap in init, which
                        // passes the tapped PlantingEquipment.
                        val fragment = PlantingEquipmentDialogFragment.newInstance(
                            MaintenanceDetailEquipmentListener(this@MaintenanceDetailFragment),
                            false,
                            false,
                            null,
                            null)
                        fragment.show(requireActivity().supportFragmentManager, "dialog")
                    }
                } else {
                    addEquipment.setTextColor(Color.DKGRAY)
                    addEquipment.isEnabled = false
                    addEquipment.text = ""
                }

                val addFarm = findViewById<TextView>(R.id.addFarm)
                if (GeneralHelper.user.paddockMaintenanceEnabled() && GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)) {
                    addFarm.isEnabled = true
                    addFarm.visibility = View.VISIBLE
                    // Finds the first loaded farm that is not yet on the record and opens paddock
                    // selection without a preselected farm. The alert appears only when no farm is
                    // missing. With farms A and B loaded and the record holding only A, B is
                    // missing and the dialog opens. With no farms loaded, the alert shows.
                    addFarm.setOnClickListener {
                        // Check to see if all farms have been selected
                        farms@ for (farm in farms) {
                            // Check maintenance has this farm
                            for (activityFarm in this@MaintenanceDetailFragment.maintenance!!.farms) {
                                if (activityFarm.id == farm.id) {
                                    continue@farms
                                }
                            }

                            // Farm not found
                            SelectPaddocksFragment.newInstance(
                                null,
                                null,
                                null,
                                null,
                                this@MaintenanceDetailFragment.maintenance!!
                            ).show(requireActivity().supportFragmentManager, "dialog")
                            return@setOnClickListener
                        }

                        // All farms are specified
                        GeneralHelper.displayAlert(
                            this@MaintenanceDetailFragment.context,
                            "Add Farm / ${GeneralHelper.general.paddockNomenclature().strings()}",
                            "All farms are currently specified"
                        )
                    }
                } else {
                    // A non-editable screen also hides the paddock map block.
                    addFarm.visibility = View.GONE
                    findViewById<LinearLayout>(R.id.paddocks_map_view).visibility =
                        View.GONE

                    addFarm.isEnabled = false
                }

                val paddockDetails = findViewById<TextView>(R.id.paddock_details)
                if (maintenance.farms.size > 0) {
                    paddockDetails.visibility = View.VISIBLE
                    // InProgress records open in details mode and hide the Add farm link. Other
                    // statuses show the overview, and show the link again if it is enabled.
                    if (maintenance.status() == PlantingStatus.InProgress) {
                        showPaddocksDetail = true
                        paddockDetails.text = getString(R.string.overview)
                        findViewById<TextView>(R.id.addFarm).visibility = View.GONE
                    } else {
                        showPaddocksDetail = false
                        paddockDetails.text = getString(R.string.details)

                        if (findViewById<TextView>(R.id.addFarm).isEnabled)
                            findViewById<TextView>(R.id.addFarm).visibility =
                                View.VISIBLE
                    }
                } else {
                    paddockDetails.visibility = View.GONE
                }
                // Toggles the mode. Details mode hides Add farm; overview shows it only when
                // enabled.
                paddockDetails.setOnClickListener {
                    if (!showPaddocksDetail) {
                        showPaddocksDetail = true
                        farmsAdapter.showDetails()
                        farmsAdapter.notifyDataSetChanged()
                        findViewById<TextView>(R.id.paddock_details).text =
                            getString(R.string.overview)

                        findViewById<TextView>(R.id.addFarm).visibility = View.GONE
                    } else {
                        showPaddocksDetail = false
                        farmsAdapter.showOverview()
                        farmsAdapter.notifyDataSetChanged()
                        findViewById<TextView>(R.id.paddock_details).text =
                            getString(R.string.details)

                        if (findViewById<TextView>(R.id.addFarm).isEnabled)
                            findViewById<TextView>(R.id.addFarm).visibility =
                                View.VISIBLE
                    }
                }

                findViewById<TextView>(R.id.paddocks_map_text_view).setOnClickListener {

                    // Setup map view dialog fragment
                    val mapDialog = MapViewDialogFragment()
                    // The dialog is given the loaded farms and the record's farms to draw.
                    mapDialog.farms = farms
                    mapDialog.activityFarms = this@MaintenanceDetailFragment.maintenance!!.farms

                    // create dialog
                    mapDialog.show(requireActivity().supportFragmentManager, "dialog")
                }

                findViewById<ImageView>(R.id.paddocks_map_image_view).setOnClickListener {

                    // Setup map view dialog fragment
                    val mapDialog = MapViewDialogFragment()
                    mapDialog.farms = farms
                    mapDialog.activityFarms = this@MaintenanceDetailFragment.maintenance!!.farms

                    // create dialog
                    mapDialog.show(requireActivity().supportFragmentManager, "dialog")
                }

                // Update paddocks text view with total size
                if (maintenance.farms.size > 0) {
                    // totalSize is recomputed on every render that has farms.
                    calcPaddocksTotalSize()   // Update totalSize

                    val areaCovered = maintenance.areaCovered
                    // A value of -1.0 or below means no area covered was recorded. Any recorded
                    // value, even 0.0, shows as "Actual Total" in place of the computed paddock
                    // total.
                    if (areaCovered > -1.0) {
                        findViewById<TextView>(R.id.paddockTotal).text =
                            "Actual Total: " + GeneralHelper.doubleToString(
                                areaCovered
                            ) + " " + GeneralHelper.general.paddockUnits()
                                .string()
                    } else {
                        findViewById<TextView>(R.id.paddockTotal).text =
                            "Total: " + GeneralHelper.doubleToString(
                                totalSize
                            ) + " " + GeneralHelper.general.paddockUnits()
                                .string()
                    }
                    findViewById<TextView>(R.id.paddockTotal).setTypeface(
                        Typeface.DEFAULT_BOLD
                    )

                    // The adapter gets the record's farms and the loaded farms, then sorts its
                    // rows.
                    farmsAdapter.setSprayLogFarms(maintenance.farms)
                    farmsAdapter.setFarms(farms)
                    farmsAdapter.setCanEdit(GeneralHelper.user.paddockMaintenanceEnabled() && GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance))
                    farmsAdapter.sortSprayLogFarms()
                } else {
                    findViewById<TextView>(R.id.paddockTotal).text =
                        "No Farms / " + GeneralHelper.general.paddockNomenclature().strings()
                    findViewById<TextView>(R.id.paddockTotal).setTypeface(
                        Typeface.DEFAULT
                    )
                }
                // Re-applies the current mode so a rebuilt list keeps details or overview.
                if (!showPaddocksDetail) farmsAdapter.showOverview() else farmsAdapter.showDetails()
                farmsAdapter.notifyDataSetChanged()

                if (maintenance.conditions.size > 0) {
                    conditionsAdapter.conditions = maintenance.conditions
                    conditionsAdapter.canEdit = GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)
                }
                conditionsAdapter.notifyDataSetChanged()
                val addApplication = findViewById<TextView>(R.id.addApplication)
                if (GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)) {
                    addApplication.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_link
                        )
                    )
                    addApplication.isEnabled = true
                    addApplication.text = getString(R.string.add)
                    addApplication.setOnClickListener {
                        // -1 is passed where a row tap passes a real position.
                        val listener = MaintenanceDetailConditionsListener(this@MaintenanceDetailFragment)
                        ActivityConditionsFragment.newInstance(listener,
                            null,
                            null,
                            null, this@MaintenanceDetailFragment.maintenance!!, -1).show(requireActivity().supportFragmentManager, "dialog")
                    }
                } else {
                    addApplication.setTextColor(Color.DKGRAY)
                    addApplication.isEnabled = false
                    addApplication.text = ""
                }

                fuelTicketsAdapter.fuelTickets = fuelTickets
                fuelTicketsAdapter.equipment = GeneralHelper.equipment
                // Fuel tickets use userCanEditMaintenanceCompleted, a separate rule from the other
                // sections, for both the adapter's canEdit and the Add link.
                fuelTicketsAdapter.canEdit = GeneralHelper.userCanEditMaintenanceCompleted(showFromTicket, maintenance)
                fuelTicketsAdapter.notifyDataSetChanged()

                val addFuelTicket = findViewById<TextView>(R.id.addFuelTicket)
                if (GeneralHelper.userCanEditMaintenanceCompleted(showFromTicket, maintenance)) {
                    addFuelTicket.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_link
                        )
                    )
                    addFuelTicket.isEnabled = true
                    addFuelTicket.setOnClickListener {
                        // Only the record is passed; the ticket and the other arguments are null.
                        OutgoingFuelTicketFragment.newInstance(null,
                            null,
                            null,
                            null,
                            null,
                            this@MaintenanceDetailFragment.maintenance).show(requireActivity().supportFragmentManager, "dialog")
                    }
                } else {
                    addFuelTicket.setTextColor(Color.DKGRAY)
                    addFuelTicket.isEnabled = false
                }

                // Update fuel text view with total
                var total = 0.0
                // Amounts are summed without their own units: tickets of 40.0 and 60.0 give a
                // total of 100.0, labelled with the general fuel unit.
                for (fuelTicket in fuelTickets) total += fuelTicket.amount
                findViewById<TextView>(R.id.fuelTotal).text =
                    "Total: " + GeneralHelper.doubleToString(total) + " " + GeneralHelper.general
                        .fuelUnits().stringShort()

                if (maintenance.shifts.size > 0) {
                    shiftLogsAdapter.setActivityShiftLogs(maintenance.shifts)
                    shiftLogsAdapter.canEdit = GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)
                }
                shiftLogsAdapter.notifyDataSetChanged()

                val addShifts = findViewById<TextView>(R.id.addShifts)
                if (GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)) {
                    addShifts.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_link
                        )
                    )
                    addShifts.isEnabled = true
                    addShifts.setOnClickListener {

                        // -1 is passed where a row tap passes a position, with readOnly false.
                        ShiftLogFragment.newInstance(null, null, null, null, this@MaintenanceDetailFragment.maintenance!!, null, -1, false).show(requireActivity().supportFragmentManager, "dialog")
                    }
                } else {
                    addShifts.setTextColor(Color.DKGRAY)
                    addShifts.isEnabled = false
                }

                val notes = findViewById<EditText>(R.id.editTextNotes)
                // Empty notes show a grey placeholder when editable and unfocused, or "none" and
                // disabled otherwise. Non-empty notes are enabled only on editable, non-read-only
                // screens.
                if (maintenance.notes.isEmpty()) {
                    if (!readOnly && GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)) {
                        if (!notes.hasFocus()) {
                            notes.setText(getString(R.string.notes_empty_message))
                            notes.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    } else {
                        notes.setText(getString(R.string.none))
                        notes.setTextColor(Color.DKGRAY)
                        notes.isEnabled = false
                    }
                } else {
                    notes.setText(maintenance.notes)
                    if (!readOnly) {
                        if (GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)) {
                            notes.isEnabled = true
                        } else {
                            notes.setTextColor(Color.DKGRAY)
                            notes.isEnabled = false
                        }
                    } else {
                        notes.setTextColor(Color.DKGRAY)
                        notes.isEnabled = false
                    }
                }

                // Update files if file array not empty
                if (!maintenance.files.isEmpty())
                    filesAdapter.setFileItems(maintenance.files)
                filesAdapter.notifyDataSetChanged()

                // Adding files needs the screen not to be read-only, canAddFiles and edit rights.
                // Otherwise the link reads "no files" when there are none and is blank when there
                // are some.
                val addFile = findViewById<TextView>(R.id.addFile)
                if (!readOnly && canAddFiles && GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)) {
                    addFile.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_link
                        )
                    )
                    addFile.isEnabled = true
                    addFile.text = getString(R.string.add)
                    addFile.setOnClickListener {
                        // Add a file if not currently downloading one
                        if (!downloadingFile)
                            addFileClicked()
                    }
                } else {
                    addFile.setTextColor(Color.DKGRAY)
                    addFile.isEnabled = false

                    if (maintenance.files.isEmpty())
                        addFile.text = getString(R.string.no_files)
                    else
                        addFile.text = ""
                }
            }
        }
    }

    private fun operatorsClicked() {
        // The operators dialog works on the record itself.
        OperatorsDialogFragment.newInstance(maintenance = maintenance!!)
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * A single-choice dialog preselected at the stored category, which serves as an index into
     * MaintenanceCategory.Other.getStringArray(). OK writes "category" only when the choice
     * differs from the stored value.
     */
    private fun categoryClicked() {
        val items = MaintenanceCategory.Other.getStringArray()

        var selectedItem = maintenance!!.category

        val builder = android.app.AlertDialog.Builder(context)
        builder.setTitle("Maintenance Category")
        builder.setSingleChoiceItems(items, selectedItem) { _, which ->
            selectedItem = which
        }
        builder.setPositiveButton("OK") { dialog, _ ->
            if (selectedItem != maintenance!!.category) {
                maintenance!!.update(hashMapOf("category" to selectedItem))
                dialog.dismiss()
            }
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        val dialog: android.app.AlertDialog = builder.create()
        dialog.show()
    }

    private fun scheduledDateClicked() {
        ActivityDueDateFragment.newInstance(maintenance = maintenance!!)
            .show(requireActivity().supportFragmentManager, "dialog")

    }

    /**
     * Opens a date-and-time picker at the stored started time. A picked Double is written as
     * "startedDate" only if it differs from the stored value.
     */
    private fun startedDateClicked() {
        DateAndTimeFragment(
            maintenance!!.startedDate,
            object : DateAndTimeFragment.OnDateAndTimeChangeListener {
                override fun onDateAndTimeChange(date: Double) {
                    if (date != maintenance!!.startedDate) {
                        maintenance!!.update(hashMapOf("startedDate" to date))
                    }
                }
            }
        )
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Same flow as startedDateClicked, for "completedDate".
     */
    private fun completedDateClicked() {
        DateAndTimeFragment(
            maintenance!!.completedDate,
            object : DateAndTimeFragment.OnDateAndTimeChangeListener {
                override fun onDateAndTimeChange(date: Double) {
                    if (date != maintenance!!.completedDate) {
                        maintenance!!.update(hashMapOf("completedDate" to date))
                    }
                }
            }
        )
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Offers a file or a photo. Index 0 opens SelectFileDialogFragment with FileSelectedListener;
     * index 1 runs the photo permission flow in addChangePhoto. Cancel and the photo path both
     * reset downloadingFile.
     */
    private fun addFileClicked() {
        val items = arrayOf("Choose File", "Choose Photo")
        var selectedItem = 0

        val builder = android.app.AlertDialog.Builder(context)
        builder.setTitle("Add File")
        builder.setSingleChoiceItems(items, selectedItem) { _, which ->
            selectedItem = which
        }
        builder.setPositiveButton("OK") { dialog, _ ->
            if (selectedItem == 0) {
                SelectFileDialogFragment(FileSelectedListener(this))
                    .show(requireActivity().supportFragmentManager, "dialog")
            } else if (selectedItem == 1) {
                downloadingFile = false
                addChangePhoto()
            }
            dialog.dismiss()

        }
        builder.setNeutralButton("Cancel") { dialog, _ ->
            downloadingFile = false
            dialog.dismiss()
        }
        val dialog: android.app.AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Opens the local copy when it exists. Otherwise it downloads the file, one download at a
     * time, and opens it on success.
     */
    fun openFile(selectedFile: ActivityFileStorage) {
        // Downloads are cached in the app's external files directory under the maintenance id and
        // their stored name, so a second open skips the network.
        val localFile = File(requireContext().getExternalFilesDir(null), "${maintenance!!.id}_${selectedFile.fileName}")

        if (localFile.exists()) {
            // File exists so open it
            showFile(localFile)
        } else if (!downloadingFile) {
            downloadingFile = true
            // The row index is taken before the download starts so progress updates go to that
            // row.
            val fileIndex = filesAdapter.getFileIndex(selectedFile)

            // The storage reference is rebuilt from the record id before use.
            selectedFile.reloadFileReference(maintenance!!.id)
            selectedFile.fileRef?.getFile(localFile)?.addOnSuccessListener {
                showFile(localFile)
                // -1 is sent to the row once the download ends, on success or failure.
                filesAdapter.setProgress(-1, fileIndex)
                downloadingFile = false
            }?.addOnFailureListener {
                // Handle any errors
                println(it.message)
                // The partial file is deleted so the next open does not find it through
                // localFile.exists() and show a broken copy.
                localFile.delete()
                Toast.makeText(requireContext(), "The file could not be downloaded", Toast.LENGTH_LONG).show()
                filesAdapter.setProgress(-1, fileIndex)
                downloadingFile = false
            }?.addOnProgressListener {
                // Computed in Long before narrowing to Int: 512 of 2048 bytes gives 25, and a
                // total of 0 gives 0 instead of dividing by zero.
                val progress = (if (it.totalByteCount > 0) it.bytesTransferred * 100 / it.totalByteCount else 0L).toInt()
                filesAdapter.setProgress(progress, fileIndex)
            }
        }
    }

    private fun showFile(localFile: File) {
        // The authority, package name plus ".fileprovider", has to match the provider the app
        // declares for getUriForFile to succeed.
        val uri = FileProvider.getUriForFile(
            requireContext(),
            requireActivity().applicationContext.packageName + ".fileprovider", localFile
        )

        val intent = Intent(Intent.ACTION_VIEW).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Putting the URI in clipData as well lets the read and write grants reach the viewer
            // through the clip, not just the data.
            clipData = ClipData.newRawUri("", uri)
            // The MIME type is fixed to application/pdf, so every file opened here goes to a PDF
            // viewer.
            setDataAndType(uri, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        try {
            // With no PDF viewer installed, startActivity throws ActivityNotFoundException, which
            // is shown as a toast.
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                requireContext(),
                "There is no app to load the PDF",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Checks camera and storage, and opens the chooser directly when both are granted. Otherwise
     * it shows a rationale snackbar or requests the missing permissions, recording the requested
     * set in currentRequest so the launcher callback picks the right picker.
     */
    private fun addChangePhoto() {
        val cameraPermission = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CAMERA
        )

        val storagePermission = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        if (cameraPermission == PackageManager.PERMISSION_GRANTED && storagePermission == PackageManager.PERMISSION_GRANTED) {
            EasyImage.openChooserWithGallery(
                this,
                "Add Photo to Paddock Maintenance",
                0
            )
        } else {
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                // After an earlier refusal, the rationale snackbar is shown instead of asking
                // again, and its OK opens only the gallery.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    val snackbar: Snackbar = Snackbar.make(
                        requireView(),
                        "This app does not have permission to access the camera. Please change the permissions for this App in Settings if you wish to use the camera",
                        Snackbar.LENGTH_INDEFINITE
                    ).setAction("OK") {
                        EasyImage.openGallery(this, 0)
                    }

                    val layout = snackbar.view
                    val textView =
                        layout.findViewById(com.google.android.material.R.id.snackbar_text) as TextView
                    textView.maxLines = 5

                    (layout.findViewById(com.google.android.material.R.id.snackbar_action) as TextView)
                        .setTextColor(Color.WHITE)

                    snackbar.show()
                } else {
                    // Asks for both permissions when storage is missing too (request 2), otherwise
                    // the camera alone (request 0).
                    if (storagePermission != PackageManager.PERMISSION_GRANTED) {

                        currentRequest = 2
                        requestMultiplePermissions.launch(
                            arrayOf(
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        )
                    } else {
                        currentRequest = 0
                        requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA))
                    }
                }
            } else {

                // The camera is granted but storage is not. This shows a rationale snackbar whose
                // OK still opens the chooser, or else makes a storage-only request (1).
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    val snackbar: Snackbar = Snackbar.make(
                        requireView(),
                        "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                        Snackbar.LENGTH_INDEFINITE
                    ).setAction("OK") {
                        EasyImage.openChooserWithGallery(
                            this,
                            "Add Photo to Paddock Maintenance",
                            0
                        )
                    }

                    val layout = snackbar.view
                    val textView =
                        layout.findViewById(com.google.android.material.R.id.snackbar_text) as TextView
                    textView.maxLines = 5

                    (layout.findViewById(com.google.android.material.R.id.snackbar_action) as TextView)
                        .setTextColor(Color.WHITE)
                    snackbar.show()

                } else {
                    currentRequest = 1
                    requestMultiplePermissions.launch(
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    )
                }

            }
        }
    }

    /**
     * EasyImage reads the picker or camera result and calls back with the files. The first image
     * goes on a one-page PDF, a copy is kept where openFile looks, and the PDF is uploaded under
     * the subscriber, origin and record id.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        EasyImage.handleActivityResult(requestCode, resultCode, data, activity as Activity, object : DefaultCallback() {

            override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                // Multiple pick is turned off, so only the first file is used. decodeFile returns
                // null for an unreadable image, and the !! below then throws.
                val bitmap = BitmapFactory.decodeFile(imageFiles[0].absolutePath)

                val pdf = PdfHelper()
                pdf.startNewPage()
                pdf.addImage(bitmap!!)

                // The name comes from the current time in milliseconds with no decimals, so each
                // photo gets its own name in the cache and in storage.
                val fileName = "MaintenancePhoto-" + GeneralHelper.doubleToString(Date().time.toDouble(), 0) + ".pdf"

                val chargeOutFile = File(requireActivity().cacheDir, fileName)
                pdf.finishPage()
                pdf.writeToFile(chargeOutFile)

                // A second copy is kept in the app's external files directory, named as openFile looks for it.
                val path = File(context!!.getExternalFilesDir(null), "${maintenance!!.id}_${chargeOutFile.name}")

                // The upload sits in the finally block, so it starts after the copy even if
                // writing threw, and that exception then propagates.
                val stream = FileOutputStream(path)
                try {
                    stream.write(chargeOutFile.readBytes())
                } finally {
                    stream.close()
                    val storageReference = FirebaseStorage.getInstance().reference
                    val origin = FirebaseStorageOrigin.Maintenance.databaseString()

                    // The storage path is the subscription id, then the Maintenance origin string,
                    // then the record id, then the file name. openFile's reloadFileReference is
                    // given the same record id.
                    val refChild = storageReference.child("/" + GeneralHelper.subscription.id + "/" + origin + "/" + maintenance!!.id)

                    val ref = refChild.child(chargeOutFile.name)

                    // The upload reads the cache copy through its FileProvider URI.
                    val photoURI = FileProvider.getUriForFile(context!!, context!!.packageName + ".fileprovider", chargeOutFile)

                    val progressBar = view!!.findViewById<ProgressBar>(R.id.add_file_progress_bar).apply {
                        progress = 0
                        max = 100
                        visibility = View.VISIBLE
                    }

                    ref.putFile(photoURI)
                            .addOnFailureListener {
                                // Only the failure path resets downloadingFile. Both paths hide
                                // the progress bar and show an alert.
                                downloadingFile = false

                                progressBar.visibility = View.GONE

                                val alertDialog = AlertDialog.Builder(context)
                                alertDialog.setTitle("Error")

                                alertDialog.setMessage(it.localizedMessage)
                                alertDialog.setPositiveButton("OK") { dialogInterface: DialogInterface, _: Int ->
                                    dialogInterface.dismiss()
                                }

                                alertDialog.create().show()
                            }
                            .addOnSuccessListener {

                                progressBar.visibility = View.GONE

                                val alertDialog = AlertDialog.Builder(context)
                                alertDialog.setTitle("Success")

                                alertDialog.setMessage("Successfully added photo")
                                alertDialog.setPositiveButton("OK") { dialogInterface: DialogInterface, _: Int ->
                                    dialogInterface.dismiss()
                                }

                                alertDialog.create().show()
                            }
                            .addOnProgressListener {
                                // Percent as a Double: 256 of 1024 bytes gives 25.0, shown as 25.
                                val progress = 100.0 * it.bytesTransferred / it.totalByteCount

                                progressBar.progress = progress.toInt()
                            }
                }
            }

            override fun onImagePickerError(e: Exception, source: EasyImage.ImageSource, type: Int) {

            }
        })
    }

    /**
     * A single update moves the record to InProgress with startedDate in seconds (milliseconds /
     * 1000.0, so 5000 ms becomes 5.0). It also names the current user as operator when none is
     * set. The record listener then redraws and reconfigures the buttons.
     */
    private fun startButtonClicked() {

        maintenance?.let {
            val map = HashMap<String, Any>().apply {
                put("status", PlantingStatus.InProgress.ordinal)
                put("startedDate", Date().time / 1000.0)
            }

            if (it.operators.size == 0) {
                map["operators"] = hashMapOf(GeneralHelper.user.id to GeneralHelper.user.name())
            }

            it.update(map)
        }
    }

    /**
     * Asks for confirmation, makes sure totalSize is computed, and opens the area-covered dialog
     * with that total. Nothing is written to the record here.
     */
    private fun finishButtonClicked() {

        if (maintenance != null) {
            val alertDialog = AlertDialog.Builder(context)
            alertDialog.setTitle("Finish Paddock Maintenance")

            alertDialog.setMessage("Please confirm you have finished this paddock maintenance record")

            alertDialog.setPositiveButton("OK") { dialogInterface: DialogInterface, _: Int ->
                if (totalSize == 0.0) calcPaddocksTotalSize()

                // The confirmation dialog is passed to AreaCoveredListener, which dismisses it
                // once the area covered is recorded.
                ActivityAreaCoveredFragment.newInstance(AreaCoveredListener(this, dialogInterface), null, maintenance, totalSize)
                        .show(requireActivity().supportFragmentManager, "dialog")
            }

            alertDialog.setNegativeButton("Cancel") { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
            }

            alertDialog.create().show()
        }
    }

    /**
     * After confirmation, returns a completed record to InProgress with a new startedDate and
     * completedDate 0.0, which hides the completed views on the next render.
     */
    private fun restartButtonClicked() {
        if (maintenance != null) {
            val alertDialog = AlertDialog.Builder(context)
            alertDialog.setTitle("Re-Start Paddock Maintenance")

            alertDialog.setMessage("Are you sure you wish to re-start this completed paddock maintenance record?")

            alertDialog.setPositiveButton("OK") { dialogInterface: DialogInterface, _: Int ->
                val map = hashMapOf<String, Any>(
                        "status" to PlantingStatus.InProgress.ordinal,
                        "startedDate" to Date().time / 1000.0,
                        "completedDate" to 0.0
                )

                maintenance!!.update(map)

                dialogInterface.dismiss()
            }

            alertDialog.setNegativeButton("Cancel") { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
            }

            alertDialog.create().show()
        }
    }


    /**
     * Writes one text field back under key. The Done key writes a non-empty value that differs
     * from the setup-time value and consumes the key; empty text gets default handling. Focus loss
     * compares with the live record and also writes empty text. Focus gain clears the grey
     * placeholder from an empty field.
     */
    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String) {
        editText.setOnEditorActionListener { v, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (v.text.isNotEmpty()) {
                    if (v.text.toString() != currentValue) {
                        maintenance!!.update(hashMapOf(key to v.text.toString()))
                    }

                    true
                } else {
                    false // not consumed
                }
            } else {
                false // not consumed
            }
        }

        editText.setOnFocusChangeListener {focusedView, hasFocus ->
            val editTextView = focusedView as EditText

            // For example, if the description is "" and the field is left empty, the text equals
            // the stored value, so nothing is written and the placeholder returns. Typing "Fence"
            // and leaving the field writes "Fence".
            if (!hasFocus) {
                focusedEditText = null

                if (key == "description") {

                    if (editTextView.text.toString() != maintenance!!.description) {
                        maintenance!!.update(hashMapOf(key to editTextView.text.toString()))
                    }
                    else if (editTextView.text.isEmpty()) {
                        editTextView.setText("Leave your description here")
                        editTextView.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
                else if (key == "notes") {

                    if (editTextView.text.toString() != maintenance!!.notes) {
                        maintenance!!.update(hashMapOf(key to editTextView.text.toString()))
                    }
                    else if (editTextView.text.isEmpty()) {
                        editTextView.setText(getString(R.string.notes_empty_message))
                        editTextView.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            }
            else {
                // Stored so that onStop and renders can clear focus and trigger the write above.
                focusedEditText = editTextView
                if (key == "description") {

                    if (maintenance!!.description.isEmpty()) {
                        editTextView.setText("")
                        editTextView.setTextColor(Color.BLACK)
                    }
                }
                else if (key == "notes") {

                    if (maintenance!!.notes.isEmpty()) {
                        editTextView.setText("")
                        editTextView.setTextColor(Color.BLACK)
                    }
                }
            }
        }
    }

    /**
     * Picks the status strip from the record. Charged-out records show a notice. Incomplete
     * records whose user is neither an operator nor paddock-maintenance enabled show "not
     * assigned". Scheduled enables only start and InProgress only finish. Completed records show
     * the completed notice, with restart enabled only when the PaddocksMaintenance feature is
     * unlocked.
     */
    fun configureStatusButtons() {

        if (maintenance!!.chargedOut) {
            // maintenance is charged out, can't add/update/delete
            configStatusButtonsView(false, false, true)
        } else {
            if (!maintenance!!.isCompleted() && (
                            !maintenance!!.userIsOperator(GeneralHelper.user.id)
                                    && !GeneralHelper.user.paddockMaintenanceEnabled())) {
                configStatusButtonsView(true, false, false)
                return
            }

            // === on enum values compares identity, which for enum constants is the same as ==.
            if (maintenance!!.status() === PlantingStatus.Scheduled) {
                setButtonEnabledState(startButton!!, true)
                setButtonEnabledState(finishButton!!, false)
                configStatusButtonsView(true, true, false)
            } else if (maintenance!!.status() === PlantingStatus.InProgress) {
                setButtonEnabledState(startButton!!, false)
                setButtonEnabledState(finishButton!!, true)
                configStatusButtonsView(true, true, false)
            } else if (maintenance!!.isCompleted()) {
                configStatusButtonsView(false, true, false)
                if (GeneralHelper.checkIfFeatureUnlocked(Feature.PaddocksMaintenance, requireContext())) {
                    setButtonEnabledState(restartButton!!, true)
                } else {
                    setButtonEnabledState(restartButton!!, false)
                }
            }
        }
    }


    //region Support Methods

    private fun configStatusButtonsView(active: Boolean, canEdit: Boolean, chargedOut: Boolean) {
        // chargedOut is tested first and overrides the other two flags. The callers use
        // (false,false,true) for charged out, (true,false,false) for not assigned,
        // (true,true,false) to show the buttons and (false,true,false) for the completed notice.
        when{
            chargedOut -> {
                buttonsView!!.visibility = View.GONE
                restartButton!!.visibility = View.GONE
                infoView!!.visibility = View.VISIBLE
                infoTextView!!.text = "Maintenance charged out"
            }
            active -> {
                if(!canEdit){
                    buttonsView!!.visibility = View.GONE
                    restartButton!!.visibility = View.GONE
                    infoView!!.visibility = View.VISIBLE
                    infoTextView!!.text = "Task not assigned to you"
                }else{
                    buttonsView!!.visibility = View.VISIBLE
                    infoView!!.visibility = View.GONE
                }
            }
            else -> {
                buttonsView!!.visibility = View.GONE
                infoView!!.visibility = View.VISIBLE
                infoTextView!!.text = "Task Completed"
            }
        }
    }

    /**
     * Disabled buttons get grey text at alpha 180, so they read as inactive next to the white
     * enabled ones.
     */
    private fun setButtonEnabledState(button: Button, enabled: Boolean){
        button.isEnabled = enabled
        when (enabled) {
            true -> {
                button.setTextColor(Color.WHITE)
            }
            else -> {
                button.setTextColor(Color.argb(180,128,128,128))
            }
        }
    }

    //endregion

    //region Recycler View Logic

    private fun initEquipmentSwipe() {
        // Allows no drag directions and left swipes only. A swipe asks for confirmation, then
        // removes the entry from the database, and the list refreshes through the record listener.
        val simpleItemTouchCallback =
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ) : Boolean {
                    return false
                }

                // Draws a delete background from the swiped edge to the row's right side, plus an
                // icon square one third of the row height, inset by the same amount. For a
                // 90-pixel row the margin is 30, so the icon spans right-60 to right-30 across and
                // top+30 to bottom-30 down.
                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                        val itemView = viewHolder.itemView

                        val iconMarginVertical = (itemView.bottom - itemView.top).toFloat() / 3
                        val p = Paint()

                        // Only left swipes (dX < 0) are drawn, and super, which moves the row, is
                        // called only for them too.
                        if (dX < 0) {

                            p.color = ResourcesCompat.getColor(resources,R.color.swipe_delete,null)
                            c.drawRect(
                                RectF(
                                    itemView.right.toFloat() + dX,
                                    itemView.top.toFloat(),
                                    itemView.right.toFloat(),
                                    itemView.bottom.toFloat()
                                ), p
                            )
                            val deleteIcon =
                                BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            c.drawBitmap(
                                deleteIcon,
                                null,
                                RectF(
                                    itemView.right.toFloat() - iconMarginVertical*2,
                                    itemView.top.toFloat() + iconMarginVertical,
                                    itemView.right.toFloat() - iconMarginVertical,
                                    itemView.bottom.toFloat() - iconMarginVertical
                                ),
                                p
                            )

                            super.onChildDraw(
                                c,
                                recyclerView,
                                viewHolder,
                                dX,
                                dY,
                                actionState,
                                isCurrentlyActive
                            )
                        }
                    }
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                    // The row is redrawn in place first. Nothing is removed locally, so a
                    // cancelled dialog leaves the list as it was.
                    equipmentAdapter.notifyDataSetChanged()

                    val item = (viewHolder as ActivityEquipmentRecyclerViewAdapter.ViewHolder).mItem

                    if (item != null) {
                        // Delete
                        if (direction == 4) {
                            val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                            builder.setTitle("Delete Equipment")
                            builder.setMessage("Are you sure you wish to delete this equipment?\n\nThis action cannot be undone")
                            builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss()}
                            // Removing the entry under the record's equipment node changes that
                            // field, and the record's child listener applies the change and
                            // redraws.
                            builder.setPositiveButton("Delete") { dialog, _ ->
                                db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaintenance/${maintenance!!.id}/equipment/${item.id}").removeValue()
                                dialog.dismiss()
                            }
                            builder.create().show()
                        }
                    }
                }
            }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(equipmentRecyclerView)
    }

    /**
     * Same gesture and drawing as equipment. A confirmed delete removes the entry under the
     * record's conditions node.
     */
    private fun initConditionsSwipe() {
        val simpleItemTouchCallback =
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ) : Boolean {
                    return false
                }

                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                        val itemView = viewHolder.itemView

                        val iconMarginVertical = (itemView.bottom - itemView.top).toFloat() / 3
                        val p = Paint()

                        if (dX < 0) {
                            p.color = ResourcesCompat.getColor(resources,R.color.swipe_delete,null)
                            c.drawRect(
                                RectF(
                                    itemView.right.toFloat() + dX,
                                    itemView.top.toFloat(),
                                    itemView.right.toFloat(),
                                    itemView.bottom.toFloat()
                                ), p
                            )
                            val deleteIcon =
                                BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            c.drawBitmap(
                                deleteIcon,
                                null,
                                RectF(
                                    itemView.right.toFloat() - iconMarginVertical*2,
                                    itemView.top.toFloat() + iconMarginVertical,
                                    itemView.right.toFloat() - iconMarginVertical,
                                    itemView.bottom.toFloat() - iconMarginVertical
                                ),
                                p
                            )

                            super.onChildDraw(
                                c,
                                recyclerView,
                                viewHolder,
                                dX,
                                dY,
                                actionState,
                                isCurrentlyActive
                            )
                        }
                    }
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                    conditionsAdapter.notifyDataSetChanged()

                    val item = (viewHolder as ActivityConditionsRecyclerViewAdapter.ViewHolder).mItem

                    if (item != null) {
                        // Delete
                        if (direction == 4) {
                            val builder = AlertDialog.Builder(context,R.style.SwipeDialogTheme)
                            builder.setTitle("Delete Conditions Record")
                            builder.setMessage("Are you sure you wish to delete this conditions record?\n\nThis action cannot be undone")
                            builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss()}
                            builder.setPositiveButton("Delete") { dialog, _ ->
                                db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaintenance/${maintenance!!.id}/conditions/${item.id}").removeValue()
                                dialog.dismiss()
                            }
                            builder.create().show()
                        }
                    }
                }
            }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(conditionsRecyclerView)
    }

    /**
     * Same gesture and drawing. The dialog offers Cancel, De-Link and Delete, and both actions
     * drop the ticket from fuelTickets locally before writing.
     */
    private fun initFuelTicketsSwipe() {
        val simpleItemTouchCallback =
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ) : Boolean {
                    return false
                }

                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                        val itemView = viewHolder.itemView

                        val iconMarginVertical = (itemView.bottom - itemView.top).toFloat() / 3
                        val p = Paint()

                        if (dX < 0) {
                            p.color = ResourcesCompat.getColor(resources,R.color.swipe_delete,null)
                            c.drawRect(
                                RectF(
                                    itemView.right.toFloat() + dX,
                                    itemView.top.toFloat(),
                                    itemView.right.toFloat(),
                                    itemView.bottom.toFloat()
                                ), p
                            )
                            val deleteIcon =
                                BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            c.drawBitmap(
                                deleteIcon,
                                null,
                                RectF(
                                    itemView.right.toFloat() - iconMarginVertical*2,
                                    itemView.top.toFloat() + iconMarginVertical,
                                    itemView.right.toFloat() - iconMarginVertical,
                                    itemView.bottom.toFloat() - iconMarginVertical
                                ),
                                p
                            )

                            super.onChildDraw(
                                c,
                                recyclerView,
                                viewHolder,
                                dX,
                                dY,
                                actionState,
                                isCurrentlyActive
                            )
                        }
                    }
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                    fuelTicketsAdapter.notifyDataSetChanged()

                    val item = (viewHolder as ActivityFuelTicketRecyclerViewAdapter.ViewHolder).fuelTicket

                    if (item != null) {
                        // Delete
                        if (direction == 4) {
                            // Unlike the other swipe dialogs, this one uses the default dialog
                            // theme.
                            val builder = AlertDialog.Builder(context)
                            builder.setTitle("Delete or Remove Fuel Ticket Details")
                            builder.setMessage("Are you sure you wish to delete the fuel ticket or de-link with this record?\n\nThis action cannot be undone")
                            builder.setNeutralButton("Cancel") { dialog, _ -> dialog.dismiss()}
                            // De-linking keeps the ticket but clears its link fields at the
                            // ticket's own URL, which takes it out of this record's linkId query.
                            // The local entry is already gone, so the query's removal event finds
                            // nothing to remove.
                            builder.setNegativeButton("De-Link") { dialog, _ ->
                                val index = fuelTickets.indexOfFirst { ft -> ft.id == item.id }
                                if(index > -1) {
                                    fuelTickets.removeAt(index)
                                }
                                // Remove Link
                                val values = hashMapOf<String,Any>("linkType" to TicketLinkType.NoLink.ordinal,"linkId" to "","linkDescription" to "")
                                val dbTicket = FirebaseDatabase.getInstance().getReferenceFromUrl(item.url)
                                dbTicket.updateChildren(values)
                                dialog.dismiss()
                            }
                            // Delete removes the ticket from the fuelTickets node entirely.
                            builder.setPositiveButton("Delete") { dialog, _ ->
                                val index = fuelTickets.indexOfFirst { ft -> ft.id == item.id }
                                if(index > -1) {
                                    fuelTickets.removeAt(index)
                                }

                                // Delete
                                db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets/${item.id}").removeValue()
                                dialog.dismiss()
                            }
                            builder.create().show()
                        }
                    }
                }
            }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(fuelTicketsRecyclerView)
    }

    //endregion

    private fun initShiftLogSwipe() {
        // The same left-swipe flow for shift logs. A confirmed delete removes the entry under the
        // record's shifts node.
        val itemTouchHelperCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT
        ) {
            override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
                shiftLogsAdapter.notifyDataSetChanged()
                val item = (viewHolder as ShiftLogRecyclerViewAdapter.ViewHolder).mItem
                if (item != null) {
                    if (direction == ItemTouchHelper.LEFT) {
                        val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete Shift Log")
                        builder.setMessage("Are you sure you wish to delete this shift log?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { di, _ ->
                            di.dismiss()
                        }
                        builder.setPositiveButton("Delete") { di, _ ->
                            db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaintenance/${maintenance!!.id}/shifts/${item.id}")
                                .removeValue()
                            di.dismiss()
                        }
                        builder.create().show()
                    }

                }
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    // The icon box is computed from itemHeight/3 directly and matches the other
                    // lists: a 60-pixel row gets a 20-pixel icon inset 20 from the right, top and
                    // bottom.
                    val itemHeight = itemView.bottom - itemView.top
                    val p = Paint()
                    if (dX < 0) {
                        val deleteIcon =
                            BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        p.color = ResourcesCompat.getColor(
                            resources,
                            R.color.swipe_delete,
                            null
                        )
                        val background = RectF(
                            itemView.right.toFloat() + dX,
                            itemView.top.toFloat(),
                            itemView.right.toFloat(),
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val iconDest = RectF(
                            itemView.right.toFloat() - 2 * itemHeight.toFloat() / 3,
                            itemView.top.toFloat() + itemHeight.toFloat() / 3,
                            itemView.right.toFloat() - itemHeight.toFloat() / 3,
                            itemView.bottom.toFloat() - itemHeight.toFloat() / 3
                        )
                        c.drawBitmap(deleteIcon, null, iconDest, p)
                        super.onChildDraw(
                            c,
                            recyclerView,
                            viewHolder,
                            dX,
                            dY,
                            actionState,
                            isCurrentlyActive
                        )
                    }
                }
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: ViewHolder,
                target: ViewHolder
            ): Boolean {
                return false
            }
        }
        val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper.attachToRecyclerView(shiftLogRecyclerView)
    }

    /**
     * After confirmation, the storage object is deleted through its rebuilt reference, and the
     * entry is removed from maintenance.files and the adapter in memory.
     */
    private fun initFilesSwipe() {
        val itemTouchHelperCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT
        ) {
            override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
                filesAdapter.notifyDataSetChanged()
                val item = (viewHolder as FilesRecyclerViewAdapter.ViewHolder).mItem
                if (item != null) {
                    if (direction == ItemTouchHelper.LEFT) {
                        val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                        builder.setTitle("Delete File")
                        builder.setMessage("Are you sure you wish to delete this file (${item.fileName})?\n\nThis action cannot be undone")
                        builder.setNegativeButton("Cancel") { di, _ ->
                            di.dismiss()
                        }
                        builder.setPositiveButton("Delete") { di, _ ->
                            item.reloadFileReference(maintenance!!.id)
                            // fileRef is dereferenced with !!, so reloadFileReference must have
                            // set it.
                            item.fileRef!!.delete()
                            maintenance!!.files.remove(item)
                            filesAdapter.removeFile(item)
                            filesAdapter.notifyDataSetChanged()
                            di.dismiss()
                        }
                        builder.create().show()
                    }
                }
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val itemHeight = itemView.bottom - itemView.top
                    val p = Paint()
                    if (dX < 0) {
                        val deleteIcon =
                            BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        p.color = ResourcesCompat.getColor(
                            resources,
                            R.color.swipe_delete,
                            null
                        )
                        val background = RectF(
                            itemView.right.toFloat() + dX,
                            itemView.top.toFloat(),
                            itemView.right.toFloat(),
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val iconDest = RectF(
                            itemView.right.toFloat() - 2 * itemHeight.toFloat() / 3,
                            itemView.top.toFloat() + itemHeight.toFloat() / 3,
                            itemView.right.toFloat() - itemHeight.toFloat() / 3,
                            itemView.bottom.toFloat() - itemHeight.toFloat() / 3
                        )
                        c.drawBitmap(deleteIcon, null, iconDest, p)
                        super.onChildDraw(
                            c,
                            recyclerView,
                            viewHolder,
                            dX,
                            dY,
                            actionState,
                            isCurrentlyActive
                        )
                    }
                }
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: ViewHolder,
                target: ViewHolder
            ): Boolean {
                return false
            }
        }
        val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper.attachToRecyclerView(filesRecyclerView)
    }

    /**
     * Sums paddock sizes, converted to the user's paddock units, into totalSize starting from 0.0.
     * If the first paddock of the first farm carries a farm name, the record's own paddocks are
     * used; otherwise the record is matched to the loaded farms through getFarms. Two paddocks
     * converting to 12.5 and 7.5 give 20.0. The [0][0] lookup needs the first farm to have a
     * paddock.
     */
    private fun calcPaddocksTotalSize() {
        totalSize = 0.0
        if (maintenance != null && maintenance!!.farms.size > 0) {
            if (maintenance!!.farms[0].paddocks[0].farmName.isNotEmpty()) {
                maintenance!!.farms.forEach { farm ->
                    farm.paddocks.forEach { paddock ->
                        totalSize += (paddock.convert(GeneralHelper.general.paddockUnits())).toDouble()
                    }
                }
            } else {
                maintenance!!.getFarms(farms).forEach { farm ->
                    if (farm.paddocks.size > 0) {
                        farm.paddocks.forEach { paddock ->
                            totalSize += (paddock.convert(GeneralHelper.general.paddockUnits())).toDouble()
                        }
                    }
                }
            }
        }
    }

    /**
     * Once paddock maps have loaded, the user is asked about including a map. YES shows the
     * activity's map view, resumes it and requests the map, continuing in onMapReady. NO, or maps
     * not yet loaded, builds the PDF straight away without one.
     */
    fun createMaintenancePdf() {
        if (!paddockMapsInitialLoad) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Include Map")
            builder.setMessage("Did you wish to include a ${GeneralHelper.general.paddockNomenclature().string()} Map in the PDF?")
            builder.setPositiveButton("YES") { di, _ ->
                requireActivity().findViewById<FsMapView>(R.id.map_view).let {
                    it.visibility = View.VISIBLE
                    it.onResume()
                    it.getMapAsync(this)
                }
                di.dismiss()
            }
            builder.setNegativeButton("NO") { di, _ ->
                mapBitmap = null
                createPdf()
                di.dismiss()
            }
            builder.create().show()
        } else {
            mapBitmap = null
            createPdf()
        }
    }

    /**
     * Draws one outline for each record paddock that has a PaddockMap with the same id. It fits
     * the camera to all their points with 100 pixels of padding and, after loading, snapshots the
     * map into mapBitmap before calling createPdf. With no matched points, the PDF is built
     * without a map.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            map = googleMap
            googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
            val coords: MutableList<LatLng> = mutableListOf()
            map!!.clear()
            maintenance!!.farms.forEach {
                it.paddocks.forEach { paddock ->
                    paddockMaps.find { map -> map.id == paddock.id }
                        ?.let { paddockMap ->
                            val polygonOptions = PolygonOptions()
                            paddockMap.points.forEach { point ->
                                polygonOptions.add(LatLng(point.lat, point.lng))
                                coords.add(LatLng(point.lat, point.lng))
                            }
                            polygonOptions.strokeWidth(4f)
                            polygonOptions.strokeColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    paddock.statusColour()
                                )
                            )
                            // Adding 0x66000000 to the packed ARGB int changes only its top
                            // (alpha) byte, with any carry past 32 bits dropped: an opaque 0xFF
                            // alpha becomes 0x65.
                            polygonOptions.fillColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    paddock.statusColour()
                                ) + 0x66000000
                            )
                            val polygon = map!!.addPolygon(polygonOptions)
                            // Outlines are not clickable; each is tagged with its paddock id.
                            polygon.isClickable = false
                            polygon.tag = paddock.id
                        }
                }
            }
            if (coords.isNotEmpty()) {
                val bounds = getPolygonLatLngBounds(coords)
                // newLatLngBounds without an explicit size needs the map view to be laid out. If
                // it throws, the catch below reports it and createPdf is not reached.
                map!!.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        bounds,
                        100
                    )
                )
                // The snapshot waits for the map to finish loading so the image includes the
                // tiles. The map view is then hidden again.
                map!!.setOnMapLoadedCallback {
                    map!!.snapshot { bmp ->
                        val fsMapView =
                            requireActivity().findViewById<FsMapView>(R.id.map_view)
                        fsMapView.visibility = View.GONE
                        mapBitmap = bmp
                        createPdf()
                    }
                }
            } else {
                requireActivity().findViewById<FsMapView>(R.id.map_view).visibility = View.GONE
                mapBitmap = null
                createPdf()
            }
        } catch (e: Throwable) {
            // Failures while drawing the map hide the map view and are shown to the user
            activity?.findViewById<FsMapView>(R.id.map_view)?.visibility = View.GONE
            GeneralHelper.displayAlert(
                context,
                "Error",
                "Unable to create the PDF: " + (e.localizedMessage ?: e.toString())
            )
        }
    }

    /**
     * Returns the smallest bounds holding every point. LatLngBounds.Builder.build throws when
     * given no points, which onMapReady avoids by checking coords first.
     */
    private fun getPolygonLatLngBounds(polygon: List<LatLng>): LatLngBounds {
        val centerBuilder = LatLngBounds.builder()
        for (point in polygon) centerBuilder.include(point)
        return centerBuilder.build()
    }

	// Builds the maintenance report as a PDF and opens it in a PDF viewer
	fun createPdf(){
		// A null record ends the export with nothing built.
		val maintenance = maintenance ?: return
		// Exporting a Completed record marks it CompletedAndExported, with exportedDate in
		// seconds, before the PDF is built. Other statuses are left alone.
		if (maintenance.status() == PlantingStatus.Completed){
			maintenance.update(hashMapOf(
				"status" to PlantingStatus.CompletedAndExported.ordinal,
				"exportedDate" to Date().time.toDouble()/1000
			))
		}

		val pdfHelper = PdfHelper()
		val date = Date()

		pdfHelper.subscriberName = GeneralHelper.general.name
		val title = if (maintenance.contract) "Paddock Maintenance (Contract)" else "Paddock Maintenance"
		//Store title page info
		val pageHeader = when {
			// The header prefers the identifier, then the description: number 0 with description
			// "Fence" gives "Paddock Maintenance - Fence".
			maintenance.number > 0 -> "$title - " + maintenance.buildIdentifier()
			maintenance.description.isNotEmpty() -> "$title - " + maintenance.description
			else -> title
		}
		pdfHelper.pageHeader = pageHeader
		pdfHelper.startNewPage()
		pdfHelper.addLineSpacing(5)
		//Add export info
		pdfHelper.setFontSize(14)

		val exportedList = ArrayList<ArrayList<String>>()

		val subscriber = arrayListOf("Subscriber", GeneralHelper.general.name)
		exportedList.add(subscriber)
		val user = arrayListOf("User", GeneralHelper.user.name())
		exportedList.add(user)
		val exportedDate = arrayListOf("Date", DateFormat.getDateInstance(DateFormat.LONG).format(date) +
				" at " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date))
		exportedList.add(exportedDate)

		// Every table in this export spans 530 units: 100+430 for two columns, 100+165+100+165 for
		// four, 100+100+330 for three, and 530 for the single header column.
		var columnWidths = arrayListOf(100.0f, 430.0f)
		var boldTextColumns = arrayListOf(1, 0)
		var alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
		var textColors = arrayListOf(Color.BLACK, Color.BLACK)
		// The row count 3 matches the three rows added above.
		pdfHelper.drawTable("Exported by", 3, 2, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
		pdfHelper.addLineSpacing(20)

		//Add Paddock Maintenance details
		exportedList.clear()
		// The identifier row appears only for numbered records.
		if (maintenance.number > 0) {
			val identifier = arrayListOf("Identifier", maintenance.buildIdentifier())
			exportedList.add(identifier)
		}
		val category = arrayListOf("Category", MaintenanceCategory.fromInt(maintenance.category).string())
		exportedList.add(category)
		val description = arrayListOf("Description", maintenance.description)
		exportedList.add(description)

		//Operators
		if (maintenance.operators.size > 0){
			// Operators are numbered from 1, one row each.
			var operatorNum = 1
			for (operator in maintenance.operators){
				val operatorData = arrayListOf("Operator $operatorNum", operator.name)
				exportedList.add(operatorData)
				++operatorNum
			}
		}else{
			val operatorData = arrayListOf("Operators", "None")
			exportedList.add(operatorData)
		}

		//Add dates
		val scheduledData = arrayListOf("Scheduled", maintenance.scheduledDateString())
		exportedList.add(scheduledData)
		// A stored time of 0 or less prints "None".
		if (maintenance.startedDate > 0){
			val startData = arrayListOf("Started", "${maintenance.startedDateString()}, ${maintenance.startedTimeString()}")
			exportedList.add(startData)
		}else{
			val startData = arrayListOf("Started", "None")
			exportedList.add(startData)
		}
		if (maintenance.completedDate > 0){
			val completedData = arrayListOf("Completed", "${maintenance.completedDateString()}, ${maintenance.completedTimeString()}")
			exportedList.add(completedData)
		}else{
			val completedData = arrayListOf("Completed", "None")
			exportedList.add(completedData)
		}

		//Add status
		val status = arrayListOf("Status", maintenance.status().string())
		exportedList.add(status)

		//Add exportedList to page
		var rows = exportedList.size
		columnWidths = arrayListOf(100.0f, 430.0f)
		boldTextColumns = arrayListOf(1, 0)
		alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
		textColors = arrayListOf(Color.BLACK, Color.BLACK)
		pdfHelper.drawTable("Paddock Maintenance Details", rows, 2, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
		pdfHelper.addLineSpacing(20)

		//Add equipment
		if (maintenance.equipment.size > 0){
			// Each equipment item gets a name and type table, then a four-column table of hours
			// and mileage. A reading of -1 or below is absent, and a start reading without a
			// finish shows "None".
			var count = 1
			for(equipment in maintenance.equipment){
				exportedList.clear()
				val nameData = arrayListOf("Name", equipment.name)
				exportedList.add(nameData)
				//Find the equipment object
				val equipmentObject = GeneralHelper.getEquipment(equipment.equipmentId, GeneralHelper.equipment)
				// Type prints "Unknown" when the equipment id matches nothing in
				// GeneralHelper.equipment or the match has an empty type.
				var typeData = arrayListOf<String>()
				if (equipmentObject != null && equipmentObject.type.isNotEmpty()){
					typeData = arrayListOf("Type", equipmentObject.type)
				}else{
					typeData = arrayListOf("Type", "Unknown")
				}
				exportedList.add(typeData)

				val title = "Equipment $count"
				columnWidths = arrayListOf(100.0f, 430.0f)
				boldTextColumns = arrayListOf(1, 0)
				alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
				textColors = arrayListOf(Color.BLACK, Color.BLACK)
				pdfHelper.drawTable(title, 2, 2, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				exportedList.clear()
				//Add hours and milage data
				if (equipment.startHours > -1){
					if (equipment.finishHours > -1){
						val hours = arrayListOf("Start Hours", GeneralHelper.doubleToString(equipment.startHours) + " hrs", "Finish Hours",
							GeneralHelper.doubleToString(equipment.finishHours) + " hrs")
						exportedList.add(hours)
					}else{
						val hours = arrayListOf("Start Hours", GeneralHelper.doubleToString(equipment.startHours) + " hrs", "Finish Hours", "None")
						exportedList.add(hours)
					}
				}
				if (equipment.startMilage > -1){
					if (equipment.finishMilage > -1){
						val milage = arrayListOf("Start Mileage", GeneralHelper.doubleToString(equipment.startMilage) + " ${equipment.milageUnits.string()}",
							"Finish Mileage", GeneralHelper.doubleToString(equipment.finishMilage) + " ${equipment.milageUnits.string()}")
						exportedList.add(milage)
					}else{
						val milage = arrayListOf("Start Mileage", GeneralHelper.doubleToString(equipment.startMilage) + " ${equipment.milageUnits.string()}",
							"Finish Mileage", "None")
						exportedList.add(milage)
					}
				}
				// The hours and mileage table is skipped when neither start reading exists.
				if (exportedList.isNotEmpty()){
					rows = exportedList.size
					columnWidths = arrayListOf(100.0f, 165.0f, 100.0f, 165.0f)
					boldTextColumns = arrayListOf(1, 0, 1, 0)
					alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
					textColors = arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK)
					pdfHelper.drawTable("", rows, 4, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				}
                exportedList.clear()
				pdfHelper.addLineSpacing(20)
				++count
			}
		}else{
			pdfHelper.addStandardTextWithHeader("Equipment", "None", 20)
		}

		//Add paddock/collection details
		exportedList.clear()
		if (maintenance.farms.size > 0){
			// If the first paddock has a name, each paddock is listed with its details. Otherwise
			// the farms are resolved through getFarms and listed by paddock name only.
			if (maintenance.farms[0].paddocks[0].name.isNotEmpty()){
				//Add Paddock name and type
				var totalArea = 0.0
				for (farm in maintenance.farms){
					for (paddock in farm.paddocks){
						// With rotation None and year 0, paddock "North" of cultivar "Wheat" is
						// labelled "North (Wheat)".
						var paddockLabel = paddock.name + " (" + paddock.cultivarName
						if (paddock.rotation != Rotation.None.ordinal){
							val type = Rotation.valueOf(paddock.rotation)!!.string()
							paddockLabel += ", $type"
						}
						if (paddock.year > 0){
							paddockLabel += ", ${paddock.year}"
						}
						paddockLabel += ")"
						val paddockData = arrayListOf(paddock.farmName, paddockLabel)
						exportedList.add(paddockData)
						val statusStr = paddock.status().string() + if (paddock.statusUpdatedDate > 0){", " +
								GeneralHelper.getShortDateTimeString(paddock.statusUpdatedDate)} else {""}
						val areaStr = "$statusStr; " + GeneralHelper.doubleToString(paddock.actualArea) + " " + PaddockUnits.valueOf(paddock.actualUnits)!!.short()
						val areaInfo = arrayListOf("", areaStr)
						exportedList.add(areaInfo)
						// The total adds actualArea values as stored, without unit conversion, and
						// labels the sum with the general paddock unit.
						totalArea += paddock.actualArea
					}
				}
				val sizeData = arrayListOf("Total Size", GeneralHelper.doubleToString(totalArea) + " ${GeneralHelper.general.paddockUnits().string()}")
				exportedList.add(sizeData)
			}else{
				//Add collection details
				for (farm in maintenance.getFarms(farms)){
					var paddocks = ""
					if (farm.paddocks.size > 0){
						for (paddock in farm.paddocks){
							// Names are packed into lines of about 80 characters. With 78
							// characters gathered and a 5-character name next, 83 exceeds 80, so
							// the gathered line is written first. substring drops the trailing ",
							// ".
							if (paddocks.length + paddock.name.length > 80){
								val paddockData = arrayListOf(farm.name, paddocks.substring(0, paddocks.length-2))
								exportedList.add(paddockData)
								paddocks = ""
							}
							paddocks += paddock.name + ", "
						}
						val paddockData = arrayListOf(farm.name, paddocks.substring(0, paddocks.length-2))
						exportedList.add(paddockData)
					}
				}
				// This branch prints the totalSize field from the last calcPaddocksTotalSize run,
				// formatted with toString rather than doubleToString.
				val sizeData = arrayListOf("Total Size", totalSize.toString() + " ${GeneralHelper.general.paddockUnits().string()}")
				exportedList.add(sizeData)
			}
			// Area covered is printed only when it is above 0, while the screen shows any value
			// above -1.0.
			if (maintenance.areaCovered > 0){
				val areaMapped = arrayListOf("Area Covered", maintenance.areaCovered.toString() + " ${GeneralHelper.general.paddockUnits().string()}")
				exportedList.add(areaMapped)
			}
		}else{
			val paddockData = arrayListOf("None", "")
			exportedList.add(paddockData)
		}
		val farmsTitle = "Farms/" + GeneralHelper.general.paddockNomenclature().strings()
		rows = exportedList.size
		columnWidths = arrayListOf(100.0f, 430.0f)
		boldTextColumns = arrayListOf(1, 0)
		alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
		textColors = arrayListOf(Color.BLACK, Color.BLACK)
		pdfHelper.drawTable(farmsTitle, rows, 2, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
		pdfHelper.addLineSpacing(20)

		//Add conditions
		if (maintenance.conditions.size > 0){
			var count = 0
			for (conditions in maintenance.conditions){
				val title = "Conditions ${count + 1}"
				exportedList.clear()
				val dateTime = arrayListOf("Date & Time", conditions.dateTimeString())
				exportedList.add(dateTime)
				columnWidths = arrayListOf(100.0f, 430.0f)
				boldTextColumns = arrayListOf(1, 0)
				alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
				textColors = arrayListOf(Color.BLACK, Color.BLACK)
				pdfHelper.drawTable(title, 1, 2, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				exportedList.clear()
				val conditionsData = arrayListOf(
					"Air Temperature",
					GeneralHelper.doubleToString(conditions.temperature) + " " + conditions.temperatureUnits.string(),
					"Wind Speed",
					GeneralHelper.doubleToString(conditions.windSpeed) + " " + conditions.windSpeedUnits.string()
				)
				exportedList.add(conditionsData)
				val windDirectionData = arrayListOf(
					"Wind Direction From",
					conditions.windDirection.string(),
					"Relative Humidity",
					GeneralHelper.doubleToString(conditions.humidity) + "%"
				)
				exportedList.add(windDirectionData)
				columnWidths = arrayListOf(100.0f, 165.0f, 100.0f, 165.0f)
				boldTextColumns = arrayListOf(1, 0, 1, 0)
				alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
				textColors = arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK)
				pdfHelper.drawTable("", 2, 4, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				exportedList.clear()
				//Add retrieved data and associated weather station info
				val stationData = arrayListOf("Weather Station ID", conditions.weatherStationId)
				exportedList.add(stationData)
				// A retrieval date of 0 or less leaves its row out.
				if (conditions.retrievedDataDate > 0){
					val retrievedData = arrayListOf("Data Retrieved Date", conditions.retrievedDataDateString())
					exportedList.add(retrievedData)
				}
				rows = exportedList.size
				columnWidths = arrayListOf(100.0f, 430.0f)
				boldTextColumns = arrayListOf(1, 0)
				alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
				textColors = arrayListOf(Color.BLACK, Color.BLACK)
				pdfHelper.drawTable("", rows, 2, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				pdfHelper.addLineSpacing(20)
				++count
			}
		}else{
			pdfHelper.addStandardTextWithHeader("Conditions", "None", 20)
		}

		//Add fuel tickets
		if (fuelTickets.size > 0){
			var count = 0
			for (fuelTicket in fuelTickets){
				val title = "Fuel Ticket ${count + 1}"
				exportedList.clear()
				val fuelData = arrayListOf(
					"Date",
					fuelTicket.dateString(),
					"Operator",
					fuelTicket.operatorName
				)
				exportedList.add(fuelData)
				// The equipment name stays "None" when nothing in GeneralHelper.equipment has the
				// ticket's equipmentId.
				var equipmentName = "None"
				for (e in GeneralHelper.equipment) {
					if (e.id != fuelTicket.equipmentId)
						continue
					equipmentName = e.description()
					break
				}
				// The amount is printed with toString, followed by the ticket's own units.
				val equipmentData = arrayListOf("Equipment", equipmentName, "Amount", "${fuelTicket.amount} ${fuelTicket.units.string()}")
				exportedList.add(equipmentData)
				rows = exportedList.size
				columnWidths = arrayListOf(100.0f, 165.0f, 100.0f, 165.0f)
				boldTextColumns = arrayListOf(1, 0, 1, 0)
				alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
				textColors = arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK)
				pdfHelper.drawTable(title, rows, 4, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				pdfHelper.addLineSpacing(20)
				++count
			}
		}

		//Add shift logs
		if (maintenance.shifts.size > 0){
			var count = 0
			for (shift in maintenance.shifts){
				exportedList.clear()
				val operatorData = arrayListOf("Operator", shift.userName)
				exportedList.add(operatorData)
				val title = "Shift Log ${count + 1}"
				columnWidths = arrayListOf(100.0f, 430.0f)
				boldTextColumns = arrayListOf(1, 0)
				alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
				textColors = arrayListOf(Color.BLACK, Color.BLACK)
				pdfHelper.drawTable(title, 1, 2, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				exportedList.clear()
				// A finishDate of 0 or less means the shift is still open: finish prints "None"
				// and no total row is added.
				if (shift.finishDate > 0){
					val dateData = arrayListOf("Start", GeneralHelper.getShortDateTimeUTCString(shift.startDate), "Finish",
						GeneralHelper.getShortDateTimeUTCString(shift.finishDate))
					exportedList.add(dateData)
					val durData = arrayListOf("", "", "Total", shift.hoursWorkedString())
					exportedList.add(durData)
				}else{
					val dateData = arrayListOf("Start", GeneralHelper.getShortDateTimeUTCString(shift.startDate), "Finish", "None")
					exportedList.add(dateData)
				}
				rows = exportedList.size
				columnWidths = arrayListOf(100.0f, 165.0f, 100.0f, 165.0f)
				boldTextColumns = arrayListOf(1, 0, 1, 0)
				alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
				textColors = arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK)
				pdfHelper.drawTable("", rows, 4, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				exportedList.clear()
				//Build equipment list
				if (shift.equipment.size > 0){
					for (equipment in shift.equipment){
						val nameData = arrayListOf("Equipment", equipment.name)
						exportedList.add(nameData)
						columnWidths = arrayListOf(100.0f, 430.0f)
						boldTextColumns = arrayListOf(1, 0)
						alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT)
						textColors = arrayListOf(Color.BLACK, Color.BLACK)
						pdfHelper.drawTable("", 1, 2, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
						exportedList.clear()
						//Add hours and milage data
						if (equipment.startHours > -1){
							if (equipment.finishHours > -1){
								val hours = arrayListOf("Start Hours", GeneralHelper.doubleToString(equipment.startHours) + " hrs", "Finish Hours",
									GeneralHelper.doubleToString(equipment.finishHours) + " hrs")
								exportedList.add(hours)
							}else{
								val hours = arrayListOf("Start Hours", GeneralHelper.doubleToString(equipment.startHours) + " hrs", "Finish Hours", "None")
								exportedList.add(hours)
							}
						}
						if (equipment.startMilage > -1){
							if (equipment.finishMilage > -1) {
								val milage = arrayListOf(
									"Start Mileage",
									GeneralHelper.doubleToString(equipment.startMilage) + " ${equipment.milageUnits.string()}",
									"Finish Mileage",
									GeneralHelper.doubleToString(equipment.finishMilage) + " ${equipment.milageUnits.string()}"
								)
								exportedList.add(milage)
							}else{
								val milage = arrayListOf(
									"Start Mileage",
									GeneralHelper.doubleToString(equipment.startMilage) + " ${equipment.milageUnits.string()}",
									"Finish Mileage",
									"None"
								)
								exportedList.add(milage)
							}
						}
					}
				}
				//Build fuel list
				if (shift.fuelUsed > 0){
					val fuelUsedData = arrayListOf("Fuel Used", GeneralHelper.doubleToString(shift.fuelUsed) + " " + shift.fuelUnits.string(),
						"Fuel Type", shift.fuelType.string())
					exportedList.add(fuelUsedData)
				}
				//Create equipment/fuel table
				if (exportedList.isNotEmpty()){
					rows = exportedList.size
					columnWidths = arrayListOf(100.0f, 165.0f, 100.0f, 165.0f)
					boldTextColumns = arrayListOf(1, 0, 1, 0)
					alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
					textColors = arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK)
					pdfHelper.drawTable("", rows, 4, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
                    exportedList.clear()
				}
				//Build paddocks worked list
				if (shift.paddocks.size > 0){
					val headerData = arrayListOf(GeneralHelper.general.paddockNomenclature().strings())
					exportedList.add(headerData)
					// A one-column header row naming the paddocks section, drawn before the
					// paddock rows.
					pdfHelper.drawTable("", 1, 1, 20.0f, arrayListOf(530.0f), 1.0f, arrayListOf(1),
						arrayListOf(Paint.Align.LEFT), arrayListOf<Int>(Color.BLACK), false, exportedList)
					exportedList.clear()
					var totalArea = 0.0
					for (paddock in shift.paddocks){
						val paddockData = arrayListOf(paddock.farmName, paddock.name, GeneralHelper.doubleToString(paddock.areaCovered) + " " + paddock.areaUnits.short())
						exportedList.add(paddockData)
						totalArea += paddock.areaCovered
					}
					// The total uses the first paddock's units for the whole sum.
					val paddockData = arrayListOf("", "Total", GeneralHelper.doubleToString(totalArea) + " " + shift.paddocks[0].areaUnits.short())
					exportedList.add(paddockData)
					rows = exportedList.size
					columnWidths = arrayListOf(100.0f, 100.0f, 330.0f)
					boldTextColumns = arrayListOf(0, 0, 0)
					alignments = arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
					textColors = arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK)
					pdfHelper.drawTable("", rows, 3, 20.0f, columnWidths, 1.0f, boldTextColumns, alignments, textColors, false, exportedList)
				}
				pdfHelper.addLineSpacing(20)
				++count
			}
		}

		//Add notes
		if (maintenance.notes.isEmpty()){
			pdfHelper.addStandardTextWithHeader("Notes", "None", 20)
		}else{
			pdfHelper.addStandardTextWithHeader("Notes", maintenance.notes, 20)
		}

		//Add map
		if (mapBitmap != null){
			pdfHelper.finishPage()
			pdfHelper.startNewPage()
			pdfHelper.addImage(mapBitmap!!, Layout.Alignment.ALIGN_CENTER)
		}

		//Turn Pdf document into an intent
		val file = File(requireActivity().cacheDir, "PaddockMaintenance.pdf")
		pdfHelper.finishPage()
		pdfHelper.writeToFile(file)
		val uri = FileProvider.getUriForFile(
			requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", file)
		val intent = Intent(Intent.ACTION_VIEW)
		intent.setDataAndType(uri, "application/pdf")
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		// NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
		startActivity(intent)
	}
}
