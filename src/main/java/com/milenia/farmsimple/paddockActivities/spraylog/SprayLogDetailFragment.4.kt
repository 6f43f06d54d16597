package com.milenia.farmsimple.paddockActivities.spraylog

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
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.SprayLogStatus
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.paddockActivities.common.ActivityFarmRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.ActivityFuelTicketRecyclerViewAdapter
import com.milenia.farmsimple.paddockActivities.common.SelectPaddocksFragment
import com.milenia.farmsimple.paddockActivities.common.ShiftLogFragment
import com.milenia.farmsimple.paddockActivities.common.ShiftLogRecyclerViewAdapter
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.gms.maps.OnMapReadyCallback
import java.util.ArrayList

/**
 * Shows one spray log and its related farms, chemicals, applications, fuel tickets, shift logs and
 * files. setupSprayLogDetails writes every view from sprayLog, and the user's edit rights decide
 * which views are tappable.
 */
class SprayLogDetailFragment : BaseFragment(), OnMapReadyCallback {
    /**
     * This flag is passed to every edit-rights check below. While it is true, the started and
     * completed date and time views are never tappable.
     */
    var showFromTicket = false
    /**
     * In this method readOnly is only read for the notes field and the add-file view; every other
     * view goes by the edit-rights checks alone.
     */
    var readOnly = false
    var sprayLog: SprayLog? = null
    private lateinit var farms: ArrayList<Farm>
    private lateinit var chemicals: ArrayList<Chemical>
    private lateinit var fuelTickets: ArrayList<FuelTicket>
    private var showPaddocksDetail = false
    /**
     * Set by calcPaddocksTotalSize. It feeds the paddock total, the chemicals adapter and the
     * add-chemical dialog, so it must be computed before any of them reads it.
     */
    private var totalSize = 0.0
    private var canAddFiles = false
    private var focusedEditText: EditText? = null
    private lateinit var farmsAdapter: ActivityFarmRecyclerViewAdapter
    private lateinit var chemicalsAdapter: SprayLogChemicalRecyclerViewAdapter
    private lateinit var applicationsAdapter: SprayLogApplicationRecyclerViewAdapter
    private lateinit var fuelTicketsAdapter: ActivityFuelTicketRecyclerViewAdapter
    private lateinit var shiftLogsAdapter: ShiftLogRecyclerViewAdapter
    private lateinit var filesAdapter: FilesRecyclerViewAdapter
    /**
     * While this is true, taps on the add-file view are ignored.
     */
    var downloadingFile = false

