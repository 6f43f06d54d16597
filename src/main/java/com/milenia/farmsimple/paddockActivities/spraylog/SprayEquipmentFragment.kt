/*
 * Edits the sprayer setup of one spray log in a dialog: primary and optional secondary equipment,
 * nozzles, operating pressure, droplet size, boom height, water rate and tank volume, each with
 * its units. onCreate seeds working fields from the log, onCreateDialog builds the view, and
 * setupSprayEquipmentDetails fills each control and wires it either to a picker or to
 * setupEditTextListeners, which write typed numbers back into those fields. Equipment and nozzle
 * pickers are separate dialog fragments that report through callbacks. Nothing is written until
 * DONE, when doneClicked commits pending text, validates, and saves the log, its equipment child
 * records and its nozzles to Firebase Realtime Database.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.MilageUnits
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.activities.ApplicationRateUnits
import com.milenia.farmsimple.models.activities.BoomHeightUnits
import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.SprayLogNozzle
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.DropletSizes
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.models.assets.OperatingPressureUnits
import com.milenia.farmsimple.paddockActivities.common.EquipmentDialogFragment
import com.milenia.farmsimple.paddockActivities.common.PlantingEquipmentDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

/**
 * Built through newInstance, so the log and the equipment arrive as parcelables in the arguments
 * bundle. The fields below are working state that only doneClicked persists, so CANCEL discards
 * every edit made in this dialog.
 */
class SprayEquipmentFragment: BaseDialogFragment() {

    /**
     * Needed for both display and saving: when null, setupSprayEquipmentDetails binds nothing, and
     * doneClicked dereferences it with !! to build database references from its url.
     */
    private var sprayLog: SprayLog? = null
    /**
     * Set by the PlantingEquipmentDialogFragment callback. While it is non-null, the secondary
     * equipment row is shown and doneClicked writes it as a child record under the log's equipment
     * node.
     */
    private var plantingEquipment: PlantingEquipment? = null
    /**
     * Non-null exactly while the secondary switch is on. A fresh PlantingEquipment with an empty
     * equipmentId means enabled but not yet chosen, which doneClicked rejects.
     */
    private var secondaryEquipment: PlantingEquipment? = null
    /**
     * Used only when plantingEquipment is null, for the name label and as the source of the log's
     * equipmentId on save.
     */
    private var equipment: Equipment? = null
    /**
     * Kept because callbacks that fire long after onCreateDialog, such as picker results and the
     * DONE handler, look up views by id through it.
     */
    private var dialogView: View? = null
    /**
     * Needed by the DONE handler, which dismisses the dialog itself once a save passes.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * A separate ArrayList from sprayLog.nozzles. The nozzle dialog callback replaces it
     * wholesale, and doneClicked passes it to updateSprayLogNozzles.
     */
    private var selectedNozzles: ArrayList<SprayLogNozzle> = ArrayList()
    /**
     * The numeric fields below use -1.0 for "not set", which leaves the matching EditText blank.
     * They change only through the edit listeners, or through the nozzle callback for pressure and
     * droplet size.
     */
    private var operatingPressure: Double = 0.0
    private var operatingPressureUnits: OperatingPressureUnits = OperatingPressureUnits.Psi
    private var dropletSize: DropletSizes = DropletSizes.None
    private var boomHeight: Double = 0.0
    private var boomHeightUnits: BoomHeightUnits = BoomHeightUnits.Metres
    private var waterRate: Double = 0.0
    private var waterRateUnits: ApplicationRateUnits = ApplicationRateUnits.lHa
    private var totalWaterInTank: Double = 0.0
    private var tankUnits: TankUnits = TankUnits.Litres

