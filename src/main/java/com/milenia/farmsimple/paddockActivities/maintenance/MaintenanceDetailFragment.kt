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

class MaintenanceDetailFragment : BaseFragment(), OnMapReadyCallback {

    // set up firebase database instance
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    private var _binding: FragmentHarvestBinding? = null
    /**
     * Valid only while _binding is set. Reading it at any other time throws NullPointerException.
     */
    private val binding get() = _binding!!

    private var maintenance : Maintenance? = null
    /**
     * Read by the fuel ticket listener to find the farm for the selected ticket.
     */
    var farms : ArrayList<Farm> = arrayListOf()
    var users : ArrayList<FsUser> = arrayListOf()
    /**
     * Row positions from fuelTicketsAdapter index into this list, not into maintenance.
     */
    var fuelTickets: ArrayList<FuelTicket> = arrayListOf()
    private lateinit var equipmentAdapter: ActivityEquipmentRecyclerViewAdapter
    private lateinit var farmsAdapter: ActivityFarmRecyclerViewAdapter
    private lateinit var conditionsAdapter: ActivityConditionsRecyclerViewAdapter
    private lateinit var fuelTicketsAdapter: ActivityFuelTicketRecyclerViewAdapter
    private lateinit var shiftLogsAdapter: ShiftLogRecyclerViewAdapter
    private lateinit var filesAdapter: FilesRecyclerViewAdapter

    // check that all elements have loaded before setting missing pieces of data
    var farmsInitialLoad = true
    var usersInitialLoad = true
    var fuelTicketsInitialLoad = true
    var maintenanceInitialLoad = true
    var initialLoad = true
    var showPaddocksDetail = false

    private var showFromTicket = false
    private var readOnly = false
    private var canAddFiles = false
    private var downloadingFile = false
    private var focusedEditText : EditText? = null
    private var shortAnimationDuration = 0
    private var totalSize = 0.0

    private var paddockMaps: ArrayList<PaddockMap> = arrayListOf()
    private var paddockMapsInitialLoad = true

    private var map : GoogleMap? = null
    private var mapBitmap : Bitmap? = null

    /**
     * The index-based listeners report a row position in the matching list held by maintenance,
     * except fuel tickets.
     */
    interface OnEquipmentListInteractionListener {
        fun onListInteractionListener(index: Int)
    }

    interface OnFarmListInteractionListener {
        fun onListInteractionListener(farm: SprayLogFarm)
    }

    interface OnPaddockListInteractionListener {
        fun onListInteractionListener(paddock: ActivityPaddock)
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