    /**
     * Does nothing when sprayLog is null. Otherwise it sets text, colour, enabled state and click
     * listeners on each section. Editing is usually allowed by sprayLogEnabled plus
     * userCanEditSprayLog. Some sections check userCanEditSprayLog alone, and equipment and fuel
     * tickets use userCanEditSprayLogCompleted.
     */
    private fun setupSprayLogDetails(viewRoot: View) {
        if (sprayLog != null) {
            // The local copy is used for drawing. The click listeners read sprayLog again when
            // they fire, so they act on whatever log the field holds at tap time.
            val mSprayLog = sprayLog!!

            // remove focus if applicable
            if (focusedEditText != null) {
                // Focus is cleared before any text is rewritten. This matters when the focused
                // field is the description or notes field: their hasFocus checks below then see no
                // focus, so the grey placeholder can be written.
                if (focusedEditText!!.hasFocus()) {
                    focusedEditText!!.clearFocus()
                }
            }

            // update the operators' name(s)
            val operators = viewRoot.findViewById<TextView>(R.id.textViewOperators)

            // This same pair of checks gates the operators, due date, contract, description,
            // add-farm, farms adapter and chemical views.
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
            contractCheckbox.isChecked = mSprayLog.contract
            if (GeneralHelper.user.sprayLogEnabled() && GeneralHelper.userCanEditSprayLog(
                    showFromTicket,
                    mSprayLog
                )
            ) {
                contractCheckbox.isEnabled = true
                // The listener runs after the click has toggled the box, so isChecked already
                // holds the new value. Only the contract field is sent in the update.
                contractCheckbox.setOnClickListener {
                    sprayLog!!.update(
                        hashMapOf(
                            "contract" to contractCheckbox.isChecked
                        )
                    )
                }
            } else {
                contractCheckbox.setTextColor(Color.DKGRAY)
                contractCheckbox.isEnabled = false
            }

            // update the started text view
            val startedTextView = viewRoot.findViewById<TextView>(R.id.textViewStarted)
            val startedTimeTextView =
                viewRoot.findViewById<TextView>(R.id.spraylog_started_time_text_view)

            // A startedDate of zero or less means the log has not been started, and both the date
            // and the time views are hidden.
            if (mSprayLog.startedDate > 0) {
                startedTextView.text = mSprayLog.startedDateString()
                startedTimeTextView.text = mSprayLog.startedTimeString()

                startedTextView.visibility = View.VISIBLE
                startedTimeTextView.visibility = View.VISIBLE

                // Changing start and finish times has its own rule: the user must be an Owner, the
                // screen must not be opened from a ticket, and the log must not be charged out.
                // None of the edit-rights helpers are used here.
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
            // The tint colour is resolved with the image view's own context.
            val imageViewContext = statusImageView.context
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
            // This finds the same view as statusTextView. Its colour follows the status, just as
            // its text does.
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
            if (GeneralHelper.user.sprayLogEnabled() && GeneralHelper.userCanEditSprayLog(
                    showFromTicket,
                    mSprayLog
                )
            ) {
                textViewDescription.isEnabled = true
                // An empty crop is shown by writing the placeholder into the field as real text,
                // in grey. A focused field is skipped so the user's typing is not overwritten.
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
            // Empty ids and -1.0 rates mean "not set". The select prompt appears only when all
            // four equipment fields are unset.
            if (mSprayLog.equipmentId == "" && mSprayLog.nozzle == "" && mSprayLog.waterRate == -1.0 && mSprayLog.totalWaterInTank == -1.0) {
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
                // seqNo. Line 1 names at most the first two items; a third or later item is not
                // shown.
                if (mSprayLog.equipment.size > 0) {
                    if (mSprayLog.equipment.size > 1) {
                        mSprayLog.equipment.sortBy { e -> e.seqNo }
                    }
                    val mEquipment = mSprayLog.equipment[0]
                    equipmentDetailLine1.text = mEquipment.name
                    if (mSprayLog.equipment.size > 1) {
                        equipmentDetailLine1.text =
                            mEquipment.name + ", " + mSprayLog.equipment[1].name
                    }
                    equipmentDetailLine2.visibility = View.VISIBLE
                    // Start hours win over start mileage. When neither is above zero, the type is
                    // looked up in GeneralHelper.equipment, and "Type Unknown" is shown if the
                    // lookup finds nothing.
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
                    // Finish and Total are added only for the measure that supplied the start
                    // value, and only if its finish is above zero. For example, start 120.5 hrs
                    // and finish 126 hrs gives a Total of 5.5 hrs.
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
                    // No equipment entries exist, yet some equipment field is set, so the log's
                    // single equipment lookup is shown instead.
                    val mEquipment = mSprayLog.getEquipment(GeneralHelper.equipment)
                    if (mEquipment != null) {
                        equipmentDetailLine1.text = mEquipment.description()
                    } else {
                        equipmentDetailLine1.text = "No equipment specified"
                    }
                    equipmentDetailLine2.visibility = View.GONE
                }
            }
            // The single nozzle string is used only when the nozzles list is empty. Names are
            // joined with ", ".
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
            // Line 4 appears only if the water rate or the tank total is set. Pressure or boom
            // height on their own never show it. Each -1.0 part is left out, and commas go only
            // between parts that are present, e.g. unset pressure gives "<boom height> <units>,
            // <water rate> <units>".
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

            // The equipment section uses userCanEditSprayLogCompleted, not the sprayLogEnabled
            // pair used by most other fields.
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
            if (GeneralHelper.user.sprayLogEnabled() && GeneralHelper.userCanEditSprayLog(
                    showFromTicket,
                    mSprayLog
                )
            ) {
                addFarm.isEnabled = true
                addFarm.visibility = View.VISIBLE
                // Farms are matched by id. The picker opens only if at least one farm in farms is
                // missing from sprayFarms. If none is missing, or farms is empty, the alert is
                // shown instead.
                addFarm.setOnClickListener {
                    for (farm in farms) {
                        var farmFound = false
                        for (activityFarm in sprayLog!!.sprayFarms) {
                            if (activityFarm.id == farm.id) {
                                farmFound = true
                                break
                            }
                        }
                        if (!farmFound) {
                            SelectPaddocksFragment.newInstance(sprayLog!!)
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
            if (mSprayLog.sprayFarms.size > 0) {
                paddockDetails.visibility = View.VISIBLE
                // An in-progress log with newPaddockSpec starts in detail mode with add-farm
                // hidden. In every other case it starts in overview.
                if ((mSprayLog.status() == SprayLogStatus.InProgress) && mSprayLog.newPaddockSpec()) {
                    showPaddocksDetail = true
                    paddockDetails.text = getString(R.string.overview)
                    viewRoot.findViewById<TextView>(R.id.addFarm).visibility = View.GONE
                } else {
                    showPaddocksDetail = false
                    paddockDetails.text = getString(R.string.details)
                    // isEnabled was set by the edit-rights branch above, so add-farm is shown
                    // again only for users allowed to edit.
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
            // This toggles between detail and overview. Hiding and restoring add-farm follows the
            // same isEnabled rule as above.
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
            paddocksMapTextView.setOnClickListener {
                val mapDialog = MapViewDialogFragment()
                mapDialog.setFarms(farms)
                mapDialog.setActivityFarms(sprayLog!!.sprayFarms)
                mapDialog.show(requireActivity().supportFragmentManager, "dialog")
            }
            val paddocksMapView = viewRoot.findViewById<ImageView>(R.id.paddocks_map_image_view)
            paddocksMapView.setOnClickListener {
                val mapDialog = MapViewDialogFragment()
                mapDialog.setFarms(farms)
                mapDialog.setActivityFarms(sprayLog!!.sprayFarms)
                mapDialog.show(requireActivity().supportFragmentManager, "dialog")
            }
            // calculate the area totals
            if (mSprayLog.sprayFarms.size > 0) {
                // This must run before totalSize is read below. When there are no farms it is not
                // called, and totalSize keeps its previous value.
                calcPaddocksTotalSize()
                // show the actual sprayed area once it has been measured
                val areaSprayed = mSprayLog.areaSprayed
                // Any value above -1, including 0, counts as a measured area and replaces the
                // summed paddock total. For example, areaSprayed 42.5 shows "Actual Total: 42.5
                // <units>"; -1 shows the paddock sum.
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
                farmsAdapter.setSprayLogFarms(mSprayLog.sprayFarms)
                farmsAdapter.setFarms(farms)
                farmsAdapter.setCanEdit(GeneralHelper.user.sprayLogEnabled() && GeneralHelper.userCanEditSprayLog(showFromTicket, mSprayLog))
                farmsAdapter.sortSprayLogFarms()
            } else {
                viewRoot.findViewById<TextView>(R.id.paddockTotal).text =
                    "No Farms / " + GeneralHelper.general.paddockNomenclature().strings()
                viewRoot.findViewById<TextView>(R.id.paddockTotal).typeface = Typeface.DEFAULT
            }

            // The mode is applied after the farm data is set, so the single notify below redraws
            // with both.
            if (!showPaddocksDetail) {
                farmsAdapter.showOverview()
            } else {
                farmsAdapter.showDetails()
            }
            farmsAdapter.notifyDataSetChanged()

            // update the chemical records
            if (mSprayLog.chemicals.size > 0) {
                if (mSprayLog.chemicals.size > 1) {
                    // This sorts in place, so the log's chemicals list ends up ordered by seqNo.
                    mSprayLog.chemicals.sortBy { c -> c.seqNo }
                }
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
                    // totalSize is read when the user taps, not when this listener is attached.
                    SprayChemicalFragment
                        .newInstance(sprayLog!!, -1, totalSize, chemicals)
                        .show(requireActivity().supportFragmentManager, "dialog")
                }
            } else {
                addChemical.setTextColor(Color.DKGRAY)
                addChemical.text = ""
                addChemical.isEnabled = false
            }

            // update the calculator view
            val calculator = viewRoot.findViewById<ImageView>(R.id.calculator)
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

            // Needing approval blocks new applications even for users who may edit the log.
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
                        val listener = object :
                            SprayApplicationFragment.OnSprayLogApplicationDoneListener {}
                        SprayApplicationFragment
                            .newInstance(listener, sprayLog!!, -1)
                            .show(requireActivity().supportFragmentManager, "dialog")
                    }
                } else {
                    addApplication.setTextColor(Color.DKGRAY)
                    addApplication.isEnabled = false
                    addApplication.text = ""
                }
            }

            // update the fuel ticket records
            fuelTicketsAdapter.setFuelTickets(fuelTickets)
            fuelTicketsAdapter.setEquipment(GeneralHelper.equipment)
            fuelTicketsAdapter.setCanEdit(GeneralHelper.userCanEditSprayLogCompleted(showFromTicket, mSprayLog))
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
                    OutgoingFuelTicketFragment.newInstance(
                        null,
                        sprayLog!!,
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
            // Every ticket in fuelTickets is summed. With no tickets the total shows 0.
            for (fuelTicket in fuelTickets) {
                total += fuelTicket.amount
            }
            viewRoot.findViewById<TextView>(R.id.fuelTotal).text =
                "Total: " + GeneralHelper.doubleToString(total) + " " + GeneralHelper.general.fuelUnits().stringShort()

            // update the daily shift log records
            if (mSprayLog.shifts.size > 0) {
                shiftLogsAdapter.setActivityShiftLogs(mSprayLog.shifts)
                shiftLogsAdapter.setCanEdit(GeneralHelper.userCanEditSprayLog(showFromTicket, mSprayLog))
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

                addShift.setOnClickListener {
                    ShiftLogFragment.newInstance(
                        sprayLog!!,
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

            // In read-only mode, or without edit rights, an empty notes field shows "none" and is
            // disabled. The grey placeholder is written only when the field is editable and not
            // focused.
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
                filesAdapter.setFileItems(mSprayLog.files)
            }
            filesAdapter.notifyDataSetChanged()
            // set files view
            val addFile = viewRoot.findViewById<TextView>(R.id.addFile)
            // Adding files needs all three: not readOnly, canAddFiles, and edit rights. The "no
            // files" label appears only when the log has no files.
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
                    // A tap that comes in while a file is downloading does nothing.
                    if (!downloadingFile) {
                        addFileClicked()
                    }
                }
            }
        }
    }

    companion object
}