    /**
     * Held so the unit and droplet pickers, which run later, can refresh their labels. They stay
     * null until setupSprayEquipmentDetails assigns them.
     */
    private var operatingPressureUnitsTextView: TextView? = null
    private var dropletSizeTextView: TextView? = null
    private var boomHeightUnitsTextView: TextView? = null
    private var waterRateUnitsTextView: TextView? = null
    private var tankUnitsTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // init the data
        arguments?.let {
            // This is the same bundle as it. The log is used as unparcelled, with no copy() unlike
            // the equipment below, and doneClicked calls update on this instance.
            sprayLog = requireArguments().getParcelable(ARG_SPRAY_LOG)

            it.getParcelable<PlantingEquipment>(ARG_PLANTING_EQUIPMENT)?.let { pe ->
                plantingEquipment = pe.copy()
            }

            it.getParcelable<PlantingEquipment>(ARG_SECONDARY_EQUIPMENT)?.let { pe ->
                secondaryEquipment = pe.copy()
            }

            equipment = it.getParcelable(ARG_EQUIPMENT)

            // Fields keep their class defaults unless a log is present. Nozzles are added one
            // copy() at a time into the existing list rather than by sharing the log's list.
            sprayLog?.also {
                operatingPressure = it.operatingPressure
                operatingPressureUnits = it.operatingPressureUnits
                dropletSize = it.dropletSize
                boomHeight = it.boomHeight
                boomHeightUnits = it.boomHeightUnits
                waterRate = it.waterRate
                waterRateUnits = it.waterRateUnits
                totalWaterInTank = it.totalWaterInTank
                tankUnits = it.tankUnits

                it.nozzles.forEach { nozzle ->
                    selectedNozzles.add(nozzle.copy())
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The parent is null because AlertDialog supplies the container through setView.
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_spray_equipment,null)

        // Build the dialog
        val builder = AlertDialog.Builder(activity)

        // Only the title depends on the log. Without one, setupSprayEquipmentDetails below binds
        // nothing, so the dialog shows the unfilled layout.
        if (sprayLog != null) {
            builder.setTitle("Spray Equipment")
        }

        builder.setView(dialogView)

        // Setup the data
        setupSprayEquipmentDetails(dialogView!!)

        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }

        // A null listener here, plus the click listener installed in the show listener, replaces
        // the default handler. Tapping DONE therefore no longer dismisses automatically, and the
        // dialog stays open after a validation alert.
        builder.setPositiveButton("DONE", null)

        val dialog = builder.create()
        alertDialog = dialog

        // The positive button can only be fetched once the dialog is shown, so its handler is
        // attached here.
        alertDialog?.setOnShowListener { dialogInterface ->
            val positiveButton = alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton?.setOnClickListener {
                // The raw text is checked first because typed text reaches waterRate and
                // totalWaterInTank only on focus loss or IME done. An empty field or a lone "."
                // would never be reported, and the older value would remain.
                val waterRateText = dialogView!!.findViewById<EditText>(R.id.water_rate_edit_text).text.toString()
                val totalWaterText = dialogView!!.findViewById<EditText>(R.id.total_water_in_tank_edit_text).text.toString()

                if (waterRateText.isNullOrEmpty() || waterRateText == ".") {
                    GeneralHelper.displayErrorAlert(context,"The water rate was not specified")
                } else if (totalWaterText.isNullOrEmpty() || totalWaterText == ".") {
                    GeneralHelper.displayErrorAlert(context,"The total water in tank was not specified")
                } else {
                    // doneClicked shows its own alerts and returns nothing, so the condition below
                    // repeats its checks to decide whether the save went through.
                    doneClicked(dialogView)
                    // Dismisses only when both amounts are positive and the secondary equipment is
                    // either off or has an id. When it is off, the safe call yields null, and null
                    // != true holds. With the switch on and nothing chosen, isEmpty() is true, the
                    // check fails, and the dialog stays open.
                    if (waterRate > 0 && totalWaterInTank > 0 && secondaryEquipment?.equipmentId?.isEmpty() != true) {
                        alertDialog!!.dismiss()
                    }
                }
            }
        }

        return alertDialog!!
    }

