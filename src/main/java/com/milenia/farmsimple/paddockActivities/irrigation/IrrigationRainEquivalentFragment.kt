/*
 * Shows a dialog where the user enters a rain amount and an estimated total water usage for an
 * irrigation, then writes both under the irrigation's database URL and passes the result to a
 * listener. onCreate reads the irrigation and area from the arguments. onCreateDialog picks a
 * working rain equivalent object, and setupRainEquivalentDetails fills the fields and wires
 * listeners that write each edit into that object. The unit picker and the calculate action also
 * change that same object. Nothing is saved until OK passes validation and calls doneClicked.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.IrrigationRainEquivalent
import com.milenia.farmsimple.models.assets.RainUnits
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.GeneralHelper.Factory.doubleToString
import com.google.firebase.database.FirebaseDatabase

/**
 * The listener arrives through the constructor, while the irrigation and area travel in the
 * arguments bundle built by newInstance.
 */
class IrrigationRainEquivalentFragment(private val mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {

    private var irrigation: Irrigation? = null
    /**
     * This is the area read from the arguments and is expressed in totalSizeUnits. Those units
     * come from the general paddock setting rather than from the arguments.
     */
    private var totalSize: Double = 0.0
    private var totalSizeUnits: PaddockUnits = GeneralHelper.general.paddockUnits()

    /**
     * This is the working object that the field listeners, the unit picker and calculateClicked
     * change in place, and that doneClicked saves.
     */
    private var rainEquivalent: IrrigationRainEquivalent? = null

    private var alertDialog: AlertDialog? = null
    private var dialogView: View? = null

    interface OnFragmentInteractionListener {
        fun onFragmentInteractionListener(rainEquivalent: IrrigationRainEquivalent)
    }

    companion object {
        const val ARG_IRRIGATION_RE = "irrigation_re"
        const val ARG_TOTAL_SIZE_RE = "total_size_re"

        fun newInstance(mListener: OnFragmentInteractionListener?, irrigation: Irrigation, totalSize: Double): IrrigationRainEquivalentFragment {
            val fragment = IrrigationRainEquivalentFragment(mListener)
            val args = Bundle()
            args.putParcelable(ARG_IRRIGATION_RE, irrigation)
            args.putDouble(ARG_TOTAL_SIZE_RE, totalSize)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, irrigation stays null. The dialog then has no title, no working
        // object, and setupRainEquivalentDetails fills nothing.
        if (arguments != null) {
            irrigation = requireArguments().getParcelable(ARG_IRRIGATION_RE)
            totalSize = requireArguments().getDouble(ARG_TOTAL_SIZE_RE)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_irrigation_rain_equivalent, null)

        val dialogBuilder = AlertDialog.Builder(activity)

        if (irrigation != null) {
            dialogBuilder.setTitle("Rain Volume")

            // Only the first stored entry is ever edited. An empty list gives a fresh object, and
            // doneClicked pushes it as a new child when its id is empty.
            rainEquivalent = if (irrigation!!.rainEquivalents.isEmpty())
                IrrigationRainEquivalent()
            else
                irrigation!!.rainEquivalents[0].copy()
        }

        dialogBuilder.setView(dialogView)

        // This must run after rainEquivalent is chosen above, because setup does nothing while
        // either irrigation or rainEquivalent is null.
        setupRainEquivalentDetails(dialogView!!)

        dialogBuilder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }
        // The OK handler is left null here and set in the show listener instead, so a failed
        // validation does not dismiss the dialog automatically.
        dialogBuilder.setPositiveButton("OK", null)

        alertDialog = dialogBuilder.create()

        alertDialog!!.setOnShowListener {
            alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {

                // Losing focus fires the fields' focus listeners, which commit any typed value
                // into rainEquivalent before doneClicked reads it.
                dialog?.currentFocus?.clearFocus()

                val rainAmountEditText =
                        dialogView!!.findViewById<EditText>(R.id.rain_amount_edit_text)
                val estimatedTotalEditText =
                        dialogView!!.findViewById<EditText>(R.id.estimated_total_edit_text)

                rainAmountEditText.clearFocus()
                estimatedTotalEditText.clearFocus()

                val rainAmount = rainAmountEditText.text.toString()
                val estimatedTotal = estimatedTotalEditText.text.toString()

                if (rainAmount.isEmpty() || rainAmount == ".") {
                    GeneralHelper.displayErrorAlert(context, "The rain amount was not specified")
                } else if (estimatedTotal.isEmpty() || estimatedTotal == ".") {
                    GeneralHelper.displayErrorAlert(context, "The total usage was not specified")
                } else {
                    doneClicked()
                    alertDialog!!.dismiss()
                }
            }
        }

        return alertDialog!!
    }

    private fun setupRainEquivalentDetails(view: View) {

        if (irrigation != null && rainEquivalent != null) {

            val totalAreaTextView: TextView = view.findViewById(R.id.total_area_text_view)
            totalAreaTextView.text = doubleToString(totalSize) + " " + totalSizeUnits.short()

            val rainAmountEditText: EditText =
                    view.findViewById(R.id.rain_amount_edit_text)

            // A rain amount of zero or below shows an empty field, so OK then asks for a value.
            if (rainEquivalent!!.rainAmount > 0) {
                rainAmountEditText.setText(doubleToString(rainEquivalent!!.rainAmount))
            } else {
                rainAmountEditText.setText("")
            }

            // The current amount becomes the baseline, so confirming that same amount again does
            // not call the callback.
            setupEditTextListeners(rainAmountEditText, rainEquivalent!!.rainAmount,
                    object : OnEditTextValueChange {
                        override fun onValueChangeListener(value: Double) {
                            rainEquivalent!!.rainAmount = value
                        }
                    }
            )

            val rainUnitsTextView: TextView = view.findViewById(R.id.rain_amount_units_text_view)
            rainUnitsTextView.text = rainEquivalent!!.rainUnits().string()
            rainUnitsTextView.setOnClickListener { rainUnitsClicked() }

            val estimatedTotalEditText: EditText =
                    view.findViewById(R.id.estimated_total_edit_text)

            // A usage of zero is shown as a number. Only values of -1 or below leave the field
            // empty.
            if (rainEquivalent!!.totalUsage > -1) {
                estimatedTotalEditText.setText(doubleToString(rainEquivalent!!.totalUsage))
            } else {
                estimatedTotalEditText.setText("")
            }

            setupEditTextListeners(estimatedTotalEditText, rainEquivalent!!.totalUsage,
                    object : OnEditTextValueChange {
                        override fun onValueChangeListener(value: Double) {
                            rainEquivalent!!.totalUsage = value
                        }
                    }
            )

            val estimatedTotalsUnitsTextView: TextView =
                    view.findViewById(R.id.estimated_total_units_text_view)
            // The usage units are shown only; no picker is wired for them here.
            estimatedTotalsUnitsTextView.text = rainEquivalent!!.totalUsageUnits().string()

            val calculateSoilMoistureTextView: TextView =
                    view.findViewById(R.id.calculate_estimated_total_text_view)

            calculateSoilMoistureTextView.setOnClickListener { calculateClicked() }
        }
    }

    private fun doneClicked() {
        if (irrigation != null) {
            // Both unit fields are stored as their raw values, the same indices that
            // rainUnitsClicked and calculateClicked work with.
            val rainEquivalentValues = hashMapOf<String, Any>(
                    "rainAmount" to rainEquivalent!!.rainAmount,
                    "totalUsage" to rainEquivalent!!.totalUsage,
                    "rainUnits" to rainEquivalent!!.rainUnits,
                    "totalUsageUnits" to rainEquivalent!!.totalUsageUnits
            )

            // An object that already has an id updates its own child. Otherwise push() creates a
            // new child key under rainEquivalent.
            if (rainEquivalent!!.id.isNotEmpty()) {
                rainEquivalent!!.update(rainEquivalentValues, FirebaseDatabase.getInstance()
                        .getReferenceFromUrl(irrigation!!.url)
                        .child("rainEquivalent/" + rainEquivalent!!.id))
            } else {
                rainEquivalent!!.update(rainEquivalentValues, FirebaseDatabase.getInstance()
                        .getReferenceFromUrl(irrigation!!.url)
                        .child("rainEquivalent")
                        .push())
            }

            // The listener receives the edited working object.
            mListener?.onFragmentInteractionListener(rainEquivalent!!)
        }
    }

    private fun rainUnitsClicked() {
        val rainUnitsArray = arrayOf<CharSequence>(
                RainUnits.Millimetres.string(),
                RainUnits.Inches.string()
        )

        // The array order must match the stored index, since calculateClicked treats index
        // RainUnits.Millimetres.ordinal as millimetres and any other index as inches.
        var checkedItem = rainEquivalent!!.rainUnits

        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle("Rain Units")
        // The choice is held locally until OK, so Cancel leaves rainUnits unchanged.
        alertDialog.setSingleChoiceItems(rainUnitsArray, checkedItem) { _, itemSelected ->

            checkedItem = itemSelected

        }
        alertDialog.setPositiveButton("OK") { _, _ ->

            rainEquivalent!!.rainUnits = checkedItem

            val rainUnitsTextView: TextView = dialogView!!.findViewById(R.id.rain_amount_units_text_view)
            // The label is refreshed because the main dialog's view is not rebuilt.
            rainUnitsTextView.text = rainEquivalent!!.rainUnits().string()

        }
        alertDialog.setNegativeButton("Cancel") { dialog, _ ->

            dialog.dismiss()

        }
        alertDialog.create().show()
    }

    private fun calculateClicked() {
        // Clear edit text focus
        val rainAmountEditText =
                dialogView!!.findViewById<EditText>(R.id.rain_amount_edit_text)

        // Dropping focus commits a freshly typed rain amount before it is read below.
        rainAmountEditText.clearFocus()

        // Example: 2 hectares converts to 20000 square metres, assuming convertToSqm handles
        // hectares.
        val totalAreaSQM = totalSizeUnits.convertToSqm(totalSize)
        // This turns the rain amount into a depth in metres, dividing by 1000 for millimetres or
        // by inches per metre otherwise. For example, 25 mm gives 0.025 m, and 0.025 × 20000 gives
        // 500 cubic metres.
        val rainFallMM = rainEquivalent!!.rainAmount / when (rainEquivalent!!.rainUnits) {
            RainUnits.Millimetres.ordinal -> {
                1000.0
            }
            else -> {
                39.370078740157
            }
        }

        // The volume is computed in cubic metres, then converted into the units chosen for total
        // usage.
        val calculation = WaterUnits.CubicMetres.convertValue(totalAreaSQM * rainFallMM, rainEquivalent!!.totalUsageUnits())

        val estimatedTotalEditText = dialogView!!.findViewById<TextView>(R.id.estimated_total_edit_text)
        estimatedTotalEditText.text = doubleToString(calculation)

        // setText does not fire the listeners. Done passes the shown result through the field's
        // listener, so a later edit back to an earlier value is still taken; the exact result is
        // then stored directly.
        estimatedTotalEditText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        rainEquivalent!!.totalUsage = calculation
    }

    /**
     * Reports a parsed value when the IME Done action is pressed or the field loses focus. Empty
     * or unparseable text is ignored, and so is a value equal to the last one reported (at first
     * currentValue, the value when the listeners are set up).
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextValueChange?) {
        // Each call keeps its own savedValue, which is shared by that field's editor and focus
        // listeners, so a value reported by one is not reported again by the other.
        var savedValue = currentValue
        editText.setOnEditorActionListener { _editText, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The Done path mirrors the focus-loss path below: empty, unparseable or unchanged
                // text is ignored.
                if ((_editText as EditText).text.isNotEmpty()) {
                    val value = _editText.text.toString().toDoubleOrNull()
                    if (value != null && value != savedValue) {
                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                }
            }
            // Returning false does not consume the action, so the default Done handling still
            // runs.
            false
        }

        // This is the path that the clearFocus calls in the OK handler and in calculateClicked
        // rely on to commit typed text.
        editText.onFocusChangeListener = View.OnFocusChangeListener { _editText, hasFocus ->
            if (!hasFocus) {
                if ((_editText as EditText).text.isNotEmpty()) {
                    val value = _editText.text.toString().toDoubleOrNull()
                    if (value != null && value != savedValue) {
                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                }
            }
        }
    }

    /**
     * The anonymous objects in setupRainEquivalentDetails implement this callback, and each one
     * writes into one field of rainEquivalent.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }
}
