/*
 * Records one piece of equipment's usage for a paddock activity: start and finish hours, start and
 * finish readings that are mileage or, for a pump, a water meter, and optionally rotor hours.
 * newInstance packs the options into the arguments bundle, onCreate unpacks them into a working
 * PlantingEquipment, and onCreateDialog inflates the layout and calls setupEquipmentDetails to
 * fill and wire the fields. Each field commits into that shared object when the IME Done action
 * fires or the field loses focus, and every commit reruns calcTotals. The isPump flag switches
 * labels, unit choices and totals between mileage and water. A value of -1.0 means unset
 * throughout.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.MilageUnits
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.activities.PlantingEquipment
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.models.assets.EquipmentType
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.utils.GeneralHelper
import java.util.ArrayList

/**
 * mListener receives the edited record once DONE passes validation. It may be null, and then the
 * result is delivered nowhere.
 */
class PlantingEquipmentDialogFragment(private val mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {

    interface OnFragmentInteractionListener {
        /**
         * Receives the dialog's working PlantingEquipment, the same object the fields wrote into.
         */
        fun onPlantingEquipmentSelected(equip: PlantingEquipment)
    }

    companion object {
        const val ARG_READ_ONLY = "read_only"
        const val ARG_PLANTING_EQUIPMENT = "planting_equipment"
        const val ARG_INC_ROTOR_HOURS = "include_rotor_hours"
        const val ARG_EQUIPMENT = "equipment"
        const val ARG_EQUIPMENT_LIST = "equipment_list"

        /**
         * Any of the parcelables and the list may be null; Bundle stores nulls, and onCreate then
         * leaves the matching field null.
         */
        fun newInstance(mListener: OnFragmentInteractionListener?,
                        readOnly: Boolean,
                        incRotorHours: Boolean,
                        plantingEquipment: PlantingEquipment?,
                        equipment: Equipment?,
                        equipmentList: ArrayList<String>? = null): PlantingEquipmentDialogFragment {

            val fragment = PlantingEquipmentDialogFragment(mListener)
            val args = Bundle()

            args.putBoolean(ARG_READ_ONLY, readOnly)
            args.putBoolean(ARG_INC_ROTOR_HOURS, incRotorHours)
            args.putParcelable(ARG_PLANTING_EQUIPMENT, plantingEquipment)
            args.putParcelable(ARG_EQUIPMENT, equipment)
            args.putStringArrayList(ARG_EQUIPMENT_LIST, equipmentList)

            fragment.arguments = args

            return fragment
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // member variables
    ///////////////////////////////////////////////////////////////////////////

    private var readOnly = false
    /**
     * Working record that every field listener edits in place. It stays null until onCreate copies
     * one in or setupEquipmentDetails creates one. It remains null only when the dialog is
     * read-only and no equipment was given.
     */
    private var plantingEquipment: PlantingEquipment? = null
    private var incRotorHours = false
    /**
     * Used only when no PlantingEquipment was passed, to seed the read-only record, and by
     * onCreate to set isPump.
     */
    private var equipment: Equipment? = null
    /**
     * Handed unchanged to the equipment picker in equipmentClicked.
     */
    private var equipmentList: ArrayList<String>? = null
    /**
     * Set three ways, with the later one winning: from equipment in onCreate, from the record in
     * onCreateDialog, and from a fresh pick in equipmentClicked.
     */
    private var isPump = false
    /**
     * Inflated layout. calcTotals, the unit pickers and setMileageDisplay look views up in it, so
     * those methods assume onCreateDialog has already run.
     */
    private var dialogView: View? = null
    private var alertDialog: AlertDialog? = null

    ///////////////////////////////////////////////////////////////////////////
    // Interface
    ///////////////////////////////////////////////////////////////////////////

    interface OnEditTextValueChange {
        /**
         * Called with the parsed number, or -1.0 when the field is empty or does not parse as a
         * number.
         */
        fun onValueChangeListener(value: Double)
    }

    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            // The copy, not the instance held in the arguments, is the object that the field
            // listeners later mutate.
            requireArguments().getParcelable<PlantingEquipment>(ARG_PLANTING_EQUIPMENT)?.let { equipObj ->
                plantingEquipment = equipObj.copy()
            }

            equipmentList = requireArguments().getStringArrayList(ARG_EQUIPMENT_LIST)
            equipment = requireArguments().getParcelable(ARG_EQUIPMENT)

            readOnly = requireArguments().getBoolean(ARG_READ_ONLY)
            incRotorHours = requireArguments().getBoolean(ARG_INC_ROTOR_HOURS)

            equipment?.let {
                // This is a first guess only. onCreateDialog replaces it with the record's own
                // type when a record exists.
                isPump = (it.equipmentType() == EquipmentType.Pump)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with no parent, because AlertDialog.Builder.setView supplies the container.
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_planting_equipment_detail, null)

        val builder = AlertDialog.Builder(activity)

        // The title appears only when editing an existing record, and the record's equipment type
        // then decides isPump.
        if (plantingEquipment != null) {
            builder.setTitle("Equipment")
            plantingEquipment?.let {
                isPump = (it.equipmentType == EquipmentType.Pump)
            }
        }

        builder.setView(dialogView)

        // Runs before create() so the fields are filled and wired before the dialog is first
        // shown.
        setupEquipmentDetails(dialogView!!)

        builder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }
        // No listener is given here because a builder-supplied button listener is followed by
        // automatic dismissal. The real handler is attached in onShow so that a failed check can
        // keep the dialog open.
        builder.setPositiveButton("DONE", null)

        alertDialog = builder.create()

        alertDialog!!.setOnShowListener {
            // getButton only returns the button once the dialog has been created and shown, which
            // is why this happens inside the show listener.
            alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (plantingEquipment != null) {
                    // Clearing focus fires the focused field's focus-change listener, which
                    // commits text still being typed before the checks below read the record.
                    dialog!!.currentFocus?.clearFocus()

                    // The first failing rule shows an error and leaves the dialog open. A side set
                    // to -1 skips its comparison. For example, start hours 120 with finish hours
                    // 100 fails, while start 120 with finish unset passes. An empty equipmentId
                    // means no equipment was picked.
                    when {
                        (plantingEquipment!!.equipmentId.isEmpty()) ->
                            GeneralHelper.Factory.displayErrorAlert(context, "Equipment Not Specified")

                        (plantingEquipment!!.startHours > -1 && plantingEquipment!!.finishHours > -1 &&
                                plantingEquipment!!.startHours > plantingEquipment!!.finishHours) ->
                            GeneralHelper.Factory.displayErrorAlert(context, "Equipment finish hours less than start hours")

                        (plantingEquipment!!.startMilage > -1 && plantingEquipment!!.finishMilage > -1 &&
                                plantingEquipment!!.startMilage > plantingEquipment!!.finishMilage) -> {
                            // The same two values are meter readings for a pump, so only the
                            // wording of the message changes.
                            if (isPump)
                                GeneralHelper.Factory.displayErrorAlert(context, "Pump finish meter less than start meter")
                            else
                                GeneralHelper.Factory.displayErrorAlert(context, "Equipment finish mileage less than start mileage")
                        }

                        (incRotorHours && plantingEquipment!!.rotorStartHours > -1 && plantingEquipment!!.rotorFinishHours > -1 &&
                                plantingEquipment!!.rotorStartHours > plantingEquipment!!.rotorFinishHours) ->
                            GeneralHelper.Factory.displayErrorAlert(context, "Rotor finish hours less than start hours")

                        else -> {
                            // Runs only after every rule above has passed; doneClicked then hands
                            // the record to the listener before the dialog closes.
                            doneClicked(dialogView)
                            alertDialog!!.dismiss()
                        }
                    }
                } else {
                    // Reached only in the read-only case with no equipment, where every field is
                    // disabled and there is nothing to return.
                    alertDialog!!.dismiss()
                }
            }
        }

        return alertDialog!!
    }

    ///////////////////////////////////////////////////////////////////////////
    // Setup
    ///////////////////////////////////////////////////////////////////////////

    private fun setupEquipmentDetails(view: View) {
        val equipmentNameTextView: TextView = view.findViewById(R.id.equipment_name_text_view)
        val startHoursEditText: EditText = view.findViewById(R.id.start_hours_edit_text)
        val finishHoursEditText: EditText = view.findViewById(R.id.finish_hours_edit_text)

        val startMileageTitleTextView: TextView = view.findViewById(R.id.start_mileage_title)
        val startMileageEditText: EditText = view.findViewById(R.id.start_milage_edit_text)
        val startMileageUnitsTextView: TextView = view.findViewById(R.id.start_milage_units_text_view)

        val finishMileageTitleTextView: TextView = view.findViewById(R.id.finish_mileage_title)
        val finishMileageEditText: EditText = view.findViewById(R.id.finish_milage_edit_text)
        val finishMileageUnitsTextView: TextView = view.findViewById(R.id.finish_milage_units_text_view)

        val rotorStartHoursEditText: EditText = view.findViewById(R.id.rotor_start_hours_edit_text)
        val rotorFinishHoursEditText: EditText = view.findViewById(R.id.rotor_finish_hours_edit_text)

        // There are three cases: an existing record, read-only with or without equipment, and a
        // new editable record.
        if (plantingEquipment != null) {
            equipmentNameTextView.text = plantingEquipment!!.name

            // A -1.0 value leaves the field blank, so the hint or empty text shows instead of
            // "-1".
            if (plantingEquipment!!.startHours != -1.0)
                startHoursEditText.setText(GeneralHelper.Factory.doubleToString(plantingEquipment!!.startHours))

            if (plantingEquipment!!.finishHours != -1.0)
                finishHoursEditText.setText(GeneralHelper.Factory.doubleToString(plantingEquipment!!.finishHours))

            if (plantingEquipment!!.startMilage != -1.0)
                startMileageEditText.setText(GeneralHelper.Factory.doubleToString(plantingEquipment!!.startMilage))

            if (plantingEquipment!!.finishMilage != -1.0)
                finishMileageEditText.setText(GeneralHelper.Factory.doubleToString(plantingEquipment!!.finishMilage))

            // Pumps reuse the mileage rows as water meter rows, with the record's waterUnits.
            // Other equipment uses milageUnits.
            if (isPump) {
                startMileageTitleTextView.text = getString(R.string.title_start_meter)
                finishMileageTitleTextView.text = getString(R.string.title_finish_meter)
                startMileageUnitsTextView.text = plantingEquipment!!.waterUnits.string()
                finishMileageUnitsTextView.text = plantingEquipment!!.waterUnits.string()
            } else {
                startMileageTitleTextView.text = getString(R.string.title_start_mileage)
                finishMileageTitleTextView.text = getString(R.string.title_finish_mileage)
                startMileageUnitsTextView.text = plantingEquipment!!.milageUnits.string()
                finishMileageUnitsTextView.text = plantingEquipment!!.milageUnits.string()
            }

            // Rotor values are loaded only when the rotor rows will be shown.
            if (incRotorHours) {
                if (plantingEquipment!!.rotorStartHours != -1.0)
                    rotorStartHoursEditText.setText(GeneralHelper.Factory.doubleToString(plantingEquipment!!.rotorStartHours))

                if (plantingEquipment!!.rotorFinishHours != -1.0)
                    rotorFinishHoursEditText.setText(GeneralHelper.Factory.doubleToString(plantingEquipment!!.rotorFinishHours))
            }

            // Shows totals for the values just loaded without waiting for a commit.
            calcTotals()
        } else {
            if (readOnly) {
                if (equipment != null) {
                    equipmentNameTextView.text = equipment!!.name
                    // Builds a fresh record bound to the given equipment. The label shows
                    // equipment.name, while the record stores description().
                    plantingEquipment = PlantingEquipment()
                    plantingEquipment!!.equipmentId = equipment!!.id
                    plantingEquipment!!.name = equipment!!.description()
                } else {
                    equipmentNameTextView.text = getString(R.string.unknown)

                    // Disable
                    startHoursEditText.setTextColor(Color.DKGRAY)
                    startHoursEditText.isEnabled = false

                    finishHoursEditText.setTextColor(Color.DKGRAY)
                    finishHoursEditText.isEnabled = false

                    startMileageEditText.setTextColor(Color.DKGRAY)
                    startMileageEditText.isEnabled = false

                    finishMileageEditText.setTextColor(Color.DKGRAY)
                    finishMileageEditText.isEnabled = false

                    startMileageUnitsTextView.setTextColor(Color.DKGRAY)
                    startMileageUnitsTextView.isEnabled = false

                    finishMileageUnitsTextView.setTextColor(Color.DKGRAY)
                    finishMileageUnitsTextView.isEnabled = false

                    rotorStartHoursEditText.isEnabled = false
                    rotorStartHoursEditText.setTextColor(Color.DKGRAY)

                    rotorFinishHoursEditText.isEnabled = false
                    rotorFinishHoursEditText.setTextColor(Color.DKGRAY)
                }
            } else {
                // A blank record is created so the field listeners below always have an object to
                // write into. The "select" text prompts the user to tap and pick equipment.
                equipmentNameTextView.text = getString(R.string.select)
                plantingEquipment = PlantingEquipment()
            }

            startHoursEditText.setText("")
            finishHoursEditText.setText("")

            startMileageEditText.setText("")
            finishMileageEditText.setText("")

            // The unit labels are set to literal km text here, not read from the record's
            // milageUnits.
            startMileageUnitsTextView.setText("km")
            finishMileageUnitsTextView.setText("km")

            rotorStartHoursEditText.setText("")
            rotorFinishHoursEditText.setText("")
        }

        if (!readOnly) {
            // Only editable dialogs let the name open the equipment picker.
            equipmentNameTextView.setOnClickListener {
                equipmentClicked()
            }
        } else {
            // Read-only dialogs hide the separator and grey out the name.
            view.findViewById<View>(R.id.equipment_name_separator_view).visibility = View.GONE

            equipmentNameTextView.setTextColor(Color.DKGRAY)
            equipmentNameTextView.isEnabled = false
        }

        // Listeners are attached only to enabled fields. The one path that leaves
        // plantingEquipment null (read-only, no equipment) disables every field, so the !! below
        // is never reached with null. An unset value (-1.0) is passed in as is, so a typed 0 counts.
        if (startHoursEditText.isEnabled) {
            // The record's current value becomes the listener's baseline, so committing the same
            // number again does not call back.
            setupEditTextListeners(startHoursEditText, plantingEquipment!!.startHours, object : OnEditTextValueChange {
                override fun onValueChangeListener(value: Double) {
                    plantingEquipment!!.startHours = value
                }
            })
        }

        if (finishHoursEditText.isEnabled) {
            setupEditTextListeners(finishHoursEditText, plantingEquipment!!.finishHours, object : OnEditTextValueChange {
                override fun onValueChangeListener(value: Double) {
                    plantingEquipment!!.finishHours = value
                }
            })
        }

        if (startMileageEditText.isEnabled) {
            setupEditTextListeners(startMileageEditText, plantingEquipment!!.startMilage, object : OnEditTextValueChange {
                override fun onValueChangeListener(value: Double) {
                    plantingEquipment!!.startMilage = value
                }
            })

            // The unit label is tappable only when its reading field is editable.
            startMileageUnitsTextView.setOnClickListener {
                mileageUnitsClicked()
            }
        }

        if (finishMileageEditText.isEnabled) {
            setupEditTextListeners(finishMileageEditText, plantingEquipment!!.finishMilage, object : OnEditTextValueChange {
                override fun onValueChangeListener(value: Double) {
                    plantingEquipment!!.finishMilage = value
                }
            })

            finishMileageUnitsTextView.setOnClickListener {
                mileageUnitsClicked()
            }
        }

        // Without rotor hours, both rotor rows are hidden and their fields are neither loaded nor
        // wired.
        if (incRotorHours) {
            (view.findViewById<View>(R.id.rotor_hours_view) as LinearLayout).visibility = View.VISIBLE
            (view.findViewById<View>(R.id.rotor_total_hours_view) as LinearLayout).visibility = View.VISIBLE

            if (rotorStartHoursEditText.isEnabled) {
                setupEditTextListeners(rotorStartHoursEditText, plantingEquipment!!.rotorStartHours, object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        plantingEquipment!!.rotorStartHours = value
                    }
                })
            }

            if (rotorFinishHoursEditText.isEnabled) {
                setupEditTextListeners(rotorFinishHoursEditText, plantingEquipment!!.rotorFinishHours, object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        plantingEquipment!!.rotorFinishHours = value
                    }
                })
            }
        } else {
            (view.findViewById<View>(R.id.rotor_hours_view) as LinearLayout).visibility = View.GONE
            (view.findViewById<View>(R.id.rotor_total_hours_view) as LinearLayout).visibility = View.GONE
        }
    }

    /**
     * Both listeners share one savedValue per field, captured in this call. Commit rules: empty
     * text always reports -1.0, and unparseable text becomes -1.0. A number equal to savedValue
     * reports nothing. For example, a field that opened with 100 and is committed as "100" makes
     * no call; "120" reports 120 and becomes the new baseline; clearing it then reports -1.0.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextValueChange?) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val doneText = v as EditText
                if (doneText.text.isNotEmpty()) {
                    val newValue = doneText.text.toString().toDoubleOrNull() ?: -1.0
                    // This compares against the last value committed, at first the value the
                    // dialog opened with.
                    if (newValue != savedValue) {
                        savedValue = newValue
                        listener?.onValueChangeListener(newValue)
                    }
                } else {
                    savedValue = -1.0
                    listener?.onValueChangeListener(-1.0)
                }
                // Totals are recomputed even when nothing changed.
                calcTotals()
            }

            // Returning false leaves the action unconsumed, so the keyboard's default Done
            // handling still runs.
            false
        }

        // Covers leaving a field by tapping elsewhere, and the clearFocus made by the DONE
        // handler.
        editText.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val doneText = v as EditText
                if (doneText.text.isNotEmpty()) {
                    val newValue = doneText.text.toString().toDoubleOrNull() ?: -1.0
                    if (newValue != savedValue) {
                        savedValue = newValue
                        listener?.onValueChangeListener(newValue)
                    }
                } else {
                    savedValue = -1.0
                    listener?.onValueChangeListener(-1.0)
                }
                calcTotals()
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Event handlers
    ///////////////////////////////////////////////////////////////////////////

    private fun equipmentClicked() {
        // Opens the equipment picker. Its callback rebinds the record to the chosen equipment,
        // recomputes isPump and relabels the reading rows. Readings already entered are kept.
        val fragment = EquipmentDialogFragment(object : EquipmentDialogFragment.OnFragmentInteractionListener {
            override fun onEquipmentSelected(equip: Equipment) {
                val equipmentNameTextView: TextView? = dialogView?.findViewById(R.id.equipment_name_text_view)

                // Safe to dereference here because the picker is reachable only from editable
                // dialogs, where setupEquipmentDetails always leaves a record.
                plantingEquipment!!.equipmentId = equip.id
                plantingEquipment!!.name = equip.description()

                equipmentNameTextView?.text = equip.description()

                isPump = equip.equipmentType() == EquipmentType.Pump

                // Applies the new isPump to the titles and unit labels, then reruns the totals.
                setMileageDisplay()
            }
        }, equipmentList)

        // Preselects the current equipment when one is already bound.
        if (plantingEquipment != null && plantingEquipment!!.equipmentId.isNotEmpty())
            fragment.selectedEquipmentId = plantingEquipment!!.equipmentId

        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun mileageUnitsClicked() {
        // Pumps choose from water units and other equipment from mileage units. Each choice is
        // written into the record and shown on both unit labels.
        if (isPump) {
            // Water units
            val list: ArrayList<WaterUnits> = arrayListOf()

            val metric = arrayOf(WaterUnits.Litres, WaterUnits.KiloLitres, WaterUnits.Megalitres, WaterUnits.CubicMetres)
            val imperial = arrayOf(WaterUnits.Gallons, WaterUnits.CubicFeet, WaterUnits.CubicYards)

            // The choices follow the general units setting: Both lists seven units with metric
            // first, Metric lists four, and any other setting lists the three imperial units.
            when (GeneralHelper.Factory.getGeneral().units()) {
                Units.Both -> {
                    list.addAll(metric)
                    list.addAll(imperial)
                }

                Units.Metric -> {
                    list.addAll(metric)
                }

                else -> {
                    list.addAll(imperial)
                }
            }

            // Stays -1 when the record's current water unit is not in the offered list, so no item
            // starts checked.
            var selectedItemIndex = -1
            val unitsList: ArrayList<String> = ArrayList()

            list.forEachIndexed { index, units ->
                if (units == plantingEquipment!!.waterUnits)
                    selectedItemIndex = index

                unitsList.add(units.string())
            }

            val builder = AlertDialog.Builder(context)
            builder.setTitle("Water Units")
            // The display strings are built in the same order as list, so the chosen index maps
            // straight back to a unit.
            builder.setSingleChoiceItems(unitsList.toArray(arrayOfNulls<String>(unitsList.size)), selectedItemIndex) { _, which ->
                selectedItemIndex = which
            }

            builder.setNegativeButton("OK") { _, _ ->
                // Nothing chosen and the current unit isn't in the list
                if (selectedItemIndex < 0)
                    return@setNegativeButton

                // The chosen index is always within list, because it comes from the single-choice
                // items built from it.
                plantingEquipment!!.waterUnits = list[selectedItemIndex]

                dialogView!!.findViewById<TextView>(R.id.start_milage_units_text_view).text = plantingEquipment!!.waterUnits.string()
                dialogView!!.findViewById<TextView>(R.id.finish_milage_units_text_view).text = plantingEquipment!!.waterUnits.string()

                calcTotals()
            }

            // Closing without OK leaves the record's unit unchanged.
            builder.setPositiveButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }

            builder.create().show()
        } else {
            // Mileage units
            val values = arrayOf(MilageUnits.Kms.string(), MilageUnits.Mi.string())

            // The when is an exhaustive expression over MilageUnits, so these two cases cover
            // every value; the index matches the order of values.
            var selectedItem = when (plantingEquipment!!.milageUnits) {
                MilageUnits.Kms -> 0
                MilageUnits.Mi -> 1
            }

            val builder = AlertDialog.Builder(context)
            builder.setTitle("Mileage Units")
            builder.setSingleChoiceItems(values, selectedItem) { _, which ->
                selectedItem = which
            }

            builder.setPositiveButton("OK") { _, _ ->
                val mUnits = when (selectedItem) {
                    1 -> MilageUnits.Mi
                    else -> MilageUnits.Kms
                }

                plantingEquipment!!.milageUnits = mUnits

                dialogView!!.findViewById<TextView>(R.id.start_milage_units_text_view).text = plantingEquipment!!.milageUnits.string()
                dialogView!!.findViewById<TextView>(R.id.finish_milage_units_text_view).text = plantingEquipment!!.milageUnits.string()

                // Totals are recomputed so the total label picks up the new unit.
                calcTotals()
            }

            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }

            builder.create().show()
        }
    }

    /**
     * Repeats the range checks made by the DONE handler, with different rotor wording. It notifies
     * the listener only if none fails, and an early return leaves the listener uncalled.
     */
    private fun doneClicked(view: View?) {
        when {
            (plantingEquipment!!.startHours > -1 && plantingEquipment!!.finishHours > -1 &&
                    plantingEquipment!!.startHours > plantingEquipment!!.finishHours) -> {
                GeneralHelper.Factory.displayErrorAlert(context, "Equipment finish hours less than start hours")
                return
            }

            (plantingEquipment!!.startMilage > -1 && plantingEquipment!!.finishMilage > -1 &&
                    plantingEquipment!!.startMilage > plantingEquipment!!.finishMilage) -> {
                if (isPump)
                    GeneralHelper.Factory.displayErrorAlert(context, "Pump finish meter less than start meter")
                else
                    GeneralHelper.Factory.displayErrorAlert(context, "Equipment finish mileage less than start mileage")

                return
            }

            (incRotorHours && plantingEquipment!!.rotorStartHours > -1 && plantingEquipment!!.rotorFinishHours > -1 &&
                    plantingEquipment!!.rotorStartHours > plantingEquipment!!.rotorFinishHours) -> {
                GeneralHelper.Factory.displayErrorAlert(context, "Equipment rotor finish hours less than rotor start hours")
                return
            }
        }

        // Passes the working record itself, with every committed field edit applied.
        mListener?.onPlantingEquipmentSelected(plantingEquipment!!)
    }

    ///////////////////////////////////////////////////////////////////////////
    // Misc
    ///////////////////////////////////////////////////////////////////////////

    private fun calcTotals() {
        // Totals require both values to be greater than 0, so a reading of 0 or unset produces no
        // total, and the text view keeps whatever it showed before. For example, start hours
        // 1200.5 and finish hours 1208 give 7.5 formatted by doubleToString plus " hrs". Start 120
        // and finish 100 would show -20, since validation runs only on DONE.
        if (plantingEquipment != null) {
            if (plantingEquipment!!.startHours > 0 && plantingEquipment!!.finishHours > 0) {
                dialogView!!.findViewById<TextView>(R.id.total_work_hours_text_view).text =
                        GeneralHelper.Factory.doubleToString(plantingEquipment!!.finishHours - plantingEquipment!!.startHours) + " hrs"
            }

            if (plantingEquipment!!.startMilage > 0 && plantingEquipment!!.finishMilage > 0) {
                // The title and unit suffix follow isPump, so a pump shows water usage in its
                // water units.
                if (isPump) {
                    dialogView!!.findViewById<TextView>(R.id.total_work_mileage_title).text = getString(R.string.total_water_usage)
                    dialogView!!.findViewById<TextView>(R.id.total_work_mileage_text_view).text =
                            GeneralHelper.Factory.doubleToString(plantingEquipment!!.finishMilage - plantingEquipment!!.startMilage) +
                                    " " + plantingEquipment!!.waterUnits.string()
                } else {
                    dialogView!!.findViewById<TextView>(R.id.total_work_mileage_title).text = getString(R.string.total_work_mileage)
                    dialogView!!.findViewById<TextView>(R.id.total_work_mileage_text_view).text =
                            GeneralHelper.Factory.doubleToString(plantingEquipment!!.finishMilage - plantingEquipment!!.startMilage) +
                                    " " + plantingEquipment!!.milageUnits.string()
                }
            }

            // Rotor totals are computed only when the rotor rows are visible.
            if (incRotorHours && plantingEquipment!!.rotorStartHours > 0 && plantingEquipment!!.rotorFinishHours > 0) {
                dialogView!!.findViewById<TextView>(R.id.total_rotor_hours_text_view).text =
                        GeneralHelper.Factory.doubleToString(plantingEquipment!!.rotorFinishHours - plantingEquipment!!.rotorStartHours) + " hrs"
            }
        }
    }

    /**
     * Relabels the reading rows and the total title for the current isPump without touching the
     * entered values. It also reruns calcTotals so the total uses the matching units.
     */
    private fun setMileageDisplay() {
        val startMileageTitleTextView: TextView = dialogView!!.findViewById(R.id.start_mileage_title)
        val startMileageUnitsTextView: TextView = dialogView!!.findViewById(R.id.start_milage_units_text_view)

        val finishMileageTitleTextView: TextView = dialogView!!.findViewById(R.id.finish_mileage_title)
        val finishMileageUnitsTextView: TextView = dialogView!!.findViewById(R.id.finish_milage_units_text_view)

        val totalMileageTitleTextView: TextView = dialogView!!.findViewById(R.id.total_work_mileage_title)

        if (isPump) {
            startMileageTitleTextView.text = getString(R.string.title_start_meter)
            finishMileageTitleTextView.text = getString(R.string.title_finish_meter)
            startMileageUnitsTextView.text = plantingEquipment!!.waterUnits.string()
            finishMileageUnitsTextView.text = plantingEquipment!!.waterUnits.string()
            totalMileageTitleTextView.text = getString(R.string.total_water_usage)
        } else {
            startMileageTitleTextView.text = getString(R.string.title_start_mileage)
            finishMileageTitleTextView.text = getString(R.string.title_finish_mileage)
            startMileageUnitsTextView.text = plantingEquipment!!.milageUnits.string()
            finishMileageUnitsTextView.text = plantingEquipment!!.milageUnits.string()
            totalMileageTitleTextView.text = getString(R.string.total_work_mileage)
        }

        calcTotals()
    }
}