    /**
     * The whole body sits inside sprayLog?.let. Each row first writes the stored value into its
     * view, then attaches a listener that either updates the matching field or opens a picker.
     */
    private fun setupSprayEquipmentDetails(view: View) {
         sprayLog?.let {
             val equipmentNameTextView = view.findViewById<TextView>(R.id.equipment_name_text_view)
             val secondaryEquipmentLayout = view.findViewById<LinearLayout>(R.id.secondary_equipment_layout)
             val secondaryEquipmentSwitch = view.findViewById<SwitchCompat>(R.id.secondary_equipment_switch)
             val secondaryEquipmentTextView = view.findViewById<TextView>(R.id.secondary_equipment_name_text_view)

             // Secondary equipment is offered only alongside planting equipment. Its row is hidden
             // when the name comes from equipment or when nothing is chosen yet.
             plantingEquipment?.let {
                 equipmentNameTextView.text = it.name
                 secondaryEquipmentLayout.visibility = View.VISIBLE
             } ?: run {
                 secondaryEquipmentLayout.visibility = View.GONE

                 equipment?.let {
                     equipmentNameTextView.text = it.description()
                 } ?: run {
                     equipmentNameTextView.text = getString(R.string.select)
                 }
             }

             // planting equipment event handler
             equipmentNameTextView.setOnClickListener{
                 equipmentClicked()
             }

             // The initial switch state mirrors whether secondaryEquipment exists. It is set here,
             // before the change listener below is attached, so restoring it does not replace the
             // existing object with a blank placeholder.
             secondaryEquipment?.let {
                 secondaryEquipmentSwitch.isChecked = true
                 secondaryEquipmentTextView.text = it.name
                 secondaryEquipmentTextView.visibility = View.VISIBLE
             } ?: run {
                 secondaryEquipmentSwitch.isChecked = false
                 secondaryEquipmentTextView.text = getString(R.string.select)
                 secondaryEquipmentTextView.visibility = View.GONE
             }

             // secondary equipment event handlers
             secondaryEquipmentSwitch.setOnCheckedChangeListener { _, isChecked ->
                 if (isChecked) {
                     secondaryEquipmentTextView.visibility = View.VISIBLE
                     secondaryEquipment = PlantingEquipment()
                 } else {
                     secondaryEquipmentTextView.visibility = View.GONE
                     secondaryEquipmentTextView.text = getString(R.string.select)
                     secondaryEquipment = null
                 }
             }

             secondaryEquipmentTextView.setOnClickListener {
                 secondaryEquipmentClicked()
             }


             // Nozzles
             val nozzlesTextView = view.findViewById<TextView>(R.id.nozzles_text_view)

             // joinToString uses ", " by default, so nozzles named A and B show as "A, B".
             if (selectedNozzles.isEmpty()) {
                 nozzlesTextView.text = getString(R.string.select)
             } else {
                 val joinResult = selectedNozzles.joinToString { it.name }
                 nozzlesTextView.text = joinResult
             }

             nozzlesTextView.setOnClickListener {
                 nozzlesClicked()
             }


             // Operating Pressure
             val operatingPressureEditText = view.findViewById<EditText>(R.id.operating_pressure_edit_text)
             // When the value is -1.0, the field stays blank and the listener baseline is 0.0. For
             // example, if the stored value is -1.0 and the user types 0, nothing is reported and
             // operatingPressure stays -1.0, while typing 3 reports 3.
             if (operatingPressure != -1.0) {
                 operatingPressureEditText.setText(GeneralHelper.doubleToString(operatingPressure))
             }
             setupEditTextListeners(operatingPressureEditText, if (operatingPressure == -1.0) 0.0 else operatingPressure, object: OnEditTextValueChange {
                 override fun onValueChangeListener(value: Double) {
                     operatingPressure = value
                 }
             })

             // Operating Pressure Units
             val operatingPressureUnitsTextView = view.findViewById<TextView>(R.id.operating_pressure_units_text_view)
             // Stored in the member so operatingPressureUnitsClicked can relabel it after a
             // choice.
             this.operatingPressureUnitsTextView = operatingPressureUnitsTextView
             operatingPressureUnitsTextView.text = operatingPressureUnits.string()

             operatingPressureUnitsTextView.setOnClickListener {
                 operatingPressureUnitsClicked()
             }

             // Droplet Size
             val dropletSizeTextView = view.findViewById<TextView>(R.id.droplet_size_text_view)
             this.dropletSizeTextView = dropletSizeTextView
             dropletSizeTextView.text = dropletSize.string()

             dropletSizeTextView.setOnClickListener {
                 dropletSizeClicked()
             }

             // Boom Height
             val boomHeightEditText = view.findViewById<EditText>(R.id.boom_height_edit_text)
             if (boomHeight != -1.0) {
                 boomHeightEditText.setText(GeneralHelper.doubleToString(boomHeight))
             }
             setupEditTextListeners(boomHeightEditText, if (boomHeight == -1.0) 0.0 else boomHeight, object: OnEditTextValueChange {
                 override fun onValueChangeListener(value: Double) {
                     boomHeight = value
                 }
             })

             // Boom Height Units
             val boomHeightUnitsTextView = view.findViewById<TextView>(R.id.boom_height_units_text_view)
             this.boomHeightUnitsTextView = boomHeightUnitsTextView
             boomHeightUnitsTextView.text = boomHeightUnits.string()

             boomHeightUnitsTextView.setOnClickListener {
                 boomHeightUnitsClicked()
             }

             // Water Rate
             val waterRateEditText = view.findViewById<EditText>(R.id.water_rate_edit_text)
             // waterRate and totalWaterInTank must end above zero for doneClicked to save. A field
             // left blank keeps -1.0 and fails that check.
             if (waterRate != -1.0) {
                 waterRateEditText.setText(GeneralHelper.doubleToString(waterRate))
             }
             setupEditTextListeners(waterRateEditText, if (waterRate == -1.0) 0.0 else waterRate, object: OnEditTextValueChange {
                 override fun onValueChangeListener(value: Double) {
                     waterRate = value
                 }
             })

             // Water Rate Units
             val waterRateUnitsTextView = view.findViewById<TextView>(R.id.water_rate_units_text_view)
             this.waterRateUnitsTextView = waterRateUnitsTextView
             waterRateUnitsTextView.text = waterRateUnits.string()

             waterRateUnitsTextView.setOnClickListener {
                 waterRateUnitsClicked()
             }

             // Total Water In Tank
             val totalWaterInTankEditText = view.findViewById<EditText>(R.id.total_water_in_tank_edit_text)
             if (totalWaterInTank != -1.0) {
                 totalWaterInTankEditText.setText(GeneralHelper.doubleToString(totalWaterInTank))
             }
             setupEditTextListeners(totalWaterInTankEditText, if (totalWaterInTank == -1.0) 0.0 else totalWaterInTank, object: OnEditTextValueChange {
                 override fun onValueChangeListener(value: Double) {
                     totalWaterInTank = value
                 }
             })

             // Tank Units
             val totalWaterInTankUnitsTextView = view.findViewById<TextView>(R.id.total_water_in_tank_units_text_view)
             this.tankUnitsTextView = totalWaterInTankUnitsTextView
             totalWaterInTankUnitsTextView.text = tankUnits.string()

             totalWaterInTankUnitsTextView.setOnClickListener {
                 totalWaterInTankUnitsClicked()
             }
         }
    }

