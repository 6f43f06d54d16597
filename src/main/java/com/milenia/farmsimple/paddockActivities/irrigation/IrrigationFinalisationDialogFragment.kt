/*
 * Shows a dialog for finalising an irrigation record: the user confirms the area covered, the
 * water used and the input amounts. On DONE the record's paddocks are marked Completed, and water,
 * chemical and fertiliser usage tickets are written to the database. onCreate reads the
 * irrigation, the starting area and the chemical and fertiliser lists from the arguments.
 * onCreateDialog attaches the equipment and storage adapters and calls setupViewDetails, which
 * runs again whenever the automatic or manual area mode changes. Area edits go through
 * autoUpdateOnAreaChange into the input usage adapter and, for rain-equivalent metering, into
 * total water. Observers started in onStart collect tickets already linked to the irrigation, and
 * doneClicked uses them to offer replacing those tickets before it reports to the listener.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentIrrigationFinalisationBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.ChemicalDepotDialogFragment
import com.milenia.farmsimple.models.ChemicalDepotUsage
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.IrrigationEquipment
import com.milenia.farmsimple.models.activities.IrrigationEquipmentType
import com.milenia.farmsimple.models.activities.IrrigationInputCategory
import com.milenia.farmsimple.models.activities.IrrigationRainEquivalent
import com.milenia.farmsimple.models.activities.IrrigationStorage
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.ChemicalDepot
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.ChemicalTicketLinkType
import com.milenia.farmsimple.models.inventory.FertiliserTicket
import com.milenia.farmsimple.models.inventory.FertiliserTicketLinkType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.models.inventory.WaterLinkType
import com.milenia.farmsimple.models.inventory.WaterMeteringType
import com.milenia.farmsimple.models.inventory.WaterSourceType
import com.milenia.farmsimple.models.inventory.WaterTicket
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import java.lang.ref.WeakReference
import java.util.Date
import kotlin.math.roundToInt

/**
 * Built through newInstance, which puts the irrigation, the area and the input lists in the
 * arguments that onCreate reads. mListener may be null, and then finishing only dismisses the
 * dialog.
 */
class IrrigationFinalisationDialogFragment(private val mListener: OnIrrigationFinishedDoneListener? = null) : BaseDialogFragment() {

    /**
     * Receives the outcome of a successful DONE. doneClicked calls it on each finish path, just
     * before the dialog is dismissed.
     */
    interface OnIrrigationFinishedDoneListener {

        /**
         * areaCovered is the final areaInApplication in paddock units. amountsUsed holds one
         * Triple per irrigation input: the input id, the amount rounded to two decimals, and the
         * units from the inputs adapter. Inputs whose amount rounds to zero are included.
         */
        fun onIrrigationFinishedDone(areaCovered: Double, amountsUsed: ArrayList<Triple<String, Double, TankUnits>>)
    }

    /**
     * Given to the equipment adapter, so that a tap on a listed pump reports that equipment back
     * to this fragment.
     */
    interface OnEquipmentListInteractionListener {

        fun onListInteractionListener(equipment: IrrigationEquipment)
    }

    /**
     * Given to the storage adapter. index is a position in irrigation.storages, the same list that
     * setStorages hands to the adapter.
     */
    interface OnWaterStorageListInteractionListener {

        fun onListInteractionListener(index: Int)
    }

    /**
     * The irrigation being finalised, read from ARG_IRRIGATION in onCreate. When it is null,
     * setupViewDetails returns early and no title is set.
     */
    internal var irrigation: Irrigation? = null

    /**
     * Area covered in paddock units. It starts from ARG_TOTAL_SIZE and then follows the seek bar
     * in half-unit steps, the plus and minus buttons, or the manual field, which reports -1.0 when
     * cleared.
     */
    private var areaInApplication : Double = 0.0
    /**
     * True only when ARG_TOTAL_SIZE was above zero. Without it the seek bar and its buttons stay
     * disabled.
     */
    private var areaSpecified : Boolean = false
    /**
     * Upper limit of the automatic area control. setupViewDetails sets it to twice the starting
     * area, rounded, or to 0 when no area was specified.
     */
    private var maxArea = 0

    /**
     * hasChemicalUsage and doneClicked use this list and fertilisers below to match inputs by
     * categoryId. An input with no match gets no ticket line.
     */
    private var chemicals : ArrayList<Chemical>? = null
    private var fertilisers : ArrayList<Fertiliser>? = null

    private var _binding: FragmentIrrigationFinalisationBinding? = null
    /**
     * Valid only between onCreateDialog and onDismiss. Reading it outside that span throws.
     */
    private val binding get() = _binding!!

