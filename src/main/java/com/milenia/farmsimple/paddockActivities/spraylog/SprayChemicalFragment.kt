/*
 * Lets the user add or edit one chemical or additive entry of a spray log in a dialog, then writes
 * that entry to the Firebase Realtime Database under the spray log's location. The fragment is
 * built through newInstance, which packs the spray log, the entry's index, the paddock area and
 * the chemical list into arguments; onCreate unpacks them, and onCreateDialog builds the view and
 * wires all listeners. Picking a chemical in ChemicalsDialogFragment fills in default rates and
 * batch numbers, and the amount fields are recalculated from the log's water figures. The OK
 * button validates the chemical, the rate and the unit compatibility, saves through doneClicked,
 * and closes the dialog only when the units are valid. Batch numbers are edited in chemBatchNos
 * and shown by a recycler adapter, where a left swipe asks before removing an entry.
 */
package com.milenia.farmsimple.paddockActivities.spraylog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo.IME_ACTION_DONE
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.inventory.chemicals.SelectBatchNumberDialogFragment
import com.milenia.farmsimple.inventory.chemicals.SelectBatchNumberDialogFragment.OnBatchNumberChangedListener
import com.milenia.farmsimple.inventory.chemicals.TicketBatchNumbersRecyclerViewAdapter
import com.milenia.farmsimple.inventory.chemicals.TicketBatchNumbersRecyclerViewAdapter.OnListInteractionListener
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.activities.ApplicationRateUnits
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.SprayLogChemical
import com.milenia.farmsimple.models.assets.BatchNumber
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.inventory.TicketChemicalBatchNo
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.google.firebase.database.FirebaseDatabase