    /**
     * This receives the parsed value once it differs from the value last reported.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    /**
     * The parsed value is reported only when it differs from the last one reported, at first
     * currentValue. Text that does not parse, such as "." or "-", is ignored
     * and the field's variable keeps its last value.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextValueChange?) {
        // Each call captures its own savedValue, so the four numeric fields track their last
        // reported numbers independently. For example, with a baseline of 50, typing "50" reports
        // nothing; typing "60" reports 60 and moves the baseline; clearing the text is ignored and
        // the field stays at 60.
        var savedValue = currentValue
        // Returning false leaves the IME action unconsumed, so the keyboard's default handling for
        // done still runs after the value is reported.
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if ((v as EditText).text.isNotEmpty()) {
                    // Partial input such as "." is not a number yet
                    val value = v.text.toString().toDoubleOrNull()
                    if (value != null && value != savedValue) {
                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                }

            }
            false
        }

        // doneClicked relies on this branch: clearing focus there runs it, which commits text the
        // user typed without pressing done.
        editText.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                if ((v as EditText).text.isNotEmpty()) {
                    val value = v.text.toString().toDoubleOrNull()
                    if (value != null && value != savedValue) {
                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                }
            }
        }
    }

    /**
     * Opens the picker preloaded with the current plantingEquipment. The callback replaces that
     * field with the selected object and updates the name label through dialogView.
     */
    private fun equipmentClicked() {
        val fragInstance = PlantingEquipmentDialogFragment.newInstance(object : PlantingEquipmentDialogFragment.OnFragmentInteractionListener {
            override fun onPlantingEquipmentSelected(equip: PlantingEquipment) {
                dialogView!!.findViewById<TextView>(R.id.equipment_name_text_view).text = equip.name

                // Checked before the assignment below. If a primary already existed, the secondary
                // row was visible from setup, so it is only revealed on the first pick.
                if (plantingEquipment == null) {
                    dialogView!!.findViewById<LinearLayout>(R.id.secondary_equipment_layout).visibility = View.VISIBLE
                }

                plantingEquipment = equip
            }
        }, false, false, plantingEquipment, null)
        fragInstance.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun secondaryEquipmentClicked() {
        val fragInstance = EquipmentDialogFragment(object: EquipmentDialogFragment.OnFragmentInteractionListener {
            override fun onEquipmentSelected(equip: Equipment) {
                val sei = dialogView?.findViewById<TextView>(R.id.secondary_equipment_name_text_view)
                // The !! relies on the switch handler having created the placeholder. The label
                // that opens this picker is visible only while the switch is on, and that is when
                // the placeholder exists.
                secondaryEquipment!!.equipmentId = equip.id
                secondaryEquipment!!.name = equip.description()

                sei?.text = equip.description()
            }
        })

        // The picker is preselected only when an id exists. A fresh placeholder has an empty id,
        // so the picker opens with nothing selected.
        secondaryEquipment?.let {
            if (it.equipmentId.isNotEmpty()) {
                fragInstance.selectedEquipmentId = it.equipmentId
            }
        }

        fragInstance.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * The callback replaces the whole nozzle list. A non-empty selection also overwrites pressure,
     * its units and droplet size with the values the nozzle dialog reports, and writes them into
     * the views. An empty selection only resets the label and leaves those values as they were.
     */
    private fun nozzlesClicked(){
        NozzlesDialogFragment.newInstance(object : OnNozzleListInteractionListener {
            override fun onListInteractionListener(selectedNozzles: ArrayList<SprayLogNozzle>, nozzleOP: Double, nozzleOPU: OperatingPressureUnits, nozzleDS: DropletSizes) {
                this@SprayEquipmentFragment.selectedNozzles = selectedNozzles
                val nozzlesTextView = dialogView!!.findViewById<TextView>(R.id.nozzles_text_view)

                if (selectedNozzles.isEmpty()) {
                    nozzlesTextView.text = getString(R.string.select)
                } else {
                    val joinResult = selectedNozzles.joinToString { it.name }
                    nozzlesTextView.text = joinResult
                    this@SprayEquipmentFragment.operatingPressure = nozzleOP
                    this@SprayEquipmentFragment.operatingPressureUnits = nozzleOPU
                    this@SprayEquipmentFragment.dropletSize = nozzleDS

                    dialogView?.findViewById<EditText>(R.id.operating_pressure_edit_text)?.setText(GeneralHelper.doubleToString(nozzleOP))
                    dialogView?.findViewById<TextView>(R.id.operating_pressure_units_text_view)?.text = nozzleOPU.string()
                    dialogView?.findViewById<TextView>(R.id.droplet_size_text_view)?.text = nozzleDS.string()
                }
            }
        }, selectedNozzles).show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Shared picker pattern: the current value maps to an index, each tap only updates
     * selectedItem, and the field changes only on OK. Cancel leaves the field and its label
     * untouched.
     */
    private fun operatingPressureUnitsClicked() {
        val items = arrayOf(OperatingPressureUnits.Psi.string(), OperatingPressureUnits.Bar.string())

        // This when has no else branch, so OperatingPressureUnits has exactly Psi and Bar. Adding
        // a constant requires a new item in the list and a new case in the OK mapping.
        var selectedItem = when(operatingPressureUnits) {
            OperatingPressureUnits.Psi -> 0
            OperatingPressureUnits.Bar -> 1
        }

        val alertDialog: AlertDialog? = context.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle("Operating Pressure Units")
            builder.setSingleChoiceItems(items, selectedItem) { _, i -> selectedItem = i }
            builder.setPositiveButton("OK") { _, _ ->
                operatingPressureUnits = when (selectedItem) {
                    1 -> OperatingPressureUnits.Bar
                    else -> OperatingPressureUnits.Psi
                }

                // Update the ui
                operatingPressureUnitsTextView!!.text = operatingPressureUnits.string()
            }
            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }

            builder.create()
        }

        alertDialog?.show()
    }

    private fun dropletSizeClicked() {
        // The list order must match the index mapping in both when blocks below. For example, Fine
        // is item 3 and maps back from 3.
        val items = arrayOf(
            DropletSizes.None.string(),
            DropletSizes.ExtremelyFine.string(),
            DropletSizes.VeryFine.string(),
            DropletSizes.Fine.string(),
            DropletSizes.Medium.string(),
            DropletSizes.Coarse.string(),
            DropletSizes.VeryCoarse.string(),
            DropletSizes.ExtremelyCoarse.string(),
            DropletSizes.UltraCoarse.string()
        )

        // This when is exhaustive with no else branch, so DropletSizes has exactly these nine
        // constants.
        var selectedItem: Int = when (dropletSize) {
            DropletSizes.None -> 0
            DropletSizes.ExtremelyFine -> 1
            DropletSizes.VeryFine -> 2
            DropletSizes.Fine -> 3
            DropletSizes.Medium -> 4
            DropletSizes.Coarse -> 5
            DropletSizes.VeryCoarse -> 6
            DropletSizes.ExtremelyCoarse -> 7
            DropletSizes.UltraCoarse -> 8
        }

        val alertDialog: AlertDialog? = context.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle("Droplet Size")
            builder.setSingleChoiceItems(items, selectedItem) { _, i -> selectedItem = i }
            builder.setPositiveButton("OK") { _, _ ->
                dropletSize = when (selectedItem) {
                    0 -> DropletSizes.None
                    1 -> DropletSizes.ExtremelyFine
                    2 -> DropletSizes.VeryFine
                    3 -> DropletSizes.Fine
                    4 -> DropletSizes.Medium
                    5 -> DropletSizes.Coarse
                    6 -> DropletSizes.VeryCoarse
                    7 -> DropletSizes.ExtremelyCoarse
                    8 -> DropletSizes.UltraCoarse
                    else -> DropletSizes.Medium
                }

                // Update the ui
                dropletSizeTextView!!.text = dropletSize.string()
            }
            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            builder.create()
        }

        alertDialog?.show()
    }