    /**
     * Fills the view from irrigation, the current area and the current mode. It is called from
     * onCreateDialog and again on each mode switch, so each call re-registers the listeners and
     * reloads the adapters instead of adding to them.
     */
    private fun setupViewDetails(rootView: View) {

        if (irrigation == null) {
            return
        }

        // Clearing focus fires the focused field's focus-change listener, so a pending manual area
        // entry is reported before the view is rebuilt.
        dialog?.currentFocus?.clearFocus()

        val waterSourceTextView = rootView.findViewById<TextView>(R.id.water_source_text_view)
        waterSourceTextView.text = irrigation!!.waterSourceType().string()
        waterSourceTextView.setTextColor(Color.DKGRAY)

        val meteringTypeTextView = rootView.findViewById<TextView>(R.id.metering_text_view)
        meteringTypeTextView.text = irrigation!!.waterMeteringType().string()
        meteringTypeTextView.setTextColor(Color.DKGRAY)

        // Example: a starting area of 12.3 gives round(24.6) = 25, so the control reaches about
        // twice the specified area.
        maxArea = if (areaSpecified) (areaInApplication * 2).roundToInt() else 0

        // MANUAL MODE
        val manualModeAreaCoveredHeading = rootView.findViewById<TextView>(R.id.area_covered_manual_heading_text_view)
        manualModeAreaCoveredHeading.text = "AREA COVERED (${GeneralHelper.general.paddockUnits().string()})"

        val manualModeAreaCoveredEditText: EditText = rootView.findViewById(R.id.area_covered_edit_text)
        manualModeAreaCoveredEditText.setText(GeneralHelper.doubleToString(areaInApplication))

        // A manual entry replaces areaInApplication and drives the same dependent updates as the
        // seek bar.
        val areaCoveredChangeListener = object : IrrigationEquipmentDialogFragment.OnEditTextValueChange {

            override fun onValueChangeListener(value: Double) {

                areaInApplication = value
                autoUpdateOnAreaChange(areaInApplication)
            }
        }

        // The change-detection baseline treats the -1.0 empty marker as 0, so a cleared field is
        // compared against zero.
        setupEditTextListeners(manualModeAreaCoveredEditText, if (areaInApplication == -1.0) 0.0 else areaInApplication, areaCoveredChangeListener)

        // AUTOMATIC MODE
        val automaticModeAreaCoveredHeading = rootView.findViewById<TextView>(R.id.area_covered_automatic_heading_text_view)
        automaticModeAreaCoveredHeading.text = "AREA COVERED (${GeneralHelper.general.paddockUnits().string()})"

        val automaticModeAreaCoveredActual: TextView = rootView.findViewById(R.id.area_in_app_actual_text_view)
        automaticModeAreaCoveredActual.text = GeneralHelper.doubleToString(areaInApplication, decimalPlaces = 1)

        val areaInApplicationMaxTextView = rootView.findViewById<TextView>(R.id.area_in_app_max_text_view)
        areaInApplicationMaxTextView.text = "MAX $maxArea"

        val areaInApplicationSeekBar = rootView.findViewById<SeekBar>(R.id.area_in_app_seek_bar)
        // The seek bar counts half units. With area 12.3 and maxArea 25, max is 50 and progress is
        // round(24.6) = 25. onProgressChanged maps a progress p back to p / 2, so 26 gives 13.0.
        areaInApplicationSeekBar.max = maxArea * 2
        areaInApplicationSeekBar.progress = (areaInApplication * 2).roundToInt()

        // Only a specified area enables the seek bar and the plus and minus buttons. Otherwise the
        // automatic control stays disabled with a max of zero.
        if (areaSpecified) {
            areaInApplicationSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                    areaInApplication = progress.toDouble() / 2
                    val areaInAppActual = rootView.findViewById<TextView>(R.id.area_in_app_actual_text_view)
                    areaInAppActual?.text = GeneralHelper.doubleToString(areaInApplication, decimalPlaces = 1)
                    autoUpdateOnAreaChange(areaInApplication)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            val minusAreaInApplication = rootView.findViewById<ImageButton>(R.id.area_in_app_minus_button)
            minusAreaInApplication.setOnClickListener { subtractFromApplication() }

            val addAreaInApplication = rootView.findViewById<ImageButton>(R.id.area_in_app_add_button)
            addAreaInApplication.setOnClickListener { addToApplication() }
        }
        else {

            areaInApplicationSeekBar.isEnabled = false
            rootView.findViewById<ImageButton>(R.id.area_in_app_minus_button).isEnabled = false
            rootView.findViewById<ImageButton>(R.id.area_in_app_add_button).isEnabled = false
        }

        // Flow-meter water comes from equipment. Only pumps are listed, and the equipment section
        // is hidden when the irrigation has no equipment at all.
        if (irrigation!!.waterMeteringType() == WaterMeteringType.FlowMeter) {

            rootView.findViewById<View>(R.id.rain_equivalent_view).visibility = View.GONE

            if (irrigation!!.equipment.size > 0) {

                equipmentAdapter.clearEquipment()
                for (equipment in irrigation!!.equipment) {

                    if (equipment.equipmentType() == IrrigationEquipmentType.Pump) {

                        equipmentAdapter.addEquipment(equipment)
                    }
                }

                // Whether rows can be edited depends on userCanEditIrrigation for this irrigation.
                equipmentAdapter.setCanEdit(GeneralHelper.userCanEditIrrigation(false, irrigation!!))
                equipmentAdapter.showingFinalisation(true)
                equipmentAdapter.notifyDataSetChanged()
            }
            else {

                rootView.findViewById<View>(R.id.equipment_view).visibility = View.GONE
            }
        }
        else if (irrigation!!.waterMeteringType() == WaterMeteringType.RainEquivalent) {

            // Rain-equivalent metering shows the first rain equivalent's description, or Set when
            // there is none. Tapping it opens the rain equivalent editor, and the equipment
            // section is hidden.
            val rainEquivalentTextView = rootView.findViewById<TextView>(R.id.rain_equivalent_text_view)

            if (irrigation!!.rainEquivalents.size == 0) {
                rainEquivalentTextView.text = "Set"
            }
            else {
                rainEquivalentTextView.text = irrigation!!.rainEquivalents[0].description()
            }

            rainEquivalentTextView.setOnClickListener {
                rainEquivalentClicked()
            }

            rootView.findViewById<View>(R.id.rain_equivalent_view).visibility = View.VISIBLE

            rootView.findViewById<View>(R.id.equipment_view).visibility = View.GONE
        }
        else {

            rootView.findViewById<View>(R.id.rain_equivalent_view).visibility = View.GONE
            rootView.findViewById<View>(R.id.equipment_view).visibility = View.GONE
        }

        // Storage rows appear only for a water-storage source with at least one storage. These are
        // also the storages that get water tickets in doneClicked.
        if (irrigation!!.waterSourceType() == WaterSourceType.WaterStorage) {

            if (irrigation!!.storages.size > 0) {

                storagesAdapter.setStorages(irrigation!!.storages)
                storagesAdapter.setCanEdit(GeneralHelper.userCanEditIrrigation(false, irrigation!!))
                storagesAdapter.showingFinalisation(true)
                storagesAdapter.notifyDataSetChanged()
            }
            else {

                rootView.findViewById<View>(R.id.water_storage_view).visibility = View.GONE
            }
        }
        else {

            rootView.findViewById<View>(R.id.water_storage_view).visibility = View.GONE
        }

        if ((irrigation!!.equipment.size == 0) && (irrigation!!.storages.size == 0)) {

            rootView.findViewById<View>(R.id.total_water_separator).visibility = View.GONE
        }
        else {

            rootView.findViewById<View>(R.id.total_water_separator).visibility = View.VISIBLE
        }

        val totalWaterEditText: TextView = rootView.findViewById(R.id.total_water_edit_text)

        // A totalWater above -1 is a stored total and is shown as it is. Otherwise the irrigation
        // computes a total in its current total units and that result is stored back. The field
        // shows it only if it is above -1 and is left blank otherwise.
        if (irrigation!!.totalWater > -1) {
            totalWaterEditText.text = GeneralHelper.doubleToString(irrigation!!.totalWater)
        }
        else {

            irrigation!!.totalWater = irrigation!!.computeTotalWater(irrigation!!.totalWaterUnits())
            if (irrigation!!.totalWater > -1) {
                totalWaterEditText.text = GeneralHelper.doubleToString(irrigation!!.totalWater)
            }
            else {
                totalWaterEditText.text = ""
            }
        }

        val totalWaterUnitsTextView: TextView = rootView.findViewById(R.id.total_water_units_text_view)
        totalWaterUnitsTextView.text = irrigation!!.totalWaterUnits().string()

        totalWaterUnitsTextView.setOnClickListener {
            waterUnitsClicked()
        }

        // The usage ticket switch and the depot picker matter only when at least one input is a
        // chemical. Otherwise the depot row stays hidden.
        if (irrigation!!.inputs.firstOrNull { it.category() == IrrigationInputCategory.Chemical } != null) {

            val createTicketsSwitchView = rootView.findViewById<SwitchCompat>(R.id.create_usage_tickets_switch_view)
            createTicketsSwitchView.setOnClickListener {

                // The depot row is visible only while tickets are to be created and the enterprise
                // feature is available.
                if (GeneralHelper.enterpriseAvailable() && createTicketsSwitchView.isChecked) {

                    rootView.findViewById<LinearLayout>(R.id.chemical_depot_view).visibility = View.VISIBLE
                }
                else {

                    rootView.findViewById<LinearLayout>(R.id.chemical_depot_view).visibility = View.GONE
                }
            }

            if (GeneralHelper.enterpriseAvailable()) {

                val chemicalDepotTextView = rootView.findViewById<TextView>(R.id.chemical_depot_text_view)
                // Shows the depot held in selectedDepot, so a depot picked earlier survives the
                // rebuild on a mode switch.
                chemicalDepotTextView.text = selectedDepot?.name ?: getString(R.string.none)

                chemicalDepotTextView.setOnClickListener {
                    chemicalDepotClicked()
                }

                if (createTicketsSwitchView.isChecked) {

                    rootView.findViewById<LinearLayout>(R.id.chemical_depot_view).visibility = View.VISIBLE
                }
                else {

                    rootView.findViewById<LinearLayout>(R.id.chemical_depot_view).visibility = View.GONE
                }
            }
            else {

                rootView.findViewById<LinearLayout>(R.id.chemical_depot_view).visibility = View.GONE
            }
        }
        else {

            rootView.findViewById<LinearLayout>(R.id.chemical_depot_view).visibility = View.GONE
        }

        // The adapter gets the current area before its inputs, so amounts are derived for that
        // area. Manual entry is on exactly when automatic mode is off.
        if (irrigation!!.inputs.size > 0) {

            inputsRecyclerView = rootView.findViewById(R.id.input_usage_list)
            if (inputsRecyclerView != null) {

                inputsRecyclerView!!.layoutManager = LinearLayoutManager(activity)
                inputsRecyclerView!!.adapter = inputsAdapter
            }

            inputsAdapter.setAreaInApplication(areaInApplication)
            inputsAdapter.setInputs(irrigation!!.inputs)
            inputsAdapter.setManualEntry(!showingAutomaticMode)
            inputsAdapter.notifyDataSetChanged()
        }
        else {

            rootView.findViewById<LinearLayout>(R.id.inputs_view).visibility = View.GONE
        }
    }

