/*
 * Holds one day's timesheet: its entries, status, leave flag and creation place. It is loaded from
 * a string-keyed map or a Parcel, and written back to a Parcel in the same field order. The id is
 * read as epoch seconds to find the day's date. Entries are checked against each other for
 * overlaps and break placement, sorted with carried-over entries at the ends, and summed into
 * hours and start/end labels. copy() gives a separate instance with its own entry list.
 */
package com.milenia.farmsimple.models.personnel

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.utils.GeneralHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class NewWorkday() : Parcelable {
    var id: String = ""
    var description: String = ""
    var status: Int = TimesheetStatus.NotSubmitted.ordinal
    var entries: ArrayList<DayEntry> = ArrayList()
    var url: String = ""

    var isLeave: Boolean = false
    var createdDate: Double = 0.0

    var createdLat: Double? = null
    var createdLng: Double? = null

    /**
     * Reads fields in the same order writeToParcel writes them, so a change to one must be
     * mirrored in the other. A latitude of 100.0 or a longitude of 200.0 is what is written for a
     * missing coordinate, and it is read back as null.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        isLeave = parcel.readInt() != 0
        createdDate = parcel.readDouble()

        val lat = parcel.readDouble()
        if (lat != 100.0)
            createdLat = lat
        val lng = parcel.readDouble()
        if (lng != 200.0)
            createdLng = lng

        description = parcel.readString() ?: ""
        status = parcel.readInt()

        entries = parcel.readArrayList(DayEntry::class.java.classLoader) as ArrayList<DayEntry>

        url = parcel.readString() ?: ""
    }

    /**
     * Builds the day from a string-keyed map. A value of the wrong type leaves the field's
     * default, except coordinates, which accept Double or Long and otherwise stay null.
     */
    constructor(id: String, data: HashMap<String, Any>) : this() {
        this.id = id
        if (data["isLeave"] is Boolean)
            isLeave = data["isLeave"] as Boolean
        this.createdDate = GeneralHelper.getDateValue(data["createdDate"])

        val lat = data["createdLat"]
        createdLat = if (lat is Double) lat else if (lat is Long) lat.toDouble() else null
        val lng = data["createdLng"]
        createdLng = if (lng is Double) lng else if (lng is Long) lng.toDouble() else null

        description = if (data["description"] is String) data["description"] as String else ""
        // A stored status arrives as Long, a local one as Int. Any other type gives NotSubmitted.
        val st = data["status"]
        status = if (st is Long) st.toInt() else if (st is Int) st else TimesheetStatus.NotSubmitted.ordinal

        // Each map key becomes an entry id and its map value becomes the entry data. Pairs with a
        // non-String key or a non-map value are skipped.
        if (data["entries"] is HashMap<*, *>) {
            entries.clear()
            (data["entries"] as HashMap<*, *>).forEach { entry ->
                val key = entry.key // Day entry id
                val value = entry.value // Day hours data
                if (key is String && value is HashMap<*, *>)
                    addDayEntry(key.toString(), value as HashMap<String, Any>)
            }
        }
    }

    /**
     * Adds each entry's own hoursTotal() whatever its type, so breaks are included as DayEntry
     * reports them.
     */
    fun hoursTotal(): Double {
        var total = 0.0
        entries.forEach { entry ->
            total += entry.hoursTotal()
        }
        return total
    }

    /**
     * Only WorkBreak entries count, and their hoursTotal() values are negated as they are summed.
     */
    fun breaksTotal(): Double {
        var total = 0.0
        entries.forEach { entry ->
            if (entry.type() == TimesheetEntryType.WorkBreak)
                total -= entry.hoursTotal()
        }
        return total
    }

    /**
     * Finds the earliest start and latest end among work entries and formats each as HH:mm. A
     * prevDay entry shifts its start back 86400 seconds and adds a (p) suffix, and a nextDay entry
     * shifts its end forward and adds (n). For example, one entry from 28800 to 61200 gives 08:00
     * and 17:00. With no work entries the end stays 0 and shows 00:00.
     */
    fun startAndEndDateStrings(): Pair<String, String> {
        // Seed larger than any start time, so the first work entry's start replaces it.
        var dayStart = 9.999999999E9
        var dayEnd = 0.0
        var start = ""
        var end = ""
        entries.forEach { entry ->
            if (entry.type().isWorkEntry()) {
                // A prevDay entry sets the start outright to one day before its startTime. The
                // comparison below then keeps that value unless the entry's own startTime is
                // lower.
                if (entry.prevDay) {
                    dayStart = entry.startTime - 86400
                    start = " (p)"
                }
                if (entry.nextDay) {
                    dayEnd = entry.endTime + 86400
                    end = " (n)"
                }

                if (dayStart > entry.startTime) {
                    dayStart = entry.startTime
                }

                if (dayEnd < entry.endTime) {
                    dayEnd = entry.endTime
                }
            }
        }

        // Formats in UTC, so the labels do not depend on the device's time zone.
        val sdf = SimpleDateFormat("HH:mm")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return Pair(
            "${sdf.format(Date((dayStart * 1000).toLong()))}$start",
            "${sdf.format(Date((dayEnd * 1000).toLong()))}$end"
        )
    }

    /**
     * Treats the id as epoch seconds and compares calendar year and day-of-year with the given
     * date. An empty id gives false, and a non-numeric id is treated as 0.
     */
    fun isSameDay(date: Date): Boolean {
        if (id.isNotEmpty()) {
            val thisDate = Date((id.toDoubleOrNull() ?: 0.0).toLong() * 1000)
            val thisCal = GeneralHelper.getCalendarIso8601()
            val inputCal = GeneralHelper.getCalendarIso8601()
            thisCal.time = thisDate
            inputCal.time = date

            return thisCal.get(Calendar.YEAR) == inputCal.get(Calendar.YEAR) &&
                    thisCal.get(Calendar.DAY_OF_YEAR) == inputCal.get(Calendar.DAY_OF_YEAR)
        }
        return false
    }

    /**
     * An empty id gives the current moment. Otherwise the id is read as whole epoch seconds, and a
     * non-numeric id gives the epoch itself.
     */
    fun getThisDate(): Date {
        return if (id.isEmpty())
            Date()
        else
            Date((id.toDoubleOrNull() ?: 0.0).toLong() * 1000)
    }

    /**
     * Replaces the entry with the same id in place, or appends a new one, so this path leaves each
     * id at most once in the list.
     */
    private fun addDayEntry(inId: String, data: HashMap<String, Any>) {
        var foundIndex = -1
        for ((index, item) in entries.iterator().withIndex()) {
            if (item.id == inId) {
                foundIndex = index
                break
            }
        }
        if (foundIndex > -1)
            entries[foundIndex] = DayEntry(inId, data)
        else
            entries.add(DayEntry(inId, data))
    }

    /**
     * Entries flagged prevDay go first and nextDay entries go last. Within a group, earlier
     * startTime comes first, and equal starts keep their relative order because sortWith is
     * stable.
     */
    fun sortEntries() {
        entries.sortWith { o1, o2 ->
            when {
                // Only one entry starts the day before - it comes first
                (o1.prevDay != o2.prevDay) -> if (o1.prevDay) -1 else 1

                // Only one entry ends the day after - it comes after
                (o1.nextDay != o2.nextDay) -> if (o1.nextDay) 1 else -1

                // Compare start times
                (o1.startTime < o2.startTime) -> -1
                (o1.startTime > o2.startTime) -> 1

                // Same start time
                else -> 0
            }
        }
    }

    /**
     * Checks each entry against all the others, passing its own index so it is not compared with
     * itself. Returns the first failure with its message.
     */
    fun areAllEntriesValid(): Pair<Boolean, String> {
        entries.forEachIndexed { index, entry ->
            val thisEntry = isNewEntryValid(entry, index)
            if (!thisEntry.first)
                return thisEntry // Invalid entry
        }
        return Pair(true, "") // All valid
    }

    /**
     * updateIndex is the position of the entry being replaced, which is skipped, while -1 compares
     * against every entry. Times are whole seconds placed on UTC calendars, with prevDay moving
     * the start back a day and nextDay moving the end forward a day.
     */
    private fun isNewEntryValid(
        newEntry: DayEntry, updateIndex: Int = -1
    ): Pair<Boolean, String> {
        var valid = true
        var typeMessage = ""

        if (entries.isEmpty()) {
            // Empty day - can't add break without work entry
            if (newEntry.type == TimesheetEntryType.WorkBreak.ordinal) {
                valid = false
                typeMessage = "Break in day with no work entries"
            }
        } else {
            // Time range of the new entry
            val newStart = GeneralHelper.getCalendarIso8601()
            val newEnd = GeneralHelper.getCalendarIso8601()
            newStart.timeZone = TimeZone.getTimeZone("UTC")
            newEnd.timeZone = TimeZone.getTimeZone("UTC")
            newStart.time = Date(newEntry.startTime.toLong() * 1000)
            newEnd.time = Date(newEntry.endTime.toLong() * 1000)
            if (newEntry.prevDay)
                newStart.add(Calendar.DAY_OF_MONTH, -1) // Start time is day before
            if (newEntry.nextDay)
                newEnd.add(Calendar.DAY_OF_MONTH, 1) // End time is day after
            // Calendar is Comparable, so this is a closed range, and contains() includes both
            // ends. Entries that only touch therefore count as overlapping, for example
            // 08:00–12:00 against 12:00–13:00.
            val rangeNew = newStart.rangeTo(newEnd)

            // Types other than WorkManual and WorkBreak match no branch and are returned valid
            // with an empty message.
            when {
                // A manual entry fails if it overlaps any manual or auto work entry. Testing both
                // ends of each range against the other range also catches one range lying wholly
                // inside the other.
                newEntry.type == TimesheetEntryType.WorkManual.ordinal -> {
                    // Compare to all MANUAL and AUTO entries
                    entries.forEachIndexed { index, entry ->
                        if (index != updateIndex) {
                            if (entry.type == TimesheetEntryType.WorkManual.ordinal ||
                                entry.type == TimesheetEntryType.WorkAuto.ordinal
                            ) {
                                // Check overlap with existing work entries
                                val entryStart = GeneralHelper.getCalendarIso8601()
                                val entryEnd = GeneralHelper.getCalendarIso8601()
                                entryStart.timeZone = TimeZone.getTimeZone("UTC")
                                entryEnd.timeZone = TimeZone.getTimeZone("UTC")
                                entryStart.time = Date(entry.startTime.toLong() * 1000)
                                entryEnd.time = Date(entry.endTime.toLong() * 1000)
                                if (entry.prevDay)
                                    entryStart.add(Calendar.DAY_OF_MONTH, -1) // Start time is day before
                                if (entry.nextDay)
                                    entryEnd.add(Calendar.DAY_OF_MONTH, 1) // End time is day after
                                val rangeSingle = entryStart.rangeTo(entryEnd)
                                if (rangeSingle.contains(newStart) || rangeSingle.contains(newEnd) ||
                                    rangeNew.contains(entryStart) || rangeNew.contains(entryEnd)
                                ) {
                                    valid = false
                                    typeMessage = "Entry overlaps with another entry"
                                }
                            }
                        }
                    }
                }
                // A break starts invalid and becomes valid only if some manual or auto entry
                // contains both of its ends. Overlapping another break returns at once.
                newEntry.type == TimesheetEntryType.WorkBreak.ordinal -> {
                    // Compare to all other entries
                    valid = false
                    entries.forEachIndexed { index, entry ->
                        if (index != updateIndex) {
                            val entryStart = GeneralHelper.getCalendarIso8601()
                            val entryEnd = GeneralHelper.getCalendarIso8601()
                            entryStart.timeZone = TimeZone.getTimeZone("UTC")
                            entryEnd.timeZone = TimeZone.getTimeZone("UTC")
                            entryStart.time = Date(entry.startTime.toLong() * 1000)
                            entryEnd.time = Date(entry.endTime.toLong() * 1000)
                            if (entry.prevDay)
                                entryStart.add(Calendar.DAY_OF_MONTH, -1) // Start time is day before
                            if (entry.nextDay)
                                entryEnd.add(Calendar.DAY_OF_MONTH, 1) // End time is day after
                            val rangeSingle = entryStart.rangeTo(entryEnd)

                            when {
                                // Can't have breaks inside of breaks
                                entry.type == TimesheetEntryType.WorkBreak.ordinal -> {
                                    if (rangeSingle.contains(newStart) || rangeSingle.contains(newEnd) ||
                                        rangeNew.contains(entryStart) || rangeNew.contains(entryEnd)
                                    ) {
                                        return Pair(false, "Break overlaps with another break")
                                    }
                                }

                                // Break must be within another work entry
                                entry.type == TimesheetEntryType.WorkManual.ordinal ||
                                        entry.type == TimesheetEntryType.WorkAuto.ordinal -> {
                                    if (rangeSingle.contains(newStart) && rangeSingle.contains(newEnd))
                                        valid = true
                                }
                            }
                        }
                    }

                    // This message accompanies both outcomes, so the Boolean alone tells whether
                    // the break was accepted.
                    return Pair(valid, "Break not within a work entry")
                }
            }
        }

        return Pair(valid, typeMessage)
    }

    fun hasLocation(): Boolean {
        return createdLat != null && createdLng != null
    }

    /**
     * Copies every field, and passes each entry through DayEntry.copy() into the new instance's
     * own list. Adding or removing entries on one instance does not change the other.
     */
    fun copy(): NewWorkday {
        val new = NewWorkday()
        new.id = id
        new.isLeave = isLeave
        new.createdDate = createdDate
        new.createdLat = createdLat
        new.createdLng = createdLng
        new.description = description
        new.status = status
        entries.forEach { entry ->
            new.entries.add(entry.copy())
        }
        new.url = url
        return new
    }

    /**
     * The field order here defines the Parcel layout that the Parcel constructor reads. Missing
     * coordinates are written as 100.0 and 200.0, which the reader turns back into null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeByte(if (isLeave) 1 else 0)
        parcel.writeDouble(createdDate)

        if (createdLat != null)
            parcel.writeDouble(createdLat!!)
        else
            parcel.writeDouble(100.0)
        if (createdLng != null)
            parcel.writeDouble(createdLng!!)
        else
            parcel.writeDouble(200.0)

        parcel.writeString(description)
        parcel.writeInt(status)
        parcel.writeList(entries)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NewWorkday> {
        override fun createFromParcel(parcel: Parcel): NewWorkday {
            return NewWorkday(parcel)
        }

        override fun newArray(size: Int): Array<NewWorkday?> {
            return arrayOfNulls(size)
        }
    }
}
