package com.milenia.farmsimple.paddockActivities.maintenance

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.general.FilesRecyclerViewAdapter
import com.milenia.farmsimple.general.MapViewDialogFragment
import com.milenia.farmsimple.inventory.fuel.OutgoingFuelTicketFragment
import com.milenia.farmsimple.models.activities.ActivityApplication
import com.milenia.farmsimple.models.activities.ActivityEquipment
import com.milenia.farmsimple.models.activities.ActivityHarvest
import com.milenia.farmsimple.models.activities.ActivityPlanting
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.MaintenanceCategory
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsFragment
import com.milenia.farmsimple.paddockActivities.common.ActivityConditionsRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityEquipmentRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityFarmRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityFuelTicketRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import com.milenia.farmsimple.paddockActivities.common.SelectPaddocksFragment
import com.milenia.farmsimple.paddockActivities.common.ShiftLogFragment
import com.milenia.farmsimple.paddockActivities.common.ShiftLogRecyclerViewAdapter
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.gms.maps.OnMapReadyCallback
import java.util.ArrayList

/**
 * Shows one Maintenance record and lets permitted users edit its fields. Each edit is written back
 * through maintenance.update with a single-key map.
 */
class MaintenanceDetailFragment : BaseFragment(), OnMapReadyCallback {

    private var maintenance: Maintenance? = null
    lateinit var fuelTickets: ArrayList<FuelTicket>
    /**
     * Cleared before the views are repopulated.
     */
    private var focusedEditText: EditText? = null
    private lateinit var farmsAdapter: ActivityFarmRecyclerViewAdapter
    /**
     * True shows per-paddock details and false shows the overview. It is forced true while the job
     * is in progress.
     */
    private var showPaddocksDetail = false
    private lateinit var equipmentAdapter: ActivityEquipmentRecyclerViewAdapter
    private lateinit var conditionsAdapter: ActivityConditionsRecyclerViewAdapter
    private lateinit var fuelTicketsAdapter: ActivityFuelTicketRecyclerViewAdapter
    private lateinit var shiftLogsAdapter: ShiftLogRecyclerViewAdapter
    private lateinit var filesAdapter: FilesRecyclerViewAdapter
    /**
     * Must be assigned before the farm handlers run, since they iterate and pass it without
     * checks.
     */
    lateinit var farms: ArrayList<Farm>

    /**
     * Passed into every edit-permission check on this screen.
     */
    private var showFromTicket = false
    /**
     * When set, notes and file adding stay disabled regardless of permission.
     */
    private var readOnly = false
    private var canAddFiles = false
    /**
     * Filled by calcPaddocksTotalSize and read for the "Total" label.
     */
    private var totalSize = 0.0
    /**
     * While true, taps on the add-file link are ignored.
     */
    private var downloadingFile = false

