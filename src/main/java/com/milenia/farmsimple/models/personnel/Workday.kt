/*
 * Stores one day's entry as start, end and break values in seconds. Flags mark a start on the
 * previous day or an end on the next day, and a timezone offset in seconds records the zone the
 * values were entered in. The three getters turn each value into a Date: directly when the offset
 * is -1, or otherwise after shifting by the difference between the device's current offset and the
 * stored one. hoursWorked builds on those getters, and a day with only a breaks value counts as
 * leave whose length is that value's time of day.
 */
package com.milenia.farmsimple.models.personnel

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.utils.GeneralHelper

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class Workday() : Parcelable {
    var startTime: Double = 0.0 // UTC seconds of a normalised day
    var endTime: Double = 0.0 // UTC seconds of a normalised day
    var prevDay: Boolean = false
    var nextDay: Boolean = false
    var breaks: Double = 0.0 // UTC seconds of a normalised day
    var noBreaks: Boolean = false
    /**
     * Offset in seconds: the default zone's raw offset plus its DST savings, converted from
     * milliseconds by dividing by 1000.
     */
    var timezoneOffset: Int = (TimeZone.getDefault().rawOffset + TimeZone.getDefault().dstSavings) / 1000
    var description: String = ""
    var leaveType: Int = LeaveType.Other.ordinal

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this() {
        startTime = parcel.readDouble()
        endTime = parcel.readDouble()
        prevDay = parcel.readInt() != 0
        nextDay = parcel.readInt() != 0
        breaks = parcel.readDouble()
        noBreaks = parcel.readInt() != 0
        timezoneOffset = parcel.readInt()
        description = parcel.readString() ?: ""
        leaveType = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(startTime)
        parcel.writeDouble(endTime)
        parcel.writeByte(if (prevDay) 1 else 0)
        parcel.writeByte(if (nextDay) 1 else 0)
        parcel.writeDouble(breaks)
        parcel.writeByte(if (noBreaks) 1 else 0)
        parcel.writeInt(timezoneOffset)
        parcel.writeString(description)
        parcel.writeInt(leaveType)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun hoursWorked(): Double {
        var hours = 0.0
        // For leave, the hours are the hour and minute of the breaks time in UTC. For example,
        // breaks of 27000 with offset -1 gives 07:30, which is 7.5 hours. noBreaks makes a leave
        // day count as 0.
        if (isLeave()) {
            if (noBreaks) return 0.0
            val leaveDate = getBreaks()
            var cal = GeneralHelper.calendarIso8601
            cal.timeZone = TimeZone.getTimeZone("UTC")
            cal.time = leaveDate
            try {
                hours = cal.get(Calendar.HOUR_OF_DAY) + (cal.get(Calendar.MINUTE).toDouble() / 60)
            } catch (e: Throwable) {
            }
            return hours
        } else if (startTime > 0 && endTime > 0 && breaks > 0) {
            var start = getStartTime()
            var end = getEndTime()
            var breaksDate = getBreaks()
            if (prevDay) {
                var cal = GeneralHelper.calendarIso8601
                cal.timeZone = TimeZone.getTimeZone("UTC")
                cal.time = start
                cal.add(Calendar.DAY_OF_MONTH, -1)
                start = cal.time
            }
            if (nextDay) {
                var cal = GeneralHelper.calendarIso8601
                cal.timeZone = TimeZone.getTimeZone("UTC")
                cal.time = end
                cal.add(Calendar.DAY_OF_MONTH, 1)
                end = cal.time
            }
            val msTotal = end.time - start.time
            hours = msTotal.toDouble() / (1000 * 60 * 60)
            if (!noBreaks) {
                var cal = GeneralHelper.calendarIso8601
                cal.timeZone = TimeZone.getTimeZone("UTC")
                cal.time = breaksDate
                try {
                    val hoursBreak = cal.get(Calendar.HOUR) + (cal.get(Calendar.MINUTE).toDouble() / 60)
                    hours -= hoursBreak
                } catch (e: Throwable) {
                }
            }
        }
        // A negative result, such as an end before the start, is clamped to zero.
        return if (hours < 0) 0.0 else hours
    }

    fun reset() {
        startTime = 0.0
        endTime = 0.0
        prevDay = false
        nextDay = false
        breaks = 0.0
        noBreaks = false
        timezoneOffset = (TimeZone.getDefault().rawOffset + TimeZone.getDefault().dstSavings) / 1000
        description = ""
        leaveType = LeaveType.Other.ordinal
    }

    /**
     * True when any of the three time values is positive; the flags, description and leave type
     * are not counted.
     */
    fun isEntered(): Boolean {
        return startTime > 0 || endTime > 0 || breaks > 0
    }

    fun isLeave(): Boolean {
        return startTime == 0.0 && endTime == 0.0 && breaks > 0
    }

    // An offset of -1 marks times that are already stored normalised to UTC
    private fun datesNormalisedUtc(): Boolean {
        return timezoneOffset == -1
    }

    fun getStartTime(): Date {
        val timeInMs = startTime.toLong() * 1000
        return if (datesNormalisedUtc()) {
            Date(timeInMs)
        } else {
            // Shifts by the difference between the device's current offset and the stored one,
            // then applies GeneralHelper.normaliseDateToUtc. For example, a device at 3600 seconds
            // and a stored offset of 0 subtracts 3,600,000 ms.
            val timezoneInMs = (TimeZone.getDefault().rawOffset + TimeZone.getDefault().dstSavings) - (timezoneOffset*1000)
            GeneralHelper.normaliseDateToUtc(Date(timeInMs - timezoneInMs))
        }
    }

    fun getEndTime(): Date {
        val timeInMs = endTime.toLong() * 1000
        return if (datesNormalisedUtc()) {
            Date(timeInMs)
        } else {
            val timezoneInMs = (TimeZone.getDefault().rawOffset + TimeZone.getDefault().dstSavings) - (timezoneOffset*1000)
            GeneralHelper.normaliseDateToUtc(Date(timeInMs - timezoneInMs))
        }
    }

    fun getBreaks(): Date {
        val timeInMs = breaks.toLong() * 1000
        return if (datesNormalisedUtc()) {
            Date(timeInMs)
        } else {
            val timezoneInMs = (TimeZone.getDefault().rawOffset + TimeZone.getDefault().dstSavings) - (timezoneOffset*1000)
            GeneralHelper.normaliseDateToUtc(Date(timeInMs - timezoneInMs))
        }
    }

    companion object CREATOR : Parcelable.Creator<Workday> {
        override fun createFromParcel(parcel: Parcel): Workday {
            return Workday(parcel)
        }

        override fun newArray(size: Int): Array<Workday?> {
            return arrayOfNulls(size)
        }
    }
}
