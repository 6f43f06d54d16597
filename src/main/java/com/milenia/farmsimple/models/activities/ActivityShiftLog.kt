/*
 * Holds one work shift: who worked it, start and finish times, fuel, and lists of equipment and
 * paddocks keyed by id. A shift is built from a Parcel or from a string-keyed map, and update()
 * then applies changes to the local fields and sends the same map through the given
 * DatabaseReference. addEquipment and addPaddock replace an existing item with the same id or
 * append a new one, and both the map constructor and update() use them. The formatting helpers
 * turn the epoch-second dates into UTC display text, and copy() makes an independent duplicate of
 * the lists.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.models.FuelUnits
import com.milenia.farmsimple.models.assets.FuelType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

class ActivityShiftLog(): Parcelable {
    var id: String  = ""

    var notes: String = ""
    var userId: String = ""
    var userName: String = ""
    /**
     * Stays -1.0 when the map gives no numeric fuelUsed.
     */
    var fuelUsed: Double = -1.0
    var fuelType: FuelType = FuelType.Diesel
    var fuelUnits: FuelUnits = FuelUnits.Litres
    var equipment = ArrayList<PlantingEquipment>()
    var paddocks = ArrayList<ShiftPaddock>()

    // Seconds since the epoch, 0 when not set
    var finishDate: Double = 0.0
    var startDate: Double = 0.0

    /**
     * The read order must mirror writeToParcel exactly: three strings after id, then finishDate,
     * fuelUsed, startDate, then the two enum ordinals, then the two lists.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""

        notes = parcel.readString() ?: ""
        userId = parcel.readString() ?: ""
        userName = parcel.readString() ?: ""

        finishDate = parcel.readDouble()
        fuelUsed = parcel.readDouble()
        startDate = parcel.readDouble()

        fuelType = FuelType.fromInt(parcel.readInt())
        fuelUnits = FuelUnits.fromInt(parcel.readInt())

        // The class loaders let the parcelled list items be rebuilt as their own types. The cast
        // to ArrayList is unchecked.
        equipment = parcel.readArrayList(PlantingEquipment::class.java.classLoader) as ArrayList<PlantingEquipment>
        paddocks = parcel.readArrayList(ShiftPaddock::class.java.classLoader) as ArrayList<ShiftPaddock>
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)

        parcel.writeString(notes)
        parcel.writeString(userId)
        parcel.writeString(userName)

        parcel.writeDouble(finishDate)
        parcel.writeDouble(fuelUsed)
        parcel.writeDouble(startDate)

        // Enums travel as ordinals, and the constructor maps them back with fromInt.
        parcel.writeInt(fuelType.ordinal)
        parcel.writeInt(fuelUnits.ordinal)

        parcel.writeList(equipment)
        parcel.writeList(paddocks)
    }

    /**
     * Numeric fields accept either Double or Long. For example, a Long 3600 becomes 3600.0, and
     * values of any other type keep their defaults.
     */
    constructor(inputId: String, data: HashMap<String, Any>): this() {
        id = inputId

        if (data["notes"] is String) { notes = data["notes"] as String }
        if (data["userId"] is String) { userId = data["userId"] as String }
        if (data["userName"] is String) { userName = data["userName"] as String }

        if (data["finishDate"] is Double) { finishDate = data["finishDate"] as Double } else if (data["finishDate"] is Long) { finishDate = (data["finishDate"] as Long).toDouble() }
        if (data["fuelUsed"] is Double) { fuelUsed = data["fuelUsed"] as Double } else if (data["fuelUsed"] is Long) { fuelUsed = (data["fuelUsed"] as Long).toDouble() }
        if (data["startDate"] is Double) { startDate = data["startDate"] as Double } else if (data["startDate"] is Long) { startDate = (data["startDate"] as Long).toDouble() }

        if (data["fuelType"] is Int) { fuelType = FuelType.fromInt(data["fuelType"] as Int) } else if (data["fuelType"] is Long) { fuelType = FuelType.fromInt((data["fuelType"] as Long).toInt()) }
        if (data["fuelUnits"] is Int) { fuelUnits = FuelUnits.fromInt(data["fuelUnits"] as Int) } else if (data["fuelUnits"] is Long) { fuelUnits = FuelUnits.fromInt((data["fuelUnits"] as Long).toInt()) }

        // The child map is keyed by equipment id. Entries without a String key or a map value are
        // skipped. The list is cleared first, so only items from this map remain.
        if (data["equipment"] is HashMap<*, *>) { equipment.clear(); for (equipmentItem in data["equipment"] as HashMap<*, *>) { if (equipmentItem.key is String && equipmentItem.value is HashMap<*, *>) { this.addEquipment(equipmentItem.key.toString(), equipmentItem.value as HashMap<String, Any>) } } }
        if (data["paddocks"] is HashMap<*, *>) { paddocks.clear(); for (paddockItem in data["paddocks"] as HashMap<*, *>) { if (paddockItem.key is String && paddockItem.value is HashMap<*, *>) { this.addPaddock(paddockItem.key.toString(), paddockItem.value as HashMap<String, Any>) } } }
    }

    /**
     * An empty map does nothing. Type checks here are stricter than in the map constructor: dates
     * and fuel must already be Double and enums must be Int, or the local field stays as it is. A
     * null value also leaves its field unchanged. Either way, the whole map is still passed
     * unchanged to updateChildren.
     */
    fun update(updates: HashMap<String, Any?>, ref: DatabaseReference) {
        if (updates.isNotEmpty()) {
            if (updates["notes"] is String) { notes = updates["notes"] as String }
            if (updates["userId"] is String) { userId = updates["userId"] as String }
            if (updates["userName"] is String) { userName = updates["userName"] as String }

            if (updates["finishDate"] is Double) { finishDate = updates["finishDate"] as Double }
            if (updates["fuelUsed"] is Double) { fuelUsed = updates["fuelUsed"] as Double }
            if (updates["startDate"] is Double) { startDate = updates["startDate"] as Double }

            if (updates["fuelType"] is Int) { fuelType = FuelType.fromInt(updates["fuelType"] as Int) }
            if (updates["fuelUnits"] is Int) { fuelUnits = FuelUnits.fromInt(updates["fuelUnits"] as Int) }

            // Unlike the constructor, the list is not cleared, so items are merged by id and items
            // absent from updates stay in place.
            if (updates["equipment"] is HashMap<*, *>) { for (equipmentItem in updates["equipment"] as HashMap<*, *>) { if (equipmentItem.key is String && equipmentItem.value is HashMap<*, *>) { this.addEquipment(equipmentItem.key.toString(), equipmentItem.value as HashMap<String, Any>) } } }
            if (updates["paddocks"] is HashMap<*, *>) { for (paddockItem in updates["paddocks"] as HashMap<*, *>) { if (paddockItem.key is String && paddockItem.value is HashMap<*, *>) { this.addPaddock(paddockItem.key.toString(), paddockItem.value as HashMap<String, Any>) } } }
            ref.updateChildren(updates)
        }
    }

    /**
     * Looks up the item by id and replaces it in place, keeping its position, or appends it when
     * there is no match. This keeps ids unique as long as items are added only through this
     * method.
     */
    fun addEquipment(inId: String, data: HashMap<String, Any>) {
        val arrayIndex = equipment.indexOfFirst {
            it.id == inId
        }
        if (arrayIndex >= 0) {
            equipment[arrayIndex] = PlantingEquipment(inId, data)
        } else {
            equipment.add(PlantingEquipment(inId, data))
        }
    }

    /**
     * Same replace-or-append-by-id rule as addEquipment, applied to paddocks.
     */
    fun addPaddock(inId: String, data: HashMap<String, Any>) {
        val arrayIndex = paddocks.indexOfFirst {
            it.id == inId
        }
        if (arrayIndex >= 0) {
            paddocks[arrayIndex] = ShiftPaddock(inId, data)
        } else {
            paddocks.add(ShiftPaddock(inId, data))
        }
    }

    /**
     * Returns 0 unless both dates are set. For example, start 3600 and finish 12600 give (12600 −
     * 3600) / 3600 = 2.5 hours. If finish is earlier than start, the result is negative.
     */
    private fun hoursWorked(): Double {
        return if (startDate > 0 && finishDate > 0) {
            (finishDate - startDate) / 3600.0
        } else {
            0.0
        }
    }

    fun hoursWorkedString(): String {
        return GeneralHelper.doubleToString(hoursWorked()) + " hrs"
    }

    /**
     * When no start is set, editable picks the "Set" prompt over "None".
     */
    fun startDateString(editable: Boolean = false): String {
        return if (startDate == 0.0) {
            if (editable) {
                "Set"
            } else {
                "None"
            }
        } else {
            // Seconds are turned into milliseconds for Date. toLong() drops any fraction of a
            // second first.
            val date = Date(startDate.toLong() * 1000)
            dateInUtcFormatted("d MMM, yyyy", date)
        }
    }

    /**
     * Gives an empty string rather than "None" when unset, so a time can sit blank beside the date
     * text.
     */
    fun startTimeString(): String {
        return if (startDate == 0.0) {
            ""
        } else {
            val date = Date(startDate.toLong() * 1000)
            dateInUtcFormatted("hh:mm a", date)
        }
    }

    fun startDateTimeString(): String {
        return if (startDate == 0.0) {
            "None"
        } else {
            val date = Date(startDate.toLong() * 1000)
            dateInUtcFormatted("d/M/yy, hh:mm a", date)
        }
    }

    /**
     * Same unset handling as startDateString, applied to finishDate.
     */
    fun finishDateString(editable: Boolean = false): String {
        return if (finishDate == 0.0) {
            if (editable) {
                "Set"
            } else {
                "None"
            }
        } else {
            val date = Date(finishDate.toLong() * 1000)
            dateInUtcFormatted("d MMM, yyyy", date)
        }
    }

    fun finishTimeString(): String {
        return if (finishDate == 0.0) {
            ""
        } else {
            val date = Date(finishDate.toLong() * 1000)
            dateInUtcFormatted("hh:mm a", date)
        }
    }

    /**
     * Uses "None" for an unset finish, matching startDateTimeString.
     */
    fun finishDateTimeString(): String {
        return if (finishDate == 0.0) {
            "None"
        } else {
            val date = Date(finishDate.toLong() * 1000)
            dateInUtcFormatted("d/M/yy, hh:mm a", date)
        }
    }

    /**
     * The formatter is pinned to UTC, so the shown date and time match the stored seconds and do
     * not shift with the device time zone. The default locale only affects month names and the
     * AM/PM text. A new formatter is built on every call.
     */
    private fun dateInUtcFormatted(format: String, date: Date): String {
        val formatter = SimpleDateFormat(format, Locale.getDefault())
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(date)
    }

    /**
     * Simple fields are copied directly. Each equipment and paddock item is copied through its own
     * copy(), so changes to the new lists or their items do not reach this shift.
     */
    fun copy(): ActivityShiftLog {
        val newShiftLog = ActivityShiftLog()
        newShiftLog.id = id

        newShiftLog.notes = notes
        newShiftLog.userId = userId
        newShiftLog.userName = userName

        newShiftLog.finishDate = finishDate
        newShiftLog.fuelUsed = fuelUsed
        newShiftLog.startDate = startDate

        newShiftLog.fuelType = fuelType
        newShiftLog.fuelUnits = fuelUnits

        equipment.forEach {
            newShiftLog.equipment.add(it.copy())
        }

        paddocks.forEach {
            newShiftLog.paddocks.add(it.copy())
        }

        return newShiftLog
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Lets Android rebuild shifts from a Parcel by calling the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<ActivityShiftLog> {
        override fun createFromParcel(parcel: Parcel): ActivityShiftLog {
            return ActivityShiftLog(parcel)
        }

        override fun newArray(size: Int): Array<ActivityShiftLog?> {
            return arrayOfNulls(size)
        }
    }
}
