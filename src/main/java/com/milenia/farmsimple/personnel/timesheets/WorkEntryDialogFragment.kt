/*
 * Shows a dialog for creating or editing one work or break entry (DayEntry) on a given day, and
 * returns the edited entry through OnDoneListener when OK passes validation. onCreate reads the
 * bundled arguments and creates a blank entry with a fresh database key when none is passed.
 * onStart subscribes to the subscription's work types and farms. The farm data arrives after the
 * dialog is built, so checkInitialLoadComplete redraws the details once the first full farms load
 * ends. doneClicked turns the quarter-hour picker values into UTC times, checks that the end comes
 * after the start, and writes the results back into dayEntry.
 */
package com.milenia.farmsimple.personnel.timesheets

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.WorkType
import com.milenia.farmsimple.models.personnel.DayEntry
import com.milenia.farmsimple.models.personnel.TimesheetEntryType
import com.milenia.farmsimple.models.personnel.TimesheetStatus
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class WorkEntryDialogFragment(private var mListener: OnDoneListener? = null) : BaseDialogFragment() {

    /**
     * Start of the day as epoch milliseconds; it is read as Date(date) and shown in UTC.
     */
    private var date: Long = 0
    /**
     * Raw status value; setupWorkEntryDetails turns it into a TimesheetStatus for the colour and
     * the label.
     */
    private var status: Int = 0
    private var entryType = TimesheetEntryType.WorkManual
    var dayEntry: DayEntry? = null
    var canEdit = false
    /**
     * Becomes true the first time the notes field gains focus; until then doneClicked leaves
     * dayEntry.description as it is, so the placeholder text is never saved.
     */
    private var descriptionEdited: Boolean = false
    private var rootView: View? = null
    private var alertDialog: AlertDialog? = null
    /**
     * Stays true until the farms value listener first fires; while it is true, farm names are not
     * drawn because the farms list may still be partial.
     */
    private var farmsInitialLoad = true
    /**
     * Makes the one-time copy of the entry's farms and the full redraw in checkInitialLoadComplete
     * happen only once.
     */
    private var farmsDetailsShown = false
    var workTypes = ArrayList<WorkType>()
    var workTypesInitialLoad = true
    var description = ""
    /**
     * Working copy of the selected farm ids, edited through SelectFarmsFragment and written to
     * dayEntry only when OK succeeds.
     */
    var assignedFarms = ArrayList<String>()
    /**
     * Farms loaded from the database, used only to resolve assignedFarms ids to names.
     */
    var farms = ArrayList<Farm>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            date = requireArguments().getLong(ARG_DATE)
            status = requireArguments().getInt(ARG_STATUS)
            // A missing type argument defaults to a manual work entry.
            entryType = TimesheetEntryType.fromInt(requireArguments().getInt(ARG_DAY_ENTRY_TYPE, TimesheetEntryType.WorkManual.ordinal))
            dayEntry = requireArguments().getParcelable(ARG_DAY_ENTRY_ID)
            canEdit = requireArguments().getBoolean(ARG_CAN_EDIT_DAY_ENTRY)
            // A null entry means a new one is being created, so it gets a fresh id and the
            // requested type before any view reads it.
            if (dayEntry == null) {
                dayEntry = DayEntry()
                // push() makes a new unique child key on the client without writing anything, so
                // this only reserves an id for the new entry.
                dayEntry!!.id = db.push().key!!
                dayEntry!!.type = entryType.ordinal
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (GeneralHelper.enterpriseAvailable()) {
            setupWorkTypeObservers()
        }
        // The farms list is cleared before subscribing because the child listener adds every farm
        // again on each subscription.
        farms.clear()
        setupFarmsObservers()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        rootView = requireActivity().layoutInflater.inflate(R.layout.fragment_work_entry, null)

        val dialog = AlertDialog.Builder(activity)
        if (entryType == TimesheetEntryType.WorkBreak) {
            dialog.setTitle("Break Entry")
        } else {
            dialog.setTitle("Work Entry")
        }
        dialog.setView(rootView)
        setupWorkEntryDetails(rootView!!)
        dialog.setNegativeButton("Cancel") { di: DialogInterface, _: Int -> di.dismiss() }
        // No click handler is passed here because the button is wired in the show listener below,
        // where the dialog can be kept open.
        dialog.setPositiveButton("OK", null)
        alertDialog = dialog.create()

        // A listener set directly on the shown button replaces the builder's auto-dismiss, so the
        // dialog closes only when doneClicked returns true and stays open after a validation
        // warning.
        alertDialog!!.setOnShowListener {
            alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                rootView!!.findViewById<EditText>(R.id.workday_notes).clearFocus()
                if (doneClicked()) {
                    alertDialog!!.dismiss()
                }
            }
        }

        return alertDialog!!
    }

    private fun setupWorkTypeObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/workTypes")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                var doContinue = true
                // A work type whose id is already in the list is skipped, since index is never -1
                // and a match sets doContinue to false; this keeps repeated onStart subscriptions
                // from adding it twice.
                workTypes.forEachIndexed { index: Int, w ->
                    if (w.id == dataSnapshot.key!!) {
                        doContinue = index == -1
                        return@forEachIndexed
                    }
                }
                if (!doContinue) { return }
                workTypes.add(WorkType(dataSnapshot.key!!, dataSnapshot))
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)

        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The value listener fires after a load, and sorting here keeps the list in
                // case-insensitive name order.
                workTypesInitialLoad = false
                if (workTypes.size > 1) {
                    workTypes.sortBy { it.name.lowercase(Locale.ROOT) }
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(ref, valueEventListener)
    }

    private fun setupFarmsObservers() {
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Each farm is added as it arrives; checkInitialLoadComplete ignores these calls
                // until farmsInitialLoad is false.
                farms.add(Farm(dataSnapshot.key!!, dataSnapshot))
                checkInitialLoadComplete()
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Farms arrive ordered by name, but getFarmNames sorts the resolved names again anyway.
        ref.orderByChild("name").addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)

        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Clears the initial-load flag and triggers the one-time redraw that fills in the
                // farm names.
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        ref.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(ref, valueEventListener)
    }

    /**
     * Does nothing until the first full farms load has finished. The first time after that, it
     * copies the entry's assigned farms and redraws the details so the farm names can be resolved.
     * Later calls only refresh the farm names.
     */
    private fun checkInitialLoadComplete() {
        if (!farmsInitialLoad) {
            if (farmsDetailsShown) {
                rootView!!.findViewById<TextView>(R.id.farms_text_view).text = getFarmNames()
                return
            }
            farmsDetailsShown = true
            if (dayEntry!!.assignedFarms.isNotEmpty()) {
                for (f in dayEntry!!.assignedFarms) {
                    assignedFarms.add(f)
                }
            }
            setupWorkEntryDetails(rootView!!)
        }
    }

    private fun setupWorkEntryDetails(rootView: View) {
        val gregCal = GeneralHelper.calendarIso8601
        // Display and saving both use UTC, so an hour stored by doneClicked is read back here as
        // the same picker hour.
        gregCal.timeZone = TimeZone.getTimeZone("UTC")
        gregCal.time = Date(date)
        val workdayStatus = TimesheetStatus.valueOf(status)
        rootView.findViewById<TextView>(R.id.workday_date).text =
                DateFormat.format("EEEE dd MMM, yyyy", gregCal)
        rootView.findViewById<TextView>(R.id.workday_status_indicator).apply {
            this.text = "\u25cf"
            setTextColor(ContextCompat.getColor(requireContext(), workdayStatus!!.colour()))
        }
        rootView.findViewById<TextView>(R.id.workday_status).apply {
            this.text = workdayStatus!!.string()
            setTextColor(ContextCompat.getColor(requireContext(), workdayStatus!!.colour()))
        }
        val startTimePicker = rootView.findViewById<TimePicker>(R.id.start_time_picker)
        startTimePicker.setIs24HourView(true)
        setTimePickerInterval(startTimePicker)
        // A stored time of 0.0 means none is set yet: a new work entry defaults to 07:00 to 17:00
        // and a new break to start at 13:00.
        if (dayEntry!!.startTime == 0.0) {
            if (entryType == TimesheetEntryType.WorkBreak) {
                startTimePicker.hour = 13
                startTimePicker.minute = 0
            } else {
                startTimePicker.hour = 7
                startTimePicker.minute = 0
            }
        } else {
            gregCal.time = Date(dayEntry!!.startTime.toLong().times(1000))
            startTimePicker.hour = gregCal.get(Calendar.HOUR_OF_DAY)
            // The picker minute is an index into the quarter-hour list, so 08:45 gives 45 / 15 =
            // 3, shown as "45"; 08:50 also gives 3, so minutes round down to the quarter.
            startTimePicker.minute = gregCal.get(Calendar.MINUTE) / 15
        }

        val endTimePicker = rootView.findViewById<TimePicker>(R.id.end_time_picker)
        endTimePicker.setIs24HourView(true)
        setTimePickerInterval(endTimePicker)
        if (dayEntry!!.endTime == 0.0) {
            if (entryType == TimesheetEntryType.WorkBreak) {
                endTimePicker.hour = 13
                // With the quarter-hour spinner, index 2 shows "30", so a new break defaults to
                // 13:00 to 13:30.
                endTimePicker.minute = 2
            } else {
                endTimePicker.hour = 17
                endTimePicker.minute = 0
            }
        } else {
            gregCal.time = Date(dayEntry!!.endTime.toLong().times(1000))
            endTimePicker.hour = gregCal.get(Calendar.HOUR_OF_DAY)
            endTimePicker.minute = gregCal.get(Calendar.MINUTE) / 15
        }

        val prevDay = rootView.findViewById<CheckBox>(R.id.prev_day)
        val nextDay = rootView.findViewById<CheckBox>(R.id.next_day)
        prevDay.isChecked = dayEntry!!.prevDay
        nextDay.isChecked = dayEntry!!.nextDay

        // Work type and farms apply only to work entries, and only when the enterprise features
        // are available; otherwise both rows are hidden.
        if (entryType.isWorkEntry() && GeneralHelper.enterpriseAvailable()) {
            val workType = rootView.findViewById<TextView>(R.id.work_type_text_view)
            if (dayEntry!!.workTypeName.isNotEmpty()) {
                workType.text = dayEntry!!.workTypeName
            } else {
                workType.text = getString(R.string.select)
            }
            if (canEdit) {
                workType.isEnabled = true
                workType.setTextColor(ResourcesCompat.getColor(resources, R.color.button_blue, null))
                workType.setOnClickListener { workTypeClicked() }
            } else {
                workType.isEnabled = false
                workType.setTextColor(Color.GRAY)
            }
            rootView.findViewById<LinearLayout>(R.id.work_type_container).visibility = View.VISIBLE

            // Farm names are filled only after the first full load; until then the row is visible
            // but has no text or click handler.
            if (!farmsInitialLoad) {
                val farms = rootView.findViewById<TextView>(R.id.farms_text_view)
                farms.text = getFarmNames()
                if (canEdit) {
                    farms.isEnabled = true
                    farms.setTextColor(ResourcesCompat.getColor(resources, R.color.button_blue, null))
                    farms.setOnClickListener { farmsClicked() }
                } else {
                    farms.isEnabled = false
                    farms.setTextColor(Color.GRAY)
                }
            }
            rootView.findViewById<LinearLayout>(R.id.farms_container).visibility = View.VISIBLE
        } else {
            rootView.findViewById<LinearLayout>(R.id.work_type_container).visibility = View.GONE
            rootView.findViewById<LinearLayout>(R.id.farms_container).visibility = View.GONE
        }

        // Each redraw reloads the description from dayEntry and resets the edited flag, so the
        // focus listener treats the field as untouched again.
        description = dayEntry!!.description
        descriptionEdited = false
        val descriptionEditText = rootView.findViewById<EditText>(R.id.workday_notes)
        setupEditTextListeners(descriptionEditText as EditText, "description", dayEntry!!.description)
        // An empty description shows a gray placeholder when editing is allowed, or a disabled
        // "none" text when it is read-only.
        if (description.isEmpty()) {
            if (canEdit) {
                descriptionEditText.setText("Leave your description here")
                descriptionEditText.setTextColor(Color.argb(255, 128, 128, 128))
            } else {
                descriptionEditText.setText(getText(R.string.none))
                descriptionEditText.setTextColor(Color.GRAY)
                descriptionEditText.isEnabled = false
            }
        } else {
            descriptionEditText.setText(description)
            if (!canEdit) {
                descriptionEditText.setTextColor(Color.GRAY)
                descriptionEditText.isEnabled = false
            }
        }

        // Read-only mode disables the time pickers and the day checkboxes; the text rows were
        // already handled above.
        if (!canEdit) {
            startTimePicker.isEnabled = false
            endTimePicker.isEnabled = false
            nextDay.isEnabled = false
            prevDay.isEnabled = false
        }
    }

    // Limits the minute spinner to quarter hours; the picker's minute value is then an index (0..3).
    private fun setTimePickerInterval(timePicker: TimePicker) {
        // Looks up the platform's internal minute spinner by its resource name; if that lookup or
        // the cast fails, the stack trace is printed and the picker keeps its normal 0 to 59
        // minutes.
        try {
            val minutePicker =
                    timePicker.findViewById<View>(
                            Resources.getSystem().getIdentifier(
                                    "minute",
                                    "id",
                                    "android"
                            )
                    ) as NumberPicker
            minutePicker.minValue = 0
            minutePicker.maxValue = 3
            minutePicker.displayedValues = arrayOf("00", "15", "30", "45")
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun getFarmNames(): String {
        val names = ArrayList<String>()
        for (assignedFarm in assignedFarms) {
            // Ids with no loaded farm are dropped, so a farm that has not loaded yet or was
            // deleted does not appear.
            val f = farms.firstOrNull { it.id == assignedFarm }
            if (f != null) {
                names.add(f.name)
            }
        }
        if (names.isEmpty()) {
            return "None Set"
        } else {
            // Names are sorted and joined with ", ", so ids that resolve to "North" and "East"
            // display as "East, North".
            names.sort()
            var result = ""
            for (n in names) {
                if (result.isEmpty()) {
                    result = n
                } else {
                    result += ", $n"
                }
            }
            return result
        }
    }

    private fun workTypeClicked() {
        val dialog = WorkTypeDialogFragment(object : WorkTypeDialogFragment.OnFragmentInteractionListener {
            override fun onWorkTypeSelected(workType: WorkType?) {
                // A null selection clears the id, name and code together, so the entry never keeps
                // a partial work type.
                if (workType != null) {
                    dayEntry!!.workTypeId = workType.id
                    dayEntry!!.workTypeName = workType.name
                    dayEntry!!.workTypeCode = workType.code
                    rootView!!.findViewById<TextView>(R.id.work_type_text_view).text = workType.name
                } else {
                    dayEntry!!.workTypeId = ""
                    dayEntry!!.workTypeName = ""
                    dayEntry!!.workTypeCode = ""
                    rootView!!.findViewById<TextView>(R.id.work_type_text_view).text = getString(R.string.select)
                }
            }
        })
        // Passes the current id so the picker can mark the existing choice.
        dialog.selectedWorkTypeId = dayEntry!!.workTypeId
        dialog.show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun farmsClicked() {
        SelectFarmsFragment.newInstance(assignedFarms, object : SelectFarmsFragment.OnDoneListener {
            override fun onDoneListener(assignedFarms: ArrayList<String>) {
                // The returned list replaces the working copy; it reaches dayEntry only when
                // doneClicked succeeds.
                this@WorkEntryDialogFragment.assignedFarms = assignedFarms
                rootView!!.findViewById<TextView>(R.id.farms_text_view).text = getFarmNames()
            }
        }).show(requireActivity().supportFragmentManager, "dialog")
    }

    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String) {
        editText.onFocusChangeListener = View.OnFocusChangeListener { view: View, b: Boolean ->
            val et = view as EditText
            // Only gaining focus matters here; losing focus changes nothing.
            if (b) {
                // The placeholder is only cleared while the original description is empty and the
                // field has not been focused before. An existing description stays in the field.
                if (description.isEmpty() && !descriptionEdited) {
                    et.setText("")
                    et.setTextColor(Color.BLACK)
                }
                descriptionEdited = true
            }
        }
    }

    private fun doneClicked(): Boolean {
        val startTimePicker = rootView!!.findViewById<TimePicker>(R.id.start_time_picker)
        // Both times are built on the entry's own day in UTC, with seconds and milliseconds
        // cleared, so the stored values are whole minutes.
        val startDate = GeneralHelper.calendarIso8601
        startDate.timeZone = TimeZone.getTimeZone("UTC")
        startDate.time = Date(date)
        startDate.set(Calendar.SECOND, 0)
        startDate.set(Calendar.MILLISECOND, 0)
        startDate.set(Calendar.HOUR_OF_DAY, startTimePicker.hour)
        // Turns the spinner index back into minutes: index 3 becomes 45.
        startDate.set(Calendar.MINUTE, startTimePicker.minute * 15)

        val endTimePicker = rootView!!.findViewById<TimePicker>(R.id.end_time_picker)
        val endDate = GeneralHelper.calendarIso8601
        endDate.timeZone = TimeZone.getTimeZone("UTC")
        endDate.time = Date(date)
        endDate.set(Calendar.SECOND, 0)
        endDate.set(Calendar.MILLISECOND, 0)
        endDate.set(Calendar.HOUR_OF_DAY, endTimePicker.hour)
        endDate.set(Calendar.MINUTE, endTimePicker.minute * 15)

        // Copies are shifted only for the comparison; the saved times stay on the entry's day, and
        // the prevDay and nextDay flags carry the offset.
        val compareStart = startDate.clone() as Calendar
        val hasPrevDay = rootView!!.findViewById<CheckBox>(R.id.prev_day).isChecked
        if (hasPrevDay) {
            compareStart.add(Calendar.DATE, -1)
        }
        val compareEnd = endDate.clone() as Calendar
        val hasNextDay = rootView!!.findViewById<CheckBox>(R.id.next_day).isChecked
        if (hasNextDay) {
            compareEnd.add(Calendar.DATE, 1)
        }
        // For example, 22:00 to 06:00 fails as 22:00 > 06:00, but with prevDay checked the start
        // becomes 22:00 on the day before and passes; equal start and end times are always
        // rejected.
        if (compareEnd > compareStart) {
        } else {
            val alertBuilder = AlertDialog.Builder(requireContext())
            alertBuilder.setTitle("Warning")
            alertBuilder.setMessage("The end time must be after the start time")
            alertBuilder.setPositiveButton(
                    "OK"
            ) { di: DialogInterface, _: Int -> di.dismiss() }
            val alert = alertBuilder.create()
            alert.show()
            return false
        }

        // Times are stored as epoch seconds in a Double, which is the unit setupWorkEntryDetails
        // multiplies back by 1000.
        dayEntry!!.startTime = startDate.time.time.toDouble() / 1000.0
        dayEntry!!.endTime = endDate.time.time.toDouble() / 1000.0
        dayEntry!!.prevDay = hasPrevDay
        dayEntry!!.nextDay = hasNextDay
        // The entry takes the working list itself.
        dayEntry!!.assignedFarms = assignedFarms

        // An unfocused field may still hold the placeholder or "none", so its text is copied only
        // after the user has focused it.
        if (descriptionEdited) {
            dayEntry!!.description = rootView!!.findViewById<EditText>(R.id.workday_notes).text.toString()
        }

        // The listener gets the same dayEntry object that this dialog has been editing.
        mListener?.onDoneListener(dayEntry!!)
        return true
    }

    interface OnDoneListener {
        fun onDoneListener(workEntry: DayEntry)
    }

    companion object {
        private const val ARG_DATE = "date"
        private const val ARG_STATUS = "status"
        private const val ARG_DAY_ENTRY_TYPE = "day_entry_type"
        private const val ARG_DAY_ENTRY_ID = "day_entry"
        private const val ARG_CAN_EDIT_DAY_ENTRY = "can_edit_day_entry"

        /**
         * Puts every value except the listener into the arguments bundle; the listener goes to the
         * constructor, and onCreate reads the bundle back under the matching keys.
         */
        fun newInstance(
                date: Long,
                status: Int,
                entryType: Int,
                dayEntry: DayEntry?,
                canEdit: Boolean,
                mListener: OnDoneListener?
                       ): WorkEntryDialogFragment {
            val fragment = WorkEntryDialogFragment(mListener)
            val args = Bundle()
            args.putLong(ARG_DATE, date)
            args.putInt(ARG_STATUS, status)
            args.putInt(ARG_DAY_ENTRY_TYPE, entryType)
            args.putParcelable(ARG_DAY_ENTRY_ID, dayEntry)
            args.putBoolean(ARG_CAN_EDIT_DAY_ENTRY, canEdit)
            fragment.arguments = args
            return fragment
        }
    }
}
