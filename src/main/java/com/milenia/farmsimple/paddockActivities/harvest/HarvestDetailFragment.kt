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

class HarvestDetailFragment : BaseFragment(), OnMapReadyCallback {

    // Firebase database reference
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    /**
     * Click callbacks handed to the list adapters. The index-based ones refer to the tapped row.
     */
    interface OnFarmListInteractionListener {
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
    interface OnFuelTicketListInteractionListener {
        fun onListInteractionListener(index: Int)
    }
    interface OnActivityShiftLogListInteractionListener {
        fun onListInteractionListener(index: Int)
    }
    interface OnFilesListInteractionListener {
        fun onListInteractionListener(selectedFile: ActivityFileStorage)
    }

    // Lists and variables
    var harvest: Harvest? = null

    var showPaddocksDetail = false

    private var readOnly = false
    private var showFromTicket = false // Set when opened from a ticket; also forced on when read only
    private var paddockMaps = ArrayList<PaddockMap>()

    private var shortAnimationDuration: Int = 0

    private var totalSize = 0.0
    var downloadingFile = false

    private var canAddFiles = false

    private var focusedEditText: EditText? = null


    // Main views for the detailed Harvest
    private var infoView: LinearLayout? = null
    private var buttonsView: LinearLayout? = null
    private var farmsRecyclerView: RecyclerView? = null
    private var equipmentRecyclerView: RecyclerView? = null
    private var conditionsRecyclerView: RecyclerView? = null
    private var fuelTicketsRecyclerView: RecyclerView? = null
    private var shiftLogRecyclerView: RecyclerView? = null
    private var filesRecyclerView: RecyclerView? = null

    private var infoTextView: TextView? = null
    private var startButton: Button? = null
    private var restartButton: Button? = null
    private var finishButton: Button? = null

