/*
 * Shows one spray log from the Firebase Realtime Database and lets permitted users edit it, attach
 * files, change its status and export it as a PDF. onCreate reads the parcelled log and flags,
 * onCreateView binds the lists and the host activity's buttons, and onStart subscribes to farms,
 * users, chemicals, paddock maps, this log's fuel tickets and the log node. Each first value event
 * clears a load flag, and checkInitialLoadComplete redraws through setupSprayLogDetails once all
 * are clear. Changes on the log node refresh sprayLog in place and redraw. PDF export runs
 * createSprayLogPdf, optionally onMapReady for a map snapshot, then createPdf.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.databinding.FragmentSpraylogBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.inventory.fuel.OutgoingFuelTicketFragment
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.SprayLogFarm
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.PaddockMap
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.paddockActivities.common.ActivityFarmRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityFuelTicketRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.PaddockDetailsDialogFragment
import com.milenia.farmsimple.paddockActivities.common.SelectPaddocksFragment
import com.milenia.farmsimple.paddockActivities.common.ShiftLogFragment
import com.milenia.farmsimple.paddockActivities.common.ShiftLogRecyclerViewAdapter
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import pl.aprilapps.easyphotopicker.EasyImage
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.GeneralHelper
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
import com.milenia.farmsimple.models.activities.SprayLogStatus
import com.milenia.farmsimple.models.assets.FsUserPermissions
import java.util.ArrayList
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.content.FileProvider
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.paddockActivities.common.ActivityDueDateFragment
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import java.io.File
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.storage.FirebaseStorage
import java.io.FileOutputStream
import java.util.Date
import pl.aprilapps.easyphotopicker.DefaultCallback
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import com.milenia.farmsimple.models.activities.SprayApplication
import com.milenia.farmsimple.models.activities.SprayLogChemical
import com.milenia.farmsimple.models.inventory.TicketLinkType
import com.milenia.farmsimple.general.FsMapView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolygonOptions
import android.text.Layout
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.Rotation
import java.text.DateFormat

/**
 * Detail screen for one spray log. It mirrors farms, chemicals, users, this log's fuel tickets and
 * paddock maps from the current subscription into local lists, with one set of listeners per list.
 *
 * Shows one spray log and its related farms, chemicals, applications, fuel tickets, shift logs and
 * files. setupSprayLogDetails writes every view from sprayLog, and the user's edit rights decide
 * which views are tappable.
 *
 * Editor for one spray log. Most handlers read the lateinit sprayLog, so it must be set before
 * any of them runs.
 *
 * A fragment representing a spray log detail screen.
 */
class SprayLogDetailFragment : BaseFragment(), OnMapReadyCallback {
    /**
     * Replaced only in onCreate, from the ARG_ITEM_ID parcel when that is non-null. After that the
     * same object is changed in place by updateFromSnapshot and removeFromSnapshot from the
     * log-node listener in onStart, and setupSprayLogDetails sorts its equipment and chemicals
     * lists in place.
     */
    lateinit var sprayLog: SprayLog

    /**
     * Taken from ARG_READ_ONLY. When true, onCreate also forces showFromTicket on, onCreateView
     * hides the activity's button layout and info view and retitles the activity, and the notes
     * and add-file views stay disabled whatever the user's rights.
     */
    private var readOnly = false
    /**
     * Passed as the first argument to every userCanEditSprayLog and userCanEditSprayLogCompleted
     * check, and on its own it also stops owners from editing the started and completed dates.
     */
    private var showFromTicket = false
    /**
     * Chooses whether the farms adapter shows paddock details or the overview.
     * setupSprayLogDetails sets it when the log has farms, true for an in-progress log with
     * newPaddockSpec() and false otherwise, and the paddock details toggle flips it between
     * renders; it is applied to the adapter near the end of each render.
     */
    var showPaddocksDetail = false

    // Firebase realtime database reference
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    // Data
    var farms = ArrayList<Farm>()
    /**
     * Subscription users, cleared at the start of setupUserObservers and then only appended to,
     * one entry per id. createPdf looks operators up here by id to print their phone number and
     * address.
     */
    var users = ArrayList<FsUser>()
    /**
     * Inventory chemicals for the subscription, appended once per id by the chemicals listener and
     * sorted by name each time checkInitialLoadComplete finds every flag clear. It is passed to
     * the chemical dialogs and searched by chemId when createPdf names each chemical.
     */
    var chemicals = ArrayList<Chemical>()
    /**
     * Holds only tickets whose linkId equals sprayLog.id, because the listener in
     * setupFuelTicketsObservers queries on that. It is resorted with FuelTicketDateComparator
     * after every add, summed for the fuel total and listed in the PDF; the swipe actions also
     * remove entries from it directly.
     */
    var fuelTickets = ArrayList<FuelTicket>()

    // Loading flags
    var farmsInitialLoad = true
    /**
     * Each initial-load flag starts true and is cleared by the first onDataChange of its value
     * listener. checkInitialLoadComplete redraws only when the users, chemicals, fuel tickets,
     * spray log and farms flags are all false and no loaded farm still has paddocksInitialLoad or
     * fuelTanksInitialLoad set. The farms list filled alongside these is only ever appended to,
     * one entry per id.
     */
    var usersInitialLoad = true
    var chemicalInitialLoad = true
    var fuelTicketsInitialLoad = true
    /**
     * While true, the log-node listener ignores onChildAdded and onChildRemoved, since the first
     * batch of child events repeats fields the parcelled log already holds. The value listener on
     * the same node clears it, and value events follow the child events for the same data, so the
     * initial batch is always skipped.
     */
    var sprayLogInitialLoad = true
    /**
     * Set false once everything has loaded; nothing in this class sets it back to true.
     */
    var initialLoad = true
    /**
     * Not part of checkInitialLoadComplete. createSprayLogPdf asks about including a map only once
     * this is false, and otherwise exports straight away without one.
     */
    private var paddockMapsInitialLoad = true
    /**
     * Every paddock map in the subscription, one per id, kept current by the listener in
     * setupPaddockMapObservers. onMapReady matches the log's paddocks to these by id to draw their
     * outlines.
     */
    private var paddockMaps = ArrayList<PaddockMap>()

    /**
     * Set when onMapReady runs for a PDF export and used there to draw polygons, move the camera
     * and take the snapshot.
     */
    private var map: GoogleMap? = null

    /**
     * Inflated once in onCreateView and reused while non-null; onDestroyView sets it back to null.
     */
    private var _binding: FragmentSpraylogBinding? = null
    /**
     * Throws once _binding is null; the listener callbacks in this class redraw through view?.let
     * and findViewById rather than through this getter.
     */
    private val binding get() = _binding!!
    /**
     * This view and the buttons and text views below it are looked up on the host activity, not in
     * the binding, so the activity layout must contain those ids; configureSprayLogButtons and
     * configSprayLogButtonsView dereference them with !!.
     */
    private var buttonsView: LinearLayout? = null
    private var approvalView: LinearLayout? = null
    private var infoView: LinearLayout? = null
    private var approvalInfoTextView: TextView? = null
    private var infoTextView: TextView? = null
    private var startButton: Button? = null
    private var holdButton: Button? = null
    private var finishButton: Button? = null
    private var approveToStartButton: Button? = null
    private var restartButton: Button? = null
    /**
     * Filled in onCreateView from the platform's short animation time resource.
     */
    private var shortAnimationDuration: Int = 0
    /**
     * The description or notes field that currently has focus, set and cleared by the focus
     * listener from setupEditTextListeners. Clearing its focus before a redraw, a file open or
     * onStop makes that listener run first, so typed text is written to the log before the field
     * is overwritten or the screen is left.
     */
    private var focusedEditText: EditText? = null

    // UI variables
    private var farmsRecyclerView: RecyclerView? = null
    private var filesRecyclerView: RecyclerView? = null
    private var chemicalsRecyclerView: RecyclerView? = null
    private var applicationsRecyclerView: RecyclerView? = null
    private var fuelTicketsRecyclerView: RecyclerView? = null
    private var shiftLogRecyclerView: RecyclerView? = null

    /**
     * Paddock area total in the subscription's paddock units, recomputed by calcPaddocksTotalSize
     * on each render of a log with farms, and before finishing when still zero. It is handed to
     * the chemical, calculator and usage dialogs and feeds the estimated chemical totals in the
     * PDF.
     */
    private var totalSize = 0.0
    /**
     * Sum of the converted sizes of paddocks whose status is completed; only the branch of
     * calcPaddocksTotalSize that reads farm names from the log's own paddocks adds to it.
     */
    private var totalSprayed = 0.0

    // For use in EasyPhotoLib
    private var currentRequest = 0
    /**
     * Decided once in onCreate from the user's file permission and, in one case, the
     * PurchaseOrders feature; setupSprayLogDetails keeps the add-file view disabled while it is
     * false.
     */
    private var canAddFiles = false
    /**
     * True while a download started by openFile is running; openFile and the add-file view do
     * nothing while it is set. Success and failure of that download both reset it.
     */
    var downloadingFile = false
    /**
     * Map snapshot for the last page of the PDF. createPdf adds a map page only when this is
     * non-null, and the NO choice and the no-polygon path set it to null before exporting.
     */
    private var mapBitmap: Bitmap? = null
    var uploadedFilePath: String? = null

    /**
     * Callback interfaces passed to the list adapters. The index-based ones report a position in
     * the list the adapter was given, which the handlers below use to pick the log's chemical,
     * application, fuel ticket or shift log.
     */
    interface OnPaddockListInteractionListener {
        fun onListInteractionListener(paddock: ActivityPaddock)
    }

    interface OnFarmListInteractionListener {
        fun onListInteractionListener(farm: SprayLogFarm)
    }

    interface OnChemicalListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    interface OnApplicationListInteractionListener {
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

    /**
     * Argument keys read in onCreate; callers put the spray log parcel under ARG_ITEM_ID and the
     * two boolean flags under the other two keys.
     */
    companion object {
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"
        const val ARG_SHOW_FROM_TICKET = "item_shown_from_ticket"
        val preferredWaterRateCacheKey = "PreferredWaterRate"
    }

