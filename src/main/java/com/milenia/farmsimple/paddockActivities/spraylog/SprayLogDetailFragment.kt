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

class SprayLogDetailFragment : BaseFragment(), OnMapReadyCallback {
    private var sprayLog: SprayLog? = null

    private var readOnly = false
    private var showFromTicket = false
    var showPaddocksDetail = false

    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    var farms = ArrayList<Farm>()
    var users = ArrayList<FsUser>()
    var chemicals = ArrayList<Chemical>()
    var fuelTickets = ArrayList<FuelTicket>()

    var farmsInitialLoad = true
    var usersInitialLoad = true
    var chemicalInitialLoad = true
    var fuelTicketsInitialLoad = true
    var sprayLogInitialLoad = true
    var initialLoad = true
    private var paddockMapsInitialLoad = true
    private var paddockMaps = ArrayList<PaddockMap>()

    private var map: GoogleMap? = null

    private var _binding: FragmentSpraylogBinding? = null
    /**
     * Valid only while _binding is set. Reading it at any other time throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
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
    private var shortAnimationDuration: Int = 0
    private var focusedEditText: EditText? = null

    private var farmsRecyclerView: RecyclerView? = null
    private var filesRecyclerView: RecyclerView? = null
    private var chemicalsRecyclerView: RecyclerView? = null
    private var applicationsRecyclerView: RecyclerView? = null
    private var fuelTicketsRecyclerView: RecyclerView? = null
    private var shiftLogRecyclerView: RecyclerView? = null

    private var totalSize = 0.0
    private var totalSprayed = 0.0

    // For use in EasyPhotoLib
    private var currentRequest = 0
    private var canAddFiles = false
    private var downloadingFile = false
    private var mapBitmap: Bitmap? = null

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

    companion object {
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"
        const val ARG_SHOW_FROM_TICKET = "item_shown_from_ticket"
    }

    /**
     * The permission result is routed by currentRequest, so currentRequest must be set to 0, 1 or
     * 2 before the launcher runs. Any other value falls through and nothing opens.
     */
    private val requestMultiplePermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            when (currentRequest) {
                0 -> {
                    // An empty result map means no permission was decided, so no picker opens.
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
                1 -> {
                    if (permissions.isNotEmpty()) {
                        // Case 1 looks only at WRITE_EXTERNAL_STORAGE. Denial does not block the
                        // chooser. The snackbar explains that a taken photo will not be saved, and
                        // its OK action still opens the chooser.
                        if (permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true) {
                            EasyImage.openChooserWithGallery(
                                this,
                                "Add Photo to Spray Log",
                                0
                            )
                        } else {
                            // LENGTH_INDEFINITE keeps the message up until OK is tapped, so the
                            // chooser opens only after the user has seen it.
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
                            // The message is long, so the line limit is raised to 5 to keep it
                            // from being cut short.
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
                2 -> {
                    if (permissions.isNotEmpty()) {
                        // Case 2 needs both permissions for the full flow. Camera without storage
                        // gives the same snackbar as case 1. No camera falls back to the gallery,
                        // whatever the storage result.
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

    /**
     * Adapter for the spray log's farms and their paddocks
     */
    private val farmsAdapter: ActivityFarmRecyclerViewAdapter =
        ActivityFarmRecyclerViewAdapter(object : OnFarmListInteractionListener {
            override fun onListInteractionListener(farm: SprayLogFarm) {
                // Every list listener asserts sprayLog with !!, so a tap throws if no spray log
                // was loaded from the arguments.
                SelectPaddocksFragment.newInstance(
                    sprayLog!!,
                    farmId = farm.id
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        }, object : OnPaddockListInteractionListener {
            override fun onListInteractionListener(paddock: ActivityPaddock) {
                val fragment = PaddockDetailsDialogFragment.newInstance(
                    object : PaddockDetailsDialogFragment.OnFragmentInteractionListener {
                        override fun onFragmentInteraction(showDetail: Boolean) {
                            // The paddock details dialog reports the user's choice back through
                            // this flag.
                            showPaddocksDetail = showDetail
                        }
                    },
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
            override fun onListInteractionListener(index: Int) {
                // totalSize and the chemicals list are passed as they are at tap time. If they are
                // still at their defaults (0.0 and empty), the dialog gets those.
                SprayChemicalFragment.newInstance(
                    sprayLog!!,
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
            override fun onListInteractionListener(index: Int) {
                SprayApplicationFragment.newInstance(
                    null,
                    sprayLog!!,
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
                // The index comes from the adapter and may no longer match fuelTickets. An
                // out-of-range index shows an alert instead of throwing IndexOutOfBoundsException.
                if (index > -1 && index < fuelTickets.size) {
                    val ticket = fuelTickets[index]
                    // The ticket's farm is looked up among the farms currently loaded here, so an
                    // unloaded farm list gives the lookup nothing to match against.
                    val fuelTicketFarm = Factory.getFuelTicketFarm(
                        ticket, farms
                    )
                    val fuelTicketEquipment =  Factory.getFuelTicketEquipment(
                        ticket, Factory.getEquipment()
                    )
                    OutgoingFuelTicketFragment.newInstance(
                        ticket, sprayLog = sprayLog!!,
                        fuelTicketFarm = fuelTicketFarm,
                        fuelTicketEquipment = fuelTicketEquipment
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
                ShiftLogFragment.newInstance(
                    sprayLog = sprayLog!!, shiftLogIndex = index, readOnly = false
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        })

    /**
     *  Adapter for the files of the activity
     */
    private val filesAdapter: FilesRecyclerViewAdapter =
        FilesRecyclerViewAdapter(object : OnFilesListInteractionListener {
            override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
                // Focus is cleared before the file opens, so any focus-change listener on the
                // field fires first. The hasFocus check skips a field that has already lost focus.
                if (focusedEditText != null && focusedEditText!!.hasFocus()) focusedEditText!!.clearFocus()
                openFile(selectedFile)
            }
        })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Everything below runs only when arguments were supplied. Without them, sprayLog stays
        // null, canAddFiles stays false and EasyImage is not configured here. The EasyImage setup
        // copies taken photos into the public gallery folder and allows one gallery pick at a
        // time.
        arguments?.let { bundle ->
            if (bundle.containsKey(ARG_ITEM_ID)) {
                // Load the spray log that was passed
                val requested: SprayLog?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 the typed overload is used. Older releases only have the
                    // untyped, deprecated call.
                    requested = bundle.getParcelable(ARG_ITEM_ID, SprayLog::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    requested = bundle.getParcelable(ARG_ITEM_ID)
                }
                // A missing or null parcelable leaves sprayLog unchanged rather than overwriting
                // it with null.
                if (requested != null) sprayLog = requested
            }
            if (bundle.containsKey(ARG_READ_ONLY)) {
                readOnly = bundle.getBoolean(ARG_READ_ONLY)
            }
            if (bundle.containsKey(ARG_SHOW_FROM_TICKET)) {
                showFromTicket = bundle.getBoolean(ARG_SHOW_FROM_TICKET)
            }
            // Read-only always implies showFromTicket, even if ARG_SHOW_FROM_TICKET was passed as
            // false.
            if (readOnly) showFromTicket = true
            // Once the subscription status is known, files can be added only if PurchaseOrders is
            // unlocked and the user is permitted, and a locked feature leaves canAddFiles false.
            // While the status is unknown, the user permission alone decides.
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

}
