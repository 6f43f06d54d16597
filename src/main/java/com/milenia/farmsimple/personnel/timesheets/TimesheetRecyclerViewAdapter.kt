/*
 * Shows a timesheet as one row per day followed by a single total-hours row. The adapter works in
 * two modes chosen by newTimesheets. In the new mode, the row count comes from
 * Factory.daysInTimesheet and each row's date is worked out from startOfWeekDate, then looked up
 * in timesheetWorkPeriod. In the other mode, rows come from the first-week and second-week lists
 * filled by the add methods. Callers must set startOfWeekDate before rows bind, and a click passes
 * the row's date, status and workday to the listener.
 */
package com.milenia.farmsimple.personnel.timesheets

import android.graphics.Color
import android.graphics.Typeface
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.personnel.NewWorkday
import com.milenia.farmsimple.models.personnel.TimesheetStatus
import com.milenia.farmsimple.models.personnel.TimesheetWorkPeriod
import com.milenia.farmsimple.models.personnel.Workday
import com.milenia.farmsimple.utils.GeneralHelper.Factory

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * [RecyclerView.Adapter] that can display a [Workday].
 */
class TimesheetRecyclerViewAdapter(
    private val mListener: TimesheetFragment.OnTimesheetListFragmentInteractionListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read with !! when any day row binds or is clicked, so it must be set before then.
     */
    public var startOfWeekDate: Date? = null
    /**
     * Shown as is in the total row and not summed here.
     */
    var totalHours = 0.0
    var timesheetStatus: TimesheetStatus = TimesheetStatus.NotSubmitted
    private var firstWeekWorkdays: ArrayList<Workday> = ArrayList()
    private var secondWeekWorkdays: ArrayList<Workday> = ArrayList()
    /**
     * Picks the mode used by counting, binding and clicking.
     */
    var newTimesheets = true
    /**
     * Looked up by date for each row in the new mode only.
     */
    var timesheetWorkPeriod = TimesheetWorkPeriod()

    private fun firstWorkdaysCount(): Int {
        return firstWeekWorkdays.size
    }

    private fun secondWorkdaysCount(): Int {
        return secondWeekWorkdays.size
    }

    /**
     * In the new mode, the count ignores both week lists.
     */
    private fun workdaysCount(): Int {
        if (newTimesheets) {
            return Factory.daysInTimesheet()
        }
        return firstWorkdaysCount() + secondWorkdaysCount()
    }

    fun addFirstWeekWorkday(day: Workday) {
        firstWeekWorkdays.add(day)
    }

    fun addSecondWeekWorkday(day: Workday) {
        secondWeekWorkdays.add(day)
    }

    /**
     * Positions past the first week wrap by its length. For example, with 7 first-week days,
     * position 9 gives 9 % 7 = 2, which is second-week index 2.
     */
    fun getWorkday(position: Int): Workday? {
        if (position < firstWorkdaysCount()) {
            return firstWeekWorkdays[position]
        } else if (position < workdaysCount()) {
            return secondWeekWorkdays[(position % firstWorkdaysCount())]
        }
        return null
    }

    fun clearFirstWeekWorkdays() {
        firstWeekWorkdays.clear()
    }

    fun clearSecondWeekWorkdays() {
        secondWeekWorkdays.clear()
    }

    inner class WorkdayViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val day: TextView = mView.findViewById(R.id.timesheet_day)
        val hours: TextView = mView.findViewById(R.id.timesheet_hours)

        var mItem: Workday? = null
    }

    inner class TotalViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val totalHours: TextView = mView.findViewById(R.id.timesheet_total_hours)
    }

    /**
     * viewType 0 matches getItemViewType's day rows; every other value builds the total row.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view: View
        val rvh: RecyclerView.ViewHolder
        if (viewType == 0) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.item_timesheet_day, parent, false)
            rvh = WorkdayViewHolder(view)
        } else {
            view = LayoutInflater.from(parent.context).inflate(R.layout.item_timesheet_total, parent, false)
            rvh = TotalViewHolder(view)
        }
        return rvh
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (newTimesheets) {
            // The total row is position 7 for weekly timesheets and position 14 for two-weekly
            // ones. For example, position 7 is a day when twoWeeklyTimesheets() is true, and the
            // total when it is false.
            if (position >= 7 && (!Factory.twoWeeklyTimesheets() || position >= 14)) {
                val totalViewHolder = holder as TotalViewHolder
                totalViewHolder.totalHours.text = Factory.doubleToString(totalHours)
            } else {
                val workdayViewHolder = holder as WorkdayViewHolder
                var newWorkday = NewWorkday()
                val c = Factory.calendarIso8601
                // The date is pinned to UTC and moved forward by timesheetStartDay + position
                // days. For example, with a start day of 1, position 3 is 4 days after
                // startOfWeekDate.
                c.timeZone = TimeZone.getTimeZone("UTC")
                c.time = startOfWeekDate!!
                c.add(Calendar.DATE, Factory.general.timesheetStartDay + position)

                var day = DateFormat.format("dd EEEE", c).toString()

                // This placeholder stays when no workday exists for the date, or when its total is
                // negative.
                var hours = "- - hrs"
                val wd = timesheetWorkPeriod.getWorkDay(c.time)
                wd?.let{
                    if (wd.isLeave) {
                        day += " (leave)"
                    }
                    val h = wd.hoursTotal()
                    if (h >= 0) {
                        hours = "${Factory.doubleToString(h, 2)} hrs"
                    }
                    // The click handler receives the found workday, or an empty NewWorkday if none
                    // was found.
                    newWorkday = wd
                }

                workdayViewHolder.day.text = day
                workdayViewHolder.hours.text = hours
                // Both branches set a typeface because recycled holders keep the previous style.
                if (DateUtils.isToday(c.time.time)) {
                    workdayViewHolder.day.setTypeface(null, Typeface.BOLD)
                } else {
                    workdayViewHolder.day.setTypeface(null, Typeface.NORMAL)
                }

                // Weekend rows are shaded; others are reset to white for the same recycling
                // reason.
                val dayOfWeek = c[Calendar.DAY_OF_WEEK]
                if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
                    workdayViewHolder.mView.setBackgroundColor(
                        workdayViewHolder.mView.resources.getColor(R.color.weekend_background_color, null))
                } else {
                    workdayViewHolder.mView.setBackgroundColor(Color.WHITE)
                }

                // The date is worked out again at click time from the same position and start
                // date.
                workdayViewHolder.mView.setOnClickListener { _: View? ->
                    val cal = Factory.calendarIso8601
                    cal.timeZone = TimeZone.getTimeZone("UTC")
                    cal.time = startOfWeekDate!!
                    cal.add(Calendar.DATE, Factory.general.timesheetStartDay + position)
                    // newTimesheets is checked when the click happens, so a mode switch after
                    // binding stops the callback.
                    if (newTimesheets) {
                        mListener!!.onNewTimesheetListFragmentInteraction(position, cal.time, timesheetStatus, newWorkday)
                    }
                }
            }
        } else {
            // Nothing is bound while the first-week list is empty.
            if (firstWorkdaysCount() > 0) {
                if (position < workdaysCount()) {
                    val workdayViewHolder = holder as WorkdayViewHolder
                    var workday: Workday
                    if (position < firstWorkdaysCount()) {
                        workday = firstWeekWorkdays[position]
                    } else {
                        // Uses the same wrap-around indexing as getWorkday.
                        workday = secondWeekWorkdays[(position % firstWorkdaysCount())]
                    }
                    val c = Factory.calendarIso8601
                    c.time = startOfWeekDate!!
                    c.add(Calendar.DATE, Factory.general.timesheetStartDay + position)

                    workdayViewHolder.mItem = workday

                    var day = DateFormat.format("dd EEEE", c.time).toString()
                    if (workday.isLeave()) {
                        day += " (leave)"
                    }
                    workdayViewHolder.day.text = day
                    if (DateUtils.isToday(c.time.time)) {
                        workdayViewHolder.day.setTypeface(null, Typeface.BOLD)
                    } else {
                        workdayViewHolder.day.setTypeface(null, Typeface.NORMAL)
                    }
                    // Hours are shown only once a day has been entered.
                    if (workday.isEntered()) {
                        val h = Factory.doubleToString(workday.hoursWorked())
                        workdayViewHolder.hours.text = "$h hrs"
                    } else {
                        workdayViewHolder.hours.text = "-- hrs"
                    }

                    val dayOfWeek = c[Calendar.DAY_OF_WEEK]
                    if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
                        workdayViewHolder.itemView.setBackgroundColor(
                            workdayViewHolder.itemView.resources.getColor(R.color.weekend_background_color, null))
                    } else {
                        workdayViewHolder.itemView.setBackgroundColor(Color.WHITE)
                    }

                    workdayViewHolder.mView.setOnClickListener { _: View? ->
                        val cal = Factory.calendarIso8601
                        cal.timeZone = TimeZone.getTimeZone("UTC")
                        cal.time = startOfWeekDate!!
                        cal.add(Calendar.DATE, Factory.general.timesheetStartDay + position)
                        mListener!!.onTimesheetListFragmentInteraction(position, cal.time,
                            timesheetStatus, workday)
                    }

                } else {
                    // Every position at or past the day count binds the total.
                    val totalViewHolder = holder as TotalViewHolder
                    totalViewHolder.totalHours.text = Factory.doubleToString(totalHours)
                }
            }
        }
    }

    /**
     * The extra item is the total row, so an empty timesheet still shows one row.
     */
    override fun getItemCount(): Int {
        return workdaysCount() + 1
    }

    override fun getItemViewType(position: Int): Int {
        if (position < workdaysCount()) {
            return 0 // Workday
        }
        return 1 // Total hours
    }
}
