/*
 * Holds one timesheet entry within a day: start and end times in seconds, flags for times that
 * fall on a neighbouring day, work type details, leave type, entry kind and assigned farm keys. An
 * entry is built from a plain map, from a Firebase Realtime Database snapshot (which also records
 * the node's URL), or from a Parcel, and it is written back to a Parcel to pass between Android
 * components. update() changes the local fields from a map and, when a URL is known, sends the
 * same map to that database node. hoursTotal() and the string methods work out durations and HH:mm
 * labels in UTC.
 */
package com.milenia.farmsimple.models.personnel

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class DayEntry() : Parcelable
{
    var id = ""
    var description = ""

    var workTypeId = ""
    var workTypeName = ""
    var workTypeCode = ""
    // Holds only the keys of the stored farm map; the map's values are never read.
    var assignedFarms = arrayListOf<String>()
    // Ordinal of LeaveType, kept as a plain Int so it can be stored in the database and in a
    // Parcel.
    var leaveType = LeaveType.Other.ordinal

    // Ordinal of TimesheetEntryType; read it through type(), which falls back to WorkManual when
    // the number is unknown.
    var type: Int = TimesheetEntryType.WorkManual.ordinal
    // Reference URL of the database node; it stays empty for entries built from a map, and then
    // update() changes only local fields.
    var url = ""

    // Seconds since the epoch; they are multiplied by 1000 to make Date milliseconds, and 0 counts
    // as unset in hoursTotal().
    var startTime = 0.0
    var endTime = 0.0
    // Start time falls on the previous day / end time falls on the next day
    var prevDay = false
    var nextDay = false

    constructor(id: String, data: HashMap<String, *>) : this()
    {
        this.id = id
        // The database may hand back whole numbers as Long and fractions as Double, so both are
        // accepted, and any other type gives 0.0.
        startTime = if (data["startTime"] is Long) (data["startTime"] as Long).toDouble() else (data["startTime"] as? Double
                ?: 0.0)
        endTime = if (data["endTime"] is Long) (data["endTime"] as Long).toDouble() else (data["endTime"] as? Double
                ?: 0.0)
        prevDay = data["prevDay"] as? Boolean ?: false
        nextDay = data["nextDay"] as? Boolean ?: false
        description = data["description"] as? String ?: ""

        workTypeId = data["workTypeId"] as? String ?: ""
        workTypeName = data["workTypeName"] as? String ?: ""
        workTypeCode = data["workTypeCode"] as? String ?: ""

        // A Long such as 2L is narrowed to the Int 2, and a missing or non-numeric value falls
        // back to the default ordinal.
        leaveType = data["leaveType"] as? Int
                ?: if (data["leaveType"] is Long) (data["leaveType"] as Long).toInt() else LeaveType.Other.ordinal
        type = data["type"] as? Int
                ?: if (data["type"] is Long) (data["type"] as Long).toInt() else TimesheetEntryType.WorkManual.ordinal

        // The farm list is cleared and rebuilt only when a map is present, and empty or non-String
        // keys are skipped.
        if (data["assignedFarms"] is HashMap<*, *>)
        {
            this.assignedFarms.clear()

            val assignedFarms = data["assignedFarms"] as HashMap<*, *>
            for (key in assignedFarms.keys)
            {
                if (key is String && key.length > 0)
                {
                    this.assignedFarms.add(key)
                }
            }
        }
    }

    // The reference URL is kept so that later update() calls can write back to the same node.
    constructor(inId: String, snapshot: DataSnapshot) : this()
    {
        this.id = inId
        this.url = snapshot.ref.toString()

        // A snapshot whose value is not a map, such as a deleted node, leaves every field except
        // id and url at its default.
        if (snapshot.value is HashMap<*, *>)
        {
            val data = snapshot.value as HashMap<String, Any?>
            startTime = if (data["startTime"] is Long) (data["startTime"] as Long).toDouble() else (data["startTime"] as? Double
                    ?: 0.0)
            endTime = if (data["endTime"] is Long) (data["endTime"] as Long).toDouble() else (data["endTime"] as? Double
                    ?: 0.0)
            prevDay = data["prevDay"] as? Boolean ?: false
            nextDay = data["nextDay"] as? Boolean ?: false
            description = data["description"] as? String ?: ""

            workTypeId = data["workTypeId"] as? String ?: ""
            workTypeName = data["workTypeName"] as? String ?: ""
            workTypeCode = data["workTypeCode"] as? String ?: ""

            leaveType = data["leaveType"] as? Int
                    ?: if (data["leaveType"] is Long) (data["leaveType"] as Long).toInt() else LeaveType.Other.ordinal
            type = data["type"] as? Int
                    ?: if (data["type"] is Long) (data["type"] as Long).toInt() else TimesheetEntryType.WorkManual.ordinal

            if (data["assignedFarms"] is HashMap<*, *>)
            {
                this.assignedFarms.clear()

                val assignedFarms = data["assignedFarms"] as HashMap<*, *>
                for (key in assignedFarms.keys)
                {
                    if (key is String && key.length>0)
                    {
                        this.assignedFarms.add(key)
                    }
                }
            }
        }
    }

    // Reads the fields in the order writeToParcel writes them.
    constructor(parcel: Parcel) : this()
    {
        parcel.apply {
            id = readString() ?: ""
            startTime = readDouble()
            endTime = readDouble()
            prevDay = readInt() != 0
            nextDay = readInt() != 0
            description = readString() ?: ""
            workTypeId = readString() ?: ""
            workTypeName = readString() ?: ""
            workTypeCode = readString() ?: ""
            readStringList(assignedFarms)
            leaveType = readInt()
            type = readInt()
            url = readString() ?: ""
        }
    }

    // Only keys whose value has the expected type are applied, and all other keys leave their
    // fields unchanged; the whole map, including keys this class does not know, is then sent to
    // the database.
    fun update(updates: HashMap<String, Any?>)
    {
        if (updates.isEmpty() == false)
        {

            if (updates["startTime"] is Double)
            {
                startTime = updates["startTime"] as Double
            }
            else if (updates["startTime"] is Long)
            {
                startTime = (updates["startTime"] as Long).toDouble()
            }

            if (updates["endTime"] is Double)
            {
                endTime = updates["endTime"] as Double
            }
            else if (updates["endTime"] is Long)
            {
                endTime = (updates["endTime"] as Long).toDouble()
            }

            if (updates["prevDay"] is Boolean)
            {
                prevDay = updates["prevDay"] as Boolean
            }

            if (updates["nextDay"] is Boolean)
            {
                nextDay = updates["nextDay"] as Boolean
            }

            if (updates["description"] is String)
            {
                description = updates["description"] as String
            }

            if (updates["workTypeId"] is String)
            {
                workTypeId = updates["workTypeId"] as String
            }

            if (updates["workTypeName"] is String)
            {
                workTypeName = updates["workTypeName"] as String
            }

            if (updates["workTypeCode"] is String)
            {
                workTypeCode = updates["workTypeCode"] as String
            }

            // Only an Int is applied here, so a Long value for leaveType or type leaves the field
            // unchanged.
            if (updates["leaveType"] is Int)
            {
                leaveType = updates["leaveType"] as Int
            }

            if (updates["type"] is Int)
            {
                type = updates["type"] as Int
            }

            if (updates["assignedFarms"] is HashMap<*, *>)
            {
                this.assignedFarms.clear()

                val assignedFarms = updates["assignedFarms"] as HashMap<*, *>
                for (key in assignedFarms.keys)
                {
                    if (key is String && key.length>0)
                    {
                        this.assignedFarms.add(key)
                    }
                }
            }

            // An entry without a URL changes only in memory.
            if (url.length > 0)
            {
                FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
            }
        }
    }

    // Returns the length in hours from start to end, after moving the start back a day for prevDay
    // and the end forward a day for nextDay; it returns 0.0 when either time is 0 or less.
    fun hoursTotal() : Double
    {
        var hours = 0.0

        if (startTime > 0.0 && endTime > 0.0)
        {
            // toLong() drops fractional seconds before the conversion to milliseconds.
            var dateStart = Date(startTime.toLong() * 1000)
            var dateEnd = Date(endTime.toLong() * 1000)

            if (prevDay)
            {
                // The calendar works in UTC, so adding one day moves the time by exactly 24 hours,
                // with no daylight-saving shift.
                val calendar = GeneralHelper.getCalendarIso8601().apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    time = dateStart
                    add(Calendar.DATE, -1)
                }
                dateStart = calendar.time
            }

            if (nextDay)
            {
                val calendar = GeneralHelper.getCalendarIso8601().apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    time = dateEnd
                    add(Calendar.DATE, 1)
                }
                dateEnd = calendar.time
            }

            // Example: start 08:00 (28800) and end 02:00 (7200) with nextDay set moves the end to
            // 93600, and (93600 - 28800) / 3600 gives 18.0 hours.
            hours = (dateEnd.time - dateStart.time).toDouble() / (1000 * 60 * 60)

            // A break is returned as negative hours, so one-hour break gives -1.0.
            if (type() == TimesheetEntryType.WorkBreak)
            {
                hours *= -1
            }
        }
        return hours
    }

    fun startTimeString(): String
    {
        // The formatter uses UTC to match hoursTotal(), so the label shows the stored time of day
        // whatever the device's time zone is.
        val f = SimpleDateFormat("HH:mm")
        f.timeZone = TimeZone.getTimeZone("UTC")

        val date = Date((startTime * 1000).toLong())
        return f.format(date)
    }

    fun endTimeString(): String
    {
        val f = SimpleDateFormat("HH:mm")
        f.timeZone = TimeZone.getTimeZone("UTC")

        val date = Date((endTime * 1000).toLong())
        return f.format(date)
    }

    // Marks the times with the day flags: for example, prevDay with 22:00 to 06:00 gives "22:00
    // (p) - 06:00", and nextDay adds " (n)" at the end.
    fun timesString(): String
    {
        val f = SimpleDateFormat("HH:mm")
        f.timeZone = TimeZone.getTimeZone("UTC")

        var timesString = ""
        timesString += f.format(Date((startTime * 1000).toLong()))
        timesString += if (prevDay) " (p) - " else " - "
        timesString += f.format(Date((endTime * 1000).toLong()))
        timesString += if (nextDay) " (n)" else ""

        return timesString
    }

    fun type(): TimesheetEntryType {
        return TimesheetEntryType.valueOf(type) ?: TimesheetEntryType.WorkManual
    }

    // Makes a copy with its own farm list, so changing the copy's farms leaves this entry's farms
    // unchanged.
    fun copy(): DayEntry {
        val entry = DayEntry()
        entry.id = id
        entry.startTime = startTime
        entry.endTime = endTime
        entry.prevDay = prevDay
        entry.nextDay = nextDay
        entry.description = description
        entry.workTypeId = workTypeId
        entry.workTypeName = workTypeName
        entry.workTypeCode = workTypeCode
        assignedFarms.forEach {
            entry.assignedFarms.add(it)
        }
        entry.leaveType = leaveType
        entry.type = type
        entry.url = url
        return entry
    }

    // Fields are written in the same order the Parcel constructor reads them, so any change to one
    // side must be made to the other as well.
    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.apply {
            writeString(id)
            writeDouble(startTime)
            writeDouble(endTime)
            writeByte(if (prevDay) 1 else 0)
            writeByte(if (nextDay) 1 else 0)
            writeString(description)
            writeString(workTypeId)
            writeString(workTypeName)
            writeString(workTypeCode)
            writeStringList(assignedFarms)
            writeInt(leaveType)
            writeInt(type)
            writeString(url)
        }
    }

    override fun describeContents(): Int
    {
        return 0
    }

    // The companion is named CREATOR because Android's Parcelable framework looks up a static
    // field of that name to rebuild instances.
    companion object CREATOR : Parcelable.Creator<DayEntry>
    {
        override fun createFromParcel(parcel: Parcel): DayEntry
        {
            return DayEntry(parcel)
        }

        override fun newArray(size: Int): Array<DayEntry?>
        {
            return arrayOfNulls(size)
        }
    }
}
