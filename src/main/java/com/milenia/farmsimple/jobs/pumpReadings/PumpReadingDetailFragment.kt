/*
 * Shows one pump reading for viewing or editing, and also works as an "Add Reading" dialog. The
 * PumpReading arrives through newInstance arguments and is read in onCreate, which must happen
 * before onCreateView dereferences it. When the fragment is shown as a dialog, onCreateDialog sets
 * addRecord; field edits then stay on screen, and the OK button writes the whole record in one
 * updateChildren call. Otherwise each field commits its own change at once through
 * pumpReading.update. onStart caches up to 50 of the latest readings, and pumpEquipmentClicked
 * uses them to prefill the hours, meter and units of the chosen pump.
 */
package com.milenia.farmsimple.jobs.pumpReadings

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentPumpReadingDetailBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.models.assets.EquipmentType
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.models.jobs.PumpReading
import com.milenia.farmsimple.paddockActivities.common.EquipmentDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper.Factory.displayErrorAlert
import com.milenia.farmsimple.utils.GeneralHelper.Factory.doubleToString
import com.milenia.farmsimple.utils.GeneralHelper.Factory.equipment
import com.milenia.farmsimple.utils.GeneralHelper.Factory.general
import com.milenia.farmsimple.utils.GeneralHelper.Factory.getEquipment
import com.milenia.farmsimple.utils.GeneralHelper.Factory.subscription
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import java.util.Date

/**
 * Both onCreateDialog and onCreateView can inflate the same binding; onCreateView reuses the
 * binding the dialog already made, so there is only one view tree.
 */
class PumpReadingDetailFragment : BaseDialogFragment() {
    private var _binding: FragmentPumpReadingDetailBinding? = null
    /**
     * Throws once _binding has been cleared in onDismiss or onDestroyView, so it may only be used
     * while the view exists.
     */
    private val binding get() = _binding!!

    private var alertDialog: AlertDialog? = null

    /**
     * True only after onCreateDialog runs. In that mode every listener skips pumpReading.update
     * and the OK button saves everything together.
     */
    private var addRecord = false
    private var isDialog = false
    private var pumpReading: PumpReading? = null
    private var selectedEquipment: Equipment? = null
    /**
     * Tracks the field that has focus so that onStop can clear its focus, which fires its focus
     * listener and commits a pending edit.
     */
    private var focusedEditText: EditText? = null

