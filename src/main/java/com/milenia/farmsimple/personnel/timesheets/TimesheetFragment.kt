/*
 * Shows one user's timesheets a period at a time (one or two weeks), reading from and writing to
 * the Firebase Realtime Database, and handles row swipes, status changes and PDF export. Two
 * storage formats exist side by side. The older one keeps per-week detail nodes under
 * timesheetDetails and a status per week under timesheets, while the newer one keeps one record
 * per workday under newTimesheets. The newTimesheets flag chooses between them. onStart calls
 * setupViewControls, which builds 52 week states and the tabs, then attaches observers. Those
 * observers fill the states and details, call checkInitialLoad, and once everything has arrived
 * reloadTimesheet refreshes the view; each tab change reattaches the detail observers for that
 * period.
 */
package com.milenia.farmsimple.personnel.timesheets

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseFragment
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.personnel.Day
import com.milenia.farmsimple.models.personnel.LeaveType
import com.milenia.farmsimple.models.personnel.NewWorkday
import com.milenia.farmsimple.models.personnel.TimesheetDuration
import com.milenia.farmsimple.models.personnel.TimesheetEntryType
import com.milenia.farmsimple.models.personnel.TimesheetState
import com.milenia.farmsimple.models.personnel.TimesheetStatus
import com.milenia.farmsimple.models.personnel.TimesheetWeekDetails
import com.milenia.farmsimple.models.personnel.TimesheetWorkPeriod
import com.milenia.farmsimple.models.personnel.Workday
import com.milenia.farmsimple.utils.Feature
import com.milenia.farmsimple.utils.GeneralHelper
import com.milenia.farmsimple.utils.PdfHelper
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Weeks
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Shows a user's timesheets by week, with swipe actions on days, status submission and PDF export.
 */
class TimesheetFragment : BaseFragment() {
    // This hold the db reference
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    /**
     * Cleared in onDetach so the fragment does not keep a listener after it leaves its activity.
     */
    private var mListener: OnTimesheetListFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Row taps from the adapter come back through this anonymous listener. Each handler finds the
     * row's week with getTimesheetWeekState, where rows 7 to 13 map to the second week in two-week
     * mode. It then opens a leave or workday detail screen and passes userCanEdit for that week's
     * status, so the screen knows whether edits are allowed.
     */
    var adapter: TimesheetRecyclerViewAdapter = TimesheetRecyclerViewAdapter(object : OnTimesheetListFragmentInteractionListener {
        override fun onTimesheetListFragmentInteraction(item: Int, date: java.util.Date, timesheetStatus: TimesheetStatus, workDay: Workday?) {
            val timesheetWeekState = getTimesheetWeekState(selectedTimesheetIndex, item)
            // workDay is asserted non-null, so a null from the adapter throws here. Both
            // old-format screens get the same extras, and the keys "year", "weekofyear",
            // "dayofweek" and "canedit" must match what those activities read.
            if (workDay!!.isLeave()) {
                val intent = Intent (context, LeaveDetailActivity::class.java)
                intent.putExtra("date", date.time)
                intent.putExtra("status", timesheetStatus.ordinal)
                intent.putExtra("workday", workDay)
                intent.putExtra("year", timesheetWeekState.year)
                intent.putExtra("weekofyear", timesheetWeekState.weekOfYear)
                // dayofweek is 1-based within its own week: row 9 gives 9 % 7 + 1 = 3, the third
                // day of the second week.
                intent.putExtra("dayofweek", item % 7 + 1)
                intent.putExtra("canedit", userCanEdit(timesheetWeekState.status))
                intent.putExtra("user", user)
                startActivity(intent)
            } else {
                val intent = Intent (context, WorkdayDetailActivity::class.java)
                intent.putExtra("date", date.time)
                intent.putExtra("status", timesheetStatus.ordinal)
                intent.putExtra("workday", workDay)
                intent.putExtra("year", timesheetWeekState.year)
                intent.putExtra("weekofyear", timesheetWeekState.weekOfYear)
                intent.putExtra("dayofweek", item % 7 + 1)
                intent.putExtra("canedit", userCanEdit(timesheetWeekState.status))
                intent.putExtra("user", user)
                startActivity(intent)
            }
        }

        // New-format handler. Its screens get only the date, status, workday, editability and
        // user, with no year or week numbers, and the edit key here is spelled "can_edit".
        override fun onNewTimesheetListFragmentInteraction(item: Int, date: java.util.Date, timesheetStatus: TimesheetStatus, workDay: NewWorkday?) {
            val timesheetWeekState = getTimesheetWeekState(selectedTimesheetIndex, item)
            if (workDay!!.isLeave) {
                val intent = Intent (context, NewLeaveDetailActivity::class.java)
                intent.putExtra("date", date.time)
                intent.putExtra("status", timesheetStatus.ordinal)
                intent.putExtra("workday", workDay)
                // leave_index is 0 for a tapped leave day. The swipe-right path passes -1 together
                // with a freshly constructed NewWorkday.
                intent.putExtra("leave_index", 0)
                intent.putExtra("can_edit", userCanEdit(timesheetWeekState.status))
                intent.putExtra("user", user)
                startActivity(intent)
            } else {
                val intent = Intent (context, NewWorkdayDetailActivity::class.java)
                intent.putExtra("date", date.time)
                intent.putExtra("status", timesheetStatus.ordinal)
                intent.putExtra("workday", workDay)
                intent.putExtra("can_edit", userCanEdit(timesheetWeekState.status))
                intent.putExtra("user", user)
                startActivity(intent)
            }
        }

        }
    )

    /**
     * Read once in onCreate. In the new-format detailed PDF it decides whether the sixth "Code"
     * column is drawn, and with it how wide the description column is.
     */
    private var enterpriseSub : Boolean = false
    /**
     * Set back to true each time the detail observers are attached. Any old-format week detail
     * snapshot that exists sets it to false, which switches hours, swipe actions, status writes
     * and PDF layout to the per-week format.
     */
    var newTimesheets : Boolean = true

    /**
     * Old-format PDF descriptions longer than this are cut to 36 characters and followed by "...".
     */
    private val maxCharsInPdfDesc = 36

    // Number of weeks shown in the tab list
    private val weeksInYear = 52
    /**
     * ISO year of the week containing today, set in setupViewControls. Status observers are
     * attached for this year and for the year before it.
     */
    var currentYear = 0
    private var currentWeekOfYear = 0
    /**
     * True when today's week lies an even number of weeks from the configured reference date,
     * meaning it opens a two-week period. setupViewControls then shifts the generated weeks
     * forward by one so that each period's two weeks stay paired.
     */
    private var currentIsFirstWeekOfTimesheet = false
    /**
     * Load flags, reset before observers are attached. checkInitialLoad ends the initial load only
     * when both years' states and this week's details have arrived, plus next week's details in
     * two-week mode.
     */
    var lastYearLoaded = false
    var thisYearLoaded = false
    var thisWeekLoaded = false
    var nextWeekLoaded = false
    /**
     * Highest WEEK_OF_YEAR value the calendar reports for the previous year, computed in
     * setupViewControls.
     */
    private var lastWeekOfLastYear = 0

    // Status and start date of each week shown
    var timesheetStates = ArrayList<TimesheetState>()
    /**
     * Old-format details for the selected period's first and second week, replaced whole whenever
     * their snapshots arrive. timesheetWorkPeriod holds the new-format workdays that the hours,
     * reset and PDF code look up by date.
     */
    var timesheetFirstWeekDetails = TimesheetWeekDetails()
    var timesheetSecondWeekDetails = TimesheetWeekDetails()
    var timesheetWorkPeriod = TimesheetWorkPeriod()
    // The shown week's detail listeners, removed before another week's are attached
    private val detailsObservers = ArrayList<Pair<DatabaseReference, ValueEventListener>>()

    /**
     * Null until onCreateOptionsMenu runs. Items are read by position (0 is submit, 1 is the
     * leave/approve button), so those calls depend on the item order in R.menu.main_timesheets.
     */
    private var optionsMenu: Menu? = null

    // Currently selected timesheet tab
    var selectedTimesheetIndex = -1

    // User whose timesheets are shown
    var user = GeneralHelper.user

    // True until the years and weeks have finished their first load
    var initialLoad = true

    /**
     * Snapshots of the timesheet settings. setupViewControls compares them with the current
     * settings on each start and, if any changed, jumps back to the latest period.
     */
    private var currentTimesheetStartDay = Day.Monday
    private var currentTimesheetDuration = TimesheetDuration.OneWeek
    private var currentTimesheetWeekStartDateRef = Date()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        currentTimesheetStartDay = GeneralHelper.general.timesheetStartDay()
        currentTimesheetDuration = GeneralHelper.general.timesheetDuration()
        currentTimesheetWeekStartDateRef = GeneralHelper.general.timesheetWeekStartDateRef()

        // The last tab is the period containing the current week, because setupViewControls builds
        // the state list so that it ends there. For example, with two-week periods this is 52 / 2
        // - 1 = 25.
        selectedTimesheetIndex = timesheetsInYear() - 1

