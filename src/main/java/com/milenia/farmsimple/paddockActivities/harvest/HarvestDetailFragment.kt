/*
 * Displays one harvest record, lets permitted users edit it, and exports it as a PDF, while
 * mirroring several subscription nodes from the Firebase database. onCreate takes the Harvest and
 * the read-only and from-ticket flags from the arguments. onCreateView wires the six lists and the
 * activity's status buttons and draws once. onStart attaches listeners for farms (with each farm's
 * paddocks and fuel tanks), users, this harvest's fuel tickets, paddock maps and the harvest node.
 * Each value listener clears an initial-load flag and calls checkInitialLoadComplete, which
 * redraws through setupHarvestDetails once every flag is clear and on every call after that.
 */
package com.milenia.farmsimple.paddockActivities.harvest

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentHarvestBinding
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.inventory.fuel.OutgoingFuelTicketFragment
import com.milenia.farmsimple.models.activities.Harvest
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
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import pl.aprilapps.easyphotopicker.EasyImage
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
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
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.assets.FsUserPermissions
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.general.SelectFileDialogFragment
import com.milenia.farmsimple.paddockActivities.common.ActivityAreaCoveredFragment
import com.milenia.farmsimple.paddockActivities.common.ActivityDueDateFragment
import com.milenia.farmsimple.paddockActivities.common.OperatorsDialogFragment
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.PdfHelper
import com.google.android.material.snackbar.BaseTransientBottomBar.LENGTH_INDEFINITE
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import pl.aprilapps.easyphotopicker.DefaultCallback
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.inputmethod.EditorInfo
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_SWIPE
import androidx.recyclerview.widget.ItemTouchHelper.LEFT
import com.milenia.farmsimple.models.activities.Conditions
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.milenia.farmsimple.general.FsMapView
import com.milenia.farmsimple.models.assets.MapPoint
import com.milenia.farmsimple.models.inventory.TicketLinkType
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import java.util.ArrayList
import android.text.Layout
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.assets.Rotation
import java.text.DateFormat

/**
 * Shows one harvest and keeps it in step with Firebase. It also mirrors the subscription's farms,
 * with their paddocks and fuel tanks, so the detail view can be redrawn as the data arrives.
 *
 * Shows a single harvest and keeps its users, linked fuel tickets and paddock maps in sync with
 * the subscription's database nodes.
 *
 * Detail screen for one Harvest. setupHarvestDetails redraws every section from `harvest`, so it
 * can be called again after any edit to refresh the screen.
 *
 * Shows one harvest record. Fuel tickets, shift logs and files can be deleted by swiping left, and
 * a PDF can be built with an optional paddock map snapshot.
 *
 * Harvest detail screen. It also receives the map callback, and it exports the loaded harvest as a
 * PDF.
 */
class HarvestDetailFragment : BaseFragment(), OnMapReadyCallback {

