/*
 * Edits one fertiliser input of a Spreading activity in a dialog and writes it to the Firebase
 * database. onCreate reads the arguments and either starts a blank FertilisingInput or takes a
 * copy of the stored one, then matches its fertiliser by id. onCreateDialog inflates the form,
 * fills it from that working input and attaches listeners that write each edit back into it. The
 * OK button checks the fertiliser and rate, then doneClicked sends a map of the input's fields to
 * the spreading's "inputs" node. spreadingInput, fertiliser and dialogView are shared by every
 * handler, so onCreate and onCreateDialog must run before any listener fires.
 */
package com.milenia.farmsimple.paddockActivities.spreading

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.activities.ApplicationRateUnits
import com.milenia.farmsimple.models.activities.FertilisingInput
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.google.firebase.database.FirebaseDatabase

/**
 * Build it through newInstance: onCreate expects every argument key to be present, and most
 * handlers dereference the state with !!.
 */
class SpreadingFertiliserFragment : BaseDialogFragment() {

    companion object {

        /**
         * An inputIndex of -1 means a new input; any other value must index a FertilisingInput in
         * spreading.inputs. totalSize is the paddock area used for the estimated amount, and only
         * a value above 0 gives a figure.
         */
        fun newInstance(spreading: Spreading, inputIndex: Int, totalSize: Double, fertilisers: ArrayList<Fertiliser>): SpreadingFertiliserFragment {
            val fragment = SpreadingFertiliserFragment()
            val args = Bundle()

            args.putParcelable(ARG_SPREADING, spreading)
            args.putInt(ARG_INPUT_INDEX, inputIndex)
            args.putDouble(ARG_TOTAL_SIZE, totalSize)
            args.putParcelableArrayList(ARG_FERTILISERS, fertilisers)
            fragment.arguments = args

            return fragment
        }

        /**
         * The same keys are read back in onCreate, so renaming one here means renaming it there
         * too.
         */
        const val ARG_SPREADING = "spreading"
        const val ARG_INPUT_INDEX = "input_index"
        const val ARG_TOTAL_SIZE = "total_size"
        const val ARG_FERTILISERS = "fertilisers"
    }

    /**
     * Passed to FertilisersDialogFragment, which calls it with the fertiliser the user picks from
     * the list.
     */
    interface OnFertiliserListInteractionListener {
        fun onListInteractionListener(selectedFertiliser: Fertiliser)
    }

    /**
     * When this is null, setupSpreadingInputDetails fills nothing and the dialog gets no title.
     */
    private var spreading: Spreading? = null
    /**
     * Working copy of the input. Edits go here first and only reach the database through
     * doneClicked.
     */
    private var spreadingInput: FertilisingInput? = null
    /**
     * -1 marks a new input that has no entry in spreading.inputs yet.
     */
    private var inputIndex = -1
    private var totalSize = 0.0
    private var totalInTankCalculated = false
    private var fertilisers: ArrayList<Fertiliser>? = null
    /**
     * The chosen fertiliser. It stays null until the stored fertiliserId matches an entry in the
     * list or the user picks one.
     */
    private var fertiliser: Fertiliser? = null

