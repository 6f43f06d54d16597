/*
 * Shows a dialog for adding or editing one irrigation input: which category and item it uses, its
 * application rate, its rate units and an estimated total amount. newInstance packs the
 * irrigation, input index, total size and the chemical and fertiliser lists into the arguments,
 * and onCreate unpacks them into a working input. That input is either a new one (index -1) or
 * copy() of the stored one. The form routes category choice through SelectIrrigationInputFragment
 * and unit choice through a single-choice dialog. Both are checked against the chosen item's
 * inventory units, and rate edits commit on Done or focus loss. OK validates the form and hands
 * the working input to the listener; nothing here writes it back into the irrigation.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.IrrigationInput
import com.milenia.farmsimple.models.activities.IrrigationInputCategory
import com.milenia.farmsimple.models.activities.IrrigationRateUnits
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.utils.GeneralHelper.Factory.displayErrorAlert
import com.milenia.farmsimple.utils.GeneralHelper.Factory.doubleToString
import com.milenia.farmsimple.utils.GeneralHelper.Factory.getGeneral

/**
 * The listener comes in through the constructor, not the arguments bundle; when it is null, a
 * valid OK just closes the dialog.
 */
class IrrigationInputDialogFragment (private val mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {
        /**
         * Used only to fetch the edited input and as a gate: setup and the automatic category
         * picker are skipped while it is null.
         */
        private var irrigation: Irrigation? = null
        /**
         * The working input every control reads and writes; a category pick replaces this whole
         * object with the picker's result.
         */
        private var irrigationInput: IrrigationInput? = null
        /**
         * -1 marks a new input; any other value indexes irrigation.inputs and also selects the
         * dialog title.
         */
        private var inputIndex: Int = -1
        /**
         * onStart can run more than once for the same fragment, so this flag limits the automatic
         * category picker to the first run.
         */
        private var categoryPickerOpened = false
        /**
         * Area handed to computeAmount for the estimate; a value of zero or less shows a prompt to
         * add paddocks instead.
         */
        private var totalSize: Double = 0.0
        /**
         * Searched by categoryId to find a chemical's inventory units when fixing or checking rate
         * units.
         */
        private var chemicals: ArrayList<Chemical>? = null
        private var fertilisers: ArrayList<Fertiliser>? = null
        private var alertDialog: AlertDialog? = null
        /**
         * Kept so the button and unit-chooser handlers can reach the form's views after
         * onCreateDialog returns.
         */
        private var dialogView: View? = null

        /**
         * Called once on a valid OK, with the working input.
         */
        interface OnFragmentInteractionListener {
            fun onFragmentInteractionListener(irrigationInput: IrrigationInput)
        }

        /**
         * Callback through which SelectIrrigationInputFragment returns the input with its chosen
         * category, item and name.
         */
        interface OnInputCategoryInteractionListener {
            fun onInputCategoryInteractionListener(irrigationInput: IrrigationInput)
        }

        /**
         * Carries a parsed rate from setupEditTextListeners back to the form.
         */
        interface OnEditTextValueChange {
            fun onValueChangeListener(value: Double)
        }

        interface OnEditTextStringValueChange {
            fun onValueChangeListener(value: String)
        }

        /**
         * With no arguments every field keeps its default and irrigationInput stays null, so
         * setupIrrigationInputDetails does nothing.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (arguments != null) {
                irrigation = requireArguments().getParcelable(ARG_IRRIGATION)
                inputIndex = requireArguments().getInt(ARG_INPUT_INDEX)
                totalSize = requireArguments().getDouble(ARG_TOTAL_SIZE)
                chemicals = requireArguments().getParcelableArrayList(ARG_CHEMICALS)
                fertilisers = requireArguments().getParcelableArrayList(ARG_FERTILISERS)
                // For an existing input the edits go to the result of copy(), not to the list
                // entry; irrigation must be present whenever the index is not -1.
                irrigationInput =
                    if (inputIndex == -1) IrrigationInput() else irrigation!!.inputs[inputIndex].copy()
            }
        }

        /**
         * Inflates the form and wires it up before the dialog is created, so the views already
         * hold their values when it first shows.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_irrigation_input_detail, null)
            val builder = AlertDialog.Builder(activity)
            if (inputIndex != -1)
                builder.setTitle("Input")
            else
                builder.setTitle("Add Input")
            builder.setView(dialogView)
            setupIrrigationInputDetails(dialogView!!)
            builder.setNegativeButton("CANCEL") { di, _ -> di.dismiss()}
            // The OK listener is null here and replaced once the dialog shows. The replacement
            // handler decides when to dismiss, so a failed check leaves the form open.
            builder.setPositiveButton("OK", null)
            alertDialog = builder.create()
            // getButton only returns the button after the dialog is shown, which is why the
            // handler is attached in the show listener.
            alertDialog!!.setOnShowListener {
                alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    // Clearing focus fires the rate field's focus-change listener, so a typed but
                    // uncommitted rate is stored in irrigationInput.rate before the checks and
                    // doneClicked run.
                    dialog!!.currentFocus?.clearFocus()
                    // The raw text is checked rather than irrigationInput.rate, so an emptied
                    // field fails even if an earlier rate was stored; "." passes isEmpty but is
                    // rejected explicitly.
                    val estimatedRequiredText =
                        dialogView!!.findViewById<TextView>(R.id.application_rate_edit_text).text.toString()
                    // Checks run in order (category, then item, then rate) and only the first
                    // failure is shown.
                    if (irrigationInput!!.category() == IrrigationInputCategory.None)
                        displayErrorAlert(context, "The input category was not specified")
                    else if (irrigationInput!!.categoryId.isEmpty())
                        displayErrorAlert(
                            context, "A '${irrigationInput!!.category().string()}' was not specified"
                        )
                    else if (estimatedRequiredText.isEmpty() || estimatedRequiredText == ".")
                        displayErrorAlert(context, "The application rate was not specified")
                    else {
                        doneClicked()
                        alertDialog!!.dismiss()
                    }
                }
            }
            return alertDialog!!
        }

        override fun onStart() {
            super.onStart()
            // Stretches the dialog to full width while its height follows the content.
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // A new input opens the category picker straight away, once only, because nothing else
            // on the form applies until a category is chosen.
            if (irrigation != null)
                if (inputIndex == -1 && !categoryPickerOpened) {
                    categoryPickerOpened = true
                    inputCategoryClicked()
                }
        }

        private fun setupIrrigationInputDetails(dialogView: View) {
            if (irrigation != null) {
                val categoryTypeTextView = dialogView.findViewById<TextView>(R.id.input_category_type)
                val categoryTextView = dialogView.findViewById<TextView>(R.id.input_category)
                // An existing input shows its category title and item name and computes the
                // estimate straight away.
                if (inputIndex != -1) {
                    categoryTypeTextView.text = irrigationInput!!.category().title()
                    categoryTextView.text = irrigationInput!!.name
                    calcEstimatedTotalRequired()
                } else {
                    categoryTypeTextView.text = getString(R.string.category)
                    categoryTextView.text = getString(R.string.select)
                    // A new input shows placeholders, and the estimate reads "-" until a positive
                    // rate is committed.
                    dialogView.findViewById<TextView>(R.id.estimated_total_required_text_view).text = "-"
                }

                // Tapping the item label reopens the picker, which can also change the category.
                categoryTextView.setOnClickListener {
                    inputCategoryClicked()
                }

                val editText = dialogView.findViewById<EditText>(R.id.application_rate_edit_text)
                // This becomes the baseline for change detection. For example, with a stored rate
                // of 2.5, re-entering 2.5 fires no callback.
                var currentRate = 0.0
                if (irrigationInput != null) {
                    // Only a positive rate is written into the field; zero or negative leaves it
                    // blank.
                    if (irrigationInput!!.rate > 0.0) {
                        currentRate = irrigationInput!!.rate
                        editText.setText(doubleToString(currentRate))
                    } else
                        editText.setText("")
                } else
                    editText.setText("")
                setupEditTextListeners(
                    editText, currentRate,
                    object : OnEditTextValueChange {
                        // Each committed rate updates the working input and refreshes the
                        // estimate.
                        override fun onValueChangeListener(value: Double) {
                            irrigationInput!!.rate = value
                            calcEstimatedTotalRequired()
                        }
                    }
                )

                val applicationTextView = dialogView.findViewById<TextView>(R.id.application_rate_units_text_view)
                // The label shows the stored units, and tapping it opens the unit chooser.
                applicationTextView.text = irrigationInput!!.rateUnits().string()
                applicationTextView.setOnClickListener {
                    applicationRateUnitsClicked()
                }
            }
        }

        private fun inputCategoryClicked() {
            // The picker receives the current working input; its result replaces the whole object
            // rather than being merged field by field.
            SelectIrrigationInputFragment.newInstance(irrigationInput!!,
                object : OnInputCategoryInteractionListener {
                    override fun onInputCategoryInteractionListener(irrigationInput: IrrigationInput) {
                        // Views are looked up through the shown dialog, which holds the inflated
                        // form.
                        val categoryTypeTextView = dialog!!.findViewById<TextView>(R.id.input_category_type)
                        val categoryTextView = dialog!!.findViewById<TextView>(R.id.input_category)
                        // After this assignment the outer field and the callback's parameter are
                        // the same object, so the units set below apply to the returned input.
                        this@IrrigationInputDialogFragment.irrigationInput = irrigationInput
                        categoryTypeTextView.text = irrigationInput.category().title()

                        // Choosing None resets the item label to the select prompt and leaves the
                        // units as they were.
                        if (irrigationInput.category() != IrrigationInputCategory.None) {
                            categoryTextView.text = irrigationInput.name
                            // Adjust the rate units so they are convertible to the selected item's inventory units
                            if (irrigationInput.category() == IrrigationInputCategory.Chemical ) {
                                // If the chosen item is not in the list, the units are left
                                // unchanged.
                                val chemical: Chemical? = chemicals!!.find {
                                    it.id == irrigationInput.categoryId
                                }
                                if (chemical != null) {
                                    // getValidRate maps the current rate units to ones compatible
                                    // with the item's inventory units, and the result is stored by
                                    // enum ordinal.
                                    this@IrrigationInputDialogFragment.irrigationInput!!.rateUnits =
                                        irrigationInput.rateUnits().getValidRate(
                                            chemical.currentInventoryUnits()
                                        ).ordinal
                                    val rateTextView =
                                        dialog!!.findViewById<TextView>(R.id.application_rate_units_text_view)
                                    rateTextView.text =
                                        this@IrrigationInputDialogFragment.irrigationInput!!.rateUnits().string()
                                }
                            } else {
                                // Any category other than None or Chemical is treated as a
                                // fertiliser here.
                                val fertiliser: Fertiliser? = fertilisers!!.find {
                                    it.id == irrigationInput.categoryId
                                }
                                if (fertiliser != null) {
                                    this@IrrigationInputDialogFragment.irrigationInput!!.rateUnits =
                                        irrigationInput.rateUnits().getValidRate(
                                            fertiliser.currentInventoryUnits
                                        ).ordinal
                                    val rateTextView =
                                        dialog!!.findViewById<TextView>(R.id.application_rate_units_text_view)
                                    rateTextView.text =
                                        this@IrrigationInputDialogFragment.irrigationInput!!.rateUnits().string()
                                }
                            }
                        } else
                            categoryTextView.text = getString(R.string.select)
                    }
                })
                .show(requireActivity().supportFragmentManager, "dialog")
        }

        /**
         * The offered units depend on the app-wide unit system. Metric offers the four metric
         * units, Imperial offers the eight imperial ones, and any other setting offers all twelve,
         * metric first.
         */
        private fun applicationRateUnitsClicked() {
            var userString = arrayOf<String>(
                IrrigationRateUnits.mlHa.string(),
                IrrigationRateUnits.lHa.string(),
                IrrigationRateUnits.gHa.string(),
                IrrigationRateUnits.kgHa.string()
            )
            val commonImperial = arrayOf<String>(
                IrrigationRateUnits.ozHa.string(),
                IrrigationRateUnits.lbHa.string(),
                IrrigationRateUnits.flozAc.string(),
                IrrigationRateUnits.qtAc.string(),
                IrrigationRateUnits.ptAc.string(),
                IrrigationRateUnits.gAc.string(),
                IrrigationRateUnits.ozAc.string(),
                IrrigationRateUnits.lbAc.string(),
            )
            // Holds the list position to preselect, and the choice handler overwrites it as the
            // user picks.
            var selectedItem: Int
            // units logic
            when (getGeneral().units()) {
                Units.Metric -> {
                    // A stored unit missing from the metric list preselects position 0 (mlHa).
                    selectedItem = when(irrigationInput!!.rateUnits()) {
                        IrrigationRateUnits.lHa -> 1
                        IrrigationRateUnits.gHa -> 2
                        IrrigationRateUnits.kgHa -> 3
                        else -> 0
                    }
                }
                Units.Imperial -> {
                    userString = commonImperial
                    // Positions follow commonImperial. For example, flozAc is 2, while ozHa and
                    // any metric unit fall to 0.
                    selectedItem = when(irrigationInput!!.rateUnits()) {
                        IrrigationRateUnits.lbHa -> 1
                        IrrigationRateUnits.flozAc -> 2
                        IrrigationRateUnits.qtAc -> 3
                        IrrigationRateUnits.ptAc -> 4
                        IrrigationRateUnits.gAc -> 5
                        IrrigationRateUnits.ozAc -> 6
                        IrrigationRateUnits.lbAc -> 7
                        else -> 0
                    }
                }
                else -> {
                    userString = userString.plus(commonImperial)
                    // This when has no else, so it must name every IrrigationRateUnits value; a
                    // new unit has to be added here, to the lists above and to the mapping below.
                    selectedItem = when(irrigationInput!!.rateUnits()) {
                        IrrigationRateUnits.mlHa -> 0
                        IrrigationRateUnits.lHa -> 1
                        IrrigationRateUnits.gHa -> 2
                        IrrigationRateUnits.kgHa -> 3
                        IrrigationRateUnits.ozHa -> 4
                        IrrigationRateUnits.lbHa -> 5
                        IrrigationRateUnits.flozAc -> 6
                        IrrigationRateUnits.qtAc -> 7
                        IrrigationRateUnits.ptAc -> 8
                        IrrigationRateUnits.gAc -> 9
                        IrrigationRateUnits.ozAc -> 10
                        IrrigationRateUnits.lbAc -> 11
                    }

                }
            }

            val builder = AlertDialog.Builder(context)
            builder.setTitle("Application Units")
            // Selecting a row only records the position; nothing is applied until OK.
            builder.setSingleChoiceItems(userString, selectedItem) { _, position ->
                selectedItem = position
            }
            // As in onCreateDialog, OK is overridden after show() so a rejected unit keeps the
            // chooser open.
            builder.setPositiveButton("OK", null)
            val alertDialog = builder.create()
            alertDialog.show()
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Maps the recorded position back to a unit through the same list order used
                // above. For example, under Imperial, position 3 gives qtAc.
                val newRateUnits = when (getGeneral().units()) {
                    Units.Metric -> {
                        when (selectedItem) {
                            0 -> IrrigationRateUnits.mlHa
                            1 -> IrrigationRateUnits.lHa
                            2 -> IrrigationRateUnits.gHa
                            3 -> IrrigationRateUnits.kgHa
                            else -> IrrigationRateUnits.mlHa
                        }
                    }
                    Units.Imperial -> {
                        when (selectedItem) {
                            0 -> IrrigationRateUnits.ozHa
                            1 -> IrrigationRateUnits.lbHa
                            2 -> IrrigationRateUnits.flozAc
                            3 -> IrrigationRateUnits.qtAc
                            4 -> IrrigationRateUnits.ptAc
                            5 -> IrrigationRateUnits.gAc
                            6 -> IrrigationRateUnits.ozAc
                            7 -> IrrigationRateUnits.lbAc
                            else -> IrrigationRateUnits.lbAc
                        }
                    }
                    else -> {
                        when (selectedItem) {
                            0 -> IrrigationRateUnits.mlHa
                            1 -> IrrigationRateUnits.lHa
                            2 -> IrrigationRateUnits.gHa
                            3 -> IrrigationRateUnits.kgHa
                            4 -> IrrigationRateUnits.ozHa
                            5 -> IrrigationRateUnits.lbHa
                            6 -> IrrigationRateUnits.flozAc
                            7 -> IrrigationRateUnits.qtAc
                            8 -> IrrigationRateUnits.ptAc
                            9 -> IrrigationRateUnits.gAc
                            10 -> IrrigationRateUnits.ozAc
                            11 -> IrrigationRateUnits.lbAc
                            else -> IrrigationRateUnits.mlHa
                        }
                    }
                }
                // An accepted unit is stored as its ordinal, the label and estimate are refreshed,
                // and the chooser closes; a rejected unit leaves the stored units untouched.
                if (irrigationInputRateUnitsValid(newRateUnits)) {
                    irrigationInput!!.rateUnits = newRateUnits.ordinal
                    val applicationTextView =
                        dialogView!!.findViewById<TextView>(R.id.application_rate_units_text_view)
                    applicationTextView.text = newRateUnits.string()
                    calcEstimatedTotalRequired()
                    alertDialog.dismiss()
                }
            }
        }

        private fun doneClicked() {
            // Hands over the working object itself; applying it to the irrigation is the
            // listener's job.
            mListener?.onFragmentInteractionListener(irrigationInput!!)
        }

    /**
     * Returns true for any category other than Chemical or Fertiliser. For those two it returns
     * false when the item is missing from its list or the units are not convertible, showing an
     * alert first.
     */
    private fun irrigationInputRateUnitsValid(rateUnits: IrrigationRateUnits): Boolean {
        if (irrigationInput!!.category() == IrrigationInputCategory.Chemical) {
            val chemical: Chemical? = chemicals!!.find {
                it.id == irrigationInput!!.categoryId
            }
            if (chemical == null) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Invalid Chemical")
                builder.setMessage(
                    "The chemical '${irrigationInput!!.name}' could not be found")
                builder.setPositiveButton("OK") { di, _ -> di.dismiss()}
                builder.create().show()
                return false
            }

            // isRateValid decides convertibility against the chemical's current inventory units,
            // as the message below tells the user.
            if (!rateUnits.isRateValid(chemical.currentInventoryUnits())) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Invalid Rate")
                builder.setMessage(
                    "Cannot set rate to ${rateUnits.string()} as it is not convertible " +
                            "to chemical's inventory ${chemical.currentInventoryUnits().string()}")
                builder.setPositiveButton("OK") { di, _ -> di.dismiss()}
                builder.create().show()
                return false
            }
        } else if (irrigationInput!!.category() == IrrigationInputCategory.Fertiliser) {
            // Same item lookup and convertibility check as the chemical branch, using the
            // fertiliser's inventory units.
            val fertiliser: Fertiliser? = fertilisers!!.find {
                it.id == irrigationInput!!.categoryId
            }
            if (fertiliser == null) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Invalid Fertiliser")
                builder.setMessage(
                    "The fertiliser '${irrigationInput!!.name}' could not be found")
                builder.setPositiveButton("OK") { di, _ -> di.dismiss()}
                builder.create().show()
                return false
            }
            if (!rateUnits.isRateValid(fertiliser.currentInventoryUnits)) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Invalid Rate")
                builder.setMessage(
                    "Cannot set rate to ${rateUnits.string()} as it is not convertible " +
                            "to fertiliser's inventory ${fertiliser.currentInventoryUnits.string()}")
                builder.setPositiveButton("OK") { di, _ -> di.dismiss()}
                builder.create().show()
                return false
            }
        }
        return true
    }

        private fun calcEstimatedTotalRequired() {
            // This null check fails only when the working input itself is null.
            if (irrigationInput?.rate != null) {
                // A rate of zero or less leaves the estimate text as it was. For example, a new
                // input keeps "-".
                if (irrigationInput!!.rate > 0.0) {
                    val toFill =
                        dialogView!!.findViewById<TextView>(R.id.estimated_total_required_text_view)
                    if (totalSize > 0) {
                        // computeAmount returns the display text for the total over this area.
                        toFill.text = irrigationInput!!.computeAmount(totalSize)
                    } else
                        toFill.text = "Please add paddocks"
                }
            }
        }

        /**
         * currentValue is the rate when the listeners are attached; every later entry is compared
         * against the last committed rate. Text that is not a number, such as a lone ".", is ignored.
         */
        private fun setupEditTextListeners(
            editText: EditText, currentValue: Double, onEditTextValueChange: OnEditTextValueChange?
        ) {
            // One captured value is shared by both listeners, so pressing Done and then leaving
            // the field with the same number fires the callback once.
            var savedValue = currentValue
            // Returning false does not consume the action, so the editor's default handling of
            // Done still runs.
            editText.setOnEditorActionListener { v, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val editText = v as EditText
                    // Empty text is ignored here, so clearing the field leaves the stored rate in
                    // place; OK then rejects the empty field.
                    if (editText.text.isNotEmpty()) {
                        val newValue = editText.text.toString().toDoubleOrNull()
                        if (newValue != null && newValue != savedValue && onEditTextValueChange != null) {
                            savedValue = newValue
                            onEditTextValueChange.onValueChangeListener(newValue)
                        }
                    }
                }
                false
            }
            // Losing focus commits the value too, which covers the clearFocus call made when OK is
            // pressed.
            editText.setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    val editText = v as EditText
                    if (editText.text.isNotEmpty()) {
                        val newValue = editText.text.toString().toDoubleOrNull()
                        if (newValue != null && newValue != savedValue && onEditTextValueChange != null) {
                            savedValue = newValue
                            onEditTextValueChange.onValueChangeListener(newValue)
                        }
                    }
                }
            }
        }


        /**
         * Argument keys shared by newInstance and onCreate; a key changed in one place must match
         * the other.
         */
        companion object {
            const val ARG_IRRIGATION = "irrigation"
            const val ARG_INPUT_INDEX = "input_index"
            const val ARG_TOTAL_SIZE = "total_size"
            const val ARG_CHEMICALS = "chemicals"
            const val ARG_FERTILISERS = "fertilisers"

            /**
             * Pass -1 as inputIndex to add an input. Chemicals and fertilisers must include the
             * items an input may refer to, or unit changes for that input are rejected.
             */
            fun newInstance(
                listener: OnFragmentInteractionListener?,
                irrigation: Irrigation,
                inputIndex: Int,
                totalSize: Double,
                chemicals: ArrayList<Chemical>,
                fertilisers: ArrayList<Fertiliser>
            ): IrrigationInputDialogFragment {
                // The listener goes to the constructor while everything else goes into the
                // arguments bundle.
                val fragment = IrrigationInputDialogFragment(listener)
                val args = Bundle()
                args.putParcelable(ARG_IRRIGATION, irrigation)
                args.putInt(ARG_INPUT_INDEX, inputIndex)
                args.putDouble(ARG_TOTAL_SIZE, totalSize)
                args.putParcelableArrayList(ARG_CHEMICALS, chemicals)
                args.putParcelableArrayList(ARG_FERTILISERS, fertilisers)
                fragment.arguments = args
                return fragment
            }
        }
    }