    // Fills in the paddock maintenance detail views: operators, status, dates, description,
    // equipment, farms, conditions, fuel tickets, shift logs, notes and files.
    internal fun setupPaddockMaintenanceDetails(view: View) {
        // With no maintenance loaded this does nothing. Below, the local non-null value is used
        // for display, while click handlers re-read the field when tapped.
        maintenance?.let { maintenance ->

            focusedEditText?.let {
                if (it.hasFocus())
                    focusedEditText!!.clearFocus()
            }

            view.apply {
                val textViewOperators = findViewById<TextView>(R.id.textViewOperators)
                if (GeneralHelper.user.paddockMaintenanceEnabled() && GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)) {
                    // An empty operator list shows a "select" prompt to editors, while others see
                    // "none" below.
                    if (maintenance.operators.size == 0)
                        textViewOperators.text = getString(R.string.select)
                    else
                        textViewOperators.text = maintenance.operatorNames

                    textViewOperators.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
                    textViewOperators.isEnabled = true
                } else {
                    if (maintenance.operators.size == 0)
                        textViewOperators.text = getString(R.string.none)
                    else
                        textViewOperators.text = maintenance.operatorNames

                    textViewOperators.setTextColor(Color.DKGRAY)
                    textViewOperators.isEnabled = false
                }

                val textViewMaintenanceCategory = findViewById<TextView>(R.id.textViewMaintenanceCategory)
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
                checkboxContractJob.isChecked = maintenance.contract
                if (GeneralHelper.user.paddockMaintenanceEnabled() && GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)) {
                    checkboxContractJob.isEnabled = true
                    checkboxContractJob.setOnClickListener {
                        // This reads the fragment's current maintenance when the box is clicked,
                        // not the value captured when the views were bound. The !! throws if that
                        // field has since become null.
                        this@MaintenanceDetailFragment.maintenance!!.update(hashMapOf("contract" to checkboxContractJob.isChecked))
                    }
                } else {
                    checkboxContractJob.setTextColor(Color.DKGRAY)
                    checkboxContractJob.isEnabled = false
                }

                val startedDate = findViewById<TextView>(R.id.textViewStarted)
                val startedTime =
                    findViewById<TextView>(R.id.started_time_text_view)
                // A start date of 0 or less means no start is recorded, so both the date and time
                // views are hidden.
                if (maintenance.startedDate > 0.0) {
                    startedDate.text = maintenance.startedDateString()
                    startedTime.text = maintenance.startedTimeString()

                    startedDate.visibility = View.VISIBLE
                    startedTime.visibility = View.VISIBLE

                    // Changing the start time needs more than edit permission. The user must be
                    // Owner, the screen must not be opened from a ticket, and the job must not be
                    // charged out.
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
                // A completed date of 0 or less means the job is not completed, so both views are
                // hidden.
                if (maintenance.completedDate > 0.0) {
                    completedDate.text = maintenance.completedDateString()
                    completedTime.text = maintenance.completedTimeString()

                    completedDate.visibility = View.VISIBLE
                    completedTime.visibility = View.VISIBLE

                    // Completion times follow the same Owner, not-from-ticket and not-charged-out
                    // rule as start times.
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
                // The status text and its colour come from status(), while the icon tint uses
                // statusColour().
                findViewById<TextView>(R.id.textViewStatus).text =
                    maintenance.status().string()
                findViewById<TextView>(R.id.textViewStatus).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        maintenance.status().colour()
                    )
                )

                val description = findViewById<EditText>(R.id.editTextDescription)
                if (GeneralHelper.user.paddockMaintenanceEnabled() && GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)) {
                    description.isEnabled = true
                    if (maintenance.description.isEmpty()) {
                        if (!description.hasFocus()) {
                            // The placeholder is written as real grey text rather than as a hint.
                            // It is skipped while the field has focus so it never replaces what
                            // the user is typing.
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

                // With an empty list, setEquipment and setCanEdit are skipped, so the adapter
                // keeps whatever it held before. The refresh below still runs.
                if (maintenance.equipment.size > 0) {
                    equipmentAdapter.setEquipment(maintenance.equipment)
                    equipmentAdapter.setCanEdit(GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance))
                }
                equipmentAdapter.notifyDataSetChanged()

                val addEquipment = findViewById<TextView>(R.id.addEquipment)
                // Adding equipment depends only on userCanEditMaintenance. Operators, category,
                // due date and farms also need paddockMaintenanceEnabled.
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
                        val fragment = PlantingEquipmentDialogFragment.newInstance(
                            object : PlantingEquipmentDialogFragment.OnFragmentInteractionListener {
                                override fun onPlantingEquipmentSelected(equipment: ActivityEquipment?) {
                                    equipment?.let {
                                        // Update database
                                        equipmentAdapter.addEquipment(it)
                                        // The new item goes into the adapter first, because the
                                        // adapter's whole list is what gets written under
                                        // "equipment". Writing before adding would save the list
                                        // without it.
                                        this@MaintenanceDetailFragment.maintenance!!.update(hashMapOf("equipment" to equipmentAdapter.getEquipmentAsHashMaps()))
                                    }
                                }
                            },
                            false,
                            false,
                            null,
                            null)
                        fragment.show(requireActivity().supportFragmentManager, "dialog")
                    }
                } else {
                    addEquipment.setTextColor(Color.DKGRAY)
                    addEquipment.isEnabled = false
                    // Clearing the text hides the link but keeps the view in the layout.
                    addEquipment.text = ""
                }

