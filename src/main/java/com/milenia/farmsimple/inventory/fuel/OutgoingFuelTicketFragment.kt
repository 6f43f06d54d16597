/*
 * Lets the user view, create or edit one outgoing fuel ticket in an AlertDialog, and can export an
 * existing ticket to a PDF. Arguments from newInstance are read in onCreate, and every form edit
 * goes into fuelTicketCopy; only the OK path writes that copy out through commit. onStart
 * registers Firebase listeners for every farm and each farm's fuel tanks. For a new ticket it also
 * asks the user to pick a tank first, then seeds the copy from that choice and the linked
 * activity. When the farms list and every farm's tank list have each reported once,
 * checkInitialLoadComplete resolves the farm, tank and equipment. setupFuelTicketDetails then
 * fills the form and enables controls according to the user's rights and the read-only flag.
 */
package com.milenia.farmsimple.inventory.fuel

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentFuelOutgoingBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.FuelTank
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.TicketLinkType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.paddockActivities.common.EquipmentDialogFragment
import com.milenia.farmsimple.personnel.timesheets.UserDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Holds per-dialog state. The fuelTicket/fuelTicketCopy pair separates the stored ticket from the
 * edits, and the Firebase-loaded farms list is what tank and farm lookups search.
 */
class OutgoingFuelTicketFragment : BaseDialogFragment() {
    /**
     * Set in onCreateDialog, or in onCreateView if still null, and cleared in onDismiss and
     * onDestroyView. Asynchronous callbacks that reach binding.root depend on it still being set
     * when they run.
     */
    private var _binding: FragmentFuelOutgoingBinding? = null
    /**
     * Non-null accessor for _binding; only valid while the binding is set.
     */
    private val binding get() = _binding!!
    /**
     * Null means a new ticket is being added. This decides the dialog title, whether the tank
     * picker runs in onStart, whether OK checks a delta or the full amount, and whether createPdf
     * does anything.
     */
    private var fuelTicket: FuelTicket? = null
    /**
     * The ticket the form edits and commit saves. It is created only inside the arguments block in
     * onCreate, so every later `!!` on it assumes the fragment was built with arguments, as
     * newInstance does.
     */
    private var fuelTicketCopy: FuelTicket? = null
    /**
     * Set from the tank picker for a new ticket, or looked up from farms in
     * checkInitialLoadComplete for an existing one. It is used for the below-zero check and the
     * tank label.
     */
    private var fuelTank: FuelTank? = null
    /**
     * Only filled in checkInitialLoadComplete when it is still null, so a farm passed in as an
     * argument or chosen in the picker is kept.
     */
    private var farm: Farm? = null
    /**
     * Comes from the arguments, from equipmentClicked, or from the ticket's equipment id once
     * loading completes. It is used only for the displayed equipment name.
     */
    private var equipment: Equipment? = null
    /**
     * Every farm reported by the farms child listener, without repeated ids. Both the tank picker
     * callback and createPdf search this list, so lookups before it loads find nothing.
     */
    private var farms: ArrayList<Farm> = ArrayList()
    /**
     * When true, onStart widens the dialog window to the full screen width.
     */
    private var isDialog = false
    /**
     * When true, setupFuelTicketDetails disables and greys every control, and onCreateView
     * retitles the host activity.
     */
    private var readOnly = false
    /**
     * Stays true until the farms value listener first fires. While it is true,
     * checkInitialLoadComplete returns at once.
     */
    private var farmsInitialLoad = true
    /**
     * Set to false the first time checkInitialLoadComplete gets past its loading checks.
     */
    private var initialLoad = true
    private var shortAnimationDuration = 0
    /**
     * Kept so the positive button can be found in the show listener, and so both save paths can
     * close the main dialog after committing.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * The six activity fields are optional links. For a new ticket, onStart copies the id, link
     * type and description of the first non-null one, tried in the order they are declared here,
     * onto fuelTicketCopy.
     */
    private var sprayLog: SprayLog? = null
    private var planting: Planting? = null
    private var spreading: Spreading? = null
    private var harvest: Harvest? = null
    private var maintenance: Maintenance? = null
    private var irrigation: Irrigation? = null

