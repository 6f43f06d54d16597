/*
 * Holds the entries of one timesheet day and shows each as a row with its time range, total hours
 * and a background tint that marks breaks apart from work. Callers load the list, can sort it and
 * set the edit flag. Tapping a row hands that entry and the flag to the listener.
 */
package com.milenia.farmsimple.personnel.timesheets

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.personnel.DayEntry
import com.milenia.farmsimple.models.personnel.TimesheetEntryType
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * [RecyclerView.Adapter] that can display a [DayEntry]
 */
class WorkEntryRecyclerViewAdapter(private val mListener: NewWorkdayDetailActivity.OnWorkEntryListFragmentInteractionListener?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var dayEntries : ArrayList<DayEntry> = ArrayList()
    private var canEdit = false

    /**
     * Keeps the caller's list itself rather than a copy, so later changes through either reference
     * affect both, and that includes clearDayEntries.
     */
    fun addDayEntries(dayEntries: ArrayList<DayEntry>) {
        this.dayEntries = dayEntries
    }

    fun clearDayEntries() {
        this.dayEntries.clear()
    }

    fun setCanEdit(ce: Boolean) {
        this.canEdit = ce
    }

    /**
     * Puts previous-day entries first and next-day entries last, and orders the rest by ascending
     * start time. For example, a prevDay entry sorts ahead of a same-day entry whatever their
     * start times.
     */
    fun sortDayEntries() {
        this.dayEntries.sortWith(Comparator { dayEntry1, dayEntry2 ->
            return@Comparator when {
                dayEntry1.prevDay != dayEntry2.prevDay -> { if (dayEntry1.prevDay) -1 else 1 }
                dayEntry1.nextDay != dayEntry2.nextDay -> { if (dayEntry1.nextDay) 1 else -1 }
                dayEntry1.startTime < dayEntry2.startTime -> { -1 }
                dayEntry1.startTime > dayEntry2.startTime -> { 1 }
                else -> 0
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_timesheet_day_entry, parent, false)
        return DayEntryViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dayEntry = dayEntries[position]
        val viewHolder = holder as DayEntryViewHolder
        var timesString = dayEntry.timesString()
        // A break gets a " (break)" suffix and a faint red background, and any other entry gets a
        // faint green one. Both branches set a colour because a recycled row keeps whatever colour
        // it last had.
        if (dayEntry.type() == TimesheetEntryType.WorkBreak) {
            timesString += " (break)"
            viewHolder.itemView.setBackgroundColor(Color.argb(0.1f ,1f,0f,0f))
        } else {
            viewHolder.itemView.setBackgroundColor(Color.argb(0.1f ,0f,1f,0f))
        }

        viewHolder.dayTimeRange.text = timesString
        viewHolder.dayHours.text = "${GeneralHelper.Factory.doubleToString(dayEntry.hoursTotal())} hrs"

        viewHolder.mView.setOnClickListener {
            // canEdit is read when the row is tapped, not when it is bound, so a later setCanEdit
            // call also applies to rows already on screen.
            mListener?.onWorkEntryListFragmentInteraction(dayEntry, this.canEdit)
        }
    }

    override fun getItemCount(): Int {
        return dayEntries.size
    }

    inner class DayEntryViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var mItem: DayEntry? = null
        val dayTimeRange: TextView = mView.findViewById(R.id.day_time_range_text_view)
        val dayHours: TextView = mView.findViewById(R.id.day_hours_text_view)
    }
}