    /**
     * Filled only by onChildAdded in onStart, in the order the database delivers children. Changes
     * and removals are never applied to it.
     */
    private var lastFewReadings = ArrayList<PumpReading>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey(ARG_PUMP_READING_ID)) {
                // From TIRAMISU on, the typed getParcelable overload is used; older versions fall
                // back to the deprecated untyped call.
                val parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_PUMP_READING_ID, PumpReading::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable<PumpReading>(ARG_PUMP_READING_ID)
                }
                parcelable?.let { pump ->
                    pumpReading = pump
                }
            }
        }
    }

    /**
     * Inflates the binding here because onCreateView runs after the dialog is created; the null
     * check there keeps this instance.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        addRecord = true
        _binding = FragmentPumpReadingDetailBinding.inflate(layoutInflater)

        val alertBuilder = AlertDialog.Builder(activity)
        alertBuilder.setView(binding.root)

        alertBuilder.setTitle("Add Reading")
            .setNegativeButton("CANCEL") { dialog, _ ->
                dialog?.dismiss()
            }
            .setPositiveButton("OK", null)

        alertDialog = alertBuilder.create()

        // The positive button only exists once the dialog is shown, so its click handler is
        // attached here.
        alertDialog!!.setOnShowListener {
            val defaultPositiveButton = alertDialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
            defaultPositiveButton.setOnClickListener {
                // If no reading was passed in, OK does nothing and the dialog stays open.
                pumpReading?.let { pump ->
                    binding.pumpNotesEditText.clearFocus()
                    if (selectedEquipment == null) {
                        displayErrorAlert(context, "A pump was not specified")
                        return@setOnClickListener
                    }

                    val hRead = binding.pumpHoursEditText.text.toString()
                    val mRead = binding.pumpMeterEditText.text.toString()
                    if ((hRead.isEmpty() || hRead == ".") && (mRead.isEmpty() || mRead == ".")) {
                        displayErrorAlert(context, "An hour or meter reading was not specified")
                        return@setOnClickListener
                    }

                    // A blank or unparsable field is stored as null. For example, hours "12.5"
                    // with an empty meter saves hoursReading 12.5 and meterReading null.
                    var hours: Double? = hRead.toDoubleOrNull()
                    var meter: Double? = mRead.toDoubleOrNull()

                    // A zero date means none was picked, so the current time is used, converted
                    // from milliseconds to seconds (1_700_000_000_000 ms becomes 1.7e9).
                    if (pump.date == 0.0) {
                        pump.date = Date().time.toDouble() / 1000
                    }

                    val pumpObj = hashMapOf<String, Any?>(
                        "equipmentId" to selectedEquipment!!.id,
                        "equipmentName" to selectedEquipment!!.description(),
                        "notes" to pump.notes,
                        "operatorId" to pump.operatorId,
                        "operatorName" to pump.operatorName,
                        "createdDate" to pump.createdDate,
                        "date" to pump.date,
                        "hoursReading" to hours,
                        "meterReading" to meter,
                        "units" to pump.units
                    )
                    // A reading with no id gets a fresh key from push(); an existing id writes
                    // over that same path.
                    val pumpId =
                        pump.id.ifEmpty { db.child("subscribers/" + subscription.id + "/pumpReadings").push().key.toString() }
                    val childUpdates =
                        hashMapOf<String, Any?>("subscribers/" + subscription.id + "/pumpReadings" + "/$pumpId" to (pumpObj as Map<String, Any>?))

                    db.updateChildren(childUpdates)

                    // Dismisses as soon as the write is issued, without waiting for the database
                    // to complete it.
                    alertDialog!!.dismiss()
                }
            }
        }
        isDialog = true
        return alertDialog as Dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // In dialog mode onCreateDialog has already inflated the binding, and that instance is
        // kept.
        if (_binding == null) {
            _binding = FragmentPumpReadingDetailBinding.inflate(inflater, container, false)
        }

        val view = binding.root

        setupPumpReadingDetails(view)
        // The notes field uses the String overload, keyed by "notes". The hours and meter fields
        // get the Double overload inside setupPumpReadingDetails.
        setupEditTextListeners(binding.pumpNotesEditText, "notes", pumpReading!!.notes)

        requireActivity().title = "Pump Reading"
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so onChildAdded can deliver readings that are already cached; the
        // id check below keeps the list free of duplicates.
        val ref = db.child("subscribers/" + subscription.id + "/pumpReadings")
        val childListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {
                val pReading = PumpReading(snapshot.key!!, snapshot)
                val index = lastFewReadings.indexOfFirst { it.id == pReading.id }
                if (index == -1) {
                    lastFewReadings.add(pReading)
                }
            }
            override fun onChildChanged(snapshot: DataSnapshot, previousChildKey: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildKey: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }

        // limitToLast on a date ordering keeps the 50 readings with the greatest date values.
        val query = ref.orderByChild("date").limitToLast(50)

        query.addChildEventListener(childListener)
        // The listener is handed to the base class along with ref, not with the query it was
        // attached to.
        appendChildFirebaseObserver(ref, childListener)
    }

    override fun onStop() {
        super.onStop()

        // Losing focus runs the field's focus listener, which saves any value typed but not yet
        // confirmed.
        focusedEditText?.let {
            if (it.hasFocus()) {
                it.clearFocus()
            }
        }
    }

    private fun setupPumpReadingDetails(view: View) {
        pumpReading?.let { pr ->
            val dateTextView: TextView = view.findViewById(R.id.pump_date_text_view)
            dateTextView.text = pr.dateString()
            // The date can only be changed while adding. For an existing reading it is shown in
            // grey and does not respond to clicks.
            if (addRecord) {
                dateTextView.setTextColor(Color.BLUE)
                dateTextView.setOnClickListener {
                    dateClicked()
                }
            } else {
                dateTextView.setTextColor(Color.DKGRAY)
            }

            val operatorTextView: TextView = view.findViewById(R.id.pump_operator_text_view)
            operatorTextView.text = pr.operatorName
            operatorTextView.setTextColor(Color.DKGRAY)

            val equipmentTextView: TextView = view.findViewById(R.id.pump_equipment_text_view)
            if (pr.equipmentId.isEmpty()) {
                equipmentTextView.text = getString(R.string.select)
            } else {
                // Resolving the equipment here lets the OK check find a pump that was already set
                // on the reading.
                selectedEquipment = getEquipment(pr.equipmentId, equipment)
                equipmentTextView.text = pr.equipmentName
            }

            equipmentTextView.setOnClickListener {
                pumpEquipmentClicked()
            }

            val hoursTextView: EditText = view.findViewById(R.id.pump_hours_edit_text)
            // A value of -1 or lower means no reading and shows an empty field.
            if (pr.hoursReading > -1.0) {
                hoursTextView.setText(doubleToString(pr.hoursReading))
            } else {
                hoursTextView.setText("")
            }
            // The listener fires only when the value differs from the last one reported, starting
            // from the one captured here at setup.
            setupEditTextListeners(hoursTextView, pr.hoursReading, object : OnEditTextValueChange {
                override fun onValueChangeListener(value: Double) {
                    // While adding, the value stays only in the field; OK reads it from the text.
                    if (!addRecord) {
                        pumpReading!!.update(hashMapOf("hoursReading" to value))
                    }
                }
            })

            val meterTextView: EditText = view.findViewById(R.id.pump_meter_edit_text)
            if (pr.meterReading > -1.0) {
                meterTextView.setText(doubleToString(pr.meterReading))
            } else {
                meterTextView.setText("")
            }
            setupEditTextListeners(meterTextView, pr.meterReading, object : OnEditTextValueChange {
                override fun onValueChangeListener(value: Double) {
                    if (!addRecord) {
                        pumpReading!!.update(hashMapOf("meterReading" to value))
                    }
                }
            })

            val meterUnitsLabel: TextView = view.findViewById(R.id.pump_meter_units_text_view)
            meterUnitsLabel.text = pr.units().string()

            meterUnitsLabel.setOnClickListener {
                meterUnitsClicked()
            }

            val notesEditText: EditText = view.findViewById(R.id.pump_notes_edit_text)
            // With empty notes and no focus, a grey placeholder is shown. The focus listener
            // clears it again when the user enters the field.
            if (pr.notes.isEmpty()) {
                if (!notesEditText.hasFocus()) {
                    notesEditText.setText(getString(R.string.notes_empty_message))
                    notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
                }
            } else {
                notesEditText.setText(pr.notes)
                notesEditText.isEnabled = true
            }
        }
    }

    /**
     * savedValue is shared by the editor and focus listeners of one field, so a value is reported
     * once. From 10.0, typing 12 and pressing Done reports 12; losing focus afterwards finds 12 ==
     * 12 and reports nothing. An empty or unparsable field is never reported.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: Double, listener: OnEditTextValueChange?) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val et = v as EditText
                if (et.text.isNotEmpty()) {
                    val value = et.text.toString().toDoubleOrNull()
                    if (value != null && value != savedValue) {
                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                }
                // Returning false does not consume the Done action, so the keyboard's default
                // handling still runs.
                false
            } else {
                false
            }
        }

        editText.setOnFocusChangeListener { v, hasFocus ->
            val et = v as EditText
            if (!hasFocus) {
                focusedEditText = null;
                if (et.text.isNotEmpty()) {
                    val value = et.text.toString().toDoubleOrNull()
                    if (value != null && value != savedValue) {
                        savedValue = value
                        listener?.onValueChangeListener(value)
                    }
                }
            } else {
                focusedEditText = et

                // A lone "0" is cleared on entry so the user can type a new number without
                // deleting it first.
                if (et.text.toString() == "0") {
                    et.text = null
                }
            }
        }
    }

    /**
     * Unlike the numeric version, this one writes straight into pumpReading.notes in both modes,
     * and into the database under key only when not adding.
     */
    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (v.text.isNotEmpty()) {
                    if (v.text.toString() != savedValue) {
                        pumpReading!!.notes = v.text.toString()
                        savedValue = v.text.toString()
                        if (!addRecord)
                            pumpReading!!.update(hashMapOf(key to v.text.toString()))
                    }
                    // Consumes Done only when there is text; on an empty field, false lets the
                    // default action run.
                    true
                } else {
                    false
                }

            } else {
                false
            }
        }

        editText.setOnFocusChangeListener { v, hasFocus ->
            val et = v as EditText
            if (!hasFocus) {
                focusedEditText = null;
                when (key) {
                    "notes" -> {
                        // This compares against pumpReading.notes rather than savedValue. With
                        // empty notes, focus has cleared the placeholder, so an untouched field is
                        // still empty, matches, and gets the placeholder back below.
                        if (et.text.toString() != pumpReading!!.notes) {
                            pumpReading!!.notes = et.text.toString()
                            savedValue = et.text.toString()
                            if (!addRecord)
                                pumpReading!!.update(hashMapOf(key to et.text.toString()))
                        } else {
                            if (et.text.isEmpty()) {
                                et.setText(getString(R.string.notes_empty_message))
                                et.setTextColor(Color.argb(255, 128, 128, 128))
                            }
                        }
                    }
                }
            } else {
                focusedEditText = et
                when (key) {
                    "notes" -> {
                        // The field is blanked only when the stored notes are empty, i.e. when it
                        // is showing the placeholder, so real notes are never wiped.
                        if (pumpReading!!.notes.isEmpty()) {
                            et.setText("")
                            et.setTextColor(Color.BLACK)
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the picker at the reading's current date, in the same seconds-based value that
     * onDateAndTimeChange hands back.
     */
    private fun dateClicked() {
        val date = pumpReading!!.date

        val listener = object : DateAndTimeFragment.OnDateAndTimeChangeListener {
            override fun onDateAndTimeChange(dateTime: Double) {
                // Picking the same instant again changes nothing and writes nothing.
                if (dateTime != pumpReading!!.date) {
                    pumpReading!!.date = dateTime
                    val dateTextView: TextView = binding.pumpDateTextView
                    dateTextView.text = pumpReading!!.dateString()
                    if (!addRecord)
                        pumpReading!!.update(hashMapOf("date" to dateTime))
                }
            }
        }

        DateAndTimeFragment(date, listener).show(
            requireActivity().supportFragmentManager,
            "dialog"
        )
    }

    /**
     * Picking a pump also copies the hours, meter and units of that pump's most recently cached
     * reading into the form.
     */
    private fun pumpEquipmentClicked() {
        val frag =
            EquipmentDialogFragment(object : EquipmentDialogFragment.OnFragmentInteractionListener {
                override fun onEquipmentSelected(equip: Equipment) {

                    // Kept in both modes because the OK handler reads it for the equipment id and
                    // name.
                    selectedEquipment = equip
                    if (!addRecord) {
                        pumpReading!!.equipmentId = equip.id
                        pumpReading!!.equipmentName = equip.description()
                        pumpReading!!.update(hashMapOf("equipmentId" to equip.id, "equipmentName" to equip.description()))
                    }

                    val equipmentTextView: TextView = binding.pumpEquipmentTextView
                    equipmentTextView.text = equip.description()

                    // Fill in Hours and Meter field for selected Pump.
                    if (lastFewReadings.isEmpty()) return

                    val equipId = equip.id
                    // indexOfLast takes the entry received most recently for this pump, which is
                    // normally its latest reading.
                    val index = lastFewReadings.indexOfLast { it.equipmentId == equipId }
                    if (index == -1) { return }

                    val reading = lastFewReadings.elementAt(index)
                    // Only readings of 0 or more are copied, so a missing value does not wipe the
                    // field.
                    if (reading.hoursReading > - 1.0) {
                        val hoursTextView: EditText = binding.pumpHoursEditText
                        hoursTextView.setText(doubleToString(reading.hoursReading))
                        if (!addRecord)
                            pumpReading!!.update(hashMapOf("hoursReading" to reading.hoursReading))
                    }

                    if (reading.meterReading > -1.0) {
                        val meterTextView: EditText = binding.pumpMeterEditText
                        meterTextView.setText(doubleToString(reading.meterReading))

                        // Set the meter units as well.
                        val meterUnitsLabel: TextView = binding.pumpMeterUnitsTextView
                        meterUnitsLabel.text = reading.units().string()
                        // Units are set on the object even while adding, because OK reads
                        // pump.units and not the label.
                        pumpReading!!.units = reading.units
                        if (!addRecord)
                            pumpReading!!.update(hashMapOf(
                                "meterReading" to reading.meterReading,
                                "units" to reading.units
                            ))

                    }
                }
            }, null)

        // Opens the picker with the pump already on this reading preselected.
        if (pumpReading!!.equipmentId.isNotEmpty())
            frag.selectedEquipmentId = pumpReading!!.equipmentId

        // Limits the picker to equipment of the Pump type.
        frag.typeRestriction = EquipmentType.Pump.ordinal
        frag.show(
            requireActivity().supportFragmentManager,
            "dialog"
        )
    }

    /**
     * The choice list depends on the app's unit setting: four metric units, three imperial units,
     * or all seven for any other setting. Indexes map to units in list order, so with Imperial set
     * and CubicFeet stored, index 1 is preselected, and OK with index 1 gives CubicFeet back.
     */
    private fun meterUnitsClicked() {
        var uChoices = arrayOf(
            WaterUnits.Litres.string(),
            WaterUnits.KiloLitres.string(),
            WaterUnits.Megalitres.string(),
            WaterUnits.CubicMetres.string()
        )
        val imperialChoices = arrayOf(
            WaterUnits.Gallons.string(),
            WaterUnits.CubicFeet.string(),
            WaterUnits.CubicYards.string()
        )

        var selectedIndex = 0
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle("Meter Units")

        if (general.units() == Units.Metric) {
            selectedIndex = when (pumpReading!!.units()) {
                WaterUnits.KiloLitres -> 1
                WaterUnits.Megalitres -> 2
                WaterUnits.CubicMetres -> 3
                else -> 0
            }

        } else if (general.units() == Units.Imperial) {
            selectedIndex = when (pumpReading!!.units()) {
                WaterUnits.CubicFeet -> 1
                WaterUnits.CubicYards -> 2
                else -> 0
            }

            uChoices = imperialChoices

        } else {
            // Mix of Metric AND Imperial.
            uChoices = uChoices.plus(imperialChoices)

            // For the combined list, the imperial units follow the four metric ones, so Gallons is
            // at index 4.
            selectedIndex = when (pumpReading!!.units()) {
                WaterUnits.Litres -> 0
                WaterUnits.KiloLitres -> 1
                WaterUnits.Megalitres -> 2
                WaterUnits.CubicMetres -> 3

                WaterUnits.Gallons -> 4
                WaterUnits.CubicFeet -> 5
                WaterUnits.CubicYards -> 6
            }
        }

        // The tap only records the index; nothing is saved until OK.
        builder.setSingleChoiceItems(uChoices, selectedIndex) { _, which ->
            selectedIndex = which
        }

        // add OK and Cancel buttons
        builder.setPositiveButton("OK") { _, _ ->
            val wUnits = when (general.units()) {
                Units.Metric -> {
                    when (selectedIndex) {
                        0 -> WaterUnits.Litres
                        1 -> WaterUnits.KiloLitres
                        2 -> WaterUnits.Megalitres
                        3 -> WaterUnits.CubicMetres
                        else -> WaterUnits.Litres
                    }
                }

                Units.Imperial -> {
                    when (selectedIndex) {
                        0 -> WaterUnits.Gallons
                        1 -> WaterUnits.CubicFeet
                        2 -> WaterUnits.CubicYards
                        else -> WaterUnits.Gallons
                    }
                }

                else -> {
                    when (selectedIndex) {
                        0 -> WaterUnits.Litres
                        1 -> WaterUnits.KiloLitres
                        2 -> WaterUnits.Megalitres
                        3 -> WaterUnits.CubicMetres
                        4 -> WaterUnits.Gallons
                        5 -> WaterUnits.CubicFeet
                        6 -> WaterUnits.CubicYards
                        else -> WaterUnits.Litres
                    }
                }
            }

            // Units are stored as the WaterUnits ordinal, the same form the units() accessor
            // reads.
            pumpReading!!.units = wUnits.ordinal
            // Show the chosen units on the meter units label.
            val units = binding.pumpMeterUnitsTextView
            units.text = wUnits.string()
            if (!addRecord)
                pumpReading!!.update(hashMapOf("units" to wUnits.ordinal))
        }

        builder.setNegativeButton("Cancel") { dialog, id ->
            dialog.dismiss()
        }

        builder.create().show()
    }

    /**
     * Callback used by the Double setupEditTextListeners to report a confirmed new number.
     */
    interface OnEditTextValueChange {
        fun onValueChangeListener(value: Double)
    }

    companion object {
        const val ARG_PUMP_READING_ID = "pump_reading_id"

        /**
         * Puts the reading into the arguments under ARG_PUMP_READING_ID, which onCreate reads
         * back.
         */
        fun newInstance(pumpReading: PumpReading) =
            PumpReadingDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PUMP_READING_ID, pumpReading)
                }
            }
    }
}
