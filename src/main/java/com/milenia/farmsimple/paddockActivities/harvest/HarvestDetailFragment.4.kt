package com.milenia.farmsimple.paddockActivities.harvest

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
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.PlantingStatus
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

/**
 * Detail screen for one Harvest. setupHarvestDetails redraws every section from `harvest`, so it
 * can be called again after any edit to refresh the screen.
 */
class HarvestDetailFragment : BaseFragment(), OnMapReadyCallback {

    /* -------------------- Properties -------------------- */
    var harvest: Harvest? = null
    /**
     * While true, taps on the add-file label are ignored.
     */
    var downloadingFile = false
    /**
     * If set and still focused, it loses focus at the start of each redraw.
     */
    private var focusedEditText: EditText? = null

    private lateinit var farmsAdapter: ActivityFarmRecyclerViewAdapter
    private lateinit var equipmentAdapter: ActivityEquipmentRecyclerViewAdapter
    private lateinit var conditionsAdapter: ActivityConditionsRecyclerViewAdapter
    private lateinit var fuelTicketsAdapter: ActivityFuelTicketRecyclerViewAdapter
    private lateinit var shiftLogsAdapter: ShiftLogRecyclerViewAdapter
    private lateinit var filesAdapter: FilesRecyclerViewAdapter

    /**
     * Like the adapters, this must be assigned before setupHarvestDetails runs, or the first read
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var fuelTickets: ArrayList<FuelTicket>

    /**
     * Filled by calcPaddocksTotalSize and shown only when no covered area has been recorded.
     */
    private var totalSize = 0.0
    /**
     * True shows the farms list in detail mode, false in overview mode.
     */
    private var showPaddocksDetail = false
    /**
     * Passed to every edit check, and it also blocks the owner-only started and completed edits.
     */
    private var showFromTicket = false
    /**
     * In this method it only affects notes and the add-file label.
     */
    private var readOnly = false
    private var canAddFiles = false