class SprayChemicalFragment : BaseDialogFragment() {
    /**
     * Kept so the show listener and the OK handler can reach the buttons and dismiss the dialog
     * themselves.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Working list of batch numbers for this entry; the adapter displays it, and doneClicked
     * writes it out as the entry's batch map.
     */
    var chemBatchNos = ArrayList<TicketChemicalBatchNo>()
    /**
     * The chemical currently chosen; null until one is matched in onCreate or picked in the
     * chooser, and the OK, unit and batch actions all refuse to go on without it.
     */
    var chemical: Chemical? = null
    private var dialogView: View? = null
    /**
     * The entry being edited; onCreate always sets it, either to a new SprayLogChemical or to a
     * copy of the log's entry.
     */
    private var sprayChemical: SprayLogChemical? = null
    private var sprayLog: SprayLog? = null
    private var chemicals: ArrayList<Chemical>? = null
    /**
     * Set once calcTotalInTank has shown a computed amount, so that later setups recalculate
     * rather than show the stored totalInTank.
     */
    private var totalInTankCalculated = false
    /**
     * Total paddock area passed in; the estimated amount is worked out from it, and zero or less
     * shows a prompt to add paddocks.
     */
    private var totalSize = 0.0
    /**
     * Position of the entry in sprayLog.chemicals, or -1 when a new entry is being added.
     */
    private var sprayChemicalIndex = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            sprayLog = requireArguments().getParcelable(ARG_SPRAY_LOG)
            sprayChemicalIndex = requireArguments().getInt(ARG_SPRAY_CHEMICAL_INDEX)
            totalSize = requireArguments().getDouble(ARG_TOTAL_SIZE)
            chemicals = requireArguments().getParcelableArrayList<Chemical>(ARG_CHEMICALS)
            chemBatchNos.clear()
            // An index of -1 starts a blank entry with no chemical and no batch numbers.
            if (sprayChemicalIndex == -1) {
                sprayChemical = SprayLogChemical()
            } else {
                // Works on the value returned by copy(), so rate and unit edits go to
                // sprayChemical rather than to the entry held in sprayLog.chemicals.
                sprayChemical = sprayLog!!.chemicals[sprayChemicalIndex].copy()
                if (sprayChemical!!.chemId.isNotEmpty() && chemicals != null) {
                    // Matches the saved chemId against the passed list; if no chemical has that
                    // id, chemical stays null and the details fall back to the entry's stored
                    // name.
                    chemical = chemicals!!.firstOrNull { it.id == sprayChemical!!.chemId }
                }
                // Batch numbers are copied one by one into chemBatchNos, which the dialog edits in
                // place of sprayChemical.batchNos.
                if (sprayChemical!!.batchNos.isNotEmpty()) {
                    for (batchNo in sprayChemical!!.batchNos) {
                        chemBatchNos.add(batchNo.copy())
                    }
                }
            }
        }
    }

    /**
     * Builds the dialog view and then sets up the batch list, the swipe handling, the chemical
     * details and the buttons. The recycler view is stored before initBatchNumberSwipe runs
     * because that method attaches the touch helper to it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_spray_chemical, null)
        val builder = AlertDialog.Builder(activity)
        if (sprayLog != null) {
            builder.setTitle("Spray Chemical/Additive")
        }
        val list = dialogView!!.findViewById<RecyclerView>(R.id.batch_number_list)
        batchNumbersRecyclerView = list
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = batchNumbersAdapter
        // The adapter is cleared before chemBatchNos is handed over, so rows from an earlier
        // dialog build do not stay in the list.
        batchNumbersAdapter.clearItems()
        batchNumbersAdapter.setCanEdit(true)
        batchNumbersAdapter.setItems(chemBatchNos)
        initBatchNumberSwipe()
        builder.setView(dialogView)
        // For a new entry this call also opens the chemical chooser right away through
        // chemicalClicked.
        setupSprayChemicalDetails(dialogView!!)
        builder.setNegativeButton(
            "CANCEL"
        ) { dialog: DialogInterface?, id: Int -> dialog!!.dismiss() }
        // A null listener still makes the button; its real handler is set in the show listener
        // below, because a listener set through the builder would close the dialog on every click,
        // even when input fails the checks.
        builder.setPositiveButton("OK", null)
        alertDialog = builder.create()

        // Override positive click so we can dismiss
        alertDialog!!.setOnShowListener { dialog: DialogInterface? ->
            val positiveButton = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener { v: View? ->
                val applicationRateInput =
                    dialogView!!.findViewById<TextView>(R.id.application_rate_edit_text).text.toString()
                if (chemical == null) {
                    GeneralHelper.Factory.displayErrorAlert(
                        context,
                        "The chemical/additive was not specified",
                    )
                } else if (applicationRateInput.isEmpty() || applicationRateInput == ".") {
                    GeneralHelper.Factory.displayErrorAlert(
                        context,
                        "The application rate was not specified"
                    )
                } else {
                    // A value that does not parse as a double leaves the previous applicationRate
                    // in place.
                    applicationRateInput.toDoubleOrNull()?.let { sprayChemical!!.applicationRate = it }
                    // doneClicked checks the units again and shows its own "Invalid Rate" alert,
                    // so the dialog stays open when the units cannot be converted to the
                    // chemical's inventory units.
                    doneClicked()
                    if (sprayChemical!!.applicationRateUnits.isRateValid(chemical!!.currentInventoryUnits())) {
                        alertDialog!!.dismiss()
                    }
                }
            }
        }
        return alertDialog!!
    }

    /**
     * Widens the dialog to the full screen width while its height still follows the content.
     */
    override fun onStart() {
        super.onStart()
        val window = dialog!!.window
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Passes chemBatchNos to the adapter, or clears the adapter when the list is empty, then has
     * it sort and redraw.
     */
    fun refreshBatchNumbers() {
        if (chemBatchNos.isNotEmpty()) {
            batchNumbersAdapter.setItems(chemBatchNos)
        } else {
            batchNumbersAdapter.clearItems()
        }
        batchNumbersAdapter.sortItems()
        batchNumbersAdapter.notifyDataSetChanged()
    }

    /**
     * Fills the detail fields from the chosen chemical or from the stored entry and wires the
     * click and text listeners. Nothing is set up when sprayLog is null.
     */
    private fun setupSprayChemicalDetails(view: View) {
        if (sprayLog != null) {
            val chemicalNameTextView = view.findViewById<TextView>(R.id.chemical_name_text_view)
            val activesTextView = view.findViewById<TextView>(R.id.actives_text_view)
            val resistanceGroupTextView = view.findViewById<TextView>(R.id.resistance_group_text_view)
            val addBatchNumberTextView = view.findViewById<TextView>(R.id.add_batch_number)
            // For an existing entry the fields come from the matched chemical; if none matched,
            // they come from the name and resistance group stored on the entry.
            if (sprayChemicalIndex != -1) {
                if (chemical != null) {
                    chemicalNameTextView.text = chemical!!.name
                    activesTextView.text = chemical!!.actives
                    resistanceGroupTextView.text = chemical!!.resistanceGroup
                } else {
                    if (sprayChemical!!.name.isEmpty()) {
                        chemicalNameTextView.text = getString(R.string.select)
                        activesTextView.text = "-"
                        resistanceGroupTextView.text = "-"
                    } else {
                        chemicalNameTextView.text = sprayChemical!!.name
                        activesTextView.text = "-"
                        resistanceGroupTextView.text = sprayChemical!!.resistanceGroup
                    }
                }
                // A totalInTank of -1.0 means no stored amount, so it is computed; once computed
                // in this fragment, it is also recomputed on later setups instead of showing the
                // stored figure.
                if (sprayChemical!!.totalInTank == -1.0 || totalInTankCalculated) {
                    calcTotalInTank()
                } else {
                    val totalInTankTextView = view.findViewById<TextView>(R.id.total_in_tank_text_view)
                    // The stored amount is shown with the entry's own tank units.
                    totalInTankTextView.text =
                        Factory.doubleToString(sprayChemical!!.totalInTank) + " " + sprayChemical!!.tankUnits.string()
                }
                addBatchNumberTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                addBatchNumberTextView.isEnabled = true
            } else {
                chemicalNameTextView.text = getString(R.string.select)
                activesTextView.text = "-"
                resistanceGroupTextView.text = "-"
                view.findViewById<TextView>(R.id.total_in_tank_text_view).text = "-"
                view.findViewById<TextView>(R.id.estimated_amount_required_text_view).text = "-"
                addBatchNumberTextView.setTextColor(Color.DKGRAY)
                addBatchNumberTextView.isEnabled = false
                chemicalClicked()
            }
            chemicalNameTextView.setOnClickListener { v: View? -> chemicalClicked() }
            val applicationRateEditText =
                view.findViewById<EditText>(R.id.application_rate_edit_text)
            if (sprayChemical!!.applicationRate != -1.0) {
                applicationRateEditText.setText(
                    Factory.doubleToString(
                        sprayChemical!!.applicationRate
                    )
                )
            }
            // The starting value for the change check is the stored rate when it is positive, else
            // 0.0; a stored rate of -1.0 therefore starts at 0.0, and typing 0 later does not
            // count as a change.
            setupEditTextListeners(
                applicationRateEditText,
                if (sprayChemical != null) if (sprayChemical!!.applicationRate > 0) sprayChemical!!.applicationRate else 0.0 else 0.0,
                object : OnEditTextValueChange {
                    override fun onValueChangeListener(value: Double) {
                        sprayChemical!!.applicationRate = value
                    }
                })
            val applicationRateUnitTextView =
                view.findViewById<TextView>(R.id.application_rate_units_text_view)
            applicationRateUnitTextView.text = sprayChemical!!.applicationRateUnits.string()
            // Changing the units goes through a separate chooser that checks the choice against
            // the chemical's inventory units.
            applicationRateUnitTextView.setOnClickListener { v: View? -> applicationRateUnitsClicked() }
            // Adding a batch number opens the batch picker with an empty previous id, so the
            // picked batch is always added to the end of the list.
            addBatchNumberTextView.setOnClickListener { v: View? ->
                if (chemical != null) {
                    SelectBatchNumberDialogFragment.newInstance(
                        "",
                        chemical!!,
                        object : OnBatchNumberChangedListener {
                            override fun onBatchNumberChanged(
                                prevBatchId: String,
                                batchNumber: BatchNumber
                            ) {
                                // The new row takes the picked batch's id, name and dom, and the
                                // id of the current chemical.
                                val newChemBatchNo = TicketChemicalBatchNo(
                                    batchNumber.id,
                                    chemical!!.id,
                                    batchNumber.name,
                                    batchNumber.dom
                                )
                                chemBatchNos.add(newChemBatchNo)
                                refreshBatchNumbers()
                            }
                        }).show(requireActivity().supportFragmentManager, "dialog")
                } else {
                    GeneralHelper.Factory.displayErrorAlert(
                        context,
                        "A chemical was not specified"
                    )
                }
            }
        }
    }

    /**
     * Opens the chemical chooser and, when a chemical is picked, resets the entry's rate, units,
     * resistance group and batch numbers to that chemical's defaults, then recalculates the
     * amounts.
     */
    private fun chemicalClicked() {
        // Archived chemicals are hidden, but the one already on this entry stays listed so the
        // current choice can still be shown.
        val chemicals = chemicals!!.filter {
            (!it.archived || it.id == sprayChemical!!.chemId)
        }
        ChemicalsDialogFragment.newInstance(object : OnChemicalListInteractionListener {
            override fun onListInteractionListener(selectedChemical: Chemical) {
                chemical = selectedChemical
                val chemicalNameTextView =
                    dialogView!!.findViewById<TextView>(R.id.chemical_name_text_view)
                val activesTextView = dialogView!!.findViewById<TextView>(R.id.actives_text_view)
                val resistanceGroupTextView =
                    dialogView!!.findViewById<TextView>(R.id.resistance_group_text_view)
                val applicationRateEditText =
                    dialogView!!.findViewById<EditText>(R.id.application_rate_edit_text)
                val applicationRateUnitTextView =
                    dialogView!!.findViewById<TextView>(R.id.application_rate_units_text_view)
                val addBatchNumberTextView =
                    dialogView!!.findViewById<TextView>(R.id.add_batch_number)
                chemicalNameTextView.text = chemical!!.name
                activesTextView.text = chemical!!.actives
                resistanceGroupTextView.text = chemical!!.resistanceGroup
                // A default rate of -1.0 means the chemical has none, so the rate field is cleared
                // instead of showing -1.
                if (selectedChemical.defaultApplicationRate == -1.0) {
                    applicationRateEditText.setText("")
                } else {
                    applicationRateEditText.setText(
                        Factory.doubleToString(
                            selectedChemical.defaultApplicationRate
                        )
                    )
                }
                applicationRateUnitTextView.text = selectedChemical.defaultApplicationRateUnits().string()
                sprayChemical!!.chemId = selectedChemical.id
                sprayChemical!!.resistanceGroup = selectedChemical.resistanceGroup
                // The default rate is copied even when it is -1.0; calcTotalInTank then skips the
                // amounts, because it needs a rate above zero.
                sprayChemical!!.applicationRate = selectedChemical.defaultApplicationRate
                sprayChemical!!.applicationRateUnits = selectedChemical.defaultApplicationRateUnits()
                // Batch numbers from the previous chemical are dropped so the list holds only
                // batches of the new one.
                chemBatchNos.clear()
                // If the current batch id matches one of the chemical's batch numbers, that batch
                // is used; if not, the plain currentBatchNo text is used, with the chemical's id
                // as the row id.
                if (selectedChemical.currentBatchId.isNotEmpty()) {
                    val batchNo =
                        selectedChemical.batchNumbers.find { it.id == selectedChemical.currentBatchId }
                    if (batchNo != null) {
                        chemBatchNos.add(
                            TicketChemicalBatchNo(
                                batchNo.id,
                                selectedChemical.id,
                                batchNo.name,
                                batchNo.dom
                            )
                        )
                    } else if (selectedChemical.currentBatchNo.isNotEmpty()) {
                        // Giving the row the chemical's id as its id keeps it non-empty, so
                        // doneClicked still writes it to the batch map.
                        chemBatchNos.add(
                            TicketChemicalBatchNo(
                                selectedChemical.id,
                                selectedChemical.id,
                                selectedChemical.currentBatchNo,
                                ""
                            )
                        )
                    }
                } else if (selectedChemical.currentBatchNo.isNotEmpty()) {
                    chemBatchNos.add(
                        TicketChemicalBatchNo(
                            selectedChemical.id,
                            selectedChemical.id,
                            selectedChemical.currentBatchNo,
                            ""
                        )
                    )
                }
                addBatchNumberTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_link
                    )
                )
                addBatchNumberTextView.isEnabled = true
                refreshBatchNumbers()
                // Runs after the defaults are set, so the amounts shown use the new rate and
                // units.
                calcTotalInTank()
            }
        }, sprayChemical!!.chemId, ArrayList(chemicals))
            .show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Shows the rate units as a single-choice list that depends on the general units setting, and
     * stores the choice only if it can be converted to the chemical's inventory units.
     */
    private fun applicationRateUnitsClicked() {
        // The percentage-of-water option always comes first, at index 0, in every variant of the
        // list.
        val percentageOfWaterList = arrayOf(ApplicationRateUnits.percentageOfWater.string())
        val metricList = arrayOf(
            ApplicationRateUnits.mlHa.string(),
            ApplicationRateUnits.lHa.string(),
            ApplicationRateUnits.gAc.string(),
            ApplicationRateUnits.gHa.string(),
            ApplicationRateUnits.kgHa.string(),
            ApplicationRateUnits.ml100L.string(),
            ApplicationRateUnits.L1000L.string(),
            ApplicationRateUnits.kg1000L.string()
        )
        val imperialList = arrayOf(
            ApplicationRateUnits.flozAc.string(),
            ApplicationRateUnits.qtAc.string(),
            ApplicationRateUnits.ptAc.string(),
            ApplicationRateUnits.ozAc.string(),
            ApplicationRateUnits.ozHa.string(),
            ApplicationRateUnits.lbAc.string(),
            ApplicationRateUnits.lbHa.string()
        )
        val currentSelection: Int
        val items: Array<String>
        when (GeneralHelper.Factory.getGeneral().units()) {
            Units.Metric -> {
                items = percentageOfWaterList + metricList
                // The positions here must match the item order of the list built above. With
                // metric units, lHa gives index 2, while percentageOfWater and any imperial unit
                // fall to 0.
                currentSelection = when (sprayChemical!!.applicationRateUnits) {
                    ApplicationRateUnits.mlHa -> 1
                    ApplicationRateUnits.lHa -> 2
                    ApplicationRateUnits.gAc -> 3
                    ApplicationRateUnits.gHa -> 4
                    ApplicationRateUnits.kgHa -> 5
                    ApplicationRateUnits.ml100L -> 6
                    ApplicationRateUnits.L1000L -> 7
                    ApplicationRateUnits.kg1000L -> 8
                    else -> 0
                }
            }

            Units.Imperial -> {
                items = percentageOfWaterList + imperialList
                currentSelection = when (sprayChemical!!.applicationRateUnits) {
                    ApplicationRateUnits.flozAc -> 1
                    ApplicationRateUnits.qtAc -> 2
                    ApplicationRateUnits.ptAc -> 3
                    ApplicationRateUnits.ozAc -> 4
                    ApplicationRateUnits.ozHa -> 5
                    ApplicationRateUnits.lbAc -> 6
                    ApplicationRateUnits.lbHa -> 7
                    else -> 0
                }
            }

            else -> {
                // With any other units setting, all three lists are joined: metric units take
                // indexes 1 to 8 and imperial units take 9 to 15.
                items = percentageOfWaterList + metricList + imperialList
                currentSelection = when (sprayChemical!!.applicationRateUnits) {
                    ApplicationRateUnits.percentageOfWater -> 0
                    ApplicationRateUnits.mlHa -> 1
                    ApplicationRateUnits.lHa -> 2
                    ApplicationRateUnits.gAc -> 3
                    ApplicationRateUnits.gHa -> 4
                    ApplicationRateUnits.kgHa -> 5
                    ApplicationRateUnits.ml100L -> 6
                    ApplicationRateUnits.L1000L -> 7
                    ApplicationRateUnits.kg1000L -> 8
                    ApplicationRateUnits.flozAc -> 9
                    ApplicationRateUnits.qtAc -> 10
                    ApplicationRateUnits.ptAc -> 11
                    ApplicationRateUnits.ozAc -> 12
                    ApplicationRateUnits.ozHa -> 13
                    ApplicationRateUnits.lbAc -> 14
                    ApplicationRateUnits.lbHa -> 15
                    else -> 0
                }
            }
        }
        // Holds the last tapped row, and starts at the current unit so that pressing OK without
        // tapping keeps it.
        var index = currentSelection
        val adb = AlertDialog.Builder(context)
        adb.setTitle("Application Rate Units")
        adb.setSingleChoiceItems(
            items,
            currentSelection
        ) { dialog: DialogInterface?, item: Int -> index = item }
        adb.setPositiveButton(
            "OK"
        ) { dialog: DialogInterface?, id: Int -> }
        val dialog = adb.create()
        dialog.show()
        // Turns the index back into a unit using the same ordering as the lists above. For
        // example, with imperial units index 5 gives ozHa, and any index outside the list gives
        // percentageOfWater.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { view: View? ->
            val rateUnits: ApplicationRateUnits =
                when (GeneralHelper.Factory.getGeneral().units()) {
                    Units.Metric -> when (index) {
                        0 -> ApplicationRateUnits.percentageOfWater
                        1 -> ApplicationRateUnits.mlHa
                        2 -> ApplicationRateUnits.lHa
                        3 -> ApplicationRateUnits.gAc
                        4 -> ApplicationRateUnits.gHa
                        5 -> ApplicationRateUnits.kgHa
                        6 -> ApplicationRateUnits.ml100L
                        7 -> ApplicationRateUnits.L1000L
                        8 -> ApplicationRateUnits.kg1000L
                        else -> ApplicationRateUnits.percentageOfWater
                    }

                    Units.Imperial -> when (index) {
                        0 -> ApplicationRateUnits.percentageOfWater
                        1 -> ApplicationRateUnits.flozAc
                        2 -> ApplicationRateUnits.qtAc
                        3 -> ApplicationRateUnits.ptAc
                        4 -> ApplicationRateUnits.ozAc
                        5 -> ApplicationRateUnits.ozHa
                        6 -> ApplicationRateUnits.lbAc
                        7 -> ApplicationRateUnits.lbHa
                        else -> ApplicationRateUnits.percentageOfWater
                    }

                    else -> when (index) {
                        0 -> ApplicationRateUnits.percentageOfWater
                        1 -> ApplicationRateUnits.mlHa
                        2 -> ApplicationRateUnits.lHa
                        3 -> ApplicationRateUnits.gAc
                        4 -> ApplicationRateUnits.gHa
                        5 -> ApplicationRateUnits.kgHa
                        6 -> ApplicationRateUnits.ml100L
                        7 -> ApplicationRateUnits.L1000L
                        8 -> ApplicationRateUnits.kg1000L
                        9 -> ApplicationRateUnits.flozAc
                        10 -> ApplicationRateUnits.qtAc
                        11 -> ApplicationRateUnits.ptAc
                        12 -> ApplicationRateUnits.ozAc
                        13 -> ApplicationRateUnits.ozHa
                        14 -> ApplicationRateUnits.lbAc
                        15 -> ApplicationRateUnits.lbHa
                        else -> ApplicationRateUnits.percentageOfWater
                    }
                }
            // The check runs only when a chemical is known; without one, any unit is accepted.
            if (chemical != null) {
                if (!rateUnits.isRateValid(chemical!!.currentInventoryUnits())) {
                    val invalidRateAdb = AlertDialog.Builder(context)
                    invalidRateAdb.setTitle("Invalid Rate")
                    invalidRateAdb.setMessage(
                        "Cannot set rate to " + rateUnits.string() + " as it is not convertible to chemical's inventory of " + chemical!!.currentInventoryUnits().string()
                    )
                    invalidRateAdb.setPositiveButton(
                        "OK"
                    ) { dialog: DialogInterface, id: Int -> dialog.dismiss() }
                    invalidRateAdb.create().show()
                    // Returning here leaves the chooser open and keeps the old units, so the user
                    // can pick again.
                    return@setOnClickListener
                }
            }
            // Only the units change; the number in the rate field is kept as it is.
            sprayChemical!!.applicationRateUnits = rateUnits
            val applicationRateUnitTextView =
                dialogView!!.findViewById<TextView>(R.id.application_rate_units_text_view)
            applicationRateUnitTextView.text = rateUnits.string()
            dialog.dismiss()
        }
    }

    /**
     * Checks that the rate units can be converted to the chemical's inventory units, then builds
     * the field map for the entry and hands it to sprayChemical.update with a reference under the
     * log's "chemicals" node. It must only be called once chemical is set, as the OK handler makes
     * sure.
     */
    private fun doneClicked() {
        if (!sprayChemical!!.applicationRateUnits.isRateValid(chemical!!.currentInventoryUnits())) {
            val invalidRateAdb = AlertDialog.Builder(context)
            invalidRateAdb.setTitle("Invalid Rate")
            invalidRateAdb.setMessage(
                "Cannot set rate to " + sprayChemical!!.applicationRateUnits.string() + " as it is not convertible to chemical's inventory of " + chemical!!.currentInventoryUnits().string()
            )
            invalidRateAdb.setPositiveButton(
                "OK"
            ) { dialog: DialogInterface, id: Int -> dialog.dismiss() }
            invalidRateAdb.create().show()
        } else {
            val dbValues = HashMap<String, Any>()
            dbValues["chemId"] = chemical!!.id
            dbValues["name"] = chemical!!.name
            dbValues["applicationRate"] = sprayChemical!!.applicationRate
            // Units are saved as the enum ordinal, so reordering ApplicationRateUnits would change
            // how saved entries are read.
            dbValues["applicationRateUnits"] = sprayChemical!!.applicationRateUnits.ordinal
            // With no batch numbers, the batchNos key is left out of the map altogether.
            if (chemBatchNos.size > 0) {
                val chemBatchDict = HashMap<String, Any>()
                for (chemBatchNo in chemBatchNos) {
                    // Batch rows are keyed by their id, so rows with an empty id are skipped, and
                    // two rows sharing an id end up as one entry, with the later one winning.
                    if (chemBatchNo.id.isNotEmpty()) {
                        val chemBatchValues = HashMap<String, Any>()
                        chemBatchValues["chemId"] = chemBatchNo.chemId
                        chemBatchValues["batchNo"] = chemBatchNo.batchNo
                        chemBatchValues["dom"] = chemBatchNo.dom
                        chemBatchDict[chemBatchNo.id] = chemBatchValues
                    }
                }
                dbValues["batchNos"] = chemBatchDict
            }
            // An entry that already has an id is written at its own child path; a new one gets a
            // key generated by push().
            if (sprayChemical!!.id.isNotEmpty()) {
                val sprayChemDbRef = FirebaseDatabase.getInstance().getReferenceFromUrl(
                    sprayLog!!.url
                )
                    .child("chemicals/" + sprayChemical!!.id)
                sprayChemical!!.update(dbValues, sprayChemDbRef)
            } else {
                val sprayChemDbRef = FirebaseDatabase.getInstance().getReferenceFromUrl(
                    sprayLog!!.url
                )
                    .child("chemicals").push()
                sprayChemical!!.update(dbValues, sprayChemDbRef)
            }
        }
    }

    /**
     * Shows the amount of chemical per tank and the estimated total for the paddock area. Nothing
     * changes unless there is an entry with a rate above zero and the log's water in tank is above
     * zero.
     */
    private fun calcTotalInTank() {
        if (sprayChemical != null && sprayChemical!!.applicationRate > 0 && sprayLog!!.totalWaterInTank > 0) {
            var totalInTankUnits = sprayLog!!.tankUnits
            if (chemical != null) {
                // Amounts are shown in the chemical's inventory units when a chemical is known,
                // and in the log's tank units otherwise.
                totalInTankUnits = chemical!!.currentInventoryUnits()
            }
            val totalInTankTextView = dialogView!!.findViewById<TextView>(R.id.total_in_tank_text_view)
            // The area one tank covers is water in tank divided by water rate. For example, 500 in
            // the tank at a water rate of 100 per hectare covers 5 hectares.
            totalInTankTextView.text = (sprayChemical!!.computeAmountString(
                sprayLog!!.totalWaterInTank,
                sprayLog!!.totalWaterInTank / sprayLog!!.waterRate,
                sprayLog!!.tankUnits,
                totalInTankUnits
            ))
            totalInTankCalculated = true

            // Calculate the estimated amount
            val estimatedAmountRequiredTextView =
                dialogView!!.findViewById<TextView>(R.id.estimated_amount_required_text_view)
            // For the estimate, the water needed is area times water rate. For example, 20
            // hectares at a water rate of 100 gives 2000 of water over 20 hectares.
            if (totalSize > 0) {
                estimatedAmountRequiredTextView.text = (sprayChemical!!.computeAmountString(
                    totalSize * sprayLog!!.waterRate, totalSize, sprayLog!!.tankUnits, totalInTankUnits
                ))
            } else {
                estimatedAmountRequiredTextView.text = "Please add paddocks"
            }
        }
    }

    /**
     * Reports a new numeric value when the user presses done on the keyboard or the field loses
     * focus. An empty field or text that does not parse is ignored.
     */
    private fun setupEditTextListeners(
        editText: EditText,
        currentValue: Double,
        listener: OnEditTextValueChange?
    ) {
        // Shared by both handlers, so a value already reported through one of them is not reported
        // again through the other.
        var savedValue = currentValue
        editText.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == IME_ACTION_DONE) {
                val editText = v as EditText?
                if (editText!!.text.isNotEmpty()) {
                    val value = editText.text.toString().toDoubleOrNull()
                    if (value != null && value != savedValue) {
                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                }
            }
            // Returning false leaves the done action to the default handling as well, so the
            // keyboard still reacts as usual.
            false
        }
        editText.onFocusChangeListener =
            View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                if (!hasFocus) {
                    val editText = v as EditText?
                    if (editText!!.text.isNotEmpty()) {
                        val value = editText.text.toString().toDoubleOrNull()
                        if (value != null && value != savedValue) {
                            savedValue = value
                            listener?.onValueChangeListener(value)
                        }
                    }
                }
            }
    }

    // Swipe
    private fun initBatchNumberSwipe() {
        // Swipe only: drag flags are 0 and onMove refuses moves, so rows cannot be reordered.
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                // The swiped row is redrawn in its place right away; a left swipe then asks for
                // confirmation, and the batch number is removed only if the user chooses Delete.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    val position = viewHolder.absoluteAdapterPosition
                    val batchNumber = batchNumbersAdapter.getItem(position)
                    batchNumbersAdapter.notifyDataSetChanged()
                    if (batchNumber != null) {
                        when (direction) {
                            ItemTouchHelper.LEFT -> {
                                val deleteAlertDialog = AlertDialog.Builder(
                                    requireContext(),
                                    R.style.SwipeDialogTheme
                                )
                                deleteAlertDialog.setTitle("Delete Batch Number")
                                deleteAlertDialog.setMessage("Are you sure you wish to delete this batch number?\n\nThis action cannot be undone")
                                deleteAlertDialog.setNegativeButton(
                                    "Cancel"
                                ) { dialog: DialogInterface, which: Int -> dialog.dismiss() }
                                deleteAlertDialog.setPositiveButton(
                                    "Delete"
                                ) { dialog: DialogInterface, which: Int ->
                                    chemBatchNos.remove(batchNumber)
                                    batchNumbersAdapter.removeItem(batchNumber)
                                    batchNumbersAdapter.notifyDataSetChanged()
                                    dialog.dismiss()
                                }
                                deleteAlertDialog.create().show()
                            }
                        }
                    }
                }

                // While a row is swiped left, draws a red strip over the exposed area with a
                // delete icon on it. The icon side is one third of the row height: for a 90 px
                // row, a 30 px square sits 30 px in from the right edge and is centred top to
                // bottom.
                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        val position = viewHolder.absoluteAdapterPosition
                        val batchNumber = batchNumbersAdapter.getItem(position)
                        if (batchNumber != null) {
                            val itemView = viewHolder.itemView
                            val height = itemView.bottom.toFloat() - itemView.top
                            val width = height / 3
                            val p = Paint()
                            if (dX < 0) {
                                p.color =
                                    ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                                val background = RectF(
                                    itemView.right + dX,
                                    itemView.top.toFloat(),
                                    itemView.right.toFloat(),
                                    itemView.bottom.toFloat()
                                )
                                c.drawRect(background, p)
                                val icon: Bitmap = BitmapFactory.decodeResource(
                                    resources,
                                    R.drawable.ic_delete
                                )
                                val iconDest = RectF(
                                    itemView.right - 2 * width,
                                    itemView.top + width,
                                    itemView.right - width,
                                    itemView.bottom - width
                                )
                                c.drawBitmap(icon, null, iconDest, p)
                                super.onChildDraw(
                                    c,
                                    recyclerView,
                                    viewHolder,
                                    dX,
                                    dY,
                                    actionState,
                                    isCurrentlyActive
                                )
                            }
                        }
                    }
                }
            }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(batchNumbersRecyclerView)
    }

    /**
     * Tapping a batch row opens the batch picker with that row's id, so that the picked batch
     * replaces the row. If that id is no longer in chemBatchNos, or there is no id, the picked
     * batch is appended instead.
     */
    private var batchNumbersAdapter =
        TicketBatchNumbersRecyclerViewAdapter(object : OnListInteractionListener {
            override fun onListInteraction(ticketChemicalBatchNo: TicketChemicalBatchNo?) {
                if (chemical != null) {
                    SelectBatchNumberDialogFragment.newInstance(
                        ticketChemicalBatchNo?.id ?: "",
                        chemical!!,
                        object : OnBatchNumberChangedListener {
                            override fun onBatchNumberChanged(
                                prevBatchId: String,
                                batchNumber: BatchNumber
                            ) {
                                val newChemBatchNo = TicketChemicalBatchNo(
                                    batchNumber.id,
                                    chemical!!.id,
                                    batchNumber.name,
                                    batchNumber.dom
                                )
                                if (prevBatchId.isNotEmpty()) {
                                    val index =
                                        chemBatchNos.indexOfFirst { it.id == prevBatchId }
                                    // The row is replaced in place, so its position in
                                    // chemBatchNos stays the same until refreshBatchNumbers sorts
                                    // the list.
                                    if (index > -1) {
                                        chemBatchNos[index] = newChemBatchNo
                                    } else {
                                        chemBatchNos.add(newChemBatchNo)
                                    }
                                } else {
                                    chemBatchNos.add(newChemBatchNo)
                                }
                                refreshBatchNumbers()
                            }
                        }).show(requireActivity().supportFragmentManager, "dialog")
                }
            }
        })
    private var batchNumbersRecyclerView: RecyclerView? = null

    /**
     * Callback used by setupEditTextListeners to pass a changed number back to the caller.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    /**
     * Callback handed to ChemicalsDialogFragment, through which the picked chemical comes back to
     * chemicalClicked.
     */
    interface OnChemicalListInteractionListener {
        fun onListInteractionListener(selectedChemical: Chemical)
    }

    companion object {
        const val ARG_SPRAY_LOG = "spray_log"
        const val ARG_SPRAY_CHEMICAL_INDEX = "spray_chemical_index"
        const val ARG_TOTAL_SIZE = "total_size"
        const val ARG_CHEMICALS = "chemicals"

        /**
         * Creates the dialog fragment with its arguments. Pass -1 as sprayChemicalIndex to add a
         * new entry, or the entry's position in sprayLog.chemicals to edit it.
         */
        fun newInstance(
            sprayLog: SprayLog,
            sprayChemicalIndex: Int,
            totalSize: Double,
            chemicals: ArrayList<Chemical>
        ): SprayChemicalFragment {
            val fragment = SprayChemicalFragment()
            val args = Bundle()
            args.putParcelable(ARG_SPRAY_LOG, sprayLog)
            args.putInt(
                ARG_SPRAY_CHEMICAL_INDEX,
                sprayChemicalIndex
            )
            args.putDouble(ARG_TOTAL_SIZE, totalSize)
            args.putParcelableArrayList(ARG_CHEMICALS, chemicals)
            fragment.arguments = args
            return fragment
        }
    }
}
