/*
 * Shows one day of a timesheet and lets the user edit its start and end times, breaks, day-overlap
 * flags and notes, then writes them to Firebase. onCreate reads the day, its position in the week
 * and the edit permission from the intent extras and fills the pickers, using a UTC calendar
 * throughout. The minute pickers are limited to quarter hours, so their values are indexes 0 to 3
 * that are multiplied or divided by 15 on the way in and out. When the done menu item is used,
 * doneAction validates the times, merges the day's fields into the user's week node and closes the
 * screen.
 */
package com.milenia.farmsimple.personnel.timesheets

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.personnel.TimesheetStatus
import com.milenia.farmsimple.models.personnel.Workday
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * The setup and the checkbox and focus listeners all run in onCreate, and the only write path is
 * doneAction, so the fields below are filled once from the extras and read back at save time.
 */
class WorkdayDetailActivity : BaseActivity() {

    var user: FsUser? = null
    /**
     * Must be supplied as a parcelable extra, because onCreate asserts it is non-null and throws
     * otherwise.
     */
    private var workday: Workday = Workday()
    /**
     * Epoch milliseconds of the day being edited; doneAction rebuilds the start, end and break
     * calendars from it.
     */
    var date: Long = 0
    var status: Int = 0
    var description: String = ""
    var year: Int = 0
    /**
     * Together with year and dayOfWeek, this selects the database node and the day-prefixed keys
     * written on save.
     */
    private var weekOfYear: Int = 0
    var canEdit: Boolean = false