    /* -------------------- Public functions -------------------- */
    fun setupHarvestDetails(view: View) {
        // When harvest is null, nothing on the screen is changed.
        harvest?.let {

            //clear focus from any field being edited
            focusedEditText?.let { editText ->
                if (editText.hasFocus()) editText.clearFocus()
            }
            //start of harvest details
            val operatorsView = view.findViewById<TextView>(R.id.textViewOperators)
            // Operators, due date, contract, description and farms need both harvest enabled and
            // edit rights. Equipment, conditions, shifts and notes check edit rights only.
            if (GeneralHelper.user.harvestEnabled() && GeneralHelper.userCanEditHarvest(showFromTicket, harvest!!)) {
                if (harvest!!.operators.size == 0) {
                    operatorsView.text = getString(R.string.select)
                } else {
                    operatorsView.text = harvest!!.operatorNames
                }
                operatorsView.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                operatorsView.isEnabled = true

            } else {
                if (harvest!!.operators.size == 0) {
                    operatorsView.text = getString(R.string.none)
                } else {
                    operatorsView.text = harvest!!.operatorNames
                }
                operatorsView.setTextColor(Color.DKGRAY)
                operatorsView.isEnabled = false
            }

            val dueView = view.findViewById<TextView>(R.id.textViewDue)
            dueView.text = harvest!!.scheduledDateString()
            if (GeneralHelper.user.harvestEnabled() && GeneralHelper.userCanEditHarvest(showFromTicket, harvest!!)) {
                dueView.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                dueView.isEnabled = true
            } else {
                dueView.setTextColor(Color.DKGRAY)
                dueView.isEnabled = false
            }

            val box = view.findViewById<CheckBox>(R.id.contract_job_check_box)
            box.isChecked = harvest!!.contract
            if (GeneralHelper.user.harvestEnabled() && GeneralHelper.userCanEditHarvest(showFromTicket, harvest!!)) {
                box.isEnabled = true
                box.setOnClickListener {
                    // This runs after the box toggles, so isChecked is the new value. Each tap
                    // saves it straight away.
                    harvest!!.update(hashMapOf("contract" to box.isChecked ))
                }
            } else {
                box.setTextColor(Color.DKGRAY)
                box.isEnabled = false
            }

            val startedView = view.findViewById<TextView>(R.id.textViewStarted)
            val startedTimeView = view.findViewById<TextView>(R.id.started_time_text_view)
            // A started date of zero or less counts as not started, and both started views are
            // hidden.
            if (harvest!!.startedDate > 0.0) {
                //display the started details
                startedView.text = harvest!!.startedDateString()
                startedTimeView.text = harvest!!.startedTimeString()
                startedView.visibility = View.VISIBLE
                startedTimeView.visibility = View.VISIBLE
                // Only the owner can change these times, and only while the harvest is not charged
                // out and not opened from a ticket.
                if (GeneralHelper.user.permissions() == FsUserPermissions.Owner && !showFromTicket && !harvest!!.chargedOut) {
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
            // Same rule as the started date: zero or less hides both completed views.
            if (harvest!!.completedDate > 0.0) {
                //display the completed details
                completedView.text = harvest!!.completedDateString()
                completedTimeView.text = harvest!!.completedTimeString()
                completedView.visibility = View.VISIBLE
                completedTimeView.visibility = View.VISIBLE
                if (GeneralHelper.user.permissions() == FsUserPermissions.Owner && !showFromTicket && !harvest!!.chargedOut) {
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
            // The status icon and its tint both come from the harvest, so they change whenever the
            // status changes.
            ImageViewCompat.setImageTintList(statusImageView, ColorStateList.valueOf(ContextCompat.getColor(statusImageView.context, harvest!!.statusColour())))
            statusImageView.setImageResource(harvest!!.statusIcon())
            val statusView = view.findViewById<TextView>(R.id.textViewStatus)
            statusView.text = harvest!!.status().string()
            view.findViewById<TextView>(R.id.textViewStatus).setTextColor(ContextCompat.getColor(requireContext(), harvest!!.status().colour()))

            //description
            val descriptionEditText = view.findViewById<EditText>(R.id.editTextDescription)
            if (GeneralHelper.user.harvestEnabled() && GeneralHelper.userCanEditHarvest(showFromTicket, harvest!!)) {
                descriptionEditText.isEnabled = true
                // The placeholder is set as real text in grey, not as a hint. The colour is the
                // only thing that tells it apart from a saved description.
                if (harvest!!.description.isEmpty()) {
                    // This is skipped while the field has focus, so the user's typing is not
                    // replaced during a redraw.
                    if (!descriptionEditText.hasFocus()) {
                        descriptionEditText.setText("Leave your description here")
                        descriptionEditText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                } else {
                    descriptionEditText.setText(harvest!!.description)
                    descriptionEditText.setTextColor(Color.BLACK)
                }
            } else {
                descriptionEditText.setText(harvest!!.description)
                descriptionEditText.isEnabled = false
                descriptionEditText.setTextColor(Color.DKGRAY)
            }

            // The adapter gets the list and edit flag only when there is equipment, but it is
            // notified every time.
            if (harvest!!.equipment.size > 0) {
                equipmentAdapter.setEquipment(harvest!!.equipment)
                equipmentAdapter.setCanEdit(GeneralHelper.userCanEditHarvest(showFromTicket, harvest!!))
            }
            equipmentAdapter.notifyDataSetChanged()

            val addEquipmentView = view.findViewById<TextView>(R.id.addEquipment)
            if (GeneralHelper.userCanEditHarvest(showFromTicket, harvest!!)) {
                addEquipmentView.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                addEquipmentView.isEnabled = true
                addEquipmentView.text = getString(R.string.add)
                addEquipmentView.setOnClickListener{
                    val dialog = PlantingEquipmentDialogFragment.newInstance(object : PlantingEquipmentDialogFragment.OnFragmentInteractionListener {
                        override fun onFragmentInteraction() {
                            // The dialog's callback only refreshes the equipment list, not the
                            // rest of the screen.
                            equipmentAdapter.notifyDataSetChanged()
                        }
                    }, false, true, null, null)
                    dialog.show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addEquipmentView.setTextColor(Color.DKGRAY)
                addEquipmentView.isEnabled = false
                // The label is blanked so that a disabled "Add" is not left showing.
                addEquipmentView.text = ""
            }

            //farms
            val addFarmView = view.findViewById<TextView>(R.id.addFarm)
            if (GeneralHelper.user.harvestEnabled() && GeneralHelper.userCanEditHarvest(showFromTicket, harvest!!)) {
                addFarmView.isEnabled = true
                addFarmView.visibility = View.VISIBLE
                addFarmView.setOnClickListener{
                    // The paddock picker opens as soon as any farm in `farms` has no matching id
                    // among the harvest's farms. If `farms` is empty, or every id is already
                    // present, the alert is shown instead.
                    for (farm in farms) {
                        var exists = false
                        for (farmA in harvest!!.farms) {
                            if (farmA.id == farm.id) {
                                exists = true
                                break
                            }
                        }
                        if (!exists) {
                            val dialog = SelectPaddocksFragment.newInstance(null, null, null, harvest!!)
                            dialog.show(requireActivity().supportFragmentManager, "dialog")
                            // This returns once the picker is open, so the alert after the loop
                            // does not also appear.
                            return@setOnClickListener
                        }
                    }
                    GeneralHelper.displayAlert(context, "Add Farm / " + GeneralHelper.general.paddockNomenclature().strings(), "All farms are currently specified")
                }
            } else {
                addFarmView.visibility = View.GONE
                addFarmView.isEnabled = false
            }

            if (harvest!!.farms.size > 0) {
                // An in-progress harvest opens in detail mode with Add farm hidden. Any other
                // status opens in overview mode.
                if (harvest!!.status() == PlantingStatus.InProgress) {
                    showPaddocksDetail = true
                    view.findViewById<TextView>(R.id.paddock_details).text = getString(R.string.overview)
                    view.findViewById<TextView>(R.id.addFarm).visibility = View.GONE
                } else {
                    showPaddocksDetail = false
                    view.findViewById<TextView>(R.id.paddock_details).text = getString(R.string.details)
                    // Add farm is shown again only if it was enabled above, which means the user
                    // may edit.
                    if (view.findViewById<TextView>(R.id.addFarm).isEnabled)
                        view.findViewById<TextView>(R.id.addFarm).visibility = View.VISIBLE
                }
                view.findViewById<TextView>(R.id.paddock_details).visibility = View.VISIBLE
            } else {
                view.findViewById<TextView>(R.id.paddock_details).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.paddocks_map_view).visibility = View.GONE
            }
            // This toggles between detail and overview mode, keeping the adapter, label text and
            // Add farm visibility in step.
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
            // The map label and the map image open the same dialog, with all farms and this
            // harvest's farms.
            view.findViewById<TextView>(R.id.paddocks_map_text_view).setOnClickListener {
                val mapFragment = MapViewDialogFragment()
                mapFragment.setFarms(farms)
                mapFragment.setActivityFarms(harvest!!.farms)
                mapFragment.show(requireActivity().supportFragmentManager, "dialog")
            }
            view.findViewById<ImageView>(R.id.paddocks_map_image_view).setOnClickListener {
                val mapFragment = MapViewDialogFragment()
                mapFragment.setFarms(farms)
                mapFragment.setActivityFarms(harvest!!.farms)
                mapFragment.show(requireActivity().supportFragmentManager, "dialog")
            }

            //total size, or the area covered when it is set
            if (harvest!!.farms.size > 0) {
                // This must run first, because totalSize is read in the fallback text below.
                calcPaddocksTotalSize()
                val areaCovered = harvest!!.areaCovered
                // Any value above -1.0, including 0, counts as recorded and replaces the
                // calculated total. For example, 12.5 shows as "Actual Total: 12.5" followed by
                // the paddock units.
                if (areaCovered > -1.0) {
                    view.findViewById<TextView>(R.id.paddockTotal).text = "Actual Total: ${GeneralHelper.doubleToString(areaCovered)} ${GeneralHelper.general.paddockUnits().string()}"
                }
                else {
                    view.findViewById<TextView>(R.id.paddockTotal).text = "Total: ${GeneralHelper.doubleToString(totalSize)} ${GeneralHelper.general.paddockUnits().string()}"
                }

                view.findViewById<TextView>(R.id.paddockTotal).typeface = Typeface.DEFAULT_BOLD
                farmsAdapter.setSprayLogFarms(harvest!!.farms)
                farmsAdapter.setFarms(farms)
                farmsAdapter.setCanEdit(GeneralHelper.user.harvestEnabled() && GeneralHelper.userCanEditHarvest(showFromTicket, harvest!!))
                // The harvest's farms, all farms and the edit flag are set before sorting.
                farmsAdapter.sortSprayLogFarms()
            } else {
                view.findViewById<TextView>(R.id.paddockTotal).text = "No Farms / ${GeneralHelper.general.paddockNomenclature().strings()}"
                view.findViewById<TextView>(R.id.paddockTotal).setTypeface(Typeface.DEFAULT)
            }

            // The saved mode is applied here because the adapter's data has just been replaced.
            if (!showPaddocksDetail) {
                farmsAdapter.showOverview()
            } else {
                farmsAdapter.showDetails()
            }
            farmsAdapter.notifyDataSetChanged()
            if (harvest!!.conditions.size > 0) {
                conditionsAdapter.setConditions(harvest!!.conditions)
                conditionsAdapter.setCanEdit(GeneralHelper.userCanEditHarvest(showFromTicket, harvest!!))
            }
            conditionsAdapter.notifyDataSetChanged()
            val addApplicationView = view.findViewById<TextView>(R.id.addApplication)
            if (GeneralHelper.userCanEditHarvest(showFromTicket, harvest!!)) {
                addApplicationView.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                addApplicationView.isEnabled = true
                addApplicationView.text = getString(R.string.add)
                addApplicationView.setOnClickListener {
                    ActivityConditionsFragment.newInstance(object : ActivityConditionsFragment.OnConditionsDoneListener {
                        override fun onConditionsDone() {
                            conditionsAdapter.notifyDataSetChanged()
                        }
                    }, null, null, harvest!!, null, -1).show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addApplicationView.setTextColor(Color.DKGRAY)
                addApplicationView.isEnabled = false
                addApplicationView.text = ""
            }

            //Fuel ticket stuff
            fuelTicketsAdapter.setFuelTickets(fuelTickets)
            fuelTicketsAdapter.setEquipment(GeneralHelper.equipment)
            // Fuel tickets use userCanEditHarvestCompleted, not the edit check used by the other
            // sections.
            fuelTicketsAdapter.setCanEdit(GeneralHelper.userCanEditHarvestCompleted(showFromTicket, harvest!!))
            fuelTicketsAdapter.notifyDataSetChanged()

            val addFuelTicketView = view.findViewById<TextView>(R.id.addFuelTicket)
            if (GeneralHelper.userCanEditHarvestCompleted(showFromTicket, harvest!!)) {
                addFuelTicketView.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                addFuelTicketView.isEnabled = true
                addFuelTicketView.setOnClickListener{
                    val dialog = OutgoingFuelTicketFragment.newInstance(null, null, null, null, harvest)
                    dialog.show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addFuelTicketView.setTextColor(Color.DKGRAY)
                addFuelTicketView.isEnabled = false
            }

            // The total is the plain sum of ticket amounts, and 0 when there are no tickets. For
            // example, tickets of 40.0 and 25.5 show "Total: 65.5" with the short fuel unit.
            var sum = 0.0
            for (ticket in fuelTickets) {
                sum += ticket.amount
            }
            view.findViewById<TextView>(R.id.fuelTotal).text = "Total: ${GeneralHelper.doubleToString(sum)} ${GeneralHelper.general.fuelUnits().stringShort()}"

            //shift stuff
            if (harvest!!.shifts.size > 0) {
                // Like equipment and conditions, the adapter is fed only when there are shifts.
                shiftLogsAdapter.setActivityShiftLogs(harvest!!.shifts)
                shiftLogsAdapter.setCanEdit(GeneralHelper.userCanEditHarvest(showFromTicket, harvest!!))
            }
            shiftLogsAdapter.notifyDataSetChanged()

            val addShiftsView = view.findViewById<TextView>(R.id.addShifts)
            if (GeneralHelper.userCanEditHarvest(showFromTicket, harvest!!)) {
                addShiftsView.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                addShiftsView.isEnabled = true
                addShiftsView.setOnClickListener{
                    val dialog = ShiftLogFragment.newInstance(null, null, null, harvest!!, null, null, -1, false)
                    dialog.show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addShiftsView.setTextColor(Color.DKGRAY)
                addShiftsView.isEnabled = false
            }

            //notes
            val notesEditText = view.findViewById<EditText>(R.id.editTextNotes)
            if (harvest!!.notes.isEmpty()) {
                // Empty notes that cannot be edited show the "none" string, greyed and disabled.
                if (readOnly || !GeneralHelper.userCanEditHarvest(showFromTicket, harvest!!)) {
                    notesEditText.setText(getString(R.string.none))
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
                else {
                    // Editable empty notes get a grey placeholder, but only while the field is
                    // unfocused, so typing is not overwritten.
                    if (!notesEditText.hasFocus()) {
                        notesEditText.setText(getString(R.string.notes_empty_message))
                        notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                notesEditText.setText(harvest!!.notes)
                // readOnly wins over edit rights, so saved notes stay locked even when the user
                // could otherwise edit them.
                if (readOnly) {
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
                else if (GeneralHelper.userCanEditHarvest(showFromTicket, harvest!!)) {
                    notesEditText.isEnabled = true
                }
                else {
                    notesEditText.setTextColor(Color.DKGRAY)
                    notesEditText.isEnabled = false
                }
            }

            //files
            if (harvest!!.files.isNotEmpty()) {
                filesAdapter.setFileItems(harvest!!.files)
            }
            filesAdapter.notifyDataSetChanged()
            
            val addFileView = view.findViewById<TextView>(R.id.addFile)
            // Adding a file needs all three: not read-only, canAddFiles, and edit rights.
            if (!readOnly && canAddFiles && GeneralHelper.userCanEditHarvest(showFromTicket, harvest!!)) {
                addFileView.setTextColor(ContextCompat.getColor(requireContext(),
                    R.color.text_link))
                addFileView.isEnabled = true
                addFileView.text = getString(R.string.add)

                addFileView.setOnClickListener {
                    // Taps are ignored while a file is downloading.
                    if (!downloadingFile) {
                        addFileClicked()
                    }
                }

            } else {
                addFileView.setTextColor(Color.DKGRAY)
                addFileView.isEnabled = false
                // When adding is not allowed, the label reads "no files" only if there are none.
                // Otherwise it is blanked so the listed files speak for themselves.
                if (harvest!!.files.isEmpty()) {
                    addFileView.text = getString(R.string.no_files)
                }
                else {
                    addFileView.text = ""
                }
            }
        }
    }
}