    /**
     * Inflated in onCreateDialog. The pickers and calcTotalInTank read it with !!, so they must
     * run after inflation.
     */
    private var dialogView: View? = null
    private var alertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { bundle ->
            spreading = bundle.getParcelable(ARG_SPREADING)
            inputIndex = bundle.getInt(ARG_INPUT_INDEX)
            totalSize = bundle.getDouble(ARG_TOTAL_SIZE)
            fertilisers = bundle.getParcelableArrayList(ARG_FERTILISERS)

            // For an existing input the dialog edits the value returned by copy(), not the element
            // held in spreading.inputs.
            if (inputIndex == -1) {
                spreadingInput = FertilisingInput()
            } else {
                spreadingInput = (spreading!!.inputs[inputIndex] as FertilisingInput).copy()
                // If no fertiliser in the list has the stored id, fertiliser stays null and the
                // form falls back to the stored name. With duplicate ids, the last match wins.
                if (spreadingInput!!.fertiliserId.isNotEmpty()) {
                    fertilisers?.forEach { fertiliser ->
                        if (fertiliser.id == spreadingInput!!.fertiliserId) {
                            this.fertiliser = fertiliser
                        }
                    }
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()

        val inflater = activity.layoutInflater
        dialogView = inflater.inflate(R.layout.fragment_spreading_input, null)

        val builder = AlertDialog.Builder(activity)

        // Only this title depends on spreading; the buttons are added either way.
        if (spreading != null) {
            builder.setTitle("Fertiliser")
        }

        builder.setView(dialogView)

        // This must run after dialogView is assigned: for a new input it opens the fertiliser
        // picker straight away, and that picker's callback uses dialogView.
        setupSpreadingInputDetails(dialogView!!)

        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }

        // The builder's own listener would close the dialog on every click. The listener is
        // replaced after the dialog is shown, so a failed check keeps the dialog open.
        builder.setPositiveButton("OK", null)

        alertDialog = builder.create()

        // getButton only returns the button once the dialog is showing, so the replacement
        // listener is attached here.
        alertDialog!!.setOnShowListener {
            val button = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)

            button.setOnClickListener {
                val view = dialogView!!
                val applicationRate = view.findViewById<TextView>(R.id.application_rate_edit_text).text.toString()

                if (fertiliser == null) {
                    Factory.displayErrorAlert(context, "The fertiliser was not specified")
                } else if (applicationRate.isEmpty() || applicationRate == ".") {
                    Factory.displayErrorAlert(context, "The application rate was not specified")
                } else {
                    // Leaving the field stores what was typed without pressing Done.
                    view.findFocus()?.clearFocus()
                    // doneClicked shows its own alert and saves nothing when the rate units can't
                    // convert to the fertiliser's inventory units. The same check below then keeps
                    // the dialog open in that case.
                    doneClicked()
                    if (spreadingInput!!.rateUnits.isRateValid(fertiliser!!.currentInventoryUnits)) {
                        alertDialog!!.dismiss()
                    }
                }
            }
        }

        return alertDialog!!
    }