    /**
     * Registered at construction, as the activity result API requires before the fragment is
     * created. The branch taken is chosen by currentRequest, which addChangePhoto sets just before
     * each launch: 0 when only the camera was requested, 1 when only storage writing was, 2 when
     * both were. An empty result map, as on a cancelled request, opens nothing.
     */
    private val requestMultiplePermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            when (currentRequest) {
                // Only the camera was asked for: if granted, the chooser offers camera and
                // gallery; otherwise only the gallery opens.
                0 -> {
                    if (permissions.isNotEmpty()) {
                        // Check for permissions and open chooser for photo
                        if (permissions[Manifest.permission.CAMERA] == true) {
                            EasyImage.openChooserWithGallery(
                                this,
                                "Add Photo to Spray Log",
                                0
                            )
                        } else {
                            EasyImage.openGallery(
                                this, 0
                            )
                        }
                    }
                }
                // The camera was already granted and only storage writing was asked for. Without
                // it the user is told the photo cannot be saved, and OK still opens the chooser
                // with the camera.
                1 -> {
                    if (permissions.isNotEmpty()) {
                        if (permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true) {
                            EasyImage.openChooserWithGallery(
                                this,
                                "Add Photo to Spray Log",
                                0
                            )
                        } else {
                            val snackbar = Snackbar.make(
                                requireView(),
                                "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                                Snackbar.LENGTH_INDEFINITE
                            ).setAction("OK") {
                                EasyImage.openChooserWithGallery(
                                    this,
                                    "Add Photo to Spray Log",
                                    0
                                )
                            }
                            // Raised to five lines so the long permission message is not cut off.
                            snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).maxLines =
                                5
                            snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)
                                .setTextColor(
                                    Color.WHITE
                                )
                            snackbar.show()
                        }
                    }
                }
                // Both were asked for. The camera is checked first: without it the gallery opens
                // whatever the storage answer, and with it the storage answer only decides whether
                // the warning snackbar comes first.
                2 -> {
                    if (permissions.isNotEmpty()) {
                        if (permissions[Manifest.permission.CAMERA] == true) {
                            if (permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true) {
                                // permissions needed for saving to external storage to Gallery granted
                                EasyImage.openChooserWithGallery(
                                    this,
                                    "Add Photo to Spray Log",
                                    0
                                )
                            } else {
                                // permissions for saving photo to Gallery not granted. Show message
                                val snackbar = Snackbar.make(
                                    requireView(),
                                    "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                                    Snackbar.LENGTH_INDEFINITE
                                ).setAction("OK") {
                                    EasyImage.openChooserWithGallery(
                                        this,
                                        "Add Photo to Spray Log",
                                        0
                                    )
                                }
                                snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).maxLines =
                                    5
                                snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)
                                    .setTextColor(
                                        Color.WHITE
                                    )
                                snackbar.show()
                            }
                        } else {
                            // Camera permission not granted. Open the gallery only
                            EasyImage.openGallery(
                                this, 0
                            )
                        }
                    }
                }
            }
        }

    // Adapters
    /**
     * Adapter for the spray log's farms and their paddocks
     */
    private val farmsAdapter: ActivityFarmRecyclerViewAdapter =
        ActivityFarmRecyclerViewAdapter(object : OnFarmListInteractionListener {
            // Opens the paddock selector for this log with the tapped farm preselected.
            override fun onListInteractionListener(farm: SprayLogFarm) {
                // Every list listener reads the lateinit sprayLog, so a tap throws if no spray log
                // was loaded from the arguments.
                SelectPaddocksFragment.newInstance(
                    sprayLog,
                    selectedFarmId = farm.id
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        }, object : OnPaddockListInteractionListener {
            // A paddock tap opens its details dialog, passing a PaddockDetailsListener built on
            // this fragment.
            override fun onListInteractionListener(paddock: ActivityPaddock) {
                val fragment = PaddockDetailsDialogFragment.newInstance(
                    PaddockDetailsListener(this@SprayLogDetailFragment),
                    paddock
                )
                fragment.show(requireActivity().supportFragmentManager, "dialog")
            }
        })

    /**
     *  Adapter for the spray log's chemicals
     */
    private val chemicalsAdapter: SprayLogChemicalRecyclerViewAdapter =
        SprayLogChemicalRecyclerViewAdapter(object : OnChemicalListInteractionListener {
            // The adapter index selects the log's chemical. totalSize and the inventory list are
            // passed as they stand at tap time, so a total not yet recomputed reaches the dialog
            // unchanged.
            override fun onListInteractionListener(index: Int) {
                SprayChemicalFragment.newInstance(
                    sprayLog,
                    index,
                    totalSize,
                    chemicals,
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        })

    /**
     *  Adapter for the spray log's applications
     */
    private val applicationsAdapter: SprayLogApplicationRecyclerViewAdapter =
        SprayLogApplicationRecyclerViewAdapter(object : OnApplicationListInteractionListener {
            // Existing applications open with a null listener, whereas the add-application view
            // passes a SprayLogDetailFragmentListener.
            override fun onListInteractionListener(index: Int) {
                SprayApplicationFragment.newInstance(
                    null,
                    sprayLog,
                    index,
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        })

    /**
     *  Adapter for the fuel tickets of the activity
     */
    private val fuelTicketsAdapter: ActivityFuelTicketRecyclerViewAdapter =
        ActivityFuelTicketRecyclerViewAdapter(object : OnFuelTicketListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // The index comes from the adapter and may no longer fit fuelTickets after a
                // listener update, so an out-of-range index shows an alert instead of throwing.
                // Example: with two tickets, index 2 fails the check.
                if (index > -1 && index < fuelTickets.size) {
                    val ticket = fuelTickets[index]
                    // The ticket's farm is looked up among the loaded farms and its equipment in
                    // Factory.equipment before the ticket dialog opens for this log.
                    val fuelTicketFarm = Factory.getFuelTicketFarm(
                        ticket, farms
                    )
                    val fuelTicketEquipment =  Factory.getFuelTicketEquipment(
                        ticket, Factory.equipment
                    )
                    OutgoingFuelTicketFragment.newInstance(
                        ticket, sprayLog = sprayLog,
                        farm = fuelTicketFarm,
                        equipment = fuelTicketEquipment
                    ).show(requireActivity().supportFragmentManager, "dialog")
                } else {
                    Factory.displayAlert(
                        context,
                        "Invalid Ticket",
                        "Error Retrieving Fuel Ticket"
                    )
                }
            }
        })

    /**
     *  Adapter for the shift log entries of the activity
     */
    private val shiftLogsAdapter: ShiftLogRecyclerViewAdapter =
        ShiftLogRecyclerViewAdapter(object : OnActivityShiftLogListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // Opens the tapped shift log by its index within this spray log's shifts.
                ShiftLogFragment.newInstance(
                    sprayLog = sprayLog, shiftLogIndex = index, readOnly = false
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        })

    /**
     *  Adapter for the files of the activity
     */
    private val filesAdapter: FilesRecyclerViewAdapter =
        FilesRecyclerViewAdapter(object : OnFilesListInteractionListener {
            override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
                // Clearing focus first lets the edit-text focus listener write any typed
                // description or notes before the file viewer takes over.
                if (focusedEditText != null && focusedEditText!!.hasFocus()) focusedEditText!!.clearFocus()
                openFile(selectedFile)
            }
        })

    /**
     * Runs its setup only when arguments exist; without them sprayLog stays unset and EasyImage is
     * not configured here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { bundle ->
            if (bundle.containsKey(ARG_ITEM_ID)) {
                // Load the spray log that was passed
                val requested: SprayLog?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33 and later take the class argument; earlier versions use the
                    // deprecated untyped call.
                    requested = bundle.getParcelable(ARG_ITEM_ID, SprayLog::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    requested = bundle.getParcelable(ARG_ITEM_ID)
                }
                // A null parcel leaves sprayLog uninitialised, and the first later read of it
                // throws.
                if (requested != null) sprayLog = requested
            }
            if (bundle.containsKey(ARG_READ_ONLY)) {
                readOnly = bundle.getBoolean(ARG_READ_ONLY)
            }
            if (bundle.containsKey(ARG_SHOW_FROM_TICKET)) {
                showFromTicket = bundle.getBoolean(ARG_SHOW_FROM_TICKET)
            }
            // Read-only display is treated like the from-ticket view for every edit-rights check.
            if (readOnly) showFromTicket = true
            // When Factory.subscriptionCheckedStatus() is true, adding files also needs the
            // PurchaseOrders feature unlocked; when it is false only userCanAddFiles decides.
            // Example: a checked subscription without that feature leaves canAddFiles false even
            // for a user allowed to add files.
            if (Factory.subscriptionCheckedStatus()) {
                if (Factory.checkIfFeatureUnlocked(Feature.PurchaseOrders, requireContext())) {
                    // PurchaseOrders feature unlocked. Allow users to add files based on permissions
                    canAddFiles = Factory.userCanAddFiles(Factory.getUser())
                }
            } else canAddFiles = Factory.userCanAddFiles(Factory.getUser())
            // Setup image processing library
            EasyImage.configuration(requireContext())
                .setImagesFolderName("farmSimple")
                .setCopyTakenPhotosToPublicGalleryAppFolder(true)
                .setAllowMultiplePickInGallery(false)
        }
    }

    /**
     * Binds each list to its adapter, wires the edit fields and the activity's buttons, and draws
     * the log once before any database listener has reported.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Keeps an existing binding, so a view recreated while one is still held reuses it.
        if (_binding == null) {
            _binding = FragmentSpraylogBinding.inflate(inflater, container, false)
        }

        farmsRecyclerView = binding.spraylogFarmList
        farmsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        farmsRecyclerView!!.adapter = farmsAdapter
        // Each adapter is cleared as it is attached so rows from an earlier view are not shown
        // before the first render refills them.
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
        // Drawn from the parcelled log before onStart attaches listeners, so the screen shows data
        // without waiting for the database.
        setupSprayLogDetails(view)

        binding.textViewOperators.setOnClickListener { operatorsClicked() }
        binding.textViewDue.setOnClickListener { dueDateClicked() }

        // The current crop and notes are captured here. The keyboard Done path compares against
        // these captured values, while the focus-loss path compares against sprayLog's live
        // values.
        setupEditTextListeners(binding.editTextDescription, "crop", sprayLog.crop)
        setupEditTextListeners(binding.editTextNotes, "notes", sprayLog.notes)

        binding.editTextDescription.clearFocus()

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime) // Retrieve and cache the system's default "short" animation time.


        val mapView = binding.mapView
        // The map view in the binding is given the saved state through onCreate, which MapView
        // needs before it can draw.
        mapView.onCreate(savedInstanceState)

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

        // Drawn once here from the parcelled log; the log-node listener redraws it on each changed
        // field unless the screen is read-only.
        configureSprayLogButtons()

        // The shift-log section shows only when GeneralHelper.enterpriseAvailable() is true; its
        // list is still set up either way.
        if (GeneralHelper.enterpriseAvailable()) {
            binding.shiftsLinearLayout.visibility = View.VISIBLE
        } else {
            binding.shiftsLinearLayout.visibility = View.GONE
        }

        if (!readOnly) {
            // Swipe-to-delete is attached once, from the rights at view creation; a later change
            // in rights neither adds nor removes it until the view is created again.
            if (GeneralHelper.userCanEditSprayLog(showFromTicket, sprayLog)) {
                initSprayChemicalSwipe()
                initSprayApplicationsSwipe()
                initFuelTicketsSwipe()
                initShiftLogSwipe()
                initFilesSwipe()
            }

            // Button listeners are set whenever the screen is editable; which buttons are visible
            // and enabled is left to configureSprayLogButtons.
            startButton!!.setOnClickListener { startButtonClicked() }
            holdButton!!.setOnClickListener { holdResumeButtonClicked() }
            finishButton!!.setOnClickListener { finishButtonClicked() }
            restartButton!!.setOnClickListener { restartButtonClicked() }
            approveToStartButton!!.setOnClickListener { approveToStartButtonClicked() }

        } else {
            // Read-only hides the activity's whole spraylog_buttons layout and the info view;
            // configureSprayLogButtons still ran above, but its result is hidden here.
            val buttonsLayout = requireActivity().findViewById<LinearLayout>(R.id.spraylog_buttons)
            buttonsLayout.visibility = View.GONE
            infoView?.visibility = View.GONE
        }

        if (readOnly) requireActivity().title = "Spray Log History"

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With the binding released, the binding getter throws until onCreateView inflates again.
        _binding = null
    }

    /**
     * Attaches every database listener each time the fragment starts and registers each with the
     * BaseFragment helpers appendChildFirebaseObserver and appendValueFirebaseObserver. The value
     * listeners clear the load flags, which lets checkInitialLoadComplete redraw.
     */
    override fun onStart() {
        super.onStart()

        // Only the adapter's farms are cleared; the farms list persists across starts, and the id
        // check in the farm listener stops re-delivered farms from being added twice.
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
        // Listens on the log node itself, so each child event carries one field of the log, which
        // updateFromSnapshot or removeFromSnapshot applies to sprayLog before the screen is
        // redrawn.
        val thisSprayLogListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                // Skipped during the first load because the initial child events repeat fields the
                // parcel already supplied; later additions are applied.
                if (!sprayLogInitialLoad) {
                    sprayLog.updateFromSnapshot(dataSnapshot)
                    view?.let { setupSprayLogDetails(it) }
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                // Applied even during the first load. A changed field may be the status, so the
                // activity buttons are reconfigured too unless the screen is read-only.
                sprayLog.updateFromSnapshot(dataSnapshot)
                view?.let {
                    setupSprayLogDetails(it)
                    if (!readOnly) configureSprayLogButtons()
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // A removed field is applied to sprayLog only after the first load, then the
                // screen is redrawn.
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

        // Fires after the child events for the same data, so by the time the flag clears, the
        // initial fields have already been skipped. Later changes to the log also fire it, calling
        // checkInitialLoadComplete again.
        val thisSprayLogValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                sprayLogInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        thisSprayLogRef.addValueEventListener(thisSprayLogValueListener)
        this.appendValueFirebaseObserver(thisSprayLogRef, thisSprayLogValueListener)
    }

    override fun onStop() {
        super.onStop()
        // Clearing focus here runs the focus listener, which writes any unsaved description or
        // notes before the fragment stops.
        if (focusedEditText != null && focusedEditText!!.hasFocus()) focusedEditText!!.clearFocus()
    }

    /**
     * Redraws only when every list has had its first value event. Example: users, chemicals,
     * tickets and the log have loaded and all farms are in, but one farm still has
     * paddocksInitialLoad true; nothing happens until a later call finds that flag clear. Once all
     * flags are clear they stay clear, so each later value event, such as a chemical edit, sorts
     * chemicals and redraws again.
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
            // Sorted here because the chemicals listener appends in the database's default key
            // order.
            chemicals.sortBy { it.name }
            // The view check covers value events arriving after onDestroyView, when requireView
            // would throw.
            if (view != null) setupSprayLogDetails(requireView())
        }
    }

    /**
     * Mirrors the subscription's farms into farms and, for each farm the first time it is seen,
     * attaches listeners to that farm's paddocks and fuel tanks under the farm's own URL.
     */
    private fun setupFarmObservers() {
        val db = this.db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        val childListener = object: ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val farm = Farm(dataSnapshot.key!!, dataSnapshot)
                var doAdd = true
                // A farm id already in the list is skipped, so children re-delivered after a
                // restart add nothing and attach no second set of farm listeners.
                for (currenfarm in farms) {
                    if (currenfarm.id == farm.id) {
                        doAdd = false
                        break
                    }
                }
                if (doAdd) {
                    farms.add(farm)

                    // paddock listeners
                    val paddockDb = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")
                    // Paddocks are read from the farm's own URL, ordered by name, with a value
                    // listener alongside; FarmPaddocksValueListener is given this fragment and the
                    // farm, whose paddocksInitialLoad is part of checkInitialLoadComplete's
                    // condition.
                    val paddockChildListener = FarmPaddocksChildListener(farm)
                    paddockDb.orderByChild("name").addChildEventListener(paddockChildListener)
                    appendChildFirebaseObserver(paddockDb, paddockChildListener)
                    val paddocksValueListener = FarmPaddocksValueListener(farm, this@SprayLogDetailFragment)
                    paddockDb.addValueEventListener(paddocksValueListener)
                    appendValueFirebaseObserver(paddockDb, paddocksValueListener)

                    // Fuel Tanks
                    val fuelTankDb = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("fuelTanks")
                    // Fuel tanks get the same child and value listener pair, and the farm's
                    // fuelTanksInitialLoad also gates the first redraw.
                    val fuelTankChildListener = FarmFuelTankChildListener(farm)
                    fuelTankDb.orderByChild("name").addChildEventListener(fuelTankChildListener)
                    this@SprayLogDetailFragment.appendChildFirebaseObserver(fuelTankDb, fuelTankChildListener)
                    val fuelTanksValueListener = FarmFuelTanksValueListener(farm, this@SprayLogDetailFragment)
                    fuelTankDb.addValueEventListener(fuelTanksValueListener)
                    this@SprayLogDetailFragment.appendValueFirebaseObserver(fuelTankDb, fuelTanksValueListener)

                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        // Ordered by name, so farms are appended in name order during the first load.
        db.orderByChild("name").addChildEventListener(childListener)
        appendChildFirebaseObserver(db, childListener)
        val valueListener = object: ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {
                this@SprayLogDetailFragment.farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        db.addValueEventListener(valueListener)
        appendValueFirebaseObserver(db, valueListener)
    }
    /**
     * Mirrors inventory chemicals into chemicals, appending each id once; only onChildAdded
     * changes the list.
     */
    private fun setupChemicalsObservers() {
        val chemicalsRef = db.child("subscribers/${GeneralHelper.subscription.id}/chemicals")
        val chemicalListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key
                val chemical = Chemical(id!!, dataSnapshot)
                var doAdd = true
                for (currentChemical in this@SprayLogDetailFragment.chemicals) {
                    if (currentChemical.id == chemical.id) {
                        doAdd = false
                        break
                    }
                }
                if (doAdd) {
                    this@SprayLogDetailFragment.chemicals.add(chemical)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        chemicalsRef.addChildEventListener(chemicalListener)
        appendChildFirebaseObserver(chemicalsRef, chemicalListener)
        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                this@SprayLogDetailFragment.chemicalInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        chemicalsRef.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(chemicalsRef, valueEventListener)
    }

    /**
     * Mirrors subscription users into users for the PDF's operator contact rows; the list is
     * cleared first so each start rebuilds it.
     */
    private fun setupUserObservers() {
        this.users.clear()
        val db = this.db.child("subscribers/${GeneralHelper.subscription.id}/users")
        // Attach a listener to read the data at our users reference
        val childListener = object: ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val fsUser = FsUser(dataSnapshot.key!!, dataSnapshot)
                var doAdd = true
                for (currentfsUser in this@SprayLogDetailFragment.users) {
                    if (currentfsUser.id == fsUser.id) {
                        doAdd = false
                        break
                    }
                }
                if (doAdd) {
                    this@SprayLogDetailFragment.users.add(fsUser)
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        db.addChildEventListener(childListener)
        appendChildFirebaseObserver(db, childListener)
        val valueEventListener = object : ValueEventListener{
            override fun onCancelled(databaseError: DatabaseError) {            }

            override fun onDataChange(p0: DataSnapshot) {
                this@SprayLogDetailFragment.usersInitialLoad = false
                checkInitialLoadComplete()
            }
        }
        db.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(db, valueEventListener)
    }

    /**
     * Keeps fuelTickets to the tickets linked to this log; both listeners below use the same
     * linkId query on sprayLog.id.
     */
    private fun setupFuelTicketsObservers() {
        val fuelTicketsRef = db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets")
        val ticketListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val ticket = FuelTicket(dataSnapshot.key!!, dataSnapshot)
                var doAdd = true
                for (currentTicket in fuelTickets) {
                    if (currentTicket.id == ticket.id) {
                        doAdd = false
                        break
                    }
                }
                if (doAdd) {
                    fuelTickets.add(ticket)
                }
                // sort the fuel tickets
                if (fuelTickets.size > 1) {
                    // Resorted on every add, even when the ticket was a duplicate and skipped, so
                    // the list stays in FuelTicketDateComparator order.
                    fuelTickets.sortWith(FuelTicketDateComparator<FuelTicket>())
                }
            }

            // A changed ticket that no longer carries this log's id is dropped; otherwise it
            // replaces the old entry at the same position without a resort. A ticket not already
            // in the list is ignored here.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val ticket = FuelTicket(dataSnapshot.key!!, dataSnapshot)
                val pos = fuelTickets.indexOfFirst {currTkt -> currTkt.id == ticket.id }
                if (pos > -1) {
                    if (ticket.linkId != sprayLog.id) {
                        fuelTickets.removeAt(pos)
                    }
                    else {
                        fuelTickets[pos] = ticket
                    }
                }

            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // The ticket is rebuilt from the snapshot only for its id, which locates the entry
                // to remove.
                val ticket = FuelTicket(dataSnapshot.key!!, dataSnapshot)
                val pos = fuelTickets.indexOfFirst {currTkt -> currTkt.id == ticket.id }
                if (pos > -1) {
                    fuelTickets.removeAt(pos)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Requires sprayLog to be set before this runs, otherwise reading it throws. Only tickets
        // whose linkId equals this log's id are delivered.
        fuelTicketsRef.orderByChild("linkId").equalTo(sprayLog.id).addChildEventListener(ticketListener)
        appendChildFirebaseObserver(fuelTicketsRef, ticketListener)
        val loadListener = object: ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {
                this@SprayLogDetailFragment.fuelTicketsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        fuelTicketsRef.orderByChild("linkId").equalTo(sprayLog.id).addValueEventListener(loadListener)
        appendValueFirebaseObserver(fuelTicketsRef, loadListener)
    }

    /**
     * Mirrors every paddock map in the subscription, not only this log's, so onMapReady can find
     * outlines by paddock id.
     */
    private fun setupPaddockMapObservers() {
        val dbRef = db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaps")
        val dbObserver = object: ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val currentPaddockMap = PaddockMap(dataSnapshot.key!!, dataSnapshot)
                // update in paddock maps list
                var pos = -1
                // Finds the position of the map with the same id; a change to a map not yet in the
                // list is ignored.
                for (paddockMap in this@SprayLogDetailFragment.paddockMaps) {
                    if (paddockMap.id == currentPaddockMap.id) {
                        pos = this@SprayLogDetailFragment.paddockMaps.indexOf(paddockMap)
                        break
                    }
                }
                if (pos > -1) {
                    this@SprayLogDetailFragment.paddockMaps[pos] = currentPaddockMap
                }
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val paddockMap = PaddockMap(dataSnapshot.key.toString(), dataSnapshot)
                var doAdd = true
                for (currPaddockMapIndex in this@SprayLogDetailFragment.paddockMaps) {
                    if (currPaddockMapIndex.id == paddockMap.id) {
                        doAdd = false
                        break
                    }
                }
                if (doAdd) {
                    this@SprayLogDetailFragment.paddockMaps.add(paddockMap)
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val paddockMap = PaddockMap(dataSnapshot.key!!, dataSnapshot)
                var doDelete: Boolean = false
                // Starts at 0 but is used only when doDelete shows a match was found.
                var pos = 0
                for (currPaddockMap in this@SprayLogDetailFragment.paddockMaps) {
                    if (currPaddockMap.id == paddockMap.id) {
                        pos = this@SprayLogDetailFragment.paddockMaps.indexOf(currPaddockMap)
                        doDelete =true
                        break
                    }
                }
                if (doDelete) {
                    this@SprayLogDetailFragment.paddockMaps.removeAt(pos)
                }
            }
        }
        dbRef.addChildEventListener(dbObserver)
        appendChildFirebaseObserver(dbRef, dbObserver)
        val valueObserver = object: ValueEventListener{
            // Only records that the maps have loaded; unlike the other value listeners it does not
            // call checkInitialLoadComplete, since the maps are used only for PDF export.
            override fun onDataChange(p0: DataSnapshot) {
                this@SprayLogDetailFragment.paddockMapsInitialLoad = false
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        dbRef.addValueEventListener(valueObserver)
        this@SprayLogDetailFragment.appendValueFirebaseObserver(dbRef, valueObserver)
    }

    /**
     * Rewrites every section of the screen from sprayLog and sets each click listener again,
     * replacing the one from the previous render. It is called from onCreateView, from the
     * log-node listener and from checkInitialLoadComplete, so it runs many times and must not
     * assume a fresh view.
     */
    internal fun setupSprayLogDetails(viewRoot: View) {
        if (sprayLog != null) {
            val mSprayLog = sprayLog

            // remove focus if applicable
            if (focusedEditText != null) {
                // Clearing focus first runs the focus listener, which may write the field's text
                // to the log before this render overwrites it.
                if (focusedEditText!!.hasFocus()) {
                    focusedEditText!!.clearFocus()
                }
            }

            // update the operators' name(s)
            val operators = viewRoot.findViewById<TextView>(R.id.textViewOperators)

            // Operators are editable only with both user.sprayLogEnabled() and
            // userCanEditSprayLog; an empty list then reads as a prompt to select, and for other
            // users as none.
            if (GeneralHelper.user.sprayLogEnabled() && GeneralHelper.userCanEditSprayLog(showFromTicket, mSprayLog)) {
                if (mSprayLog.operators.size == 0) {
                    operators.text = getString(R.string.select)
                } else {
                    operators.text = mSprayLog.getOperatorNames()
                }
                operators.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                operators.isEnabled = true
            } else {
                if (mSprayLog.operators.size == 0) {
                    operators.text = getString(R.string.none)
                } else {
                    operators.text = mSprayLog.getOperatorNames()
                }
                operators.setTextColor(Color.DKGRAY)
                operators.isEnabled = false
            }

            // update the due text view
            val due = viewRoot.findViewById<TextView>(R.id.textViewDue)
            // The due date text is always written; only its colour and enabled state depend on
            // rights.
            due.text = mSprayLog.dueDateString()
            if (GeneralHelper.user.sprayLogEnabled() && GeneralHelper.userCanEditSprayLog(
                    showFromTicket,
                    mSprayLog
                )
            ) {
                due.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                due.isEnabled = true
            } else {
                due.setTextColor(Color.DKGRAY)
                due.isEnabled = false
            }

            // update contract checkbox
            val contractCheckbox =
                viewRoot.findViewById<CheckBox>(R.id.contract_job_check_box)
            // The checkbox always mirrors the stored flag; when editable, each click writes its
            // new checked state as contract.
            contractCheckbox.isChecked = mSprayLog.contract
            if (GeneralHelper.user.sprayLogEnabled() && GeneralHelper.userCanEditSprayLog(
                    showFromTicket,
                    mSprayLog
                )
            ) {
                contractCheckbox.isEnabled = true
                contractCheckbox.setOnClickListener {
                    sprayLog.update(
                        hashMapOf(
                            "contract" to contractCheckbox.isChecked
                        )
                    )
                }
            } else {
                // Without rights the box keeps showing the stored value, greyed and disabled.
                contractCheckbox.setTextColor(Color.DKGRAY)
                contractCheckbox.isEnabled = false
            }

            // update the started text view
            val startedTextView = viewRoot.findViewById<TextView>(R.id.textViewStarted)
            val startedTimeTextView =
                viewRoot.findViewById<TextView>(R.id.spraylog_started_time_text_view)

            // A started date of 0 or less means not started, and both the date and time views are
            // hidden.
            if (mSprayLog.startedDate > 0) {
                startedTextView.text = mSprayLog.startedDateString()
                startedTimeTextView.text = mSprayLog.startedTimeString()

                startedTextView.visibility = View.VISIBLE
                startedTimeTextView.visibility = View.VISIBLE

                // Only an owner, not viewing from a ticket, may change the started date, and only
                // while the log is not charged out. Example: an owner viewing a charged-out log
                // sees the dates but cannot tap them.
                if (GeneralHelper.user.permissions() == FsUserPermissions.Owner && !showFromTicket) {
                    if (!mSprayLog.chargedOut) {
                        startedTextView.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.text_link
                            )
                        )
                        startedTimeTextView.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.text_link
                            )
                        )
                        startedTextView.isEnabled = true
                        startedTimeTextView.isEnabled = true

                        startedTextView.setOnClickListener {
                            startedDateClicked()
                        }
                        startedTimeTextView.setOnClickListener {
                            startedDateClicked()
                        }
                    } else {
                        startedTextView.isEnabled = false
                        startedTimeTextView.isEnabled = false
                    }
                } else {
                    startedTextView.isEnabled = false
                    startedTimeTextView.isEnabled = false
                }
            } else {
                startedTextView.visibility = View.GONE
                startedTimeTextView.visibility = View.GONE
            }

            // update the completed text view
            val completedTextView =
                viewRoot.findViewById<TextView>(R.id.textViewCompleted)
            val completedTimeTextView =
                viewRoot.findViewById<TextView>(R.id.spraylog_completed_time_text_view)

            // The completed date follows the same rules: hidden when 0 or less, editable only by
            // an owner, not from a ticket, on a log not charged out.
            if (mSprayLog.completedDate > 0) {
                completedTextView.text = mSprayLog.completedDateString()
                completedTimeTextView.text = mSprayLog.completedTimeString()

                completedTextView.visibility = View.VISIBLE
                completedTimeTextView.visibility = View.VISIBLE

                if (GeneralHelper.user.permissions() == FsUserPermissions.Owner && !showFromTicket) {
                    if (!mSprayLog.chargedOut) {
                        completedTextView.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.text_link
                            )
                        )
                        completedTimeTextView.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.text_link
                            )
                        )
                        completedTextView.isEnabled = true
                        completedTimeTextView.isEnabled = true

                        completedTextView.setOnClickListener {
                            completedDateClicked()
                        }
                        completedTimeTextView.setOnClickListener {
                            completedDateClicked()
                        }
                    } else {
                        completedTextView.isEnabled = false
                        completedTimeTextView.isEnabled = false
                    }
                } else {
                    completedTextView.isEnabled = false
                    completedTimeTextView.isEnabled = false
                }
            } else {
                completedTextView.visibility = View.GONE
                completedTimeTextView.visibility = View.GONE
            }

            // update the status view
            val statusImageView =
                viewRoot.findViewById<ImageView>(R.id.spraylog_status_image_view)
            val imageViewContext = statusImageView.context
            // The icon and its tint come from statusIcon() and statusColour(), and the status text
            // takes its colour from the status itself.
            ImageViewCompat.setImageTintList(
                statusImageView,
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        imageViewContext,
                        mSprayLog.statusColour()
                    )
                )
            )
            statusImageView.setImageResource(mSprayLog.statusIcon())

            val statusTextView = viewRoot.findViewById<TextView>(R.id.textViewStatus)
            statusTextView.text = mSprayLog.status().string()
            val status = viewRoot.findViewById<TextView>(R.id.textViewStatus)
            status.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    mSprayLog.status().colour()
                )
            )

            // update the spray description edit text, keeping the placeholder off a focused field
            val textViewDescription =
                viewRoot.findViewById<EditText>(R.id.editTextDescription)
            // With rights, an empty crop shows grey placeholder text as the field's actual text,
            // but only while unfocused, so a redraw never puts the placeholder under the cursor of
            // someone typing; the focus listener removes it when the field gains focus.
            if (GeneralHelper.user.sprayLogEnabled() && GeneralHelper.userCanEditSprayLog(
                    showFromTicket,
                    mSprayLog
                )
            ) {
                textViewDescription.isEnabled = true
                if (mSprayLog.crop.isEmpty()) {
                    if (!textViewDescription.hasFocus()) {
                        textViewDescription.setText("Leave your spray log description here")
                        textViewDescription.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                } else {
                    textViewDescription.setText(mSprayLog.crop)
                    textViewDescription.setTextColor(Color.BLACK)
                }
            } else {
                textViewDescription.setText(mSprayLog.crop)
                textViewDescription.isEnabled = false
                textViewDescription.setTextColor(Color.DKGRAY)
            }

            // display the spray equipment details
            val equipmentDetailLine1: TextView =
                viewRoot.findViewById(R.id.equipment_detail_line1)
            val equipmentDetailLine2: TextView =
                viewRoot.findViewById(R.id.equipment_detail_line2)
            // An empty equipment id and nozzle with water rate and tank water both at -1.0 mean no
            // equipment details have been entered.
            if (mSprayLog.equipmentId == "" && mSprayLog.nozzle == "" && mSprayLog.waterRate == -1.0 && mSprayLog.totalWaterInTank == -1.0) {
                // This branch checks only userCanEditSprayLog, not sprayLogEnabled, when choosing
                // the prompt over the plain message.
                if (GeneralHelper.userCanEditSprayLog(showFromTicket, mSprayLog)) {
                    equipmentDetailLine1.text = "Select Spray Equipment"
                    equipmentDetailLine2.visibility = View.GONE

                    viewRoot.findViewById<View>(R.id.equipment_disclosure_indicator).visibility =
                        View.VISIBLE
                } else {
                    equipmentDetailLine1.text = "No spray equipment details"
                    equipmentDetailLine2.visibility = View.GONE

                    viewRoot.findViewById<View>(R.id.equipment_disclosure_indicator).visibility =
                        View.GONE
                }
            } else {
                // The list is sorted in place, so the log's own equipment list ends up ordered by
                // id. Line 1 names at most the first two items; a third or later item is not
                // shown.
                if (mSprayLog.equipment.size > 0) {
                    if (mSprayLog.equipment.size > 1) {
                        mSprayLog.equipment.sortWith(PlantingEquipmentIdComparator<Any>())
                    }
                    val mEquipment = mSprayLog.equipment[0]
                    equipmentDetailLine1.text = mEquipment.name
                    if (mSprayLog.equipment.size > 1) {
                        equipmentDetailLine1.text =
                            mEquipment.name + ", " + mSprayLog.equipment[1].name
                    }
                    equipmentDetailLine2.visibility = View.VISIBLE
                    // Hours take priority over mileage for the second line, and with neither, the
                    // equipment type is looked up by equipmentId. Example: start 120.5 and finish
                    // 124 hours give Start, Finish and a Total of 3.5 hrs; start 0 hours with a
                    // start mileage of 800 uses mileage instead.
                    var details =
                        if (mEquipment.startHours > 0) {
                            "Start: " + GeneralHelper.doubleToString(mEquipment.startHours) + " hrs"
                        } else if (mEquipment.startMilage > 0) {
                            "Start: " + GeneralHelper.doubleToString(mEquipment.startMilage) + " " + mEquipment.milageUnits.string()
                        } else {
                            val mEquipmentCheck = GeneralHelper.getEquipment(mEquipment.equipmentId, GeneralHelper.equipment)
                            if (mEquipmentCheck != null) {
                                "Type: ${mEquipmentCheck.type}"
                            } else {
                                "Type Unknown"
                            }
                        }
                    // Finish and Total are added only when the matching finish reading is above 0,
                    // so an unfinished run shows only its start.
                    if (mEquipment.startHours > 0) {
                        if (mEquipment.finishHours > 0) {
                            details += ", Finish: " + GeneralHelper.doubleToString(mEquipment.finishHours) + " hrs"
                            details += ", Total: " + GeneralHelper.doubleToString(mEquipment.finishHours - mEquipment.startHours) + " hrs"
                        }
                    } else if (mEquipment.startMilage > 0) {
                        if (mEquipment.finishMilage > 0) {
                            details += ", Finish: " + GeneralHelper.doubleToString(mEquipment.finishMilage) + " " + mEquipment.milageUnits.string()
                            details += ", Total: " + GeneralHelper.doubleToString(mEquipment.finishMilage - mEquipment.startMilage) + " " + mEquipment.milageUnits.string()
                        }
                    }
                    equipmentDetailLine2.text = details
                } else {
                    // With no equipment entries, the log's single equipment reference is resolved
                    // from GeneralHelper.equipment and only its description is shown.
                    val mEquipment = mSprayLog.getEquipment(GeneralHelper.equipment)
                    if (mEquipment != null) {
                        equipmentDetailLine1.text = mEquipment.description()
                    } else {
                        equipmentDetailLine1.text = "No equipment specified"
                    }
                    equipmentDetailLine2.visibility = View.GONE
                }
            }
            // The nozzles list wins over the single nozzle string; the string is used only when
            // the list is empty.
            var nozzleNames = ArrayList<String>()
            if (mSprayLog.nozzles.size > 0) {
                for (nozzle in mSprayLog.nozzles) {
                    nozzleNames.add(nozzle.name)
                }
            } else if (mSprayLog.nozzle.length > 0) {
                nozzleNames.add(mSprayLog.nozzle)
            }
            if (nozzleNames.size > 0) {
                viewRoot.findViewById<TextView>(R.id.equipment_detail_line3).text =
                    "Nozzles: ${nozzleNames.joinToString()}"
            } else {
                viewRoot.findViewById<TextView>(R.id.equipment_detail_line3).text =
                    "No nozzles specified"
            }

            // rates and pressures
            val equipmentDetailLine4: TextView =
                viewRoot.findViewById(R.id.equipment_detail_line4)
            if (mSprayLog.waterRate != -1.0 || mSprayLog.totalWaterInTank != -1.0) {
                equipmentDetailLine4.visibility = View.VISIBLE
                var details = if (mSprayLog.operatingPressure == -1.0) {
                    ""
                } else {
                    GeneralHelper.doubleToString(mSprayLog.operatingPressure) + " " + mSprayLog.operatingPressureUnits.string()
                }
                if (mSprayLog.boomHeight != -1.0) {
                    if (details.length > 0) {
                        details += ", "
                    }
                    details += GeneralHelper.doubleToString(mSprayLog.boomHeight) + " " + mSprayLog.boomHeightUnits.string()
                }
                if (mSprayLog.waterRate != -1.0) {
                    if (details.length > 0) {
                        details += ", "
                    }
                    details += GeneralHelper.doubleToString(mSprayLog.waterRate) + " " + mSprayLog.waterRateUnits.string()
                }
                if (mSprayLog.totalWaterInTank != -1.0) {
                    if (details.length > 0) {
                        details += ", "
                    }
                    details += GeneralHelper.doubleToString(mSprayLog.totalWaterInTank) + " " + mSprayLog.tankUnits.string()
                }
                equipmentDetailLine4.text = details
            } else {
                equipmentDetailLine4.visibility = View.GONE
            }

            // The equipment row uses userCanEditSprayLogCompleted, a different check from most
            // sections, so it may be tappable when the rest of the log is not;
            // sprayEquipmentClicked then picks its dialog by userCanEditSprayLog.
            if (GeneralHelper.userCanEditSprayLogCompleted(showFromTicket, mSprayLog)) {
                viewRoot.findViewById<View>(R.id.equipment_disclosure_indicator).visibility =
                    View.VISIBLE

                val equipment = viewRoot.findViewById<View>(R.id.equipment_detail)
                equipment.setOnClickListener {
                    sprayEquipmentClicked()
                }
            } else {
                viewRoot.findViewById<View>(R.id.equipment_disclosure_indicator).visibility =
                    View.GONE
            }

            // update the add farm/paddock view
            val addFarm = viewRoot.findViewById<TextView>(R.id.addFarm)
            // Add farm opens the paddock selector only if at least one loaded farm is not yet on
            // the log; otherwise it shows the all-farms-specified alert, which also happens when
            // no farms have loaded.
            if (GeneralHelper.user.sprayLogEnabled() && GeneralHelper.userCanEditSprayLog(
                    showFromTicket,
                    mSprayLog
                )
            ) {
                addFarm.isEnabled = true
                addFarm.visibility = View.VISIBLE
                addFarm.setOnClickListener {
                    for (farm in farms) {
                        var farmFound = false
                        for (activityFarm in sprayLog.sprayFarms) {
                            if (activityFarm.id == farm.id) {
                                farmFound = true
                                break
                            }
                        }
                        if (!farmFound) {
                            SelectPaddocksFragment.newInstance(sprayLog)
                                .show(requireActivity().supportFragmentManager, "dialog")
                            return@setOnClickListener
                        }
                    }
                    GeneralHelper.displayAlert(
                        context,
                        "Add Farm / " + GeneralHelper.general.paddockNomenclature().strings(),
                        "All farms are currently specified"
                    )
                }
            } else {
                addFarm.isEnabled = false
                addFarm.visibility = View.GONE
            }

            val paddockDetails: TextView =
                viewRoot.findViewById(R.id.paddock_details)
            // The details toggle and the map preview show only when the log has farms.
            if (mSprayLog.sprayFarms.size > 0) {
                paddockDetails.visibility = View.VISIBLE
                // An in-progress log using the new paddock spec always renders in detail mode with
                // add farm hidden; any other state resets to the overview and restores add farm if
                // it was enabled above.
                if ((mSprayLog.status() == SprayLogStatus.InProgress) && mSprayLog.newPaddockSpec()) {
                    showPaddocksDetail = true
                    paddockDetails.text = getString(R.string.overview)
                    viewRoot.findViewById<TextView>(R.id.addFarm).visibility = View.GONE
                } else {
                    showPaddocksDetail = false
                    paddockDetails.text = getString(R.string.details)
                    if (viewRoot.findViewById<TextView>(R.id.addFarm).isEnabled) {
                        viewRoot.findViewById<TextView>(R.id.addFarm).visibility = View.VISIBLE
                    }
                }
                viewRoot.findViewById<LinearLayout>(R.id.paddocks_map_view).visibility =
                    View.VISIBLE
            } else {
                paddockDetails.visibility = View.GONE
                viewRoot.findViewById<LinearLayout>(R.id.paddocks_map_view).visibility =
                    View.GONE
            }
            // Flips the adapter between detail and overview at once and keeps showPaddocksDetail
            // in step, so the next render keeps the user's choice unless the in-progress rule
            // above overrides it.
            paddockDetails.setOnClickListener {
                if (!showPaddocksDetail) {
                    showPaddocksDetail = true
                    farmsAdapter.showDetails()
                    farmsAdapter.notifyDataSetChanged()
                    viewRoot.findViewById<TextView>(R.id.paddock_details).text =
                        getString(R.string.overview)
                    viewRoot.findViewById<TextView>(R.id.addFarm).visibility = View.GONE
                } else {
                    showPaddocksDetail = false
                    farmsAdapter.showOverview()
                    farmsAdapter.notifyDataSetChanged()
                    viewRoot.findViewById<TextView>(R.id.paddock_details).text =
                        getString(R.string.details)
                    if (viewRoot.findViewById<TextView>(R.id.addFarm).isEnabled) {
                        viewRoot.findViewById<TextView>(R.id.addFarm).visibility = View.VISIBLE
                    }
                }
            }

            val paddocksMapTextView = viewRoot.findViewById<TextView>(R.id.paddocks_map_text_view)
            // The map text and the map image both open the same dialog, given the loaded farms and
            // the log's farms.
            paddocksMapTextView.setOnClickListener {
                val mapDialog = MapViewDialogFragment()
                mapDialog.farms = farms
                mapDialog.activityFarms = sprayLog.sprayFarms
                mapDialog.show(requireActivity().supportFragmentManager, "dialog")
            }
            val paddocksMapView = viewRoot.findViewById<ImageView>(R.id.paddocks_map_image_view)
            paddocksMapView.setOnClickListener {
                val mapDialog = MapViewDialogFragment()
                mapDialog.farms = farms
                mapDialog.activityFarms = sprayLog.sprayFarms
                mapDialog.show(requireActivity().supportFragmentManager, "dialog")
            }
            // calculate the area totals
            if (mSprayLog.sprayFarms.size > 0) {
                // Totals are recomputed on every render, so area changes from the listeners show
                // at once.
                calcPaddocksTotalSize()
                // show the actual sprayed area once it has been measured
                val areaSprayed = mSprayLog.areaSprayed
                // A measured sprayed area above -1 replaces the computed paddock total. Example:
                // areaSprayed 22.5 shows Actual Total 22.5, while -1 shows Total with totalSize.
                if (areaSprayed > -1) {
                    viewRoot.findViewById<TextView>(R.id.paddockTotal).text =
                        "Actual Total: " + GeneralHelper.doubleToString(areaSprayed) + " " + GeneralHelper.general.paddockUnits()
                            .short()
                } else {
                    viewRoot.findViewById<TextView>(R.id.paddockTotal).text =
                        "Total: " + GeneralHelper.doubleToString(totalSize) + " " + GeneralHelper.general.paddockUnits()
                            .short()
                }
                viewRoot.findViewById<TextView>(R.id.paddockTotal).typeface = Typeface.DEFAULT_BOLD
                // The adapter gets the log's farms, the loaded farms to resolve them against and
                // the edit flag, then sorts the log farms it holds.
                farmsAdapter.setSprayLogFarms(mSprayLog.sprayFarms)
                farmsAdapter.setFarms(farms)
                farmsAdapter.setCanEdit(GeneralHelper.user.sprayLogEnabled() && GeneralHelper.userCanEditSprayLog(showFromTicket, mSprayLog))
                farmsAdapter.sortSprayLogFarms()
            } else {
                viewRoot.findViewById<TextView>(R.id.paddockTotal).text =
                    "No Farms / " + GeneralHelper.general.paddockNomenclature().strings()
                viewRoot.findViewById<TextView>(R.id.paddockTotal).typeface = Typeface.DEFAULT
            }

            // The mode chosen above, or kept from an earlier render when the log has no farms, is
            // applied before the adapter redraws.
            if (!showPaddocksDetail) {
                farmsAdapter.showOverview()
            } else {
                farmsAdapter.showDetails()
            }
            farmsAdapter.notifyDataSetChanged()

            // update the chemical records
            if (mSprayLog.chemicals.size > 0) {
                if (mSprayLog.chemicals.size > 1) {
                    // This sorts in place, so the log's chemicals list ends up ordered by id.
                    mSprayLog.chemicals.sortWith(SprayLogChemicalIdComparator<Any>())
                }
                // The adapter is given lists only when the log has chemicals; it also receives
                // this render's totalSize.
                chemicalsAdapter.setSprayLogChemicals(mSprayLog.chemicals)
                chemicalsAdapter.setChemicals(this.chemicals)
                chemicalsAdapter.setSprayLog(mSprayLog)
                chemicalsAdapter.setTotalSize(totalSize)
                chemicalsAdapter.setCanEdit(GeneralHelper.user.sprayLogEnabled() && GeneralHelper.userCanEditSprayLog(showFromTicket, mSprayLog))
            }
            chemicalsAdapter.notifyDataSetChanged()

            // update the chemical add chemical view
            val addChemical = viewRoot.findViewById<TextView>(R.id.addChemical)

            if (GeneralHelper.user.sprayLogEnabled() && GeneralHelper.userCanEditSprayLog(
                    showFromTicket,
                    mSprayLog
                )
            ) {
                addChemical.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                addChemical.text = getString(R.string.add)
                addChemical.isEnabled = true
                addChemical.setOnClickListener {
                    // Index -1 opens the chemical dialog for a new entry.
                    SprayChemicalFragment
                        .newInstance(sprayLog, -1, totalSize, chemicals)
                        .show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addChemical.setTextColor(Color.DKGRAY)
                addChemical.text = ""
                addChemical.isEnabled = false
            }

            // update the calculator view
            val calculator = viewRoot.findViewById<ImageView>(R.id.calculator)
            // The load calculator opens for any user, with or without edit rights.
            calculator.setOnClickListener {
                loadCalculatorClicked()
            }

            // update the application records
            if (mSprayLog.sprayApplications.size > 0) {
                applicationsAdapter.setSprayLogApplications(mSprayLog.sprayApplications)
                applicationsAdapter.setCanEdit(GeneralHelper.userCanEditSprayLog(showFromTicket, mSprayLog))
            }
            applicationsAdapter.notifyDataSetChanged()

            // update the application add application view
            val addApplication = viewRoot.findViewById<TextView>(R.id.addApplication)

            // While approval is required no application can be added, whatever the user's rights;
            // startButtonClicked also goes through this view.
            if (mSprayLog.requiresApproval()) {
                addApplication.setTextColor(Color.DKGRAY)
                addApplication.isEnabled = false
                addApplication.text = "Approval Required"
            } else {
                if (GeneralHelper.userCanEditSprayLog(showFromTicket, mSprayLog)) {
                    addApplication.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.text_link
                        )
                    )
                    addApplication.isEnabled = true

                    addApplication.text = getString(R.string.add)
                    addApplication.setOnClickListener {
                        // New applications get a SprayLogDetailFragmentListener on this fragment,
                        // and index -1 marks a new entry.
                        val listener = SprayLogDetailFragmentListener(this@SprayLogDetailFragment)
                        SprayApplicationFragment
                            .newInstance(listener, sprayLog, -1)
                            .show(requireActivity().supportFragmentManager, "dialog")
                    }
                } else {
                    addApplication.setTextColor(Color.DKGRAY)
                    addApplication.isEnabled = false
                    addApplication.text = ""
                }
            }

            // update the fuel ticket records
            fuelTicketsAdapter.fuelTickets = fuelTickets
            fuelTicketsAdapter.equipment = GeneralHelper.equipment
            // Ticket editing and adding use userCanEditSprayLogCompleted rather than
            // userCanEditSprayLog.
            fuelTicketsAdapter.canEdit = GeneralHelper.userCanEditSprayLogCompleted(showFromTicket, mSprayLog)
            fuelTicketsAdapter.notifyDataSetChanged()

            // update the add fuel ticket view
            val addFuelTicket = viewRoot.findViewById<TextView>(R.id.addFuelTicket)
            if (GeneralHelper.userCanEditSprayLogCompleted(showFromTicket, mSprayLog)) {
                addFuelTicket.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                addFuelTicket.isEnabled = true

                addFuelTicket.setOnClickListener {
                    // A new outgoing ticket is opened with only this log set.
                    OutgoingFuelTicketFragment.newInstance(
                        null,
                        sprayLog,
                        null,
                        null,
                        null
                    )
                        .show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addFuelTicket.setTextColor(Color.DKGRAY)
                addFuelTicket.isEnabled = false
            }

            // display the fuel used total
            var total = 0.0
            // The fuel total adds each linked ticket's amount and shows it in the subscription's
            // fuel units. Example: tickets of 50, 20 and 30.5 give 100.5.
            for (fuelTicket in fuelTickets) {
                total += fuelTicket.amount
            }
            viewRoot.findViewById<TextView>(R.id.fuelTotal).text =
                "Total: " + GeneralHelper.doubleToString(total) + " " + GeneralHelper.general.fuelUnits().stringShort()

            // update the daily shift log records
            if (mSprayLog.shifts.size > 0) {
                // Shift logs are passed to the adapter only when present, and its edit state
                // follows userCanEditSprayLog.
                shiftLogsAdapter.setActivityShiftLogs(mSprayLog.shifts)
                shiftLogsAdapter.canEdit = GeneralHelper.userCanEditSprayLog(showFromTicket, mSprayLog)
            }
            shiftLogsAdapter.notifyDataSetChanged()

            // update the add shift view
            val addShift = viewRoot.findViewById<TextView>(R.id.addShifts)
            if (GeneralHelper.userCanEditSprayLog(showFromTicket, mSprayLog)) {
                addShift.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                addShift.isEnabled = true

                // Index -1 with null entries opens the shift dialog for a new shift on this log.
                addShift.setOnClickListener {
                    ShiftLogFragment.newInstance(
                        sprayLog,
                        null,
                        null,
                        null,
                        null,
                        null,
                        -1,
                        false
                    )
                        .show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addShift.setTextColor(Color.DKGRAY)
                addShift.isEnabled = false
            }

            // update the notes view
            val notesEditText = viewRoot.findViewById<EditText>(R.id.editTextNotes)

            // Empty notes show the grey placeholder only when editable and unfocused; read-only
            // screens and users without rights see none, greyed and disabled.
            if (mSprayLog.notes.isEmpty()) {
                if (!readOnly) {
                    if (GeneralHelper.userCanEditSprayLog(showFromTicket, mSprayLog)) {
                        if (!notesEditText.hasFocus()) {
                            notesEditText.setText(getString(R.string.notes_empty_message))
                            notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
                        }
                    } else {
                        notesEditText.setText(getString(R.string.none))
                        notesEditText.setTextColor(Color.DKGRAY)
                        notesEditText.isEnabled = false
                    }
                } else {
                    notesEditText.setText(getString(R.string.none))
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
            } else {
                // Stored notes are always written; only the enabled state and grey colour depend
                // on readOnly and rights.
                notesEditText.setText(mSprayLog.notes)
                if (!readOnly) {
                    if (GeneralHelper.userCanEditSprayLog(showFromTicket, mSprayLog)) {
                        notesEditText.isEnabled = true
                    } else {
                        notesEditText.setTextColor(Color.DKGRAY)
                        notesEditText.isEnabled = false
                    }
                } else {
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
            }

            // add files if any
            if (mSprayLog.files.isNotEmpty()) {
                // File rows are set only when the log has files.
                filesAdapter.setFileItems(mSprayLog.files)
            }
            filesAdapter.notifyDataSetChanged()
            // set files view
            val addFile = viewRoot.findViewById<TextView>(R.id.addFile)
            // Adding files needs all three of an editable screen, canAddFiles and edit rights.
            // Example: an editor without file rights sees the no-files label, or a blank label
            // when files exist.
            if (readOnly || !canAddFiles || !GeneralHelper.userCanEditSprayLog(
                    showFromTicket,
                    mSprayLog
                )
            ) {
                addFile.setTextColor(Color.DKGRAY)
                addFile.isEnabled = false
                if (mSprayLog.files.isEmpty()) {
                    addFile.text = getString(R.string.no_files)
                } else {
                    addFile.text = ""
                }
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
                    // Ignored while a download is in progress.
                    if (!downloadingFile) {
                        addFileClicked()
                    }
                }
            }
        }
    }

    /**
     * Opens the operator picker for this log.
     */
    private fun operatorsClicked() {
        OperatorsDialogFragment.newInstance(sprayLog = sprayLog)
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Opens the due date picker for this log.
     */
    private fun dueDateClicked() {
        ActivityDueDateFragment.newInstance(sprayLog = sprayLog)
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * The picker starts at the stored started date and only a different date is written, so
     * confirming the same value causes no write.
     */
    private fun startedDateClicked() {
        DateAndTimeFragment(sprayLog.startedDate, object: DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                if (date != sprayLog.startedDate) {
                    sprayLog.update(hashMapOf<String, Any>(Pair("startedDate", date)))
                }
            }
        }).show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * The completed date follows the same rule: only a changed value is written.
     */
    private fun completedDateClicked() {
        DateAndTimeFragment(sprayLog.completedDate, object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(date: Double) {
                if (date != sprayLog.completedDate) {
                    sprayLog.update(hashMapOf<String, Any>(Pair("completedDate", date)))
                }
            }
        }).show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Editors get the full spray equipment dialog with the first two entries as tractor and
     * implement, or the single legacy equipment when the list is empty. Users allowed only by
     * userCanEditSprayLogCompleted get the planting equipment dialog for the first entry, whose
     * result updates that entry's readings.
     */
    private fun sprayEquipmentClicked() {
        var tractor: PlantingEquipment? = null
        var implement: PlantingEquipment? = null
        var equipment: Equipment? = null
        if (GeneralHelper.Factory.userCanEditSprayLog(showFromTicket, sprayLog)) {
            if (sprayLog.equipment.size > 0) {
                // Entries are cast to PlantingEquipment; the first is the tractor and the second,
                // if any, the implement.
                tractor = sprayLog.equipment[0] as PlantingEquipment
                if (sprayLog.equipment.size > 1)
                    implement = sprayLog.equipment[1] as PlantingEquipment
            } else
                equipment = sprayLog.getEquipment(GeneralHelper.Factory.equipment)
            SprayEquipmentFragment.newInstance(sprayLog, tractor, implement, equipment)
                .show(requireActivity().supportFragmentManager, "dialog")
        } else {
            if (sprayLog.equipment.size > 0)
                tractor = sprayLog.equipment[0] as PlantingEquipment
            else
                equipment = sprayLog.getEquipment(GeneralHelper.Factory.equipment)
            PlantingEquipmentDialogFragment.newInstance(object: PlantingEquipmentDialogFragment.OnFragmentInteractionListener {
                override fun onPlantingEquipmentSelected(equip: PlantingEquipment) {
                    // All four readings start as null and are replaced only when not -1.0, so an
                    // unset reading clears the stored one. Example: start 100 hours and finish
                    // -1.0 write startHours 100 and finishHours null.
                    val map = hashMapOf<String, Any?>(Pair("name", equip.name), Pair("equipmentId", equip.equipmentId),
                        Pair("startHours", null), Pair("finishHours", null), Pair("startMilage", null),
                        Pair("finishMilage", null), Pair("milageUnits", equip.milageUnits.ordinal))
                    if (equip.startHours != -1.0)
                        map["startHours"] = equip.startHours
                    if (equip.finishHours != -1.0)
                        map["finishHours"] = equip.finishHours
                    if (equip.startMilage != -1.0)
                        map["startMilage"] = equip.startMilage
                    if (equip.finishMilage != -1.0)
                        map["finishMilage"] = equip.finishMilage
                    // Written under the log's URL at equipment/<id>, and only when the entry has
                    // an id.
                    if (equip.id.isNotEmpty()) {
                        val databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(sprayLog.url).child("equipment/${equip.id}")
                        equip.update(map, databaseReference)
                    }
                }
            }, true, false, tractor, equipment)
                .show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    /**
     * Opens the load calculator with the current paddock total and sprayed total.
     */
    private fun loadCalculatorClicked() {
        SprayLogLoadCalculatorFragment.newInstance(sprayLog, totalSize, totalSprayed)
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Asks whether to add a file or a photo. Choice 0, the default, opens the file picker with a
     * SprayLogFileSelectedListener; choice 1 starts the photo permission flow.
     */
    private fun addFileClicked() {
        val inputContent = arrayOf<CharSequence>("Choose File", "Choose Photo")
        var selectedFileType = 0
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Add File")
        builder.setSingleChoiceItems(inputContent, selectedFileType) { _, which -> selectedFileType = which }
        builder.setPositiveButton("OK") { dialog, _ ->
            if (selectedFileType == 0)
                SelectFileDialogFragment(SprayLogFileSelectedListener(this)).show(requireActivity().supportFragmentManager, "dialog")
            else if (selectedFileType == 1) {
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

    fun openFile(selectedFile: ActivityFileStorage) {
        // Downloads are cached in the app's external files directory under the log id and
        // fileName, so an existing copy opens with no network call.
        val file = File(requireContext().getExternalFilesDir(null), "${sprayLog.id}_${selectedFile.fileName}")
        if (file.exists())
            showFile(file)
        else {
            // A second tap while a download runs is ignored.
            if (!downloadingFile) {
                downloadingFile = true
                // The file's position is looked up before starting so progress goes to its row;
                // setProgress with -1 is sent when the download ends either way.
                val fileIndex = filesAdapter.getFileIndex(selectedFile)
                // The storage reference is rebuilt from the log id before fileRef is read; with no
                // reference nothing is downloaded.
                selectedFile.reloadFileReference(sprayLog.id)
                val fileRef = selectedFile.fileRef
                fileRef?.getFile(file)?.addOnSuccessListener {
                    showFile(file)
                    filesAdapter.setProgress(-1, fileIndex)
                    downloadingFile = false
                }?.addOnFailureListener {
                    System.out.println(it.message)
                    // A failed download deletes the partial file, so the next tap downloads again
                    // instead of opening a broken cached copy.
                    file.delete()
                    Toast.makeText(requireContext(), "The file could not be downloaded", Toast.LENGTH_LONG).show()
                    filesAdapter.setProgress(-1, fileIndex)
                    downloadingFile = false
                }?.addOnProgressListener {
                    // Percent of bytes received, 0 while the total is unknown. Example: 2,500 of
                    // 10,000 bytes gives 25.
                    val progress = if (it.totalByteCount > 0) it.bytesTransferred * 100 / it.totalByteCount else 0L
                    filesAdapter.setProgress(progress.toInt(), fileIndex)
                }
            }
        }
    }

    /**
     * Opens the file through the app's FileProvider; the MIME type is always application/pdf, and
     * setting clipData lets the read and write grants reach the viewer. With no PDF viewer
     * installed, a toast is shown.
     */
    private fun showFile(file: File) {
        val url = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            clipData = ClipData.newRawUri("", url)
            setDataAndType(url, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(),"There is no app to load the PDF", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Photos need the camera and storage writing. Both granted: the chooser opens. Camera missing
     * with a rationale due: a snackbar explains and OK opens the gallery. Camera missing
     * otherwise: both, or only the camera, are requested with currentRequest 2 or 0. Camera
     * granted and writing missing with a rationale due: a snackbar whose OK opens the chooser.
     * Otherwise only writing is requested, with currentRequest 1.
     */
    private fun addChangePhoto() {
        val cameraPermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
        val writePermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (cameraPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED)
            EasyImage.openChooserWithGallery(this, "Add Photo to Spray Log", 0)
        else if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                val snackBar = Snackbar.make(this.requireView(),
                    "This app does not have permission to access the camera. Please change the permissions for this App in Settings if you wish to use the camera",
                    Snackbar.LENGTH_INDEFINITE).setAction("OK") { EasyImage.openGallery(this, 0) }
                val sbView = snackBar.view
                val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
                textView.maxLines = 5
                val actionTextView = sbView.findViewById<TextView>(R.id.snackbar_action)
                actionTextView.setTextColor(Color.WHITE)
                snackBar.show()
            } else {
                if (writePermission != PackageManager.PERMISSION_GRANTED) {
                    currentRequest = 2
                    requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                } else {
                    currentRequest = 0
                    requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA))
                }
            }
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            val snackBar = Snackbar.make(this.requireView(),
                "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                Snackbar.LENGTH_INDEFINITE).setAction("OK") { EasyImage.openChooserWithGallery(this, "Add Photo to Spray Log", 0) }
            val sbView = snackBar.view
            val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
            textView.maxLines = 5
            val actionTextView = sbView.findViewById<TextView>(R.id.snackbar_action)
            actionTextView.setTextColor(Color.WHITE)
            snackBar.show()
        } else {
            currentRequest = 1
            requestMultiplePermissions.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }


    /**
     * Hands the camera or gallery result to EasyImage; picker errors are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        EasyImage.handleActivityResult(requestCode, resultCode, data, activity, object : DefaultCallback() {

            override fun onImagePickerError(e: Exception, source: EasyImage.ImageSource, type: Int) {
            }

            // Wraps the picked photo in a PDF, keeps a copy in the external files dir and uploads it to storage
            override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {

                // Only the first picked image is used; it is placed on a single PDF page.
                val bmp = BitmapFactory.decodeFile(imageFiles[0].absolutePath)
                val pdfHelper = PdfHelper()
                pdfHelper.startNewPage()
                pdfHelper.addImage(bmp!!)

                // The name is built from the current time in milliseconds passed through
                // doubleToString.
                val fileName = "SprayLogPhoto-" + GeneralHelper.Factory.doubleToString(Date().time.toDouble(), 0) + ".pdf"
                // The PDF is written to the cache directory, then copied into the external files
                // directory for openFile and uploaded from the cache copy.
                val file = File(requireActivity().cacheDir, fileName)

                pdfHelper.finishPage()
                pdfHelper.writeToFile(file)

                // A copy goes to the app's external files directory, named as openFile looks for it. The stream
                // is closed in finally even if the write throws.
                val fos = FileOutputStream(
                    File(
                        context!!.getExternalFilesDir(null),
                        "${sprayLog.id}_${file.name}"
                    )
                )
                try {
                    fos.write(file.readBytes())
                } finally {
                    fos.close()
                }

                val storage = FirebaseStorage.getInstance()
                val storageRef = storage.reference
                val subscriptionId = GeneralHelper.Factory.getSubscription().id
                val origin = FirebaseStorageOrigin.SprayLog.databaseString()
                val originId = sprayLog.id
                val firebaseStorageRef = storageRef
                    .child("/$subscriptionId/$origin/$originId")
                    .child(file.name)

                val contentUri = FileProvider.getUriForFile(context!!, context!!.packageName + ".fileprovider", file)

                // The fragment's own progress bar tracks the upload from 0 to 100.
                val progressBar = view!!.findViewById(R.id.add_file_progress_bar) as ProgressBar
                progressBar.progress = 0
                progressBar.max = 100
                progressBar.visibility = View.VISIBLE

                // On failure the progress bar is hidden and the error is shown, unless the
                // fragment has no context left.
                firebaseStorageRef.putFile(contentUri).addOnFailureListener {
                    downloadingFile = false
                    progressBar.visibility = View.GONE
                    val alert = AlertDialog.Builder(context ?: return@addOnFailureListener)
                    alert.setTitle("Error")
                    alert.setMessage(it.localizedMessage)
                    alert.setPositiveButton("OK")
                    { di: DialogInterface, _: Int -> di.dismiss() }
                    alert.create().show()
                }.addOnSuccessListener {
                    progressBar.visibility = View.GONE
                }.addOnProgressListener {
                    // Upload percent, as in openFile: 5,000 of 20,000 bytes gives 25.
                    progressBar.progress = (if (it.totalByteCount > 0) 100 * it.bytesTransferred / it.totalByteCount else 0L).toInt()
                }
            }
        })
    }

    /**
     * Starting reuses the add-application action: it performs a click on the addApplication view,
     * which opens a new application when that view has a listener.
     */
    private fun startButtonClicked() {
        if (sprayLog != null) {
            val addApplicationTextView: TextView = requireView().findViewById(R.id.addApplication)
            addApplicationTextView.callOnClick()
        }
    }

    /**
     * An in-progress log goes on hold; any other status, including on hold, is set to in progress.
     * The status is stored as the enum ordinal.
     */
    private fun holdResumeButtonClicked() {
        if (sprayLog != null) {
            if (sprayLog.status() == SprayLogStatus.InProgress) {

                val data = hashMapOf<String, Any>(
                    "status" to SprayLogStatus.OnHold.ordinal
                )
                sprayLog.update(data)

            } else {

                val data = hashMapOf<String, Any>(
                    "status" to SprayLogStatus.InProgress.ordinal
                )
                sprayLog.update(data)
            }
        }
    }

    /**
     * Finishing needs a water rate; -1.0 means none was entered, so an error is shown instead.
     */
    private fun finishButtonClicked() {
        if (sprayLog != null) {
            val alert = AlertDialog.Builder(context)
            alert.setTitle("Finish Spray Log")
            alert.setMessage("Please confirm you have finished this spray log")
            alert.setPositiveButton("OK") { dialogInterface, _ ->
                if (sprayLog.waterRate == -1.0) {
                    val message = "Spray equipment details not specified.\nPlease select and enter the spray equipment details"
                    GeneralHelper.Factory.displayErrorAlert(context, message)
                } else {
                    // A zero total is recomputed before the chemical usage dialog uses it.
                    if (totalSize == 0.0) {
                        calcPaddocksTotalSize()
                    }
                    // Completed status is written only when the usage dialog reports done, not when
                    // OK is tapped, so cancelling that dialog leaves the status unchanged.
                    val dialogFragment = SprayLogChemicalUsageFragment.newInstance(ChemicalUsageDoneListener(this, dialogInterface), sprayLog, totalSize, chemicals)
                    dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
                }
            }
            alert.setNegativeButton("Cancel") { dialogInterface, _ -> dialogInterface.dismiss() }
            alert.create().show()
        }
    }

    /**
     * Restarting sets in progress, sets the started date to now in seconds and zeroes the
     * completed date, which hides the completed rows. Example: a clock reading of 5,000 ms stores
     * startedDate 5.0.
     */
    private fun restartButtonClicked() {
        if (sprayLog != null) {
            val alert = AlertDialog.Builder(context)
            alert.setTitle("Re-Start Spray Log")
            alert.setMessage("Are you sure you wish to re-start this completed spray log?")
            alert.setPositiveButton("OK") { dialogInterface, _ ->
                val data = hashMapOf<String, Any>(
                    "status" to SprayLogStatus.InProgress.ordinal,
                    "startedDate" to (Date().time.toDouble()/1000)
                    , "completedDate" to 0.0
                )
                sprayLog.update(data)
                dialogInterface.dismiss()
            }
            alert.setNegativeButton("Cancel") { dialogInterface, _ -> dialogInterface.dismiss() }
            alert.create().show()
        }
    }

    /**
     * Writes approvedToStart true only after the user confirms.
     */
    private fun approveToStartButtonClicked() {
        if (sprayLog != null) {
            val alert = AlertDialog.Builder(context)
            alert.setTitle("Approve Spray Log")
            alert.setMessage("Are you sure you wish to approve this spray log?")
            alert.setPositiveButton("OK") { dialogInterface, _ ->
                val data = hashMapOf<String, Any>(
                    "approvedToStart" to true
                )
                sprayLog.update(data)
                dialogInterface.dismiss()
            }
            alert.setNegativeButton("Cancel") { dialogInterface, _ -> dialogInterface.dismiss() }
            alert.create().show()
        }
    }

    /**
     * Writes a field when editing ends. Keyboard Done writes non-empty text that differs from the
     * value captured when the listener was set up, and consumes the action; empty text is left to
     * default handling. Losing focus compares with sprayLog's live value. Example: with crop empty
     * and the placeholder shown, focus clears it, the user types Wheat, and on focus loss Wheat is
     * written.
     */
    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String) {

        editText.setOnEditorActionListener { view, actionId, _ ->
            return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (view.text.isNotEmpty()) {
                    if (view.text.toString() != currentValue) {
                        val data = hashMapOf<String, Any>(
                            key to view.text.toString()
                        )
                        sprayLog.update(data)
                    }
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }

        editText.setOnFocusChangeListener { view, hasFocus ->
            val editText = view as EditText
            if (!hasFocus) {
                focusedEditText = null
                // Leaving the field empty when the stored value is also empty restores the
                // placeholder; leaving it empty over a non-empty stored value writes an empty
                // string.
                if (key == "crop") {
                    if (editText.text.toString() != sprayLog.crop) {
                        val data = hashMapOf<String, Any>(
                            key to editText.text.toString()
                        )
                        sprayLog.update(data)
                    } else if (editText.text.isEmpty()) {
                        editText.setText("Leave your spray log description here")
                        editText.setTextColor(Color.argb(255,128,128,128))
                    }
                } else if (key == "notes") {
                    if (editText.text.toString() != sprayLog.notes) {
                        val data = hashMapOf<String, Any>(
                            key to editText.text.toString()
                        )
                        sprayLog.update(data)
                    } else if (editText.text.isEmpty()) {
                        editText.setText(this.getString(R.string.notes_empty_message))
                        editText.setTextColor(Color.argb(255,128,128,128))
                    }
                }
            } else {
                focusedEditText = editText
                // Gaining focus clears the placeholder only when the stored value is empty, so
                // real text is never wiped.
                if (key == "crop" && sprayLog.crop.isEmpty()) {
                    editText.setText("")
                    editText.setTextColor(Color.BLACK)
                } else if (key == "notes" && sprayLog.notes.isEmpty()) {
                    editText.setText("")
                    editText.setTextColor(Color.BLACK)
                }
            }
        }
    }

    /**
     * Picks the button bar state in priority order: charged out, awaiting approval, then
     * status-driven buttons for completed logs, operators or spray-log-enabled users, and
     * otherwise the not-assigned message. It runs from onCreateView and after each changed log
     * field unless read-only.
     */
    fun configureSprayLogButtons() {
        if (sprayLog.chargedOut) {
            configSprayLogButtonsView(false, false, true)
        } else if (sprayLog.requiresApproval()) {
            // Approvers see the approve button; others see only the approval info text.
            if (GeneralHelper.Factory.user.sprayLogApprovalEnabled()) {
                configSprayLogButtonsView(true, false, notApproved = true)
            } else {
                configSprayLogButtonsView(false, false, notApproved = true)
            }
        } else if (sprayLog.isCompleted() || sprayLog.userIsOperator(GeneralHelper.Factory.user.id) || GeneralHelper.Factory.user.sprayLogEnabled()) {
            // A raised log can only be started.
            if (sprayLog.status() == SprayLogStatus.Raised) {

                this.setButtonEnabledState(startButton!!, true)
                this.setButtonEnabledState(holdButton!!, false)
                this.setButtonEnabledState(finishButton!!, false)

                configSprayLogButtonsView(true, true)
            } else if (sprayLog.status() == SprayLogStatus.InProgress) {

                // Hold and Finish are enabled, and the hold button reads Hold.
                holdButton!!.text = "Hold"

                this.setButtonEnabledState(startButton!!, false)
                this.setButtonEnabledState(holdButton!!, true)
                this.setButtonEnabledState(finishButton!!, true)

                configSprayLogButtonsView(true, true)
            } else if (sprayLog.status() ==  SprayLogStatus.OnHold) {

                // On hold, only the hold button is enabled, and it reads Resume.
                holdButton!!.text = "Resume"

                this.setButtonEnabledState(startButton!!, false)
                this.setButtonEnabledState(holdButton!!, true)
                this.setButtonEnabledState(finishButton!!, false)

                configSprayLogButtonsView(true, true)
            } else if (sprayLog.isCompleted()) {

                // Completed logs show the completed message, and the restart button's enabled
                // state follows the PaddocksSpraying feature.
                configSprayLogButtonsView(false, true)

                if (!GeneralHelper.Factory.checkIfFeatureUnlocked(Feature.PaddocksSpraying, this.requireContext())) {
                    this.setButtonEnabledState(restartButton!!, false)
                } else {
                    this.setButtonEnabledState(restartButton!!, true)
                }
            }
        } else {
            // Active with canEdit false shows the not-assigned message.
            configSprayLogButtonsView(true, false)
        }
    }

    /**
     * chargedOut wins over notApproved, which wins over active; active with canEdit shows the
     * button bar, active without it the not-assigned text, and inactive the completed text.
     * Example: (false, true) hides the buttons and shows Spray Log Completed.
     */
    private fun configSprayLogButtonsView(active: Boolean, canEdit: Boolean, chargedOut: Boolean = false, notApproved: Boolean = false) {
        if (chargedOut) {
            this.buttonsView!!.visibility = View.GONE
            this.approvalView!!.visibility = View.GONE
            this.restartButton!!.visibility = View.GONE
            this.infoView!!.visibility = View.VISIBLE
            this.infoTextView!!.text = "Spray Log charged out"
        } else if (notApproved) {
            this.buttonsView!!.visibility = View.GONE
            this.infoView!!.visibility = View.GONE
            this.approvalView!!.visibility = View.VISIBLE

            if (active) {
                this.approvalInfoTextView!!.visibility = View.GONE
                this.approveToStartButton!!.visibility = View.VISIBLE
            } else {
                this.approvalInfoTextView!!.visibility = View.VISIBLE
                this.approveToStartButton!!.visibility = View.GONE
            }
        } else if (active) {
            this.approvalView!!.visibility = View.GONE // Hide approval view

            if (!canEdit) {
                this.buttonsView!!.visibility = View.GONE
                this.restartButton!!.visibility = View.GONE
                this.infoView!!.visibility = View.VISIBLE
                this.infoTextView!!.text = "Spray Log not assigned to you"
            } else {
                this.buttonsView!!.visibility = View.VISIBLE
                this.infoView!!.visibility = View.GONE
            }

        } else {
            this.buttonsView!!.visibility = View.GONE
            this.approvalView!!.visibility = View.GONE
            this.infoView!!.visibility = View.VISIBLE
            this.infoTextView!!.text = "Spray Log Completed"
        }
    }

    /**
     * Enabled buttons get white text; disabled ones a partly transparent grey.
     */
    private fun setButtonEnabledState(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        if (enabled) {
            button.setTextColor(Color.WHITE)
        } else {
            // Greyed-out text for disabled buttons
            button.setTextColor(Color.argb(180, 128, 128, 128))
        }
    }

    /**
     * Left swipes only, with no dragging. The row is redrawn back into place at once, and deletion
     * happens only after confirmation by removing the chemical's node under the log, after which
     * the log-node listener redraws the list.
     */
    private fun initSprayChemicalSwipe() {
        val simpleCallback = object: ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                chemicalsAdapter.notifyDataSetChanged()
                val chemical = (viewHolder as SprayLogChemicalRecyclerViewAdapter.ViewHolder).mItem
                if (chemical != null && direction == ItemTouchHelper.LEFT){
                    val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                    builder.setTitle("Delete Chemical/Additive")
                    builder.setMessage("Are you sure you wish to delete this chemical/additive?\n\nThis action cannot be undone")
                    builder.setNegativeButton("Cancel") {
                        di, i ->
                        di.dismiss()
                    }
                    builder.setPositiveButton("Delete") {
                        di, i ->
                        db.child("subscribers/${Factory.subscription.id}/sprayLogs/${sprayLog.id}/chemicals/${chemical.id}").removeValue()
                        di.dismiss()
                    }
                    val alert = builder.create()
                    alert.show()
                }
            }

            // Paints the delete background from the right edge to the swipe offset, with the icon
            // in a square a third of the row height, inset a third from the right edge. Example: a
            // 90 px row ending at 1080 puts the icon between 1020 and 1050 across and 30 px in
            // from top and bottom. The row moves only for a left offset.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    val itemView = viewHolder.itemView
                    val itemHeight = itemView.bottom - itemView.top

                    val paint = Paint()
                    val icon: Bitmap
                    if(dX < 0){
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background,paint)
                        icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right - 2 * itemHeight.toFloat()/3, itemView.top.toFloat()+ itemHeight.toFloat()/3, itemView.right.toFloat()- itemHeight.toFloat()/3, itemView.bottom.toFloat()- itemHeight.toFloat()/3)
                        c.drawBitmap(icon,null,iconDest,paint)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(this.chemicalsRecyclerView)
    }

    /**
     * Same swipe-and-confirm pattern for applications, removing the application's node under the
     * log.
     */
    private fun initSprayApplicationsSwipe() {
        val simpleCallback = object: ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                applicationsAdapter.notifyDataSetChanged()
                val application = (viewHolder as SprayLogApplicationRecyclerViewAdapter.ViewHolder).mItem
                if (application != null && direction == ItemTouchHelper.LEFT){
                    val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                    builder.setTitle("Delete Spray Application")
                    builder.setMessage("Are you sure you wish to delete this spray application?\n\nThis action cannot be undone")
                    builder.setNegativeButton("Cancel") {
                        di, i ->
                        di.dismiss()
                    }
                    builder.setPositiveButton("Delete") {
                        di, i ->
                        db.child("subscribers/${Factory.subscription.id}/sprayLogs/${sprayLog.id}/applications/${application.id}").removeValue()
                        di.dismiss()
                    }
                    val alert = builder.create()
                    alert.show()
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    val itemView = viewHolder.itemView
                    val itemHeight = itemView.bottom - itemView.top

                    val paint = Paint()
                    val icon: Bitmap
                    if(dX < 0){
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background,paint)
                        icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right - 2 * itemHeight.toFloat()/3, itemView.top.toFloat()+ itemHeight.toFloat()/3, itemView.right.toFloat()- itemHeight.toFloat()/3, itemView.bottom.toFloat()- itemHeight.toFloat()/3)
                        c.drawBitmap(icon,null,iconDest,paint)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(this.applicationsRecyclerView)
    }

    /**
     * Fuel tickets offer two actions. De-Link clears the ticket's link fields so it leaves this
     * log but still exists; Delete removes the ticket's node. Both first drop it from fuelTickets.
     */
    private fun initFuelTicketsSwipe() {
        val simpleCallback = object: ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                fuelTicketsAdapter.notifyDataSetChanged()
                val fuelTicket = (viewHolder as ActivityFuelTicketRecyclerViewAdapter.ViewHolder).fuelTicket
                if (fuelTicket != null && direction == ItemTouchHelper.LEFT){
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Delete or Remove Fuel Ticket Details")
                    builder.setMessage("Are you sure you wish to delete the fuel ticket or de-link with this record?\n\nThis action cannot be undone")
                    builder.setNeutralButton("Cancel") {
                        di, i ->
                        di.dismiss()
                    }
                    builder.setNegativeButton("De-Link") {
                        di, i ->
                        val index = fuelTickets.indexOfFirst { t -> t.id == fuelTicket.id }
                        if (index > -1) {
                            fuelTickets.removeAt(index)
                        }
                        val values = hashMapOf<String, Any?>()
                        // NoLink with an empty id and description; the ticket then no longer
                        // matches the linkId query.
                        values["linkType"] = TicketLinkType.NoLink.ordinal
                        values["linkId"] = ""
                        values["linkDescription"] = ""
                        FirebaseDatabase.getInstance().getReferenceFromUrl(fuelTicket.url).updateChildren(values)
                        di.dismiss()
                    }
                    builder.setPositiveButton("Delete") {
                        di, i ->
                        val index = fuelTickets.indexOfFirst { t -> t.id == fuelTicket.id }
                        if (index > -1) {
                            fuelTickets.removeAt(index)
                        }
                        db.child("subscribers/${Factory.subscription.id}/fuelTickets/${fuelTicket.id}").removeValue()
                        di.dismiss()
                    }
                    val alert = builder.create()
                    alert.show()
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    val itemView = viewHolder.itemView
                    val itemHeight = itemView.bottom - itemView.top

                    val paint = Paint()
                    val icon: Bitmap
                    if(dX < 0){
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background,paint)
                        icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        val iconDest = RectF(itemView.right - 2 * itemHeight.toFloat()/3, itemView.top.toFloat()+ itemHeight.toFloat()/3, itemView.right.toFloat()- itemHeight.toFloat()/3, itemView.bottom.toFloat()- itemHeight.toFloat()/3)
                        c.drawBitmap(icon,null,iconDest,paint)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(this.fuelTicketsRecyclerView)
    }

    /**
     * Same swipe-and-confirm pattern for shift logs, deleting the shift's node under the log.
     */
    private fun initShiftLogSwipe() {
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder): Boolean {
                return false
            }
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                shiftLogsAdapter.notifyDataSetChanged()
                val swipedSprayLog = (viewHolder as ShiftLogRecyclerViewAdapter.ViewHolder).mItem

                if(swipedSprayLog != null && direction == ItemTouchHelper.LEFT) {
                    val alertBuilder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)

                    alertBuilder.setTitle("Delete Shift Log")
                    alertBuilder.setMessage("Are you sure you wish to delete this shift log?\n\nThis action cannot be undone")
                    alertBuilder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                    alertBuilder.setPositiveButton("Delete") { dialog, _ ->
                        // Delete the shift log from firebase
                        db.child("subscribers/" + GeneralHelper.subscription.id + "/sprayLogs/" + sprayLog.id + "/shifts/" + swipedSprayLog.id).removeValue()
                        dialog.dismiss()
                    }
                    alertBuilder.create().show()
                }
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

                        // A third of the row height sizes and insets the icon, as in the other
                        // swipe handlers.
                        val height = (itemView.bottom.toFloat() - itemView.top) / 3
                        val p = Paint()

                        if(dX < 0) {
                            p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                            val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                            c.drawRect(background, p)
                            val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)

                            val iconDest = RectF(itemView.right.toFloat() - 2 * height, itemView.top.toFloat() + height, itemView.right.toFloat() - height, itemView.bottom.toFloat() - height)

                            c.drawBitmap(icon, null, iconDest, p)

                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        }
                    }
                }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(shiftLogRecyclerView)
    }

    /**
     * Deleting a file removes the storage object and drops the entry from sprayLog.files and the
     * adapter; the storage reference is rebuilt from the log id first.
     */
    private fun initFilesSwipe() {
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder): Boolean {
                return false
            }
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                filesAdapter.notifyDataSetChanged()
                val swipedSprayLog = (viewHolder as FilesRecyclerViewAdapter.ViewHolder).mItem

                if(swipedSprayLog != null && direction == ItemTouchHelper.LEFT) {
                    val alertBuilder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)

                    alertBuilder.setTitle("Delete File")
                    alertBuilder.setMessage("Are you sure you wish to delete this file (" + swipedSprayLog.fileName + ")?\n\nThis action cannot be undone")
                    alertBuilder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                    alertBuilder.setPositiveButton("Delete") { dialog, _ ->
                        // Get and delete the file from firebase storage
                        swipedSprayLog.reloadFileReference(sprayLog.id)
                        swipedSprayLog.fileRef!!.delete()

                        // Remove item from the spray log's files and the adapter
                        sprayLog.files.remove(swipedSprayLog)
                        filesAdapter.removeFile(swipedSprayLog)
                        // Notify DataSetChanged
                        filesAdapter.notifyDataSetChanged()
                        dialog.dismiss()
                    }
                    alertBuilder.create().show()
                }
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

                    val height = (itemView.bottom.toFloat() - itemView.top) / 3
                    val p = Paint()

                    if(dX < 0) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)

                        val iconDest = RectF(itemView.right.toFloat() - 2 * height, itemView.top.toFloat() + height, itemView.right.toFloat() - height, itemView.bottom.toFloat() - height)

                        c.drawBitmap(icon, null, iconDest, p)

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(filesRecyclerView)
    }

    /**
     * Sums paddock areas in the subscription's units. If the first paddock of the first log farm
     * has a farm name, the log's own paddocks are summed and completed ones also counted into
     * totalSprayed; otherwise sizes come from the loaded farms through getFarms and totalSprayed
     * stays 0. Example: paddocks of 10 and 15 with the second completed give 25 and 15. The first
     * log farm must hold at least one paddock.
     */
    private fun calcPaddocksTotalSize() {
        totalSize = 0.0
        totalSprayed = 0.0
        if (sprayLog != null) {
            if (sprayLog.sprayFarms.size > 0) {
                // Paddocks carrying a farm name are summed directly, otherwise sizes come from the farms
                if(sprayLog.sprayFarms[0].paddocks[0].farmName.isNotEmpty()) {
                    for (farm in sprayLog.sprayFarms) {
                        for (paddock in farm.paddocks) {
                            val convert = paddock.convert(GeneralHelper.general.paddockUnits())
                            totalSize += convert
                            if(paddock.status().isCompleted()) {
                                totalSprayed += convert
                            }
                        }
                    }
                } else {
                    for (farm in sprayLog.getFarms(farms)) {
                        if (farm.paddocks.size > 0) {
                            for (paddock in farm.paddocks) {
                                totalSize += paddock.convert(GeneralHelper.general.paddockUnits())
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a PDF export. With paddock maps loaded the user is asked about a map: YES shows the
     * activity's map view and waits for onMapReady, NO exports without one. If the maps have not
     * loaded, the export runs at once without a map.
     */
    fun createSprayLogPdf() {
        if (!paddockMapsInitialLoad) {
            val alertBuilder = AlertDialog.Builder(context)
            alertBuilder.setTitle("Include Map")
            alertBuilder.setMessage(
                "Did you wish to include a ${GeneralHelper.general.paddockNomenclature().string()} map in the PDF?"
            )

            alertBuilder.setPositiveButton("YES") { dialog, _ ->
                requireActivity().findViewById<FsMapView>(R.id.map_view).apply {
                    visibility = View.VISIBLE
                    // The map view is resumed before getMapAsync so it can draw for the snapshot.
                    onResume()

                    // Draw the paddocks once the map is ready
                    getMapAsync(this@SprayLogDetailFragment)
                }
                dialog.dismiss()
            }
            alertBuilder.setNegativeButton("NO") { dialog, _ ->
                mapBitmap = null
                createPdf()
                dialog.dismiss()
            }
            alertBuilder.create().show()
        } else {
            mapBitmap = null
            createPdf()
        }
    }

    /**
     * Draws each log paddock that has a matching map as a polygon, fits the camera to all their
     * points, waits until the map has loaded, snapshots it, hides the view and exports. With no
     * matched paddocks it exports without a map.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        // On any failure the map view is hidden again and a message is shown. No PDF is then created.
        try {
            map = googleMap
            // Set to hybrid (satellite with labels)
            googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID

            val polygonPoints = ArrayList<LatLng>()
            // Add paddocks to the map
            map!!.clear()

            // Add in spray log paddocks
            for(farm in sprayLog.sprayFarms) {
                for (paddock in farm.paddocks) {
                    // Get the geolocation for the paddock
                    var geoLocation: PaddockMap? = null
                    // Linear search by paddock id; paddocks without a map are skipped.
                    for(paddockGeolocation in paddockMaps) {
                        if (paddockGeolocation.id == paddock.id) {
                            geoLocation = paddockGeolocation
                            break
                        }
                    }
                    if (geoLocation != null) {
                        val polygonOptions = PolygonOptions()
                        for (coordinate in geoLocation.points) {
                            polygonOptions.add(
                                LatLng(
                                    coordinate.lat,
                                    coordinate.lng
                                )
                            )
                            polygonPoints.add(LatLng(coordinate.lat, coordinate.lng))
                        }

                        // Get a colour per paddock status
                        polygonOptions.strokeWidth(4f)
                        // The outline colour follows the paddock's status colour.
                        polygonOptions.strokeColor(
                                ContextCompat.getColor(
                                        requireContext(),
                                        paddock.statusColour()
                                )
                        )
                        polygonOptions.fillColor(
                                ContextCompat.getColor(requireContext(), paddock.statusColour()) + 0x66000000
                        )

                        val polygon = map!!.addPolygon(polygonOptions)
                        // Polygons are tagged with the paddock id and are not clickable.
                        polygon.isClickable = false
                        polygon.tag = paddock.id
                    }
                }
            }

            if(polygonPoints.isNotEmpty()) {
                // Move the camera to the paddock bounds
                val paddockBounds = getPolygonLatLngBounds(polygonPoints)
                // Bounds with 100 px padding; the view was made visible first so it has a size to
                // fit them into.
                map!!
                        .moveCamera(
                                CameraUpdateFactory.newLatLngBounds(
                                        paddockBounds,
                                        100
                                )
                        )

                // The snapshot waits for the loaded callback so the image is complete.
                map!!.setOnMapLoadedCallback {
                    // After the map is loaded, get the snapshot
                    map!!.snapshot { snapshot ->
                        requireActivity().findViewById<FsMapView>(R.id.map_view).apply {
                            visibility = View.GONE
                        }
                        mapBitmap = snapshot
                        createPdf()
                    }

                }
            } else {
                mapBitmap = null
                createPdf()
            }
        } catch (e: Throwable) {
            activity?.findViewById<FsMapView>(R.id.map_view)?.visibility = View.GONE
            context?.let { ctx -> Toast.makeText(ctx, "Unable to create the PDF", Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * Bounds enclosing all points; only called with a non-empty list, since building empty bounds
     * throws.
     */
    private fun getPolygonLatLngBounds(polygon: List<LatLng>): LatLngBounds {
        val centerBuilder = LatLngBounds.builder()
        for (point in polygon) {
            centerBuilder.include(point)
        }
        return centerBuilder.build()
    }

    /**
     * Builds and opens the PDF. A Completed log is first marked CompletedAndExported with an
     * export time in seconds. Sections follow a fixed order: exporter, log details, equipment
     * settings, dates, farms, chemicals, applications, fuel tickets, shift logs and notes, with
     * the map on its own last page.
     */
    private fun createPdf() {
        sprayLog?.let {
            if (it.status() == SprayLogStatus.Completed) {
                val map: HashMap<String, Any> = hashMapOf("status" to SprayLogStatus.CompletedAndExported.ordinal, "exportedDate" to Date().time.toDouble() / 1000)
                it.update(map)
            }

            val pdfHelper = PdfHelper()
            val currentDate = Date()

            pdfHelper.subscriberName = GeneralHelper.general.name
            // Example: a contract log with crop Wheat gets the header Spray Log (Contract) -
            // Wheat.
            val header = if (it.contract)
                "Spray Log (Contract)"
            else
                "Spray Log"

            if (it.crop.isNotEmpty())
                pdfHelper.pageHeader = "$header - ${it.crop}"
            else
                pdfHelper.pageHeader = header

            pdfHelper.startNewPage()
            pdfHelper.addLineSpacing(5)

            // Exported by
            pdfHelper.setFontSize(14)
            // Exporter table: subscriber, current user and export time.
            val rows = arrayListOf(arrayListOf("Subscriber", GeneralHelper.general.name))
            rows.add(arrayListOf("User", GeneralHelper.user.name()))
            rows.add(arrayListOf("Date", DateFormat.getDateInstance(DateFormat.LONG).format(currentDate) + " at " + DateFormat.getTimeInstance(DateFormat.SHORT).format(currentDate)))
            pdfHelper.drawTable("Exported by", 3, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)
            pdfHelper.addLineSpacing(20)

            // Spray Log detail
            rows.clear()
            rows.add(arrayListOf("Description", it.crop))
            if (it.operators.size == 0) {
                rows.add(arrayListOf("Operators", "None"))
            } else {
                // Each operator adds a numbered name row followed by phone and address rows from
                // users. Example: one operator found with no phone and no address gives Operator
                // 1, Phone number not specified and Address not specified; an operator missing
                // from users gives the two unknown rows.
                var count = 1
                for (op in it.operators) {
                    rows.add(arrayListOf("Operator $count", op.name))

                    var userIndex = -1
                    for ((row, user) in users.withIndex()) {
                        if (user.id == op.id) {
                            userIndex = row
                            break
                        }
                    }

                    if (userIndex >= 0) {
                        val user = users[userIndex]
                        if (user.phoneNumber.isEmpty()) {
                            rows.add(arrayListOf("", "Phone number not specified"))
                        } else {
                            rows.add(arrayListOf("", user.phoneNumber))
                        }
                        if (user.addressSpecified()) {
                            rows.add(arrayListOf("", user.getAddressLine1()))
                            if (user.getAddressLine2().isNotEmpty())
                                rows.add(arrayListOf("", user.getAddressLine2()))
                            if (user.getAddressLine3().isNotEmpty())
                                rows.add(arrayListOf("", user.getAddressLine3()))
                            if (user.getAddressLine4().isNotEmpty())
                                rows.add(arrayListOf("", user.getAddressLine4()))
                        } else {
                            rows.add(arrayListOf("", "Address not specified"))
                        }
                    } else {
                        rows.add(arrayListOf("", "Phone number unknown"))
                        rows.add(arrayListOf("", "Address unknown"))
                    }

                    count++
                }
            }

            // Hours and mileage print when above -1, so a reading of 0 appears here though the
            // screen skips it; only the name of a second entry is printed.
            if (it.equipment.size > 0) {
                val equip = it.equipment[0]
                rows.add(arrayListOf("Equipment", equip.name))
                if (equip.startHours > -1) {
                    rows.add(arrayListOf("Start Hours", "${equip.startHours} hrs"))
                    if (equip.finishHours > -1) {
                        rows.add(arrayListOf("Finish Hours", "${equip.finishHours} hrs"))
                    }
                }
                if (equip.startMilage > -1) {
                    rows.add(arrayListOf("Start Mileage", "${equip.startMilage} ${equip.milageUnits.string()}"))
                    if (equip.finishMilage > -1) {
                        rows.add(arrayListOf("Finish Mileage", "${equip.finishMilage} ${equip.milageUnits.string()}"))
                    }
                }
                if (it.equipment.size > 1) {
                    rows.add(arrayListOf("Sec. Equipment", it.equipment[1].name))
                }
            } else {
                val equip = it.getEquipment(GeneralHelper.equipment)
                if (equip != null)
                    rows.add(arrayListOf("Equipment", equip.description()))
                else
                    rows.add(arrayListOf("Equipment", "None Specified"))
            }

            if (it.nozzles.size > 0) {
                val nozzleNames = it.nozzles.map { nozzle -> nozzle.name }
                rows.add(arrayListOf("Nozzle", nozzleNames.joinToString()))
            } else if (it.nozzle.isNotEmpty()) {
                rows.add(arrayListOf("Nozzle", it.nozzle))
            } else {
                rows.add(arrayListOf("Nozzle", "None Specified"))
            }

            if (it.boomHeight >= 0) {
                rows.add(arrayListOf("Boom Height", "${it.boomHeight} ${it.boomHeightUnits.string()}"))
            } else {
                rows.add(arrayListOf("Boom Height", "Not Specified"))
            }

            pdfHelper.drawTable("Spray Log Details", rows.size, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)

            rows.clear()
            // Droplet size is always printed from the log; pressure only when 0 or more.
            var opPressure = arrayListOf("Default Op. Pressure", "Not specified", "Default Droplet Size", "Not specified")
            if (it.operatingPressure >= 0)
                opPressure[1] = "${GeneralHelper.doubleToString(it.operatingPressure)} ${it.operatingPressureUnits.string()}"
            opPressure[3] = it.dropletSize.string()
            rows.add(opPressure)
            var opWater = arrayListOf("Water Rate", "Not specified", "Water in Tank", "Not specified")
            if (it.waterRate >= 0)
                opWater[1] = "${GeneralHelper.doubleToString(it.waterRate)} ${it.waterRateUnits.string()}"
            if (it.totalWaterInTank >= 0)
                opWater[3] = "${GeneralHelper.doubleToString(it.totalWaterInTank)} ${it.tankUnits.string()}"
            rows.add(opWater)
            pdfHelper.drawTable("", 2, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, rows)

            rows.clear()
            // Four fixed rows, matching the count given to drawTable.
            rows.add(arrayListOf("Due", it.dueDateString()))
            if (it.startedDate > 0.0) {
                rows.add(arrayListOf("Started", "${it.startedDateString()}, ${it.startedTimeString()}"))
            } else {
                rows.add(arrayListOf("Started", "None"))
            }
            if (it.completedDate > 0.0) {
                rows.add(arrayListOf("Completed", "${it.completedDateString()}, ${it.completedTimeString()}"))
            } else {
                rows.add(arrayListOf("Completed", "None"))
            }
            rows.add(arrayListOf("Status", it.status().string()))
            pdfHelper.drawTable("", 4, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)
            pdfHelper.addLineSpacing(20)

            // Farms
            rows.clear()
            if (it.sprayFarms.size > 0) {
                // When the first log paddock carries a name, every log paddock is listed with
                // cultivar, rotation and year plus a status and area row, and their actual areas
                // are summed; otherwise the loaded farms' paddock names are listed per farm.
                // Example: paddock North with cultivar Barley, no rotation and year 0 prints North
                // (Barley).
                if (it.sprayFarms[0].paddocks[0].name.isNotEmpty()) {
                    var size = 0.0
                    for (farm in it.sprayFarms) {
                        for (sprayPadd in farm.paddocks) {
                            var paddockName = sprayPadd.name + " (" + sprayPadd.cultivarName
                            if (sprayPadd.rotation != Rotation.None.ordinal)
                                paddockName += ", ${Rotation.valueOf(sprayPadd.rotation)!!.string()}"
                            if (sprayPadd.year > 0)
                                paddockName += ", ${sprayPadd.year}"
                            paddockName += ")"
                            rows.add(arrayListOf(sprayPadd.farmName, paddockName))
                            var statusString = sprayPadd.status().string()
                            if (sprayPadd.statusUpdatedDate > 0.0) {
                                statusString += ", ${GeneralHelper.getShortDateTimeString(sprayPadd.statusUpdatedDate)}"
                            }
                            var areaString = GeneralHelper.doubleToString(sprayPadd.actualArea)
                            var units = PaddockUnits.valueOf(sprayPadd.actualUnits)!!
                            rows.add(arrayListOf("", "$statusString; $areaString ${units.short()}"))
                            size += sprayPadd.actualArea
                        }
                    }
                    rows.add(arrayListOf("Total Size", "${GeneralHelper.doubleToString(size)} ${GeneralHelper.general.paddockUnits().string()}"))
                } else {
                    val logFarms = it.getFarms(farms)
                    for (farm in logFarms) {
                        if (farm.paddocks.size > 0) {
                            var paddockNames = ""
                            for (sprayPadd in farm.paddocks) {
                                // Names are joined with commas into rows of about 80 characters:
                                // when the next name would take the text over 80, the row is
                                // written without its trailing comma and separator and a new one
                                // starts.
                                if (paddockNames.length + sprayPadd.name.length > 80) {
                                    paddockNames = paddockNames.substring(0, paddockNames.length - 2)
                                    rows.add(arrayListOf(farm.name, paddockNames))
                                    paddockNames = ""
                                }
                                paddockNames += "${sprayPadd.name}, "
                            }
                            paddockNames = paddockNames.substring(0, paddockNames.length - 2)
                            rows.add(arrayListOf(farm.name, paddockNames))
                        }
                    }
                    // This total prints totalSize through a plain string template rather than
                    // through doubleToString.
                    rows.add(arrayListOf("Total Size", "$totalSize ${GeneralHelper.general.paddockUnits().string()}"))
                }
                // Sprayed area and active percentage print only when areaSprayed is 0 or more.
                if (it.areaSprayed >= 0) {
                    rows.add(arrayListOf("Area Sprayed", "${it.areaSprayed} ${GeneralHelper.general.paddockUnits().string()}"))
                    rows.add(arrayListOf("Spray Active", "${GeneralHelper.doubleToString(it.percentageSprayed)}%"))
                }
            } else {
                rows.add(arrayListOf("None", ""))
            }
            pdfHelper.drawTable("Farms/${GeneralHelper.general.paddockNomenclature().strings()}", rows.size, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)
            pdfHelper.addLineSpacing(20)

            // Chemicals/Additives
            if (it.chemicals.size > 0) {
                // One table per chemical. The name comes from inventory by chemId, then from the
                // name stored on the log chemical, else stays Unknown; inventory also supplies
                // actives and units, with Litres as the default.
                for ((index, chem) in it.chemicals.withIndex()) {
                    rows.clear()
                    var name = "Unknown"
                    var actives = "Not specified"
                    var tankUnits = TankUnits.Litres
                    if (chem.chemId.isNotEmpty()) {
                        // Get details from inventory
                        val chemIndex = chemicals.indexOfFirst { chemical -> chemical.id == chem.chemId }
                        if (chemIndex >= 0) {
                            name = chemicals[chemIndex].name
                            actives = chemicals[chemIndex].actives
                            tankUnits = chemicals[chemIndex].currentInventoryUnits()
                        }
                    }
                    if (name == "Unknown") {
                        if (chem.name.isNotEmpty()) {
                            // Fall back to the name stored on the spray log chemical
                            name = chem.name
                        }
                    }
                    rows.add(arrayListOf("Name", name))
                    rows.add(arrayListOf("Actives", actives))
                    pdfHelper.drawTable("Chemical/Additive ${index + 1}", 2, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)

                    rows.clear()
                    if (chem.batchNos.isNotEmpty()) {
                        for (tcbn in chem.batchNos) {
                            rows.add(arrayListOf("Batch No.", tcbn.batchNo, "DOM", tcbn.dom))
                        }
                    }

                    // A recorded actual amount is printed; otherwise an estimate is computed from
                    // totalSize times the water rate and totalSize. Example: 25 area units at a
                    // water rate of 100 pass 2500 as the first value.
                    if (chem.actualAmount > 0) {
                        rows.add(arrayListOf("Application Rate", "${GeneralHelper.doubleToString(chem.applicationRate)} ${chem.applicationRateUnits.string()}",
                                "Actual Total", "${GeneralHelper.doubleToString(chem.actualAmount)} ${chem.actualUnits.short()}"))
                    } else {
                        var applicationRate = "${GeneralHelper.doubleToString(chem.applicationRate)} ${chem.applicationRateUnits.string()}"
                        var amountToUse = chem.computeAmountString(totalSize * it.waterRate, totalSize, it.tankUnits, tankUnits)
                        rows.add(arrayListOf("Application Rate", applicationRate, "Estimated Total", amountToUse))
                    }
                    pdfHelper.drawTable("", rows.size, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, rows)
                    pdfHelper.addLineSpacing(20)
                }
            } else {
                pdfHelper.setFontSize(14)
                pdfHelper.addStandardTextWithHeader("Chemical/Additives", "None", 20)
            }

            // Application Details
            if (it.sprayApplications.size > 0) {
                // One block per application: date and time, weather readings, then the
                // retrieved-data date and pressure rows only when set.
                for ((index, app) in it.sprayApplications.withIndex()) {
                    rows.clear()
                    rows.add(arrayListOf("Date & Time", app.dateTimeString()))
                    pdfHelper.drawTable("Application Details ${index+1}", 1, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)

                    rows.clear()
                    rows.add(arrayListOf("Air Temperature", "${GeneralHelper.doubleToString(app.temperature)} ${app.temperatureUnits.string()}",
                            "Wind Speed", "${GeneralHelper.doubleToString(app.windSpeed)} ${app.windSpeedUnits.string()}"))
                    rows.add(arrayListOf("Wind Direction From", app.windDirection.string(),
                            "Relative Humidity", "${GeneralHelper.doubleToString(app.humidity)}%"))
                    if (app.deltaT >= 0)
                        rows.add(arrayListOf("Delta T", "${app.deltaT}", "Weather Station ID", app.weatherStationId))
                    else
                        rows.add(arrayListOf("Delta T", "Not specified", "Weather Station ID", app.weatherStationId))
                    pdfHelper.drawTable("", rows.size, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, rows)

                    if (app.retrievedDataDate > 0.0 ) {
                        rows.clear()
                        rows.add(arrayListOf("Data Retrieved Date", app.retrievedDataDateString()))
                        pdfHelper.drawTable("", rows.size, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)
                    }

                    if (app.operatingPressure >= 0) {
                        rows.clear()
                        rows.add(arrayListOf("Op. Pressure", "${GeneralHelper.doubleToString(app.operatingPressure)} ${app.operatingPressureUnits.string()}",
                                "Droplet Size", app.dropletSize.string()))
                        pdfHelper.drawTable("", rows.size, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, rows)
                    }
                    pdfHelper.addLineSpacing(20)
                }
            } else {
                pdfHelper.setFontSize(14)
                pdfHelper.addStandardTextWithHeader("Application Details", "None", 20)
            }

            // Fuel Tickets
            if (fuelTickets.size > 0) {
                // One table per linked ticket; equipment is resolved by id and shows None when
                // missing.
                for ((index, ticket) in fuelTickets.withIndex()) {
                    rows.clear()
                    rows.add(arrayListOf("Date", ticket.dateString(), "Operator", ticket.operatorName))
                    val equip = GeneralHelper.equipment.find { equip -> equip.id == ticket.equipmentId }
                    rows.add(arrayListOf("Equipment", equip?.description() ?: "None", "Amount", "${ticket.amount} ${ticket.units.string()}"))
                    pdfHelper.drawTable("Fuel Ticket ${index + 1}", 2, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, rows)
                    pdfHelper.addLineSpacing(20)
                }
            }

            // Shift Logs
            if (it.shifts.size > 0) {
                // One block per shift: operator, start and finish in UTC, hours when finished,
                // equipment readings, fuel used and paddocks covered.
                for ((index, log) in it.shifts.withIndex()) {
                    rows.clear()
                    rows.add(arrayListOf("Operator", log.userName))
                    pdfHelper.drawTable("Shift Log ${index + 1}", 1, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)

                    rows.clear()
                    if (log.finishDate > 0.0) {
                        rows.add(arrayListOf("Start", GeneralHelper.getShortDateTimeUTCString(log.startDate), "Finish", GeneralHelper.getShortDateTimeUTCString(log.finishDate)))
                        rows.add(arrayListOf("", "", "Total", log.hoursWorkedString()))
                    } else {
                        rows.add(arrayListOf("Start", GeneralHelper.getShortDateTimeUTCString(log.startDate), "Finish", "None"))
                    }
                    pdfHelper.drawTable("", rows.size, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, rows)

                    rows.clear()
                    if (log.equipment.size > 0) {
                        for (equip in log.equipment) {
                            rows.add(arrayListOf("Equipment", equip.name))
                            // Each equipment name gets its own one-row table before its readings
                            // are collected.
                            pdfHelper.drawTable("", 1, 2, 20f, arrayListOf(100f, 430f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, rows)

                            rows.clear()
                            if (equip.startHours > -1) {
                                if (equip.finishHours > -1) {
                                    rows.add(arrayListOf("Start Hours", "${GeneralHelper.doubleToString(equip.startHours)} hrs",
                                            "Finish Hours", "${GeneralHelper.doubleToString(equip.finishHours)} hrs"))
                                } else {
                                    rows.add(arrayListOf("Start Hours", "${GeneralHelper.doubleToString(equip.startHours)} hrs", "Finish Hours", "None"))
                                }
                            }
                            if (equip.startMilage > -1) {
                                if (equip.finishMilage > -1) {
                                    rows.add(arrayListOf("Start Mileage", "${GeneralHelper.doubleToString(equip.startMilage)} ${equip.milageUnits.string()}",
                                            "Finish Mileage", "${GeneralHelper.doubleToString(equip.finishMilage)} ${equip.milageUnits.string()}"))
                                } else {
                                    rows.add(arrayListOf("Start Mileage", "${GeneralHelper.doubleToString(equip.startMilage)} ${equip.milageUnits.string()}", "Finish Mileage", "None"))
                                }
                            }
                        }
                    }
                    if (log.fuelUsed > 0.0) {
                        rows.add(arrayListOf("Fuel Used", "${GeneralHelper.doubleToString(log.fuelUsed)} ${log.fuelUnits.string()}",
                                "Fuel Type", log.fuelType.string()))
                    }
                    // The readings table is drawn only when something was collected.
                    if (rows.isNotEmpty())
                        pdfHelper.drawTable("", rows.size, 4, 20f, arrayListOf(100f, 165f, 100f, 165f), 1f, arrayListOf(1, 0, 1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, rows)

                    // Paddock rows are summed into a total shown in the first paddock's units.
                    if (log.paddocks.size > 0) {
                        rows.clear()
                        rows.add(arrayListOf(GeneralHelper.general.paddockNomenclature().strings()))
                        pdfHelper.drawTable("", 1, 1, 20f, arrayListOf(530f), 1f, arrayListOf(1), arrayListOf(Paint.Align.LEFT), arrayListOf(Color.BLACK), false, rows)

                        rows.clear()
                        var totalArea = 0.0
                        for (paddock in log.paddocks) {
                            rows.add(arrayListOf(paddock.farmName, paddock.name, "${GeneralHelper.doubleToString(paddock.areaCovered)} ${paddock.areaUnits.short()}"))
                            totalArea += paddock.areaCovered
                        }
                        rows.add(arrayListOf("", "Total", "${GeneralHelper.doubleToString(totalArea)} ${log.paddocks[0].areaUnits.short()}"))
                        pdfHelper.drawTable("", rows.size, 3, 20f, arrayListOf(100f, 100f, 330f), 1f, arrayListOf(0, 0, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK), false, rows)
                    }

                    pdfHelper.addLineSpacing(20)
                }
            }

            // Notes
            pdfHelper.setFontSize(14)
            if (it.notes.isEmpty())
                pdfHelper.addStandardTextWithHeader("Notes", "None", 20)
            else
                pdfHelper.addStandardTextWithHeader("Notes", it.notes, 20)

            // Display Map
            if (mapBitmap != null) {
                // The map starts a new page and is centred.
                pdfHelper.finishPage()
                pdfHelper.startNewPage()

                pdfHelper.addImage(mapBitmap!!, Layout.Alignment.ALIGN_CENTER)
            }

            // Written to a fixed cache file, so each export replaces the previous one.
            val invoice: File?

            invoice = File(requireActivity().cacheDir, "SprayLog.pdf")

            pdfHelper.finishPage()
            pdfHelper.writeToFile(invoice)

            val mailUri = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", invoice)
            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.setDataAndType(mailUri, "application/pdf")
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Read grant for the viewer; NO_HISTORY keeps the viewer out of the back stack once
            // the user leaves it.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            // Falls back to a toast when no PDF viewer is installed.
            try {
                startActivity(viewIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(requireContext(), "There is no app to load the PDF", Toast.LENGTH_LONG).show()
            }
        }
    }
}
