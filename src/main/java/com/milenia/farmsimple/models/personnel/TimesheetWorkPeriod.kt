/*
 * Holds a work period as a status ordinal plus a list of NewWorkday entries keyed by id and kept
 * in insertion order. Entries are added, replaced or removed by id, and looked up by calendar day.
 * The totals add up each entry's hoursTotal and split the sum into work and leave using the
 * entry's isLeave flag. The status is kept as a TimesheetStatus ordinal, and
 * TimesheetStatus.valueOf turns it back into the enum.
 */
package com.milenia.farmsimple.models.personnel

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.database.DataSnapshot

import java.util.Date

class TimesheetWorkPeriod() : Parcelable {

    var status: Int = TimesheetStatus.NotSubmitted.ordinal
    var workdays = arrayListOf<NewWorkday>()

    constructor(parcel: Parcel) : this() {
        status = parcel.readInt()
        workdays = parcel.readArrayList(DayEntry::class.java.classLoader) as ArrayList<NewWorkday>
    }

    /**
     * Resets the status and empties the list; nothing is read from the snapshot here.
     */
    constructor(snapshot: DataSnapshot): this() {
        initWeekDetails()
    }

    private fun initWeekDetails() {
        status = TimesheetStatus.NotSubmitted.ordinal
        workdays.clear()
    }

    fun addWorkDay(id: String, data: java.util.HashMap<String,Any>) {
        // An existing entry with the same id is replaced in place and keeps its position;
        // otherwise the new entry is appended, so this method never creates a duplicate id.
        val index = workdays.indexOfFirst { it.id == id }
        if (index > -1) {
            workdays[index] = NewWorkday(id, data)
        } else {
            workdays.add(NewWorkday(id, data))
        }
    }

    fun removeWorkDay(id: String) {
        val index = workdays.indexOfFirst { it.id == id }
        if (index > -1) {
            workdays.removeAt(index)
        }
    }

    /**
     * Returns the first entry whose isSameDay matches, or null when none matches or the list is
     * empty.
     */
    fun getWorkDay(date: Date): NewWorkday? {
        if (workdays.isNotEmpty()) {
            for (workday: NewWorkday in workdays) {
                if (workday.isSameDay(date)) {
                    return workday
                }
            }
        }
        return null
    }

    fun totalHoursWorked(): Double {
        var work = 0.0
        for (workday: NewWorkday in workdays) {
            work += workday.hoursTotal()
        }
        return work
    }

    fun totalWorkAndLeaveHours(): Pair<Double, Double> {
        var work = 0.0
        var leave = 0.0
        for (workday: NewWorkday in workdays) {
            if (workday.isLeave) {
                leave += workday.hoursTotal()
            } else {
                work += workday.hoursTotal()
            }
        }
        return Pair(work, leave)
    }

    fun reset() {
        initWeekDetails()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(status)
        parcel.writeList(workdays)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TimesheetWorkPeriod> {
        override fun createFromParcel(parcel: Parcel): TimesheetWorkPeriod {
            return TimesheetWorkPeriod(parcel)
        }

        override fun newArray(size: Int): Array<TimesheetWorkPeriod?> {
            return arrayOfNulls(size)
        }
    }
}