    override fun onStart() {
        super.onStart()

        // The dialog exists by onStart. Its window is widened to full screen width and keeps the
        // height of its content.
        val window = dialog!!.window!!
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Fills every field from spreadingInput and wires each control to write its value back into
     * spreadingInput. Nothing is saved until OK.
     */
    private fun setupSpreadingInputDetails(view: View) {
        spreading?.let { spreading ->
            // Fertiliser name.
            val fertiliserNameTextView = view.findViewById<TextView>(R.id.fertiliser_name_text_view)
            val formTextView = view.findViewById<TextView>(R.id.form_text_view)
            // Name precedence for an existing input: the matched fertiliser's name and form, then
            // the stored name with a blank form, then the "select" prompt.
            if (inputIndex != -1) {
                if (fertiliser != null) {
                    fertiliserNameTextView.text = fertiliser!!.name
                    formTextView.text = fertiliser!!.form.string()
                } else {
                    if (spreadingInput!!.name.isEmpty()) {
                        fertiliserNameTextView.text = getString(R.string.select)
                        formTextView.text = ""
                    } else {
                        fertiliserNameTextView.text = spreadingInput!!.name
                        formTextView.text = ""
                    }
                }

                // Shows the totals only if both rate and tank capacity are set, meaning neither is
                // -1.
                calcTotalInTank()
            } else {
                // A new input starts with placeholders and opens the fertiliser picker
                // immediately.
                fertiliserNameTextView.text = getString(R.string.select)
                formTextView.text = ""

                val totalInTankTextView = view.findViewById<TextView>(R.id.total_in_tank_text_view)
                totalInTankTextView.text = "-"

                val estimatedAmountRequiredTextView = view.findViewById<TextView>(R.id.estimated_amount_required_text_view)
                estimatedAmountRequiredTextView.text = "-"

                fertiliserClicked()
            }
            fertiliserNameTextView.setOnClickListener {
                fertiliserClicked()
            }

            // Batch number.
            val batchNoEditText = view.findViewById<EditText>(R.id.batch_no_edit_view)
            batchNoEditText.setText(spreadingInput!!.batchNo)
            setupEditTextListeners(batchNoEditText, spreadingInput?.batchNo ?: "",
                    object : OnEditTextStringValueChange {
                        override fun onValueChangeListener(value: String) {
                            spreadingInput!!.batchNo = value
                        }
                    })

            // Application rate.
            val applicationRateEditText = view.findViewById<EditText>(R.id.application_rate_edit_text)
            // -1.0 marks an unset rate, so the field is left empty rather than showing "-1".
            if (spreadingInput!!.rate != -1.0) {
                applicationRateEditText.setText(Factory.doubleToString(spreadingInput!!.rate))
            }
            // This is the starting point for change detection: an unset or non-positive rate
            // counts as 0.0. For example, with a stored rate of -1.0, typing "0" matches 0.0, so
            // no callback fires and the rate stays -1.0.
            val applicationRate = spreadingInput?.let {
                if (it.rate > 0.0) {
                    it.rate
                } else {
                    0.0
                }
            } ?: 0.0
            setupEditTextListeners(applicationRateEditText, applicationRate,
                    object : OnEditTextValueChange {
                        override fun onValueChangeListener(value: Double) {
                            spreadingInput!!.rate = value
                        }
                    })

            // Application rate units.
            val applicationRateUnitsTextView = view.findViewById<TextView>(R.id.application_rate_units_text_view)
            // The units are only changed through the picker opened by applicationRateUnitsClicked.
            applicationRateUnitsTextView.text = spreadingInput!!.rateUnits.string()

            applicationRateUnitsTextView.setOnClickListener {
                applicationRateUnitsClicked()
            }

            // Tank name.
            val tankBinNameEditText = view.findViewById<EditText>(R.id.tank_bin_name_edit_text)
            tankBinNameEditText.setText(spreadingInput!!.tankName)
            val tankName = spreadingInput?.tankName ?: ""
            setupEditTextListeners(tankBinNameEditText, tankName, object : OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    spreadingInput!!.tankName = value
                }
            })

            // Tank capacity.
            val tankBinCapacityEditText = view.findViewById<EditText>(R.id.tank_bin_capacity_edit_text)
            // Same -1.0 sentinel as the rate: an unset capacity leaves the field empty.
            if (spreadingInput!!.tankCapacity != -1.0) {
                tankBinCapacityEditText.setText(Factory.doubleToString(spreadingInput!!.tankCapacity))
            }
            // As with the rate, an unset capacity starts change detection from 0.0.
            val tankCapacity = spreadingInput?.let {
                if (it.tankCapacity > 0.0) {
                    it.tankCapacity
                } else {
                    0.0
                }
            } ?: 0.0
            setupEditTextListeners(tankBinCapacityEditText, tankCapacity,
                    object : OnEditTextValueChange {
                        override fun onValueChangeListener(value: Double) {
                            spreadingInput!!.tankCapacity = value
                        }
                    })

            // Tank capacity units.
            val tankBinCapacityUnitsTextView = view.findViewById<TextView>(R.id.tank_bin_capacity_units_text_view)
            tankBinCapacityUnitsTextView.text = spreadingInput!!.tankUnits.string()

            tankBinCapacityUnitsTextView.setOnClickListener {
                tankCapacityUnitsClicked()
            }
        }
    }

    /**
     * Archived fertilisers are hidden, except the one this input already uses, so the current
     * choice stays visible in the list.
     */
    private fun fertiliserClicked() {
        val filteredFertilisers = fertilisers!!.filter { fertiliser ->
            !fertiliser.archived || fertiliser.id == spreadingInput!!.fertiliserId
        }
        val listener = object : OnFertiliserListInteractionListener {
            override fun onListInteractionListener(selectedFertiliser: Fertiliser) {
                fertiliser = selectedFertiliser

                val view = dialogView!!
                val fertiliserNameTextView = view.findViewById<TextView>(R.id.fertiliser_name_text_view)
                val formTextView = view.findViewById<TextView>(R.id.form_text_view)
                val applicationRateEditText = view.findViewById<EditText>(R.id.application_rate_edit_text)

                fertiliserNameTextView.text = selectedFertiliser.name
                formTextView.text = selectedFertiliser.form.string()
                // Clearing the field does not reset spreadingInput.rate, because the listeners
                // ignore empty text. The OK handler reads the field text itself, so it still asks
                // for a new rate.
                applicationRateEditText.setText("")
                spreadingInput!!.fertiliserId = selectedFertiliser.id
                spreadingInput!!.name = selectedFertiliser.name

                // Picking a fertiliser is one of only two places that refresh the totals. Editing
                // the rate or capacity does not.
                calcTotalInTank()
            }
        }

        FertilisersDialogFragment.newInstance(listener, spreadingInput!!.fertiliserId,
                ArrayList(filteredFertilisers)).show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Shows the rate units for the current unit system: 5 metric, 7 imperial, or all 12 with
     * metric first. Each list's order must match both index mappings below. For example, flozAc is
     * index 0 in the imperial list but 5 in the combined one.
     */
    private fun applicationRateUnitsClicked() {
        val imperialRates = arrayOf<CharSequence>(ApplicationRateUnits.flozAc.string(),
                ApplicationRateUnits.qtAc.string(),
                ApplicationRateUnits.ptAc.string(),
                ApplicationRateUnits.ozAc.string(),
                ApplicationRateUnits.ozHa.string(),
                ApplicationRateUnits.lbAc.string(),
                ApplicationRateUnits.lbHa.string())
        val metricRates = arrayOf<CharSequence>(ApplicationRateUnits.mlHa.string(),
                ApplicationRateUnits.lHa.string(),
                ApplicationRateUnits.gHa.string(),
                ApplicationRateUnits.kgHa.string(),
                ApplicationRateUnits.tHa.string())
        // Starts empty. Only the combined branch builds it by appending both arrays.
        var rates = arrayOf<CharSequence>()

        // A var because the single-choice callback overwrites it, and the OK handler reads it
        // later.
        var selectedIndex = 0
        when (Factory.general.units()) {
            Units.Metric -> {
                rates = metricRates
                // Units outside the shown list fall back to index 0, so the first entry is
                // preselected.
                selectedIndex = when (spreadingInput!!.rateUnits) {
                    ApplicationRateUnits.mlHa -> 0
                    ApplicationRateUnits.lHa -> 1
                    ApplicationRateUnits.gHa -> 2
                    ApplicationRateUnits.kgHa -> 3
                    ApplicationRateUnits.tHa -> 4
                    else -> 0
                }
            }
            Units.Imperial -> {
                rates = imperialRates
                selectedIndex = when (spreadingInput!!.rateUnits) {
                    ApplicationRateUnits.flozAc -> 0
                    ApplicationRateUnits.qtAc -> 1
                    ApplicationRateUnits.ptAc -> 2
                    ApplicationRateUnits.ozAc -> 3
                    ApplicationRateUnits.ozHa -> 4
                    ApplicationRateUnits.lbAc -> 5
                    ApplicationRateUnits.lbHa -> 6
                    else -> 0
                }
            }
            else -> {
                for (rate in metricRates) {
                    rates += rate
                }
                for (rate in imperialRates) {
                    rates += rate
                }

                selectedIndex = when (spreadingInput!!.rateUnits) {
                    ApplicationRateUnits.mlHa -> 0
                    ApplicationRateUnits.lHa -> 1
                    ApplicationRateUnits.gHa -> 2
                    ApplicationRateUnits.kgHa -> 3
                    ApplicationRateUnits.tHa -> 4
                    ApplicationRateUnits.flozAc -> 5
                    ApplicationRateUnits.qtAc -> 6
                    ApplicationRateUnits.ptAc -> 7
                    ApplicationRateUnits.ozAc -> 8
                    ApplicationRateUnits.ozHa -> 9
                    ApplicationRateUnits.lbAc -> 10
                    ApplicationRateUnits.lbHa -> 11
                    else -> 0
                }
            }
        }

        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setTitle("Application Units")
        alertBuilder.setSingleChoiceItems(rates, selectedIndex) { _, which ->
            selectedIndex = which
        }
        // An empty listener keeps the button. Its real handler is attached after show(), so an
        // invalid choice can leave the picker open.
        alertBuilder.setPositiveButton("OK") { _, _ -> }

        val alertDialog = alertBuilder.create()
        alertDialog.show()

        val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.setOnClickListener {
            // Factory.general.units() is read again here. If it changed while the picker was open,
            // the index would map into a different list.
            val units = when (Factory.general.units()) {
                Units.Metric -> {
                    when (selectedIndex) {
                        0 -> ApplicationRateUnits.mlHa
                        1 -> ApplicationRateUnits.lHa
                        2 -> ApplicationRateUnits.gHa
                        3 -> ApplicationRateUnits.kgHa
                        4 -> ApplicationRateUnits.tHa
                        else -> ApplicationRateUnits.mlHa
                    }
                }
                Units.Imperial -> {
                    when (selectedIndex) {
                        0 -> ApplicationRateUnits.flozAc
                        1 -> ApplicationRateUnits.qtAc
                        2 -> ApplicationRateUnits.ptAc
                        3 -> ApplicationRateUnits.ozAc
                        4 -> ApplicationRateUnits.ozHa
                        5 -> ApplicationRateUnits.lbAc
                        6 -> ApplicationRateUnits.lbHa
                        else -> ApplicationRateUnits.flozAc
                    }
                }
                else -> {
                    when (selectedIndex) {
                        0 -> ApplicationRateUnits.mlHa
                        1 -> ApplicationRateUnits.lHa
                        2 -> ApplicationRateUnits.gHa
                        3 -> ApplicationRateUnits.kgHa
                        4 -> ApplicationRateUnits.tHa
                        5 -> ApplicationRateUnits.flozAc
                        6 -> ApplicationRateUnits.qtAc
                        7 -> ApplicationRateUnits.ptAc
                        8 -> ApplicationRateUnits.ozAc
                        9 -> ApplicationRateUnits.ozHa
                        10 -> ApplicationRateUnits.lbAc
                        11 -> ApplicationRateUnits.lbHa
                        else -> ApplicationRateUnits.mlHa
                    }
                }
            }
            
            // The choice is checked against the chosen fertiliser's inventory units. With no
            // fertiliser chosen, any units are accepted.
            fertiliser?.let {
                if (!units.isRateValid(it.currentInventoryUnits)) {
                    val alert = AlertDialog.Builder(context)
                    alert.setTitle("Invalid Rate")
                    alert.setMessage("Cannot set rate to ${units.string()}" +
                            " as it is not convertible to fertiliser's inventory of ${fertiliser!!.currentInventoryUnits.string()}")
                    alert.setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                    }
                    alert.create().show()
                    // Leaves the picker open and spreadingInput.rateUnits unchanged.
                    return@setOnClickListener
                }
            }

            // Only the working copy changes here. The database is written later by doneClicked.
            spreadingInput!!.rateUnits = units

            val view = dialogView!!
            val applicationRateUnitsTextView = view.findViewById<TextView>(R.id.application_rate_units_text_view)
            applicationRateUnitsTextView.text = units.string()

            alertDialog.dismiss()
        }
    }

    /**
     * Works like the rate-unit picker: 3 metric, 2 imperial, or 5 combined in Litres, Kilograms,
     * Tonnes, Gallons, Pounds order. It does no validation, so the builder's listener is enough,
     * and the picker closes after any choice.
     */
    private fun tankCapacityUnitsClicked() {
        val imperialUnits = arrayOf<CharSequence>(TankUnits.Gallons.string(), TankUnits.Pounds.string())
        val metricUnits = arrayOf<CharSequence>(TankUnits.Litres.string(), TankUnits.Kilograms.string(), TankUnits.Tonnes.string())
        var units = arrayOf<CharSequence>()
        var selectedIndex = 0

        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setTitle("Tank Units")
        when (Factory.general.units()) {
            Units.Metric -> {
                units = metricUnits
                selectedIndex = when (spreadingInput!!.tankUnits) {
                    TankUnits.Litres -> 0
                    TankUnits.Kilograms -> 1
                    TankUnits.Tonnes -> 2
                    else -> 0
                }
            }
            Units.Imperial -> {
                units = imperialUnits
                selectedIndex = when (spreadingInput!!.tankUnits) {
                    TankUnits.Gallons -> 0
                    TankUnits.Pounds -> 1
                    else -> 0
                }
            }
            else -> {
                for (unit in metricUnits) {
                    units += unit
                }
                for (unit in imperialUnits) {
                    units += unit
                }
                selectedIndex = when (spreadingInput!!.tankUnits) {
                    TankUnits.Litres -> 0
                    TankUnits.Kilograms -> 1
                    TankUnits.Tonnes -> 2
                    TankUnits.Gallons -> 3
                    TankUnits.Pounds -> 4
                    else -> 0
                }
            }
        }
        alertBuilder.setSingleChoiceItems(units, selectedIndex) { _, which ->
            selectedIndex = which
        }
        // Maps the chosen index back to TankUnits with the same list order used for the
        // preselection above.
        alertBuilder.setPositiveButton("OK") { _, _ ->
            val tankUnits = when (Factory.general.units()) {
                Units.Metric -> {
                    when (selectedIndex) {
                        0 -> TankUnits.Litres
                        1 -> TankUnits.Kilograms
                        2 -> TankUnits.Tonnes
                        else -> TankUnits.Litres
                    }
                }
                Units.Imperial -> {
                    when (selectedIndex) {
                        0 -> TankUnits.Gallons
                        1 -> TankUnits.Pounds
                        else -> TankUnits.Gallons
                    }
                }
                else -> {
                    when (selectedIndex) {
                        0 -> TankUnits.Litres
                        1 -> TankUnits.Kilograms
                        2 -> TankUnits.Tonnes
                        3 -> TankUnits.Gallons
                        4 -> TankUnits.Pounds
                        else -> TankUnits.Litres
                    }
                }
            }

            spreadingInput!!.tankUnits = tankUnits

            val view = dialogView!!
            val tankBinCapacityUnitsTextView = view.findViewById<TextView>(R.id.tank_bin_capacity_units_text_view)
            tankBinCapacityUnitsTextView.text = tankUnits.string()
        }
        alertBuilder.create().show()
    }

    /**
     * Needs fertiliser to be non-null, which the OK handler checks first. It saves nothing when
     * the rate units can't convert to the fertiliser's inventory units.
     */
    private fun doneClicked() {
        if (!spreadingInput!!.rateUnits.isRateValid(fertiliser!!.currentInventoryUnits)) {
            val alert = AlertDialog.Builder(context)
            alert.setTitle("Invalid Rate")
            alert.setMessage("Cannot set rate to ${spreadingInput!!.rateUnits.string()}" +
                    " as it is not convertible to fertiliser's inventory of ${fertiliser!!.currentInventoryUnits.string()}")
            alert.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            alert.create().show()
            return
        }

        // The id and name are taken from fertiliser rather than spreadingInput, so the saved pair
        // always names the current choice.
        val map = hashMapOf<String, Any>(
                "fertiliserId" to fertiliser!!.id,
                "name" to fertiliser!!.name,
                "batchNo" to spreadingInput!!.batchNo,
                "rate" to spreadingInput!!.rate,
                "rateUnits" to spreadingInput!!.rateUnits.ordinal,
                "tankName" to spreadingInput!!.tankName,
                "tankCapacity" to spreadingInput!!.tankCapacity,
                "tankUnits" to spreadingInput!!.tankUnits.ordinal
        )

        val activityService = FirebaseDatabase.getInstance()
        // An empty id means the input was never stored. push() creates a new child with a
        // generated key under "inputs".
        if (spreadingInput!!.id.isNotEmpty()) {
            // The spreading's url locates it in the database, and the existing input lives at
            // "inputs/<id>" beneath it.
            val spreadingInputRef = activityService.getReferenceFromUrl(spreading!!.url).child("inputs/${spreadingInput!!.id}")
            spreadingInput!!.update(map, spreadingInputRef)
        } else {
            val spreadingInputRef = activityService.getReferenceFromUrl(spreading!!.url).child("inputs").push()
            spreadingInput!!.update(map, spreadingInputRef)
        }
    }

    /**
     * Runs only when both rate and tank capacity differ from the -1 sentinel. Otherwise both
     * fields keep their previous text.
     */
    private fun calcTotalInTank() {
        spreadingInput?.let { input ->
            if (input.rate != -1.0) {
                if (input.tankCapacity != -1.0) {
                    val view = dialogView!!
                    val totalTextView = view.findViewById<TextView>(R.id.total_in_tank_text_view)
                    totalTextView.text = input.computeArea()
                    totalInTankCalculated = true

                    val estimatedAmountRequiredTextView = view.findViewById<TextView>(R.id.estimated_amount_required_text_view)

                    // With no paddock area (totalSize 0 or less), a prompt replaces the estimate.
                    if (totalSize > 0) {
                        estimatedAmountRequiredTextView.text = input.computeAmount(totalSize)
                    } else {
                        estimatedAmountRequiredTextView.text = "Please add paddocks"
                    }
                }
            }
        }
    }

    /**
     * currentValue is captured once, when the listeners are set up. Later edits are compared with
     * the latest value stored, starting from it. For example, with a starting batch "A", typing "B"
     * stores "B", and typing "A" again stores "A". Empty text never calls
     * back, so clearing a field keeps the last stored value.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String,
                                       callback: OnEditTextStringValueChange?) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val editTextView = v as EditText

                if (editTextView.text.isNotEmpty()) {
                    val value = editTextView.text.toString()
                    if (value != savedValue) {
                        savedValue = value
                        callback?.onValueChangeListener(value)
                    }
                }
            }

            // Returning false leaves the Done action unconsumed, so the keyboard's default
            // handling still runs.
            false
        }

        // The OK handler clears focus to trigger this path, which stores text typed without
        // pressing Done.
        editText.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val editTextView = v as EditText

                if (editTextView.text.isNotEmpty()) {
                    val value = editTextView.text.toString()
                    if (value != savedValue) {
                        savedValue = value
                        callback?.onValueChangeListener(value)
                    }
                }
            }
        }
    }

    /**
     * Same rules as the String version, but text must parse as a Double. Both listeners share
     * savedValue, so "2.50" sent by Done and then by focus loss calls back only once, since 2.5
     * equals the saved value.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double,
                                       callback: OnEditTextValueChange?) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val editTextView = v as EditText

                if (editTextView.text.isNotEmpty()) {
                    // Partial input such as "." is not a number and is ignored.
                    val value = editTextView.text.toString().toDoubleOrNull()
                    if (value != null && value != savedValue) {
                        savedValue = value
                        callback?.onValueChangeListener(value)
                    }
                }
            }

            false
        }

        editText.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val editTextView = v as EditText

                if (editTextView.text.isNotEmpty()) {
                    // Text that does not parse, such as "-" or ".", is dropped here too.
                    val value = editTextView.text.toString().toDoubleOrNull()
                    if (value != null && value != savedValue) {
                        savedValue = value
                        callback?.onValueChangeListener(value)
                    }
                }
            }
        }
    }

    /**
     * Callbacks used by setupEditTextListeners to write a changed field into spreadingInput.
     */
    interface OnEditTextStringValueChange {

        fun onValueChangeListener(value: String)
    }

    interface OnEditTextValueChange {

        fun onValueChangeListener(value: Double)
    }
}