        enterpriseSub = GeneralHelper.enterpriseAvailable()

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_timesheets_list, container, false)

        // Set the adapter
        recyclerView = view.findViewById(R.id.timesheetDaysList)
        // Inside with(recyclerView), a bare adapter would mean RecyclerView.adapter, so the
        // fragment's own adapter is named through this@TimesheetFragment. Nothing is configured if
        // the list view is not found.
        with(recyclerView) {
            if (this != null) {
                val linearLayout = LinearLayoutManager(view.context)
                layoutManager = linearLayout
                adapter = this@TimesheetFragment.adapter
            }
        }

        // Must come after recyclerView is assigned, because the ItemTouchHelper is attached to
        // that view.
        initSwipe()
        return view
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so returning from a detail screen rebuilds the tabs, week states
        // and observers from the current settings and date.
        setupViewControls()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main_timesheets, menu)
        optionsMenu = menu
        // setupSubmitButton reads optionsMenu, so the menu has to be stored first.
        setupSubmitButton()

        // Set up submit menu option for Fragment
        var item = menu.findItem(R.id.feature_submit)
        // Returning true marks the click as handled.
        item.setOnMenuItemClickListener { submitButtonTouch(); true }

        // Set up approve menu option for Fragment
        item = menu.findItem(R.id.feature_approve)
        item.setOnMenuItemClickListener { approveButtonTouch(); true }
    }

    /**
     * Called on tab changes and user changes so the previous period's values are not shown while
     * the new ones load.
     */
    fun resetTimesheetWeekDetails() {
        timesheetFirstWeekDetails.reset()
        timesheetSecondWeekDetails.reset()
        timesheetWorkPeriod.reset()
    }

    private fun initSwipe() {
        // Swipes only, with drag directions 0 and onMove returning false. A right swipe adds leave
        // for that day; a left swipe resets the day after confirmation.
        val simpleItemTouchCallback = object: ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean { return false }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Non-workday rows are ignored. The row position is used both to pick the week
                // (rows above 6 belong to the second week) and, taken % 7, as the day index.
                val workdayVh = viewHolder as? TimesheetRecyclerViewAdapter.WorkdayViewHolder ?: return
                val absoluteAdapterPosition = workdayVh.absoluteAdapterPosition
                val timesheetWeekState = getTimesheetWeekState(selectedTimesheetIndex, absoluteAdapterPosition)
                // For weeks the signed-in user may not edit, the swipe changes nothing.
                if (!userCanEdit(timesheetWeekState.status)) { return }

                // Rebinds all rows so the swiped-out row is drawn back in place, whichever branch
                // follows.
                adapter.notifyDataSetChanged()

                if (direction == ItemTouchHelper.RIGHT) {
                    if (GeneralHelper.checkIfFeatureUnlocked(Feature.PersonnelTimeSheets, context!!)) {
                        if (newTimesheets) {
                            // New Timesheets
                            val cal = GeneralHelper.calendarIso8601
                            // The swiped day's date is the week start plus the timesheetStartDay
                            // offset plus row % 7 days, computed in UTC. For example, with a
                            // Monday start, offset 0 and row 10 in two-week mode, the second
                            // week's state is used and 3 days are added, giving its Thursday.
                            cal.timeZone = TimeZone.getTimeZone("UTC")
                            cal.time = timesheetWeekState.startOfWeekDate
                            cal.add(Calendar.DATE, GeneralHelper.general.timesheetStartDay + absoluteAdapterPosition % 7)
                            val thisDate = cal.time.time
                            val intent = Intent(context, NewLeaveDetailActivity::class.java)
                            intent.putExtra("date", thisDate)
                            intent.putExtra("status", timesheetWeekState.status.ordinal)
                            // A blank NewWorkday with leave_index -1 opens the new-format leave
                            // screen with nothing preset.
                            intent.putExtra("workday", NewWorkday())
                            intent.putExtra("leave_index", -1)
                            intent.putExtra("can_edit", userCanEdit(timesheetWeekState.status))
                            intent.putExtra("user", user)
                            startActivity(intent)
                        } else {
                            // Old format: the existing day object comes from the first or second
                            // week's details (row < 7 means first week) and is passed to the leave
                            // screen.
                            val timesheetWeekDetails = getTimesheetWeekDetails(absoluteAdapterPosition)
                            val cal = GeneralHelper.calendarIso8601
                            cal.time = timesheetWeekState.startOfWeekDate
                            cal.add(Calendar.DATE, GeneralHelper.general.timesheetStartDay + absoluteAdapterPosition % 7)
                            val intent = Intent(context, LeaveDetailActivity::class.java)
                            intent.putExtra("date", cal.time.time)
                            intent.putExtra("status", timesheetWeekState.status.ordinal)
                            intent.putExtra("workday", timesheetWeekDetails.workdays[absoluteAdapterPosition % 7])
                            intent.putExtra("year", timesheetWeekState.year)
                            intent.putExtra("weekofyear", timesheetWeekState.weekOfYear)
                            intent.putExtra("dayofweek", absoluteAdapterPosition % 7 + 1)
                            intent.putExtra("canedit", userCanEdit(timesheetWeekState.status))
                            intent.putExtra("user", user)
                            startActivity(intent)
                        }
                    } else {
                        // When the feature is locked, the first two menu items are disabled and
                        // their icons dimmed to alpha 127, about half of the full 255, instead of
                        // opening anything.
                        val btnItem = optionsMenu!!.getItem(0)
                        val leaveItem = optionsMenu!!.getItem(1)
                        btnItem.isEnabled = false
                        btnItem.icon!!.alpha = 127
                        leaveItem.isEnabled = false
                        leaveItem.icon!!.alpha = 127
                    }
                } else if (direction == ItemTouchHelper.LEFT) {
                    if (GeneralHelper.checkIfFeatureUnlocked(Feature.PersonnelTimeSheets, context!!)) {
                        // The reset happens only from the dialog's "Reset" button; "Cancel" just
                        // closes it.
                        val builder = AlertDialog.Builder(context)
                        builder.setTitle("Reset Workday")
                        builder.setMessage("Are you sure you wish to reset this workday?\n\nThis action cannot be undone")
                        builder.setNegativeButton(
                            "Cancel"
                        ) { dialog, _ -> dialog.dismiss() }
                        builder.setPositiveButton(
                            "Reset"
                        ) { dialog, _ ->
                            if (newTimesheets) {
                                // New Timesheets
                                val cal = GeneralHelper.calendarIso8601
                                cal.timeZone = TimeZone.getTimeZone("UTC")
                                cal.time = timesheetWeekState.startOfWeekDate
                                cal.add(Calendar.DATE, GeneralHelper.general.timesheetStartDay + absoluteAdapterPosition % 7)
                                val thisDate = cal.time
                                // The day is found in the work period by date. If no workday
                                // exists, or the workday or user id is empty, nothing is deleted
                                // and the row stays as it was.
                                val workday = timesheetWorkPeriod.getWorkDay(thisDate)
                                if (workday != null && workday.id.isNotEmpty() && user.id.isNotEmpty()) {
                                    // Deletes the whole workday record at
                                    // newTimesheets/<user>/<workday id>.
                                    val ref = db.child("subscribers/" + GeneralHelper.subscription.id + "/newTimesheets/" + user.id + "/" + workday.id)
                                    ref.removeValue()

                                    // Update work period
                                    timesheetWorkPeriod.removeWorkDay(workday.id)

                                    dialog.dismiss()

                                    // Update view
                                    val newWorkday = adapter.getWorkday(absoluteAdapterPosition)
                                    // Clears the adapter's row object in place, which is asserted
                                    // to exist at this position.
                                    newWorkday!!.reset()
                                    adapter.totalHours = timesheetHours
                                    adapter.notifyDataSetChanged()
                                }
                            } else {
                                // Old timesheets
                                val timesheetWeekDetails = getTimesheetWeekDetails(absoluteAdapterPosition)
                                timesheetWeekDetails.workdays[absoluteAdapterPosition % 7].reset()

                                // Upload week details
                                val tsState = getTimesheetWeekState(selectedTimesheetIndex, absoluteAdapterPosition)
                                // Day field prefix from 1 to 7; rows 2 and 9 both write
                                // day3StartTime and so on, each in its own week's node.
                                val weekDay = absoluteAdapterPosition % 7 + 1
                                val ref = db.child("subscribers/" + GeneralHelper.subscription.id + "/timesheetDetails/" + user.id + "/" + tsState.year + "/" + tsState.weekOfYear)
                                // Zero times, false flags, timezone -1 and an empty description
                                // form the cleared day. updateChildren changes only these keys, so
                                // the other six days in the same week node are left as they are.
                                val dayVal = hashMapOf(
                                    "day" + weekDay + "StartTime" to 0.0,
                                    "day" + weekDay + "EndTime" to 0.0,
                                    "day" + weekDay + "Breaks" to 0.0,
                                    "day" + weekDay + "PrevDay" to false,
                                    "day" + weekDay + "NextDay" to false,
                                    "day" + weekDay + "NoBreaks" to false,
                                    "day" + weekDay + "Timezone" to -1,
                                    "day" + weekDay + "Description" to ""
                                )
                                ref.updateChildren(dayVal as Map<String, Any>)

                                dialog.dismiss()

                                // Update view
                                val newWorkday = adapter.getWorkday(absoluteAdapterPosition)
                                newWorkday!!.reset()
                                adapter.totalHours = timesheetHours
                                adapter.notifyDataSetChanged()
                            }
                        }
                        builder.create().show()
                    } else {
                        val btnItem = optionsMenu!!.getItem(0)
                        val leaveItem = optionsMenu!!.getItem(1)
                        btnItem.isEnabled = false
                        btnItem.icon!!.alpha = 127
                        leaveItem.isEnabled = false
                        leaveItem.icon!!.alpha = 127
                    }
                }
            }

            // Paints the background and label behind a row while it is being swiped.
            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                val workdayVh = viewHolder as? TimesheetRecyclerViewAdapter.WorkdayViewHolder ?: return
                val absoluteAdapterPosition = workdayVh.absoluteAdapterPosition
                val timesheetWeekState = getTimesheetWeekState(selectedTimesheetIndex, absoluteAdapterPosition)
                // For locked weeks nothing is drawn and super is not called, so the row is not
                // visibly moved.
                if (!userCanEdit(timesheetWeekState.status)) { return }
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val paint = Paint()
                    // A negative dX means the row is moving left, exposing the right edge.
                    if (dX < 0) {
                        // Swiping left
                        val button = RectF(itemView.right.toFloat() - 200, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        paint.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        c.drawRect(RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat()), paint)
                        drawText("Reset", c, button, paint)
                    } else {
                        // Swiping right
                        val button = RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left.toFloat() + 200, itemView.bottom.toFloat())
                        paint.color = Color.BLUE
                        c.drawRect(RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left + dX, itemView.bottom.toFloat()), paint)
                        drawText("Leave", c, button, paint)
                    }
                    // super draws the row offset by dX; it is only called in the swipe state.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Mutates the passed paint to white at size 50. x is the strip centre minus half the measured
     * width, and y is the centre plus 25 (half the text size), which places the baseline so the
     * text sits roughly centred vertically.
     */
    private fun drawText(text: String, c: Canvas, button: RectF, p: Paint) {
        p.color = Color.WHITE
        p.textSize = 50.0f
        val xText = p.measureText(text)
        c.drawText(text, button.centerX() - xText / 2, button.centerY() + 50.0f / 2, p)
    }

    private fun setupViewControls() {
        val tabLayout  = requireView().findViewById<TabLayout>(R.id.timesheetsTabLayout)
        // onStart runs every time the fragment returns, so old tabs and listeners (including the
        // Firebase observers attached below) are removed before new ones are added to avoid
        // duplicates.
        tabLayout.clearOnTabSelectedListeners()
        tabLayout.removeAllTabs()
        removeAllFirebaseObservers()

        // One tab per period: 52 for one-week timesheets, 26 for two-week ones. Each gets the
        // custom layout that reloadTimesheetTabs later fills with dates and status.
        val tsInYear = timesheetsInYear()
        for (i in 0 until tsInYear) {
            tabLayout.addTab(tabLayout.newTab())

            val tab = tabLayout.getTabAt(i)
            tab!!.setCustomView(R.layout.timesheets_tab_item)
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Update selected timesheet for current year
                selectedTimesheetIndex = tab!!.position
                val timesheetState = timesheetStates[timesheetIndexToTimesheetWeekIndex(tab.position)]
                // Old values are cleared and the adapter is given the new start date and status
                // before the new week's details arrive.
                resetTimesheetWeekDetails()
                adapter.startOfWeekDate = timesheetState.startOfWeekDate
                adapter.timesheetStatus = timesheetState.status

                // Details are only loaded here once the initial load has finished
                if (!initialLoad) {
                    // After the initial load, each tab change reattaches the detail observers, and
                    // setupTimesheetDetailsObserver drops the previous week's listeners first.
                    setupTimesheetDetailsObserver()
                }
            }
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })

        // Firebase observers (once per start). This runs on the main thread, where the Firebase
        // callbacks and tab handlers also read timesheetStates.
        run {
            // Compared with the snapshots taken in onCreate or the last start.
            if (currentTimesheetStartDay != GeneralHelper.general.timesheetStartDay() ||
                currentTimesheetDuration != GeneralHelper.general.timesheetDuration() ||
                currentTimesheetWeekStartDateRef != GeneralHelper.general.timesheetWeekStartDateRef()) {

                // If a setting changed, reset week to current week date
                selectedTimesheetIndex = timesheetsInYear() - 1
                currentTimesheetStartDay = GeneralHelper.general.timesheetStartDay()
                currentTimesheetDuration = GeneralHelper.general.timesheetDuration()
                currentTimesheetWeekStartDateRef = GeneralHelper.general.timesheetWeekStartDateRef()
            }

            // The flags start over so initialLoad stays true until the new listeners report.
            // Meanwhile the submit and approve actions return early and reloadTimesheet does
            // nothing.
            initialLoad = true
            thisYearLoaded = false
            lastYearLoaded = false
            thisWeekLoaded = false
            nextWeekLoaded = false

            // Get current week and date
            var weekStartIterator = 0
            val now = Date()
            // Monday of the current week at UTC midnight, from getStartOfWeek. Its week number and
            // ISO year become currentWeekOfYear and currentYear.
            val currentWeekStartDate = getStartOfWeek(now)
            var cal = GeneralHelper.calendarIso8601
            cal.time = currentWeekStartDate
            currentWeekOfYear = cal[Calendar.WEEK_OF_YEAR]
            currentYear = GeneralHelper.getYearIso8601(cal)
            cal.timeZone = TimeZone.getTimeZone("UTC")
            cal.time = currentTimesheetWeekStartDateRef
            val startTimesheetPeriodAt = DateTime(currentWeekStartDate, DateTimeZone.UTC)
            val timesheetPeriodRef = DateTime(cal.time, DateTimeZone.UTC)
            // Counts whole weeks between this week's start and the reference date; an even count
            // means this is a period's first week. For example, a reference 3 weeks earlier gives
            // 3, which is odd, so today is in a period's second week.
            currentIsFirstWeekOfTimesheet = abs(Weeks.weeksBetween(startTimesheetPeriodAt, timesheetPeriodRef).weeks) and 1 == 0

            // Get last week of last year
            cal = GeneralHelper.calendarIso8601
            cal.set(Calendar.YEAR, currentYear - 1)
            // Taken on a fresh calendar moved to the previous year.
            lastWeekOfLastYear = cal.getActualMaximum(Calendar.WEEK_OF_YEAR)

            // Generate week dates for all previous dates between loops
            var loopEndRange = weeksInYear
            // Week offsets from the current week are -(51 - iterator). With iterator 0..51 the
            // states run from 51 weeks back up to this week. In two-week mode when this week opens
            // a period, iterator 1..52 gives -50..+1, so the final pair (indexes 50 and 51) is
            // this week and next week. In the other two-week case the final pair is last week and
            // this week. Either way the list holds 52 states.
            if (currentIsFirstWeekOfTimesheet && GeneralHelper.general.timesheetDuration() == TimesheetDuration.TwoWeeks) { loopEndRange +=1; weekStartIterator = 1 }
            // Tabs, observers and tab handlers all index this list, so it is rebuilt before any of
            // them use it.
            timesheetStates.clear()
            while (weekStartIterator < loopEndRange) {
                val timeSheetState = TimesheetState()

                cal = GeneralHelper.calendarIso8601
                cal.timeZone = TimeZone.getTimeZone("UTC")
                cal.time = currentWeekStartDate
                cal.add(Calendar.WEEK_OF_YEAR, -((weeksInYear - 1) - weekStartIterator))
                // Week number, ISO year and start date are kept for each week. The year and week
                // build the old-format database paths, and the start date drives every date
                // calculation.
                timeSheetState.weekOfYear = cal[Calendar.WEEK_OF_YEAR]
                timeSheetState.year = GeneralHelper.getYearIso8601(cal)
                timeSheetState.startOfWeekDate = cal.time

                timesheetStates.add(timeSheetState)
                weekStartIterator++
            }

            // Attached only after the state list is rebuilt, because these observers read it: the
            // new-format status observer creates one listener per state, and the details observer
            // reads the selected period's states.
            setupNewTimesheetStateObserver()
            setupTimesheetStateObservers(currentYear)
            setupTimesheetStateObservers(currentYear - 1)
            setupTimesheetDetailsObserver()
        }
    }

    /**
     * Returns the Monday of the date's week at UTC midnight. Calendar.SUNDAY is 1, the lowest day
     * value, so Sunday is moved back 6 days directly. Other days step back one day at a time while
     * their value is above the calendar's firstDayOfWeek. For example, a Sunday the 11th gives
     * Monday the 5th.
     */
    private fun getStartOfWeek(date: Date): Date {
        val cal = GeneralHelper.calendarIso8601
        cal.timeZone = TimeZone.getTimeZone("UTC")
        cal.time = date
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        if (cal[Calendar.DAY_OF_WEEK] != Calendar.MONDAY) {
            if (cal[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY) {
                cal.add(Calendar.DAY_OF_MONTH, -6)
            } else {
                while (cal[Calendar.DAY_OF_WEEK] > cal.firstDayOfWeek) { cal.add(Calendar.DATE, -1) }
            }
        }
        return cal.time
    }

    /**
     * 52 one-week periods or 26 two-week periods.
     */
    private fun timesheetsInYear(): Int {
        return if (GeneralHelper.general.timesheetDuration() == TimesheetDuration.OneWeek) { this.weeksInYear } else { this.weeksInYear / 2 }
    }

    private fun setupTimesheetStateObservers(year: Int) {
        // Old-format status node for one year: one child per week number, each holding the status
        // ordinal.
        val timesheetsRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/timesheets/" + user.id + "/" + year)

        // Get each timesheet status
        val timesheetStateListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                val dVal = dataSnapshot.value
                if (dVal is Long) {
                    // The child key is parsed as the week number; a non-numeric key would throw
                    // NumberFormatException here.
                    val weekOfYear = dataSnapshot.key!!.toInt()
                    for (timesheetState in timesheetStates) {
                        // The same week number can appear in both years' lists, so the year must
                        // match as well.
                        if (timesheetState.year == year && timesheetState.weekOfYear == weekOfYear) {
                            // Status values that give null are skipped, leaving the state
                            // unchanged.
                            val enumVal = TimesheetStatus.valueOf(dVal.toInt())
                            if (enumVal != null) {
                                timesheetState.status = enumVal
                                // During the initial load only the flags are checked; after it,
                                // the menu and tabs are refreshed for each change.
                                checkInitialLoad()
                                if (!initialLoad) {
                                    setupSubmitButton()
                                    reloadTimesheetTabs()
                                }
                            }
                        }
                    }
                }
            }

            // Same handling as onChildAdded, for statuses that are changed later.
            override fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                val dVal = dataSnapshot.value
                if (dVal is Long) {
                    val weekOfYear = dataSnapshot.key!!.toInt()
                    for (timesheetState in timesheetStates) {
                        if (timesheetState.year == year && timesheetState.weekOfYear == weekOfYear) {
                            val enumVal = TimesheetStatus.valueOf(dVal.toInt())
                            if (enumVal != null) {
                                timesheetState.status = enumVal
                                checkInitialLoad()
                                if (!initialLoad) {
                                    setupSubmitButton()
                                    reloadTimesheetTabs()
                                }
                            }
                        }
                    }
                }
            }

            // A removed status node leaves the week's last known status in place.
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, prevChildKey: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }

        timesheetsRef.addChildEventListener(timesheetStateListener)
        // Both the child listener and the TimesheetStateValueEventListener are recorded, so
        // removeAllFirebaseObservers can detach them on the next start or user change.
        appendChildFirebaseObserver(timesheetsRef, timesheetStateListener)

        appendValueFirebaseObserver(timesheetsRef, timesheetsRef.addValueEventListener(TimesheetStateValueEventListener(year, this)))
    }

    private fun setupNewTimesheetStateObserver() {
        // All of the user's new-format workdays live under this one node. One child listener is
        // attached per week state, which makes 52 listeners here.
        val timesheetsRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/newTimesheets/" + user.id)

        // Get each timesheet status
        for (timesheetState in timesheetStates) {
            val cal = GeneralHelper.calendarIso8601
            cal.timeZone = TimeZone.getTimeZone("UTC")

            cal.time = timesheetState.startOfWeekDate
            cal.add(Calendar.DAY_OF_WEEK, GeneralHelper.general.timesheetStartDay)
            // Bounds are epoch seconds as strings: the period's first day, and that day plus
            // daysInTimesheet() days.
            val firstDay = (cal.time.time / 1000).toString()

            cal.add(Calendar.DAY_OF_MONTH, GeneralHelper.daysInTimesheet())
            val lastDay = (cal.time.time / 1000).toString()

            val workdaysListener: ChildEventListener = TimesheetChildEventListener(firstDay, lastDay, timesheetState, this)

            timesheetsRef.addChildEventListener(workdaysListener)
            appendChildFirebaseObserver(timesheetsRef, workdaysListener)
        }
    }

    fun setupTimesheetDetailsObserver() {
        // Removes the previous week's listeners so late snapshots for an old week cannot overwrite
        // the new week's rows.
        for ((ref, listener) in detailsObservers) ref.removeEventListener(listener)
        detailsObservers.clear()
        // Assumes the new format until an old-format snapshot turns up.
        newTimesheets = true

        // Get first weeks details
        val cal = GeneralHelper.calendarIso8601
        cal.timeZone = TimeZone.getTimeZone("UTC")

        // The selected tab is mapped to its first week's state; the year and week number build the
        // old-format path.
        val firstWeekYear = timesheetStates[selectedTimesheetIndexToTimesheetWeekIndex()].year
        val firstWeekNum = timesheetStates[selectedTimesheetIndexToTimesheetWeekIndex()].weekOfYear

        cal.time = timesheetStates[selectedTimesheetIndexToTimesheetWeekIndex()].startOfWeekDate
        cal.add(Calendar.DAY_OF_WEEK, GeneralHelper.general.timesheetStartDay)
        // The period's first day and the day daysInTimesheet() days later, in epoch seconds, bound
        // the new-format query below.
        val firstDay = (cal.time.time / 1000).toString()
        cal.add(Calendar.DAY_OF_MONTH, GeneralHelper.daysInTimesheet())
        val lastDay = (cal.time.time / 1000).toString()

        val timesheetRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/timesheetDetails/" + user.id + "/" + firstWeekYear + "/" + firstWeekNum)
        // Old-format details for the first week. Whether a snapshot exists decides which format
        // the view uses.
        appendDetailsObserver(timesheetRef, timesheetRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Set even when the node is empty, because an empty result still counts as loaded.
                thisWeekLoaded = true
                if (dataSnapshot.value != null) {
                    newTimesheets = false
                    timesheetFirstWeekDetails = TimesheetWeekDetails(dataSnapshot)
                } else {
                    timesheetFirstWeekDetails = TimesheetWeekDetails()
                }

                // The adapter's first-week rows are rebuilt from the seven day objects.
                adapter.clearFirstWeekWorkdays()
                for (i in 0 until 7) {
                    val wd = timesheetFirstWeekDetails.workdays[i]
                    adapter.addFirstWeekWorkday(wd)
                }

                checkInitialLoad()
                // Does nothing until initialLoad is false, so the first full refresh happens only
                // once every required listener has reported.
                reloadTimesheet()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }))

        // Observe next week details (if 2 week timesheets enabled)
        if (GeneralHelper.twoWeeklyTimesheets()) {
            // The second week is the next state. It always exists because selected indexes are
            // even and at most 50, leaving index 51 as the highest neighbour.
            val secondWeekYear = timesheetStates[selectedTimesheetIndexToTimesheetWeekIndex() + 1].year
            val secondWeekNum = timesheetStates[selectedTimesheetIndexToTimesheetWeekIndex() + 1].weekOfYear

            val nextTimesheetRef =
                db.child("subscribers/" + GeneralHelper.subscription.id + "/timesheetDetails/" + user.id + "/" + secondWeekYear + "/" + secondWeekNum)
            appendDetailsObserver(nextTimesheetRef, nextTimesheetRef.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    nextWeekLoaded = true
                    if (dataSnapshot.value != null) {
                        newTimesheets = false
                        timesheetSecondWeekDetails = TimesheetWeekDetails(dataSnapshot)
                    } else {
                        timesheetSecondWeekDetails = TimesheetWeekDetails()
                    }

                    adapter.clearSecondWeekWorkdays()
                    for (i in 0 until 7) {
                        val wd = timesheetSecondWeekDetails.workdays[i]
                        adapter.addSecondWeekWorkday(wd)
                    }

                    checkInitialLoad()
                    reloadTimesheet()
                }
                override fun onCancelled(databaseError: DatabaseError) {}
            }))
        } else {
            // In one-week mode no second-week rows are kept.
            adapter.clearSecondWeekWorkdays()
        }

        val firebaseRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/newTimesheets/" + user.id)
        val postListener = TimesheetDetailsValueEventListener(lastDay, this)
        // Fetches the user's workdays in key order from firstDay onward. The listener receives
        // lastDay for the upper bound instead of an endAt on the query.
        firebaseRef.orderByKey().startAt(firstDay).addValueEventListener(postListener)
        // Recorded against the plain reference so the next call can remove it along with the other
        // detail listeners.
        appendDetailsObserver(firebaseRef, postListener)
    }

    /**
     * Records the listener both for per-week removal and for the fragment-wide removal.
     */
    private fun appendDetailsObserver(ref: DatabaseReference, listener: ValueEventListener) {
        detailsObservers.add(Pair(ref, listener))
        appendValueFirebaseObserver(ref, listener)
    }

    /**
     * For example, tab 3 with two-week periods and row 9 returns timesheetStates[7]; in one-week
     * mode every row of tab 3 maps to timesheetStates[3].
     */
    fun getTimesheetWeekState(timesheetIndex: Int, row: Int): TimesheetState {
        return if (GeneralHelper.twoWeeklyTimesheets() && row > 6) {
            timesheetStates[timesheetIndexToTimesheetWeekIndex(timesheetIndex) + 1]
        } else {
            timesheetStates[timesheetIndexToTimesheetWeekIndex(timesheetIndex)]
        }
    }

    fun selectedTimesheetIndexToTimesheetWeekIndex(): Int {
        return timesheetIndexToTimesheetWeekIndex(selectedTimesheetIndex)
    }

    fun timesheetIndexToTimesheetWeekIndex(timesheetIndex: Int): Int {
        // Tab index to week index: doubled for two-week periods, unchanged for one-week ones.
        return if (GeneralHelper.general.timesheetDuration() != TimesheetDuration.OneWeek) { timesheetIndex * 2 } else { timesheetIndex }
    }

    fun getTimesheetWeekDetails(row: Int): TimesheetWeekDetails {
        // Rows 0 to 6 read the first week's details and rows 7 to 13 the second week's.
        return if (row < 7) {
            timesheetFirstWeekDetails
        } else {
            timesheetSecondWeekDetails
        }
    }

    fun refreshView() {
        adapter.notifyDataSetChanged()
    }

    /**
     * New format: total from the work period. Old format: only when the first week has its seven
     * days, adding the second week only in two-week mode and only when it also has seven.
     * Otherwise 0.0.
     */
    val timesheetHours: Double
        get() {
            if (newTimesheets) {
                return timesheetWorkPeriod.totalHoursWorked()
            } else if (timesheetFirstWeekDetails.workdays.size == 7) {
                if (GeneralHelper.twoWeeklyTimesheets() && timesheetSecondWeekDetails.workdays.size == 7) {
                    return timesheetFirstWeekDetails.totalHoursWorked() + timesheetSecondWeekDetails.totalHoursWorked()
                } else {
                    return timesheetFirstWeekDetails.totalHoursWorked()
                }
            } else {
                return 0.0
            }
        }

    /**
     * Same selection rules as timesheetHours, but returns work hours and leave hours as a pair; in
     * two-week mode each part is summed across both weeks.
     */
    private fun getTimesheetWorkAndLeaveHours(): Pair<Double, Double> {
        return if (newTimesheets) {
            timesheetWorkPeriod.totalWorkAndLeaveHours()
        } else if (timesheetFirstWeekDetails.workdays.size == 7) {
            if (GeneralHelper.twoWeeklyTimesheets() && timesheetSecondWeekDetails.workdays.size == 7) {
                val firstVals = timesheetFirstWeekDetails.totalWorkAndLeaveHours()
                val secondVals = timesheetSecondWeekDetails.totalWorkAndLeaveHours()
                Pair(firstVals.first + secondVals.first, firstVals.second + secondVals.second)
            } else {
                timesheetFirstWeekDetails.totalWorkAndLeaveHours()
            }
        } else {
            Pair(0.0, 0.0)
        }
    }

    fun reloadTimesheetTabs() {
        // Re-selects the selected tab while reloading
        try {
            val tabLayout = requireView().findViewById<TabLayout>(R.id.timesheetsTabLayout)
            val tsInYear = timesheetsInYear()

            // Each tab shows its period's date range, status word and coloured indicator.
            for (i in 0 until tsInYear) {
                val tab = tabLayout.getTabAt(i)

                val timesheetState = timesheetStates[timesheetIndexToTimesheetWeekIndex(i)]
                val cal = GeneralHelper.calendarIso8601
                cal.time = timesheetState.startOfWeekDate
                // The range starts at the week start plus the timesheetStartDay offset and ends 6
                // or 13 days later. For example, a week starting Monday the 5th with offset 2 and
                // one-week periods shows "07 ... - 13 ...".
                cal.add(Calendar.DATE, GeneralHelper.general.timesheetStartDay)
                val startDate = cal.time
                if (GeneralHelper.general.timesheetDuration() == TimesheetDuration.OneWeek) {
                    cal.add(Calendar.DAY_OF_MONTH, 6)
                } else {
                    cal.add(Calendar.DAY_OF_MONTH, 13)
                }
                val endDate = cal.time

                // Update text view
                val textView = tab!!.customView!!.findViewById<TextView>(R.id.timesheet_tab_date)
                textView.text =
                    DateFormat.format("dd MMM", startDate).toString() + " - " + DateFormat.format(
                        "dd MMM",
                        endDate
                    )

                // Highlight the tab containing today
                cal.time = Date()
                cal[Calendar.HOUR_OF_DAY] = 0
                cal[Calendar.MINUTE] = 0
                cal[Calendar.SECOND] = 0
                cal[Calendar.MILLISECOND] = 0
                // Today at midnight is compared with the range; only the tab whose range contains
                // today is drawn bold black.
                if (cal.time.before(startDate) || cal.time.after(endDate)) {
                    textView.setTextColor(Color.DKGRAY)
                } else {
                    textView.setTextColor(Color.BLACK)
                    textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                }

                val statusTextView = tab.customView!!.findViewById<TextView>(R.id.timesheet_tab_status)
                // Locale.ROOT makes the lowercasing independent of the device language.
                statusTextView.text = timesheetState.status.string().lowercase(Locale.ROOT)
                statusTextView.setTextColor(ContextCompat.getColor(requireContext(), timesheetState.status.colour()))

                val statusIndicator =
                    tab.customView!!.findViewById<TextView>(R.id.timesheet_tab_indicator)
                statusIndicator.text = "\u25CF"
                statusIndicator.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        timesheetState.status.colour()
                    )
                )

                // Select tab if this is the selected index
                if (i == selectedTimesheetIndex) {
                    // Re-selecting the stored index keeps the selected tab after the tabs are
                    // refreshed.
                    tab.select()
                }
            }
        } catch (t: Throwable) {

        }
    }

    fun setupSubmitButton() {
        try {
            val submitBtn = optionsMenu!!.getItem(0)
            val leaveBtn = optionsMenu!!.getItem(1)

            // When the subscription status has been checked, submit is enabled only if the feature
            // is unlocked; otherwise it stays enabled. The icon alpha follows: 255 enabled, 127
            // disabled.
            if (GeneralHelper.subscriptionCheckedStatus()) {
                submitBtn.isEnabled = GeneralHelper.checkIfFeatureUnlocked(Feature.PersonnelTimeSheets, requireContext())
                if (submitBtn.isEnabled) {
                    submitBtn.icon!!.alpha = 255
                } else {
                    submitBtn.icon!!.alpha = 127
                }
            } else {
                submitBtn.isEnabled = true
                submitBtn.icon!!.alpha = 255
            }

            // The second item mirrors the first one's enabled state and alpha.
            leaveBtn.isEnabled = submitBtn.isEnabled
            leaveBtn.icon!!.alpha = submitBtn.icon!!.alpha

            // Only the selected user's own timesheets can be submitted, other users' timesheets can be approved
            if (GeneralHelper.user.permissions() == FsUserPermissions.User) {
                // A plain user only ever sees submit. Other roles see submit on their own
                // timesheets and the second button on other users' timesheets.
                submitBtn.isVisible = true
                leaveBtn.isVisible = false
            } else {
                if (user.id == GeneralHelper.user.id) {
                    submitBtn.isVisible = true
                    leaveBtn.isVisible = false
                } else {
                    submitBtn.isVisible = false
                    leaveBtn.isVisible = true
                }
            }
        } catch (t: Throwable) {

        }
    }

    private fun submitButtonTouch() {
        // Ignored until the initial load has finished, so the dialog never opens with a status
        // that has not loaded yet.
        if (initialLoad) { return }

        if (GeneralHelper.checkIfFeatureUnlocked(Feature.PersonnelTimeSheets, requireContext())) {
            val timesheetWeekState = timesheetStates[selectedTimesheetIndexToTimesheetWeekIndex()]

            // Can only submit your own timesheets, but can approve any timesheets as manager
            if (GeneralHelper.user.id == user.id) {
                // true asks TimesheetSubmitFragment for submit mode and passes the first week's
                // status ordinal. Nothing opens when viewing another user's timesheets.
                val statusDialog = TimesheetSubmitFragment.newInstance(true, timesheetWeekState.status.ordinal)
                statusDialog.show(requireActivity().supportFragmentManager, "dialog")
            }
        } else {
            val submitBtn = optionsMenu!!.getItem(0)
            submitBtn.isEnabled = false
            submitBtn.icon!!.alpha = 127
        }
    }

    private fun approveButtonTouch() {
        // Same load guard as submit. There is no user check here; which button is visible is
        // decided by setupSubmitButton.
        if (initialLoad) { return }

        if (GeneralHelper.checkIfFeatureUnlocked(Feature.PersonnelTimeSheets, requireContext())) {
            val timesheetWeekState = timesheetStates[selectedTimesheetIndexToTimesheetWeekIndex()]
            val statusDialog = TimesheetSubmitFragment.newInstance(false, timesheetWeekState.status.ordinal)
            statusDialog.show(requireActivity().supportFragmentManager, "dialog")
        } else {
            val approveBtn = optionsMenu!!.getItem(1)
            approveBtn.isEnabled = false
            approveBtn.icon!!.alpha = 127
        }
    }

    fun onTimesheetSubmitAction(action: TimesheetSubmitAction) {
        // Status actions go to setTimesheetStatus; the other actions open the guidelines dialog or
        // the PDF export.
        when (action) {
            TimesheetSubmitAction.Reset -> setTimesheetStatus(TimesheetStatus.NotSubmitted)
            TimesheetSubmitAction.Submit -> setTimesheetStatus(TimesheetStatus.Submitted)
            TimesheetSubmitAction.Approve -> setTimesheetStatus(TimesheetStatus.Approved)
            TimesheetSubmitAction.Reject -> setTimesheetStatus(TimesheetStatus.Rejected)
            TimesheetSubmitAction.BoolahGuidelines -> showBoolahGuidelines()
            TimesheetSubmitAction.ExportPdf -> showPdfOptions()
        }
    }

    fun timesheetUserSelected(user: FsUser) {
        // Everything below reads this user's id when building paths, so it is set before the
        // observers are recreated.
        this.user = user

        // Show progress while the new user's timesheets load
        requireView().findViewById<View>(R.id.timesheets_progress).visibility = View.VISIBLE

        // Reset timesheet status'
        resetTimesheetStatus()
        // Week states keep their dates and only their statuses are cleared; the tabs themselves
        // are not rebuilt.
        resetTimesheetWeekDetails()

        // Reload timesheets. The previous user's listeners are removed, as setupViewControls
        // does, so they can't overwrite the new user's weeks.
        removeAllFirebaseObservers()
        initialLoad = true
        thisYearLoaded = false
        lastYearLoaded = false
        thisWeekLoaded = false
        nextWeekLoaded = false
        // Returns to the latest period. The load flags restart as in setupViewControls, so the
        // view refreshes once all new listeners have reported.
        selectedTimesheetIndex = timesheetsInYear() - 1
        setupNewTimesheetStateObserver()
        setupTimesheetStateObservers(currentYear)
        setupTimesheetStateObservers(currentYear - 1)
        setupTimesheetDetailsObserver()
    }

    private fun resetTimesheetStatus() {
        // Resets indexes 0 to 51, which is every state because setupViewControls always builds 52.
        for (i in 1..weeksInYear) { timesheetStates[i-1].status = TimesheetStatus.NotSubmitted }
    }

    private fun setTimesheetStatus(newStatus: TimesheetStatus) {
        // Row 0 gives the period's first week, which the email range and the old-format write use.
        val timesheetWeekState = getTimesheetWeekState(selectedTimesheetIndex, 0)
        if (newTimesheets) {
            // New format: the status is set on the period and on each workday locally; only
            // workdays with an id are written to the database.
            timesheetWorkPeriod.status = newStatus.ordinal
            for (workday in timesheetWorkPeriod.workdays) {
                workday.status = newStatus.ordinal
                if (workday.id.isNotEmpty()) {
                    val ref =
                        db.child("subscribers/" + GeneralHelper.subscription.id + "/newTimesheets/" + user.id + "/" + workday.id + "/status")
                    ref.setValue(newStatus.ordinal)
                }
            }

            if (newStatus == TimesheetStatus.Submitted) {
                // The payroll message goes out only on submission and only when a payroll email is
                // set.
                if (GeneralHelper.general.payrollEmail.isNotEmpty()) {
                    val weekRange = getWeekRange(timesheetWeekState)
                    val totals = timesheetWorkPeriod.totalWorkAndLeaveHours()
                    val messageFooter = "Timesheet submission " + user.name() + " for " + weekRange
                    // HTML body. For example, totals of 38.0 work and 7.6 leave hours give "Total
                    // Work Hours" and "Total Leave Hours" lines with those values formatted by
                    // doubleToString.
                    var messageBody = user.name() + " has submitted a timesheet for " + weekRange + "<br /><br />Total Work Hours: " +
                            GeneralHelper.doubleToString(totals.first) + "<br />Total Leave Hours: " + GeneralHelper.doubleToString(totals.second)

                    // Add summary for leave
                    if (totals.second > 0) {
                        // The leave section lists each leave day with its first entry's leave
                        // type, or "Other" when the type is not recognised, plus the day's total
                        // hours; a day with no entries shows "0 hrs".
                        messageBody += "<br /><br /><br />LEAVE<br />"
                        for (workday in timesheetWorkPeriod.workdays) {
                            if (workday.isLeave) {
                                val thisDate = workday.getThisDate()
                                messageBody += DateFormat.format("EE dd", thisDate.time).toString() + ": "
                                if (workday.entries.isEmpty()) {
                                    // No notes, just add text
                                    messageBody += "0 hrs<br />"
                                } else {
                                    // Get first leave entry
                                    val leaveEntry = workday.entries[0]
                                    val leaveHours = workday.hoursTotal()
                                    messageBody += LeaveType.valueOf(leaveEntry.leaveType)?.string() ?: "Other"
                                    messageBody += ", " + GeneralHelper.doubleToString(leaveHours) + "<br />"
                                }
                            }
                        }
                    }

                    GeneralHelper.sendPayrollMessage(GeneralHelper.subscription.id, messageFooter, messageBody)
                }
            }
        } else {
            // Update first weeks status
            val ref =
                db.child("subscribers/" + GeneralHelper.subscription.id + "/timesheets/" + user.id + "/" + timesheetWeekState.year + "/" + timesheetWeekState.weekOfYear)
            // Old format: the status ordinal is written under timesheets/<user>/<year>/<week> for
            // the first week.
            ref.setValue(newStatus.ordinal)

            // Update second week if enabled
            if (GeneralHelper.twoWeeklyTimesheets()) {
                // Row 7 gives the second week's state, which gets the same status.
                val timesheetWeekState2 = getTimesheetWeekState(selectedTimesheetIndex, 7)
                val ref2 =
                    db.child("subscribers/" + GeneralHelper.subscription.id + "/timesheets/" + user.id + "/" + timesheetWeekState2.year + "/" + timesheetWeekState2.weekOfYear)
                ref2.setValue(newStatus.ordinal)
            }
        }
    }

    internal fun checkInitialLoad() {
        // Clears initialLoad once the required flags are true. It never sets initialLoad back to
        // true; the callers that restart loading do that.
        if (thisYearLoaded && lastYearLoaded && thisWeekLoaded) {
            if (GeneralHelper.twoWeeklyTimesheets()) {
                if (nextWeekLoaded) {
                    initialLoad = false
                }
            } else {
                initialLoad = false
            }
        }
    }

    internal fun reloadTimesheet() {
        try {
            // Before the initial load finishes this does nothing, so the progress view stays up.
            if (!initialLoad) {
                setupSubmitButton()
                reloadTimesheetTabs()

                val tsView = requireView().findViewById<View>(R.id.timesheet_view) as LinearLayout

                // Setup current user view (if payroll enabled)
                if (!GeneralHelper.user.payrollEnabled()) {
                    requireView().findViewById<View>(R.id.current_user_vew).visibility = View.GONE

                    // Fix margins
                    val params = tsView.layoutParams as LinearLayout.LayoutParams
                    params.bottomMargin = 0
                    tsView.layoutParams = params
                } else {
                    requireView().findViewById<View>(R.id.current_user_vew).visibility =
                        View.VISIBLE

                    // Set user image colour from user details
                    val userImage = requireView().findViewById<ImageView>(R.id.user_image)
                    ImageViewCompat.setImageTintList(
                        userImage,
                        ColorStateList.valueOf(user.colour().let {
                            ContextCompat.getColor(userImage.context, it)
                        })
                    )
                    userImage.setImageResource(user.icon())

                    // Add username and permission (tag current user)
                    requireView().findViewById<TextView>(R.id.user_name).text = user.name()
                    var permissionsString = user.permissions().string()
                    if (user.id == GeneralHelper.user.id) {
                        // Marks the card when the viewed user is the signed-in user.
                        permissionsString = "$permissionsString (you)"
                    }
                    requireView().findViewById<TextView>(R.id.user_permissions).text =
                        permissionsString

                    // Open the user picker dialog
                    val dialogFragment = this
                    requireView().findViewById<Button>(R.id.change_user_button)
                        .setOnClickListener {
                            // The click listener is replaced on every reload. The dialog reports
                            // its choice through ReloadTimesheetUserListener, which is given this
                            // fragment.
                            val dialog = UserDialogFragment (ReloadTimesheetUserListener(dialogFragment))
                            dialog.show(dialogFragment.requireActivity().supportFragmentManager, "dialog")
                        }
                }

                // Hours, work period and format flag are pushed to the adapter before it redraws.
                adapter.totalHours = timesheetHours
                adapter.timesheetWorkPeriod = timesheetWorkPeriod
                adapter.newTimesheets = newTimesheets
                adapter.notifyDataSetChanged()

                requireView().findViewById<View>(R.id.timesheets_progress).visibility = View.GONE
                tsView.visibility = View.VISIBLE
            }
        } catch (t: Throwable) {

        }
    }

    private fun showBoolahGuidelines() {
        // Chooses between the fixed guidelines text and the subscriber's timesheet disclaimer,
        // based on GeneralHelper.isBoolah().
        if (GeneralHelper.isBoolah()) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Northfield Guidelines")
            builder.setMessage("All timesheets must be completed and submitted to your Manager no later than 8AM Monday of each payroll fortnight to avoid the late payment of wages.\n\nFailure to submit within payroll guidelines may result in payroll processing carry over to the next fortnight.\n\nAny issues submitting timesheets please contact your Manager for assistance")
            builder.setPositiveButton(
                "OK"
            ) { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        } else {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Disclaimer")
            builder.setMessage(GeneralHelper.timesheetSettings.timesheetDisclaimer)
            builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        }
    }

    private fun showPdfOptions() {
        // Only the new format offers a summary or detailed PDF; the old format always builds its
        // single layout.
        if (newTimesheets) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Timesheet PDF")
            builder.setPositiveButton("Summary") { dialog, _ -> createTimesheetPdf(true); dialog.dismiss() }
            builder.setNegativeButton("Details") { dialog, _ -> createTimesheetPdf(false); dialog.dismiss() }
            builder.create().show()
        } else {
            createTimesheetPdf()
        }
    }

    private fun createTimesheetPdf(summary: Boolean = true) {
        // The header, start date and status come from the period's first week.
        val timesheetWeekState = getTimesheetWeekState(selectedTimesheetIndex, 0)
        val leaveTypesArray = resources.getStringArray(R.array.leave_types_array)

        // Create PDF document
        val pdf = PdfHelper()

        // Set general details
        pdf.subscriberName = GeneralHelper.general.name

        // Add year / week info
        var headerDesc = "${user.name()} (Week ${timesheetWeekState.weekOfYear}, ${timesheetWeekState.year}"
        // 7 days, or 14 with two-week timesheets.
        var numDays = 7
        if (GeneralHelper.twoWeeklyTimesheets()) {
            val timesheetWeekState2 = getTimesheetWeekState(selectedTimesheetIndex, 7)
            numDays += 7
            headerDesc += " & Week ${timesheetWeekState2.weekOfYear}, ${timesheetWeekState2.year}"
        }
        headerDesc += ")"
        pdf.pageHeader = headerDesc
        // The header must be set before startNewPage.
        pdf.startNewPage()

        // Add user details
        pdf.addLineSpacing(5)
        pdf.setFontSize(16)

        val tableHeaders0 = arrayListOf("Timesheet Start", "")
        val cal0 = GeneralHelper.calendarIso8601
        cal0.timeZone = TimeZone.getTimeZone("UTC")
        cal0.time = timesheetWeekState.startOfWeekDate
        // Adding to DAY_OF_WEEK moves the date by whole days, so this gives the period's first day
        // in UTC.
        cal0.add(Calendar.DAY_OF_WEEK, GeneralHelper.general.timesheetStartDay)
        val tableItems0 = arrayListOf(
            arrayListOf("Subscriber", GeneralHelper.general.name),
            arrayListOf("User", user.name()),
            arrayListOf(tableHeaders0[0], DateFormat.format("dd MMMM yyyy", cal0.time).toString()),
            arrayListOf("Timesheet Status", timesheetWeekState.status.string())
        )
        // 120 + 410 = 530, the same total width used by every table in this document.
        val tableWidths0 = arrayListOf(120.0f, 410.0f)
        val tableBorders0 = arrayListOf(1,0)
        val tableColumnAligns0 = arrayListOf<Paint.Align>(Paint.Align.LEFT, Paint.Align.LEFT)
        val tableTextCols0 = arrayListOf<Int>(Color.BLACK, Color.BLACK)
        pdf.drawTable("User Details", 4, 2, 25f, tableWidths0, 1f, tableBorders0, tableColumnAligns0, tableTextCols0, false, tableItems0)
        pdf.addLineSpacing(20)
        // The same list is cleared here and reused below as tableItems1.
        tableItems0.clear()

        // Description column width of the details table
        var col4Width = 250.0f
        if (newTimesheets) {
            val tableHeaders1 = arrayListOf("Date", "Start", "End", "Breaks", "Hours", "Description")
            val tableItems1 = tableItems0
            val newCols = if (enterpriseSub) 6 else 5

            // Without enterprise the code column is hidden and the description takes its width
            if (!enterpriseSub) {
                col4Width = 320.0f
            }

            // Summary: the header row is drawn as its own table with the header flag true, then
            // each day's row is drawn as a separate table.
            if (summary) {
                tableHeaders1.clear()
                tableHeaders1.add("Date")
                tableHeaders1.add("Start")
                tableHeaders1.add("End")
                tableHeaders1.add("Breaks")
                tableHeaders1.add("Hours")
                tableHeaders1.add("Description")
                tableItems1.add(tableHeaders1)
                // Widths 55 × 5 + 255 = 530.
                pdf.drawTable("", tableItems1.size, 6, 25f, arrayListOf(55.0f, 55.0f, 55.0f, 55.0f, 55.0f, 255.0f), 1f, 1, Paint.Align.LEFT, Color.BLACK, true, tableItems1)
                tableItems1.clear()

                // Days 0 to 6, or 0 to 13 in two-week mode. From day 7 on, the second week's state
                // is used and i % 7 restarts the day offset.
                for (i in 0 until numDays) {
                    val tcState = getTimesheetWeekState(selectedTimesheetIndex, i)
                    val startOfWeek = tcState.startOfWeekDate
                    // cal is the same object as cal0, already set to UTC, and its time is
                    // overwritten for each day.
                    val cal = cal0
                    cal.time = startOfWeek
                    cal.add(Calendar.DATE, GeneralHelper.general.timesheetStartDay + i % 7)
                    val thisDate = cal.time
                    val dateDescription = DateFormat.format("EE dd", cal.time).toString()
                    val workday = timesheetWorkPeriod.getWorkDay(thisDate)
                    if (workday != null) {
                        val hours = workday.hoursTotal()

                        if (workday.isLeave) {
                            // Leave
                            if (workday.entries.isEmpty()) {
                                // No notes, just add text
                                tableItems1.add(arrayListOf(dateDescription, "Leave", "", "", "0", workday.description))
                            } else {
                                // Get first leave entry
                                val leaveEntry = workday.entries[0]
                                // The leave type name comes from leave_types_array at the first
                                // entry's leaveType index.
                                tableItems1.add(arrayListOf(dateDescription, "Leave", "", "", GeneralHelper.doubleToString(hours, 2), "'" + leaveTypesArray[leaveEntry.leaveType] + "' " + workday.description))
                            }
                        } else {
                            // Worked
                            if (workday.entries.isEmpty()) {
                                // No notes, just add text
                                tableItems1.add(arrayListOf(dateDescription, "", "", "", "", workday.description))
                            } else {
                                val startEndStrings = workday.startAndEndDateStrings()
                                tableItems1.add(arrayListOf(dateDescription,
                                    startEndStrings.first, startEndStrings.second, GeneralHelper.doubleToString(workday.breaksTotal(), 2),
                                    GeneralHelper.doubleToString(hours, 2), workday.description
                                ))
                            }
                        }
                    } else {
                        // Add blank day row
                        tableItems1.add(arrayListOf(dateDescription, "", "", "", "", ""))
                    }

                    // Always true after the add above, so each day is drawn as a one-row table.
                    if (tableItems1.isNotEmpty()) {
                        pdf.drawTable("", tableItems1.size, 6, 25f, arrayListOf(55.0f, 55.0f, 55.0f, 55.0f, 55.0f, 255.0f), 1f, 0, Paint.Align.LEFT, Color.BLACK, false, tableItems1)
                        tableItems1.clear()
                    }
                }
            } else {
                tableHeaders1.clear()
                tableHeaders1.add("Date")
                tableHeaders1.add("Start")
                tableHeaders1.add("End")
                tableHeaders1.add("Hours")
                tableHeaders1.add("Description")
                tableHeaders1.add("Code")
                tableItems1.add(tableHeaders1)

                for (i in 0 until numDays) {
                    val tcState = getTimesheetWeekState(selectedTimesheetIndex, i)
                    val startOfWeek = tcState.startOfWeekDate
                    val cal = cal0
                    cal.time = startOfWeek
                    cal.add(Calendar.DATE, GeneralHelper.general.timesheetStartDay + i % 7)
                    val thisDate = cal.time
                    val dateDescription = DateFormat.format("EE dd", cal.time).toString()
                    val workday = timesheetWorkPeriod.getWorkDay(thisDate)
                    if (workday != null) {
                        val hours = workday.hoursTotal()

                        if (workday.isLeave) {
                            // Leave
                            if (workday.entries.isEmpty()) {
                                // No notes, just add text
                                tableItems1.add(arrayListOf(dateDescription, "Leave", "", "0", workday.description, ""))
                            } else {
                                // Get first leave entry
                                val leaveEntry = workday.entries[0]
                                tableItems1.add(arrayListOf(dateDescription, "Leave", "", GeneralHelper.doubleToString(hours, 2), "'" + leaveTypesArray[leaveEntry.leaveType] + "' " + workday.description, ""))
                            }
                        } else {
                            // Worked
                            if (workday.entries.isEmpty()) {
                                // No notes, just add text
                                tableItems1.add(arrayListOf(dateDescription, "", "", "", workday.description, ""))
                            } else {
                                // Details: entries are sorted, then each gets its own row with the
                                // date only on the first one, followed by a "Total" row with the
                                // day's hours and description.
                                workday.sortEntries()
                                var firstLoop = true
                                for (entry in workday.entries) {
                                    // Date only on first entry
                                    var newDateDescription = dateDescription
                                    if (!firstLoop) {
                                        newDateDescription = ""
                                    }

                                    val startTime = entry.startTimeString()
                                    // Times are flagged with "(p)" for entries marked prevDay and
                                    // "(n)" for entries marked nextDay.
                                    val formattedStart = if (entry.prevDay) startTime + "(p)" else startTime
                                    val endTime = entry.endTimeString()
                                    val formattedEnd = if (entry.nextDay) endTime + "(n)" else endTime
                                    // Break entries are prefixed with 'Break' in the description
                                    // column.
                                    val type = if (entry.type() == TimesheetEntryType.WorkBreak) "'Break' " else ""

                                    val durationHours = GeneralHelper.doubleToString(entry.hoursTotal(), 2)
                                    tableItems1.add(arrayListOf(newDateDescription, formattedStart, formattedEnd, durationHours, type + entry.description, entry.workTypeCode))
                                    firstLoop = false
                                }
                                tableItems1.add(arrayListOf("", "", "Total", GeneralHelper.doubleToString(hours, 2), workday.description, ""))
                            }
                        }
                    } else {
                        // Add blank day row
                        tableItems1.add(arrayListOf(dateDescription, "", "", "", "", ""))
                    }
                }

                // All rows are drawn as one table with a header. With five columns the sixth width
                // and the code in each row are not drawn.
                pdf.drawTable("", tableItems1.size, newCols, 25f, arrayListOf(55.0f, 55.0f, 55.0f, 45.0f, col4Width, 70.0f), 1f, 0, Paint.Align.LEFT, Color.BLACK, true, tableItems1)
            }

            tableItems1.clear()

            // Totals
            val hoursString = arrayListOf("Work Hrs:", "Leave Hrs:", "Total Hrs:")
            // A single totals row with seven cells: 55 × 4 + 185 + 55 + 70 = 530, with a border
            // only on the total value.
            val hoursVals = getTimesheetWorkAndLeaveHours()
            tableItems1.add(arrayListOf(hoursString[0], String.format("%.2f", hoursVals.first), hoursString[1], String.format("%.2f", hoursVals.second), "", hoursString[2], String.format("%.2f", hoursVals.first + hoursVals.second)))
            pdf.drawTable("", 1, 7, 25f, arrayListOf(55.0f, 55.0f, 55.0f, 55.0f, 185.0f, 55.0f, 70.0f), 0f, arrayListOf(0, 0, 0, 0, 0, 0, 1), arrayListOf<Paint.Align>(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, tableItems1)
        } else {
            // Old format: a bordered header table, then all days as one borderless table, then
            // totals and the disclaimer.
            val tableHeaders1 = arrayListOf("Date", "Start", "End", "Breaks", "Total", "Description")
            val tableItems1 = tableItems0
            tableItems1.add(tableHeaders1)

            // Setup column widths
            val columnWidths = arrayListOf(60.0f, 60.0f, 60.0f, 50.0f, 50.0f, 250.0f)
            val tableBorders1 = arrayListOf(1, 1, 1, 1, 1, 1)
            val aligns = arrayListOf<Paint.Align>(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT)
            val textCols = arrayListOf<Int>(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK)
            pdf.drawTable("Timesheet", tableItems1.size, 6, 25f, columnWidths, 1f, tableBorders1, aligns, textCols, false, tableItems1)
            tableItems1.clear()

            // Add 7 or 14 days (depending on timesheet duration)
            for (i in 0 until numDays) {
                val tcState = getTimesheetWeekState(selectedTimesheetIndex, i)
                val tsWeek = getTimesheetWeekDetails(i)
                // Day objects come from the first or second week's details by row, at index i % 7.
                val tsWeekDay = tsWeek.workdays[i % 7]
                val cal = cal0
                cal.time = tcState.startOfWeekDate
                cal.add(Calendar.DATE, GeneralHelper.general.timesheetStartDay + i % 7)

                val date = DateFormat.format("EE dd", cal.time).toString()
                // Leave days are labelled with the quoted leave type name before the description.
                var dayText = if (tsWeekDay.isLeave()) { "\"" + leaveTypesArray[tsWeekDay.leaveType] + "\" " + tsWeekDay.description } else { tsWeekDay.description }
                // For example, a 40-character text becomes its first 36 characters plus "...", 39
                // characters in all.
                if (dayText.length > maxCharsInPdfDesc) { dayText = dayText.substring(0, maxCharsInPdfDesc) + "..." }

                if (tsWeekDay.isLeave()) {
                    tableItems1.add(arrayListOf(date, "Leave", "-", "-", String.format("%.2f", tsWeekDay.hoursWorked()), dayText))
                } else if (tsWeekDay.startTime> 0) {
                    val startDate = tsWeekDay.getStartTime()
                    val endDate = tsWeekDay.getEndTime()
                    val prevFlag = if (tsWeekDay.prevDay) { "(p)" } else { "" }
                    val nextFlag = if (tsWeekDay.nextDay) { "(n)" } else { "" }
                    var breaksTime = "-"
                    if (!tsWeekDay.noBreaks) {
                        // The breaks value is a date whose UTC hour and minute give the break
                        // length. Minutes become hundredths of an hour: 1 h 30 gives "1.50", 45
                        // min gives "0.75", and 5 min gives 8, padded to "0.08".
                        val breaksDate = tsWeekDay.getBreaks()
                        val breaksCal = GeneralHelper.calendarIso8601
                        breaksCal.timeZone = TimeZone.getTimeZone("UTC")
                        breaksCal.time = breaksDate
                        try {
                            val hour = breaksCal[Calendar.HOUR_OF_DAY]
                            val minutes = (breaksCal[Calendar.MINUTE] / 60.toDouble() * 100).toInt()
                            breaksTime = "$hour.${minutes.toString().padStart(2, '0')}"
                        } catch (t: Throwable) {
                            breaksTime = "-"
                        }
                    }
                    // Start and end are shown as HH:mm in UTC with their (p)/(n) flags; hours are
                    // shown with one decimal place.
                    tableItems1.add(arrayListOf(date, SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(startDate) + prevFlag, SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(endDate) + nextFlag, breaksTime, String.format("%.1f", tsWeekDay.hoursWorked()), dayText))
                } else {
                    tableItems1.add(arrayListOf(date, "-", "-", "-", "-", ""))
                }
            }

            pdf.drawTable("", tableItems1.size, 6, 25f, arrayListOf(60.0f, 60.0f, 60.0f, 50.0f, 50.0f, 250.0f), 1f, arrayListOf(0,0,0,0,0,0), aligns, textCols, false, tableItems1)
            tableItems1.clear()

            // Totals
            val hoursString = arrayListOf("Work Hrs:", "Leave Hrs:", "Total Hrs:")
            val hoursVals = getTimesheetWorkAndLeaveHours()
            tableItems1.add(arrayListOf(hoursString[0], String.format("%.2f", hoursVals.first), hoursString[1], String.format("%.2f", hoursVals.second), "", hoursString[2], String.format("%.2f", hoursVals.first + hoursVals.second)))
            pdf.drawTable("", 1, 7, 25f, arrayListOf(60.0f, 60.0f, 60.0f, 50.0f, 180.0f, 60.0f, 60.0f), 0f, arrayListOf(0, 0, 0, 0, 0, 0, 1), arrayListOf<Paint.Align>(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT), arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), false, tableItems1)

            // Add disclaimer
            if (GeneralHelper.timesheetSettings.timesheetDisclaimer.isNotEmpty()) {
                pdf.addLineSpacing(20)
                pdf.addStandardTextWithHeader("Disclaimer", GeneralHelper.timesheetSettings.timesheetDisclaimer, 0)
            }
        }

        // Save PDF to a file
        val pdfFile = File(requireActivity().cacheDir, "timesheet.pdf")
        pdf.finishPage()
        pdf.writeToFile(pdfFile)

        // Try and open viewer app
        try {
            // The authority must match a FileProvider declared for the app. The read grant lets
            // the viewer open the content URI, and NO_HISTORY keeps the viewer out of the back
            // stack.
            val path: Uri = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", pdfFile)
            val pdfIntent = Intent(Intent.ACTION_VIEW)
            pdfIntent.setDataAndType(path, "application/pdf")
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(pdfIntent)
        } catch (t: Throwable) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Error")
            builder.setMessage("Cannot open the PDF, do you have a PDF viewer installed?")
            builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        }
    }

    private fun addPdfEntry(pdf: PdfHelper, descIndex: Int, dataToAdd: ArrayList<String>, tableArray: ArrayList<ArrayList<String>>, numColumns: Int, colWidths: ArrayList<Float>): ArrayList<ArrayList<String>> {
        var passedTableArray = tableArray
        // Characters per line are taken as the description column width / 5; for example, a 250
        // width gives 50.
        val kerningAverage = (colWidths[descIndex] / 5).toInt()

        val split = dataToAdd[descIndex].splitToSequence("\n")
        // Single-line descriptions are simply appended to the pending rows and the same list is
        // returned.
        if (split.count() > 1) {
            // If there exist existing items in the table, then push them out before altering
            if (passedTableArray.isNotEmpty()) {
                pdf.drawTable("", passedTableArray.size, numColumns, 25f, colWidths, 1f, 0, Paint.Align.LEFT, Color.BLACK, false, passedTableArray)
                passedTableArray.clear()
            }

            // Split description where there is a new line
            var height = 0
            var newString = ""
            for (s in split) {
                // Short lines are kept whole and count as one line of height.
                if (s.length < kerningAverage) {
                    newString += s + "\n"
                    height += 1
                    continue
                }

                // Line break long descriptions
                var i = 0
                // Longer lines are cut into chunks of the line length. For example, 120 characters
                // at 50 per line give chunks of 50, 50 and 20, adding 3 to the height.
                while (i < s.length) {
                    var subStr = s.substring(i)
                    i += kerningAverage
                    if (i > s.length) {
                        newString += subStr + "\n"
                    } else {
                        subStr = subStr.substring(0, kerningAverage)
                        newString += subStr + "\n"
                    }
                    height += 1
                }
            }

            newString.removePrefix("\n")
            dataToAdd[descIndex] = newString

            // Push single row out with new height
            pdf.drawTable("", 1, numColumns, (height * 15 + 10).toFloat(), colWidths, 1f, 0, Paint.Align.LEFT, Color.BLACK, false, arrayListOf(dataToAdd))
        } else {
            passedTableArray.add(dataToAdd)
        }

        return passedTableArray
    }

    /**
     * The end is 6 or 13 days after the start, which is the week start plus the timesheetStartDay
     * offset, so the range covers one or two weeks. It is used in the payroll message subject and
     * body.
     */
    @Suppress("SameParameterValue")
    // Builds a week range str: "12 Jun - 18 Jun"
    fun getWeekRange(tsState: TimesheetState): String {
        val cal = GeneralHelper.calendarIso8601
        cal.time = tsState.startOfWeekDate

        // Get start date from current selected day
        cal.add(Calendar.DATE, GeneralHelper.general.timesheetStartDay)
        val startDate = cal.time

        // Get end date depending on duration
        if (GeneralHelper.general.timesheetDuration() == TimesheetDuration.OneWeek) {
            cal.add(Calendar.DATE, 6)
        } else {
            cal.add(Calendar.DATE, 13)
        }
        val endDate = cal.time

        return DateFormat.format("dd MMM", startDate).toString() + " - " + DateFormat.format("dd MMM", endDate).toString()
    }

    fun userCanEdit(status: TimesheetStatus): Boolean {
        // When the subscription status has been checked, a locked feature blocks editing outright.
        if (GeneralHelper.subscriptionCheckedStatus()) {
            if (!GeneralHelper.checkIfFeatureUnlocked(Feature.PersonnelTimeSheets, requireContext())) { return false }
        }

        // Only the user whom the timesheet belongs to, while it is not submitted or was rejected
        return GeneralHelper.user.id == this.user.id && (status == TimesheetStatus.NotSubmitted || status == TimesheetStatus.Rejected)
    }

    companion object {
        /**
         * Creates the fragment with no arguments; all setup happens in the lifecycle methods.
         */
        fun newInstance(): TimesheetFragment = TimesheetFragment()
    }

    /**
     * Callbacks for taps on timesheet day rows.
     */
    interface OnTimesheetListFragmentInteractionListener {
        /**
         * Called for old-format Workday rows; the adapter field's implementation opens the old
         * detail screens with year and week extras.
         */
        fun onTimesheetListFragmentInteraction(position: Int, date: java.util.Date, status: TimesheetStatus, workday: Workday?)
        /**
         * Called for new-format NewWorkday rows, which open the new detail screens.
         */
        fun onNewTimesheetListFragmentInteraction(position: Int, date: java.util.Date, status: TimesheetStatus, workday: NewWorkday?)
    }
}
