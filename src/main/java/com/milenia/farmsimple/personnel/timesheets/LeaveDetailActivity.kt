/*
 * Shows one day's leave record from a weekly timesheet and, when editing is allowed, writes the
 * leave duration, leave type, no-time flag and description back to Firebase. onCreate reads the
 * day's identity (date, year, week, day of week), status, workday and user from intent extras,
 * fills the views and copies the editable values into fields. The spinner, checkbox and
 * description focus listeners keep those fields current as the user edits. doneAction reads the
 * pickers and fields and merges them into the week's node, then finishes the activity.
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
import com.milenia.farmsimple.models.personnel.LeaveType
import com.milenia.farmsimple.models.personnel.TimesheetStatus
import com.milenia.farmsimple.models.personnel.Workday
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class LeaveDetailActivity : BaseActivity(), AdapterView.OnItemSelectedListener {
    /**
     * Epoch milliseconds of the day being shown, or 0 if the extra is missing.
     */
    var date: Long = 0
    var status: Int = 0
    var year: Int = 0
    /**
     * Together these pick the Firebase node and the day-prefixed keys written in doneAction; for
     * example, dayOfWeek 3 gives "day3Breaks".
     */
    private var weekOfYear: Int = 0
    private var dayOfWeek: Int = 0
    /**
     * Forced to false in onCreate when the timesheet feature is locked; it controls the Done menu
     * and whether the pickers and description can be used.
     */
    var canEdit: Boolean = false
    /**
     * Owner of the timesheet. doneAction falls back to the signed-in user when this is null, but
     * onCreate dereferences it with !! when payroll is enabled.
     */
    var user: FsUser? = null
    private val db: DatabaseReference = FirebaseDatabase.getInstance().reference
    private var workday: Workday = Workday()
    private var noTime = false
    /**
     * Stored as a raw index, the same number the spinner uses as its position, so the order of
     * leave_types_array and the stored value are tied together.
     */
    private var leaveType = LeaveType.Other.ordinal;
    var description: String = ""
    /**
     * Set once the description field gains focus. Only then does doneAction read the EditText, so
     * the placeholder or "none" text is not saved unless the field was focused.
     */
    private var descriptionEdited = false;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leave_detail)

        this.setActivityTitle("Leave")

        // Get intent parameters
        date = intent.getLongExtra(ARG_DATE, 0)
        status = intent.getIntExtra(ARG_STATUS, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The !! makes the workday extra required; the activity throws without it.
            workday = intent.getParcelableExtra(ARG_WORKDAY, Workday::class.java)!!
        } else {
            @Suppress("DEPRECATION")
            workday = intent.getParcelableExtra(ARG_WORKDAY)!!
        }
        year = intent.getIntExtra(ARG_YEAR, 0)
        weekOfYear = intent.getIntExtra(ARG_WEEKOFYEAR, 0)
        dayOfWeek = intent.getIntExtra(ARG_DAYOFWEEK, 0)
        canEdit = intent.getBooleanExtra(ARG_CAN_EDIT, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            user = intent.getParcelableExtra(ARG_USER, FsUser::class.java)
        } else {
            @Suppress("DEPRECATION")
            user = intent.getParcelableExtra(ARG_USER)
        }

        // Check feature unlocked
        if (!GeneralHelper.checkIfFeatureUnlocked(Feature.PersonnelTimeSheets, this)) {
            // A locked feature overrides whatever edit permission the caller passed in.
            canEdit = false
        }

        // Convert and format date
        val cal = GeneralHelper.getCalendarIso8601()
        cal.timeZone = TimeZone.getTimeZone("UTC")
        cal.time = GeneralHelper.normaliseDateToUtc(Date(date))
        // valueOf returns a nullable result here; the !! below throws if the status number has no
        // matching value.
        val statusEnum = TimesheetStatus.valueOf(status)

        // Date
        val workdayDate: TextView = findViewById(R.id.workday_date)
        workdayDate.text = DateFormat.format("EEEE dd MMM, yyyy", cal.time)

        // Status
        val statusBullet: TextView = findViewById(R.id.workday_status_indicator)
        statusBullet.text = "●"
        statusBullet.setTextColor(ContextCompat.getColor(this, statusEnum!!.colour()))
        val statusInfo: TextView = findViewById(R.id.workday_status)
        statusInfo.text = statusEnum.string()
        statusInfo.setTextColor(ContextCompat.getColor(this, statusEnum.colour()))

        // Setup leave hours picker
        val hourPicker: NumberPicker = findViewById(R.id.leave_hour_picker)
        hourPicker.minValue = 0
        hourPicker.maxValue = 11
        // Setup leave minutes picker
        val minutePicker: NumberPicker = findViewById(R.id.leave_minutes_picker)
        minutePicker.minValue = 0
        minutePicker.maxValue = 59
        // The leave duration is kept as a timestamp in the breaks field, and its UTC hour and
        // minute are read as the duration. For example, a breaks time of 07:36 UTC shows as 7 h 36
        // min.
        if (workday.isLeave()) {
            cal.time = workday.getBreaks()
            hourPicker.value = cal[Calendar.HOUR_OF_DAY]
            minutePicker.value = cal[Calendar.MINUTE]
        } else {
            // Default to 7.6
            hourPicker.value = 7
            minutePicker.value = 36
        }
        noTime = workday.noBreaks
        val noTimeCheckBox: CheckBox = findViewById(R.id.no_time)
        noTimeCheckBox.isChecked = noTime
        // Unchecking re-enables both pickers without checking canEdit.
        noTimeCheckBox.setOnCheckedChangeListener { _, isChecked ->
            noTime = isChecked
            hourPicker.isEnabled = !isChecked
            minutePicker.isEnabled = !isChecked
        }

        // Leave type spinner
        leaveType = workday.leaveType

        val leaveTypeSpinner: Spinner = findViewById(R.id.leave_type_spinner)
        val leaveTypeAdapter: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(
            this,
            R.array.leave_types_array,
            android.R.layout.simple_spinner_item
        )
        leaveTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        leaveTypeSpinner.adapter = leaveTypeAdapter
        // The listener is attached after the initial selection. When the spinner later reports
        // that selection it passes the same position, so leaveType stays unchanged.
        leaveTypeSpinner.setSelection(leaveType)
        leaveTypeSpinner.onItemSelectedListener = this

        // Description
        description = workday.description
        descriptionEdited = false
        val descriptionEditText: EditText = findViewById(R.id.leave_notes)
        setupEditTextListeners(descriptionEditText, "description", workday.description)
        // An empty description shows a grey placeholder when editable, or a disabled "none" when
        // not. The description field itself stays empty in both cases.
        if (description.isEmpty()) {
            if (canEdit) {
                descriptionEditText.setText(getString(R.string.description_empty_message))
                descriptionEditText.setTextColor(Color.argb(255,128,128,128))
            } else {
                descriptionEditText.setText(getString(R.string.none))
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

        // The pickers are read-only when editing is disallowed or the day is marked as having no
        // time.
        if (!canEdit || noTime) {
            hourPicker.isEnabled = false
            minutePicker.isEnabled = false
        }

        // Setup user info
        if (GeneralHelper.getUser().payrollEnabled()) {
            val userLayout: View = findViewById(R.id.user_view)
            userLayout.visibility = View.VISIBLE
            val userImageView: ImageView = findViewById(R.id.userImage)
            ImageViewCompat.setImageTintList(
                userImageView,
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        userImageView.context,
                        user!!.colour()
                    )
                )
            )
            userImageView.setImageResource(user!!.icon())
            val userName: TextView = findViewById(R.id.userName)
            userName.text = user!!.name()
            val userPermissions: TextView = findViewById(R.id.userPermissions)
            var permissionsString = user!!.permissions().string()
            // Marks the record as the viewer's own when the ids match.
            if (user!!.id == GeneralHelper.getUser().id) {
                permissionsString += " (you)"
            }
            userPermissions.text = permissionsString
        } else {
            val userLayout: View = findViewById(R.id.user_view)
            userLayout.visibility = View.GONE
        }

        setupActionBar()
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.run {
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returning false shows no menu, so read-only viewers get no Done item.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return if (canEdit) {
            menuInflater.inflate(R.menu.main_done, menu)
            true
        } else
            false
    }

    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        leaveType = position
    }
    override fun onNothingSelected(parent: AdapterView<*>?) { }

    /**
     * Save all changes and close
     */
    @Suppress("UNUSED_PARAMETER")
    fun doneAction(item: MenuItem) {
        val hourPicker: NumberPicker = findViewById(R.id.leave_hour_picker)
        val hourValue = hourPicker.value
        val minutePicker: NumberPicker = findViewById(R.id.leave_minutes_picker)
        val minuteValue: Int = minutePicker.value

        // Builds the duration timestamp from the day in UTC with the time of day replaced by the
        // picker values. For example, 7 and 36 on a date at midnight UTC give that date plus 7 h
        // 36 min.
        val cal = GeneralHelper.getCalendarIso8601()
        cal.timeZone = TimeZone.getTimeZone("UTC")
        cal.time = Date(date)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.set(Calendar.HOUR_OF_DAY, hourValue)
        cal.set(Calendar.MINUTE, minuteValue)

        // Without focus on the field, the description loaded from the workday is written back
        // unchanged.
        if (descriptionEdited)
            description = findViewById<EditText>(R.id.leave_notes).text.toString()

        // The path is subscribers/<subscription id>/timesheetDetails/<user id>/<year>/<week>,
        // falling back to the signed-in user when no user was passed.
        val updatedRef: DatabaseReference =
            db.child("subscribers/${GeneralHelper.getSubscription().id}/timesheetDetails/${(user ?: GeneralHelper.getUser()).id}/${year}/$weekOfYear")
        // Start and end are written as 0.0 and the previous-day and next-day flags as false, so
        // any work times for this day are replaced by the leave entry. Breaks holds the duration
        // timestamp in seconds, for example 1 700 000 000 000 ms becomes 1.7e9.
        val updatedMap: HashMap<String, Any> = hashMapOf(
            "day${dayOfWeek}StartTime" to 0.0,
            "day${dayOfWeek}EndTime" to 0.0,
            "day${dayOfWeek}Breaks" to cal.time.time.toDouble() / 1000,
            "day${dayOfWeek}PrevDay" to false,
            "day${dayOfWeek}NextDay" to false,
            "day${dayOfWeek}NoBreaks" to noTime,
            "day${dayOfWeek}Timezone" to -1,
            "day${dayOfWeek}Description" to description,
            "day${dayOfWeek}LeaveType" to leaveType,
        )
        // updateChildren merges only these keys, so the other days of the week are untouched. The
        // write is not awaited before finish() runs.
        updatedRef.updateChildren(updatedMap)

        this@LeaveDetailActivity.finish()
    }

    /**
     * On focus, clears the placeholder and switches to black text only the first time an empty
     * description is focused. Every focus marks the description as edited so doneAction reads the
     * field.
     */
    private fun setupEditTextListeners(
        editText: EditText,
        attribute: String,
        currentValue: String?
    ) {
        editText.onFocusChangeListener =
            View.OnFocusChangeListener { view, hasFocus ->
                val updatingView: EditText = view as EditText
                if (hasFocus) {
                    // Clear the placeholder text when an empty description gets focus
                    if (description.isEmpty() && !descriptionEdited) {
                        updatingView.setText("")
                        updatingView.setTextColor(Color.BLACK)
                    }
                    descriptionEdited = true
                }
            }
    }

    /**
     * Intent extra keys. ARG_WORKDAY must always be supplied, and ARG_USER whenever payroll is
     * enabled.
     */
    companion object {
        const val ARG_DATE = "date"
        const val ARG_STATUS = "status"
        const val ARG_USER = "user"
        const val ARG_WORKDAY = "workday"
        const val ARG_YEAR = "year"
        const val ARG_WEEKOFYEAR = "weekofyear"
        const val ARG_DAYOFWEEK = "dayofweek"
        const val ARG_CAN_EDIT = "canedit"
    }
}