    // Adapters for the lists
    private var equipmentAdapter: ActivityEquipmentRecyclerViewAdapter = ActivityEquipmentRecyclerViewAdapter(
        object : OnEquipmentListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // Runs on click, not at construction, so harvest must be set by then. The index
                // refers to harvest.equipment.
                val equipment = harvest!!.equipment[index]
                val equipmentDialog: DialogFragment = PlantingEquipmentDialogFragment.newInstance(
                    object : PlantingEquipmentDialogFragment.OnFragmentInteractionListener {
                        override fun onFragmentInteraction(equipment: PlantingEquipment) {
                            // The edited equipment replaces the entry at the same index in the
                            // harvest's list.
                            harvest!!.equipment[index] = equipment
                        }
                    },
                    false, true, equipment, null
                )
                equipmentDialog.show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    )
    private var farmsAdapter: ActivityFarmRecyclerViewAdapter = ActivityFarmRecyclerViewAdapter(
        object : OnFarmListInteractionListener {
            override fun onListInteractionListener(farm: SprayLogFarm) {
                val farmDialog: DialogFragment = SelectPaddocksFragment.newInstance(
                    null, null, null, harvest!!, null, null, null, farm.id)
                farmDialog.show(requireActivity().supportFragmentManager, "dialog")
            }
        },
        object : OnPaddockListInteractionListener {
            override fun onListInteractionListener(paddock: ActivityPaddock) {
                val paddockDialog: DialogFragment = PaddockDetailsDialogFragment.newInstance(
                    object : PaddockDetailsDialogFragment.OnFragmentInteractionListener {
                        // Nothing is done when the paddock details dialog reports back.
                        override fun onFragmentInteraction() {
                        }
                    },
                    paddock
                )
                paddockDialog.show(requireActivity().supportFragmentManager, "dialog")
            }

        }
    )
    private var conditionsAdapter: ActivityConditionsRecyclerViewAdapter = ActivityConditionsRecyclerViewAdapter(
        object : OnConditionsListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                val conditionsFragment: DialogFragment = ActivityConditionsFragment.newInstance(
                    null, null,null, harvest!!,null, index)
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
                    val farm = GeneralHelper.getFuelTicketFarm(ticket, farms)
                    val equipment = GeneralHelper.getFuelTicketEquipment(ticket, GeneralHelper.equipment)
                    val detailedDialog: DialogFragment = OutgoingFuelTicketFragment.newInstance(
                        ticket,null,null, null, harvest!!,
                        null,null,farm,equipment
                    )
                    detailedDialog.show(requireActivity().supportFragmentManager, "dialog")
                } else {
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
                    null, null, null, harvest!!, null,
                    null, index, false)
                shiftLogDialog.show(requireActivity().supportFragmentManager, "dialog")
            }

        }
    )

    private var filesAdapter: FilesRecyclerViewAdapter = FilesRecyclerViewAdapter(
        object : OnFilesListInteractionListener {
            override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
                openFile(selectedFile)
            }

        }
    )

    // value for the current request we are making
    private var currentRequest = 0

    var farms = ArrayList<Farm>() // List of all available farms
    var users = ArrayList<FsUser>() // List of all available users

    var fuelTickets: ArrayList<FuelTicket> = ArrayList() // List of all fuel tickets

    // Initial load booleans
    var farmsInitialLoad = true
    var usersInitialLoad = true
    var fuelTicketsInitialLoad = true
    var harvestInitialLoad = true

    var initialLoad = true
    private var paddockMapsInitialLoad = true

    /**
     * Throws if read while _binding is null, so it may only be used while the view exists.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentHarvestBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey(ARG_ITEM_ID)) {
                // From API 33 the typed getParcelable overload is used; older versions only have
                // the untyped call.
                val parcelable = if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelable(ARG_ITEM_ID, Harvest::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable<Harvest>(ARG_ITEM_ID)
                }
                // A missing or null parcel leaves harvest as it was, so it can still be null after
                // onCreate.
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
            // Must run after both flags are read from the arguments, so a read-only view always
            // ends with showFromTicket true whatever ARG_SHOW_FROM_TICKET held.
            if (readOnly) {
                showFromTicket = true
            }
            // Once the subscription status has been checked, files can be added only if
            // PurchaseOrders is unlocked and the user is allowed. Before the check, the user's
            // permission alone decides. In every other case canAddFiles stays false.
            if (GeneralHelper.subscriptionCheckedStatus()) {
                if (GeneralHelper.checkIfFeatureUnlocked(Feature.PurchaseOrders, requireContext())) {
                    canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
                }
            }
            else  {
                canAddFiles = GeneralHelper.userCanAddFiles(GeneralHelper.user)
            }

            // This sits inside arguments?.let, so EasyImage is configured only when the fragment
            // was given arguments.
            EasyImage.configuration(requireContext())
                .setImagesFolderName("farmSimple")
                .setCopyTakenPhotosToPublicGalleryAppFolder(true)
                .setAllowMultiplePickInGallery(false)

        }
    }

    private var mapBitmap: Bitmap? = null
    private var map: GoogleMap? = null

    /**
     * Registered as a property initializer so it exists before the fragment is started, which the
     * AndroidX result API requires.
     */
    private val requestMultiplePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->

        when (currentRequest) {
            0 ->{
                // An empty result map means nothing was granted or denied, as when the request is
                // dismissed, so no picker is opened.
                if (!permissions.isEmpty()) {
                    // The map returns null for a permission that was not requested, so only an
                    // explicit true counts as granted.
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

            1 ->{
                if (!permissions.isEmpty()) {
                    // A storage denial still shows the snackbar, and pressing OK opens the chooser
                    // anyway.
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
                        // The message is longer than the snackbar's default line limit, so the
                        // text view is allowed up to 5 lines.
                        val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
                        textView.maxLines = 5  //Or as much as you need
                        val textAction = snackbarView.findViewById<View>(R.id.snackbar_action) as TextView
                        textAction.setTextColor(Color.WHITE)
                        snackbar.show()
                    }


                }
            }


            2 ->{
                if (!permissions.isEmpty()) {
                    // A camera denial falls back to the gallery whatever the storage result.
                    // Camera without storage goes through the snackbar first.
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

    companion object {
        /**
         * Argument keys read in onCreate.
         */
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"
        const val ARG_SHOW_FROM_TICKET = "item_shown_from_ticket"
    }

}