                val addFarm = findViewById<TextView>(R.id.addFarm)
                if (GeneralHelper.user.paddockMaintenanceEnabled() && GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance)) {
                    addFarm.isEnabled = true
                    addFarm.visibility = View.VISIBLE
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
                    addFarm.visibility = View.GONE
                    // Without farm edit rights the map row is hidden along with the add link.
                    findViewById<LinearLayout>(R.id.paddocks_map_view).visibility =
                        View.GONE

                    addFarm.isEnabled = false
                }

                val paddockDetails = findViewById<TextView>(R.id.paddock_details)
                if (maintenance.farms.size > 0) {
                    paddockDetails.visibility = View.VISIBLE
                    // An in-progress job always opens in detail mode with the add-farm link
                    // hidden. Other statuses start in overview.
                    if (maintenance.status() == PlantingStatus.InProgress) {
                        showPaddocksDetail = true
                        paddockDetails.text = getString(R.string.overview)
                        findViewById<TextView>(R.id.addFarm).visibility = View.GONE
                    } else {
                        showPaddocksDetail = false
                        paddockDetails.text = getString(R.string.details)

                        // isEnabled doubles as the record of add-farm permission, so the link only
                        // reappears for users who could add farms.
                        if (findViewById<TextView>(R.id.addFarm).isEnabled)
                            findViewById<TextView>(R.id.addFarm).visibility =
                                View.VISIBLE
                    }
                } else {
                    paddockDetails.visibility = View.GONE
                }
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

                        // Toggling back to overview restores the add-farm link only if edit
                        // permission enabled it earlier.
                        if (findViewById<TextView>(R.id.addFarm).isEnabled)
                            findViewById<TextView>(R.id.addFarm).visibility =
                                View.VISIBLE
                    }
                }

                findViewById<TextView>(R.id.paddocks_map_text_view).setOnClickListener {

                    // Setup map view dialog fragment
                    val mapDialog = MapViewDialogFragment()
                    mapDialog.setFarms(farms)
                    mapDialog.setActivityFarms(this@MaintenanceDetailFragment.maintenance!!.farms)

                    // create dialog
                    mapDialog.show(requireActivity().supportFragmentManager, "dialog")
                }

                findViewById<ImageView>(R.id.paddocks_map_image_view).setOnClickListener {

                    // Setup map view dialog fragment
                    val mapDialog = MapViewDialogFragment()
                    mapDialog.setFarms(farms)
                    mapDialog.setActivityFarms(this@MaintenanceDetailFragment.maintenance!!.farms)

                    // create dialog
                    mapDialog.show(requireActivity().supportFragmentManager, "dialog")
                }

                // Update paddocks text view with total size
                if (maintenance.farms.size > 0) {
                    // This must run before the label below, which reads totalSize when no actual
                    // area is recorded.
                    calcPaddocksTotalSize()   // Update totalSize

                    val areaCovered = maintenance.areaCovered
                    // Any areaCovered above -1 counts as a recorded actual area, including 0.0,
                    // which shows "Actual Total: 0". Otherwise the label falls back to the paddock
                    // sizes summed into totalSize.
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
                // The adapters were just given new data, so the chosen overview or detail mode is
                // applied again before refreshing.
                if (!showPaddocksDetail) farmsAdapter.showOverview() else farmsAdapter.showDetails()
                farmsAdapter.notifyDataSetChanged()

                // As with equipment, an empty conditions list leaves the adapter's previous items
                // and edit flag in place.
                if (maintenance.conditions.size > 0) {
                    conditionsAdapter.setConditions(maintenance.conditions)
                    conditionsAdapter.setCanEdit(GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance))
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
                        val listener = object : ActivityConditionsFragment.OnConditionsDoneListener {
                            // These overloads serve other activity types and are deliberately
                            // empty. Only the Maintenance overload below writes anything.
                            override fun onActivityConditionsDoneListener(activityApplication: ActivityApplication?, editingIndex : Int) {}
                            override fun onActivityConditionsDoneListener(
                                activityPlanting: ActivityPlanting?,
                                editingIndex: Int
                            ) {}

                            override fun onActivityConditionsDoneListener(
                                activityHarvest: ActivityHarvest?,
                                editingIndex: Int
                            ) {}

                            override fun onActivityConditionsDoneListener(
                                activityMaintenance: Maintenance?,
                                editingIndex: Int
                            ) {
                                activityMaintenance?.let {
                                    // Update database
                                    this@MaintenanceDetailFragment.maintenance!!.update(hashMapOf("conditions" to conditionsAdapter.getConditionsAsHashMaps()))
                                }
                            }
                        }
                        // An index of -1 opens the conditions dialog for a new entry rather than
                        // editing an existing one.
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

                // fuelTickets is lateinit and is read on every call, so it must be assigned before
                // this method runs.
                fuelTicketsAdapter.setFuelTickets(fuelTickets)
                fuelTicketsAdapter.setEquipment(GeneralHelper.equipment)
                // Fuel tickets use the separate userCanEditMaintenanceCompleted check, not
                // userCanEditMaintenance.
                fuelTicketsAdapter.setCanEdit(GeneralHelper.userCanEditMaintenanceCompleted(showFromTicket, maintenance))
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
                // An empty ticket list gives "Total: 0". Example: tickets of 20.5 and 30 show 50.5
                // in the short fuel unit.
                for (fuelTicket in fuelTickets) total += fuelTicket.amount
                findViewById<TextView>(R.id.fuelTotal).text =
                    "Total: " + GeneralHelper.doubleToString(total) + " " + GeneralHelper.general
                        .fuelUnits().stringShort()

                // An empty shifts list leaves the adapter's previous items and edit flag in place.
                if (maintenance.shifts.size > 0) {
                    shiftLogsAdapter.setActivityShiftLogs(maintenance.shifts)
                    shiftLogsAdapter.setCanEdit(GeneralHelper.userCanEditMaintenance(showFromTicket, maintenance))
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

                        ShiftLogFragment.newInstance(null, null, null, null, this@MaintenanceDetailFragment.maintenance!!, null, -1, false).show(requireActivity().supportFragmentManager, "dialog")
                    }
                } else {
                    addShifts.setTextColor(Color.DKGRAY)
                    addShifts.isEnabled = false
                }

                val notes = findViewById<EditText>(R.id.editTextNotes)
                if (maintenance.notes.isEmpty()) {
                    // Empty notes get the editable placeholder only when the screen is not
                    // read-only and the user can edit. Otherwise "none" is shown disabled.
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
                    // readOnly overrides edit permission, so notes stay disabled whenever it is
                    // set.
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

                val addFile = findViewById<TextView>(R.id.addFile)
                // Adding a file needs three things: the screen is not read-only, canAddFiles is
                // set, and the user has edit permission.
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

                    // When files cannot be added, the label reads "no files" only for an empty
                    // list. Otherwise it is blank so the listed files stand alone.
                    if (maintenance.files.isEmpty())
                        addFile.text = getString(R.string.no_files)
                    else
                        addFile.text = ""
                }
            }
        }
    }

    companion object
}
