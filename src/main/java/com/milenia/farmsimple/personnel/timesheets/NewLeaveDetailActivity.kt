/*
 * Shows one leave entry of a day's timesheet, lets the user change it, and writes the whole day
 * back to the Firebase realtime database. onCreate reads the day timestamp, status, workday, entry
 * index, edit flag and user from the intent. It then fills the pickers, checkbox, spinner and
 * notes from the chosen entry, or from defaults for a new one. The listeners keep noTime,
 * leaveType and descriptionEdited current. doneAction reads those fields, builds the entry's end
 * time, puts the entry into workday.entries and sends every entry in one updateChildren call
 * before finishing.
 */
package com.milenia.farmsimple.personnel.timesheets

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.personnel.DayEntry
import com.milenia.farmsimple.models.personnel.LeaveType
import com.milenia.farmsimple.models.personnel.NewWorkday
import com.milenia.farmsimple.models.personnel.TimesheetEntryType
import com.milenia.farmsimple.models.personnel.TimesheetStatus
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class NewLeaveDetailActivity : BaseActivity(), AdapterView.OnItemSelectedListener {
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    var date = 0L
    var status = 0
    private var workday = NewWorkday()
    private var leaveEntry = DayEntry()
    /**
     * -1 means a new entry that is appended on save; any other value is the position in
     * workday.entries that is replaced.
     */
    private var leaveIndex = -1
    private var leaveType = LeaveType.Other.ordinal
    /**
     * When true, the entry is saved with endTime equal to startTime, so it carries no duration.
     */
    private var noTime = false
    var canEdit = false
    var user: FsUser? = null
    var description: String = ""
    /**
     * Becomes true on the first focus of the notes field, and only then does doneAction read the
     * field back.
     */
    private var descriptionEdited = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leave_detail)

        setActivityTitle("Leave")

        date = intent.getLongExtra(ARG_DATE, 0L)
        status = intent.getIntExtra(ARG_STATUS, 0)
        // The workday extra is required: the !! throws if the caller left it out.
        workday = if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(ARG_WORKDAY, NewWorkday::class.java)!! else @Suppress("DEPRECATION") intent.getParcelableExtra(ARG_WORKDAY)!!
        leaveIndex = intent.getIntExtra(ARG_LEAVE_INDEX, -1)
        canEdit = intent.getBooleanExtra(ARG_CAN_EDIT, false)
        user = if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(ARG_USER, FsUser::class.java) else @Suppress("DEPRECATION") intent.getParcelableExtra(ARG_USER)

        // A locked timesheet feature forces read-only mode whatever the intent asked for.
        if (!GeneralHelper.checkIfFeatureUnlocked(Feature.PersonnelTimeSheets, this)) canEdit = false;

        val cal = GeneralHelper.getCalendarIso8601()
        // Both this calendar and the one in doneAction use UTC, so the hours and minutes shown
        // match those stored.
        cal.timeZone = TimeZone.getTimeZone("UTC")
        cal.time = Date(date)

        val timeSheetStatus = TimesheetStatus.valueOf(status)


        // Display workday details
        val workdayDate: TextView = findViewById(R.id.workday_date)
        workdayDate.text = DateFormat.format("EEEE dd MMM, yyyy", cal)

        val workdayStatusIndicator: TextView = findViewById(R.id.workday_status_indicator)
        workdayStatusIndicator.text = "●"
        workdayStatusIndicator.setTextColor(ContextCompat.getColor(this, timeSheetStatus!!.colour()))
        val workdayStatus: TextView = findViewById(R.id.workday_status)
        workdayStatus.text = timeSheetStatus.string()
        workdayStatus.setTextColor(ContextCompat.getColor(this, timeSheetStatus.colour()))

        // Setup the time pickers
        val hourPicker = findViewById<View>(R.id.leave_hour_picker) as NumberPicker
        hourPicker.minValue = 0
        // The picked hour and minute become the end time's clock time on the workday's date, so
        // this range caps the end at 11:59.
        hourPicker.maxValue = 11

        val minutePicker = findViewById<View>(R.id.leave_minutes_picker) as NumberPicker
        minutePicker.minValue = 0
        minutePicker.maxValue = 59

        // Stored times are seconds, so they are multiplied by 1000 for Date. For example, endTime
        // 1700000000.0 becomes 1700000000000 ms, and its UTC hour and minute fill the pickers.
        if (!workday.entries.isEmpty() && leaveIndex > -1) {
            leaveEntry = workday.entries[leaveIndex]
            cal.time = Date(leaveEntry.endTime.toLong() * 1000)
            hourPicker.value = cal[Calendar.HOUR_OF_DAY]
            minutePicker.value = cal[Calendar.MINUTE]
            // Equal start and end times mean the entry was saved with no time.
            this.noTime = leaveEntry.startTime == leaveEntry.endTime
            this.leaveType = leaveEntry.leaveType
        } else {
            leaveEntry = DayEntry()
            // date is in milliseconds and startTime is in seconds, e.g. 1700006400000 becomes
            // 1700006400.0.
            leaveEntry.startTime = (date / 1000).toDouble()
            leaveEntry.type = TimesheetEntryType.LeaveEntry.ordinal
            hourPicker.value = 7
            minutePicker.value = 36
            this.noTime = false
            this.leaveType = LeaveType.Other.ordinal
        }

        val noTimeCheckbox: CheckBox = findViewById(R.id.no_time)
        noTimeCheckbox.isChecked = this.noTime
        noTimeCheckbox.setOnCheckedChangeListener { _, isChecked ->
            noTime = isChecked
            hourPicker.isEnabled = !isChecked
            minutePicker.isEnabled = !isChecked
        }

        val leaveTypeSpinner = findViewById<Spinner>(R.id.leave_type_spinner)
        ArrayAdapter.createFromResource(this, R.array.leave_types_array, android.R.layout.simple_spinner_item).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            leaveTypeSpinner.adapter = it
        }
        // Spinner positions are used directly as LeaveType ordinals, so the string array order
        // must match the enum order.
        leaveTypeSpinner.setSelection(this.leaveType)
        leaveTypeSpinner.onItemSelectedListener = this

        // The notes field edits the workday's description, and doneAction writes that text to the
        // workday and to this entry.
        description = workday.description ?: ""
        descriptionEdited = false

        // View workday notes
        val workdayNotes: EditText = findViewById(R.id.leave_notes)
        setupEditTextListeners(workdayNotes,"description", workday.description)
        // An empty description shows grey placeholder text when editable; the focus listener
        // clears it on first focus.
        if (description.isEmpty()) {
            if (canEdit) {
                workdayNotes.setText(getString(R.string.description_empty_message))
                workdayNotes.setTextColor(Color.argb(255, 128, 128, 128))
            } else {
                workdayNotes.setText(getString(R.string.none))
                workdayNotes.setTextColor(Color.GRAY)
                workdayNotes.isEnabled = false
            }
        } else {
            workdayNotes.setText(description)
            if (!canEdit) {
                workdayNotes.setTextColor(Color.GRAY)
                workdayNotes.isEnabled = false
            }
        }

        if (!canEdit || this.noTime) {
            hourPicker.isEnabled = false
            minutePicker.isEnabled = false
        }

        // The user panel needs the user extra when payroll is enabled, because each !! below
        // throws on null.
        if (GeneralHelper.user.payrollEnabled()) {
            findViewById<View>(R.id.user_view).visibility = View.VISIBLE

            val userImage = findViewById<ImageView>(R.id.userImage)
            ImageViewCompat.setImageTintList(userImage, ColorStateList.valueOf(ContextCompat.getColor(userImage.context, user!!.colour())))
            userImage.setImageResource(user!!.icon())
            findViewById<TextView>(R.id.userName).text = user!!.name()
            val permission = user!!.permissions().string()
            // "(you)" is appended when the shown user is the signed-in user.
            val permissions = if (user!!.id == GeneralHelper.user.id) "$permission (you)" else permission
            findViewById<TextView>(R.id.userPermissions).text = permissions
        } else {
            findViewById<View>(R.id.user_view).visibility = View.GONE
        }

        // Display a back arrow in the action bar
        setupActionBar()
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { finish() }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The done menu is inflated only when editing is allowed; returning false shows no menu.
        return if (canEdit) {
            menuInflater.inflate(R.menu.main_done, menu)
            true
        } else {
            false
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        leaveType = position
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Builds the entry from the controls, merges it into the workday, and writes the workday node
     * in a single update.
     */
    fun doneAction(@Suppress("UNUSED_PARAMETER") item: MenuItem) {
        val leaveHours = (findViewById<View>(R.id.leave_hour_picker) as NumberPicker).value
        val leaveMinutes = (findViewById<View>(R.id.leave_minutes_picker) as NumberPicker).value

        val calendar = GeneralHelper.getCalendarIso8601()
        calendar.timeZone = TimeZone.getTimeZone("UTC")
        calendar.time = Date(date) // convert timestamp to date

        // Save workday to firebase
        workday.id = GeneralHelper.doubleToString((date / 1000).toDouble())
        workday.isLeave = true
        // Only the clock time is replaced on the workday's date. For example, picker 7 and 36 give
        // that date at 07:36:00 UTC, stored as seconds.
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.set(Calendar.HOUR_OF_DAY, leaveHours)
        calendar.set(Calendar.MINUTE, leaveMinutes)

        // An untouched field keeps the workday's description, so the placeholder text is never
        // saved.
        if (descriptionEdited) {
            description = (findViewById<View>(R.id.leave_notes) as EditText).text.toString()
        }

        // The path uses the signed-in user's id, not the id of the user extra.
        val newTimesheetsNode = db.child(
            "subscribers/" + GeneralHelper.subscription.id +
                    "/newTimesheets/" + GeneralHelper.user.id + "/" + workday.id
        )
        // Entries are added as "entries/<id>" paths, so updateChildren writes only these children
        // and leaves other keys under the node in place.
        val vals = hashMapOf<String, Any>("description" to description,
            "isLeave" to true,
            "status" to status)

        if (noTime) leaveEntry.endTime = leaveEntry.startTime
        else leaveEntry.endTime = calendar.getTime().time.toDouble() / 1000L

        leaveEntry.description = description
        leaveEntry.leaveType = leaveType
        leaveEntry.type = TimesheetEntryType.LeaveEntry.ordinal
        leaveEntry.prevDay = false
        leaveEntry.nextDay = false

        if (leaveIndex == -1) workday.entries.add(leaveEntry) else workday.entries[leaveIndex] = leaveEntry
        val entries = workday.entries

        for(entry in entries) {
            // Save entries to firebase
            var id: String? = entry.id
            // An entry with an empty id gets a fresh push key for this write. The key is not
            // stored back on the entry, and a null id throws at the !!.
            if (id!!.isEmpty()) {
                id = newTimesheetsNode.child("entries").push().key
            }
            // The null work type values delete those fields from the stored entry, because leave
            // carries no work type.
            val entryVals = hashMapOf<String, Any?>("description" to entry.description,
                "endTime" to entry.endTime,
                "nextDay" to entry.nextDay,
                "prevDay" to entry.prevDay,
                "startTime" to entry.startTime,
                "leaveType" to entry.leaveType,
                "type" to entry.type,
                "workTypeId" to null,
                "workTypeName" to null,
                "workTypeCode" to null)
            vals["entries/$id"] = entryVals
        }
        // The write is sent without waiting for its result, and the screen closes at once.
        newTimesheetsNode.updateChildren(vals)

        finish()
    }

    /**
     * On the first focus, clears the placeholder if no description exists, and marks the field as
     * edited for doneAction.
     */
    private fun setupEditTextListeners(editText: EditText?, textField: String, oldValue: String?) {
        editText!!.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                val editText = v as EditText
                if (hasFocus) {
                    // Text is cleared only on the first focus of an empty description, so existing
                    // notes are never wiped.
                    if (description.isEmpty() && !descriptionEdited) {
                        editText.setText("")
                        editText.setTextColor(Color.BLACK)
                    }
                    descriptionEdited = true
                }
            }
    };

    /**
     * Intent extra keys read in onCreate.
     */
    companion object {
        const val ARG_DATE = "date"
        const val ARG_STATUS = "status"
        const val ARG_WORKDAY = "workday"
        const val ARG_LEAVE_INDEX = "leave_index"
        const val ARG_CAN_EDIT = "can_edit"
        const val ARG_USER = "user"
    }
}