    /**
     * The adapters are built at construction, before any view exists. Their listeners only touch
     * requireActivity() and maintenance when a row is clicked, so maintenance must be loaded by
     * then or the !! throws.
     */
    init {
        equipmentAdapter = ActivityEquipmentRecyclerViewAdapter(object : OnEquipmentListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // The cast assumes every entry in maintenance.equipment is a PlantingEquipment.
                // Any other type throws ClassCastException.
                val equipment = maintenance!!.equipment[index] as PlantingEquipment
                val fragment = object : PlantingEquipmentDialogFragment.OnFragmentInteractionListener {
                    override fun onFragmentInteraction(plantingEquipment: PlantingEquipment) {
                        // The edited item replaces the one at the same index, and only that row is
                        // redrawn.
                        maintenance!!.equipment[index] = plantingEquipment
                        equipmentAdapter.notifyItemChanged(index)
                    }
                }
                PlantingEquipmentDialogFragment.newInstance(
                    fragment,
                    readOnly = false, showFromTicket = false, plantingEquipment = equipment, fuelTicket = null
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        })

        // A farm click opens paddock selection limited to that farm. A paddock click opens its
        // detail dialog.
        farmsAdapter = ActivityFarmRecyclerViewAdapter(object : OnFarmListInteractionListener {
            override fun onListInteractionListener(farm: SprayLogFarm) {
                SelectPaddocksFragment.newInstance(
                    maintenance = maintenance, selectedFarmId = farm.id
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        }, object : OnPaddockListInteractionListener {
            override fun onListInteractionListener(paddock: ActivityPaddock) {
                val fragment = object : PaddockDetailsDialogFragment.OnFragmentInteractionListener {
                    // The returned paddock is ignored. Its position inside the nested farm rows is
                    // not tracked, so the whole list is redrawn.
                    override fun onFragmentInteraction(paddock: ActivityPaddock) {
                        farmsAdapter.notifyDataSetChanged()
                    }
                }
                PaddockDetailsDialogFragment.newInstance(fragment, paddock)
                    .show(
                        requireActivity().supportFragmentManager,
                        "dialog"
                    )            }
        })

        conditionsAdapter = ActivityConditionsRecyclerViewAdapter(object : OnConditionsListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // readOnly is passed as null, not false, so the dialog's own default applies.
                ActivityConditionsFragment.newInstance(
                    readOnly = null, maintenance = maintenance!!, index = index
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        })

        fuelTicketsAdapter = ActivityFuelTicketRecyclerViewAdapter(object : OnFuelTicketListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                // The index may be stale if fuelTickets changed after the row was bound. -1 or
                // anything past the end shows an alert instead of throwing IndexOutOfBounds.
                if (index > -1 && index < fuelTickets.size) {
                    val fuelTicket = fuelTickets[index]
                    val fuelTicketFarm = GeneralHelper.Factory.getFuelTicketFarm(
                        fuelTicket = fuelTicket, farms = farms)
                    val fuelTicketEquipment = GeneralHelper.Factory.getFuelTicketEquipment(
                        fuelTicket = fuelTicket, equipment = GeneralHelper.Factory.getEquipment())
                    OutgoingFuelTicketFragment.newInstance(
                        fuelTicket = fuelTicket, maintenance = maintenance!!,
                        fuelTicketFarm = fuelTicketFarm,
                        fuelTicketEquipment = fuelTicketEquipment
                    ).show(requireActivity().supportFragmentManager, "dialog")
                } else {
                    GeneralHelper.Factory.displayAlert(
                        context = context,
                        title = "Invalid Ticket",
                        message = "Error Retrieving Fuel Ticket"
                    )
                }
            }
        })

        shiftLogsAdapter = ShiftLogRecyclerViewAdapter(object : OnActivityShiftLogListInteractionListener {
            override fun onListInteractionListener(index: Int) {
                ShiftLogFragment.newInstance(
                    maintenance = maintenance, index = index, fromHarvest = false
                ).show(requireActivity().supportFragmentManager, "dialog")
            }
        })

        filesAdapter = FilesRecyclerViewAdapter(object : OnFilesListInteractionListener {
            override fun onListInteractionListener(selectedFile: ActivityFileStorage) {
                openFile(selectedFile)
            }
        })
    }

    private var infoView : LinearLayout? = null
    private var infoTextView : TextView? = null
    private var buttonsView : LinearLayout? = null
    private var startButton : Button? = null
    private var restartButton : Button? = null
    private var finishButton : Button? = null

    private var equipmentRecyclerView : RecyclerView? = null
    private var farmsRecyclerView : RecyclerView? = null
    private var conditionsRecyclerView : RecyclerView? = null
    private var fuelTicketsRecyclerView : RecyclerView? = null
    private var shiftLogRecyclerView : RecyclerView? = null
    private var filesRecyclerView : RecyclerView? = null

    /**
     * Argument keys for this fragment's Bundle. Callers must use the same strings.
     */
    companion object {
        // the fragment initialization parameters, e.g. ARG_ITEM_ID
        const val ARG_ITEM_ID = "item_id"
        const val ARG_READ_ONLY = "read_only"
        const val ARG_SHOW_FROM_TICKET = "item_shown_from_ticket"
    }

    /**
     * Selects the branch in requestMultiplePermissions and must be set before launching the
     * request.
     */
    private var currentRequest = 0

    // currentRequest: 0 = camera only, 1 = storage only, 2 = camera and storage
    private val requestMultiplePermissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        when (currentRequest) {
            0 -> {
                // An empty map means the permission request was cancelled or interrupted, so
                // nothing is opened.
                if (permissions.isNotEmpty()) {
                    // If the camera is denied, the user falls back to the gallery only, so a photo
                    // can still be attached.
                    if (permissions["android.permission.CAMERA"] == true) {
                        EasyImage.openChooserWithGallery(this, "Add Photo to Paddock Maintenance", 0)
                    } else {
                        EasyImage.openGallery(this, 0)
                    }
                }
            }
            1 -> {
                if (permissions.isNotEmpty()) {
                    // If storage is denied, the chooser is still offered, but only after the user
                    // acknowledges the snackbar.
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
                        // Raised from the Material default so the two-sentence message is not
                        // truncated.
                        snackbar.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
                        snackbar.view.findViewById<TextView>(R.id.snackbar_action).setTextColor(
                            Color.WHITE
                        )
                        snackbar.show()
                    }
                }
            }
            2 -> {
                if (permissions.isNotEmpty()) {
                    // Camera is checked first: without it the storage result is ignored and only
                    // the gallery opens.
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
}