    /**
     * The options depend on GeneralHelper.general.units(): three metric units, three imperial
     * units, or all six for any other setting. Because an index means a different unit in each
     * list, the OK handler reads the same setting again to decode it.
     */
    private fun boomHeightUnitsClicked() {
        val itemsOrig =
            arrayOf(
                BoomHeightUnits.Millimetres.string(),
                BoomHeightUnits.Centimetres.string(),
                BoomHeightUnits.Metres.string()
            )

        val imperialItemsOrig = arrayOf(BoomHeightUnits.Feet.string(), BoomHeightUnits.Inches.string(), BoomHeightUnits.Yards.string())

        var items = arrayOf<String>()
        var selectedItem = 0

        val alertDialog: AlertDialog? = context.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle("Boom Height Units")

            if (GeneralHelper.general.units() == Units.Metric) {
                items = itemsOrig
                // A stored unit that is not in the current list preselects index 0. For example,
                // with the Imperial setting and Metres stored, Feet is preselected, and pressing
                // OK without a change stores Feet.
                selectedItem = when(boomHeightUnits) {
                    BoomHeightUnits.Centimetres -> 1
                    BoomHeightUnits.Metres -> 2
                    else -> 0
                }
            } else if (GeneralHelper.general.units() == Units.Imperial) {
                items = imperialItemsOrig
                selectedItem = when(boomHeightUnits) {
                    BoomHeightUnits.Inches -> 1
                    BoomHeightUnits.Yards -> 2
                    else -> 0
                }
            } else {
                items = itemsOrig + imperialItemsOrig
                // This when has no else branch, so BoomHeightUnits has exactly these six
                // constants, in the order of the combined list.
                selectedItem = when(boomHeightUnits) {
                    BoomHeightUnits.Millimetres -> 0
                    BoomHeightUnits.Centimetres -> 1
                    BoomHeightUnits.Metres -> 2
                    BoomHeightUnits.Feet -> 3
                    BoomHeightUnits.Inches -> 4
                    BoomHeightUnits.Yards -> 5
                }
            }

            builder.setSingleChoiceItems(items, selectedItem) { _, i -> selectedItem = i }
            builder.setPositiveButton("OK") { _, _ ->
                boomHeightUnits = if (GeneralHelper.general.units() == Units.Metric) {
                    when (selectedItem) {
                        1 -> BoomHeightUnits.Centimetres
                        2 -> BoomHeightUnits.Metres
                        else -> BoomHeightUnits.Millimetres
                    }
                } else if (GeneralHelper.general.units() == Units.Imperial) {
                    when (selectedItem) {
                        1 -> BoomHeightUnits.Inches
                        2 -> BoomHeightUnits.Yards
                        else -> BoomHeightUnits.Feet
                    }
                } else {
                    when (selectedItem) {
                        0 -> BoomHeightUnits.Millimetres
                        1 -> BoomHeightUnits.Centimetres
                        2 -> BoomHeightUnits.Metres
                        3 -> BoomHeightUnits.Feet
                        4 -> BoomHeightUnits.Inches
                        5 -> BoomHeightUnits.Yards
                        else -> BoomHeightUnits.Millimetres
                    }
                }


                // Update the ui
                boomHeightUnitsTextView!!.text = boomHeightUnits.string()
            }
            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            builder.create()
        }

