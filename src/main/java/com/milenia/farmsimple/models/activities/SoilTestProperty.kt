/*
 * Holds one named soil test reading as a text value and a unit, created from a database map or
 * passed through a Parcel, with valueText joining value and unit for display.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable

class SoilTestProperty() : Parcelable {
    var id = ""
    var name = ""
    var unit = ""
    var value = ""

    /**
     * Reads the four strings in the same order writeToParcel writes them, and nulls become empty.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        unit = parcel.readString() ?: ""
        value = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(unit)
        parcel.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SoilTestProperty> {
        override fun createFromParcel(parcel: Parcel): SoilTestProperty {
            return SoilTestProperty(parcel)
        }

        override fun newArray(size: Int): Array<SoilTestProperty?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Any missing or non-string entry becomes empty, so a value stored in the map as a number is
     * dropped.
     */
    constructor(id: String, map: HashMap<String, Any>) : this() {

        this.id = id
        this.name = (map["name"] as? String) ?: ""
        this.unit = (map["unit"] as? String) ?: ""
        this.value = (map["value"] as? String) ?: ""
    }

    fun valueText(): String {
        // Joins with one space, e.g. value "6.5" and unit "pH" give "6.5 pH"; an empty unit leaves
        // a trailing space.
        return this.value + " " + this.unit
    }
}
