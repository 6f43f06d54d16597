/*
 * Shows a dialog for entering one irrigation equipment record: the asset it refers to, its type,
 * and start and finish readings for hours, mileage and a water meter, with their units. onCreate
 * reads the record and options from the arguments. onCreateDialog inflates the layout and calls
 * setupEquipmentDetails, which creates an empty record when none was passed and binds each field
 * to it. Each committed edit writes straight into that record and calls calcTotals, which
 * refreshes the start-to-finish differences. The type decides which reading groups are visible.
 * DONE checks the record first and only then hands it to the listener.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.MilageUnits
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.activities.IrrigationEquipment
import com.milenia.farmsimple.models.activities.IrrigationEquipmentType
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.models.assets.EquipmentType
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.paddockActivities.common.EquipmentDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * The listener is optional. Without one, DONE still validates and dismisses the dialog, but the
 * record is delivered nowhere.
 */
class IrrigationEquipmentDialogFragment constructor(private val mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {

    /**
     * Inflated once in onCreateDialog. calcTotals, the picker callbacks and the unit choosers all
     * find their views through it.
     */
    private var dialogView: View? = null
    private var alertDialog: AlertDialog? = null
    /**
     * The record being edited. setupEquipmentDetails guarantees it is non-null, and every later !!
     * on it relies on that method having run.
     */
    private var irrigationEquipment: IrrigationEquipment? = null
    private var equipment: Equipment? = null
    /**
     * Passed unchanged to the asset picker in equipmentClicked.
     */
    private var equipmentList: ArrayList<String>? = null
    private var readOnly: Boolean = false
    /**
     * When true, the asset name and type views are disabled and greyed, so neither can be changed.
     */
    private var showingFinalisation: Boolean = false
    /**
     * -1 means no restriction. Any other value is an EquipmentType int that fixes the irrigation
     * type, hides the type row and is forwarded to the asset picker.
     */
    private var restrictEquipmentType = -1

    /**
     * Receives the edited record after DONE has passed every validation check.
     */
    interface OnFragmentInteractionListener {
        fun onIrrigationEquipmentSelected(equip: IrrigationEquipment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are absent only when the fragment is built without newInstance. In that case
        // every field keeps its default; newInstance always writes all five keys.
        arguments?.let {
            // Edits go to the object returned by copy(), so the Parcelable held in the arguments
            // is left as it was.
            irrigationEquipment = it.getParcelable<IrrigationEquipment>(ARG_IRRIGATION_EQUIPMENT)?.copy()
            equipment =  it.getParcelable<Equipment>(ARG_EQUIPMENT)
            readOnly = it.getBoolean(ARG_READ_ONLY)
            showingFinalisation = it.getBoolean(ARG_SHOWING_FINALISATION)
            restrictEquipmentType = it.getInt(ARG_RESTRICT_TYPE)
        }
    }

    /**
     * Dialog content has no parent view to inflate into, hence the suppressed lint warning.
     */
    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_irrigation_equipment_detail, null)

        val builder = AlertDialog.Builder(activity)
        // Checked before setupEquipmentDetails replaces a null record with a new one, so the title
        // still distinguishes editing from adding.
        if (irrigationEquipment != null) {
            builder.setTitle("Equipment")
        } else {
            builder.setTitle("Add Equipment")
        }
        builder.setView(dialogView)
        setupEquipmentDetails(dialogView!!)
        builder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }
        // No listener is given here because the builder's listener would dismiss the dialog on
        // every press. The real handler is attached once the dialog is shown, so a failed check
        // can return and keep the dialog open.
        builder.setPositiveButton("DONE", null)
        alertDialog = builder.create()
        alertDialog!!.setOnShowListener {
            val positiveButton = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                // Clearing focus fires the focused field's focus-loss listener, which commits any
                // typed but uncommitted value. This must happen before the checks below read the
                // model.
                dialog!!.currentFocus?.clearFocus()
                // An empty equipmentId means no asset was picked from the picker.
                if (irrigationEquipment!!.equipmentId.isEmpty()) {
                    GeneralHelper.displayErrorAlert(context, "Equipment Not Specified")
                    return@setOnClickListener
                }

                // Each start/finish check applies only when both readings are entered. For
                // example, start 120 with finish 100 is rejected, while start 120 with an empty
                // finish passes.
                if (irrigationEquipment!!.startHours > -1 && irrigationEquipment!!.finishHours > -1 && irrigationEquipment!!.startHours > irrigationEquipment!!.finishHours) {
                    GeneralHelper.displayErrorAlert(context, "Equipment finish hours less than start hours")
                    return@setOnClickListener
                }

                if (irrigationEquipment!!.startMilage > -1 && irrigationEquipment!!.finishMilage > -1 && irrigationEquipment!!.startMilage > irrigationEquipment!!.finishMilage) {
                    GeneralHelper.displayErrorAlert(context, "Equipment finish mileage less than start milage")
                    return@setOnClickListener
                }

                if (irrigationEquipment!!.startMeter > -1 && irrigationEquipment!!.finishMeter > -1 && irrigationEquipment!!.startMeter > irrigationEquipment!!.finishMeter) {
                    GeneralHelper.displayErrorAlert(context, "Pump finish meter less than start meter")
                    return@setOnClickListener
                }
                // The listener is called before dismissal, while the record is still the one this
                // dialog edited.
                doneClicked(dialogView)
                alertDialog!!.dismiss()
            }
        }
        return alertDialog!!
    }

    /**
     * Runs on creation and again after a type change from equipmentTypeClicked. Each run reads the
     * current record into the views and replaces every click, editor and focus listener.
     */
    private fun setupEquipmentDetails(view: View) {
        val equipmentName = view.findViewById<TextView>(R.id.equipment_name_text_view)
        val equipTypeLayout = view.findViewById<LinearLayout>(R.id.equip_type_layout)
        val startHours = view.findViewById<EditText>(R.id.start_hours_edit_text)
        val finishHours = view.findViewById<EditText>(R.id.finish_hours_edit_text)
        val startMile = view.findViewById<EditText>(R.id.start_milage_edit_text)
        val startMileUnits = view.findViewById<TextView>(R.id.start_milage_units_text_view)
        val finishMile = view.findViewById<EditText>(R.id.finish_milage_edit_text)
        val finishMileUnits = view.findViewById<TextView>(R.id.finish_milage_units_text_view)
        val startMeter = view.findViewById<EditText>(R.id.start_meter_reading_edit_text)
        val startMeterUnits = view.findViewById<TextView>(R.id.start_meter_reading_units_text_view)
        val finishMeter = view.findViewById<EditText>(R.id.finish_meter_reading_edit_text)
        val finishMeterUnits = view.findViewById<TextView>(R.id.finish_meter_reading_units_text_view)

        if (irrigationEquipment == null) {
            irrigationEquipment = IrrigationEquipment()
        }

        // This local shadows the equipment field. Everything below refers to the irrigation
        // record.
        val equipment = irrigationEquipment!!
        // With no id, the placeholder string is shown, and the name is filled in once an asset is
        // picked.
        if (equipment.id.isNotEmpty()) {
            equipmentName.text = equipment.name
        } else {
            equipmentName.text = getString(R.string.select)
        }

        if (showingFinalisation) {
            equipmentName.isEnabled = false
            equipmentName.setTextColor(Color.DKGRAY)
        } else {
            equipmentName.setOnClickListener {
                equipmentClicked()
            }
        }

        // A restriction overrides whatever type the record held. The EquipmentType is converted to
        // its irrigation type and stored as that enum's ordinal, and the type row is hidden so the
        // user cannot change it.
        if (restrictEquipmentType > -1) {
            equipTypeLayout.visibility = View.GONE
            val equipType = EquipmentType.fromInt(restrictEquipmentType)
            val irrigEquipType = equipType.convertToIrrigationEquipment()
            equipment.equipmentType = irrigEquipType.ordinal
        } else {
            equipTypeLayout.visibility = View.VISIBLE
            val equipmentType = view.findViewById<TextView>(R.id.equipment_type_text_view)
            equipmentType.text = equipment.equipmentType().string()
            if (showingFinalisation) {
                equipmentType.isEnabled = false
                equipmentType.setTextColor(Color.DKGRAY)
            } else {
                equipmentType.setOnClickListener {
                    equipmentTypeClicked()
                }
            }
        }

        // A reading is written into its field only when entered, so an empty field means the value
        // was not entered.
        if (equipment.startHours > -1) {
            startHours.setText(GeneralHelper.doubleToString(equipment.startHours))
        }
        // An unset reading is passed as 0.0, but its empty field is compared against -1.0, so a
        // typed 0 is committed. The model keeps -1.0 until a value is committed.
        setupEditTextListeners(startHours, if(equipment.startHours == -1.0) 0.0 else equipment.startHours, object : OnEditTextValueChange {
            override fun onValueChangeListener(value: Double) {
                equipment.startHours = value
                calcTotals()
            }
        })
        if (equipment.finishHours != -1.0) {
            finishHours.setText(GeneralHelper.doubleToString(equipment.finishHours))
        }
        setupEditTextListeners(finishHours, if(equipment.finishHours == -1.0) 0.0 else equipment.finishHours, object : OnEditTextValueChange {
            override fun onValueChangeListener(value: Double) {
                equipment.finishHours = value
                calcTotals()
            }
        })
        if (equipment.startMilage != -1.0) {
            startMile.setText(GeneralHelper.doubleToString(equipment.startMilage))
        }
        setupEditTextListeners(startMile, if(equipment.startMilage == -1.0)  0.0 else equipment.startMilage, object : OnEditTextValueChange {
            override fun onValueChangeListener(value: Double) {
                equipment.startMilage = value
                calcTotals()
            }
        })
        if (equipment.finishMilage != -1.0) {
            finishMile.setText(GeneralHelper.doubleToString(equipment.finishMilage))
        }
        setupEditTextListeners(finishMile, if(equipment.finishMilage == -1.0) 0.0 else equipment.finishMilage, object : OnEditTextValueChange {
            override fun onValueChangeListener(value: Double) {
                equipment.finishMilage = value
                calcTotals()
            }
        })
        // Start and finish share one mileage unit in the record, so both labels show it and open
        // the same chooser.
        startMileUnits.text = equipment.milageUnits().string()
        startMileUnits.setOnClickListener { mileageUnitsClicked() }
        finishMileUnits.text = equipment.milageUnits().string()
        finishMileUnits.setOnClickListener { mileageUnitsClicked() }
        if (equipment.startMeter != -1.0) {
            startMeter.setText(GeneralHelper.doubleToString(equipment.startMeter))
        }
        setupEditTextListeners(startMeter, if(equipment.startMeter == -1.0) 0.0 else equipment.startMeter, object : OnEditTextValueChange {
            override fun onValueChangeListener(value: Double) {
                equipment.startMeter = value
                calcTotals()
            }
        })
        if (equipment.finishMeter != -1.0) {
            finishMeter.setText(GeneralHelper.doubleToString(equipment.finishMeter))
        }
        setupEditTextListeners(finishMeter, if(equipment.finishMeter == -1.0) 0.0 else equipment.finishMeter, object : OnEditTextValueChange {
            override fun onValueChangeListener(value: Double) {
                equipment.finishMeter = value
                calcTotals()
            }
        })
        // As with mileage, one meter unit serves both readings.
        startMeterUnits.text = equipment.meterUnits().string()
        startMeterUnits.setOnClickListener { meterUnitsClicked() }
        finishMeterUnits.text = equipment.meterUnits().string()
        finishMeterUnits.setOnClickListener { meterUnitsClicked() }
        // Runs after all fields are bound, so the visible groups and totals reflect the restored
        // record.
        hideShowEquipmentDetails(view, equipment.equipmentType())
        calcTotals()
    }

    /**
     * General shows mileage, Pump shows meter readings and the water total, and Irrigator hides
     * both groups. The hours rows are not changed here, so they stay visible for every type.
     */
    private fun hideShowEquipmentDetails(view: View, equipmentType: IrrigationEquipmentType) {
        when (equipmentType) {
            IrrigationEquipmentType.General -> {
                view.findViewById<View>(R.id.mileage_view).visibility = View.VISIBLE
                view.findViewById<View>(R.id.total_mileage_view).visibility = View.VISIBLE
                view.findViewById<View>(R.id.meter_readings_view).visibility = View.GONE
                view.findViewById<View>(R.id.total_water_view).visibility = View.GONE
            }
            IrrigationEquipmentType.Pump -> {
                view.findViewById<View>(R.id.mileage_view).visibility = View.GONE
                view.findViewById<View>(R.id.total_mileage_view).visibility = View.GONE
                view.findViewById<View>(R.id.meter_readings_view).visibility = View.VISIBLE
                view.findViewById<View>(R.id.total_water_view).visibility = View.VISIBLE
            }
            IrrigationEquipmentType.Irrigator -> {
                view.findViewById<View>(R.id.mileage_view).visibility = View.GONE
                view.findViewById<View>(R.id.total_mileage_view).visibility = View.GONE
                view.findViewById<View>(R.id.meter_readings_view).visibility = View.GONE
                view.findViewById<View>(R.id.total_water_view).visibility = View.GONE
            }
        }
    }

    /**
     * Commits a typed value on the IME Done action and on focus loss. An empty field sends -1.0,
     * the "not entered" marker used by every reading. A value equal to the last one sent (at first
     * currentValue, the value when these listeners are attached, or -1.0 for an empty field)
     * sends nothing. Text that is not a number, such as a lone ".", is ignored.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextValueChange?) {
        // savedValue is shared by both listeners of this field, so a value committed by Done is
        // not sent again when focus leaves. For example, typing 5 and pressing Done sends 5; a
        // later focus loss with 5 still present sends nothing.
        var savedValue = if (editText.text.isEmpty()) -1.0 else currentValue

        editText.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Other editor actions are ignored. Returning false leaves the action unconsumed,
                // so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val view = v as EditText
                    if (view.text.isNotEmpty()) {
                        val newValue = view.text.toString().toDoubleOrNull()
                        if (newValue != null && newValue != savedValue) {
                            savedValue = newValue
                            listener?.onValueChangeListener(newValue)
                        }
                    } else {
                        // Unlike a number, clearing sends -1.0 every time, even when savedValue is
                        // already -1.0. Listeners therefore see repeats of -1.0.
                        savedValue = -1.0
                        listener?.onValueChangeListener(-1.0)
                    }
                }
                return false
            }
        })

        // Mirrors the Done branch. The clearFocus call in the DONE handler relies on this path to
        // commit pending text.
        editText.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val viewField = view as EditText
                if (viewField.text.isNotEmpty()) {
                    val newValue = viewField.text.toString().toDoubleOrNull()
                    if (newValue != null && newValue != savedValue) {
                        savedValue = newValue
                        listener?.onValueChangeListener(newValue)
                    }
                } else {
                    savedValue = -1.0
                    listener?.onValueChangeListener(-1.0)
                }
            }
        }
    }

    /**
     * Opens the asset picker. A pick stores the asset's id and description in the record and the
     * name label, then maps the asset's type to an irrigation type. Readings already entered are
     * kept when the type changes.
     */
    private fun equipmentClicked() {
        val dialogFragment = EquipmentDialogFragment(object : EquipmentDialogFragment.OnFragmentInteractionListener {
            override fun onEquipmentSelected(equip: Equipment) {
                irrigationEquipment!!.equipmentId = equip.id
                irrigationEquipment!!.name = equip.description()

                dialogView?.findViewById<TextView>(R.id.equipment_name_text_view)?.text = equip.description()

                // The label and visible groups change only when the mapped type differs from the
                // stored one. For example, picking an asset that converts to Pump while the record
                // is General switches it to Pump, shows the meter rows and hides mileage.
                when (equip.equipmentType().convertToIrrigationEquipment()) {
                    IrrigationEquipmentType.General -> {
                        if (irrigationEquipment!!.equipmentType != IrrigationEquipmentType.General.ordinal) {
                            irrigationEquipment!!.equipmentType = IrrigationEquipmentType.General.ordinal
                            dialogView?.findViewById<TextView>(R.id.equipment_type_text_view)?.text = IrrigationEquipmentType.General.string()
                            hideShowEquipmentDetails(dialogView!!, IrrigationEquipmentType.General)
                        }
                    }
                    IrrigationEquipmentType.Pump -> {
                        if (irrigationEquipment!!.equipmentType != IrrigationEquipmentType.Pump.ordinal) {
                            irrigationEquipment!!.equipmentType = IrrigationEquipmentType.Pump.ordinal
                            dialogView?.findViewById<TextView>(R.id.equipment_type_text_view)?.text = IrrigationEquipmentType.Pump.string()
                            hideShowEquipmentDetails(dialogView!!, IrrigationEquipmentType.Pump)
                        }
                    }
                    IrrigationEquipmentType.Irrigator -> {
                        if (irrigationEquipment!!.equipmentType != IrrigationEquipmentType.Irrigator.ordinal) {
                            irrigationEquipment!!.equipmentType = IrrigationEquipmentType.Irrigator.ordinal
                            dialogView?.findViewById<TextView>(R.id.equipment_type_text_view)?.text = IrrigationEquipmentType.Irrigator.string()
                            hideShowEquipmentDetails(dialogView!!, IrrigationEquipmentType.Irrigator)
                        }
                    }
                }
            }
        }, this.equipmentList)
        // Preselects the current asset when one is already chosen, so the picker opens on it.
        if (irrigationEquipment != null && irrigationEquipment!!.equipmentId.isNotEmpty()) {
            dialogFragment.selectedEquipmentId = irrigationEquipment!!.equipmentId
        }
        // Forwarded even when it is -1, the unrestricted value.
        dialogFragment.typeRestriction = restrictEquipmentType
        dialogFragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Positions 0, 1 and 2 mean General, Pump and Irrigator in the array and in both when blocks.
     * All three must keep the same order.
     */
    private fun equipmentTypeClicked() {
        val stringArray = arrayOf(IrrigationEquipmentType.General.string(), IrrigationEquipmentType.Pump.string(), IrrigationEquipmentType.Irrigator.string())

        var mSelectedItem = when(irrigationEquipment!!.equipmentType()) {
            IrrigationEquipmentType.General -> 0
            IrrigationEquipmentType.Pump -> 1
            IrrigationEquipmentType.Irrigator -> 2
        }

        val mBuilder = AlertDialog.Builder(context)
        mBuilder.setTitle("Equipment Type")
        // Taps only move mSelectedItem. The record changes on OK, and Cancel leaves it as it was.
        mBuilder.setSingleChoiceItems(stringArray, mSelectedItem) { _, which ->
            mSelectedItem = which
        }
        mBuilder.setPositiveButton("OK") { _, _ ->
            val equipType: IrrigationEquipmentType = when(mSelectedItem) {
                1 -> IrrigationEquipmentType.Pump
                2 -> IrrigationEquipmentType.Irrigator
                else -> IrrigationEquipmentType.General
            }
            irrigationEquipment!!.equipmentType = equipType.ordinal
            // Rebinds the whole view rather than only toggling visibility, so the type label,
            // visible groups and totals all match the new type.
            setupEquipmentDetails(dialogView!!)
        }
        mBuilder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        val mDialog = mBuilder.create()
        mDialog.show()
    }

    /**
     * The list depends on the app-wide unit system: Metric offers only Kms, Imperial only Mi, and
     * any other setting offers both, with Mi at index 1.
     */
    private fun mileageUnitsClicked() {
        var stringArray = arrayOf(MilageUnits.Kms.string())
        val imperialArray = arrayOf(MilageUnits.Mi.string())
        var mSelectedItem = 0

        val mBuilder = AlertDialog.Builder(context)
        mBuilder.setTitle("Mileage Units")
        if (GeneralHelper.getGeneral().units() == Units.Metric) {
            mSelectedItem = when (irrigationEquipment!!.milageUnits()) {
                MilageUnits.Kms -> 0
                else -> 0
            }
        } else if (GeneralHelper.getGeneral().units() == Units.Imperial) {
            stringArray = imperialArray
            mSelectedItem = when (irrigationEquipment!!.milageUnits()) {
                MilageUnits.Mi -> 0
                else -> 0
            }
        } else {
            stringArray = stringArray.plus(imperialArray)
            // This when has no else, so it must cover every MilageUnits value. A new unit would
            // need a case here and an entry in the array.
            mSelectedItem = when (irrigationEquipment!!.milageUnits()) {
                MilageUnits.Kms -> 0
                MilageUnits.Mi -> 1
            }
        }
        mBuilder.setSingleChoiceItems(stringArray, mSelectedItem) { _, which ->
            mSelectedItem = which
        }
        mBuilder.setPositiveButton("OK") { _, _ ->
            val units: MilageUnits = if (GeneralHelper.getGeneral().units() == Units.Metric) {
                MilageUnits.Kms
            } else if (GeneralHelper.getGeneral().units() == Units.Imperial) {
                MilageUnits.Mi
            } else {
                if (mSelectedItem == 1) {
                    MilageUnits.Mi
                } else {
                    MilageUnits.Kms
                }
            }

            // Only the unit changes, and the stored readings are not converted: 12 kms becomes 12
            // mi. calcTotals then redraws the total with the new unit name.
            irrigationEquipment!!.milageUnits = units.ordinal
            dialogView!!.findViewById<TextView>(R.id.start_milage_units_text_view).text = units.string()
            dialogView!!.findViewById<TextView>(R.id.finish_milage_units_text_view).text = units.string()
            calcTotals()
        }
        mBuilder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        val mDialog = mBuilder.create()
        mDialog.show()
    }

    /**
     * Metric offers four volume units at indices 0 to 3 and Imperial three at 0 to 2. Any other
     * setting offers all seven, with the imperial ones at 4 to 6, so Gallons is index 4 there.
     */
    private fun meterUnitsClicked() {
        var stringArray = arrayOf(WaterUnits.Litres.string(),
                                WaterUnits.KiloLitres.string(),
                                WaterUnits.Megalitres.string(),
                                WaterUnits.CubicMetres.string())
        val imperialArray = arrayOf(WaterUnits.Gallons.string(),
                                WaterUnits.CubicFeet.string(),
                                WaterUnits.CubicYards.string())
        var mSelectedItem = 0

        val mBuilder = AlertDialog.Builder(context)
        mBuilder.setTitle("Meter Units")
        if (GeneralHelper.getGeneral().units() == Units.Metric) {
            mSelectedItem = when (irrigationEquipment!!.meterUnits()) {
                WaterUnits.Litres -> 0
                WaterUnits.KiloLitres -> 1
                WaterUnits.Megalitres -> 2
                WaterUnits.CubicMetres -> 3
                else -> 0
            }
        } else if (GeneralHelper.getGeneral().units() == Units.Imperial) {
            stringArray = imperialArray
            mSelectedItem = when (irrigationEquipment!!.meterUnits()) {
                WaterUnits.Gallons -> 0
                WaterUnits.CubicFeet -> 1
                WaterUnits.CubicYards -> 2
                else -> 0
            }
        } else {
            stringArray = stringArray.plus(imperialArray)
            // Exhaustive without else, so every WaterUnits value must appear here and in the
            // combined array at the matching index.
            mSelectedItem = when (irrigationEquipment!!.meterUnits()) {
                WaterUnits.Litres -> 0
                WaterUnits.KiloLitres -> 1
                WaterUnits.Megalitres -> 2
                WaterUnits.CubicMetres -> 3
                WaterUnits.Gallons -> 4
                WaterUnits.CubicFeet -> 5
                WaterUnits.CubicYards -> 6
            }
        }
        mBuilder.setSingleChoiceItems(stringArray, mSelectedItem) { _, which ->
            mSelectedItem = which
        }
        mBuilder.setPositiveButton("OK") { _, _ ->
            val units: WaterUnits = if (GeneralHelper.getGeneral().units() == Units.Metric) {
                when (mSelectedItem) {
                    1 -> WaterUnits.KiloLitres
                    2 -> WaterUnits.Megalitres
                    3 -> WaterUnits.CubicMetres
                    else -> WaterUnits.Litres
                }
            } else if (GeneralHelper.getGeneral().units() == Units.Imperial) {
                when (mSelectedItem) {
                    1 -> WaterUnits.CubicFeet
                    2 -> WaterUnits.CubicYards
                    else -> WaterUnits.Gallons
                }
            } else {
                when (mSelectedItem) {
                    1 -> WaterUnits.KiloLitres
                    2 -> WaterUnits.Megalitres
                    3 -> WaterUnits.CubicMetres
                    4 -> WaterUnits.Gallons
                    5 -> WaterUnits.CubicFeet
                    6 -> WaterUnits.CubicYards
                    else -> WaterUnits.Litres
                }
            }

            // As with mileage, the readings keep their numbers and only the unit label and total
            // text change.
            irrigationEquipment!!.meterUnits = units.ordinal
            dialogView!!.findViewById<TextView>(R.id.start_meter_reading_units_text_view).text = units.string()
            dialogView!!.findViewById<TextView>(R.id.finish_meter_reading_units_text_view).text = units.string()
            calcTotals()
        }
        mBuilder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        val mDialog = mBuilder.create()
        mDialog.show()
    }

    /**
     * Each total is shown only when both readings are entered and finish is at least start;
     * otherwise it shows "-". For example, hours 100.5 to 112 give a difference of 11.5, formatted
     * by doubleToString and followed by " hrs". Totals are written even for hidden groups.
     */
    private fun calcTotals() {
        val dialog = dialogView
        // The safe calls skip the text updates while dialogView is null. The record itself must
        // already be set, since it is read with !!.
        val totalMileage = dialog?.findViewById<TextView>(R.id.total_mileage_text_view)
        val totalHours = dialog?.findViewById<TextView>(R.id.total_hours_text_view)
        val totalWater = dialog?.findViewById<TextView>(R.id.total_water_text_view)

        val equipment = irrigationEquipment!!
        if (equipment.startHours != -1.0 && equipment.finishHours != -1.0 && equipment.finishHours >= equipment.startHours) {
            val hours = equipment.finishHours - equipment.startHours
            totalHours?.text = GeneralHelper.doubleToString(hours) + " hrs"
        } else {
            totalHours?.text = "-"
        }
        if (equipment.startMilage != -1.0 && equipment.finishMilage != -1.0 && equipment.finishMilage >= equipment.startMilage) {
            val mileage = equipment.finishMilage - equipment.startMilage
            totalMileage?.text = GeneralHelper.doubleToString(mileage) +" "+ equipment.milageUnits().string()
        } else {
            totalMileage?.text = "-"
        }
        if (equipment.startMeter != -1.0 && equipment.finishMeter != -1.0 && equipment.finishMeter >= equipment.startMeter) {
            val meter = equipment.finishMeter - equipment.startMeter
            totalWater?.text = GeneralHelper.doubleToString(meter) +" "+ equipment.meterUnits().string()
        } else {
            totalWater?.text = "-"
        }
    }

    private fun doneClicked(view: View?) {
        // Delivers the record object this dialog edited: the copy made in onCreate, or the new one
        // from setupEquipmentDetails.
        mListener?.onIrrigationEquipmentSelected(irrigationEquipment!!)
    }

    /**
     * Callback used by setupEditTextListeners. It receives -1.0 when a field is emptied.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    companion object {
        /**
         * Keys for the arguments bundle. onCreate reads back each key written by newInstance.
         */
        const val ARG_IRRIGATION_EQUIPMENT = "irrigation_equipment"
        const val ARG_EQUIPMENT = "equipment"
        const val ARG_READ_ONLY = "read_only"
        const val ARG_SHOWING_FINALISATION = "showing_finalisation"
        const val ARG_RESTRICT_TYPE = "restrict_type"

        /**
         * A null irrigationEquipment opens the dialog in add mode. restrictEquipType defaults to
         * -1, meaning the type is not restricted.
         */
        fun newInstance(listener: OnFragmentInteractionListener?, readOnly: Boolean, showingFinalisation: Boolean, irrigationEquipment: IrrigationEquipment?, equipment: Equipment?, restrictEquipType: Int = -1):
                IrrigationEquipmentDialogFragment {
            val fragment = IrrigationEquipmentDialogFragment(listener)
            val args = Bundle()
            args.putBoolean(ARG_READ_ONLY, readOnly)
            args.putBoolean(ARG_SHOWING_FINALISATION, showingFinalisation)
            args.putParcelable(ARG_IRRIGATION_EQUIPMENT, irrigationEquipment)
            args.putParcelable(ARG_EQUIPMENT, equipment)
            args.putInt(ARG_RESTRICT_TYPE, restrictEquipType)
            fragment.arguments = args
            return fragment
        }
    }
}