        alertDialog?.show()
    }

    /**
     * Same pattern for the water rate. Metric offers mlHa and lHa; Imperial offers flozAc, qtAc,
     * ptAc and ozAc; any other setting offers all six. For example, with the Metric setting and
     * qtAc stored, index 0 is preselected and pressing OK stores mlHa.
     */
    private fun waterRateUnitsClicked() {
        val itemsOrig =
            arrayOf(
                ApplicationRateUnits.mlHa.string(),
                ApplicationRateUnits.lHa.string()
            )

        val imperialItemsOrig = arrayOf(ApplicationRateUnits.flozAc.string(),
            ApplicationRateUnits.qtAc.string(),
            ApplicationRateUnits.ptAc.string(),
            ApplicationRateUnits.ozAc.string()
        )

        var items = arrayOf<String>()
        var selectedItem = 0

        val alertDialog: AlertDialog? = context.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle("Application Rate Units")

            if (GeneralHelper.general.units() == Units.Metric) {
                items = itemsOrig
                selectedItem = when(waterRateUnits) {
                    ApplicationRateUnits.lHa -> 1
                    else -> 0
                }
            } else if (GeneralHelper.general.units() == Units.Imperial) {
                items = imperialItemsOrig
                selectedItem = when(waterRateUnits) {
                    ApplicationRateUnits.qtAc -> 1
                    ApplicationRateUnits.ptAc -> 2
                    ApplicationRateUnits.ozAc -> 3
                    else -> 0
                }
            } else {
                items = itemsOrig + imperialItemsOrig
                selectedItem = when(waterRateUnits) {
                    ApplicationRateUnits.mlHa -> 0
                    ApplicationRateUnits.lHa -> 1
                    ApplicationRateUnits.flozAc -> 2
                    ApplicationRateUnits.qtAc -> 3
                    ApplicationRateUnits.ptAc -> 4
                    ApplicationRateUnits.ozAc -> 5
                    else -> 0
                }
            }

            builder.setSingleChoiceItems(items, selectedItem) { _, i -> selectedItem = i }
            builder.setPositiveButton("OK") { _, _ ->
                waterRateUnits = if (GeneralHelper.general.units() == Units.Metric) {
                    when (selectedItem) {
                        1 -> ApplicationRateUnits.lHa
                        else -> ApplicationRateUnits.mlHa
                    }
                } else if (GeneralHelper.general.units() == Units.Imperial) {
                    when (selectedItem) {
                        1 -> ApplicationRateUnits.qtAc
                        2 -> ApplicationRateUnits.ptAc
                        3 -> ApplicationRateUnits.ozAc
                        else -> ApplicationRateUnits.flozAc
                    }
                } else {
                    when (selectedItem) {
                        0 -> ApplicationRateUnits.mlHa
                        1 -> ApplicationRateUnits.lHa
                        2 -> ApplicationRateUnits.flozAc
                        3 -> ApplicationRateUnits.qtAc
                        4 -> ApplicationRateUnits.ptAc
                        5 -> ApplicationRateUnits.ozAc
                        else -> ApplicationRateUnits.mlHa
                    }
                }

                // Update the ui
                waterRateUnitsTextView!!.text = waterRateUnits.string()
            }
            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            builder.create()
        }

        alertDialog?.show()

    }

    /**
     * Under Metric or Imperial the list holds a single unit, so OK stores Litres or Gallons
     * respectively, whatever was stored before. A real choice between the two appears only when
     * the setting is neither.
     */
    private fun totalWaterInTankUnitsClicked() {
        val itemsOrig =
            arrayOf(
                TankUnits.Litres.string()
            )

        val imperialItemsOrig = arrayOf(TankUnits.Gallons.string())

        var items = arrayOf<String>()
        var selectedItem = 0

        val alertDialog: AlertDialog? = context.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle("Tank Units")

            if (GeneralHelper.general.units() == Units.Metric) {
                items = itemsOrig
                selectedItem = when(tankUnits) {
                    TankUnits.Litres -> 0
                    else -> 0
                }
            } else if (GeneralHelper.general.units() == Units.Imperial) {
                items = imperialItemsOrig
                selectedItem = when(tankUnits) {
                    TankUnits.Gallons -> 0
                    else -> 0
                }
            } else {
                items = itemsOrig + imperialItemsOrig
                selectedItem = when(tankUnits) {
                    TankUnits.Litres -> 0
                    TankUnits.Gallons -> 1
                    else -> 0
                }
            }

            builder.setSingleChoiceItems(items, selectedItem) { _, i -> selectedItem = i }
            builder.setPositiveButton("OK") { _, _ ->
                tankUnits = if (GeneralHelper.general.units() == Units.Metric) {
                    when (selectedItem) {
                        0 -> TankUnits.Litres
                        else -> TankUnits.Litres
                    }
                } else if (GeneralHelper.general.units() == Units.Imperial) {
                    when (selectedItem) {
                        0 -> TankUnits.Gallons
                        else -> TankUnits.Gallons
                    }
                } else {
                    when (selectedItem) {
                        0 -> TankUnits.Litres
                        1 -> TankUnits.Gallons
                        else -> TankUnits.Litres
                    }
                }

                // Update the ui
                tankUnitsTextView!!.text = tankUnits.string()
            }
            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            builder.create()
        }

        alertDialog?.show()
    }

    /**
     * Clearing focus first makes each field's focus listener commit its typed text, so the checks
     * below see what is on screen rather than the last value reported.
     */
    private fun doneClicked(view: View?) {
        val waterRateEditText = view!!.findViewById<EditText>(R.id.water_rate_edit_text)
        if (waterRateEditText.hasFocus()) {
            waterRateEditText.clearFocus()
        }

        val totalWaterInTankEditText = view.findViewById<EditText>(R.id.total_water_in_tank_edit_text)
        if (totalWaterInTankEditText.hasFocus()) {
            totalWaterInTankEditText.clearFocus()
        }

        val operatingPressureEditText = view.findViewById<EditText>(R.id.operating_pressure_edit_text)
        if (operatingPressureEditText.hasFocus()) {
            operatingPressureEditText.clearFocus()
        }

        val boomHeightEditText = view.findViewById<EditText>(R.id.boom_height_edit_text)
        if (boomHeightEditText.hasFocus()) {
            boomHeightEditText.clearFocus()
        }

        // This is checked before the amounts, and the method returns without writing anything.
        if (secondaryEquipment != null) {
            if (secondaryEquipment!!.equipmentId.isEmpty()) {
                GeneralHelper.displayErrorAlert(context, "Secondary Equipment enabled but none selected")
                return
            }
        }

        // Zero, negative and the -1.0 unset marker all block the save with an alert, and nothing
        // is written.
        if (waterRate <= 0) {
            GeneralHelper.displayErrorAlert(context,"The water rate was not specified")
        } else if (totalWaterInTank <= 0) {
            GeneralHelper.displayErrorAlert(context,"The total water in tank was not specified")
        } else {
            // Update the spray log
            var map: HashMap<String, Any> = hashMapOf(
                "operatingPressure" to operatingPressure,
                "operatingPressureUnits" to operatingPressureUnits.ordinal,
                "dropletSize" to dropletSize.ordinal,
                "boomHeight" to boomHeight,
                "boomHeightUnits" to boomHeightUnits.ordinal,
                "waterRate" to waterRate,
                "waterRateUnits" to waterRateUnits.ordinal,
                "totalWaterInTank" to totalWaterInTank,
                "tankUnits" to tankUnits.ordinal
            )

            // Planting equipment takes precedence: its equipmentId goes into the log, and
            // equipment.id is used only without it. With neither present, the map carries no
            // equipmentId key.
            plantingEquipment?.let {
                map["equipmentId"] = it.equipmentId

                // Hours and mileage start as null and are replaced only when they are not the -1.0
                // marker, so unset readings are saved as null rather than -1.
                var equipmentMap: HashMap<String, Any?> = hashMapOf(
                    "equipmentId" to it.equipmentId,
                    "name" to it.name,
                    "startHours" to null,
                    "finishHours" to null,
                    "startMilage" to null,
                    "finishMilage" to null,
                    "milageUnits" to it.milageUnits.ordinal
                )

                if (it.startHours != -1.0) {
                    equipmentMap["startHours"] = it.startHours
                }

                if (it.finishHours != -1.0) {
                    equipmentMap["finishHours"] = it.finishHours
                }

                if (it.startMilage != -1.0) {
                    equipmentMap["startMilage"] = it.startMilage
                }

                if (it.finishMilage != -1.0) {
                    equipmentMap["finishMilage"] = it.finishMilage
                }

                // Add or update the equipment record
                if (it.id.isNotEmpty()) {
                    val database = FirebaseDatabase.getInstance()
                    val ref = database.getReferenceFromUrl(sprayLog!!.url).child("equipment/${it.id}")

                    it.update(equipmentMap, ref)
                } else {
                    val database = FirebaseDatabase.getInstance()
                    val ref = database.getReferenceFromUrl(sprayLog!!.url).child("equipment").push()

                    it.update(equipmentMap, ref)
                }

                // Do we have a secondary equipment ?
                secondaryEquipment?.let { pe ->
                    var secondaryMap: HashMap<String, Any?> = hashMapOf(
                        "equipmentId" to pe.equipmentId,
                        "name" to pe.name,
                        "milageUnits" to MilageUnits.Kms.ordinal
                    )

                    // Add or update the equipment record
                    if (pe.id.isNotEmpty()) {
                        val database = FirebaseDatabase.getInstance()
                        val ref = database.getReferenceFromUrl(sprayLog!!.url).child("equipment/${pe.id}")

                        pe.update(secondaryMap, ref)
                    } else {
                        val database = FirebaseDatabase.getInstance()
                        val ref = database.getReferenceFromUrl(sprayLog!!.url).child("equipment").push()

                        pe.update(secondaryMap, ref)
                    }

                }

            } ?: run {
                equipment?.let {
                    map["equipmentId"] = it.id
                }
            }

            // The log's own fields are written after the equipment records, and the nozzles last,
            // from the working list.
            sprayLog!!.update(map)

            // Now update the nozzles
            sprayLog!!.updateSprayLogNozzles(selectedNozzles)
        }
    }

    /**
     * These keys tie newInstance to onCreate; renaming one on only one side would leave that field
     * null.
     */
    companion object {
        // the fragment initialization parameters
        const val ARG_SPRAY_LOG = "spray_log"
        const val ARG_PLANTING_EQUIPMENT = "planting_equipment"
        const val ARG_SECONDARY_EQUIPMENT = "secondary_equipment"
        const val ARG_EQUIPMENT = "equipment"

        /**
         * Either equipment argument may be null. If both plantingEquipment and equipment are
         * given, plantingEquipment wins in both the label and the save.
         */
        fun newInstance(sprayLog: SprayLog, plantingEquipment: PlantingEquipment?, secondaryEquipment: PlantingEquipment?, equipment: Equipment?) =
            SprayEquipmentFragment().apply {
                arguments = bundleOf(
                    ARG_SPRAY_LOG to sprayLog,
                    ARG_PLANTING_EQUIPMENT to plantingEquipment,
                    ARG_SECONDARY_EQUIPMENT to secondaryEquipment,
                    ARG_EQUIPMENT to equipment
                )
            }
        }

    /**
     * Implemented by the callback in nozzlesClicked. The pressure, units and droplet size it
     * receives are applied only when the selection is non-empty.
     */
    interface OnNozzleListInteractionListener {
        fun onListInteractionListener(selectedNozzles: ArrayList<SprayLogNozzle>, nozzleOP: Double, nozzleOPU: OperatingPressureUnits, nozzleDS: DropletSizes)
    }
}
