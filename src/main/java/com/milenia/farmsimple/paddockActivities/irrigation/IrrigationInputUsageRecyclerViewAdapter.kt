/*
 * A RecyclerView adapter that lists irrigation inputs, one row each, with an amount and its tank
 * units that the user can change. Call setAreaInApplication before setInputs, because setInputs
 * computes each amount from the area current at that moment. setInputs fills two lists that run in
 * step with the inputs list by position, and rows edit these lists in place.
 * getInputAmountAndUnits reads the edited values back by input id. The manualEntry flag, read at
 * bind time, picks what a row offers: plus/minus buttons for whole steps, or a typed amount with a
 * units dialog.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.activities.IrrigationInput
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.utils.GeneralHelper
import kotlin.math.roundToInt

/**
 * Holds its data in three lists that share indices, so position i in each list refers to the same
 * input.
 */
class IrrigationInputUsageRecyclerViewAdapter(
) : RecyclerView.Adapter<IrrigationInputUsageRecyclerViewAdapter.ViewHolder>() {
    /**
     * ViewHolder for each irrigation input usage row
     *
     * @constructor
     *
     * @param mView
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val nameTxt: TextView = mView.findViewById(R.id.chemical_name_text_view)
        val amountTxt: TextView = mView.findViewById(R.id.chemical_amount_text_view)
        /**
         * Shown only in manual mode, in place of amountTxt.
         */
        val amountEditTxt: EditText =
            mView.findViewById(R.id.chemical_amount_edit_view)

        /**
         * The minus, divider and plus views are shown only when manualEntry is false.
         */
        var decButton: ImageButton = mView.findViewById(R.id.chemical_amount_minus_button)
        var buttonDivider: View = mView.findViewById(R.id.chemical_amount_button_divider)
        var incButton: ImageButton = mView.findViewById(R.id.chemical_amount_add_button)
        var unitsTxt: TextView = mView.findViewById(R.id.amount_units_text_view)
    }

    /**
     * Replaced wholesale by setInputs, which stores the given list itself as the row source.
     */
    private var irrigationInputs: ArrayList<IrrigationInput> = arrayListOf()
    /**
     * Index i holds the current amount for irrigationInputs[i], changed by the buttons, typed
     * edits and rounding at bind.
     */
    private val inputAmount: ArrayList<Double> = arrayListOf()
    /**
     * Index i holds the units for irrigationInputs[i]. The units dialog changes these without
     * converting the matching amount.
     */
    private val inputUnits: ArrayList<TankUnits> = arrayListOf()

    /**
     * Sets list of irrigation inputs and their computed amounts and units.
     *
     * @param inputs Values to set irrigation inputs to
     */
    fun setInputs(inputs: ArrayList<IrrigationInput>) {

        irrigationInputs = inputs
        // Both lists are cleared before refilling so their indices line up with the new inputs
        // again.
        inputAmount.clear()
        inputUnits.clear()

        for (input in irrigationInputs) {
            // Uses whatever area was last set; if none was set, the area is 0.0.
            val amountTuple = input.computeAmountTuple(areaInApplication)

            inputAmount.add(amountTuple.first)
            inputUnits.add(amountTuple.second)
        }
    }

    /**
     * Read only inside setInputs, so changing it later does not recompute amounts already stored.
     */
    private var areaInApplication: Double = 0.0
    /**
     * Set size of paddock involved in activity
     *
     * @param areaInApp Area in application
     */
    fun setAreaInApplication(areaInApp: Double) {

        areaInApplication = areaInApp
    }

    /**
     * Checked on every bind, so a change takes effect only for rows bound afterwards.
     */
    private var manualEntry: Boolean = false

    fun setManualEntry(manualEntry: Boolean) {
        this.manualEntry = manualEntry
    }


    /**
     * Retrieve input amount and units
     *
     * @param id Id of the irrigation input
     * @return amount and units of the input, or -1.0 and kilograms if not found
     */
    fun getInputAmountAndUnits(id: String): Pair<Double, TankUnits> {

        // A linear scan that returns the first input with a matching id, so later duplicates are
        // never reached.
        for (i in irrigationInputs.indices) {
            if (irrigationInputs[i].id == id) {
                return Pair(inputAmount[i], inputUnits[i])
            }
        }
        // A stored amount can also be -1.0 after a manual field is cleared, so -1.0 alone does not
        // mean the id was missing.
        return Pair(-1.0, TankUnits.Kilograms)
    }

    /**
     * Opens a single-choice dialog of units that the row's current units can convert to, and saves
     * the choice only when OK is pressed.
     */
    private fun amountUnitsClicked(holder: ViewHolder) {
        // Get current position
        val position = holder.bindingAdapterPosition

        // The offered units are filtered by convertibility from this row's current units, not from
        // a fixed base.
        val tankUnitsDropdown = inputUnits[position]

        var units = arrayListOf<TankUnits>()
        var unitNames = arrayListOf<String>()

        // Imperial lists only imperial units and Metric only metric units. Any other setting lists
        // the metric units first, then the imperial ones.
        when(GeneralHelper.general.units()) {

            Units.Imperial -> {

                if (tankUnitsDropdown.isConvertible(TankUnits.Gallons)) {

                    units += TankUnits.Gallons
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.FluidOunces)) {

                    units += TankUnits.FluidOunces
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.Quarts)) {

                    units += TankUnits.Quarts
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.Pints)) {

                    units += TankUnits.Pints
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.Ounces)) {

                    units += TankUnits.Ounces
                }

                if (tankUnitsDropdown.isConvertible(TankUnits.Pounds)) {

                    units += TankUnits.Pounds
                }
            }
            Units.Metric -> {

                if (tankUnitsDropdown.isConvertible(TankUnits.Litres)) {

                    units += TankUnits.Litres
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.Millilitres)) {

                    units += TankUnits.Millilitres
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.Grams)) {

                    units += TankUnits.Grams
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.Kilograms)) {

                    units += TankUnits.Kilograms
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.Tonnes)) {

                    units += TankUnits.Tonnes
                }
            }
            else -> {

                if (tankUnitsDropdown.isConvertible(TankUnits.Litres)) {

                    units += TankUnits.Litres
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.Millilitres)) {

                    units += TankUnits.Millilitres
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.Grams)) {

                    units += TankUnits.Grams
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.Kilograms)) {

                    units += TankUnits.Kilograms
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.Tonnes)) {

                    units += TankUnits.Tonnes
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.Gallons)) {

                    units += TankUnits.Gallons
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.FluidOunces)) {

                    units += TankUnits.FluidOunces
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.Quarts)) {

                    units += TankUnits.Quarts
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.Pints)) {

                    units += TankUnits.Pints
                }
                if (tankUnitsDropdown.isConvertible(TankUnits.Ounces)) {

                    units += TankUnits.Ounces
                }

                if (tankUnitsDropdown.isConvertible(TankUnits.Pounds)) {

                    units += TankUnits.Pounds
                }
            }
        }

        // Names are added in the same order as units, so a dialog index maps straight back to
        // units[index].
        for (unit in units) {
            unitNames += unit.string()
        }

        // Select current value
        var selectedUnits = 0


        // Initialize alert dialogue
        val builder: AlertDialog.Builder = AlertDialog.Builder(holder.mView.context)
        builder.setTitle("Tank Units")
        // If the current units are not among those offered, the first entry stays preselected at
        // index 0.
        var unitIndex = units.indexOfFirst { it == inputUnits[position] } ?: -1
        if (unitIndex != -1) {

            selectedUnits = unitIndex
        }
        // Show menu
        builder.setSingleChoiceItems(unitNames.toTypedArray(), selectedUnits) { _, which ->
            selectedUnits = which
        }
        // The button is given a null listener here and its real handler is attached after show(),
        // which replaces the default dismiss-on-click, so the handler dismisses the dialog itself.
        builder.setPositiveButton("OK", null)
        val dialog: AlertDialog = builder.create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { v ->
            val newUnits = units[selectedUnits]
            // Only the units change. For example, 5.0 in Litres switched to Millilitres is stored
            // as 5.0 Millilitres.
            inputUnits[position] = newUnits
            holder.unitsTxt.text = newUnits.string()
            dialog.dismiss()
        }
    }

    /**
     * OnCreateViewHolder
     *
     * @param parent
     * @param viewType
     * @return ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chemical_usage, parent, false)

        return ViewHolder(mView)
    }

    /**
     * OnBindViewHolder
     *
     * @param holder
     * @param position
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // A name that is empty is shown as "Unknown".
        var cInput = irrigationInputs[position].name
        cInput = if (cInput.isNotEmpty()) cInput else ""

        var inputName = holder.nameTxt
        inputName.text =
            if (cInput.isEmpty()) "Unknown"
            else cInput

        if(!manualEntry) {
            // Rounds the stored amount itself, not just the display, on every bind. For example,
            // 2.6 becomes 3.0, and getInputAmountAndUnits then returns 3.0.
            inputAmount[position] =  inputAmount[position].roundToInt().toDouble()

            holder.amountTxt.text =
                GeneralHelper.doubleToString(inputAmount[position]) + ' ' + inputUnits[position].short()
            holder.amountEditTxt.visibility = View.GONE
            holder.amountTxt.visibility = View.VISIBLE
            holder.decButton.visibility = View.VISIBLE
            holder.buttonDivider.visibility = View.VISIBLE
            holder.incButton.visibility = View.VISIBLE

            // The button and text listeners capture the bind-time position and write to that index
            // of inputAmount.
            holder.decButton.setOnClickListener { v ->
                if (inputAmount[position] > 0) {
                    // Decreases only while the amount is above zero, so the buttons never take it
                    // below 0. After rounding, 1.0 goes to 0.0 and then stops.
                    inputAmount[position] += -1.0
                }

                holder.amountTxt.text =
                    GeneralHelper.doubleToString(inputAmount[position]) + ' ' + inputUnits[position].short()
            }
            // Increases have no upper bound.
            holder.incButton.setOnClickListener { v ->

                inputAmount[position] += 1.0

                holder.amountTxt.text =
                    GeneralHelper.doubleToString(inputAmount[position]) + ' ' + inputUnits[position].short()
            }
        } else {

            // Manual mode shows the unrounded amount, and shows the units with string() rather
            // than the short() form used for the label in button mode.
            holder.amountEditTxt.setText(GeneralHelper.doubleToString(inputAmount[position]))
            holder.unitsTxt.text = inputUnits[position].string()

            holder.amountTxt.visibility = View.GONE
            holder.amountEditTxt.visibility = View.VISIBLE
            holder.decButton.visibility = View.GONE
            holder.buttonDivider.visibility = View.GONE
            holder.incButton.visibility = View.GONE
            holder.unitsTxt.visibility = View.VISIBLE

            // currentValue is the amount at bind time. Later edits are compared against the latest
            // stored amount.
            setupEditTextListeners(holder.amountEditTxt, inputAmount[position],

                object : IrrigationEquipmentDialogFragment.OnEditTextValueChange {
                    override fun onValueChangeListener(newValue: Double) {
                        // Stores whatever the edit listeners report, including -1.0 for a cleared
                        // field and 0.0 for text that does not parse.
                        inputAmount[position] = newValue
                    }
                })

            // The units label opens the dialog only in manual mode, since the listener is set only
            // in this branch.
            holder.unitsTxt.setOnClickListener { amountUnitsClicked(holder) }
        }
    }

    /**
     * Commits a typed value either when the keyboard's Done action fires or when the field loses
     * focus. Both handlers share savedValue, so one edit is reported only once. For example, bound
     * at 5.0, typing 7 and pressing Done reports 7.0, and the later focus loss reports nothing.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: IrrigationEquipmentDialogFragment.OnEditTextValueChange?) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val newInput = v as EditText
                if (newInput.text.isNotEmpty()) {
                    val newValue = try {
                        // Empty text reports -1.0 and unparsable text reports 0.0, so a listener
                        // can tell a cleared field from bad input. A value equal to the last one
                        // reported (at first the one shown at bind time) is not reported.
                        newInput.text.toString().toDouble()
                    } catch (_: Throwable) {
                        0.0
                    }
                    if (newValue != savedValue) {
                        savedValue = newValue
                        listener?.onValueChangeListener(newValue)
                    }
                } else {
                    // A cleared field is reported each time, even when savedValue is already -1.0,
                    // unlike the non-empty case.
                    savedValue = -1.0
                    listener?.onValueChangeListener(-1.0)
                }
            }
            // Returning false leaves the event unconsumed, so the default handling of the action
            // still runs.
            return@setOnEditorActionListener false
        }

        // Mirrors the Done handler so a value typed without pressing Done is still saved when
        // focus moves away.
        editText.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val newInput = v as EditText
                if (newInput.text.isNotEmpty()) {
                    val newValue = try {
                        newInput.text.toString().toDouble()
                    } catch (_: Throwable) {
                        0.0
                    }
                    if (newValue != savedValue) {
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
     * Get item count
     *
     * @return Int
     */
    override fun getItemCount(): Int = irrigationInputs.size
}