    private var inputsRecyclerView: RecyclerView? = null
    /**
     * Holds the per-input amounts. doneClicked and hasChemicalUsage read them back by input id
     * through getInputAmountAndUnits.
     */
    private val inputsAdapter : IrrigationInputUsageRecyclerViewAdapter = IrrigationInputUsageRecyclerViewAdapter()

    /**
     * Tickets already linked to this irrigation, filled by the observers started in onStart. When
     * a list is non-empty, doneClicked asks whether to replace its first ticket.
     */
    private val chemicalTickets = ArrayList<ChemicalTicket>()
    private val fertiliserTickets = ArrayList<FertiliserTicket>()

    private val chemicalDepots = ArrayList<ChemicalDepot>()

    /**
     * Set once in onCreate: a depot choice needs the enterprise feature and a depot usage setting
     * other than Disabled. It gates the depot observer and the Mandatory depot check in
     * doneClicked.
     */
    private var depotsVisible = false

    /**
     * Reads the arguments before any view exists. Without arguments, irrigation stays null and
     * areaSpecified stays false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {

            irrigation = requireArguments().getParcelable(ARG_IRRIGATION)
            areaInApplication = requireArguments().getDouble(ARG_TOTAL_SIZE)
            chemicals = requireArguments().getParcelableArrayList(ARG_CHEMICALS)
            fertilisers = requireArguments().getParcelableArrayList(ARG_FERTILISERS)

            if (areaInApplication > 0.0) {

                areaSpecified = true
            }
        }

        depotsVisible = GeneralHelper.enterpriseAvailable() && (GeneralHelper.general.chemicalDepotUsage() != ChemicalDepotUsage.Disabled)
    }

    /**
     * Builds the dialog around the binding. Both adapters are attached and cleared before
     * setupViewDetails fills them.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        _binding = FragmentIrrigationFinalisationBinding.inflate(layoutInflater)

        val builder = AlertDialog.Builder(activity)

        if (irrigation != null) {

            builder.setTitle("Finalisation")
        }

        builder.setView(binding.root)

        // EQUIPMENT LIST
        equipmentRecyclerView = binding.activityEquipmentList
        equipmentRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        equipmentRecyclerView!!.adapter = equipmentAdapter

        equipmentAdapter.clearEquipment()

        // WATER STORAGE LIST
        storagesRecyclerView = binding.activityWaterStorageList
        storagesRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        storagesRecyclerView!!.adapter = storagesAdapter

        storagesAdapter.clearStorages()

        val rootView = binding.root
        setupViewDetails(rootView)

        // MODE SWITCHER
        showingAutomaticMode = true
        // The dialog always opens in automatic mode. Each switcher acts only when it changes the
        // mode; it then restyles both switchers and rebuilds the view through setupViewDetails.
        binding.areaCoveredAutomaticModeView.visibility = View.VISIBLE
        binding.areaCoveredManualModeView.visibility = View.GONE

        binding.automaticModeSwitcher.setOnClickListener {

                // Clearing focus first lets the manual area field report an unsaved entry before
                // the mode changes.
                dialog!!.currentFocus?.clearFocus()

                if (!showingAutomaticMode) {

                    binding.automaticModeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                    binding.automaticModeSwitcher.background = ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)

                    binding.manualModeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                    binding.manualModeSwitcher.background = null

                    binding.areaCoveredAutomaticModeView.visibility = View.VISIBLE
                    binding.areaCoveredManualModeView.visibility = View.GONE

                    showingAutomaticMode = true
                    setupViewDetails(binding.root)
                }
            }

        binding.manualModeSwitcher.setOnClickListener {

            dialog!!.currentFocus?.clearFocus()

            if (showingAutomaticMode) {

                binding.manualModeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                binding.manualModeSwitcher.background = ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)

                binding.automaticModeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                binding.automaticModeSwitcher.background = null

                binding.areaCoveredAutomaticModeView.visibility = View.GONE
                binding.areaCoveredManualModeView.visibility = View.VISIBLE

                showingAutomaticMode = false
                setupViewDetails(binding.root)
            }
        }

        // ACTION BUTTONS
        builder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }
        // A null handler here, plus a click listener set in the show listener, keeps the dialog
        // open when DONE is pressed. That lets doneClicked refuse an entry with an error alert; it
        // dismisses the dialog itself when it finishes.
        builder.setPositiveButton("DONE", null)

        val dialog = builder.create()

        dialog.setOnShowListener {

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {

                //Clear any focused field before finishing.
                val currentFocusedView : View? = dialog.currentFocus
                currentFocusedView?.clearFocus()

                // With focus cleared just above, a pending manual area value has reached
                // areaInApplication before doneClicked reads it.
                doneClicked(dialog)
            }
        }

        return dialog
    }

    /**
     * Drops the binding so that no view is referenced after dismissal. binding must not be read
     * after this.
     */
    override fun onDismiss(dialog: DialogInterface) {

        super.onDismiss(dialog)

        _binding = null
    }