    private var dayOfWeek: Int = 0
    /**
     * Becomes true on the first focus of the notes field; until then, the placeholder text in the
     * field is not saved as the description.
     */
    private var descriptionEdited: Boolean = false
    private val db = FirebaseDatabase.getInstance().reference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workday_detail)

        //Design Setup
        setActivityTitle("Workday")

        //Get extras
        date = intent.getLongExtra(ARG_DATE, 0)
        status = intent.getIntExtra(ARG_STATUS, 0)
        // Newer API levels need the typed getParcelableExtra overload, while older ones only offer
        // the untyped one.
        workday = if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(ARG_WORKDAY,
            Workday::class.java
        )!! else intent.getParcelableExtra<Workday>(ARG_WORKDAY)!!
        year = intent.getIntExtra(ARG_YEAR, 0)
        weekOfYear = intent.getIntExtra(ARG_WEEK_OF_YEAR, 0)
        dayOfWeek = intent.getIntExtra(ARG_DAY_OF_WEEK, 0)
        canEdit = intent.getBooleanExtra(ARG_CAN_EDIT, false)
        user = if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(ARG_USER,
            FsUser::class.java
        ) else intent.getParcelableExtra<FsUser>(ARG_USER)

        // A locked timesheet feature forces read-only mode, whatever the caller passed in
        // ARG_CAN_EDIT.
        if (!GeneralHelper.checkIfFeatureUnlocked(Feature.PersonnelTimeSheets, this)) canEdit = false

        //Set calendar timezone to UTC
        val cal = GeneralHelper.getCalendarIso8601()
        cal.timeZone = TimeZone.getTimeZone("UTC")
        cal.time = GeneralHelper.normaliseDateToUtc(Date(date))

        // The !! throws if the status code has no matching TimesheetStatus.
        val statusCodeEnum = TimesheetStatus.valueOf(status)!!

        //Date
        val dateTextView = findViewById<TextView>(R.id.workday_date)
        dateTextView.text = DateFormat.format("EEEE dd MMM, yyyy", cal.time)

        //Status
        val tvStatusIndicator = findViewById<TextView>(R.id.workday_status_indicator)
        tvStatusIndicator.text = "●"
        tvStatusIndicator.setTextColor(ContextCompat.getColor(this, statusCodeEnum.colour()))
        val tvStatus = findViewById<TextView>(R.id.workday_status)
        tvStatus.text = statusCodeEnum.string()
        tvStatus.setTextColor(ContextCompat.getColor(this, statusCodeEnum.colour()))

        //Start Time
        val timePickerStart = findViewById<TimePicker>(R.id.start_time_picker)
        timePickerStart.setIs24HourView(true)

        setTimePickerInterval(timePickerStart)
        // A stored value of 0.0 counts as "not set", so the defaults of 07:00 and 17:00 are shown
        // instead.
        if(workday.startTime == 0.0) {
            timePickerStart.hour = 7
            timePickerStart.minute = 0
        } else {
            cal.time = workday.getStartTime()
            timePickerStart.hour = cal.get(Calendar.HOUR_OF_DAY)
            // The cal minute is turned into a picker index, e.g. 07:45 gives 45 / 15 = 3, which
            // displays "45"; doneAction later multiplies 3 by 15 again.
            timePickerStart.minute = (cal.get(Calendar.MINUTE) / 15)
        }


        //End Time
        val timePickerEnd = findViewById<TimePicker>(R.id.end_time_picker)
        timePickerEnd.setIs24HourView(true)
        setTimePickerInterval(timePickerEnd)
        if(workday.endTime == 0.0) {
            timePickerEnd.hour = 17
            timePickerEnd.minute = 0
        } else {
            cal.time = workday.getEndTime()
            timePickerEnd.hour = cal.get(Calendar.HOUR_OF_DAY)
            timePickerEnd.minute = (cal.get(Calendar.MINUTE) / 15)
        }

        //Break
        val breaksHour = findViewById<NumberPicker>(R.id.breaks_hour_picker)
        val breaksMinutes = findViewById<NumberPicker>(R.id.breaks_minutes_picker)
        val prevDay = findViewById<CheckBox>(R.id.prev_day)
        val nextDay = findViewById<CheckBox>(R.id.next_day)
        val noBreaks = findViewById<CheckBox>(R.id.no_breaks)
        breaksHour.minValue = 0
        breaksHour.maxValue = 11
        breaksMinutes.minValue = 0
        breaksMinutes.maxValue = 3
        // The break length is held as hours 0-11 plus a quarter-hour index, e.g. 1 and 2 mean 1 h
        // 30 min.
        breaksMinutes.displayedValues = arrayOf("00", "15", "30", "45")

        if(workday.breaks == 0.0) {
            breaksHour.value = 0
            // With no stored breaks, the default is 0 h and index 2, which is 30 minutes.
            breaksMinutes.value = 2
        } else {
            // Breaks are stored as a timestamp whose UTC time of day encodes the duration, so the
            // hour and minute read here are the length of the break.
            cal.time = workday.getBreaks()
            breaksHour.value = cal.get(Calendar.HOUR_OF_DAY)
            breaksMinutes.value = (cal.get(Calendar.MINUTE) / 15)
        }
        prevDay.isChecked = workday.prevDay
        nextDay.isChecked = workday.nextDay

        if (workday.noBreaks) {
            noBreaks.isChecked = true
            breaksHour.isEnabled = false
            breaksMinutes.isEnabled = false
        }

        // Ticking "no breaks" greys out both break pickers and unticking re-enables them;
        // doneAction then skips the break check.
        findViewById<CheckBox>(R.id.no_breaks).setOnCheckedChangeListener { _, isChecked ->
            breaksHour.isEnabled = !isChecked
            breaksMinutes.isEnabled = !isChecked
        }

        //Description
        description = workday.description
        descriptionEdited = false

        val etDescription = findViewById<EditText>(R.id.workday_notes)
        setupEditTextListeners(etDescription, "description", workday.description)

        // An empty description shows a grey placeholder when editable, or the "none" text in a
        // disabled field when read-only.
        if(description.isEmpty()) {
            if (canEdit){
                etDescription.setText(getString(R.string.description_empty_message))
                etDescription.setTextColor(Color.argb(255, 128, 128, 128))
            }
            // If they can't edit then notify there is no description
            else {
                etDescription.setText(getText(R.string.none))
                etDescription.setTextColor(Color.GRAY)
                etDescription.isEnabled = false
            }
        } else {
            etDescription.setText(description)
            if(!canEdit) {
                etDescription.setTextColor(Color.GRAY)
                etDescription.isEnabled = false
            }
        }

        //Disable all input if the user cannot edit this day
        if(!canEdit) {
            // The break pickers are disabled here even if the no-breaks listener would re-enable
            // them, because the checkbox itself is also disabled.
            timePickerStart.isEnabled = false
            timePickerEnd.isEnabled = false
            breaksHour.isEnabled = false
            breaksMinutes.isEnabled = false
            nextDay.isEnabled = false
            prevDay.isEnabled = false
            noBreaks.isEnabled = false
        }

        // The user panel dereferences user with !!, so the ARG_USER extra is needed whenever
        // payroll is enabled.
        if (GeneralHelper.user.payrollEnabled()) {
            findViewById<View>(R.id.user_view).visibility = View.VISIBLE
            val userImage = findViewById<ImageView>(R.id.userImage)
            val context = userImage.context
            ImageViewCompat.setImageTintList(userImage, ColorStateList.valueOf(
                ContextCompat.getColor(context, user!!.colour())
            ))
            userImage.setImageResource(user!!.icon())

            val userName = findViewById<TextView>(R.id.userName)
            userName.text = user!!.name()

            val userPermission = findViewById<TextView>(R.id.userPermissions)
            var permissions = user!!.permissions().string()
            // Comparing ids marks the signed-in user's own timesheet.
            if(user!!.id == GeneralHelper.user.id) permissions += " (you)"
            userPermission.text = permissions
        } else {
            findViewById<View>(R.id.user_view).visibility = View.GONE
        }

        setupActionBar()
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    //Add to action bar
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false means no menu is shown, so a read-only screen offers no done action.
        if(canEdit) {
            // Add menu items to the action bar
            menuInflater.inflate(R.menu.main_done, menu)
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //Go back when you press the back button in the toolbar
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The minute spinner inside the platform TimePicker is found by its system resource id and
     * reduced to four quarter-hour entries, so TimePicker.minute then returns 0-3. Any exception
     * is printed and ignored.
     */
    private fun setTimePickerInterval(timePicker: TimePicker) {
        try {
            val minutePicker: NumberPicker = timePicker.findViewById(
                Resources.getSystem().getIdentifier("minute", "id", "android")
            )

            minutePicker.minValue = 0
            minutePicker.maxValue = 3
            minutePicker.displayedValues = arrayOf("00", "15", "30", "45")
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The item parameter is not used. Each calendar takes the day's date in UTC and replaces its
     * time of day with the picker values. The prev/next flags shift only the copies used for
     * validation, while the unshifted times are the ones saved.
     */
    fun doneAction(item: MenuItem){
        // Validate the start and end times
        val timePickerStart = findViewById<TimePicker>(R.id.start_time_picker)
        val startHr = timePickerStart.hour
        val startMn = timePickerStart.minute * 15
        val startDate = GeneralHelper.getCalendarIso8601()
        startDate.timeZone = TimeZone.getTimeZone("UTC")
        startDate.time = Date(date)
        startDate.set(Calendar.SECOND, 0)
        startDate.set(Calendar.MILLISECOND, 0)
        startDate.set(Calendar.HOUR_OF_DAY, startHr)
        startDate.set(Calendar.MINUTE, startMn)

        val timePickerEnd = findViewById<TimePicker>(R.id.end_time_picker)
        val endHr = timePickerEnd.hour
        val endMn = timePickerEnd.minute * 15
        val endDate = GeneralHelper.getCalendarIso8601()
        endDate.timeZone = TimeZone.getTimeZone("UTC")
        endDate.time = Date(date)
        endDate.set(Calendar.SECOND, 0)
        endDate.set(Calendar.MILLISECOND, 0)
        endDate.set(Calendar.HOUR_OF_DAY, endHr)
        endDate.set(Calendar.MINUTE, endMn)

        val hourPicker = findViewById<NumberPicker>(R.id.breaks_hour_picker)
        val breakHr = hourPicker.value
        val minutesPicker = findViewById<NumberPicker>(R.id.breaks_minutes_picker)
        val breakMn = minutesPicker.value * 15
        val breakDate = GeneralHelper.getCalendarIso8601()
        breakDate.timeZone = TimeZone.getTimeZone("UTC")
        breakDate.time = Date(date)
        breakDate.set(Calendar.SECOND, 0)
        breakDate.set(Calendar.MILLISECOND, 0)
        breakDate.set(Calendar.HOUR_OF_DAY, breakHr)
        breakDate.set(Calendar.MINUTE, breakMn)

        val startDateAdj = startDate.clone() as Calendar
        val prevDay = findViewById<CheckBox>(R.id.prev_day).isChecked
        // The copies used for comparison are moved by whole days, so the originals keep the plain
        // time of day for storage.
        if (prevDay) startDateAdj.add(Calendar.DATE, -1)

        val endDateAdj = endDate.clone() as Calendar
        val nextDay = findViewById<CheckBox>(R.id.next_day).isChecked
        if (nextDay) endDateAdj.add(Calendar.DATE, 1)

        // An overnight shift needs a flag, e.g. 22:00 to 06:00 fails as is, but with next day
        // ticked the end becomes 06:00 on the following day and passes.
        if (endDateAdj <= startDateAdj) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Warning")
            builder.setMessage("The end time must be after the start time")
            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            val alert = builder.create()
            alert.show()
        } else {
            val noBreaks = findViewById<CheckBox>(R.id.no_breaks).isChecked
            var validBreak = true
            if(!noBreaks) {
                // The length of the adjusted span in minutes, e.g. 22:00 to next-day 06:00 gives
                // 480.
                val workDurationInMinutes = (endDateAdj.timeInMillis - startDateAdj.timeInMillis) / 60000
                val breaksDurationInMinutes = breakDate[Calendar.HOUR_OF_DAY] * 60 + breakDate[Calendar.MINUTE]
                // A break equal to or longer than the work span is rejected, e.g. 8 h of breaks
                // against 480 minutes of work.
                if (workDurationInMinutes <= breaksDurationInMinutes) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Warning")
                    builder.setMessage("The breaks time taken must be less than the work duration for this day")
                    builder.setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                    }
                    val alert = builder.create()
                    alert.show()
                    validBreak = false
                }
            }
            if(validBreak) {
                // Update the description
                if(descriptionEdited) {
                    // The field is read only after it has had focus, so an untouched placeholder
                    // never overwrites the stored description.
                    description = findViewById<EditText>(R.id.workday_notes).text.toString()
                }

                //Update the firebase database
                val timeSheetRef =
                    db.child("subscribers/${GeneralHelper.subscription.id}/timesheetDetails/${user?.id ?: GeneralHelper.user.id}/$year/$weekOfYear")
                // updateChildren merges these keys into the week node, leaving the other days'
                // fields untouched. Times are stored as epoch seconds in a double, e.g. 1.5 s is
                // 1500 ms / 1000.0.
                timeSheetRef.updateChildren(
                    hashMapOf(
                        "day${dayOfWeek}StartTime" to (startDate.time.time / 1000.0),
                        "day${dayOfWeek}EndTime" to (endDate.time.time / 1000.0),
                        "day${dayOfWeek}Breaks" to (breakDate.time.time / 1000.0),
                        "day${dayOfWeek}PrevDay" to prevDay,
                        "day${dayOfWeek}NextDay" to nextDay,
                        "day${dayOfWeek}NoBreaks" to noBreaks,
                        "day${dayOfWeek}Timezone" to -1,
                        "day${dayOfWeek}Description" to description
                    )
                )

                // The screen closes right after the write is issued, without waiting for its
                // completion.
                finish()
            }
        }
    }

    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String) {
        // Focus clears the placeholder only while no description exists and the field has not been
        // focused before. The key and currentValue parameters are not used in the body.
        editText.setOnFocusChangeListener { view, hasFocus ->
            val et = view as EditText
            // The field is cleared only on the first focus while the description is still empty,
            // so existing or typed text is never wiped on focus.
            if(hasFocus) {
                if(description.isEmpty() && !descriptionEdited) {
                    et.setText("")
                    et.setTextColor(Color.BLACK)
                }
                descriptionEdited = true
            }
        }
    }

    /**
     * Intent extra keys that callers must use when starting this activity.
     */
    companion object {
        const val ARG_DATE = "date"
        const val ARG_STATUS = "status"
        const val ARG_WORKDAY = "workday"
        const val ARG_YEAR = "year"
        const val ARG_WEEK_OF_YEAR = "weekofyear"
        const val ARG_DAY_OF_WEEK = "dayofweek"
        const val ARG_CAN_EDIT = "canedit"
        const val ARG_USER = "user"
    }
}
