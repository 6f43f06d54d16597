/*
 * Models one week of a timesheet as seven Workday slots plus the year and week number. It can be
 * built blank, from a Parcel, or from a Firebase snapshot whose flat keys are day1… to day7…
 * fields. Every constructor first runs the init block, which fills in seven empty days, so the
 * list holds seven entries unless a parcel supplies another count. The totals add up hours only
 * when that count is seven, and they take each day's figure from Workday.hoursWorked and
 * Workday.isLeave.
 */
package com.milenia.farmsimple.models.personnel

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.database.DataSnapshot

class TimesheetWeekDetails() : Parcelable {
    var year: Int
    private var weekOfYear: Int
    var workdays: ArrayList<Workday>

    init {
        year = 0
        weekOfYear = 0
        workdays = arrayListOf()

        initWeekDetails()
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. The seven blank days from init
     * are cleared first, so the parcel's own count sets the length of the list.
     */
    constructor(parcel: Parcel): this() {
        year = parcel.readInt()
        weekOfYear = parcel.readInt()
        workdays.clear()
        val count = parcel.readInt()
        for (i in 0 until count) {
            workdays.add(Workday(parcel))
        }
    }

    constructor(snapshot: DataSnapshot): this() {
        initWeekDetails()
        updateFromSnapshot(snapshot)
    }

    /**
     * Firebase returns whole numbers as Long, so a field is read and converted only when it has
     * that type, and a missing or differently typed day field keeps its Workday default. If the
     * snapshot value is not a map, the blank week from initialisation is left as it is.
     */
    private fun updateFromSnapshot(snapshot: DataSnapshot) {
        val dataMap = snapshot.value
        if (dataMap is HashMap<*, *>) {
            if (dataMap["year"] is Long) {
                year = (dataMap["year"] as Long).toInt()
            } else {
                year = 0
            }
            if (dataMap["weekOfYear"] is Long) {
                weekOfYear = (dataMap["weekOfYear"] as Long).toInt()
            } else {
                weekOfYear = 0
            }

            workdays.clear()
            // Keys are built for each day; for example, i = 3 reads day3StartTime, day3EndTime and
            // so on. Days are appended in order from 1 to 7.
            for (i in 1..7) {
                val day = Workday()
                if (dataMap["day" + i + "StartTime"] is Long) {
                    day.startTime = (dataMap["day" + i + "StartTime"] as Long).toDouble()
                }
                if (dataMap["day" + i + "EndTime"] is Long) {
                    day.endTime = (dataMap["day" + i + "EndTime"] as Long).toDouble()
                }
                if (dataMap["day" + i + "Breaks"] is Long) {
                    day.breaks = (dataMap["day" + i + "Breaks"] as Long).toDouble()
                }
                if (dataMap["day" + i + "NoBreaks"] is Boolean) {
                    day.noBreaks = dataMap["day" + i + "NoBreaks"] as Boolean
                }
                if (dataMap["day" + i + "PrevDay"] is Boolean) {
                    day.prevDay = dataMap["day" + i + "PrevDay"] as Boolean
                }
                if (dataMap["day" + i + "NextDay"] is Boolean) {
                    day.nextDay = dataMap["day" + i + "NextDay"] as Boolean
                }
                if (dataMap["day" + i + "Timezone"] is Long) {
                    day.timezoneOffset = (dataMap["day" + i + "Timezone"] as Long).toInt()
                }
                if (dataMap["day" + i + "Description"] is String) {
                    day.description = dataMap["day" + i + "Description"] as String
                }
                if (dataMap["day" + i + "LeaveType"] is Long) {
                    day.leaveType = (dataMap["day" + i + "LeaveType"] as Long).toInt()
                }
                workdays.add(day)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(year)
        parcel.writeInt(weekOfYear)
        parcel.writeInt(workdays.size)
        for (day in workdays) {
            day.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    private fun initWeekDetails() {
        year = 0
        weekOfYear = 0
        workdays.clear()
        for (i in 1..7) {
            workdays.add(Workday())
        }
    }

    /**
     * Only Int values change a field; a Long, any other type, or an empty map leaves the week as
     * it was.
     */
    fun update(updates: HashMap<String, Any>) {
        if (updates.isNotEmpty()) {
            if (updates["year"] is Int) {
                year = updates["year"] as Int
            }
            if (updates["weekOfYear"] is Int) {
                weekOfYear = updates["weekOfYear"] as Int
            }
        }
    }

    fun totalHoursWorked(): Double {
        var total = 0.0
        // Any list size other than seven gives 0.0 instead of a partial sum.
        if (workdays.size == 7) {
            for (i in 0..6) {
                total += workdays[i].hoursWorked()
            }
        }
        return total
    }

    fun totalWorkAndLeaveHours(): Pair<Double, Double> {
        var work = 0.0
        var leave = 0.0
        if (workdays.size == 7) {
            for (i in 0..6) {
                // The result is (work, leave). A day with only its breaks value set counts as
                // leave, so its hours go into the second component.
                if (workdays[i].isLeave()) {
                    leave += workdays[i].hoursWorked()
                } else {
                    work += workdays[i].hoursWorked()
                }
            }
        }
        return Pair(work, leave)
    }

    fun reset() {
        initWeekDetails()
    }

    companion object CREATOR : Parcelable.Creator<TimesheetWeekDetails> {
        override fun createFromParcel(parcel: Parcel): TimesheetWeekDetails {
            return TimesheetWeekDetails(parcel)
        }

        override fun newArray(size: Int): Array<TimesheetWeekDetails?> {
            return arrayOfNulls(size)
        }
    }
}
