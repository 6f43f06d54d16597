/*
 * Holds one pump reading for a piece of equipment: who took it, when, the hours and meter values,
 * and the water units. It can be built from a database snapshot, passed between Android components
 * as a Parcelable, and edited in place through update. update also pushes the same map to the
 * database record whose reference is kept in url. Dates are seconds since the epoch stored in a
 * Double. Numeric database values may arrive as Double, Int or Long, so each is widened to Double.
 */
package com.milenia.farmsimple.models.jobs

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.WaterUnits
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.text.DateFormat

@Suppress("PropertyName", "MemberVisibilityCanBePrivate")
class PumpReading : Parcelable {

    var id: String = ""
    var equipmentId: String = ""
    var equipmentName: String = ""
    var notes: String = ""
    var operatorId: String = ""
    var operatorName: String = ""
    /**
     * Holds the database reference string of this record, not an image link. update writes to the
     * database only when it is non-empty.
     */
    var url: String = ""

    /**
     * -1.0 marks a reading as not set; the snapshot constructor falls back to it.
     */
    var hoursReading: Double = -1.0
    var meterReading: Double = -1.0
    /**
     * Stored as a WaterUnits ordinal; units() turns it back into the enum.
     */
    var units: Int = WaterUnits.Megalitres.ordinal

    /**
     * Seconds since the epoch, where 0.0 means not set; dateString reports that case as "Not Set".
     */
    var createdDate: Double = 0.0
    var date: Double = 0.0

    /**
     * Leaves every field at its default, including an empty url, so update on such an object
     * changes memory only.
     */
    constructor()

    /**
     * Reads fields in exactly the order writeToParcel writes them: six strings, four doubles, the
     * units int, then url. Changing one side without the other shifts every later field.
     */
    constructor(parcel: Parcel) {

        id = parcel.readString() ?: ""
        equipmentId = parcel.readString() ?: ""
        equipmentName = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        operatorId = parcel.readString() ?: ""
        operatorName = parcel.readString() ?: ""

        createdDate = parcel.readDouble()
        date = parcel.readDouble()
        hoursReading = parcel.readDouble()
        meterReading = parcel.readDouble()

        units = parcel.readInt()
        url = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeString(id)
        parcel.writeString(equipmentId)
        parcel.writeString(equipmentName)
        parcel.writeString(notes)
        parcel.writeString(operatorId)
        parcel.writeString(operatorName)

        parcel.writeDouble(createdDate)
        parcel.writeDouble(date)
        parcel.writeDouble(hoursReading)
        parcel.writeDouble(meterReading)

        parcel.writeInt(units)
        parcel.writeString(url)
    }

    /**
     * 0 declares that the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {

        return 0
    }

    /**
     * The snapshot's own reference becomes url, so later update calls write back to the same
     * record. The caller supplies id separately.
     */
    constructor(id: String, snapshot: DataSnapshot) {

        this.id = id
        this.url = snapshot.ref.toString()

        val value = snapshot.value

        // A value that is not a map leaves every field except id and url at its default.
        if (value is HashMap<*, *>) {

            equipmentId = value["equipmentId"] as? String ?: ""
            equipmentName = value["equipmentName"] as? String ?: ""
            notes = value["notes"] as? String ?: ""
            operatorId = value["operatorId"] as? String ?: ""
            operatorName = value["operatorName"] as? String ?: ""
            createdDate = when(val date = value["createdDate"]) {

                is Double -> date
                is Int -> date.toDouble()
                is Long -> date.toDouble()

                else -> 0.0
            }

            this.date = when(val date = value["date"]) {

                is Double -> date
                is Int -> date.toDouble()
                is Long -> date.toDouble()

                else -> 0.0
            }

            // A missing or non-numeric value falls back to -1.0, the not-set marker. For example,
            // a stored 1200 arriving as a Long becomes 1200.0.
            hoursReading = when(val hr = value["hoursReading"]) {

                is Double -> hr
                is Int -> hr.toDouble()
                is Long -> hr.toDouble()

                else -> -1.0
            }
            meterReading = when(val hr = value["meterReading"]) {

                is Double -> hr
                is Int -> hr.toDouble()
                is Long -> hr.toDouble()

                else -> -1.0
            }
            // Only a Long is read here. Any other type falls back to the Megalitres ordinal.
            units = when(val units = value["units"]) {

                is Long -> units.toInt()

                else -> WaterUnits.Megalitres.ordinal
            }
        }
    }

    /**
     * String fields, units, dates and readings keep their value when their key is absent.
     */
    fun update(updates: HashMap<String, Any>) {

        // An empty map skips the field changes, but it is still sent to the database when url is
        // set.
        if (updates.isNotEmpty()) {

            val equipmentId = updates["equipmentId"]
            if (equipmentId is String) {

                this.equipmentId = equipmentId
            }

            val equipmentName = updates["equipmentName"]
            if (equipmentName is String) {

                this.equipmentName = equipmentName
            }

            val notes = updates["notes"]
            if (notes is String) {

                this.notes = notes
            }

            val operatorId = updates["operatorId"]
            if (operatorId is String) {

                this.operatorId = operatorId
            }

            val operatorName = updates["operatorName"]
            if (operatorName is String) {

                this.operatorName = operatorName
            }

            createdDate = when (val newCreatedDate = updates["createdDate"]) {

                is Double -> newCreatedDate
                is Int -> newCreatedDate.toDouble()
                is Long -> newCreatedDate.toDouble()

                else -> createdDate
            }

            date = when (val newDate = updates["date"]) {

                is Double -> newDate
                is Int -> newDate.toDouble()
                is Long -> newDate.toDouble()

                else -> date
            }

            hoursReading = when (val hr = updates["hoursReading"]) {

                is Double -> hr
                is Int -> hr.toDouble()
                is Long -> hr.toDouble()

                else -> hoursReading
            }

            meterReading = when (val hr = updates["meterReading"]) {

                is Double -> hr
                is Int -> hr.toDouble()
                is Long -> hr.toDouble()

                else -> meterReading
            }

            // Only an Int is applied here. A units value of any other type leaves the field
            // unchanged.
            val units = updates["units"]
            if (units is Int) {

                this.units = units
            }
        }

        if (url.isNotEmpty()) {

            // Writes the whole updates map, including any keys this class ignores, so the database
            // record can hold more than the object does.
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    fun units(): WaterUnits {

        // When WaterUnits.valueOf gives null for the stored ordinal, Megalitres is returned.
        return WaterUnits.valueOf(units) ?: WaterUnits.Megalitres
    }

    fun dateString(): String {

        if (date == 0.0) {

            return "Not Set"
        }

        // Converts seconds to milliseconds and formats them with a medium date and short time in
        // the default locale. toLong drops the fraction first, so 12.9 seconds becomes 12000 ms.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date.toLong() * 1000)
    }

    fun icon(): Int {

        return R.drawable.ic_pump_reading
    }

    fun colour(): Int {

        return R.color.pump_reading_colour
    }

    /**
     * Android uses CREATOR to rebuild instances from a parcel through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<PumpReading> {

        override fun createFromParcel(parcel: Parcel) = PumpReading(parcel)

        override fun newArray(size: Int) = arrayOfNulls<PumpReading>(size)
    }
}