    /**
     * Starts the ticket observers each time the dialog starts, and the depot observer only when
     * depotsVisible. The id checks in each onChildAdded keep a repeated delivery from adding
     * duplicates.
     */
    override fun onStart() {
        super.onStart()

        setupChemicalTicketObservers()
        setupFertiliserTicketObservers()

        if (depotsVisible) {

            setupChemicalDepotsObservers()
        }

        //Make the dialog full width.
        val window = dialog?.window
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    // EQUIPMENT

    private val equipmentAdapter : IrrigationEquipmentRecyclerViewAdapter = IrrigationEquipmentRecyclerViewAdapter(object : OnEquipmentListInteractionListener {

        // The tapped equipment is found by id in the full irrigation.equipment list, not by
        // adapter position, because the adapter lists only pumps. An id that isn't found opens
        // nothing.
        override fun onListInteractionListener(equipment: IrrigationEquipment) {

            val equipmentIndex = irrigation!!.equipment.indexOfFirst { it.id == equipment.id }
            if (equipmentIndex > -1) {

                // The edited equipment comes back through EquipmentFragmentListener, which holds
                // this index.
                val fragment = IrrigationEquipmentDialogFragment.newInstance(EquipmentFragmentListener(this@IrrigationFinalisationDialogFragment, equipmentIndex), false, true, equipment, null)
                fragment.show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    })

    /**
     * Results come back through a weak reference to this fragment, and they are dropped if the
     * fragment is gone. Otherwise they go to IrrigationEquipmentSelectedListener together with the
     * saved index.
     */
    private class EquipmentFragmentListener(parent: IrrigationFinalisationDialogFragment, private val equipmentIndex: Int) : IrrigationEquipmentDialogFragment.OnFragmentInteractionListener {

        private var parentRef: WeakReference<IrrigationFinalisationDialogFragment> = WeakReference(parent)

        override fun onIrrigationEquipmentSelected(equip: IrrigationEquipment) {

            parentRef.get()?.let { IrrigationEquipmentSelectedListener(it, equipmentIndex).onIrrigationEquipmentSelected(equip) }
        }
    }

    /**
     * Replaces the matching row in the equipment adapter and redraws the whole list.
     */
    internal fun refreshEquipmentList(equip: IrrigationEquipment) {

        equipmentAdapter.updateEquipment(equip)
        equipmentAdapter.notifyDataSetChanged()
    }

    private var equipmentRecyclerView: RecyclerView? = null

    // STORAGES

    private val storagesAdapter : WaterStorageRecyclerViewAdapter = WaterStorageRecyclerViewAdapter(object : OnWaterStorageListInteractionListener {

        // The position maps straight into irrigation.storages, because setupViewDetails gave the
        // adapter that same list.
        override fun onListInteractionListener(index: Int) {

            val storage: IrrigationStorage = irrigation!!.storages[index]
            val listener: IrrigationWaterStorageDialogFragment.OnFragmentInteractionListener = StorageFragmentListener(this@IrrigationFinalisationDialogFragment, index)
            val fragment = IrrigationWaterStorageDialogFragment.newInstance(listener, true, storage, irrigation!!.waterMeteringType())
            fragment.show(requireActivity().supportFragmentManager, "dialog")
        }
    })

    /**
     * Uses the same weak-reference pattern as EquipmentFragmentListener, passing results to
     * IrrigationStorageSelectedListener with the storage index.
     */
    private class StorageFragmentListener(parent: IrrigationFinalisationDialogFragment, private val storageIndex: Int) : IrrigationWaterStorageDialogFragment.OnFragmentInteractionListener {

        private var parentRef: WeakReference<IrrigationFinalisationDialogFragment> = WeakReference(parent)

        override fun onIrrigationStorageSelected(irrigationStorage: IrrigationStorage) {

            parentRef.get()?.let { IrrigationStorageSelectedListener(it, storageIndex).onIrrigationStorageSelected(irrigationStorage) }
        }
    }

    private var storagesRecyclerView: RecyclerView? = null

    /**
     * Only redraws the storage list; it changes no data.
     */
    internal fun refreshStoragesList() {

        storagesAdapter.notifyDataSetChanged()
    }

    /**
     * Lets the user pick the total water units from the set allowed by the general units setting:
     * metric only, imperial only, or both with metric first. The current units are preselected. If
     * they aren't in the set, nothing is preselected, and OK without a choice changes nothing.
     */
    private fun waterUnitsClicked() {

        val units : MutableList<WaterUnits> = ArrayList()

        val metricUnits = arrayOf(WaterUnits.Litres, WaterUnits.KiloLitres, WaterUnits.Megalitres, WaterUnits.CubicMetres)
        val imperialUnits = arrayOf(WaterUnits.Gallons, WaterUnits.CubicFeet, WaterUnits.CubicYards)

        when (GeneralHelper.general.units()) {

            Units.Both -> {

                units.addAll(metricUnits)
                units.addAll(imperialUnits)
            }
            Units.Metric -> { units.addAll(metricUnits) }
            else -> { units.addAll(imperialUnits) }
        }

        val unitNames : MutableList<String> = ArrayList()

        var unitsSelected = -1

        for ((index, value) in units.withIndex()) {

            if (value == irrigation!!.totalWaterUnits()) {

                unitsSelected = index
            }

            unitNames.add(value.string())
        }

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Water Units")
        builder.setSingleChoiceItems(unitNames.toTypedArray(), unitsSelected) { _, it -> unitsSelected = it }
        // OK is attached to the negative button and Cancel to the positive button. Only OK applies
        // the selection.
        builder.setNegativeButton("OK") { dialog, _ ->

            if (unitsSelected > -1) {
                binding.totalWaterUnitsTextView.text = units[unitsSelected].string()
                // The irrigation takes the new units, and a known total is converted into them.
                val oldUnits = irrigation!!.totalWaterUnits()
                irrigation!!.update(hashMapOf("totalWaterUnits" to units[unitsSelected].ordinal))
                // A total of -1 or lower means there is no total, so there is nothing to convert.
                if (irrigation!!.totalWater > -1) {
                    irrigation!!.totalWater = oldUnits.convertValue(irrigation!!.totalWater, units[unitsSelected])
                    binding.totalWaterEditText.setText(GeneralHelper.doubleToString(irrigation!!.totalWater))
                }
            }
            dialog.dismiss()
        }

        builder.setPositiveButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    // COMMON

    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: IrrigationEquipmentDialogFragment.OnEditTextValueChange?) {

        // Values are reported on the keyboard's Done action and on loss of focus. An empty field
        // reports -1.0 and unparsable text reports 0.0. A value equal to the last one reported
        // (at first currentValue) is not reported. Returning false lets the default
        // Done handling still run.
        var savedValue = currentValue
        // savedValue is shared by both listeners, so a value already reported by the Done action
        // is not reported again when focus leaves the field.
        editText.setOnEditorActionListener { v, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {

                val view = v as EditText
                if (view.text.isNotEmpty()) {

                    val value = try { view.text.toString().toDouble() } catch (ignored: Throwable) { 0.0 }
                    if (value != savedValue) {

                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                }
                else {

                    savedValue = -1.0
                    listener?.onValueChangeListener(-1.0)
                }
            }

            false
        }

        editText.setOnFocusChangeListener { v, hasFocus ->

            if (!hasFocus) {

                val view = v as EditText
                if (view.text.isNotEmpty()) {

                    val value = try { view.text.toString().toDouble() } catch (ignored: Throwable) { 0.0 }
                    if (value != savedValue) {

                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                }
                else {

                    savedValue = -1.0
                    listener?.onValueChangeListener(-1.0)
                }
            }
        }
    }

    /**
     * Steps the area down by 0.5 while it is above zero. Setting progress fires onProgressChanged
     * when the value changes, which resets areaInApplication to progress / 2. Example: 12.3
     * becomes 11.8, progress is round(23.6) = 24, and the area becomes 12.0.
     */
    private fun subtractFromApplication() {

        if (areaInApplication > 0) {

            areaInApplication -= 0.5
            val seekBar = binding.areaInAppSeekBar
            seekBar.progress = (areaInApplication * 2).roundToInt()

            autoUpdateOnAreaChange(areaInApplication)
        }
    }

    /**
     * Steps the area up by 0.5 while it is below maxArea, then moves the seek bar to match and
     * refreshes the dependent values.
     */
    private fun addToApplication() {

        if (areaInApplication < maxArea) {

            areaInApplication += 0.5
            val seekBar = binding.areaInAppSeekBar
            seekBar.progress = (areaInApplication * 2).roundToInt()

            autoUpdateOnAreaChange(areaInApplication)
        }
    }

    /**
     * In automatic mode the input amounts are derived again for the new area; otherwise only
     * rain-equivalent metering with the auto switch on reacts to area changes. The first rain
     * equivalent is recalculated for the new area and its usage is converted into the irrigation's
     * total water units.
     */
    private fun autoUpdateOnAreaChange(area: Double) {

        if (showingAutomaticMode) {
            inputsAdapter.setAreaInApplication(area)
            inputsAdapter.setInputs(irrigation!!.inputs)
            inputsAdapter.notifyDataSetChanged()
        }

        // The rain-equivalent branch also needs the auto switch on. With the switch off, rain
        // equivalents keep their totals when the area changes.
        if (irrigation!!.waterMeteringType() == WaterMeteringType.RainEquivalent && binding.rainEquivalentAutoSwitchView.isChecked) {

            if (irrigation!!.rainEquivalents.size > 0) {

                val rainEquivalent = irrigation!!.rainEquivalents[0]
                rainEquivalent.calculateAndSetTotalUsage(area, GeneralHelper.general.paddockUnits())

                val rainEquivalentTextView = binding.rainEquivalentTextView
                rainEquivalentTextView.text = rainEquivalent.description()

                val totalWaterEditText = binding.totalWaterEditText
                // The rain equivalent's usage is converted into the irrigation's total water units
                // before it replaces totalWater.
                val canonicalTotalUsage = rainEquivalent.totalUsageUnits().convertValue(rainEquivalent.totalUsage, irrigation!!.totalWaterUnits())
                irrigation!!.totalWater = canonicalTotalUsage
                if (irrigation!!.totalWater > -1) {

                    totalWaterEditText.setText(GeneralHelper.doubleToString(irrigation!!.totalWater))
                }
            }
        }
    }

    /**
     * Opens the rain equivalent editor with the irrigation and the current area. The callback only
     * refreshes the shown description.
     */
    private fun rainEquivalentClicked() {

        val listener : IrrigationRainEquivalentFragment.OnFragmentInteractionListener = object : IrrigationRainEquivalentFragment.OnFragmentInteractionListener {

            override fun onFragmentInteractionListener(rainEquivalent: IrrigationRainEquivalent) {

                val rainEquivalentTextView = binding.rainEquivalentTextView
                rainEquivalentTextView.text = rainEquivalent.description()
            }
        }

        val fragment = IrrigationRainEquivalentFragment.newInstance(listener, irrigation!!, areaInApplication)
        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * True while the seek-bar area control is shown and false in manual entry. It also decides
     * whether area changes re-derive the input amounts.
     */
    private var showingAutomaticMode = true

    /**
     * The depot chosen in the picker, kept across view rebuilds. Null means none and is shown with
     * the none string.
     */
    private var selectedDepot: ChemicalDepot? = null

    /**
     * Opens the depot picker with the current depot's id preselected, or an empty id when there is
     * none. A null selection clears selectedDepot.
     */
    private fun chemicalDepotClicked() {

        val fragment = ChemicalDepotDialogFragment(object : ChemicalDepotDialogFragment.OnFragmentInteractionListener {

            override fun onChemicalDepotSelected(chemicalDepot: ChemicalDepot?) {

                if (chemicalDepot != null) {

                    selectedDepot = chemicalDepot
                    val chemicalDepotTextView: TextView = binding.chemicalDepotTextView
                    chemicalDepotTextView.text = selectedDepot!!.name
                }
                else {

                    selectedDepot = null
                    val chemicalDepotTextView: TextView = binding.chemicalDepotTextView
                    chemicalDepotTextView.text = getString(R.string.none)
                }
            }
        })

        if (selectedDepot != null) {

            fragment.chemicalDepotId = selectedDepot!!.id
        }
        else {

            fragment.chemicalDepotId = ""
        }

        fragment.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * True when at least one chemical input matches a known chemical and its adapter amount,
     * rounded to two decimals, is above zero. This is the same test doneClicked applies before
     * adding a chemical ticket line, so a Mandatory depot is demanded only when a chemical ticket
     * would have content.
     */
    private fun hasChemicalUsage(): Boolean {

        return irrigation!!.inputs.any { input ->
            input.category() == IrrigationInputCategory.Chemical &&
                (chemicals?.any { it.id == input.categoryId } == true) &&
                (Math.rint(inputsAdapter.getInputAmountAndUnits(input.id).first * 100.0) / 100.0 > 0.0)
        }
    }

    /**
     * Validates first, then writes in order: paddock status, water tickets, then chemical and
     * fertiliser tickets. It finally reports to mListener and dismisses finishedDialog. A failed
     * check shows an alert and returns before any write. When a replace prompt is shown, the
     * remaining steps move into that prompt's dismiss listener and this method returns, so each
     * path reaches the listener and the dismissal once.
     */
    fun doneClicked(finishedDialog: AlertDialog) {

        if (!showingAutomaticMode) {

            // Only manual mode checks the text. An empty field or a lone "." is refused, since
            // they would have reached areaInApplication as -1.0 or 0.0.
            val areaCoveredString = binding.areaCoveredEditText.text.toString()
            if ((areaCoveredString.isEmpty()) || (areaCoveredString == ".")) {

                GeneralHelper.displayErrorAlert(context, "Invalid area covered entry")
                return
            }
        }

        // A depot is required only when all of these hold: tickets are on, no depot is chosen,
        // depots are in use, the setting is Mandatory, and a chemical line would be written.
        if (binding.createUsageTicketsSwitchView.isChecked && (selectedDepot == null) && depotsVisible && (GeneralHelper.general.chemicalDepotUsage() == ChemicalDepotUsage.Mandatory) && hasChemicalUsage()) {

            GeneralHelper.displayErrorAlert(context, "Chemical Depot must be specified")
            return
        }

        // Each paddock of each farm that isn't already Completed is set to Completed at its node
        // under the irrigation's url, at paddocks/farm id/paddock id.
        for (farm in irrigation!!.farms) {

            for (paddock in farm.paddocks) {

                val status = paddock.status()
                if (status != PlantingStatus.Completed) {

                    val data = hashMapOf<String, Any>(
                        "status" to PlantingStatus.Completed.ordinal
                    )

                    val db = FirebaseDatabase.getInstance()
                    val paddockReference = db.getReferenceFromUrl(irrigation!!.url).child("paddocks/${farm.id}/${paddock.id}")
                    paddock.update(data, paddockReference)
                }
            }
        }

        // Writes one outgoing water ticket per storage, stamped in seconds since the epoch as a
        // Double.
        if (irrigation!!.waterSourceType() == WaterSourceType.WaterStorage) {

            for (storage in irrigation!!.storages) {

                val waterTicket = WaterTicket()
                waterTicket.linkType = WaterLinkType.Irrigation
                waterTicket.jobId = irrigation!!.id
                waterTicket.jobDescription = irrigation!!.description
                waterTicket.type = TicketType.Outgoing
                waterTicket.date = (Date().time.toDouble() / 1000)

                waterTicket.operatorId = GeneralHelper.user.id
                waterTicket.operatorName = GeneralHelper.user.name()

                waterTicket.storageId = storage.storageId
                waterTicket.storageName = storage.name

                // The amount is stored in the storage's inventory units, converted only when the
                // usage units differ from them.
                if (storage.totalUsageUnits() != storage.storageInventoryUnits()) {

                    waterTicket.amount = storage.totalUsageUnits().convertValue(storage.totalUsage, storage.storageInventoryUnits())
                    waterTicket.units = storage.storageInventoryUnits()
                }
                else {

                    waterTicket.amount = storage.totalUsage
                    waterTicket.units = storage.totalUsageUnits()
                }

                // push creates a new unique child, and its reference string becomes the ticket url
                // before commit.
                val childRef = db.child("subscribers/${GeneralHelper.subscription.id}/waterTickets").push()
                waterTicket.url = childRef.toString()
                waterTicket.commit()
            }
        }

        // Filled for every input, so the listener also sees zero amounts.
        val amountsUsed = ArrayList<Triple<String, Double, TankUnits>>()

        if (irrigation!!.inputs.size > 0) {

            // One ticket of each kind collects all matching inputs. Each is written only if the
            // switch is on and the ticket has at least one line.
            val chemicalTicket : ChemicalTicket = ChemicalTicket()
            val fertiliserTicket : FertiliserTicket = FertiliserTicket()

            for (input in irrigation!!.inputs) {

                val inputUsage = inputsAdapter.getInputAmountAndUnits(input.id)
                // Rounds to two decimals with Math.rint, which sends exact halves to the even
                // neighbour. Example: 1.236 becomes 123.6, then 124, then 1.24. An amount of 0.004
                // becomes 0.0 and gets no ticket line.
                val roundedUsage = Math.rint(inputUsage.first * 100.0) / 100.0
                amountsUsed.add(Triple(input.id, roundedUsage, inputUsage.second))

                if (roundedUsage > 0.0) {

                    if (input.category() == IrrigationInputCategory.Chemical) {

                        val chemical = chemicals?.firstOrNull { it.id == input.categoryId }
                        if (chemical != null) {

                            // The ticket gets the unrounded amount, converted into the chemical's
                            // inventory units when they differ. So 1.236 is recorded as 1.236,
                            // while amountsUsed holds 1.24.
                            var usageAmount = inputUsage.first
                            val usageUnits = inputUsage.second
                            if (usageAmount > 0.0) {

                                usageAmount = if (usageUnits != chemical.inventoryUnits()) usageUnits.convertAmount(usageAmount, chemical.inventoryUnits()) else usageAmount
                                chemicalTicket.addChemical(chemical.id, usageAmount)
                            }
                        }
                    }
                    else if (input.category() == IrrigationInputCategory.Fertiliser) {

                        val fertiliser = fertilisers?.firstOrNull { it.id == input.categoryId }
                        if (fertiliser != null) {

                            var usageAmount = inputUsage.first
                            val usageUnits = inputUsage.second
                            if (usageAmount > 0.0) {

                                usageAmount = if (usageUnits != fertiliser.inventoryUnits) usageUnits.convertAmount(usageAmount, fertiliser.inventoryUnits) else usageAmount
                                fertiliserTicket.addFertiliser(fertiliser.id, usageAmount)
                            }
                        }
                    }
                }
            }

            val createTicketsSwitchView = binding.createUsageTicketsSwitchView
            // With the switch off, no input tickets are written, but the listener still receives
            // amountsUsed.
            if (createTicketsSwitchView.isChecked) {

                if (chemicalTicket.chemicals.size > 0) {

                    chemicalTicket.linkType = ChemicalTicketLinkType.Irrigation
                    chemicalTicket.sprayLogId = irrigation!!.id
                    chemicalTicket.sprayLogDescription = irrigation!!.description
                    chemicalTicket.type = TicketType.Outgoing
                    chemicalTicket.date = (Date().time.toDouble() / 1000)

                    chemicalTicket.operatorId = GeneralHelper.user.id
                    chemicalTicket.operatorName = GeneralHelper.user.name()

                    // A selected depot is always recorded. A missing Mandatory depot was refused by
                    // the check at the start, before anything was written.
                    if (selectedDepot != null) {

                        chemicalTicket.depotId = selectedDepot!!.id
                        chemicalTicket.depotName = selectedDepot!!.name
                    }

                    // A ticket already linked to this irrigation brings up a prompt that can't be
                    // cancelled. Yes overwrites the first tracked ticket by reusing its id and url
                    // with commitUpdate; No pushes a new ticket alongside it.
                    if (chemicalTickets.isNotEmpty()) {

                        val builder = AlertDialog.Builder(context)
                        builder.setTitle("Replace Ticket")
                        builder.setMessage("Outgoing chemical ticket already attached to this Irrigation Record.\n\nDo you wish to replace this ticket?")
                        builder.setCancelable(false)

                        builder.setNegativeButton("No") { dialog, _ ->

                            val childRef = db.child("subscribers/${GeneralHelper.subscription.id}/chemicalTickets").push()
                            chemicalTicket.url = childRef.toString()
                            chemicalTicket.commit()
                            dialog.dismiss()
                        }

                        builder.setPositiveButton("Yes") { dialog, _ ->

                            chemicalTicket.id = chemicalTickets[0].id
                            chemicalTicket.url = chemicalTickets[0].url
                            chemicalTicket.commitUpdate()
                            dialog.dismiss()
                        }

                        // Runs after either answer and carries on with the fertiliser ticket in
                        // the same steps as below. This way the finish happens only after the
                        // chemical choice has been written.
                        builder.setOnDismissListener {

                            if (fertiliserTicket.fertilisers.size > 0) {

                                fertiliserTicket.linkType = FertiliserTicketLinkType.Irrigation
                                fertiliserTicket.jobId = irrigation!!.id
                                fertiliserTicket.jobDescription = irrigation!!.description
                                fertiliserTicket.type = TicketType.Outgoing
                                fertiliserTicket.date = (Date().time.toDouble() / 1000)

                                fertiliserTicket.operatorId = GeneralHelper.user.id
                                fertiliserTicket.operatorName = GeneralHelper.user.name()

                                if (fertiliserTickets.isNotEmpty()) {

                                    val fertiliserBuilder = AlertDialog.Builder(context)
                                    fertiliserBuilder.setTitle("Replace Ticket")
                                    fertiliserBuilder.setMessage("Outgoing fertiliser ticket already attached to this Irrigation Record.\n\nDo you wish to replace this ticket?")
                                    fertiliserBuilder.setCancelable(false)

                                    fertiliserBuilder.setNegativeButton("No") { dialog, _ ->
                                        val childRef = db.child("subscribers/${GeneralHelper.subscription.id}/fertiliserTickets").push()
                                        fertiliserTicket.url = childRef.toString()
                                        fertiliserTicket.commit()

                                        dialog.dismiss()
                                    }

                                    fertiliserBuilder.setPositiveButton("Yes") { dialog, _ ->
                                        fertiliserTicket.id = fertiliserTickets[0].id
                                        fertiliserTicket.url = fertiliserTickets[0].url
                                        fertiliserTicket.commitUpdate()

                                        dialog.dismiss()
                                    }

                                    fertiliserBuilder.setOnDismissListener {

                                        mListener?.onIrrigationFinishedDone(areaInApplication, amountsUsed)
                                        finishedDialog.dismiss()
                                    }

                                    fertiliserBuilder.create().show()
                                }
                                else {

                                    val childRef = db.child("subscribers/${GeneralHelper.subscription.id}/fertiliserTickets").push()
                                    fertiliserTicket.url = childRef.toString()
                                    fertiliserTicket.commit()

                                    mListener?.onIrrigationFinishedDone(areaInApplication, amountsUsed)
                                    finishedDialog.dismiss()
                                }
                            }
                            else {

                                mListener?.onIrrigationFinishedDone(areaInApplication, amountsUsed)
                                finishedDialog.dismiss()
                            }
                        }

                        builder.create().show()
                        // The rest of the work runs from the dismiss listener above, so the method
                        // stops here rather than writing and finishing twice.
                        return
                    }

                    val childRef = db.child("subscribers/${GeneralHelper.subscription.id}/chemicalTickets").push()
                    chemicalTicket.url = childRef.toString()
                    chemicalTicket.commit()
                }

                if (fertiliserTicket.fertilisers.size > 0) {

                    fertiliserTicket.linkType = FertiliserTicketLinkType.Irrigation
                    fertiliserTicket.jobId = irrigation!!.id
                    fertiliserTicket.jobDescription = irrigation!!.description
                    fertiliserTicket.type = TicketType.Outgoing
                    fertiliserTicket.date = (Date().time.toDouble() / 1000)

                    fertiliserTicket.operatorId = GeneralHelper.user.id
                    fertiliserTicket.operatorName = GeneralHelper.user.name()

                    if (fertiliserTickets.isNotEmpty()) {

                        val fertiliserBuilder = AlertDialog.Builder(context)
                        fertiliserBuilder.setTitle("Replace Ticket")
                        fertiliserBuilder.setMessage("Outgoing fertiliser ticket already attached to this Irrigation Record.\n\nDo you wish to replace this ticket?")
                        fertiliserBuilder.setCancelable(false)

                        fertiliserBuilder.setNegativeButton("No") { dialog, _ ->
                            val childRef = db.child("subscribers/${GeneralHelper.subscription.id}/fertiliserTickets").push()
                            fertiliserTicket.url = childRef.toString()
                            fertiliserTicket.commit()

                            dialog.dismiss()
                        }

                        fertiliserBuilder.setPositiveButton("Yes") { dialog, _ ->
                            fertiliserTicket.id = fertiliserTickets[0].id
                            fertiliserTicket.url = fertiliserTickets[0].url
                            fertiliserTicket.commitUpdate()

                            dialog.dismiss()
                        }

                        fertiliserBuilder.setOnDismissListener {

                            mListener?.onIrrigationFinishedDone(areaInApplication, amountsUsed)
                            finishedDialog.dismiss()
                        }

                        fertiliserBuilder.create().show()
                        // The finish step runs from fertiliserBuilder's dismiss listener once the
                        // user answers, so the method must stop here.
                        return
                    }
                    else {

                        val childRef = db.child("subscribers/${GeneralHelper.subscription.id}/fertiliserTickets").push()
                        fertiliserTicket.url = childRef.toString()
                        fertiliserTicket.commit()
                    }
                }

                // Reached after the direct writes, when no prompt was shown.
                mListener?.onIrrigationFinishedDone(areaInApplication, amountsUsed)
                finishedDialog.dismiss()
            }
            else {

                mListener?.onIrrigationFinishedDone(areaInApplication, amountsUsed)
                finishedDialog.dismiss()
            }
        }
        else {

            mListener?.onIrrigationFinishedDone(areaInApplication, amountsUsed)
            finishedDialog.dismiss()
        }
    }

    /**
     * Watches chemical tickets whose sprayLogId equals this irrigation's id, the field doneClicked
     * sets on chemical tickets, and keeps them in chemicalTickets. Only additions are handled;
     * changes and removals are ignored, so a removed ticket stays in the list.
     */
    private fun setupChemicalTicketObservers() {

        // Track chemical tickets already linked to this irrigation.
        val dbRef = db.child("subscribers/${GeneralHelper.subscription.id}/chemicalTickets")

        val childEventListener = object: ChildEventListener {

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                val id = dataSnapshot.key!!

                val data = ChemicalTicket(id, dataSnapshot)
                if (chemicalTickets.any { it.id == data.id }) {

                    // Already tracked.
                    return
                }

                chemicalTickets.add(data)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) { }
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) { }
            override fun onCancelled(databaseError: DatabaseError) {}
        }

        val jobTicketsQuery = dbRef.orderByChild("sprayLogId").equalTo(irrigation!!.id)
        jobTicketsQuery.addChildEventListener(childEventListener)

        appendChildFirebaseObserver(dbRef, childEventListener)
    }

    /**
     * Uses the same pattern for fertiliser tickets, matched on jobId, which doneClicked sets on
     * fertiliser tickets.
     */
    private fun setupFertiliserTicketObservers() {

        // Track fertiliser tickets already linked to this irrigation.
        val dbRef = db.child("subscribers/${GeneralHelper.subscription.id}/fertiliserTickets")

        val childEventListener = object: ChildEventListener {

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                val id = dataSnapshot.key!!

                val data = FertiliserTicket(id, dataSnapshot)
                if (fertiliserTickets.any { it.id == data.id }) {

                    // Already tracked.
                    return
                }

                fertiliserTickets.add(data)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) { }
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) { }
            override fun onCancelled(databaseError: DatabaseError) {}
        }

        val jobTicketsQuery = dbRef.orderByChild("jobId").equalTo(irrigation!!.id)
        jobTicketsQuery.addChildEventListener(childEventListener)

        appendChildFirebaseObserver(dbRef, childEventListener)
    }

    /**
     * Collects all of the subscriber's chemical depots with no query filter, skipping ids already
     * held.
     */
    private fun setupChemicalDepotsObservers() {

        val dbRef = db.child("subscribers/${GeneralHelper.subscription.id}/chemicalDepots")

        val childEventListener = object: ChildEventListener {

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                val id = dataSnapshot.key!!

                val data = ChemicalDepot(id, dataSnapshot)
                if (chemicalDepots.any { it.id == data.id }) {

                    // Already tracked.
                    return
                }

                chemicalDepots.add(data)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) { }
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) { }
            override fun onCancelled(databaseError: DatabaseError) {}
        }

        dbRef.addChildEventListener(childEventListener)

        appendChildFirebaseObserver(dbRef, childEventListener)
    }

    /**
     * Recomputes total water from the irrigation in its current units and shows it. A result of
     * zero or less leaves the stored total and the field unchanged, unlike setupViewDetails, which
     * accepts any result above -1.
     */
    internal fun computeTotalWater() {

        val totalWaterEditText = binding.totalWaterEditText
        val totalWater = irrigation!!.computeTotalWater(irrigation!!.totalWaterUnits())
        if (totalWater > 0) {

            irrigation!!.totalWater = totalWater
            totalWaterEditText.setText(GeneralHelper.doubleToString(irrigation!!.totalWater))
        }
    }

    /**
     * ARG_IRRIGATION and ARG_TOTAL_SIZE are visible outside the class. The input list keys stay
     * private to newInstance and onCreate.
     */
    companion object {

        const val ARG_IRRIGATION = "irrigation"
        const val ARG_TOTAL_SIZE = "total_size"

        private const val ARG_CHEMICALS = "chemicals"
        private const val ARG_FERTILISERS = "fertilisers"

        /**
         * Builds the fragment with its listener and packs the irrigation, the starting area and
         * the input lists into the arguments for onCreate. A totalSize of zero or less leaves the
         * automatic area controls disabled.
         */
        fun newInstance(mListener: OnIrrigationFinishedDoneListener?, irrigation: Irrigation, totalSize: Double, chemicals: ArrayList<Chemical>, fertilisers: ArrayList<Fertiliser>): IrrigationFinalisationDialogFragment {

            val fragment = IrrigationFinalisationDialogFragment(mListener)

            val args = Bundle()
            args.putParcelable(ARG_IRRIGATION, irrigation)
            args.putDouble(ARG_TOTAL_SIZE, totalSize)
            args.putParcelableArrayList(ARG_CHEMICALS, chemicals)
            args.putParcelableArrayList(ARG_FERTILISERS, fertilisers)
            fragment.arguments = args

            return fragment
        }
    }
}