    /**
     * Bundle keys shared by newInstance and onCreate. Each value is written under one key and read
     * back under the same key.
     */
    companion object {
        const val ARG_FUEL_TICKET = "fuel_ticket_id"
        const val ARG_SPRAY_LOG = "spray_log_id"
        const val ARG_PLANTING = "planting_id"
        const val ARG_SPREADING = "spreading_id"
        const val ARG_HARVEST = "harvest_id"
        const val ARG_MAINTENANCE = "maintenance_id"
        const val ARG_IRRIGATION = "irrigation_id"
        const val ARG_FARM = "farm_id"
        const val ARG_EQUIPMENT = "equipment_id"
        const val ARG_READ_ONLY = "read_only"
        /**
         * Every argument is optional. Null values are still put in the bundle, so getParcelable
         * later returns null for them rather than any earlier value.
         */
        fun newInstance(fuelTicket: FuelTicket? = null, sprayLog: SprayLog? = null, planting: Planting? = null, spreading: Spreading? = null, harvest: Harvest? = null, maintenance: Maintenance? = null, irrigation: Irrigation? = null, farm: Farm? = null, equipment: Equipment? = null, readOnly: Boolean = false): OutgoingFuelTicketFragment {
            val fragment = OutgoingFuelTicketFragment()
            val bundle = Bundle()
            bundle.putParcelable(ARG_FUEL_TICKET, fuelTicket)
            bundle.putParcelable(ARG_SPRAY_LOG, sprayLog)
            bundle.putParcelable(ARG_PLANTING, planting)
            bundle.putParcelable(ARG_SPREADING, spreading)
            bundle.putParcelable(ARG_HARVEST, harvest)
            bundle.putParcelable(ARG_MAINTENANCE, maintenance)
            bundle.putParcelable(ARG_IRRIGATION, irrigation)
            bundle.putParcelable(ARG_FARM, farm)
            bundle.putParcelable(ARG_EQUIPMENT, equipment)
            bundle.putBoolean(ARG_READ_ONLY, readOnly)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All fields are restored from the bundle. Without arguments nothing here runs and
        // fuelTicketCopy stays null.
        arguments?.let {
            fuelTicket = it.getParcelable(ARG_FUEL_TICKET)
            sprayLog = it.getParcelable(ARG_SPRAY_LOG)
            planting = it.getParcelable(ARG_PLANTING)
            spreading = it.getParcelable(ARG_SPREADING)
            harvest = it.getParcelable(ARG_HARVEST)
            maintenance = it.getParcelable(ARG_MAINTENANCE)
            irrigation = it.getParcelable(ARG_IRRIGATION)
            farm = it.getParcelable(ARG_FARM)
            equipment = it.getParcelable(ARG_EQUIPMENT)
            readOnly = it.getBoolean(ARG_READ_ONLY)
            // Editing a copy leaves fuelTicket.amount at the stored value, which the OK handler
            // needs in order to work out how much the tank total changes.
            fuelTicketCopy = if (fuelTicket != null) {
                // copy the fuelTicket
                fuelTicket!!.copy()
            } else {
                FuelTicket()
            }
        }
    }

    /**
     * Builds the dialog around a binding inflated here. onCreateView later finds _binding already
     * set and reuses it instead of inflating a second layout.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentFuelOutgoingBinding.inflate(layoutInflater)
        val mBuilder = AlertDialog.Builder(activity)
        mBuilder.setView(binding.root)
        // An existing ticket gets a view/edit title; no ticket means an add dialog.
        if (fuelTicket != null) {
            mBuilder.setTitle("Outgoing Ticket")
        } else {
            mBuilder.setTitle("Add Outgoing Ticket")
        }
        mBuilder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }
        // The real OK handler is attached in the show listener, because getButton returns the
        // button only once the dialog is shown. Replacing the click listener keeps the dialog open
        // when validation fails.
        mBuilder.setPositiveButton("OK", null) //Set to null. We override the onclick
        alertDialog = mBuilder.create()
        alertDialog!!.setOnShowListener {
            val button = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            // Clearing focus first fires each field's focus-change listener, so text still being
            // typed is pushed into fuelTicketCopy before the fields are read below.
            button.setOnClickListener {
                // commit the required changes
                binding.amountEditText.clearFocus()
                binding.finishedMeterReadingEditText.clearFocus()
                binding.equipmentNameTextView.clearFocus()
                binding.equipmentHrsEditView.clearFocus()
                binding.equipmentMileageEditView.clearFocus()
                binding.fuelTicketNotesEditText.clearFocus()
                val amountString = binding.amountEditText.text.toString()
                val finishedMeterString = binding.finishedMeterReadingEditText.text.toString()
                val equipmentName = binding.equipmentNameTextView.text
                val hrsString = binding.equipmentHrsEditView.text.toString()
                val mileageString = binding.equipmentMileageEditView.text.toString()
                var notesString = binding.fuelTicketNotesEditText.text.toString()
                // The grey placeholder written into an empty notes field must not be saved as real
                // notes.
                if (notesString == getString(R.string.notes_empty_message)) {
                    notesString = ""
                }
                if (amountString.isEmpty() || amountString == ".") {
                    GeneralHelper.displayErrorAlert(context, "The amount was not specified")
                    return@setOnClickListener
                }
                // An equipment label that is empty or reads the literal "Select" counts as no
                // equipment chosen.
                if (equipmentName.isEmpty() || equipmentName == "Select") {
                    GeneralHelper.displayErrorAlert(context, "The equipment was not specified")
                    return@setOnClickListener
                }
                if (hrsString.isEmpty() || hrsString == ".") {
                    GeneralHelper.displayErrorAlert(context, "The equipment hours were not specified")
                    return@setOnClickListener
                }
                if (mileageString.isEmpty() || mileageString == ".") {
                    GeneralHelper.displayErrorAlert(context, "The equipment mileage was not specified")
                    return@setOnClickListener
                }

                // if we get to here then we can record the fuel ticket details
                val newAmount = amountString.toDouble()
                var enteredAmount = newAmount
                fuelTicketCopy!!.amount = enteredAmount
                // An empty finished meter, or a lone ".", is stored as 0.0. Both the form and the
                // PDF treat 0 or less as "not recorded".
                if (finishedMeterString.isEmpty() || finishedMeterString == ".") {
                    fuelTicketCopy!!.finishedMeter = 0.0
                } else {
                    fuelTicketCopy!!.finishedMeter = finishedMeterString.toDouble()
                }
                fuelTicketCopy!!.hours = hrsString.toDouble()
                fuelTicketCopy!!.milage = mileageString.toDouble()
                fuelTicketCopy!!.notes = notesString
                // When editing, only the change is checked against the tank. For example, an old
                // amount of 50 and a new one of 80 checks 30, while a new amount of 30 checks -20.
                // A new ticket checks its full amount.
                if (fuelTicket != null) {
                    val oldAmount = fuelTicket!!.amount
                    enteredAmount -= oldAmount
                }
                // With no tank resolved, the safe call gives null, the comparison is false, and
                // the ticket is saved with no warning.
                if (fuelTank?.willSubtractAmountGoNegative(enteredAmount) == true) {
                    // display an alert dialog warning that the total fuel left in the tank will go below zero.
                    // Do you wish to continue?
                    val warningBuilder = AlertDialog.Builder(context)
                    warningBuilder.setTitle("Total Below Zero")
                    warningBuilder.setMessage("This ticket amount will cause the fuel tank total to be below zero. Do you wish to continue?")
                    // Confirming the warning runs the same steps as the no-warning branch: detach
                    // the listeners, save, then close the main dialog.
                    warningBuilder.setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                        removeAllFirebaseObservers()
                        doneClicked()
                        alertDialog!!.dismiss()
                    }
                    // Cancel closes only the warning, so the user can change the amount and press
                    // OK again.
                    warningBuilder.setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    warningBuilder.create().show()
                } else {
                    removeAllFirebaseObservers()
                    doneClicked()
                    alertDialog!!.dismiss()
                }
            }
        }
        return alertDialog!!
    }

    /**
     * Clears the binding when the dialog goes away. Any later use of binding throws until one is
     * inflated again.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _binding = null
    }

    /**
     * Wires the click targets and attaches focus and IME listeners to each editable field. Each
     * listener starts from the value fuelTicketCopy holds right now.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        if (_binding == null) {
            _binding = FragmentFuelOutgoingBinding.inflate(inflater, container, false)
        }
        binding.dateAndTimeTextView.setOnClickListener {
            dateAndTimeClicked()
        }
        binding.activityNameTextView.setOnClickListener {
            fuelActivityClicked()
        }
        // Each numeric field reports a changed value through a one-key map passed to
        // fuelTicketCopy.update. The key names the ticket property that the field edits.
        setupEditTextListeners(binding.amountEditText, fuelTicketCopy!!.amount, object : OnEditTextDoubleValueChange {
            override fun onValueChangeListener(value: Double) {
                fuelTicketCopy!!.update(hashMapOf(Pair("amount", value)))
            }
        })
        setupEditTextListeners(binding.finishedMeterReadingEditText, fuelTicketCopy!!.finishedMeter, object : OnEditTextDoubleValueChange {
            override fun onValueChangeListener(value: Double) {
                fuelTicketCopy!!.update(hashMapOf(Pair("finishedMeter", value)))
            }
        })
        setupEditTextListeners(binding.equipmentHrsEditView, fuelTicketCopy!!.hours, object : OnEditTextDoubleValueChange {
            override fun onValueChangeListener(value: Double) {
                fuelTicketCopy!!.update(hashMapOf(Pair("hours", value)))
            }
        })
        setupEditTextListeners(binding.equipmentMileageEditView, fuelTicketCopy!!.milage, object : OnEditTextDoubleValueChange {
            override fun onValueChangeListener(value: Double) {
                fuelTicketCopy!!.update(hashMapOf(Pair("milage", value)))
            }
        })
        // Notes use the String overload with isNotes true, so an untouched empty notes field shows
        // the notes placeholder rather than blank text.
        setupEditTextListeners(binding.fuelTicketNotesEditText, fuelTicketCopy!!.notes, true, object : OnEditTextStringValueChange {
            override fun onValueChangeListener(value: String) {
                fuelTicketCopy!!.update(hashMapOf(Pair("notes", value)))
            }
        })
        // Clears focus after attaching the listeners, so no field starts out focused and the
        // focus-gain handling for "0" or placeholder text only runs when the user taps a field.
        binding.amountEditText.clearFocus()
        binding.finishedMeterReadingEditText.clearFocus()
        binding.equipmentHrsEditView.clearFocus()
        binding.equipmentMileageEditView.clearFocus()
        binding.fuelTicketNotesEditText.clearFocus()
        // Reads the platform's short animation duration into a field.
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)
        // In read-only mode the host activity's title is replaced, since the fragment is shown as
        // ticket history.
        if (readOnly) {
            requireActivity().title = "Outgoing Ticket History"
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Runs on every start. Farm listeners are registered each time, and farms skips ids it already
     * has, so a repeated start does not list a farm twice.
     */
    override fun onStart() {
        super.onStart()
        // Safety check on dialog usage
        if (isDialog) {
            // Change width of dialog.
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        setupFarmObservers()
        // A new ticket needs a farm and tank before anything else. Cancelling the picker dismisses
        // this dialog too.
        if (fuelTicket == null) {
            // we need to get the ticket details from the user
            SelectFuelTankFragment.newInstance("", -1, null, object : SelectFuelTankFragment.OnFuelTankChangedListener {
                override fun onFuelTankSelected(farmId: String, fuelTankId: String) {
                    // get the farm and fuel tank objects
                    val localFarm = farms.firstOrNull { it.id == farmId }
                    if (localFarm != null) {
                        val foundFuelTank = localFarm.fuelTanks.firstOrNull { it.id == fuelTankId }
                        if (foundFuelTank != null) {
                            farm = localFarm
                            fuelTank = foundFuelTank
                            fuelTicketCopy!!.type = TicketType.Outgoing
                            // Dates are stored as seconds with a fraction. For example, 12,345 ms
                            // since the epoch becomes 12.345.
                            fuelTicketCopy!!.date = (Date().time.toDouble() / 1000)
                            fuelTicketCopy!!.units = GeneralHelper.general.fuelUnits()
                            fuelTicketCopy!!.farmId = farmId
                            fuelTicketCopy!!.fuelTankId = fuelTankId
                            fuelTicketCopy!!.fuelType = foundFuelTank.type()
                            // The operator defaults to the signed-in user. operatorClicked can
                            // change this later.
                            fuelTicketCopy!!.operatorId = GeneralHelper.user.id
                            fuelTicketCopy!!.operatorName = GeneralHelper.user.name()
                            // Only one link is set: the first non-null activity in this chain
                            // wins, and later ones are ignored.
                            if (sprayLog != null) {
                                fuelTicketCopy!!.linkId = sprayLog!!.id
                                fuelTicketCopy!!.linkType = TicketLinkType.SprayLog
                                fuelTicketCopy!!.linkDescription = sprayLog!!.crop
                            } else if (planting != null) {
                                fuelTicketCopy!!.linkId = planting!!.id
                                fuelTicketCopy!!.linkType = TicketLinkType.Planting
                                fuelTicketCopy!!.linkDescription = planting!!.description
                            } else if (spreading != null) {
                                fuelTicketCopy!!.linkId = spreading!!.id
                                fuelTicketCopy!!.linkType = TicketLinkType.Spreading
                                fuelTicketCopy!!.linkDescription = spreading!!.description
                            } else if (harvest != null) {
                                fuelTicketCopy!!.linkId = harvest!!.id
                                fuelTicketCopy!!.linkType = TicketLinkType.Harvest
                                fuelTicketCopy!!.linkDescription = harvest!!.description
                            } else if (maintenance != null) {
                                fuelTicketCopy!!.linkId = maintenance!!.id
                                fuelTicketCopy!!.linkType = TicketLinkType.Maintenance
                                fuelTicketCopy!!.linkDescription = maintenance!!.description
                            } else if (irrigation != null) {
                                fuelTicketCopy!!.linkId = irrigation!!.id
                                fuelTicketCopy!!.linkType = TicketLinkType.Irrigation
                                fuelTicketCopy!!.linkDescription = irrigation!!.description
                            }

                            // Fills the form now that the copy holds the tank, date, operator and
                            // link values.
                            setupFuelTicketDetails(binding.root)
                        }
                    }
                }

                override fun onCancel() {
                    dismiss()
                }
            }).show(requireActivity().supportFragmentManager, "dialog")
        }
    }

    /**
     * Fills every view from fuelTicketCopy and the resolved farm, tank and equipment. It is called
     * after tank selection, after loading completes and after an activity is chosen. A user may
     * edit when fuel inventory is enabled for them, or when they are the ticket's operator, and
     * readOnly is false.
     */
    private fun setupFuelTicketDetails(view: View) {
        if (fuelTicketCopy != null) {
            val isAdmin = if (GeneralHelper.user.fuelInventoryEnabled()) {
                true
            } else {
                fuelTicketCopy!!.userIsOperator(GeneralHelper.user.id)
            }
            val activityNameTextView = view.findViewById<TextView>(R.id.activity_name_text_view)
            // A linked ticket always shows its activity type and description. Without a link, the
            // section is shown with a placeholder only to users who may edit, and is hidden
            // otherwise.
            if (fuelTicketCopy!!.linkId.isNotEmpty()) {
                val activityTypeTextView = view.findViewById<TextView>(R.id.activity_type_text_view)
                activityTypeTextView.text = fuelTicketCopy!!.linkType.title()
                view.findViewById<LinearLayout>(R.id.activity_details).visibility = View.VISIBLE
                activityNameTextView.text = fuelTicketCopy!!.linkDescription
            } else {
                if (isAdmin && !readOnly) {
                    val activityTypeTextView = view.findViewById<TextView>(R.id.activity_type_text_view)
                    activityTypeTextView.text = getString(R.string.title_activity)
                    view.findViewById<LinearLayout>(R.id.activity_details).visibility = View.VISIBLE
                    activityNameTextView.text = getString(R.string.none)
                } else {
                    view.findViewById<LinearLayout>(R.id.activity_details).visibility = View.GONE
                }
            }
            if (isAdmin && !readOnly) {
                activityNameTextView.isEnabled = true
                activityNameTextView.setTextColor(Color.BLUE)
            } else {
                activityNameTextView.isEnabled = false
                activityNameTextView.setTextColor(Color.DKGRAY)
            }
            val fuelTankTextView = view.findViewById<TextView>(R.id.fuel_tank_name_text_view)
            // Builds the tank label. It gives "Farm - Tank", "Farm - Unknown fuel tank", "Unknown
            // farm and fuel tank", or just the tank name when the tank is known but the farm is
            // not.
            var actualFuelTankName = if (farm != null) {
                farm!!.name + " - "
            } else {
                ""
            }
            actualFuelTankName = if (fuelTank != null) {
                actualFuelTankName + fuelTank!!.name
            } else {
                if (actualFuelTankName.isEmpty()) {
                    "Unknown farm and fuel tank"
                } else {
                    actualFuelTankName + "Unknown fuel tank"
                }
            }
            fuelTankTextView.text = actualFuelTankName
            val dateAndTimeTextView = view.findViewById<TextView>(R.id.date_and_time_text_view)
            dateAndTimeTextView.text = fuelTicketCopy!!.dateTimeString()
            // Attaches the date click listener again, on top of the one set in onCreateView. The
            // enabled state is what actually blocks clicks for users who may not edit.
            if (isAdmin && !readOnly) {
                dateAndTimeTextView.setOnClickListener {
                    dateAndTimeClicked()
                }
                dateAndTimeTextView.setTextColor(Color.BLUE)
                dateAndTimeTextView.isEnabled = true

            } else {
                dateAndTimeTextView.setTextColor(Color.DKGRAY)
                dateAndTimeTextView.isEnabled = false
            }
            val operatorNameTextView = view.findViewById<TextView>(R.id.operator_name_text_view)
            operatorNameTextView.text = fuelTicketCopy!!.operatorName
            // Changing the operator needs fuel inventory to be enabled for the user. Being the
            // ticket's operator is not enough, unlike the other fields.
            if (GeneralHelper.user.fuelInventoryEnabled() && !readOnly) {
                operatorNameTextView.setOnClickListener {
                    operatorClicked()
                }
                operatorNameTextView.setTextColor(Color.BLUE)
                operatorNameTextView.isEnabled = true
            } else {
                operatorNameTextView.setTextColor(Color.DKGRAY)
                operatorNameTextView.isEnabled = false
            }
            val amountEditText = view.findViewById<EditText>(R.id.amount_edit_text)
            amountEditText.setText(GeneralHelper.doubleToString(fuelTicketCopy!!.amount))
            amountEditText.isEnabled = isAdmin && !readOnly
            val amountUnitsTextView = view.findViewById<TextView>(R.id.amount_units_text_view)
            amountUnitsTextView.text = GeneralHelper.general.fuelUnits().string()
            val finishedMeterEditText = view.findViewById<EditText>(R.id.finished_meter_reading_edit_text)
            // A stored value of 0 or less means no reading, and is shown as an empty field.
            if (fuelTicketCopy!!.finishedMeter > 0) {
                finishedMeterEditText.setText(GeneralHelper.doubleToString(fuelTicketCopy!!.finishedMeter))
            } else {
                finishedMeterEditText.setText("")
            }
            finishedMeterEditText.isEnabled = isAdmin && !readOnly
            val finishedMeterUnitsTextView = view.findViewById<TextView>(R.id.finished_meter_reading_units_text_view)
            finishedMeterUnitsTextView.text = GeneralHelper.general.fuelUnits().string()
            val fuelTypeTextView = view.findViewById<TextView>(R.id.fuel_type_text_view)
            fuelTypeTextView.text = fuelTicketCopy!!.fuelType.string()
            val equipmentNameTextView = view.findViewById<TextView>(R.id.equipment_name_text_view)
            // The equipment label falls back to "Select" text for editors, which the OK validation
            // treats as missing, or to "Unknown equipment" for viewers.
            if (equipment != null) {
                equipmentNameTextView.text = equipment!!.description()
            } else {
                if (isAdmin && !readOnly) {
                    equipmentNameTextView.text = getString(R.string.select)
                } else {
                    equipmentNameTextView.text = "Unknown equipment"
                }
            }
            if (isAdmin && !readOnly) {
                equipmentNameTextView.setOnClickListener {
                    equipmentClicked()
                }
                equipmentNameTextView.setTextColor(Color.BLUE)
                equipmentNameTextView.isEnabled = true
            } else {
                equipmentNameTextView.setTextColor(Color.DKGRAY)
                equipmentNameTextView.isEnabled = false
            }
            val equipmentHrsEditView = view.findViewById<EditText>(R.id.equipment_hrs_edit_view)
            equipmentHrsEditView.setText(GeneralHelper.doubleToString(fuelTicketCopy!!.hours))
            equipmentHrsEditView.isEnabled = isAdmin && !readOnly
            val equipmentMileageEditView = view.findViewById<EditText>(R.id.equipment_mileage_edit_view)
            equipmentMileageEditView.setText(GeneralHelper.doubleToString(fuelTicketCopy!!.milage))
            equipmentMileageEditView.isEnabled = isAdmin && !readOnly
            val equipmentMileageUnitsTextView = view.findViewById<TextView>(R.id.equipment_mileage_units_text_view)
            // Mileage units come from the ticket itself, while the amount and meter units come
            // from the general fuel units setting.
            equipmentMileageUnitsTextView.text = fuelTicketCopy!!.milageUnits.string()
            equipmentMileageUnitsTextView.isEnabled = isAdmin && !readOnly
            val fuelTicketNotesEditText = view.findViewById<EditText>(R.id.fuel_ticket_notes_edit_text)
            // Empty notes show a grey placeholder to editors, unless the field is focused, so text
            // being typed is not overwritten. Viewers see a disabled "none" text.
            if (fuelTicketCopy!!.notes.isEmpty()) {
                if (isAdmin && !readOnly) {
                    if (fuelTicketNotesEditText.hasFocus()) {
                        // do not change anything
                    } else {
                        fuelTicketNotesEditText.setText(getString(R.string.notes_empty_message))
                        fuelTicketNotesEditText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                } else {
                    fuelTicketNotesEditText.setText(getString(R.string.none))
                    fuelTicketNotesEditText.setTextColor(Color.DKGRAY)
                    fuelTicketNotesEditText.isEnabled = false
                }
            } else {
                fuelTicketNotesEditText.setText(fuelTicketCopy!!.notes)
                if (isAdmin && !readOnly) {
                    fuelTicketNotesEditText.isEnabled = true
                } else {
                    fuelTicketNotesEditText.setTextColor(Color.DKGRAY)
                    fuelTicketNotesEditText.isEnabled = false
                }
            }
        }
    }

    /**
     * Opens the picker at the ticket's current date. The label and ticket change only when a
     * different value comes back.
     */
    private fun dateAndTimeClicked() {
        val date = fuelTicketCopy!!.date
        val listener = object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(newDate: Double) {
                if (newDate != fuelTicketCopy!!.date) {
                    fuelTicketCopy!!.date = newDate
                    binding.dateAndTimeTextView.text = fuelTicketCopy!!.dateTimeString()
                }
            }
        }
        DateAndTimeFragment(date, listener).show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Opens the user picker with the current operator preselected. Choosing a user sets both the
     * operator id and name on the copy and updates the label.
     */
    private fun operatorClicked() {
        val dialog = UserDialogFragment(object : UserDialogFragment.OnFragmentInteractionListener {
            override fun onUserSelected(user: FsUser) {
                fuelTicketCopy!!.operatorId = user.id
                fuelTicketCopy!!.operatorName = user.name()
                binding.operatorNameTextView.text = fuelTicketCopy!!.operatorName
            }
        })
        dialog.dialogTitle = "Operator"
        dialog.userId = fuelTicketCopy!!.operatorId
        dialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * The chosen link is written through update, with the link type passed as its ordinal. The
     * whole form is then redrawn so the activity section, with its visibility and label, matches
     * the new link.
     */
    private fun fuelActivityClicked() {
        val listener = object : SelectOutgoingFuelActivityFragment.OnFragmentInteractionListener {
            override fun onDoneListener(linkType: TicketLinkType, linkId: String, linkDescription: String) {
                val data: java.util.HashMap<String, Any> = hashMapOf(
                    Pair("linkType", linkType.ordinal),
                    Pair("linkId", linkId),
                    Pair("linkDescription", linkDescription)
                )
                fuelTicketCopy!!.update(data)
                setupFuelTicketDetails(binding.root)
            }
        }
        SelectOutgoingFuelActivityFragment.newInstance(listener, fuelTicketCopy!!).show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Stores the chosen equipment's id on the copy and keeps the object itself, so its description
     * shows in the label. The picker opens on the currently stored id.
     */
    private fun equipmentClicked() {
        val dialog = EquipmentDialogFragment(object : EquipmentDialogFragment.OnFragmentInteractionListener {
            override fun onEquipmentSelected(equip: Equipment) {
                fuelTicketCopy!!.equipmentId = equip.id
                equipment = equip
                binding.equipmentNameTextView.text = equip.description()
            }
        })
        dialog.selectedEquipmentId = fuelTicketCopy!!.equipmentId
        dialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    /**
     * Callbacks used by the numeric overload of setupEditTextListeners, each called with the new
     * value when it differs from the last one reported.
     */
    interface OnEditTextDoubleValueChange {
        fun onValueChangeListener(value: Double)
    }

    /**
     * Callbacks used by the text overload of setupEditTextListeners, each called with the new text
     * when it differs from the last one reported.
     */
    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    /**
     * Changes are compared with the value last reported, starting from currentValue as it was
     * when the listeners were attached.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextDoubleValueChange?) {
        // Captured by both listeners below, so a value reported through the Done key is not
        // reported again when the field then loses focus.
        var savedValue = currentValue
        // Handles only the Done action on non-empty text. Text that cannot be parsed falls back to
        // savedValue, so nothing is reported. Returning true consumes the action, while empty text
        // returns false and leaves it to default handling.
        editText.setOnEditorActionListener { view, actionId, _ ->
            val editText = view as EditText
            var keyDown = false
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    if (editText.text.isNotEmpty()) {
                        val newValue = editText.text.toString().toDoubleOrNull() ?: savedValue
                        if (newValue != savedValue) {
                            savedValue = newValue
                            if (listener != null) {
                                listener.onValueChangeListener(newValue)
                            }
                        }
                        keyDown = true
                    }
                }
            }
            keyDown
        }
        editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            val editText = view as EditText
            // Losing focus reports the parsed number when it changed. For example, with savedValue
            // 5.0, the text "7.5" reports 7.5, while "abc" parses to null, keeps 5.0 and reports
            // nothing.
            if (!hasFocus) {
                var newNumber = 0.0
                if (editText.text.isNotEmpty()) {
                    newNumber = editText.text.toString().toDoubleOrNull() ?: savedValue
                    if (newNumber != savedValue) {
                        savedValue = newNumber
                        listener?.onValueChangeListener(newNumber)
                    }
                } else {
                    // Leaving a numeric field empty writes "0" back into it and reports 0.0 unless
                    // the last value reported was already 0.
                    editText.setText("0")
                    if (newNumber != savedValue) {
                        savedValue = newNumber
                        listener?.onValueChangeListener(newNumber)
                    }
                }
            } else {
                // Gaining focus on a field showing exactly "0" empties it for typing. This
                // includes a "0" written back by the empty-field branch.
                if (editText.text.toString() == "0") {
                    editText.setText("")
                    editText.setTextColor(Color.BLACK)
                }
            }
        }
    }

    /**
     * Text counterpart of the numeric overload. isNotes picks the placeholder shown when the field
     * is left empty and unchanged.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, isNotes: Boolean, listener: OnEditTextStringValueChange?) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { view, actionId, _ ->
            val editText = view as EditText
            var keyDown = false
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // As in the numeric version, Done is consumed only for non-empty text, and
                    // reports only text that differs from savedValue.
                    if (editText.text.isNotEmpty()) {
                        val newValue = editText.text.toString()
                        if (newValue != savedValue) {
                            savedValue = newValue
                            listener?.onValueChangeListener(newValue)
                        }
                        keyDown = true
                    }
                }
            }
            keyDown
        }
        editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            val editText = view as EditText
            if (!hasFocus) {
                var newValue = editText.text.toString()
                // Any text that differs from the value last reported is reported on focus loss,
                // including an empty string.
                if (newValue != savedValue) {
                    savedValue = newValue
                    listener?.onValueChangeListener(newValue)
                } else {
                    // An unchanged empty field gets the grey notes placeholder, or stays blank for
                    // other fields. Because the placeholder never becomes savedValue, the next
                    // focus gain clears it again.
                    if (editText.text.isEmpty()) {
                        if (isNotes) {
                            editText.setText(getString(R.string.notes_empty_message))
                        } else {
                            editText.setText("")
                        }
                        editText.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                // Focusing a field whose last reported value is empty clears the placeholder text
                // and switches to black for typing.
                if (savedValue.isEmpty()) {
                    editText.setText("")
                    editText.setTextColor(Color.BLACK)
                }
            }
        }
    }

    /**
     * A ticket with no id is new. push creates a fresh key under the subscriber's fuelTickets
     * path, and that key and the reference's string form become the ticket's id and url before
     * commit. An existing ticket is committed as it is.
     */
    private fun doneClicked() {
        val amount = fuelTicketCopy!!.amount
        if (fuelTicketCopy!!.id.isEmpty()) {
            // record the new add fuel ticket
            val addRef = FirebaseDatabase.getInstance().getReference("subscribers/" + GeneralHelper.subscription.id + "/fuelTickets").push()
            fuelTicketCopy!!.id = addRef.key.toString()
            fuelTicketCopy!!.url = addRef.toString()
            // commit the updated fuel ticket
            fuelTicketCopy!!.commit()
        } else {
            val oldAmount = fuelTicket?.amount
            fuelTicketCopy!!.commit()
        }
    }

    /**
     * Listens to the subscriber's farms in name order. For each new farm it adds a child listener
     * and a value listener on that farm's fuelTanks. Every listener is passed to the base class
     * through the append methods together with its reference.
     */
    private fun setupFarmObservers() {
        // we attempt to load all farms
        val dbRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/farms")
        val farmChildListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val id = snapshot.key!!
                val newFarm = Farm(id, snapshot)
                // avoid duplicates
                if (!farms.any { it.id == newFarm.id }) {
                    farms.add(newFarm)

                    // The tanks node is reached from the farm's stored url, not rebuilt from the
                    // subscriber path.
                    val fuelTanksRef = FirebaseDatabase.getInstance().getReferenceFromUrl(newFarm.url).child("fuelTanks")
                    val ftChildListener = object : ChildEventListener {
                        override fun onChildAdded(ftSnapshot: DataSnapshot, previousChildName: String?) {
                            // Tanks are only ever added. Changes, removals and moves are ignored,
                            // so the in-memory tanks reflect what was first received plus later
                            // additions.
                            newFarm.addFuelTank(ftSnapshot)
                        }

                        override fun onChildChanged(
                            snapshot: DataSnapshot,
                            previousChildName: String?
                        ) {
                        }

                        override fun onChildRemoved(snapshot: DataSnapshot) {
                        }

                        override fun onChildMoved(
                            snapshot: DataSnapshot,
                            previousChildName: String?
                        ) {
                        }

                        override fun onCancelled(error: DatabaseError) {
                        }
                    }
                    fuelTanksRef.orderByChild("name").addChildEventListener(ftChildListener)
                    appendChildFirebaseObserver(fuelTanksRef, ftChildListener)
                    val fuelTankValueListener = object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot) {
                            // The first value event marks this farm's tanks as loaded. Each later
                            // event also calls checkInitialLoadComplete again, which redraws the
                            // form.
                            newFarm.fuelTanksInitialLoad = false
                            checkInitialLoadComplete()
                        }

                        // A cancelled read also clears the flag, so one failed tank list cannot
                        // stop the form from ever being filled.
                        override fun onCancelled(error: DatabaseError) {
                            newFarm.fuelTanksInitialLoad = false
                            checkInitialLoadComplete()
                        }
                    }
                    fuelTanksRef.addValueEventListener(fuelTankValueListener)
                    appendValueFirebaseObserver(fuelTanksRef, fuelTankValueListener)
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        dbRef.orderByChild("name").addChildEventListener(farmChildListener)
        appendChildFirebaseObserver(dbRef, farmChildListener)

        val farmValueEventListener = object : ValueEventListener {
            // Marks the farm list as loaded. Farms whose tank lists have not reported yet still
            // hold the gate shut.
            override fun onDataChange(snapshot: DataSnapshot) {
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }

            // Unlike the tank listener, a cancelled farms read leaves farmsInitialLoad true, so
            // this path never fills the form.
            override fun onCancelled(error: DatabaseError) {
            }
        }
        dbRef.addValueEventListener(farmValueEventListener)
        appendValueFirebaseObserver(dbRef, farmValueEventListener)
    }

    /**
     * Returns early until farms have loaded and no farm still waits for its tanks. For example,
     * with farm A's tanks loaded and farm B's pending it returns, and B's first tank event lets it
     * through. With no farms at all, the farms event alone is enough. Only fields that are still
     * null are resolved from an existing ticket.
     */
    internal fun checkInitialLoadComplete() {
        if (!farmsInitialLoad) {
            farms.forEach {
                if (it.fuelTanksInitialLoad) {
                    return
                }
            }
        } else {
            return
        }
        initialLoad = false
        if (fuelTicket != null) {
            if (farm == null) {
                farm = GeneralHelper.getFuelTicketFarm(fuelTicket!!, farms)
            }
            if (fuelTank == null) {
                fuelTank = GeneralHelper.getTicketFuelTank(fuelTicket!!, farms)
            }
            if (equipment == null) {
                equipment = GeneralHelper.getFuelTicketEquipment(fuelTicket!!, GeneralHelper.equipment)
            }
        }
        // Redraws the whole form, including on every later value event that reaches this point. It
        // assumes the binding is still set.
        setupFuelTicketDetails(binding.root)
    }

    /**
     * Does nothing without a stored ticket. It reads fuelTicket, not fuelTicketCopy, so unsaved
     * edits do not appear in the PDF.
     */
    fun createPdf() {
        fuelTicket?.let { ticket ->

            val pdf = PdfHelper()
            val currentDate = Date()
            pdf.subscriberName = GeneralHelper.general.name
            // A positive ticket number puts the built identifier in the header. Otherwise a
            // generic title is used.
            if (ticket.number > 0) {
                pdf.pageHeader = "Outgoing Ticket " + ticket.buildIdentifier()
            } else {
                pdf.pageHeader = "Outgoing Fuel Ticket"
            }
            pdf.startNewPage()
            pdf.addLineSpacing(5)
            pdf.setFontSize(14)
            // draw the subscriber details next
            val data: java.util.ArrayList<java.util.ArrayList<String>> = ArrayList()
            data.add(arrayListOf("Subscriber", GeneralHelper.general.name))
            data.add(arrayListOf("User", GeneralHelper.user.name()))
            // The export time is formatted in the device's default locale, with a long date and a
            // short time.
            val dateString = DateFormat.getDateInstance(DateFormat.LONG).format(currentDate)
            val timeString = DateFormat.getTimeInstance(DateFormat.SHORT).format(currentDate)
            data.add(arrayListOf("Date", "$dateString at $timeString"))
            pdf.drawTable("Exported by", 3, 2, 20f, arrayListOf(100.0f, 430.0f), 1.0f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, data)
            pdf.addLineSpacing(20)
            // The same row list is cleared and reused for each table.
            data.clear()
            // ticket details
            data.add(arrayListOf("ID", ticket.buildIdentifier()))
            var fuelTankName = ""
            // The farm and tank are looked up in farms, which must already be loaded. A farm with
            // an empty name and no matching tank leaves the name empty, so it falls back to
            // "Unknown farm and fuel tank".
            val ticketFarm = GeneralHelper.getFuelTicketFarm(ticket, farms)
            if (ticketFarm != null) {
                if (ticketFarm.name.isNotEmpty()) {
                    fuelTankName = ticketFarm.name + " - "
                }
                val ticketFuelTank = GeneralHelper.getTicketFuelTank(ticket, ticketFarm)
                if (ticketFuelTank != null) {
                    fuelTankName += ticketFuelTank.name
                } else {
                    if (fuelTankName.isNotEmpty()) {
                        fuelTankName += "Unknown fuel tank"
                    }
                }
            }
            fuelTankName = if (fuelTankName.isEmpty()) "Unknown farm and fuel tank" else fuelTankName
            data.add(arrayListOf("Fuel Tank", fuelTankName))
            data.add(arrayListOf("Date/Time", ticket.dateString()))
            data.add(arrayListOf("Operator", ticket.operatorName))
            data.add(arrayListOf("Amount", GeneralHelper.doubleToString(ticket.amount) + " " + ticket.units.string()))
            // Like the form, a reading of 0 or less counts as not recorded and gets no row.
            if (ticket.finishedMeter > 0.0) {
                data.add(arrayListOf("Finished Meter Reading", GeneralHelper.doubleToString(ticket.finishedMeter) + " " + ticket.units.string()))
            }
            data.add(arrayListOf("Type", ticket.fuelType.string()))
            // Hours and mileage are printed only when equipment is set. An id that does not match
            // any known equipment is printed as not found, with the raw id.
            if (ticket.equipmentId.isNotEmpty()) {
                val fuelTicketEquip = GeneralHelper.getEquipment(ticket.equipmentId, GeneralHelper.equipment)
                if (fuelTicketEquip != null) {
                    data.add(arrayListOf("Equipment", fuelTicketEquip.description()))
                } else {
                    data.add(arrayListOf("Equipment", "Not Found : (" + ticket.equipmentId + ")"))
                }
                data.add(arrayListOf("Equipment Hrs", GeneralHelper.doubleToString(ticket.hours)))
                data.add(arrayListOf("Equipment Mileage", GeneralHelper.doubleToString(ticket.milage) + " " + ticket.milageUnits.string()))
            } else {
                data.add(arrayListOf("Equipment", "None selected"))
            }
            // The row count follows data.size. It ranges from 7, with no meter reading and no
            // equipment, to 10, with both.
            pdf.drawTable("Outgoing Ticket Details", data.size, 2, 20f, arrayListOf(190f, 340f), 1f, arrayListOf(1, 0), arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK), false, data)

            pdf.addLineSpacing(20)
            data.clear()
            pdf.setFontSize(14)
            if (ticket.notes.isEmpty()) {
                pdf.addStandardTextWithHeader("Notes", "None", 20)
            } else {
                pdf.addStandardTextWithHeader("Notes", ticket.notes, 20)
            }
            // finally reset the font size
            pdf.setFontSize(20)
            // finish the page and the document.
            val pdfFile = File(requireActivity().cacheDir, "Outgoing_Fuel_Ticket.pdf")
            pdf.finishPage()
            pdf.writeToFile(pdfFile)
            // now display the same document
            val photoURI: Uri = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", pdfFile)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(photoURI, "application/pdf")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
        }
    }
}
