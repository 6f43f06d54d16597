/*
 * Shows a dialog for adding or editing one input of a Planting (a chosen category item,
 * application rate, seed conversion and tank details) and writes it to the Firebase Realtime
 * Database. The caller passes the planting, the input's index (-1 for a new input), the total area
 * and the chemical and fertiliser lists through newInstance, and onCreate reads them back and
 * picks the PlantingInput being edited. onCreateDialog fills the views and wires field listeners
 * that update plantingInput and call calcTotalInTank to refresh the coverage and total estimates,
 * while separate pickers replace the unit enums. Pressing OK runs field checks, then doneClicked,
 * which rereads every field, checks the rate units against the item's inventory units and saves.
 * The dialog stays open whenever a check fails.
 */
package com.milenia.farmsimple.paddockActivities.planting

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.activities.InputCategory
import com.milenia.farmsimple.models.activities.PlanterRateUnits
import com.milenia.farmsimple.models.activities.PlanterTankUnits
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.PlantingInput
import com.milenia.farmsimple.models.activities.SeedsConversionUnits
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

/**
 * Fragment to enter Planting input details such as seed variety, fertiliser or chemical inputs
 */

class PlantingInputFragment : BaseDialogFragment() {
    /**
     * Callback for numeric fields, called by the Double overload of setupEditTextListeners only
     * when the parsed value differs from the value captured at setup.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value : Double)
    }

    /**
     * Callback for text fields; the String overload of setupEditTextListeners calls it with the
     * raw text when it differs from the text captured at setup.
     */
    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value : String)
    }

    /**
     * Passed to SelectPlantingInputFragment; it receives the PlantingInput returned there, which
     * then becomes the object this dialog edits.
     */
    interface OnInputCategoryInteractionListener {
        fun onInputCategoryInteractionListener(plantingInput: PlantingInput)
    }

    interface OnFertiliserListInteractionListener {
        fun onListInteractionListener(selectedFertiliser: Fertiliser?)
    }

    /**
     * Planting that owns the input; its url locates the Firebase node that doneClicked writes
     * under, and the field setup is skipped while it is null.
     */
    private var planting : Planting? = null
    /**
     * Input being edited; the listeners read it through this property at call time, so replacing
     * it in inputCategoryClicked redirects all later edits and the save to the new object.
     */
    private var plantingInput : PlantingInput? = null
    /**
     * Total area passed to computeAmount for the estimated total required; 0.0 or less shows a
     * prompt to add paddocks instead.
     */
    private var totalSize = 0.0
    private var alertDialog: AlertDialog? = null
    private var dialogView : View? = null
    private var totalInTankCalculated = false
    /**
     * Lookup lists for plantingInputRateUnitsValid, searched by id to find the chosen item's
     * inventory units.
     */
    private var chemicals : ArrayList<Chemical>? = null
    private var fertilisers : ArrayList<Fertiliser>? = null
    /**
     * Position of the input in planting.inputs, or -1 for a new input; it also decides whether the
     * category picker opens on start.
     */
    private var inputIndex = -1
    /**
     * Keeps onStart, which can run more than once for the same fragment, from opening the category
     * picker a second time.
     */
    private var categoryPickerOpened = false

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    companion object {
        const val ARG_PLANTING : String         = "planting"
        const val ARG_INPUT_INDEX : String      = "input_index"
        const val ARG_TOTAL_SIZE : String       = "total_size"
        const val ARG_CHEMICALS : String        = "chemicals"
        const val ARG_FERTILISERS : String      = "fertilisers"
        /**
         * Packs every value into the arguments Bundle so they come back in onCreate, including
         * when the system recreates the fragment; Planting, Chemical and Fertiliser must be
         * Parcelable for this.
         */
        fun newInstance(planting : Planting, inputIndex: Int, totalSize : Double, chemicals : ArrayList<Chemical>, fertilisers : ArrayList<Fertiliser>): PlantingInputFragment {
            val frag = PlantingInputFragment()
            val args = Bundle()
            args.putParcelable(ARG_PLANTING, planting)
            args.putInt(ARG_INPUT_INDEX, inputIndex)
            args.putDouble(ARG_TOTAL_SIZE, totalSize)
            args.putParcelableArrayList(ARG_CHEMICALS, chemicals)
            args.putParcelableArrayList(ARG_FERTILISERS, fertilisers)
            frag.arguments = args

            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments every field keeps its default, leaving planting null and inputIndex at
        // -1.
        arguments?.let {
            planting = requireArguments().getParcelable(ARG_PLANTING)
            inputIndex = requireArguments().getInt(ARG_INPUT_INDEX)
            totalSize = requireArguments().getDouble(ARG_TOTAL_SIZE)
            chemicals = requireArguments().getParcelableArrayList(ARG_CHEMICALS)
            fertilisers = requireArguments().getParcelableArrayList(ARG_FERTILISERS)
            // A new input starts from a default PlantingInput; an existing one is taken through
            // copy(), so edits are made on that result rather than on the element held in
            // planting.inputs.
            plantingInput = if (inputIndex == -1) {
                PlantingInput()
            } else {
                planting!!.inputs[inputIndex].copy()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with a null parent because AlertDialog supplies the container; kept in
        // dialogView so every later lookup uses these same views.
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_planting_input_detail, null)
        val alertDialogBuilder =
            AlertDialog.Builder(activity)
        // The title is set only when a planting was supplied.
        if (planting!=null) {
            alertDialogBuilder.setTitle("Input")
        }
        alertDialogBuilder.setView(dialogView)
        val view = dialogView!!
        // Fields are filled and listeners attached before the dialog is created, so values are in
        // place when it first shows.
        setupPlantingInputDetails(view)

        alertDialogBuilder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }
        // The null listener is replaced in the show listener below; a listener set here would let
        // AlertDialog dismiss itself after every click, even when validation fails.
        alertDialogBuilder.setPositiveButton("OK", null)
        alertDialog = alertDialogBuilder.create()
        // The positive button is reachable through getButton only once the dialog is showing,
        // which is why the override is attached in OnShowListener.
        alertDialog!!.setOnShowListener {
            //Override the 'OK' onClickListener so that we can keep the dialog open if validation fails
            val button = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener{
                val applicationRate = dialogView!!.findViewById<TextView>(R.id.application_rate_edit_text).text.toString()

                // Checks run in order: category, then the chosen item's id, then the rate text, so
                // the first missing value is the one reported. A rate of '.' alone is rejected
                // here before doneClicked parses the text.
                if (plantingInput!!.category == InputCategory.None) {
                    GeneralHelper.Factory.displayErrorAlert(context, "The input category was not specified")
                } else if (plantingInput!!.categoryId.isEmpty()) {
                    GeneralHelper.Factory.displayErrorAlert(context, "A '${plantingInput!!.category.string()}' was not specified")
                } else if (applicationRate.isEmpty() || applicationRate == ".") {
                    GeneralHelper.Factory.displayErrorAlert(context, "The application rate was not specified")
                } else if (doneClicked()) {
                    alertDialog!!.dismiss()
                }
            }
        }
        return alertDialog!!
    }

    override fun onStart() {
        super.onStart()
        // Give a size to the dialog window
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        // MATCH_PARENT width lets the form use the full screen width; the dialog window exists by
        // onStart, so the layout can be applied here.
        dialog!!.window!!.setLayout(width, height)

        //If this is a new input, open up the picker to choose an input, once only
        if (planting != null && inputIndex == -1 && !categoryPickerOpened) {
            categoryPickerOpened = true
            inputCategoryClicked()
        }
    }

    /**
     * Fills each field from plantingInput and attaches its listeners; when planting is null
     * nothing is set up. Numeric fields stay empty when their stored value is 0.0 or less, so the
     * hint shows instead of a zero.
     */
    private fun setupPlantingInputDetails(view : View) {
        if (planting!=null) {
            val inputCategoryTitle = view.findViewById<TextView>(R.id.input_category_type)
            val inputCategoryName = view.findViewById<TextView>(R.id.input_category)

            // Existing inputs show their category and name and get estimates at once; new ones
            // show placeholders until a category is chosen and a rate entered.
            if (inputIndex != -1) {
                inputCategoryTitle.text = plantingInput!!.category.title()
                inputCategoryName.text = plantingInput!!.name
                calcTotalInTank()
            } else {
                inputCategoryTitle.text = getString(R.string.category)
                inputCategoryName.text = getString(R.string.select)

                val estimatedTankCoverage = view.findViewById<TextView>(R.id.estimated_tank_coverage_text_view)
                estimatedTankCoverage.text = "-"

                val estimatedTotalRequired = view.findViewById<TextView>(R.id.estimated_total_required_text_view)
                estimatedTotalRequired.text = "-"
            }
            // Tapping the name reopens the category picker at any time, for new and existing
            // inputs alike.
            inputCategoryName.setOnClickListener { inputCategoryClicked() }

            //Application Rate
            val applicationRate = view.findViewById<EditText>(R.id.application_rate_edit_text)
            if (plantingInput!!.rate> 0.0) {
                applicationRate.setText(GeneralHelper.Factory.doubleToString(plantingInput!!.rate))
            }

            // The starting value passed here is what later edits are compared against; a changed
            // rate stores the value and refreshes both estimates.
            setupEditTextListeners(applicationRate, if (plantingInput != null && plantingInput!!.rate > 0.0) plantingInput!!.rate else 0.0, object :
                OnEditTextValueChange {
                override fun onValueChangeListener(value: Double) {
                    plantingInput!!.rate = value
                    calcTotalInTank()
                }
            })

            //Application Rate Units
            val plantingApplicationRateUnits = view.findViewById<TextView>(R.id.application_rate_units_text_view)
            // The label shows the stored unit; tapping it opens the picker that may change it.
            plantingApplicationRateUnits.text = plantingInput!!.rateUnits.string()
            plantingApplicationRateUnits.setOnClickListener { applicationRateUnitsClicked() }

            //Seed Conversion
            val seedConversionRate = view.findViewById<EditText>(R.id.seed_conversion_rate_edit_text)
            if (plantingInput!!.seedConversion > 0.0) {
                seedConversionRate.setText(GeneralHelper.Factory.doubleToString(plantingInput!!.seedConversion))
            } else {
                seedConversionRate.setText("")
            }

            // A seed conversion change affects the estimates, so it also recalculates them.
            setupEditTextListeners(seedConversionRate, if (plantingInput != null && plantingInput!!.seedConversion > 0.0) plantingInput!!.seedConversion else 0.0, object :
                OnEditTextValueChange {
                override fun onValueChangeListener(value: Double) {
                    plantingInput!!.seedConversion = value
                    calcTotalInTank()
                }
            })

            //Seed Conversion Units
            val seedConversionRateUnits = view.findViewById<TextView>(R.id.seed_conversion_rate_units_text_view)
            seedConversionRateUnits.text = plantingInput!!.seedConversionUnits.string()
            seedConversionRateUnits.setOnClickListener { seedConversionUnitsClicked() }

            // Hides the seed conversion row unless the current rate unit counts seeds.
            checkSeedConversionShouldBeVisible()

            //Tank Bin Name
            val tankBinName = view.findViewById<EditText>(R.id.tank_bin_name_edit_text)
            tankBinName.setText(plantingInput!!.tankName)

            // The tank name affects no estimate, so its listener only stores the text.
            setupEditTextListeners(tankBinName, plantingInput?.tankName ?: "", object :
                OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    plantingInput!!.tankName = value
                }
            })

            //Tank Bin Capacity
            val tankBinCapacity = view.findViewById<EditText>(R.id.tank_bin_capacity_edit_text)
            if (plantingInput!!.tankCapacity > 0.0) {
                tankBinCapacity.setText(GeneralHelper.Factory.doubleToString(plantingInput!!.tankCapacity))
            }

            // Capacity feeds computeArea; a change refreshes the tank coverage estimate.
            setupEditTextListeners(tankBinCapacity, if (plantingInput != null && plantingInput!!.tankCapacity > 0.0) plantingInput!!.tankCapacity else 0.0, object :
                OnEditTextValueChange {
                override fun onValueChangeListener(value: Double) {
                    plantingInput!!.tankCapacity = value
                    calcTotalInTank()
                }
            })

            //Tank Bin Units
            val tankBinUnits = view.findViewById<TextView>(R.id.tank_bin_capacity_units_text_view)
            tankBinUnits.text = plantingInput!!.tankUnits.string()
            tankBinUnits.setOnClickListener { tankCapacityUnitsClicked() }
        }
    }

    /**
     * Seed conversion only applies to seeds-based rates: the row is VISIBLE for SeedsHa and
     * SeedsAc and GONE otherwise, so the hidden row takes no layout space.
     */
    private fun checkSeedConversionShouldBeVisible() {
        val seedConversionLayout = dialogView!!.findViewById<LinearLayout>(R.id.seed_conversion_layout)

        if ((plantingInput!!.rateUnits == PlanterRateUnits.SeedsHa) || (plantingInput!!.rateUnits == PlanterRateUnits.SeedsAc)) {
            seedConversionLayout.visibility = View.VISIBLE
        } else {
            seedConversionLayout.visibility = View.GONE
        }
    }

    /**
     * Opens SelectPlantingInputFragment with the current input; when it returns, the category
     * title and name labels are updated, showing the 'select' text while the category is still
     * None.
     */
    private fun inputCategoryClicked() {
        val input = plantingInput!!

        val sfFrag = SelectPlantingInputFragment.newInstance(input, object : OnInputCategoryInteractionListener {
            override fun onInputCategoryInteractionListener(plantingInput: PlantingInput) {
                // Looked up through the Dialog here, which holds the same inflated views as
                // dialogView.
                val inputCategoryTitle = dialog!!.findViewById<TextView>(R.id.input_category_type)
                val inputCategoryName = dialog!!.findViewById<TextView>(R.id.input_category)

                // Replaces the edited object with the returned one, so the OK checks on category
                // and categoryId read the picker's result.
                this@PlantingInputFragment.plantingInput = plantingInput
                inputCategoryTitle.text = plantingInput.category.title()
                if (plantingInput.category == InputCategory.None) {
                    inputCategoryName.text = getString(R.string.select)
                } else {
                    inputCategoryName.text = plantingInput.name
                }
            }
        })
        // Shown through the activity's support FragmentManager, so the host must be a
        // FragmentActivity; requireActivity throws if the fragment is no longer attached.
        sfFrag.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Lets the user pick a rate unit from the list for their preferred unit system, then keeps the
     * choice only if plantingInputRateUnitsValid accepts it.
     */
    private fun applicationRateUnitsClicked() {
        // The order of both arrays must match the index tables below and in the OK handler; moving
        // an entry breaks the mapping between list position and enum constant.
        val tonneUnits = arrayOf(PlanterRateUnits.THa.string(),
            PlanterRateUnits.KgHa.string(),
            PlanterRateUnits.GHa.string(),
            PlanterRateUnits.LHa.string(),
            PlanterRateUnits.MlHa.string(),
            PlanterRateUnits.SeedsHa.string()
        )

        val acreUnits = arrayOf(PlanterRateUnits.LbAc.string(),
            PlanterRateUnits.BuAc.string(),
            PlanterRateUnits.GalAc.string(),
            PlanterRateUnits.OzAc.string(),
            PlanterRateUnits.SeedsAc.string(),
            PlanterRateUnits.FlozAc.string()
        )

        // Initial item selected
        var selectedItemIndex = 0
        val units : Array<String>

        // Any preference other than Metric or Imperial shows both lists joined, 12 entries with
        // the acre units starting at index 6.
        val preferredUnits = GeneralHelper.Factory.getGeneral().units()

        when (preferredUnits) {
            Units.Metric -> {
                units = tonneUnits
                // A stored unit from the other system falls to index 0; for example LbAc under
                // Metric preselects THa.
                selectedItemIndex = when (plantingInput!!.rateUnits) {
                    PlanterRateUnits.KgHa -> 1
                    PlanterRateUnits.GHa -> 2
                    PlanterRateUnits.LHa -> 3
                    PlanterRateUnits.MlHa -> 4
                    PlanterRateUnits.SeedsHa -> 5
                    else -> 0
                }
            }
            Units.Imperial -> {
                units = acreUnits
                selectedItemIndex = when (plantingInput!!.rateUnits) {
                    PlanterRateUnits.LbAc -> 0
                    PlanterRateUnits.BuAc -> 1
                    PlanterRateUnits.GalAc -> 2
                    PlanterRateUnits.OzAc -> 3
                    PlanterRateUnits.SeedsAc -> 4
                    PlanterRateUnits.FlozAc -> 5
                    else -> 0
                }
            }
            else -> {
                units = tonneUnits + acreUnits
                // This when has no else, so it must name every PlanterRateUnits constant; adding a
                // constant needs an entry here as well as in the arrays above.
                selectedItemIndex = when (plantingInput!!.rateUnits) {
                    PlanterRateUnits.THa -> 0
                    PlanterRateUnits.KgHa -> 1
                    PlanterRateUnits.GHa -> 2
                    PlanterRateUnits.LHa -> 3
                    PlanterRateUnits.MlHa -> 4
                    PlanterRateUnits.SeedsHa -> 5
                    PlanterRateUnits.LbAc -> 6
                    PlanterRateUnits.BuAc -> 7
                    PlanterRateUnits.GalAc -> 8
                    PlanterRateUnits.OzAc -> 9
                    PlanterRateUnits.SeedsAc -> 10
                    PlanterRateUnits.FlozAc -> 11
                }
            }
        }

        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle("Application Units")

        // The click handler only records the highlighted index; nothing is applied until OK is
        // pressed.
        alertDialogBuilder.setSingleChoiceItems(units, selectedItemIndex
        ) { dialog, which ->
            // Update the current focused item's index
            selectedItemIndex = which
        }
        alertDialogBuilder.setPositiveButton("OK", null)
        
        val dialog = alertDialogBuilder.create()

        // Shown before getButton is called, because the positive button is only available once the
        // dialog is showing.
        dialog.show()

        //Override the OK onClickListener so we can keep dialog open in case of validation issues
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The preference is read again and the index mapped back with the same tables; for
            // example under Imperial index 4 gives SeedsAc, and under the joined list index 6
            // gives LbAc.
            val newRateUnits = when (GeneralHelper.Factory.getGeneral().units()) {
                Units.Metric -> when (selectedItemIndex) {
                    0    -> PlanterRateUnits.THa
                    1    -> PlanterRateUnits.KgHa
                    2    -> PlanterRateUnits.GHa
                    3    -> PlanterRateUnits.LHa
                    4    -> PlanterRateUnits.MlHa
                    5    -> PlanterRateUnits.SeedsHa
                    else -> PlanterRateUnits.THa
                }
                Units.Imperial -> when (selectedItemIndex) {
                    0    -> PlanterRateUnits.LbAc
                    1    -> PlanterRateUnits.BuAc
                    2    -> PlanterRateUnits.GalAc
                    3    -> PlanterRateUnits.OzAc
                    4    -> PlanterRateUnits.SeedsAc
                    5    -> PlanterRateUnits.FlozAc
                    else -> PlanterRateUnits.LbAc
                }
                else -> when (selectedItemIndex) {
                    0    -> PlanterRateUnits.THa
                    1    -> PlanterRateUnits.KgHa
                    2    -> PlanterRateUnits.GHa
                    3    -> PlanterRateUnits.LHa
                    4    -> PlanterRateUnits.MlHa
                    5    -> PlanterRateUnits.SeedsHa
                    6    -> PlanterRateUnits.LbAc
                    7    -> PlanterRateUnits.BuAc
                    8    -> PlanterRateUnits.GalAc
                    9    -> PlanterRateUnits.OzAc
                    10   -> PlanterRateUnits.SeedsAc
                    11   -> PlanterRateUnits.FlozAc
                    else -> PlanterRateUnits.THa
                }
            }

            // When rejected, plantingInputRateUnitsValid shows its own alert and this picker stays
            // open for another choice.
            if (plantingInputRateUnitsValid(newRateUnits)) {
                plantingInput!!.rateUnits = newRateUnits
                val plantingApplicationRateUnits = dialogView!!.findViewById<TextView>(R.id.application_rate_units_text_view)
                plantingApplicationRateUnits.text = newRateUnits.string()

                // Switching to or from a seeds unit changes whether the seed conversion row is
                // shown.
                checkSeedConversionShouldBeVisible()
                calcTotalInTank()
                dialog.dismiss()
            }
        }
    }

    /**
     * Picks kilograms or pounds as the seed conversion unit; unlike the rate picker, the choice is
     * applied without any validation and the standard OK closes the dialog.
     */
    private fun seedConversionUnitsClicked() {
        val units = arrayOf(SeedsConversionUnits.Kg.string(),
            SeedsConversionUnits.Lb.string()
        )

        // Initial item selected
        var selectedItemIndex = when(plantingInput!!.seedConversionUnits) {
            SeedsConversionUnits.Kg   -> 0
            SeedsConversionUnits.Lb   -> 1
        }

        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle("Seed Conversion Units")

        alertDialogBuilder.setSingleChoiceItems(units, selectedItemIndex
        ) { dialog, which ->
            // Update the current focused item's index
            selectedItemIndex = which
        }
        // Stores the chosen unit, updates its label and recalculates the estimates.
        alertDialogBuilder.setPositiveButton("OK") { dialog, which ->
            val newSeedConversionUnits = when (selectedItemIndex) {
                0    -> SeedsConversionUnits.Kg
                1    -> SeedsConversionUnits.Lb
                else -> SeedsConversionUnits.Kg
            }
            plantingInput!!.seedConversionUnits = newSeedConversionUnits
            val plantingSeedConversionUnits = dialogView!!.findViewById<TextView>(R.id.seed_conversion_rate_units_text_view)
            plantingSeedConversionUnits.text = newSeedConversionUnits.string()
            calcTotalInTank()
        }

        val dialog = alertDialogBuilder.create()
        dialog.show()
    }

    /**
     * Picks the tank unit from the preferred system's list, with Seeds always offered last.
     */
    private fun tankCapacityUnitsClicked() {
        val tonneUnits = arrayOf(PlanterTankUnits.Tonnes.string(),
            PlanterTankUnits.Kilograms.string(),
            PlanterTankUnits.Litres.string()
        )

        val acreUnits = arrayOf(
            PlanterTankUnits.Bushels.string(),
            PlanterTankUnits.Gallons.string(),
            PlanterTankUnits.Pounds.string()
        )

        val seedsUnits = arrayOf(PlanterTankUnits.Seeds.string())

        // Initial item selected
        var selectedItemIndex = 0

        // Seeds is appended to each list, so its index depends on the system: 3 under Metric or
        // Imperial and 6 when both lists are shown.
        val units : Array<String> =
            when (GeneralHelper.Factory.getGeneral().units()) {
                Units.Metric -> {
                    // A unit from the other system preselects index 0, which is Tonnes under
                    // Metric.
                    selectedItemIndex = when (plantingInput!!.tankUnits) {
                        PlanterTankUnits.Tonnes -> 0
                        PlanterTankUnits.Kilograms -> 1
                        PlanterTankUnits.Litres -> 2
                        PlanterTankUnits.Seeds -> 3
                        else -> 0
                    }
                    tonneUnits + seedsUnits
                }
                Units.Imperial -> {
                    selectedItemIndex = when (plantingInput!!.tankUnits) {
                        PlanterTankUnits.Bushels -> 0
                        PlanterTankUnits.Gallons -> 1
                        PlanterTankUnits.Pounds -> 2
                        PlanterTankUnits.Seeds -> 3
                        else -> 0
                    }
                    acreUnits + seedsUnits
                }
                else -> {
                    // No else branch, so this when must cover every PlanterTankUnits constant.
                    selectedItemIndex = when (plantingInput!!.tankUnits) {
                        PlanterTankUnits.Tonnes -> 0
                        PlanterTankUnits.Kilograms -> 1
                        PlanterTankUnits.Litres -> 2
                        PlanterTankUnits.Bushels -> 3
                        PlanterTankUnits.Gallons -> 4
                        PlanterTankUnits.Pounds -> 5
                        PlanterTankUnits.Seeds -> 6
                    }
                    tonneUnits + acreUnits + seedsUnits
                }
            }

        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle("Tank Units")

        alertDialogBuilder.setSingleChoiceItems(units, selectedItemIndex
        ) { dialog, which ->
            // Update the current focused item's index
            selectedItemIndex = which
        }
        // Tank units are not checked against inventory; the index is mapped back with the same
        // tables, then the label and estimates refresh.
        alertDialogBuilder.setPositiveButton("OK") { dialog, which ->
            plantingInput!!.tankUnits = when (GeneralHelper.Factory.getGeneral().units()) {
                Units.Metric -> when (selectedItemIndex) {
                    0 -> PlanterTankUnits.Tonnes
                    1 -> PlanterTankUnits.Kilograms
                    2 -> PlanterTankUnits.Litres
                    3 -> PlanterTankUnits.Seeds
                    else -> PlanterTankUnits.Tonnes
                }
                Units.Imperial -> when (selectedItemIndex) {
                    0 -> PlanterTankUnits.Bushels
                    1 -> PlanterTankUnits.Gallons
                    2 -> PlanterTankUnits.Pounds
                    3 -> PlanterTankUnits.Seeds
                    else -> PlanterTankUnits.Bushels
                }
                else -> when (selectedItemIndex) {
                    0 -> PlanterTankUnits.Tonnes
                    1 -> PlanterTankUnits.Kilograms
                    2 -> PlanterTankUnits.Litres
                    3 -> PlanterTankUnits.Bushels
                    4 -> PlanterTankUnits.Gallons
                    5 -> PlanterTankUnits.Pounds
                    6 -> PlanterTankUnits.Seeds
                    else -> PlanterTankUnits.Tonnes
                }
            }

            val plantingTankCapacityUnits = dialogView!!.findViewById<TextView>(R.id.tank_bin_capacity_units_text_view)
            plantingTankCapacityUnits.text = plantingInput!!.tankUnits.string()
            calcTotalInTank()
        }

        val dialog = alertDialogBuilder.create()
        dialog.show()
    }

    /**
     * Copies the form into plantingInput, checks the rate units and saves to Firebase, returning
     * true only when the save was issued. Fields are read straight from the views because the
     * field listeners run only on IME Done or focus loss, so a value still being typed when OK is
     * pressed would otherwise be missed.
     */
    private fun doneClicked() : Boolean {
        val applicationRate    = dialogView!!.findViewById<EditText>(R.id.application_rate_edit_text).text.toString()
        val seedConversionRate = dialogView!!.findViewById<EditText>(R.id.seed_conversion_rate_edit_text).text.toString()
        val tankBinName        = dialogView!!.findViewById<EditText>(R.id.tank_bin_name_edit_text).text.toString()
        val tankBinCapacity    = dialogView!!.findViewById<EditText>(R.id.tank_bin_capacity_edit_text).text.toString()

        // The OK handler rejects empty text and '.' before this method is called.
        plantingInput!!.rate = applicationRate.toDouble()

        // Empty text keeps the previous seed conversion; text that is not a number is stored as
        // -1.0.
        if (seedConversionRate.isNotEmpty()) {
            val seedConversionRateDouble = seedConversionRate.toDoubleOrNull()
            if (seedConversionRateDouble != null) {
                plantingInput!!.seedConversion = seedConversionRateDouble
            } else {
                plantingInput!!.seedConversion = -1.0
            }
        }
        plantingInput!!.tankName = tankBinName

        // Empty text or '.' keeps the previous capacity.
        if (tankBinCapacity.isNotEmpty() && tankBinCapacity != ".") {
            plantingInput!!.tankCapacity = tankBinCapacity.toDouble()
        }

        //Only can convert input rate values to inventory units if valid
        if (!plantingInputRateUnitsValid(plantingInput!!.rateUnits)) {
            return false
        }

        // Enums are stored by ordinal, so reordering the constants of InputCategory,
        // SeedsConversionUnits, PlanterRateUnits or PlanterTankUnits changes what saved records
        // mean.
        val inputParams : HashMap<String, Any> = hashMapOf(
            Pair("category", plantingInput!!.category.ordinal),
            Pair("categoryId", plantingInput!!.categoryId),
            Pair("seedConversion", plantingInput!!.seedConversion),
            Pair("seedConversionUnits", plantingInput!!.seedConversionUnits.ordinal),
            Pair("varietyId", plantingInput!!.varietyId),
            Pair("name", plantingInput!!.name),
            Pair("rate", plantingInput!!.rate),
            Pair("rateUnits", plantingInput!!.rateUnits.ordinal),
            Pair("tankName", plantingInput!!.tankName),
            Pair("tankCapacity", plantingInput!!.tankCapacity),
            Pair("tankUnits", plantingInput!!.tankUnits.ordinal))

        // An input with an id updates its own node under inputs; a new one is written under a
        // fresh key from push().
        if (plantingInput!!.id.isNotEmpty()) {
            plantingInput!!.update(inputParams,
                FirebaseDatabase.getInstance().getReferenceFromUrl(planting!!.url).child("inputs/${plantingInput!!.id}"))
        } else {
            plantingInput!!.update(inputParams,
                FirebaseDatabase.getInstance().getReferenceFromUrl(planting!!.url).child("inputs").push())
        }

        return true
    }

    /**
     * Checks whether a rate unit converts to the inventory units of the chosen item, showing an
     * alert and returning false when it does not. Cultivars are checked against tonnes; chemicals
     * and fertilisers are found by categoryId in the passed lists, and an item that is not found
     * also fails. Any other category passes.
     */
    private fun plantingInputRateUnitsValid(rateUnits : PlanterRateUnits) : Boolean {
        if (plantingInput!!.category == InputCategory.Cultivar) {
            if (!rateUnits.isRateValidForInventory(TankUnits.Tonnes)) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Invalid Rate")
                builder.setMessage("Cannot set rate to ${rateUnits.string()} as it is not convertible to grain inventory (tonnes)")
                builder.setPositiveButton("OK") { dialog, which -> dialog.dismiss() }
                builder.create().show()
                return false
            }
        } else if (plantingInput!!.category == InputCategory.Chemical) {
            var chemical : Chemical? = null

            // Linear search by id; the first match is used.
            for (ch in chemicals!!) {
                if (ch.id == plantingInput!!.categoryId) {
                    chemical = ch
                    break
                }
            }

            if (chemical != null) {
                if (!rateUnits.isRateValidForInventory(chemical.currentInventoryUnits())) {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Invalid Rate")
                    builder.setMessage("Cannot set rate to ${rateUnits.string()} as it is not convertible to to chemical's inventory ${chemical.currentInventoryUnits().string()}")
                    builder.setPositiveButton("OK") { dialog, which -> dialog.dismiss() }
                    builder.create().show()
                    return false
                }
            } else {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Invalid Chemical")
                builder.setMessage("The chemical '${plantingInput!!.name}' could not be found")
                builder.setPositiveButton("OK") { dialog, which -> dialog.dismiss() }
                builder.create().show()
                return false
            }
        } else if (plantingInput!!.category == InputCategory.Fertiliser) {
            var fertiliser : Fertiliser? = null

            for (fert in fertilisers!!) {
                if (fert.id == plantingInput!!.categoryId) {
                    fertiliser = fert
                    break
                }
            }

            if (fertiliser != null) {
                if (!rateUnits.isRateValidForInventory(fertiliser.currentInventoryUnits)) {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Invalid Rate")
                    builder.setMessage("Cannot set rate to ${rateUnits.string()} as it is not convertible to to fertiliser's inventory ${fertiliser.currentInventoryUnits.string()}")
                    builder.setPositiveButton("OK") { dialog, which -> dialog.dismiss() }
                    builder.create().show()
                    return false
                }
            } else {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Invalid Fertiliser")
                builder.setMessage("The fertiliser '${plantingInput!!.name}' could not be found")
                builder.setPositiveButton("OK") { dialog, which -> dialog.dismiss() }
                builder.create().show()
                return false
            }
        }

        return true
    }

    /**
     * Refreshes the two estimate labels from plantingInput; while the rate is 0.0 or less nothing
     * changes, so the labels keep their earlier text. For example rate 100 with capacity 0 shows
     * '-' for coverage but still shows the total when totalSize is above 0.
     */
    private fun calcTotalInTank() {
        if (plantingInput != null) {
            if (plantingInput!!.rate > 0.0) {
                val estimatedTankCoverage =
                    dialogView!!.findViewById<TextView>(R.id.estimated_tank_coverage_text_view)
                if (plantingInput!!.tankCapacity > 0.0) {
                    estimatedTankCoverage.text = plantingInput!!.computeArea()

                    totalInTankCalculated = true
                } else {
                    estimatedTankCoverage.text = "-"
                }

                val estimatedTotalRequired =
                    dialogView!!.findViewById<TextView>(R.id.estimated_total_required_text_view)
                if (totalSize > 0.0) {
                    estimatedTotalRequired.text = plantingInput!!.computeAmount(totalSize)
                } else {
                    estimatedTotalRequired.text = "Please add paddocks"
                }
            }
        }
    }

    /**
     * Calls listener with the field's text on IME Done or when the field loses focus, if the text
     * is not empty and differs from currentValue. currentValue is fixed at setup, so the
     * comparison is against the starting text, not the last value sent. Returning false lets the
     * editor still run its default action.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, listener: OnEditTextStringValueChange?) {
        editText.setOnEditorActionListener{ v: TextView, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (v.text.isNotEmpty()) {
                    val newValue = v.text.toString()
                    if (newValue != currentValue) {
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
            false
        }

        editText.setOnFocusChangeListener{ v: View, hasFocus: Boolean ->
            if (!hasFocus) {
                if ((v as EditText).text.isNotEmpty()) {
                    val newValue = v.text.toString()
                    if (newValue != currentValue) {
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
        }
    }

    /**
     * Numeric version: text that does not parse falls back to currentValue, so no callback is
     * made. For example with currentValue 2.5, typing 'abc' gives no call and typing '3' calls
     * with 3.0. Empty text is ignored, so clearing a field never sets its value to zero.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextValueChange?) {
        editText.setOnEditorActionListener{ v: TextView, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (v.text.isNotEmpty()) {
                    val newValue = v.text.toString().toDoubleOrNull() ?: currentValue
                    if (newValue != currentValue) {
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
            false
        }

        editText.setOnFocusChangeListener{ v: View, hasFocus: Boolean ->
            if (!hasFocus) {
                if ((v as EditText).text.isNotEmpty()) {
                    val newValue = v.text.toString().toDoubleOrNull() ?: currentValue
                    if (newValue != currentValue) {
                        listener?.onValueChangeListener(newValue)
                    }
                }
            }
        }
    }
}