    // Firebase database reference
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    // MARK: - List interaction listeners
    interface OnFarmListInteractionListener {
        /**
         * Receives the SprayLogFarm row that was tapped. The implementation in farmsAdapter opens
         * SelectPaddocksFragment for this harvest, scoped to one farm by passing the farm's id as
         * the last argument.
         */
        fun onListInteractionListener(farm: SprayLogFarm)
    }
    /**
     * Callback for a tapped paddock inside a farm row. farmsAdapter's second listener answers it
     * by opening PaddockDetailsDialogFragment with a HarvestPaddockListener bound to this
     * fragment.
     */
    interface OnPaddockListInteractionListener {
        fun onListInteractionListener(paddock: ActivityPaddock)
    }
    /**
     * The index is a position in harvest.equipment, because the equipment listener reads
     * harvest.equipment[index] directly, so the adapter must report positions from the same list
     * the harvest holds.
     */
    interface OnEquipmentListInteractionListener {
        fun onListInteractionListener(index: Int)
    }
    /**
     * The index is handed unchanged to ActivityConditionsFragment. In this class that slot gets a
     * row position from this callback and -1 from the add link, so one dialog is opened both for a
     * tapped row and for adding.
     */
    interface OnConditionsListInteractionListener {
        fun onListInteractionListener(index: Int)
    }
    /**
     * The index refers to fuelTickets. The listener below checks it against the list size before
     * use, because the list can shrink between drawing and tapping when tickets are de-linked or
     * deleted.
     */
    interface OnFuelTicketListInteractionListener {
        fun onListInteractionListener(index: Int)
    }
    /**
     * The index is passed to ShiftLogFragment in its seventh argument, the same slot that the
     * add-shift link fills with -1.
     */
    interface OnActivityShiftLogListInteractionListener {
        fun onListInteractionListener(index: Int)
    }
    /**
     * Passes the ActivityFileStorage itself rather than a position. openFile uses it to build the
     * cache path and, through filesAdapter.getFileIndex, to find the row whose download progress
     * it shows.
     */
    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }

    // Lists and variables
    internal lateinit var harvest: Harvest

    /**
     * Chooses between the farms adapter's detail and overview modes. setupHarvestDetails forces it
     * true while a harvest with farms is in progress and false otherwise, and the paddock_details
     * link flips it. It keeps its last value when the harvest has no farms.
     */
    var showPaddocksDetail = false

    /**
     * Set from ARG_READ_ONLY in onCreate. When true, onCreateView hides the harvest_buttons row
     * and the info view, sets the title, and skips every swipe helper and button listener.
     * setupHarvestDetails also keeps the notes field and the add-file link disabled.
     */
    private var readOnly = false
    private var showFromTicket = false // Set when opened from a ticket; also forced on when read only
    /**
     * Local copy of the subscription's paddockMaps node, kept by setupPaddockMapObservers.
     * onMapReady looks up each harvest paddock here by id, and a paddock with no entry is not
     * drawn.
     */
    private var paddockMaps = ArrayList<PaddockMap>()

    private var shortAnimationDuration: Int = 0

    /**
     * Sum of the harvest's paddock areas in the general paddock units, recomputed by
     * calcPaddocksTotalSize on each redraw that has farms. It is shown as Total when no area
     * covered is recorded. It is also printed in the PDF when paddocks are not named, and handed
     * to ActivityAreaCoveredFragment when finishing.
     */
    private var totalSize = 0.0
    /**
     * Works as a one-at-a-time lock for file transfers. openFile starts a download only while it
     * is false, and keeps it true until the download succeeds or fails. The add-file link ignores
     * taps while it is true. The upload failure handler and the add-file dialog reset it.
     */
    var downloadingFile = false

    /**
     * Decided once in onCreate. When the subscription status has been checked, the user's file
     * right counts only if the PurchaseOrders feature is unlocked; otherwise the file right alone
     * decides. The add-file link also needs edit rights and a screen that is not read only.
     */
    private var canAddFiles = false

    /**
     * The description or notes field that currently holds focus, tracked by the focus listener in
     * setupEditTextListeners. Clearing its focus before a redraw or in onStop runs that listener's
     * focus-lost branch, which saves any changed text.
     */
    private var focusedEditText: EditText? = null


    // Main views for the detailed Harvest
    private lateinit var infoView: LinearLayout
    /**
     * These status views are found with requireActivity().findViewById, not through the binding.
     * onCreateView therefore only works inside an activity layout that contains the harvest button
     * and info views. configStatusButtonsView shows either buttonsView or infoView.
     */
    private lateinit var buttonsView: LinearLayout
    /**
     * The list views are nullable because they are only assigned in onCreateView. The init swipe
     * helpers attach to them, so those helpers must run after that assignment, as onCreateView
     * does.
     */
    private var farmsRecyclerView: RecyclerView? = null
    private var equipmentRecyclerView: RecyclerView? = null
    private var conditionsRecyclerView: RecyclerView? = null
    private var fuelTicketsRecyclerView: RecyclerView? = null
    private var shiftLogRecyclerView: RecyclerView? = null
    private var filesRecyclerView: RecyclerView? = null

    /**
     * Shows why the status buttons are hidden: the harvest is charged out, the task is not
     * assigned to the user, or the task is completed.
     */
    private lateinit var infoTextView: TextView
    /**
     * startButton, restartButton and finishButton are enabled or greyed by setButtonEnabledState,
     * which sets both isEnabled and the text colour together.
     */
    private lateinit var startButton: Button
    private lateinit var restartButton: Button
    private lateinit var finishButton: Button

    // Adapters for the lists
    private var equipmentAdapter: ActivityEquipmentRecyclerViewAdapter = ActivityEquipmentRecyclerViewAdapter(
        object : OnEquipmentListInteractionListener {
            // Opens the equipment dialog for the tapped item, reading it from harvest.equipment at
            // that index. HarvestEquipmentListener is given this fragment and the same row index.
            override fun onListInteractionListener(index: Int) {
                val equipment = harvest.equipment[index]
                val equipmentDialog: DialogFragment = PlantingEquipmentDialogFragment.newInstance(
                    HarvestEquipmentListener(this@HarvestDetailFragment, index),
                    false, true, equipment, null
                )
                equipmentDialog.show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    /**
     * Takes two listeners: the first handles taps on a farm header and the second handles taps on
     * a paddock within it.
     */
    private var farmsAdapter: ActivityFarmRecyclerViewAdapter = ActivityFarmRecyclerViewAdapter(
        object : OnFarmListInteractionListener {
            override fun onListInteractionListener(farm: SprayLogFarm) {
                // The harvest goes in the fourth slot and the farm id in the eighth. The add-farm
                // link elsewhere calls the shorter overload without a farm id.
                val farmDialog: DialogFragment = SelectPaddocksFragment.newInstance(
                    null, null, null, harvest, null, null, null, farm.id)
                farmDialog.show(requireActivity().supportFragmentManager, "dialog")
            }
        },
        object : OnPaddockListInteractionListener {
            override fun onListInteractionListener(paddock: ActivityPaddock) {
                val paddockDialog: DialogFragment = PaddockDetailsDialogFragment.newInstance(
                    HarvestPaddockListener(this@HarvestDetailFragment),
                    paddock
                )
                paddockDialog.show(requireActivity().supportFragmentManager, "dialog")
            }

        }
    )
    private var conditionsAdapter: ActivityConditionsRecyclerViewAdapter = ActivityConditionsRecyclerViewAdapter(
        object : OnConditionsListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // Opens the conditions dialog for this harvest at the tapped index with no
                // listener. The add link instead passes HarvestDetailConditionsListener and -1.
                val conditionsFragment: DialogFragment = ActivityConditionsFragment.newInstance(
                    null, null,null, harvest,null, index)
                conditionsFragment.show(requireActivity().supportFragmentManager, "dialog")
            }

        }
    )
    private var fuelTicketsAdapter: ActivityFuelTicketRecyclerViewAdapter = ActivityFuelTicketRecyclerViewAdapter(
        object : OnFuelTicketListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // Displays the chosen fuel ticket's detail page
                if (index > -1 && index < fuelTickets.size) {
                    // Opens the ticket
                    val ticket = fuelTickets[index]
                    // The ticket's farm and equipment are resolved before opening: the farm from
                    // the farms list this fragment mirrors, and the equipment from
                    // GeneralHelper.equipment. Both are handed to OutgoingFuelTicketFragment
                    // together with the harvest.
                    val farm = GeneralHelper.getFuelTicketFarm(ticket, farms)
                    val equipment = GeneralHelper.getFuelTicketEquipment(ticket, GeneralHelper.equipment)
                    val detailedDialog: DialogFragment = OutgoingFuelTicketFragment.newInstance(
                        ticket,null,null, null, harvest,
                        null,null,farm,equipment
                    )
                    detailedDialog.show(requireActivity().supportFragmentManager, "dialog")
                } else {
                    // Reached when the index falls outside fuelTickets, for example a row still on
                    // screen after its ticket was removed from the list. An alert is shown instead
                    // of an index exception.
                    GeneralHelper.displayAlert(context, "Invalid Ticket", "Error Retrieving Fuel Ticket")
                }
            }

        }
    )
    private var shiftLogsAdapter: ShiftLogRecyclerViewAdapter = ShiftLogRecyclerViewAdapter(
        object : OnActivityShiftLogListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // Opens the dialog that displays the details of this shift log
                val shiftLogDialog: DialogFragment = ShiftLogFragment.newInstance(
                    null, null, null, harvest, null,
                    null, index, false)
                // The index and false go in the same slots that the add-shift link uses. That link
                // passes -1 in place of a position.
                shiftLogDialog.show(requireActivity().supportFragmentManager, "dialog")
            }

        }
    )

    private var filesAdapter: FilesRecyclerViewAdapter = FilesRecyclerViewAdapter(
        object : OnFilesListInteractionListener {
            override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
                // A tap either opens a cached copy or downloads the file first; openFile decides
                // which.
                openFile(selectedFile)
            }

        }
    )

    // value for the current request we are making
    private var currentRequest = 0

    /**
     * Filled by setupFarmObservers with one Farm per child. On first load the farms arrive in name
     * order, and two entries never share an id. Each Farm carries paddocksInitialLoad and
     * fuelTanksInitialLoad flags that checkInitialLoadComplete also waits on. Changes and removals
     * of farms are not applied to this list.
     */
    var farms = ArrayList<Farm>() // List of all available farms
    /**
     * Filled by setupUserObservers, which clears it at each start. Only additions are applied, so
     * a renamed or removed user keeps its old entry until the next start.
     */
    var users = ArrayList<FsUser>() // List of all available users

    /**
     * Holds only tickets whose linkId equals harvest.id, because setupFuelTicketsObservers queries
     * on that field. The list is kept newest first by date on each addition. It is read by the
     * fuel tickets adapter, the fuel total, the ticket tap handler and the PDF.
     */
    var fuelTickets: ArrayList<FuelTicket> = ArrayList() // List of all fuel tickets

    // Initial load booleans
    var farmsInitialLoad = true
    /**
     * These flags start true, and each is cleared by the first onDataChange of its node.
     * checkInitialLoadComplete returns early while any of farmsInitialLoad, usersInitialLoad,
     * fuelTicketsInitialLoad or harvestInitialLoad is true, so the first full redraw waits for all
     * four.
     */
    var usersInitialLoad = true
    var fuelTicketsInitialLoad = true
    var harvestInitialLoad = true

    /**
     * Becomes false only once, on the first checkInitialLoadComplete call that finds every flag
     * clear. From then on each call to checkInitialLoadComplete redraws straight away.
     */
    var initialLoad = true
    /**
     * Cleared by the first onDataChange of paddockMaps. It is not part of
     * checkInitialLoadComplete; createHarvestPdf uses it to decide whether a map can be offered.
     */
    private var paddockMapsInitialLoad = true

    /**
     * Non-null access to _binding, valid only between onCreateView and onDestroyView. Reading it
     * outside that span throws a NullPointerException.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentHarvestBinding? = null

    /**
     * Reads the fragment arguments, settles readOnly and showFromTicket, decides canAddFiles and
     * configures the image picker. When there are no arguments, none of this runs and harvest
     * stays unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // Android 13 (API 33) added the class-typed getParcelable. Older releases need the
                // untyped call, which is deprecated on newer ones.
                val parcelable = if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelable(ARG_ITEM_ID, Harvest::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable<Harvest>(ARG_ITEM_ID)
                }
                // harvest is lateinit. If the argument is missing or null it stays unset, and the
                // first read, already in onCreateView, throws
                // UninitializedPropertyAccessException.
                if (parcelable != null) {
                    harvest = parcelable
                }
            }
            if (it.containsKey(ARG_READ_ONLY)) {
                readOnly = it.getBoolean(ARG_READ_ONLY)
            }
            if (it.containsKey(ARG_SHOW_FROM_TICKET)) {
                showFromTicket = it.getBoolean(ARG_SHOW_FROM_TICKET)
            }
            if (readOnly) {
                showFromTicket = true
            }
            if (GeneralHelper.subscriptionCheckedStatus()) {
                if (GeneralHelper.checkIfFeatureUnlocked(Feature.PurchaseOrders, requireContext())) {
                    canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
                }
            }
            else  {
                canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
            }

            // Configures EasyImage for the photo flow in addChangePhoto. Photos go to the
            // farmSimple folder, taken photos are also copied to the public gallery folder, and
            // gallery picking returns one image. onImagesPicked relies on this by reading only the
            // first file.
            EasyImage.configuration(requireContext())
                .setImagesFolderName("farmSimple")
                .setCopyTakenPhotosToPublicGalleryAppFolder(true)
                .setAllowMultiplePickInGallery(false)

        }
    }

    /**
     * Map snapshot for the PDF. onMapReady fills it from map.snapshot just before calling
     * createPdf. Every path that skips the map sets it to null first, so createPdf adds a map page
     * only when a snapshot was just taken.
     */
    private var mapBitmap: Bitmap? = null
    /**
     * GoogleMap handed over in onMapReady, used to draw the paddock polygons and to take the
     * snapshot.
     */
    private var map: GoogleMap? = null

    /**
     * Registered in a property initializer so it exists before the fragment is created, as the
     * Activity Result API requires. The result is routed by currentRequest, which addChangePhoto
     * sets just before each launch: 0 for camera only, 1 for storage only, 2 for both.
     */
    private val requestMultiplePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->

        when (currentRequest) {
            0 ->{
                // An empty result map, which the contract returns when the request is interrupted,
                // leaves the picker closed.
                if (!permissions.isEmpty()) {
                    // A granted camera opens the chooser with both camera and gallery; a denial
                    // falls back to the gallery alone.
                    if (permissions[Manifest.permission.CAMERA] == true) {
                        // Access to camera has been granted, so we will have access to the camera
                        // Means we should have access to both
                        EasyImage.openChooserWithGallery(this, "Add Photo to Harvest", 0)
                    }
                    else {
                        // May not have access to the camera, but will have access to the gallery
                        EasyImage.openGallery(this, 0)
                    }
                }
            }

            // Request 1 follows a storage-only launch, which is made only when the camera was
            // already granted, so the camera stays usable whichever way storage is answered.
            1 ->{
                if (!permissions.isEmpty()) {
                    if (permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true) {
                        // Means we now have access to storage
                        EasyImage.openChooserWithGallery(this, "Add Photo to Harvest", 0)
                    }
                    else {
                        // Doesn't have access to storage

                        val snackbar = Snackbar.make(requireView(), "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.", Snackbar.LENGTH_INDEFINITE)
                            .setAction("OK") {
                                // Uses the camera but does not have access to storage
                                EasyImage.openChooserWithGallery(this, "Add Photo to Harvest", 0)
                            }
                        val snackbarView = snackbar.view
                        // The text and action views are looked up by the Material snackbar ids.
                        // This lets the long message wrap to five lines and shows the OK action in
                        // white; OK still opens the chooser, so a photo can be taken even though
                        // it is not saved.
                        val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
                        textView.maxLines = 5  //Or as much as you need
                        val textAction = snackbarView.findViewById<View>(R.id.snackbar_action) as TextView
                        textAction.setTextColor(Color.WHITE)
                        snackbar.show()
                    }


                }
            }


            // Request 2 asked for both permissions. With the camera granted, a storage grant opens
            // the chooser directly and a storage denial shows the same explanatory snackbar as
            // request 1. With the camera denied, only the gallery opens.
            2 ->{
                if (!permissions.isEmpty()) {
                    if (permissions[Manifest.permission.CAMERA] == true) {
                        // Access to camera has been granted, so we will have access to the camera
                        // Means we should have access to both
                        if (permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true) {
                            EasyImage.openChooserWithGallery(this, "Add Photo to Harvest", 0)
                        } else {
                            // Has access to the camera, but not to storage

                            val snackbar = Snackbar.make(requireView(), "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.", Snackbar.LENGTH_INDEFINITE)
                                .setAction("OK") {
                                    // Uses the camera but does not have access to storage
                                    EasyImage.openChooserWithGallery(this, "Add Photo to Harvest", 0)
                                }
                            val snackbarView = snackbar.view
                            val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
                            textView.maxLines = 5  //Or as much as you need
                            val textAction = snackbarView.findViewById<View>(R.id.snackbar_action) as TextView
                            textAction.setTextColor(Color.WHITE)
                            snackbar.show()
                        }


                    }
                    else {
                        // May not have access to the camera, but will have access to the gallery
                        EasyImage.openGallery(this, 0)
                    }
                }
            }
        }

    }

    /**
     * Builds the list views and draws once from the harvest passed in the arguments. onDestroyView
     * nulls _binding, so a fresh binding is inflated for each new view; the null check only keeps
     * an existing one if this runs again before that.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        if (_binding == null) {
            _binding = FragmentHarvestBinding.inflate(inflater, container, false)
        }

        equipmentRecyclerView = binding.activityEquipmentList
        val equipmentLayoutManager = LinearLayoutManager(activity)
        equipmentRecyclerView!!.layoutManager = equipmentLayoutManager
        equipmentRecyclerView!!.adapter = equipmentAdapter
        // Each adapter is emptied before the first draw, so rows from an earlier view of this
        // fragment do not appear while setupHarvestDetails refills them.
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

        // The first draw uses only the harvest from the arguments. Farms and fuel tickets are
        // still empty at this point, and they appear when checkInitialLoadComplete redraws after
        // the listeners from onStart report.
        setupHarvestDetails(view = binding.root)

        binding.textViewOperators.setOnClickListener { operatorsClicked() }
        binding.textViewDue.setOnClickListener { scheduledDateClicked() }
        // The third argument is a snapshot of the stored text at this moment. The Done action
        // compares against that snapshot, while the focus-lost path compares against the live
        // harvest value.
        setupEditTextListeners(binding.editTextDescription, "description", harvest.description)
        setupEditTextListeners(binding.editTextNotes, "notes", harvest.notes)

        binding.editTextDescription.clearFocus()


        // Retrieve and cache the system's default "short" animation time.
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        val mapView = binding.mapView
        // A MapView needs its host to forward lifecycle calls. onCreate is forwarded here with the
        // saved state, and onDestroy is forwarded in onDestroyView.
        mapView.onCreate(savedInstanceState)

        // These views belong to the host activity's layout, not to FragmentHarvestBinding. They
        // must be found before configureStatusButtons runs, because it writes to them.
        startButton = this.requireActivity().findViewById(R.id.harvestStartButton)
        finishButton = this.requireActivity().findViewById(R.id.harvestFinishButton)
        buttonsView = this.requireActivity().findViewById(R.id.harvest_buttons_view)
        infoView = this.requireActivity().findViewById(R.id.harvest_info_view)
        infoTextView = this.requireActivity().findViewById(R.id.harvest_info_text_view)
        restartButton = this.requireActivity().findViewById(R.id.harvest_restart_button)

        configureStatusButtons()

        // The shift log section is only shown when enterprise features are available; its adapter
        // is filled either way.
        if (GeneralHelper.enterpriseAvailable()) {
            binding.shiftsLinearLayout.setVisibility(View.VISIBLE)
        } else {
            binding.shiftsLinearLayout.setVisibility(View.GONE)
        }

        if (!readOnly) {
            // Swipe-to-delete is attached only when the user may edit this harvest; without it the
            // rows cannot be swiped at all. The status buttons get listeners whenever the screen
            // is not read only, and configureStatusButtons decides whether they are shown.
            if (GeneralHelper.userCanEditHarvest(showFromTicket, harvest)) {
                initEquipmentSwipe()
                initConditionsSwipe()
                initFuelTicketsSwipe()
                initShiftLogSwipe()
                initFilesSwipe()
            }

            startButton.setOnClickListener { startButtonClicked() }
            finishButton.setOnClickListener { finishButtonClicked() }
            restartButton.setOnClickListener { restartButtonClicked() }
        } else {
            // A read-only screen hides the whole harvest_buttons container and the info view, so
            // no status text is shown either.
            val buttonView = requireActivity().findViewById<LinearLayout>(R.id.harvest_buttons)
            buttonView.visibility = View.GONE
            if (infoView != null) {
                infoView.visibility = View.GONE
            }
        }

        if (readOnly) {
            val activityLabel = "Harvest History"
            // The read-only screen is titled as history, marking it as a view of a past record.
            requireActivity().title = activityLabel
        }

        return binding.root
    }

    /**
     * Forwards onDestroy to the MapView while the binding still exists, then drops the binding so
     * this fragment no longer holds the old view tree.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding?.mapView?.onDestroy()
        _binding = null
    }

    /**
     * Attaches every database listener each time the fragment starts, and passes each one to
     * appendChildFirebaseObserver or appendValueFirebaseObserver from BaseFragment. The farm
     * adapter is emptied first. The harvest node gets a child listener for field-level changes and
     * a value listener that marks its first load.
     */
    override fun onStart() {
        super.onStart()

        farmsAdapter.clearFarms()
        setupFarmObservers()
        setupUserObservers()
        setupFuelTicketsObservers()
        setupPaddockMapObservers()

        val subscriptionID = GeneralHelper.subscription.id
        // Each direct child of the harvest record, such as one field or one nested list, arrives
        // as its own child event. It is applied with updateFromSnapshot or removeFromSnapshot.
        val ref = db.child("subscribers/$subscriptionID/harvest/${harvest.id}")
        val childListener = object : ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // When a listener is attached, Firebase fires onChildAdded for every existing
                // child before the value event. These are skipped because harvest already holds
                // that data from the arguments. Once the value listener clears harvestInitialLoad,
                // an added child is a new field.
                if (harvestInitialLoad) {
                    return
                }
                harvest.updateFromSnapshot(dataSnapshot)
                // The view can already be gone when an event arrives; this check keeps requireView
                // from throwing.
                if (view != null) {
                    setupHarvestDetails(requireView())
                }
            }

            // Changes are applied even during the initial load. The status buttons are refreshed
            // too, because a change to fields such as status or chargedOut decides which buttons
            // show.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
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
                // A field that disappears arrives here rather than as a change. For example,
                // deleting the last equipment item removes the whole equipment child.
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

            override fun onDataChange(snapshot: DataSnapshot) {
                // Firebase delivers this after the initial child events, so clearing the flag here
                // marks the point where the skipped initial additions end.
                harvestInitialLoad = false
                checkInitialLoadComplete()
            }
        }
        ref.addValueEventListener(valueListener)
        appendValueFirebaseObserver(ref, valueListener)
    }

    /**
     * Clearing focus here runs the focus-lost branch of setupEditTextListeners, so text being
     * typed in the description or notes is saved when the fragment stops.
     */
    override fun onStop() {
        super.onStop()

        if (focusedEditText != null && focusedEditText!!.hasFocus()) {
            focusedEditText!!.clearFocus()
        }
    }

    /**
     * Gate for the first full redraw. It returns while any top-level flag is set, or while any
     * farm loaded so far still waits for its paddocks or fuel tanks. For example, with all four
     * flags clear but one farm's fuelTanksInitialLoad still true, nothing is drawn. Once
     * everything is clear, initialLoad turns false and this call and every later one redraws.
     */
    internal fun checkInitialLoadComplete() {
        if (initialLoad) {
            if (farmsInitialLoad ||
                    usersInitialLoad ||
                    fuelTicketsInitialLoad ||
                    this.harvestInitialLoad) {
                return
            }

            // An empty farms list passes this loop, so a subscription without farms is ready as
            // soon as the four flags clear.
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

    /**
     * Mirrors the farms node into farms. For each new farm it attaches paddock and fuel tank
     * listeners under that farm's own url. The farms value listener clears farmsInitialLoad.
     */
    private fun setupFarmObservers() {
        val subscriptionID = GeneralHelper.subscription.id
        val farmsRef = db.child("subscribers/$subscriptionID/farms")
        val farmsChildListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                val farm = Farm(id, dataSnapshot)
                // A farm whose id is already in the list is skipped entirely, including the
                // listener setup below. Paddock and fuel tank listeners are therefore attached
                // only when a Farm is first added to farms.
                val index = farms.indexOfFirst { it.id == farm.id }
                if (index != -1) {
                    return
                }
                farms.add(farm)

                // Paddocks and fuel tanks each get two listeners: a child listener ordered by name
                // and built around this Farm object, and a value listener built with the farm and
                // this fragment.
                val paddocksRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")
                val childListener = FarmPaddockChildListener(farm)
                paddocksRef.orderByChild("name").addChildEventListener(childListener)
                appendChildFirebaseObserver(paddocksRef, childListener)

                val valueListener = FarmPaddocksLoadedListener(farm, this@HarvestDetailFragment)
                paddocksRef.addValueEventListener(valueListener)
                appendValueFirebaseObserver(paddocksRef, valueListener)

                val tanksRef = FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("fuelTanks")
                val tankChildListener = FarmFuelTankChildListener(farm)
                tanksRef.orderByChild("name").addChildEventListener(tankChildListener)
                appendChildFirebaseObserver(tanksRef, tankChildListener)

                val tankValueListener = FarmFuelTanksLoadedListener(farm, this@HarvestDetailFragment)
                tanksRef.addValueEventListener(tankValueListener)
                appendValueFirebaseObserver(tanksRef, tankValueListener)
            }

            // Farm edits, removals and moves are ignored, so farms keeps the values read when each
            // farm was added.
            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Ordering by name makes the initial onChildAdded calls arrive in name order, so farms is
        // appended alphabetically. Farms added later go to the end.
        farmsRef.orderByChild("name").addChildEventListener(farmsChildListener)
        appendChildFirebaseObserver(farmsRef, farmsChildListener)

        val farmsValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        farmsRef.addValueEventListener(farmsValueListener)
        appendValueFirebaseObserver(farmsRef, farmsValueListener)
    }


    /**
     * Clears users and reloads it on every start. Only additions are handled, and the value
     * listener clears usersInitialLoad.
     */
    private fun setupUserObservers() {
        // Clear users list
        users.clear()

        // load all users of the subscription
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/users")

        val childAddEvent: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                val key = dataSnapshot.key
                val user = FsUser(key!!, dataSnapshot)

                // Only add users that are not in the list yet
                if (users.indexOfFirst { it.id == user.id } == -1) {
                    users.add(user)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        ref.addChildEventListener(childAddEvent)
        appendChildFirebaseObserver(ref, childAddEvent)


        val userEvent: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Check the initial load is complete
                usersInitialLoad = false
                checkInitialLoadComplete()
            }


            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        ref.addValueEventListener(userEvent)
        appendValueFirebaseObserver(ref, userEvent)

    }


    /**
     * Listens only to fuel tickets whose linkId equals this harvest's id, and keeps fuelTickets
     * unique by id and sorted newest first. Its value listener clears fuelTicketsInitialLoad.
     */
    private fun setupFuelTicketsObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets")

        val childAddEvent: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                val key = dataSnapshot.key
                val ticket = FuelTicket(key!!, dataSnapshot)

                // Only add tickets that are not in the list yet
                if (fuelTickets.indexOfFirst { it.id == ticket.id } == -1) {
                    fuelTickets.add(ticket)
                }

                // Re-sorts after each addition. For ticket dates 10, 30 and 20 the list becomes
                // 30, 20, 10.
                if (fuelTickets.size > 1) {
                    fuelTickets.sortByDescending { it.date }
                }
            }

            // A changed ticket that no longer points at this harvest is dropped. Otherwise it
            // replaces the old entry at the same position, without re-sorting even if its date
            // moved. A change for a ticket that is not in the list is ignored.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val key = dataSnapshot.key
                val ticket = FuelTicket(key!!, dataSnapshot)

                val indexOfMatch = fuelTickets.indexOfFirst { it.id == ticket.id }
                if (indexOfMatch > -1) {
                    if (ticket.linkId != harvest.id) {
                        fuelTickets.removeAt(indexOfMatch)
                        return
                    }
                    fuelTickets[indexOfMatch] = ticket
                }
            }

            // Only the key matters here; the snapshot is parsed into a FuelTicket just to read its
            // id.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val key = dataSnapshot.key
                val ticket = FuelTicket(key!!, dataSnapshot)

                val indexOfMatch = fuelTickets.indexOfFirst { it.id == ticket.id }
                if (indexOfMatch > -1) {
                    fuelTickets.removeAt(indexOfMatch)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        // equalTo on linkId limits both listeners to this harvest's tickets. A ticket whose link
        // is cleared leaves the query and reaches onChildRemoved.
        ref.orderByChild("linkId").equalTo(harvest.id).addChildEventListener(childAddEvent)
        appendChildFirebaseObserver(ref, childAddEvent)


        val userEvent: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Check the initial load is complete
                fuelTicketsInitialLoad = false
                checkInitialLoadComplete()
            }


            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        ref.orderByChild("linkId").equalTo(harvest.id).addValueEventListener(userEvent)
        appendValueFirebaseObserver(ref, userEvent)
    }


    /**
     * Mirrors the paddockMaps node into paddockMaps, handling additions, changes and removals by
     * id. Its value listener only clears paddockMapsInitialLoad and triggers no redraw, because in
     * this class the maps are only used for the PDF map.
     */
    private fun setupPaddockMapObservers() {

        // load all paddock maps of the subscription
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaps")

        val childAddEvent: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                val paddockMap = PaddockMap(dataSnapshot.key.toString(), dataSnapshot)

                // Only add maps that are not in the list yet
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
                val paddockMap = PaddockMap(dataSnapshot.key!!, dataSnapshot)

                val index = paddockMaps.indexOfFirst { it.id == paddockMap.id }
                if (index > -1) {
                    paddockMaps.removeAt(index)
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        ref.addChildEventListener(childAddEvent)
        appendChildFirebaseObserver(ref, childAddEvent)


        val userEvent: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Mark the initial load of paddock maps as done
                paddockMapsInitialLoad = false
            }


            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        ref.addValueEventListener(userEvent)
        appendValueFirebaseObserver(ref, userEvent)

    }

    /* -------------------- Public functions -------------------- */
    fun setupHarvestDetails(view: View) {
        // Redraws every section from harvest, the mirrored lists and the user's rights. It is
        // called after each harvest event, after each completed load and from onCreateView. It
        // sets views, texts, colours and click listeners again on each call, so a change in rights
        // or status shows on the next call.
        harvest?.let {

            //clear focus from any field being edited
            focusedEditText?.let { editText ->
                if (editText.hasFocus()) editText.clearFocus()
            }
            //start of harvest details
            val operatorsView = view.findViewById<TextView>(R.id.textViewOperators)
            // Most sections use one gate: the user has harvest enabled, and userCanEditHarvest
            // passes for this harvest and showFromTicket. Editable items get the link colour and
            // are enabled; the rest turn dark grey and are disabled. With no operators, the text
            // reads Select when editable and None otherwise.
            if (GeneralHelper.user.harvestEnabled() && GeneralHelper.userCanEditHarvest(showFromTicket, harvest)) {
                if (harvest.operators.size == 0) {
                    operatorsView.text = getString(R.string.select)
                } else {
                    operatorsView.text = harvest.getOperatorNames()
                }
                operatorsView.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                operatorsView.isEnabled = true

            } else {
                if (harvest.operators.size == 0) {
                    operatorsView.text = getString(R.string.none)
                } else {
                    operatorsView.text = harvest.getOperatorNames()
                }
                operatorsView.setTextColor(Color.DKGRAY)
                operatorsView.isEnabled = false
            }

            val dueView = view.findViewById<TextView>(R.id.textViewDue)
            dueView.text = harvest.scheduledDateString()
            if (GeneralHelper.user.harvestEnabled() && GeneralHelper.userCanEditHarvest(showFromTicket, harvest)) {
                dueView.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                dueView.isEnabled = true
            } else {
                dueView.setTextColor(Color.DKGRAY)
                dueView.isEnabled = false
            }

            val box = view.findViewById<CheckBox>(R.id.contract_job_check_box)
            // Setting isChecked from code does not fire the click listener, so redraws never write
            // back. Only a user tap sends the new checked state to contract.
            box.isChecked = harvest.contract
            if (GeneralHelper.user.harvestEnabled() && GeneralHelper.userCanEditHarvest(showFromTicket, harvest)) {
                box.isEnabled = true
                box.setOnClickListener {
                    harvest.update(hashMapOf("contract" to box.isChecked ))
                }
            } else {
                box.setTextColor(Color.DKGRAY)
                box.isEnabled = false
            }

            val startedView = view.findViewById<TextView>(R.id.textViewStarted)
            val startedTimeView = view.findViewById<TextView>(R.id.started_time_text_view)
            // A startedDate of 0 or less means not started, so both started views are hidden.
            // Owners may edit the started date and time, except when viewing from a ticket or once
            // the harvest is charged out; other users see the values disabled.
            if (harvest.startedDate > 0.0) {
                //display the started details
                startedView.text = harvest.startedDateString()
                startedTimeView.text = harvest.startedTimeString()
                startedView.visibility = View.VISIBLE
                startedTimeView.visibility = View.VISIBLE
                if (GeneralHelper.user.permissions() == FsUserPermissions.Owner && !showFromTicket && !harvest.chargedOut) {
                    //user is owner so can edit the started or completed time
                    startedView.setTextColor(ContextCompat.getColor(requireContext(),
                        R.color.text_link))
                    startedTimeView.setTextColor(ContextCompat.getColor(requireContext(),
                        R.color.text_link))
                    startedView.isEnabled = true
                    startedTimeView.isEnabled = true

                    startedView.setOnClickListener{startedDateClicked()}
                    startedTimeView.setOnClickListener{startedDateClicked()}

                } else {
                    startedView.isEnabled = false
                    startedTimeView.isEnabled = false
                }

            } else {
                startedView.visibility = View.GONE
                startedTimeView.visibility = View.GONE
            }

            val completedView = view.findViewById<TextView>(R.id.textViewCompleted)
            val completedTimeView = view.findViewById<TextView>(R.id.completed_time_text_view)
            // The completed views follow the same rules as the started views, driven by
            // completedDate.
            if (harvest.completedDate > 0.0) {
                //display the completed details
                completedView.text = harvest.completedDateString()
                completedTimeView.text = harvest.completedTimeString()
                completedView.visibility = View.VISIBLE
                completedTimeView.visibility = View.VISIBLE
                if (GeneralHelper.user.permissions() == FsUserPermissions.Owner && !showFromTicket && !harvest.chargedOut) {
                    //user is owner so edit date and time
                    completedView.setTextColor(ContextCompat.getColor(requireContext(),
                        R.color.text_link))
                    completedTimeView.setTextColor(ContextCompat.getColor(requireContext(),
                        R.color.text_link))
                    completedView.isEnabled = true
                    completedTimeView.isEnabled = true

                    completedView.setOnClickListener { completedDateClicked() }
                    completedTimeView.setOnClickListener { completedDateClicked() }

                } else {
                    completedView.isEnabled = false
                    completedTimeView.isEnabled = false
                }

            } else {
                completedView.visibility = View.GONE
                completedTimeView.visibility = View.GONE
            }

            val statusImageView = view.findViewById<ImageView>(R.id.status_image_view)
            // The status icon is tinted with the harvest's status colour, and the label uses the
            // status colour. Both follow harvest.status(), so they change after any status write.
            ImageViewCompat.setImageTintList(statusImageView, ColorStateList.valueOf(ContextCompat.getColor(statusImageView.context, harvest.statusColour())))
            statusImageView.setImageResource(harvest.statusIcon())
            val statusView = view.findViewById<TextView>(R.id.textViewStatus)
            statusView.text = harvest.status().string()
            view.findViewById<TextView>(R.id.textViewStatus).setTextColor(ContextCompat.getColor(requireContext(), harvest.status().colour()))

            //description
            val descriptionEditText = view.findViewById<EditText>(R.id.editTextDescription)
            // An empty description shows a grey prompt, but only while the field is unfocused, so
            // a redraw during typing does not overwrite it. The focus listener clears the prompt
            // when the field gains focus.
            if (GeneralHelper.user.harvestEnabled() && GeneralHelper.userCanEditHarvest(showFromTicket, harvest)) {
                descriptionEditText.isEnabled = true
                if (harvest.description.isEmpty()) {
                    if (!descriptionEditText.hasFocus()) {
                        descriptionEditText.setText("Leave your description here")
                        descriptionEditText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                } else {
                    descriptionEditText.setText(harvest.description)
                    descriptionEditText.setTextColor(Color.BLACK)
                }
            } else {
                descriptionEditText.setText(harvest.description)
                descriptionEditText.isEnabled = false
                descriptionEditText.setTextColor(Color.DKGRAY)
            }

            // The equipment adapter receives the list and the edit right only when the harvest has
            // equipment; notifyDataSetChanged runs either way.
            if (harvest.equipment.size > 0) {
                equipmentAdapter.setEquipment(harvest.equipment)
                equipmentAdapter.setCanEdit(GeneralHelper.userCanEditHarvest(showFromTicket, harvest))
            }
            equipmentAdapter.notifyDataSetChanged()

            // The add link opens the equipment dialog with no equipment item and with
            // HarvestDetailEquipmentListener. A row tap instead passes the item and
            // HarvestEquipmentListener with an index.
            val addEquipmentView = view.findViewById<TextView>(R.id.addEquipment)
            if (GeneralHelper.userCanEditHarvest(showFromTicket, harvest)) {
                addEquipmentView.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                addEquipmentView.isEnabled = true
                addEquipmentView.text = getString(R.string.add)
                addEquipmentView.setOnClickListener{
                    val dialog = PlantingEquipmentDialogFragment.newInstance(HarvestDetailEquipmentListener(this@HarvestDetailFragment), false, true, null, null)
                    dialog.show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addEquipmentView.setTextColor(Color.DKGRAY)
                addEquipmentView.isEnabled = false
                addEquipmentView.text = ""
            }

            //farms
            val addFarmView = view.findViewById<TextView>(R.id.addFarm)
            // When the user cannot edit, the add-farm link is hidden rather than greyed.
            if (GeneralHelper.user.harvestEnabled() && GeneralHelper.userCanEditHarvest(showFromTicket, harvest)) {
                addFarmView.isEnabled = true
                addFarmView.visibility = View.VISIBLE
                addFarmView.setOnClickListener{
                    // Opens the paddock selection only if at least one loaded farm is missing from
                    // harvest.farms. For example, with farms A and B loaded and the harvest
                    // holding A, B is missing and the dialog opens. With both present, or with no
                    // farms loaded yet, the alert says all farms are specified.
                    for (farm in farms) {
                        var exists = false
                        for (farmA in harvest.farms) {
                            if (farmA.id == farm.id) {
                                exists = true
                                break
                            }
                        }
                        if (!exists) {
                            val dialog = SelectPaddocksFragment.newInstance(null, null, null, harvest)
                            dialog.show(requireActivity().supportFragmentManager, "dialog")
                            return@setOnClickListener
                        }
                    }
                    // The alert title uses the subscription's paddock nomenclature, so its wording
                    // follows the term the subscription uses for paddocks.
                    GeneralHelper.displayAlert(context, "Add Farm / " + GeneralHelper.general.paddockNomenclature().strings(), "All farms are currently specified")
                }
            } else {
                addFarmView.visibility = View.GONE
                addFarmView.isEnabled = false
            }

            // An in-progress harvest always opens in detail mode and hides add-farm. Any other
            // status opens in overview mode and shows add-farm when the link was enabled above.
            // Without farms, the toggle and the paddock map row are hidden.
            if (harvest.farms.size > 0) {
                if (harvest.status() == PlantingStatus.InProgress) {
                    showPaddocksDetail = true
                    view.findViewById<TextView>(R.id.paddock_details).text = getString(R.string.overview)
                    view.findViewById<TextView>(R.id.addFarm).visibility = View.GONE
                } else {
                    showPaddocksDetail = false
                    view.findViewById<TextView>(R.id.paddock_details).text = getString(R.string.details)
                    if (view.findViewById<TextView>(R.id.addFarm).isEnabled)
                        view.findViewById<TextView>(R.id.addFarm).visibility = View.VISIBLE
                }
                view.findViewById<TextView>(R.id.paddock_details).visibility = View.VISIBLE
            } else {
                view.findViewById<TextView>(R.id.paddock_details).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.paddocks_map_view).visibility = View.GONE
            }
            // The toggle switches the adapter mode and the label without a full redraw. The next
            // setupHarvestDetails call resets both from the status again.
            view.findViewById<TextView>(R.id.paddock_details).setOnClickListener {
                if (!showPaddocksDetail) {
                    showPaddocksDetail = true
                    farmsAdapter.showDetails()
                    farmsAdapter.notifyDataSetChanged()
                    view.findViewById<TextView>(R.id.paddock_details).text = getString(R.string.overview)
                    view.findViewById<TextView>(R.id.addFarm).visibility = View.GONE
                } else {
                    showPaddocksDetail = false
                    farmsAdapter.showOverview()
                    farmsAdapter.notifyDataSetChanged()
                    view.findViewById<TextView>(R.id.paddock_details).text = getString(R.string.details)
                    if (view.findViewById<TextView>(R.id.addFarm).isEnabled)
                        view.findViewById<TextView>(R.id.addFarm).visibility = View.VISIBLE
                }
            }
            // The map label and the map image open the same dialog, given all loaded farms and the
            // harvest's farms.
            view.findViewById<TextView>(R.id.paddocks_map_text_view).setOnClickListener {
                val mapFragment = MapViewDialogFragment()
                mapFragment.farms = farms
                mapFragment.activityFarms = harvest.farms
                mapFragment.show(requireActivity().supportFragmentManager, "dialog")
            }
            view.findViewById<ImageView>(R.id.paddocks_map_image_view).setOnClickListener {
                val mapFragment = MapViewDialogFragment()
                mapFragment.farms = farms
                mapFragment.activityFarms = harvest.farms
                mapFragment.show(requireActivity().supportFragmentManager, "dialog")
            }

            //total size, or the area covered when it is set
            if (harvest.farms.size > 0) {
                // totalSize is recomputed on each redraw with farms, before the total label is
                // chosen.
                calcPaddocksTotalSize()
                val areaCovered = harvest.areaCovered
                // -1 stands for no area covered recorded. Any value from 0 upward replaces the
                // computed total and is labelled Actual Total. For example, areaCovered -1 with
                // paddocks of 10 and 5 shows Total 15, while areaCovered 12 shows Actual Total 12.
                if (areaCovered > -1.0) {
                    view.findViewById<TextView>(R.id.paddockTotal).text = "Actual Total: ${GeneralHelper.doubleToString(areaCovered)} ${GeneralHelper.general.paddockUnits().string()}"
                }
                else {
                    view.findViewById<TextView>(R.id.paddockTotal).text = "Total: ${GeneralHelper.doubleToString(totalSize)} ${GeneralHelper.general.paddockUnits().string()}"
                }

                view.findViewById<TextView>(R.id.paddockTotal).typeface = Typeface.DEFAULT_BOLD
                // The adapter gets both the harvest's farm entries and the loaded farms, then
                // sorts the harvest entries.
                farmsAdapter.setSprayLogFarms(harvest.farms)
                farmsAdapter.setFarms(farms)
                farmsAdapter.setCanEdit(GeneralHelper.user.harvestEnabled() && GeneralHelper.userCanEditHarvest(showFromTicket, harvest))
                farmsAdapter.sortSprayLogFarms()
            } else {
                view.findViewById<TextView>(R.id.paddockTotal).text = "No Farms / ${GeneralHelper.general.paddockNomenclature().strings()}"
                view.findViewById<TextView>(R.id.paddockTotal).setTypeface(Typeface.DEFAULT)
            }

            // The adapter's mode follows showPaddocksDetail on every redraw, including when the
            // harvest has no farms.
            if (!showPaddocksDetail) {
                farmsAdapter.showOverview()
            } else {
                farmsAdapter.showDetails()
            }
            farmsAdapter.notifyDataSetChanged()
            // Conditions are passed to the adapter only when there are some. The Add link opens
            // the conditions dialog with -1 and HarvestDetailConditionsListener.
            if (harvest.conditions.size > 0) {
                conditionsAdapter.conditions = harvest.conditions
                conditionsAdapter.canEdit = GeneralHelper.userCanEditHarvest(showFromTicket, harvest)
            }
            conditionsAdapter.notifyDataSetChanged()
            val addApplicationView = view.findViewById<TextView>(R.id.addApplication)
            if (GeneralHelper.userCanEditHarvest(showFromTicket, harvest)) {
                addApplicationView.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                addApplicationView.isEnabled = true
                addApplicationView.text = getString(R.string.add)
                addApplicationView.setOnClickListener {
                    ActivityConditionsFragment.newInstance(HarvestDetailConditionsListener(this@HarvestDetailFragment), null, null, harvest, null, -1).show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addApplicationView.setTextColor(Color.DKGRAY)
                addApplicationView.isEnabled = false
                addApplicationView.text = ""
            }

            //Fuel ticket stuff
            fuelTicketsAdapter.fuelTickets = fuelTickets
            // The adapter also receives the global equipment list, which it uses to name each
            // ticket's equipment.
            fuelTicketsAdapter.equipment = GeneralHelper.equipment
            // Fuel tickets use userCanEditHarvestCompleted, for both the adapter and the add link.
            // This is a different rule from the other sections.
            fuelTicketsAdapter.canEdit = GeneralHelper.userCanEditHarvestCompleted(showFromTicket, harvest)
            fuelTicketsAdapter.notifyDataSetChanged()

            val addFuelTicketView = view.findViewById<TextView>(R.id.addFuelTicket)
            if (GeneralHelper.userCanEditHarvestCompleted(showFromTicket, harvest)) {
                addFuelTicketView.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                addFuelTicketView.isEnabled = true
                addFuelTicketView.setOnClickListener{
                    // Opens an empty ticket form with the harvest in its fifth slot.
                    val dialog = OutgoingFuelTicketFragment.newInstance(null, null, null, null, harvest)
                    dialog.show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addFuelTicketView.setTextColor(Color.DKGRAY)
                addFuelTicketView.isEnabled = false
            }

            // Adds each ticket's amount as stored and labels the sum with the general fuel units.
            // For amounts 40 and 25.5 the label totals 65.5.
            var sum = 0.0
            for (ticket in fuelTickets) {
                sum += ticket.amount
            }
            view.findViewById<TextView>(R.id.fuelTotal).text = "Total: ${GeneralHelper.doubleToString(sum)} ${GeneralHelper.general.fuelUnits().stringShort()}"

            //shift stuff
            if (harvest.shifts.size > 0) {
                // Shift logs follow the equipment pattern: the list and the edit right are passed
                // only when there are shifts.
                shiftLogsAdapter.setActivityShiftLogs(harvest.shifts)
                shiftLogsAdapter.canEdit = GeneralHelper.userCanEditHarvest(showFromTicket, harvest)
            }
            shiftLogsAdapter.notifyDataSetChanged()

            val addShiftsView = view.findViewById<TextView>(R.id.addShifts)
            if (GeneralHelper.userCanEditHarvest(showFromTicket, harvest)) {
                addShiftsView.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                addShiftsView.isEnabled = true
                addShiftsView.setOnClickListener{
                    // -1 fills the index slot that a row tap fills with its position.
                    val dialog = ShiftLogFragment.newInstance(null, null, null, harvest, null, null, -1, false)
                    dialog.show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addShiftsView.setTextColor(Color.DKGRAY)
                addShiftsView.isEnabled = false
            }

            //notes
            val notesEditText = view.findViewById<EditText>(R.id.editTextNotes)
            // Empty notes read None and lock the field when the screen is read only or not
            // editable; otherwise the grey prompt shows unless the field is focused. Non-empty
            // notes are always shown, but they are editable only when the screen is not read only
            // and editing is allowed.
            if (harvest.notes.isEmpty()) {
                if (readOnly || !GeneralHelper.userCanEditHarvest(showFromTicket, harvest)) {
                    notesEditText.setText(getString(R.string.none))
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
                else {
                    if (!notesEditText.hasFocus()) {
                        notesEditText.setText(getString(R.string.notes_empty_message))
                        notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                notesEditText.setText(harvest.notes)
                if (readOnly) {
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
                else if (GeneralHelper.userCanEditHarvest(showFromTicket, harvest)) {
                    notesEditText.isEnabled = true
                }
                else {
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
            }

            //files
            if (harvest.files.isNotEmpty()) {
                // Files are handed to the adapter only when present; the rows are then refreshed.
                filesAdapter.setFileItems(harvest.files)
            }
            filesAdapter.notifyDataSetChanged()
            
            val addFileView = view.findViewById<TextView>(R.id.addFile)
            // Adding files needs a screen that is not read only, canAddFiles, and edit rights.
            // When adding is not allowed, the link reads No Files for an empty list and is blank
            // otherwise, so it doubles as the empty-state label.
            if (!readOnly && canAddFiles && GeneralHelper.userCanEditHarvest(showFromTicket, harvest)) {
                addFileView.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                addFileView.isEnabled = true
                addFileView.text = getString(R.string.add)

                addFileView.setOnClickListener {
                    // Taps are ignored while a download is running.
                    if (!downloadingFile) {
                        addFileClicked()
                    }
                }

            } else {
                addFileView.setTextColor(Color.DKGRAY)
                addFileView.isEnabled = false
                if (harvest.files.isEmpty()) {
                    addFileView.text = getString(R.string.no_files)
                }
                else {
                    addFileView.text = ""
                }
            }
        }
    }

    private fun operatorsClicked() {
        // harvest throws if no harvest is set, so these handlers rely on harvest being assigned
        // before the UI is used.
        harvest.let {
            val dialogFragment = OperatorsDialogFragment.newInstance(harvest = it)
            dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    /**
     * Opens ActivityDueDateFragment for the harvest.
     */
    private fun scheduledDateClicked() {
        harvest.let {
            val dialogFragment = ActivityDueDateFragment.newInstance(harvest = it)
            dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    /**
     * Opens a date and time picker on the current startedDate. A value equal to the stored one is
     * not written, so confirming without changing anything sends no update. A new value goes
     * through harvest.update under startedDate.
     */
    private fun startedDateClicked() {
        harvest.let {
            val dateFragment = DateAndTimeFragment(
                it.startedDate,
                object : DateAndTimeFragment.OnDateAndTimeChangeListener {
                    override fun onDateAndTimeChange(date: Double) {
                        if (date != harvest.startedDate) {
                            val updates = hashMapOf("startedDate" to date as Any)
                            harvest.update(updates)
                        }
                    }
                }
            )
            dateFragment.show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    /**
     * Works like startedDateClicked, for completedDate.
     */
    private fun completedDateClicked() {
        harvest.let {
            val dateFragment = DateAndTimeFragment(
                it.completedDate,
                object : DateAndTimeFragment.OnDateAndTimeChangeListener {
                    override fun onDateAndTimeChange(date: Double) {
                        if (date != harvest.completedDate) {
                            val updates = hashMapOf("completedDate" to date as Any)
                            harvest.update(updates)
                        }
                    }
                }
            )
            dateFragment.show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    /**
     * Asks whether to add a document or a photo. selected is shared by the lambdas: the radio
     * choice updates it and OK reads it. Choice 0 opens SelectFileDialogFragment, and choice 1
     * resets downloadingFile and starts addChangePhoto. Cancel also resets downloadingFile.
     */
    private fun addFileClicked() {
        val addFileOptions = arrayOf<CharSequence>("Choose File", "Choose Photo")

        var selected = 0
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Add File")
        builder.setSingleChoiceItems(addFileOptions, selected) { _, which ->
            selected = which
        }

        builder.setPositiveButton("OK") { dialog, _ ->
            when (selected) {
                0 -> {
                    // HarvestFileListener receives this fragment along with the file chosen in the
                    // dialog.
                    val fileFragment = SelectFileDialogFragment(HarvestFileListener(this))
                    fileFragment.show(requireActivity().supportFragmentManager, "dialog")
                }
                1 -> {
                    downloadingFile = false
                    addChangePhoto()
                }
            }
            dialog.dismiss()
        }

        builder.setNeutralButton("Cancel") { dialog, _ ->
            downloadingFile = false
            dialog.dismiss()
        }

        val alert = builder.create()
        alert.show()
    }

    fun openFile(selectedFile: ActivityFileStorage) {
        // Files are cached in the app's external files directory under the harvest id and their
        // own name. If a copy already exists there, it opens without contacting storage.
        val file = File(requireContext().getExternalFilesDir(null), "${harvest.id}_${selectedFile.fileName}")
        // A cached copy opens straight away. Otherwise a download starts only if none is running,
        // and a tap during a running download is ignored.
        if (file.exists()) {
            showFile(file)
        } else if (!downloadingFile) {
            downloadingFile = true
            // The row index is found once, before the download. Every progress update and the
            // final setProgress(-1, index) go to that row.
            val index = filesAdapter.getFileIndex(selectedFile)
            // The file's storage reference is reloaded for this harvest id before getFile writes
            // into the cache path.
            selectedFile.reloadFileReference(harvest.id)
            val downloadTask = selectedFile.fileRef?.getFile(file)
            downloadTask?.addOnSuccessListener {
                showFile(file)
                filesAdapter.setProgress(-1, index)
                downloadingFile = false
            }?.addOnFailureListener {
                println(it.message)
                // A failed download deletes the partial file, because the exists check above would
                // otherwise open it next time instead of retrying.
                file.delete()
                Toast.makeText(requireContext(), "The file could not be downloaded", Toast.LENGTH_LONG).show()
                filesAdapter.setProgress(-1, index)
                downloadingFile = false
            }?.addOnProgressListener {
                // Progress is a whole percentage of bytes: 512 of 2048 bytes gives 25. A total of
                // 0, before the size is known, reports 0 and avoids dividing by zero.
                val progress = if (it.totalByteCount > 0) it.bytesTransferred * 100 / it.totalByteCount else 0L
                filesAdapter.setProgress(progress.toInt(), index)
            }
        }
    }

    /**
     * Wraps the file in a content URI from the app's FileProvider authority, which is the package
     * name plus .fileprovider, and opens it as application/pdf. The URI is also set as ClipData so
     * the read and write grants reach the viewer.
     */
    private fun showFile(file: File) {
        val uri = FileProvider.getUriForFile(
            requireContext(),
            requireActivity().applicationContext.packageName + ".fileprovider",
            file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.clipData = ClipData.newRawUri("", uri)
        intent.setDataAndType(uri, "application/pdf")
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // When no installed app can view a PDF, a toast is shown instead of crashing.
            Toast.makeText(
                requireContext(),
                "There is no app to load the PDF",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Picks the route from the two permission states. If both are granted, the chooser opens. If
     * the camera is missing: with a rationale due, a snackbar offers the gallery; otherwise both
     * are requested when storage is also missing (request 2), or the camera alone (request 0). If
     * the camera is granted but storage is missing: with a rationale, a snackbar offers the
     * chooser; otherwise storage alone is requested (request 1).
     */
    private fun addChangePhoto() {
        val cameraPermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
        val storagePermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (cameraPermission == PackageManager.PERMISSION_GRANTED && storagePermission == PackageManager.PERMISSION_GRANTED) {
            EasyImage.openChooserWithGallery(this, "Add Photo to Harvest", 0)
        } else if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                // show snackbar if not granted
                val snack = Snackbar.make(requireView(),
                    "This app does not have permission to access the camera. Please change the permissions for this App in Settings if you wish to use the camera",
                    LENGTH_INDEFINITE).setAction("OK") {
                    // Load the gallery instead, since the camera can't be used
                    EasyImage.openGallery(this, 0)
                }
                snack.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
                snack.view.findViewById<TextView>(R.id.snackbar_action).setTextColor(Color.WHITE)
                snack.show()
            } else if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                // Set the source of the request
                currentRequest = 2
                // currentRequest must be set before the launch, because the result callback reads
                // it to know which permissions were asked for.
                requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            } else {
                //Set the source of this request is the camera permission
                currentRequest = 0
                requestMultiplePermissions.launch(arrayOf(Manifest.permission.CAMERA))
            }
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // show snackbar if not granted
            val snack = Snackbar.make(requireView(),
                "This app can access the camera, but does not have permission to save the photo. Please change the permissions for this App in Settings if you wish to also save the photo.",
                LENGTH_INDEFINITE).setAction("OK") {
                // Open the easy image chooser with the camera option
                EasyImage.openChooserWithGallery(this, "Add Photo to Harvest", 0)
            }
            snack.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
            snack.view.findViewById<TextView>(R.id.snackbar_action).setTextColor(Color.WHITE)
            snack.show()
        } else {
            //Set the source of this request is the storage permission
            currentRequest = 1
            requestMultiplePermissions.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }

    /**
     * Receives the picker result through the fragment's onActivityResult, which
     * EasyImage.handleActivityResult decodes into the callback below. Picker errors are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EasyImage.handleActivityResult(
            requestCode,
            resultCode,
            data,
            activity,
            object : DefaultCallback() {
                override fun onImagePickerError(
                    e: Exception,
                    source: EasyImage.ImageSource,
                    type: Int
                ) {
                }

                /**
                 * Called when activity returns images
                 *
                 * @param imageFiles - List of selected image files
                 * @param source     - source of image(s)
                 * @param type       - returning for multiple images flag
                 */
                override fun onImagesPicked(
                    imageFiles: List<File>,
                    source: EasyImage.ImageSource,
                    type: Int
                ) {
                    // Only the first image is used, matching the single-pick setting from
                    // onCreate. It is placed on a one-page PDF, so a photo is stored and opened
                    // like any other harvest file.
                    val bmp = BitmapFactory.decodeFile(imageFiles[0].absolutePath)
                    val pdfHelper = PdfHelper()
                    pdfHelper.startNewPage()
                    pdfHelper.addImage(bmp)
                    // The name carries the current time in milliseconds, as HarvestPhoto-<ms>.pdf.
                    // The PDF is first written to the cache directory.
                    val fileName = "HarvestPhoto-" + GeneralHelper.doubleToString(Date().time.toDouble(), 0) + ".pdf"
                    val file = File(requireActivity().cacheDir, fileName)
                    pdfHelper.finishPage()
                    pdfHelper.writeToFile(file)

                    // A copy goes to the external files directory under harvestId_name, the same
                    // path openFile checks, so the new photo opens without a download.
                    val newFile = File(context!!.getExternalFilesDir(null), "${harvest.id}_${file.name}")
                    val outputStream = FileOutputStream(newFile)
                    outputStream.use { out ->
                        out.write(file.readBytes())
                    }
                    val firebaseStorage = FirebaseStorage.getInstance()
                    val storageRef = firebaseStorage.reference
                    // The file is uploaded under the subscription id, the Harvest storage origin,
                    // the harvest id and the file name. The upload reads the cache copy through a
                    // FileProvider URI.
                    val fileRef = storageRef.child("/${GeneralHelper.subscription.id}/${FirebaseStorageOrigin.Harvest.databaseString()}/${harvest.id}").child(file.name)
                    val fileUri = FileProvider.getUriForFile(context!!, "${context!!.packageName}.fileprovider", file)

                    // The progress bar is reset and shown before the upload. The failure handler
                    // hides it and shows the error, while ImagesPickedUploadDone and
                    // ImagesPickedUploadProgress receive the same bar for success and progress.
                    val loadingProgressBar = view!!.findViewById<ProgressBar>(R.id.add_file_progress_bar)
                    loadingProgressBar.progress = 0
                    loadingProgressBar.max = 100
                    loadingProgressBar.visibility = View.VISIBLE
                    fileRef.putFile(fileUri)
                        .addOnFailureListener {
                        downloadingFile = false
                        loadingProgressBar.visibility = View.GONE
                        val builder = AlertDialog.Builder(context)
                        builder.setTitle("Error")
                        builder.setMessage(it.localizedMessage)
                        builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }

                        val alert = builder.create()
                        alert.show()
                    }
                    .addOnSuccessListener(ImagesPickedUploadDone(this@HarvestDetailFragment, loadingProgressBar))
                    .addOnProgressListener(ImagesPickedUploadProgress(loadingProgressBar))
                }
            })
    }

    /**
     * Starts the harvest. status becomes the InProgress ordinal, and startedDate becomes the
     * current time in seconds: Date().time is in milliseconds, so 90500 ms would be stored as
     * 90.5.
     */
    private fun startButtonClicked() {
        harvest?.let {
            val updates = hashMapOf<String, Any>(
                "status" to PlantingStatus.InProgress.ordinal,
                "startedDate" to (Date().time.toDouble()/1000)
            )
            // A harvest started with no operators gets the current user as its single entry under
            // "operators".
            if (it.operators.size == 0) {
                updates["operators"] = hashMapOf(GeneralHelper.user.id to GeneralHelper.user.name())
            }
            harvest.update(updates as HashMap<String, Any>)
        }
    }

    /**
     * Asks for confirmation, then opens ActivityAreaCoveredFragment with the harvest and
     * totalSize.
     */
    private fun finishButtonClicked() {
        if (harvest != null) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Finish Harvest")
            builder.setMessage("Please confirm you have finished this harvest record")
            builder.setPositiveButton("OK") { widget: DialogInterface, _: Int ->
                if (totalSize == 0.0)
                    // totalSize is recomputed only while it is still 0, for example before any
                    // redraw with farms. Otherwise the value from the last redraw is passed.
                    calcPaddocksTotalSize()

                // The confirmation dialog is passed to HarvestAreaCoveredListener, leaving its
                // dismissal to that listener rather than this handler.
                val dlgFrag = ActivityAreaCoveredFragment.newInstance(HarvestAreaCoveredListener(this, widget), harvest, null, totalSize)
                dlgFrag.show(requireActivity().supportFragmentManager, "dialog")
            }
            builder.setNegativeButton("Cancel") { widget, _ ->
                widget.dismiss()
            }
            builder.create().show()
        }
    }

    /**
     * After confirmation, sets status back to the InProgress ordinal, a fresh startedDate in
     * seconds, and completedDate 0. When that change comes back through the harvest listener, the
     * completed views are hidden and Finish is enabled again.
     */
    private fun restartButtonClicked() {
        if (harvest != null) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Re-Start Harvest")
            builder.setMessage("Are you sure you wish to re-start this completed harvest record?")
            builder.setPositiveButton("OK") { widget: DialogInterface, _: Int ->
                val updates = hashMapOf<String, Any>("status" to PlantingStatus.InProgress.ordinal,
                    "startedDate" to (Date().time.toDouble()/1000),
                    "completedDate" to 0.0
                )
                harvest.update(updates)
                widget.dismiss()
            }
            builder.setNegativeButton("Cancel") { widget, _ ->
                widget.dismiss()
            }
            builder.create().show()
        }
    }

    /**
     * Wires the Done action and focus handling for the description or the notes. dbField is the
     * harvest field name, and databaseString is the stored value at wiring time.
     */
    private fun setupEditTextListeners(
        et: EditText,
        dbField: String,
        databaseString: String
    ) {
        // Done saves only non-empty text that differs from databaseString. It returns true for any
        // non-empty text to mark the action handled; empty text returns false and is not saved.
        et.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (v.text.isNotEmpty()) {
                    if (v.text.toString() != databaseString) {
                        harvest.update(hashMapOf(dbField to v.text.toString()))
                    }
                    return@setOnEditorActionListener true
                }
            }
            false
        }
        // Losing focus saves text that differs from the live harvest value; equal empty text
        // brings back the grey prompt. Gaining focus blanks the field in black when the stored
        // value is empty, which clears the prompt. For example, focusing an empty description
        // blanks it, and leaving without typing restores the prompt.
        et.setOnFocusChangeListener { v, hasFocus ->
            v as EditText
            if (!hasFocus) {
                focusedEditText = null
                if (dbField == "description") {
                    if (et.text.toString() != harvest.description) {
                        harvest.update(hashMapOf(dbField to et.text.toString()))
                    } else if (et.text.isEmpty()) {
                        et.setText(getString(R.string.description_empty_message))
                        et.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                } else if (dbField == "notes") {
                    if (et.text.toString() != harvest.notes) {
                        harvest.update(hashMapOf(dbField to et.text.toString()))
                    } else if (et.text.isEmpty()) {
                        et.setText(getString(R.string.notes_empty_message))
                        et.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                focusedEditText = et
                if (dbField == "description") {
                    if (harvest.description.isEmpty()) {
                        et.setText("")
                        et.setTextColor(Color.BLACK)
                    }
                } else if (dbField == "notes") {
                    if (harvest.notes.isEmpty()) {
                        et.setText("")
                        et.setTextColor(Color.BLACK)
                    }
                }

            }
        }
    }

    /**
     * Chooses the status area from the harvest. Charged out overrides everything and shows only
     * its notice. A harvest that is not completed, for a user who is neither an operator nor
     * harvest-enabled, shows Task not assigned. Scheduled enables Start and disables Finish,
     * InProgress does the reverse, and completed shows Task Completed with Restart enabled only
     * when PaddocksHarvest is unlocked.
     */
    fun configureStatusButtons() {
        if(harvest.chargedOut){
            configStatusButtonsView(false,false, true)
        }else {
            if (!(harvest.isCompleted()) && !(harvest.userIsOperator(Factory.user.id) || Factory.user.harvestEnabled())) {
                configStatusButtonsView(true,false)
                return
            }
            if(harvest.status() == PlantingStatus.Scheduled) {
                setButtonEnabledState(startButton, enabled = true)
                setButtonEnabledState(finishButton, enabled = false)
                configStatusButtonsView(true, true)
            }else if(harvest.status() == PlantingStatus.InProgress){
                setButtonEnabledState(startButton, enabled = false)
                setButtonEnabledState(finishButton, enabled = true)
                configStatusButtonsView(true, true)
            }else if(harvest.isCompleted()) {
                configStatusButtonsView(false,true)
                if (!Factory.checkIfFeatureUnlocked(Feature.PaddocksHarvest, requireContext())) setButtonEnabledState(restartButton, enabled = false)
                else setButtonEnabledState(restartButton, enabled = true)
            }
        }
    }

    /**
     * isActive true shows the buttons when canEdit is set, and otherwise the not-assigned notice;
     * false shows Task Completed. chargedOut overrides both. Restart visibility is only set here,
     * on the charged-out and not-assigned paths.
     */
    private fun configStatusButtonsView(isActive: Boolean, canEdit: Boolean, chargedOut : Boolean = false) {
        if(chargedOut){
            buttonsView.visibility = View.GONE
            restartButton.visibility = View.GONE
            infoView.visibility = View.VISIBLE
            infoTextView.text = "Harvest charged out"
        }else if (isActive) {
            if(!canEdit){
                buttonsView.visibility = View.GONE
                restartButton.visibility = View.GONE
                infoView.visibility = View.VISIBLE
                infoTextView.text = "Task not assigned to you"
            }else {
                buttonsView.visibility = View.VISIBLE
                infoView.visibility = View.GONE
            }
        } else {
            buttonsView.visibility = View.GONE
            infoView.visibility = View.VISIBLE
            infoTextView.text = "Task Completed"
        }
    }

    /**
     * Disabled buttons keep their text but use a translucent grey (alpha 180 of 255), so they look
     * inactive.
     */
    private fun setButtonEnabledState(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        if (enabled) button.setTextColor(Color.WHITE)
        else button.setTextColor(Color.argb(180, 128, 128, 128))
    }

    /**
     * Swiping an equipment row left only asks for confirmation. notifyDataSetChanged puts the
     * swiped row back at once. Delete removes the item's node under the harvest, and the harvest
     * listener in onStart then applies the change and redraws.
     */
    private fun initEquipmentSwipe() {
        val simpleItemTouchCallback =
            object : ItemTouchHelper.SimpleCallback(
                0,
                LEFT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    equipmentAdapter.notifyDataSetChanged()
                    val holder = viewHolder as ActivityEquipmentRecyclerViewAdapter.ViewHolder
                    if (holder.mItem != null) {
                        if (direction == LEFT) {
                            val plantingEq: PlantingEquipment = holder.mItem!!
                            val dialogClickListener =
                                DialogInterface.OnClickListener { dialog, which ->
                                    //no button callback
                                    dialog.dismiss()
                                }
                            //yes button callback
                            val dialogYesCallback =
                                DialogInterface.OnClickListener { dialog, which ->
                                    db.child("subscribers/${Factory.subscription.id}/harvest/${harvest.id}/equipment/${plantingEq.id}").removeValue()
                                    dialog.dismiss()
                                }

                            //Dialog Builder w/callbacks
                            val builder =
                                AlertDialog.Builder(context, R.style.SwipeDialogTheme).apply {
                                    setTitle("Delete Equipment")
                                    setMessage("Are you sure you wish to delete this equipment?" + "\n\nThis action cannot be undone")
                                    setNegativeButton("Cancel", dialogClickListener)

                                    setPositiveButton("Delete", dialogYesCallback)
                                }

                            val dialog = builder.create()
                            dialog.show()


                        }
                    }
                }

                // Paints a red background from the row's right edge to the swipe position, with a
                // delete icon. For a 90 px row, width is 30, so the icon fills a 30 by 30 square
                // that sits 30 to 60 px from the right edge and 30 px from the top and bottom. The
                // row itself moves only while dX is negative.
                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    if (actionState == ACTION_STATE_SWIPE) {

                        val itemView = viewHolder.itemView
                        val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                        val width = height / 3

                        val p = Paint()
                        //Draw delete
                        if (dX < 0) {   //Swiping left.
                            p.color = ResourcesCompat.getColor(
                                resources,
                                R.color.swipe_delete,
                                null
                            )
                            val background = RectF(
                                itemView.right + dX,
                                itemView.top.toFloat(),
                                itemView.right.toFloat(),
                                itemView.bottom.toFloat()
                            )
                            c.drawRect(background, p)
                            val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val iconDest = RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width)
                            c.drawBitmap(icon, null, iconDest, p)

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

            }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(equipmentRecyclerView)
    }

    /**
     * Uses the same swipe pattern as equipment, and removes the conditions entry under the harvest
     * by its id after confirmation.
     */
    private fun initConditionsSwipe() {
        val simpleItemTouchCallback =
            object : ItemTouchHelper.SimpleCallback(
                0,
                LEFT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    conditionsAdapter.notifyDataSetChanged()
                    val holder = viewHolder as ActivityConditionsRecyclerViewAdapter.ViewHolder
                    if (holder.mItem != null) {
                        if (direction == LEFT) {
                            val conditions: Conditions = holder.mItem!!
                            val dialogClickListener =
                                DialogInterface.OnClickListener { dialog, which ->
                                    //no button callback
                                    dialog.dismiss()
                                }
                            //yes button callback
                            val dialogYesCallback =
                                DialogInterface.OnClickListener { dialog, which ->
                                    db.child("subscribers/${Factory.subscription.id}/harvest/${harvest.id}/conditions/${conditions.id}")
                                        .removeValue()
                                    dialog.dismiss()
                                }

                            //Dialog Builder w/callbacks
                            val builder =
                                AlertDialog.Builder(context, R.style.SwipeDialogTheme).apply {
                                    setTitle("Delete Conditions Record")
                                    setMessage("Are you sure you wish to delete this conditions record?" + "\n\nThis action cannot be undone")
                                    setNegativeButton("Cancel", dialogClickListener)

                                    setPositiveButton("Delete", dialogYesCallback)
                                }

                            val dialog = builder.create()
                            dialog.show()

                        }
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
                    if (actionState == ACTION_STATE_SWIPE) {

                        val itemView = viewHolder.itemView
                        val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                        val width = height / 3

                        val p = Paint()
                        //Draw delete
                        if (dX < 0) {   //Swiping left.
                            p.color = ResourcesCompat.getColor(
                                resources,
                                R.color.swipe_delete,
                                null
                            )
                            val background = RectF(
                                itemView.right + dX,
                                itemView.top.toFloat(),
                                itemView.right.toFloat(),
                                itemView.bottom.toFloat()
                            )
                            c.drawRect(background, p)
                            val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                            val iconDest = RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width)
                            c.drawBitmap(icon, null, iconDest, p)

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

            }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(conditionsRecyclerView)
    }


    /**
     * Swiping a ticket left offers Cancel, De-Link and Delete. De-Link keeps the ticket but resets
     * its link type to NoLink with an empty linkId and linkDescription, so it leaves this
     * harvest's query. Delete removes the ticket node. Both drop the ticket from fuelTickets
     * first, so the later onChildRemoved finds no match.
     */
    private fun initFuelTicketsSwipe(){
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    // The icon margin is a third of the row height, as in the equipment and
                    // conditions swipes.
                    val iconMarginVertical = (viewHolder.itemView.bottom - viewHolder.itemView.top).toFloat() / 3

                    val p = Paint()

                    if (dX < 0){
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)

                        val iconDst = RectF(itemView.right - 2 * iconMarginVertical, itemView.top + iconMarginVertical, itemView.right - iconMarginVertical, itemView.bottom - iconMarginVertical)
                        c.drawBitmap(icon, null, iconDst, p)

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Redraws the list so the swiped row returns before the dialog appears.
                fuelTicketsAdapter.notifyDataSetChanged()

                val fuelTicketHolder: ActivityFuelTicketRecyclerViewAdapter.ViewHolder = viewHolder as ActivityFuelTicketRecyclerViewAdapter.ViewHolder
                val fuelTicket = fuelTicketHolder.fuelTicket

                if (fuelTicket != null){
                    if (direction == ItemTouchHelper.LEFT){

                        val alert = AlertDialog.Builder(context)

                        alert.setTitle("Delete or Remove Fuel Ticket Details")
                        alert.setMessage("Are you sure you wish to delete the fuel ticket or de-link with this record?\n\nThis action cannot be undone")

                        alert.setNeutralButton("Cancel", DialogInterface.OnClickListener { dialog, whichButton ->
                            dialog.dismiss()
                        })

                        alert.setNegativeButton("De-Link", DialogInterface.OnClickListener { dialog, whichButton ->
                            val index = fuelTickets.indexOfFirst { f -> f.id == fuelTicket.id }

                            if (index > -1){
                                fuelTickets.removeAt(index)
                            }

                            val ref = FirebaseDatabase.getInstance().getReferenceFromUrl(fuelTicket.url)

                            val update : HashMap<String, Any> = hashMapOf(
                                    "linkType" to TicketLinkType.NoLink.ordinal,
                                    "linkId" to "",
                                    "linkDescription" to ""
                            )

                            ref.updateChildren(update)

                            dialog.dismiss()
                        })

                        alert.setPositiveButton("Delete", DialogInterface.OnClickListener { dialog, whichButton ->
                            val index = fuelTickets.indexOfFirst { f -> f.id == fuelTicket.id }

                            if (index > -1){
                                fuelTickets.removeAt(index)
                            }

                            db.child("subscribers/${GeneralHelper.subscription.id}/fuelTickets/${fuelTicket.id}").removeValue()

                            dialog.dismiss()
                        })

                        alert.create().show()
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(fuelTicketsRecyclerView)
    }

    /**
     * Uses the same pattern for shift logs. Delete removes the shift node under the harvest, and
     * the harvest listener redraws.
     */
    private fun initShiftLogSwipe(){
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val iconMarginVertical = (viewHolder.itemView.bottom - viewHolder.itemView.top).toFloat() / 3

                    val p = Paint()

                    if (dX < 0){
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)

                        val iconDst = RectF(itemView.right - 2 * iconMarginVertical, itemView.top + iconMarginVertical, itemView.right - iconMarginVertical, itemView.bottom - iconMarginVertical)
                        c.drawBitmap(icon, null, iconDst, p)

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                shiftLogsAdapter.notifyDataSetChanged()

                val shiftLogHolder: ShiftLogRecyclerViewAdapter.ViewHolder = viewHolder as ShiftLogRecyclerViewAdapter.ViewHolder
                val shiftLog = shiftLogHolder.mItem

                if (shiftLog != null){
                    if (direction == ItemTouchHelper.LEFT){
                        val alert = AlertDialog.Builder(context, R.style.SwipeDialogTheme)

                        alert.setTitle("Delete Shift Log")
                        alert.setMessage("Are you sure you wish to delete this shift log?\n\nThis action cannot be undone")

                        alert.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, whichButton ->
                            dialog.dismiss()
                        })

                        alert.setPositiveButton("Delete", DialogInterface.OnClickListener { dialog, whichButton ->
                            db.child("subscribers/${GeneralHelper.subscription.id}/harvest/${harvest.id}/shifts/${shiftLog.id}").removeValue()

                            dialog.dismiss()
                        })

                        alert.create().show()
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(shiftLogRecyclerView)
    }

    /**
     * Delete reloads the file's storage reference and starts its deletion. It then removes the
     * entry from harvest.files and from the adapter at once, without waiting for the storage
     * result.
     */
    private fun initFilesSwipe(){
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val iconMarginVertical = (viewHolder.itemView.bottom - viewHolder.itemView.top).toFloat() / 3

                    val p = Paint()

                    if (dX < 0){
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)

                        val iconDst = RectF(itemView.right - 2 * iconMarginVertical, itemView.top + iconMarginVertical, itemView.right - iconMarginVertical, itemView.bottom - iconMarginVertical)
                        c.drawBitmap(icon, null, iconDst, p)

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                filesAdapter.notifyDataSetChanged()
                
                val fileHolder: FilesRecyclerViewAdapter.ViewHolder = viewHolder as FilesRecyclerViewAdapter.ViewHolder
                val pdf = fileHolder.mItem

                if (pdf != null){
                    if (direction == ItemTouchHelper.LEFT){
                        val alert = AlertDialog.Builder(context, R.style.SwipeDialogTheme)

                        alert.setTitle("Delete File")
                        alert.setMessage("Are you sure you wish to delete this file (${pdf.fileName})?\n\nThis action cannot be undone")

                        alert.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, whichButton ->
                            dialog.dismiss()
                        })

                        alert.setPositiveButton("Delete", DialogInterface.OnClickListener { dialog, whichButton ->

                            pdf.reloadFileReference(harvest.id)

                            pdf.fileRef!!.delete()

                            harvest.files.remove(pdf)

                            filesAdapter.removeFile(pdf)

                            filesAdapter.notifyDataSetChanged()

                            dialog.dismiss()
                        })

                        alert.create().show()
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(filesRecyclerView)
    }

    /**
     * Sums paddock areas into totalSize in the general paddock units, using paddock.convert. If
     * the first paddock of the first harvest farm has a farmName, the harvest's own paddock
     * entries are summed. Otherwise harvest.getFarms(farms) resolves whole farms from the loaded
     * list and all their paddocks are summed. Paddocks of 10 and 5 after conversion give 15. The
     * first farm is expected to have a paddock.
     */
    private fun calcPaddocksTotalSize(){
        totalSize = 0.0

        if (harvest != null){
            if (harvest.farms.size > 0){
                if ((harvest.farms[0] as SprayLogFarm).paddocks[0].farmName.length > 0){
                    for (farm: SprayLogFarm in harvest.farms){
                        for (paddock in farm.paddocks){
                            totalSize += paddock.convert(GeneralHelper.general.paddockUnits())
                        }
                    }
                }
                else{
                    for (farm in harvest.getFarms(farms)){
                        if (farm.paddocks.size > 0){
                            for (paddock in farm.paddocks){
                                totalSize += paddock.convert(GeneralHelper.general.paddockUnits())
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Builds the smallest bounds that hold every point. The list must not be empty, which
     * onMapReady ensures by checking the count first.
     */
    private fun getPolygonLatLngBounds(polygon: List<LatLng>): LatLngBounds {
        val centerBuilder = LatLngBounds.Builder()
        for (point in polygon) {
            centerBuilder.include(point)
        }
        return centerBuilder.build()
    }

    /**
     * Asks about a map only once paddock maps have loaded. YES shows the activity's map_view,
     * resumes it and requests the map, and the PDF is then built from onMapReady. NO, or maps not
     * yet loaded, builds the PDF at once without a map.
     */
    fun createHarvestPdf(){
        if (!paddockMapsInitialLoad){
            val alert = AlertDialog.Builder(context)
            alert.setTitle("Include Map")
            alert.setMessage("Did you wish to include a ${GeneralHelper.general.paddockNomenclature().string()} Map in the PDF?")
            alert.setPositiveButton("YES", DialogInterface.OnClickListener { dialog, whichButton ->
                val mapView = requireActivity().findViewById<FsMapView>(R.id.map_view)
                mapView.visibility = View.VISIBLE
                mapView.onResume()
                mapView.getMapAsync(this@HarvestDetailFragment)
                dialog.dismiss()
            })
            alert.setNegativeButton("NO", DialogInterface.OnClickListener { dialog, whichButton ->
                mapBitmap = null
                createPdf()
                dialog.dismiss()
            })
            alert.create().show()
        }
        else{
            mapBitmap = null
            createPdf()
        }
    }

    /**
     * Draws each harvest paddock that has a stored map as a polygon, frames them all, waits for
     * the map to load, snapshots it into mapBitmap and then builds the PDF.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            map = googleMap

            map!!.mapType = GoogleMap.MAP_TYPE_HYBRID

            val points = arrayListOf<LatLng>()

            map!!.clear()

            // Draw Paddocks
            for (farm: SprayLogFarm in harvest.farms){
                for (paddock in farm.paddocks){
                    // Paddock maps are matched by paddock id. A paddock without a map is skipped
                    // and adds no points to the bounds.
                    var paddockMap: PaddockMap? = paddockMaps.firstOrNull { m -> m.id == paddock.id }

                    if (paddockMap != null){
                        val polygonOptions = PolygonOptions()

                        for (p: MapPoint in paddockMap.points){
                            polygonOptions.add(LatLng(p.lat, p.lng))
                            points.add(LatLng(p.lat, p.lng))
                        }

                        polygonOptions.strokeWidth(4f)

                        polygonOptions.strokeColor(ContextCompat.getColor(requireContext(), paddock.statusColour()))
                        // Adds 0x66000000 to the status colour to change its alpha byte. For an
                        // opaque colour, the int addition wraps the alpha from 0xFF to 0x65, about
                        // 40 percent opacity, and leaves red, green and blue untouched.
                        polygonOptions.fillColor(ContextCompat.getColor(requireContext(), paddock.statusColour()) + 0x66000000)

                        val polygon: Polygon = map!!.addPolygon(polygonOptions)

                        polygon.isClickable = false
                        // Polygons are tagged with the paddock id and are not clickable, because
                        // this map is only drawn for the snapshot.
                        polygon.tag = paddock.id
                    }
                }

            }

            if (points.count() > 0){
                val bounds = getPolygonLatLngBounds(points)
                // Frames all collected points with 100 px of padding. newLatLngBounds with padding
                // needs the map view to have been laid out; otherwise it throws, and the catch
                // below handles it.
                map!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))

                // The snapshot waits for setOnMapLoadedCallback so the tiles are drawn. Then the
                // map view is hidden and paused, and the bitmap is stored before createPdf reads
                // it.
                map!!.setOnMapLoadedCallback {
                    map!!.snapshot { mapBitmap ->
                        val mapView = requireActivity().findViewById<FsMapView>(R.id.map_view)
                        mapView.visibility = View.GONE
                        mapView.onPause()

                        this@HarvestDetailFragment.mapBitmap = mapBitmap

                        createPdf()
                    }
                }
            }
            else{
                // With nothing to draw, the map is paused and the PDF is built without a map page.
                activity?.findViewById<FsMapView>(R.id.map_view)?.onPause()
                mapBitmap = null
                createPdf()
            }
        } catch (ex: Throwable){
            // Any failure hides and pauses the map and shows an alert; no PDF is produced on this
            // path.
            activity?.findViewById<FsMapView>(R.id.map_view)?.visibility = View.GONE
            activity?.findViewById<FsMapView>(R.id.map_view)?.onPause()
            GeneralHelper.displayAlert(context, "Include Map", "The map could not be prepared for the PDF")
        }
    }

    // MARK: - PDF generation
    fun createPdf() {
        // Builds the harvest PDF from harvest, fuelTickets, totalSize and mapBitmap, writes it to
        // the cache as Harvest.pdf and opens it. Exporting a Completed harvest first marks it
        // CompletedAndExported, with exportedDate in seconds; other statuses are left unchanged.
        harvest?.let {
            if (it.status() == PlantingStatus.Completed) {
                val updateData = hashMapOf<String, Any>("status" to PlantingStatus.CompletedAndExported.ordinal)

                val date = Date()
                updateData["exportedDate"] = date.time.toDouble() / 1000

                it.update(updateData)
            }

            val pdfHelper = PdfHelper()

            val currentDate = Date()

            // PDF Header
            pdfHelper.subscriberName = GeneralHelper.general.name
            // The header marks contract jobs. It adds the built identifier when number is
            // positive, and otherwise the description if there is one.
            var pageHeader = if (it.contract) "Harvest (Contract)" else "Harvest"
            if (it.number > 0) {
                pageHeader += " - ${it.buildIdentifier()}"
            } else if (it.description.isNotEmpty()) {
                pageHeader += " - ${it.description}"
            }
            pdfHelper.pageHeader = pageHeader
            pdfHelper.startNewPage()
            pdfHelper.addLineSpacing(5)

            pdfHelper.setFontSize(14)

            // tableRows is one buffer reused for every table and cleared before each new one, so
            // each table must be drawn before the next rows are added.
            val tableRows: ArrayList<ArrayList<String>> = arrayListOf()
            tableRows.add(arrayListOf("Subscriber", GeneralHelper.general.name))
            tableRows.add(arrayListOf("User", GeneralHelper.user.name()))
            tableRows.add(arrayListOf("Date", "${DateFormat.getDateInstance(DateFormat.LONG).format(currentDate)} at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(currentDate)}"))

            // The second and third arguments track the rows and cells in tableRows: 3 and 2 here,
            // and tableRows.size in the tables that vary.
            pdfHelper.drawTable(
                "Exported by",
                3,
                2,
                20.0f,
                arrayListOf(100.0f, 430.0f),
                1.0f,
                arrayListOf(1, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK),
                false,
                tableRows
            )

            pdfHelper.addLineSpacing(20)

            tableRows.clear()

            if (it.number > 0) {
                tableRows.add(arrayListOf("Identifier", it.buildIdentifier()))
            }
            tableRows.add(arrayListOf("Description", it.description))

            // Operators are listed one per row, numbered from 1. With no operators, a single None
            // row is written.
            if (it.operators.size == 0) {
                tableRows.add(arrayListOf("Operators", "None"))
            } else {
                var index = 1
                for (operator in it.operators) {
                    tableRows.add(arrayListOf("Operator $index", operator.name))
                    index += 1
                }
            }

            tableRows.add(arrayListOf("Scheduled", it.scheduledDateString()))

            // A date of 0 means not set and prints None.
            if (it.startedDate > 0) {
                tableRows.add(arrayListOf("Started", "${it.startedDateString()}, ${it.startedTimeString()}"))
            } else {
                tableRows.add(arrayListOf("Started", "None"))
            }

            if (it.completedDate > 0) {
                tableRows.add(arrayListOf("Completed", "${it.completedDateString()}, ${it.completedTimeString()}"))
            } else {
                tableRows.add(arrayListOf("Completed", "None"))
            }

            tableRows.add(arrayListOf("Status", it.status().string()))

            pdfHelper.drawTable(
                "Harvest Details",
                tableRows.size,
                2,
                20.0f,
                arrayListOf(100.0f, 430.0f),
                1.0f,
                arrayListOf(1, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK),
                false,
                tableRows
            )

            pdfHelper.addLineSpacing(20)

            // Equipment
            if (it.equipment.size == 0) {
                // With no equipment, a single None line replaces the equipment tables.
                pdfHelper.addStandardTextWithHeader("Equipment", "None", 20)
            } else {
                // Each item gets a Name and Type table, with Type taken from the matching
                // equipment record or Unknown. A four-cell table of the recorded readings follows.
                // A reading of -1 means not recorded: its row appears only when the start value is
                // above -1, and a missing finish prints None. For example, startHours 120 and
                // finishHours -1 print the start hours and None.
                var index = 1

                for (equipmentItem in it.equipment) {
                    tableRows.clear()
                    tableRows.add(arrayListOf("Name", equipmentItem.name))

                    val equipment = GeneralHelper.getEquipment(equipmentItem.equipmentId, GeneralHelper.equipment)

                    tableRows.add(arrayListOf("Type", if (equipment != null && equipment.type.isNotEmpty()) equipment.type else "Unknown"))

                    pdfHelper.drawTable(
                        "Equipment $index",
                        2,
                        2,
                        20.0f,
                        arrayListOf(100.0f, 430.0f),
                        1.0f,
                        arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK),
                        false,
                        tableRows
                    )

                    tableRows.clear()

                    if (equipmentItem.startHours > -1) {
                        if (equipmentItem.finishHours > -1) {
                            tableRows.add(
                                arrayListOf(
                                    "Start Hours",
                                    "${GeneralHelper.doubleToString(equipmentItem.startHours)} hrs",
                                    "Finish Hours",
                                    "${GeneralHelper.doubleToString(equipmentItem.finishHours)} hrs"
                                )
                            )
                        } else {
                            tableRows.add(
                                arrayListOf(
                                    "Start Hours",
                                    "${GeneralHelper.doubleToString(equipmentItem.startHours)} hrs",
                                    "Finish Hours",
                                    "None"
                                )
                            )
                        }
                    }

                    if (equipmentItem.startMilage > -1) {
                        if (equipmentItem.finishMilage > -1) {
                            tableRows.add(
                                arrayListOf(
                                    "Start Mileage",
                                    "${GeneralHelper.doubleToString(equipmentItem.startMilage)} ${equipmentItem.milageUnits.string()}",
                                    "Finish Mileage",
                                    "${GeneralHelper.doubleToString(equipmentItem.finishMilage)} ${equipmentItem.milageUnits.string()}"
                                )
                            )
                        } else {
                            tableRows.add(
                                arrayListOf(
                                    "Start Mileage",
                                    "${GeneralHelper.doubleToString(equipmentItem.startMilage)} ${equipmentItem.milageUnits.string()}",
                                    "Finish Mileage",
                                    "None"
                                )
                            )
                        }
                    }

                    if (equipmentItem.rotorStartHours > -1) {
                        if (equipmentItem.rotorFinishHours > -1) {
                            tableRows.add(
                                arrayListOf(
                                    "Rotor Start Hrs",
                                    "${GeneralHelper.doubleToString(equipmentItem.rotorStartHours)} hrs",
                                    "Rotor Finish Hrs",
                                    "${GeneralHelper.doubleToString(equipmentItem.rotorFinishHours)} hrs"
                                )
                            )
                        } else {
                            tableRows.add(
                                arrayListOf(
                                    "Rotor Start Hrs",
                                    "${GeneralHelper.doubleToString(equipmentItem.rotorStartHours)} hrs",
                                    "Rotor Finish Hrs",
                                    "None"
                                )
                            )
                        }
                    }

                    // The readings table is skipped when no start value was recorded.
                    if (tableRows.size > 0) {
                        pdfHelper.drawTable(
                            "",
                            tableRows.size,
                            4,
                            20.0f,
                            arrayListOf(100.0f, 165.0f, 100.0f, 165.0f),
                            1.0f,
                            arrayListOf(1, 0, 1, 0),
                            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT),
                            arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK),
                            false,
                            tableRows
                        )

                        tableRows.clear()
                    }

                    pdfHelper.addLineSpacing(20)

                    index += 1
                }
            }

            // Farms / Paddocks
            tableRows.clear()

            if (it.farms.size > 0) {
                // When the first paddock has a name, the harvest holds its own paddock entries,
                // and each gets a label row and a status row with its actual area. The label adds
                // the rotation unless it is None, and the year when above 0, so paddock A with
                // cultivar B, no rotation and year 0 reads A (B). The areas add up to Total Size.
                if (it.farms[0].paddocks[0].name.isNotEmpty()) {
                    // Paddocks are set
                    var totalArea = 0.0
                    for (farm in it.farms) {
                        for (paddock in farm.paddocks) {
                            var paddockLabel = "${paddock.name} (${paddock.cultivarName}"

                            if (paddock.rotation != Rotation.None.ordinal) {
                                paddockLabel += ", ${Rotation.valueOf(paddock.rotation)!!.string()}"
                            }

                            if (paddock.year > 0) {
                                paddockLabel += ", ${paddock.year}"
                            }

                            paddockLabel += ")"

                            tableRows.add(arrayListOf(paddock.farmName, paddockLabel))

                            var label = paddock.status().string()

                            if (paddock.statusUpdatedDate > 0.0) {
                                // The status date is appended only when one is recorded.
                                label += ", ${GeneralHelper.getShortDateTimeString(paddock.statusUpdatedDate)}"
                            }

                            // The status line shows the paddock's actual area in its own stored
                            // units, while the running total adds the raw actualArea values.
                            tableRows.add(arrayListOf("", "$label; ${GeneralHelper.doubleToString(paddock.actualArea)} ${PaddockUnits.valueOf(paddock.actualUnits)!!.short()}"))

                            totalArea += paddock.actualArea
                        }
                    }

                    tableRows.add(arrayListOf("Total Size", "${GeneralHelper.doubleToString(totalArea)} ${GeneralHelper.general.paddockUnits().string()}"))
                } else {
                    // Paddocks not set but area might be set
                    for (farm in it.getFarms(farms)) {
                        // In this branch whole farms are resolved from the loaded list, and their
                        // paddock names are packed into rows.
                        if (farm.paddocks.size > 0) {
                            var paddockLabel = ""
                            for (paddock in farm.paddocks) {
                                // Names are joined with ", " into rows of about 80 characters.
                                // When the label so far plus the next name exceeds 80, the label
                                // minus its trailing ", " becomes a row under the farm name. With
                                // names of 50 and 40 characters, the label is 52 long after the
                                // first; 52 + 40 > 80, so the first name goes on a row alone.
                                if ((paddockLabel.length + paddock.name.length) > 80) {
                                    tableRows.add(arrayListOf(farm.name, paddockLabel.substring(0, paddockLabel.length - 2)))
                                    paddockLabel = ""
                                }

                                paddockLabel += "${paddock.name}, "
                            }

                            tableRows.add(arrayListOf(farm.name, paddockLabel.substring(0, paddockLabel.length - 2)))
                        }
                    }
                    // This branch prints totalSize as last computed, not a sum made here.
                    tableRows.add(arrayListOf("Total Size", "$totalSize ${GeneralHelper.general.paddockUnits().string()}"))
                }

                // Area covered is added only when positive, in its own stored units.
                if (it.areaCovered > 0) {
                    tableRows.add(arrayListOf("Area Covered", "${it.areaCovered} ${PaddockUnits.fromInt(it.areaCoveredUnits).string()}"))
                }
            } else {
                // No Paddocks
                tableRows.add(arrayListOf("None", ""))
            }

            pdfHelper.drawTable(
                "Farms/${GeneralHelper.general.paddockNomenclature().strings()}",
                tableRows.size,
                2,
                20.0f,
                arrayListOf(100.0f, 430.0f),
                1.0f,
                arrayListOf(1, 0),
                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                arrayListOf(Color.BLACK, Color.BLACK),
                false,
                tableRows
            )

            pdfHelper.addLineSpacing(20)

            // Each condition gets a date row, a four-cell weather table, and a station row that
            // adds the retrieval date when one is set. With no conditions, None is printed in the
            // smaller font, and the size then returns to 14.
            pdfHelper.addStandardText(3, "Conditions", 1)

            if (it.conditions.size > 0) {
                for (condition in it.conditions) {
                    tableRows.clear()
                    tableRows.add(arrayListOf("Date & Time", condition.dateTimeString()))

                    pdfHelper.drawTable(
                        "",
                        1,
                        2,
                        20.0f,
                        arrayListOf(100.0f, 430.0f),
                        1.0f,
                        arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK),
                        false,
                        tableRows
                    )

                    tableRows.clear()
                    tableRows.add(
                        arrayListOf(
                            "Air Temperature",
                            "${GeneralHelper.doubleToString(condition.temperature)} ${condition.temperatureUnits.string()}",
                            "Wind Speed",
                            "${GeneralHelper.doubleToString(condition.windSpeed)} ${condition.windSpeedUnits.string()}"
                        )
                    )
                    tableRows.add(
                        arrayListOf(
                            "Wind Direction From",
                            condition.windDirection.string(),
                            "Relative Humidity",
                            "${GeneralHelper.doubleToString(condition.humidity)}%"
                        )
                    )

                    pdfHelper.drawTable(
                        "",
                        2,
                        4,
                        20.0f,
                        arrayListOf(100.0f, 165.0f, 100.0f, 165.0f),
                        1.0f,
                        arrayListOf(1, 0, 1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK),
                        false,
                        tableRows
                    )

                    tableRows.clear()
                    tableRows.add(arrayListOf("Weather Station ID", condition.weatherStationId))

                    if (condition.retrievedDataDate > 0.0) {
                        tableRows.add(arrayListOf("Data Retrieved Date", condition.retrievedDataDateString()))
                    }

                    pdfHelper.drawTable(
                        "",
                        tableRows.size,
                        2,
                        20.0f,
                        arrayListOf(100.0f, 430.0f),
                        1.0f,
                        arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK),
                        false,
                        tableRows
                    )

                    pdfHelper.addLineSpacing(20)
                }
            } else {
                pdfHelper.setFontSize(10)
                pdfHelper.addStandardText(20, "None")
                pdfHelper.setFontSize(14)
            }

            // Fuel tickets
            if (fuelTickets.size > 0) {
                // Fuel tickets are numbered from 1 in list order, which is newest first. With no
                // tickets, the section is left out entirely.
                var index = 1

                for (fuelTicket in fuelTickets) {
                    tableRows.clear()
                    tableRows.add(arrayListOf("Date", fuelTicket.dateString(), "Operator", fuelTicket.operatorName))

                    // Inside this lambda, it is the equipment item, not the harvest. The ticket's
                    // equipmentId is matched against GeneralHelper.equipment, and None is printed
                    // when nothing matches.
                    val equipment = GeneralHelper.equipment.firstOrNull { it.id == fuelTicket.equipmentId }

                    tableRows.add(arrayListOf("Equipment", equipment?.description() ?: "None", "Amount", "${fuelTicket.amount} ${fuelTicket.units.string()}"))

                    pdfHelper.drawTable(
                        "Fuel Ticket $index",
                        2,
                        4,
                        20.0f,
                        arrayListOf(100.0f, 165.0f, 100.0f, 165.0f),
                        1.0f,
                        arrayListOf(1, 0, 1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK),
                        false,
                        tableRows
                    )

                    pdfHelper.addLineSpacing(20)

                    index += 1
                }
            }

            // Shift logs
            if (it.shifts.size > 0) {
                // Each shift prints its operator, then its start and finish as short UTC times
                // with a Total row once finished. Its equipment readings follow, under the same -1
                // rules as harvest equipment, and then its paddocks.
                var index = 1

                for (shift in it.shifts) {
                    tableRows.clear()
                    tableRows.add(arrayListOf("Operator", shift.userName))

                    pdfHelper.drawTable(
                        "Shift Log $index",
                        1,
                        2,
                        20.0f,
                        arrayListOf(100.0f, 430.0f),
                        1.0f,
                        arrayListOf(1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK),
                        false,
                        tableRows
                    )

                    tableRows.clear()

                    // A finishDate of 0 means the shift is still running, so Finish reads None and
                    // no total is printed.
                    if (shift.finishDate > 0) {
                        tableRows.add(
                            arrayListOf(
                                "Start",
                                GeneralHelper.getShortDateTimeUTCString(shift.startDate),
                                "Finish",
                                GeneralHelper.getShortDateTimeUTCString(shift.finishDate)
                            )
                        )
                        // The Total row leaves its first two cells blank so it sits under the
                        // finish columns.
                        tableRows.add(arrayListOf("", "", "Total", shift.hoursWorkedString()))
                    } else {
                        tableRows.add(arrayListOf("Start", GeneralHelper.getShortDateTimeUTCString(shift.startDate), "Finish", "None"))
                    }

                    pdfHelper.drawTable(
                        "",
                        tableRows.size,
                        4,
                        20.0f,
                        arrayListOf(100.0f, 165.0f, 100.0f, 165.0f),
                        1.0f,
                        arrayListOf(1, 0, 1, 0),
                        arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT),
                        arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK),
                        false,
                        tableRows
                    )

                    tableRows.clear()

                    // Each equipment item gets its own name table and readings table. A shift with
                    // no equipment gets a Not Specified row.
                    if (shift.equipment.size > 0) {
                        for (equipmentItem in shift.equipment) {
                            tableRows.add(arrayListOf("Equipment", equipmentItem.name))
                            pdfHelper.drawTable(
                                "",
                                1,
                                2,
                                20.0f,
                                arrayListOf(100.0f, 430.0f),
                                1.0f,
                                arrayListOf(1, 0),
                                arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                                arrayListOf(Color.BLACK, Color.BLACK),
                                false,
                                tableRows
                            )

                            tableRows.clear()

                            if (equipmentItem.startHours > -1) {
                                if (equipmentItem.finishHours > -1) {
                                    tableRows.add(
                                        arrayListOf(
                                            "Start Hours",
                                            "${GeneralHelper.doubleToString(equipmentItem.startHours)} hrs",
                                            "Finish Hours",
                                            "${GeneralHelper.doubleToString(equipmentItem.finishHours)} hrs"
                                        )
                                    )
                                } else {
                                    tableRows.add(
                                        arrayListOf(
                                            "Start Hours",
                                            "${GeneralHelper.doubleToString(equipmentItem.startHours)} hrs",
                                            "Finish Hours",
                                            "None"
                                        )
                                    )
                                }
                            }

                            if (equipmentItem.startMilage > -1) {
                                if (equipmentItem.finishMilage > -1) {
                                    tableRows.add(
                                        arrayListOf(
                                            "Start Mileage",
                                            "${GeneralHelper.doubleToString(equipmentItem.startMilage)} ${equipmentItem.milageUnits.string()}",
                                            "Finish Mileage",
                                            "${GeneralHelper.doubleToString(equipmentItem.finishMilage)} ${equipmentItem.milageUnits.string()}"
                                        )
                                    )
                                } else {
                                    tableRows.add(
                                        arrayListOf(
                                            "Start Mileage",
                                            "${GeneralHelper.doubleToString(equipmentItem.startMilage)} ${equipmentItem.milageUnits.string()}",
                                            "Finish Mileage",
                                            "None"
                                        )
                                    )
                                }
                            }

                            if (equipmentItem.rotorStartHours > -1) {
                                if (equipmentItem.rotorFinishHours > -1) {
                                    tableRows.add(
                                        arrayListOf(
                                            "Rotor Start Hours",
                                            "${GeneralHelper.doubleToString(equipmentItem.rotorStartHours)} hrs",
                                            "Rotor Finish Hours",
                                            "${GeneralHelper.doubleToString(equipmentItem.rotorFinishHours)} hrs"
                                        )
                                    )
                                } else {
                                    tableRows.add(
                                        arrayListOf(
                                            "Rotor Start Hours",
                                            "${GeneralHelper.doubleToString(equipmentItem.rotorStartHours)} hrs",
                                            "Rotor Finish Hours",
                                            "None"
                                        )
                                    )
                                }
                            }

                            if (tableRows.size > 0) {
                                pdfHelper.drawTable(
                                    "",
                                    tableRows.size,
                                    4,
                                    20.0f,
                                    arrayListOf(100.0f, 165.0f, 100.0f, 165.0f),
                                    1.0f,
                                    arrayListOf(1, 0, 1, 0),
                                    arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT),
                                    arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK),
                                    false,
                                    tableRows
                                )

                                tableRows.clear()
                            }
                        }
                    } else {
                        tableRows.add(arrayListOf("Equipment", "Not Specified"))
                        pdfHelper.drawTable(
                            "",
                            1,
                            2,
                            20.0f,
                            arrayListOf(100.0f, 430.0f),
                            1.0f,
                            arrayListOf(1, 0),
                            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                            arrayListOf(Color.BLACK, Color.BLACK),
                            false,
                            tableRows
                        )

                        tableRows.clear()
                    }

                    // Paddocks print farm, name and area covered, followed by a Total that sums
                    // areaCovered.
                    if (shift.paddocks.size > 0) {
                        tableRows.add(arrayListOf(GeneralHelper.general.paddockNomenclature().strings()))

                        pdfHelper.drawTable(
                            "",
                            1,
                            1,
                            20.0f,
                            arrayListOf(530.0f),
                            1.0f,
                            arrayListOf(1),
                            arrayListOf(Paint.Align.LEFT),
                            arrayListOf(Color.BLACK),
                            false,
                            tableRows
                        )

                        tableRows.clear()

                        var totalCoveredArea = 0.0
                        for (paddock in shift.paddocks) {
                            tableRows.add(arrayListOf(paddock.farmName, paddock.name, "${GeneralHelper.doubleToString(paddock.areaCovered)} ${paddock.areaUnits.short()}"))
                            totalCoveredArea += paddock.areaCovered
                        }

                        // The total takes its unit from the first paddock, which exists because
                        // shift.paddocks is not empty in this branch.
                        tableRows.add(arrayListOf("", "Total", "${GeneralHelper.doubleToString(totalCoveredArea)} ${shift.paddocks[0].areaUnits.short()}"))

                        pdfHelper.drawTable(
                            "",
                            tableRows.size,
                            3,
                            20.0f,
                            arrayListOf(100.0f, 100.0f, 330.0f),
                            1.0f,
                            arrayListOf(0, 0, 0),
                            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT),
                            arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK),
                            false,
                            tableRows
                        )
                    } else {
                        tableRows.add(arrayListOf(GeneralHelper.general.paddockNomenclature().strings(), "None Specified"))

                        pdfHelper.drawTable(
                            "",
                            1,
                            2,
                            20.0f,
                            arrayListOf(100.0f, 430.0f),
                            1.0f,
                            arrayListOf(1, 0),
                            arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
                            arrayListOf(Color.BLACK, Color.BLACK),
                            false,
                            tableRows
                        )
                    }

                    pdfHelper.addLineSpacing(20)

                    index += 1
                }
            }

            // The notes close the main page, with None when they are empty.
            if (it.notes.isEmpty()) {
                pdfHelper.addStandardTextWithHeader("Notes", "None", 20)
            } else {
                pdfHelper.addStandardTextWithHeader("Notes", it.notes, 20)
            }

            // Maps
            mapBitmap?.let { bitmap ->
                pdfHelper.finishPage()

                // The map goes on a page of its own, centred. The current page is finished and a
                // new one started, and the finishPage below closes whichever page is open.
                pdfHelper.startNewPage()
                pdfHelper.addImage(bitmap, Layout.Alignment.ALIGN_CENTER)
            }

            // Write the PDF to a file
            val fileName = "Harvest.pdf"
            // The PDF is always written to Harvest.pdf in the cache directory, the same path for
            // every export.
            val directory = requireActivity().cacheDir

            val file = File(directory, fileName)

            pdfHelper.finishPage()
            pdfHelper.writeToFile(file)

            // Attempt to open file
            val uri = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", file)

            // Opens the PDF with read access for the viewer. FLAG_ACTIVITY_NO_HISTORY keeps the
            // viewer out of the back stack once the user leaves it.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/pdf")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    requireContext(),
                    "There is no app to load the PDF",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    // MARK: - Statics
    companion object {
        /**
         * Argument keys read in onCreate: the Harvest parcelable, the read-only flag and the
         * from-ticket flag.
         */
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"
        const val ARG_SHOW_FROM_TICKET = "item_shown_from_ticket"
    }
}
