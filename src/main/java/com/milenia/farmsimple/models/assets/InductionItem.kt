/*
 * Models one form entry whose input is a checkbox, text, number or date. It holds a description, a
 * position index, its type as an InductionItemType ordinal, and a value whose runtime class should
 * follow that type: Boolean for a checkbox, Double for a number or date, String for text. Items
 * are built from a Firebase DataSnapshot, a plain map or a Parcel. They are written back whole by
 * commit, or field by field by update. writeToParcel casts value by type, so value must match type
 * before an item is parcelled.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference

import java.text.DateFormat

class InductionItem() : Parcelable {
    var id: String  = ""
    var description = ""
    /**
     * Kept as a raw Int ordinal; type() converts it to the enum for when-branches.
     */
    var type = InductionItemType.Checkbox.ordinal
    var index = 0
    /**
     * Untyped because its class depends on type; read it through the getValue helpers.
     */
    var value: Any? = null

    /**
     * Must mirror writeToParcel: id, description, index, type, then value in a format that depends
     * on type.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        index = parcel.readInt()
        type = parcel.readInt()
        // The value format follows the type just read. A checkbox reads one byte, and any nonzero
        // byte becomes true. A type other than the three named reads a String.
        value = when (type) {
            InductionItemType.Checkbox.ordinal -> parcel.readByte() != 0.toByte()
            InductionItemType.NumberEntry.ordinal,
            InductionItemType.DateEntry.ordinal -> parcel.readDouble()
            else -> parcel.readString()
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(description)
        parcel.writeInt(index)
        parcel.writeInt(type)
        // A null value is written as a default for its type, so the reader always finds data. A
        // null checkbox comes back as false, a null number or date as 0.0, and null text as an
        // empty string.
        if (value == null) {
            when (type) {
                InductionItemType.Checkbox.ordinal -> {
                    parcel.writeByte(0)
                }
                InductionItemType.NumberEntry.ordinal,
                InductionItemType.DateEntry.ordinal -> {
                    parcel.writeDouble(0.0)
                }
                else -> {
                    parcel.writeString("")
                }
            }
        } else {
            when (type) {
                InductionItemType.Checkbox.ordinal -> {
                    // These casts throw if value does not match type, for example a String left
                    // by the snapshot constructor for a number entry.
                    val v = value as Boolean
                    parcel.writeByte(if (v) 1 else 0)
                }
                InductionItemType.NumberEntry.ordinal,
                InductionItemType.DateEntry.ordinal -> {
                    val v = value as Double
                    parcel.writeDouble(v)
                }
                else -> {
                    parcel.writeString(value as String)
                }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * When the snapshot holds no map, only id is set and every other field keeps its default.
     */
    constructor(id: String, snapshot: DataSnapshot): this() {
        this.id = id

        if (snapshot.value is HashMap<*, *>) {
            val map = snapshot.value as HashMap<*, *>

            val tDescription = map["description"]
            description = if (tDescription is String) {
                tDescription
            } else {
                ""
            }

            // Firebase hands whole numbers back as Long, so a Long is narrowed to Int; a missing
            // or non-numeric index gives 0.
            index = when (val tIndex = map["index"]) {
                is Long -> {
                    tIndex.toInt()
                }
                is Int -> {
                    tIndex
                }
                else -> {
                    0
                }
            }

            // A missing or non-numeric type falls back to checkbox.
            type = when (val tType = map["type"]) {
                is Long -> {
                    tType.toInt()
                }
                is Int -> {
                    tType
                }
                else -> {
                    InductionItemType.Checkbox.ordinal
                }
            }

            // value is kept as received, except that a Long for a number or date type becomes a
            // Double; the rest of the map constructor's per-type coercion is not applied.
            value = map["value"].let {
                if (it is Long && (type == InductionItemType.NumberEntry.ordinal ||
                            type == InductionItemType.DateEntry.ordinal)) it.toDouble() else it
            }
        }
    }

    /**
     * Unlike the snapshot constructor, this one coerces value to the class its type needs and
     * substitutes a default when the stored class differs. For example, a text entry stored as 5L
     * becomes an empty string.
     */
    constructor(inId: String, data: HashMap<String, *>): this() {
        id = inId

        val tDescription = data["description"]
        description = if (tDescription is String) {
            tDescription
        } else {
            ""
        }

        index = when (val tIndex = data["index"]) {
            is Long -> {
                tIndex.toInt()
            }
            is Int -> {
                tIndex
            }
            else -> {
                0
            }
        }

        type = when (val tType = data["type"]) {
            is Long -> {
                tType.toInt()
            }
            is Int -> {
                tType
            }
            else -> {
                InductionItemType.Checkbox.ordinal
            }
        }

        val tValue = data["value"]
        value = when (type()) {
            InductionItemType.Checkbox -> {
                if (tValue is Boolean) {
                    tValue
                } else {
                    false
                }
            }
            InductionItemType.TextEntry -> {
                if (tValue is String) {
                    tValue
                } else {
                    ""
                }
            }
            InductionItemType.NumberEntry,
            InductionItemType.DateEntry -> {
                // A whole number stored as Long, such as 3L, becomes 3.0, so later Double casts
                // succeed.
                if (tValue is Long) {
                    tValue.toDouble()
                } else if (tValue is Double) {
                    tValue
                } else {
                    0.0
                }
            }
            else -> {
                ""
            }
        }
    }

    /**
     * An empty map does nothing. Otherwise only values of the expected class change local fields,
     * so an index sent as Long leaves index as it was. The whole map, including keys that are not
     * recognised, still goes to the database.
     */
    fun update(updates: HashMap<String, Any>, databaseReference: DatabaseReference) {
        if (updates.isNotEmpty()) {
            val tDescription = updates["description"]
            if (tDescription is String) {
                description = tDescription.toString()
            }

            val tIndex = updates["index"]
            if (tIndex is Int) {
                index = tIndex
            }

            val tType = updates["type"]
            if (tType is Int) {
                type = tType
            }

            val tValue = updates["value"]
            if (tValue is String) {
                value = tValue.toString()
            } else if (tValue is Double) {
                value = tValue
            } else if (tValue is Boolean) {
                value = tValue
            }

            databaseReference.updateChildren(updates)
        }
    }

    /**
     * Does nothing while id is empty. Otherwise it writes all four fields, with value normalised
     * by type; for example, a checkbox whose value is not a Boolean is written as false.
     */
    fun commit(databaseReference: DatabaseReference) {
        if (id.isNotEmpty()) {
            val item = HashMap<String, Any?>()
            item["description"] = description
            item["index"] = index
            item["type"] = type
            val v: Any? = when (type()) {
                InductionItemType.Checkbox -> {
                    getValueBoolean()
                }
                InductionItemType.TextEntry -> {
                    value as String?
                }
                InductionItemType.NumberEntry -> {
                    getValueDouble()
                }
                InductionItemType.DateEntry -> {
                    getValueDouble()
                }
                else -> {
                    ""
                }
            }
            item["value"] = v

            databaseReference.updateChildren(item)
        }
    }

    fun type() = InductionItemType.fromInt(type)

    fun getValueBoolean(): Boolean {
        return if (value is Boolean) {
            value as Boolean
        } else {
            false
        }
    }

    /**
     * Returns an empty string for checkbox and date items; date text comes from
     * getValueDateString.
     */
    fun getValueString(): String {
        var v = ""
        when (type()) {
            InductionItemType.TextEntry -> {
                v =  (value as String?) ?: ""
            }
            InductionItemType.NumberEntry -> {
                if (value != null) {
                    v = GeneralHelper.doubleToString(value as Double)
                }
            }
            else -> {}
        }
        return v
    }

    fun getValueDouble(): Double = if (value is Double) {
        value as Double
    } else {
        0.0
    }

    /**
     * Returns None unless value is a positive Double. The value is truncated to whole seconds and
     * multiplied by 1000, so 86400.5 is formatted as 86400000 milliseconds, in the device locale's
     * medium date style.
     */
    fun getValueDateString(): String {
        var v = "None"
        if (value is Double) {
            if ((value as Double) > 0.0) {
                // Stored value is seconds since the epoch
                val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
                val date = dateFormat.format((value as Double).toLong() * 1000)
                v = date
            }
        }
        return v
    }

    fun toggleBoolean() {
        // A value that is not a Boolean reads as false, so toggling it stores true.
        value = !getValueBoolean()
    }

    companion object CREATOR : Parcelable.Creator<InductionItem> {
        override fun createFromParcel(parcel: Parcel): InductionItem {
            return InductionItem(parcel)
        }

        override fun newArray(size: Int): Array<InductionItem?> {
            return arrayOfNulls(size)
        }
    }
}
