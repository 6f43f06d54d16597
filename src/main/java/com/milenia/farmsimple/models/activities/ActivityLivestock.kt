/*
 * Holds one livestock entry for an activity and builds it from either a Parcel or a string-keyed
 * map. Any field that is missing from the map or has the wrong type keeps its default. The icon is
 * stored as a plain ordinal number so it can be parcelled and saved, and typeIcon() turns it back
 * into a LivestockIcon.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.models.assets.LivestockIcon

import java.util.HashMap

class ActivityLivestock(): Parcelable {
    var id: String  = ""
    var name: String = ""
    var type: String = ""
    var typeIcon: Int = LivestockIcon.Cattle.ordinal
    /**
     * Stays -1 when the map has no integer "number" entry.
     */
    var number: Int = -1

    /**
     * Reads fields in the same order writeToParcel writes them, so the two methods must change
     * together.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        type = parcel.readString() ?: ""
        typeIcon = parcel.readInt()
        number = parcel.readInt()
    }

    constructor(id: String, map: HashMap<String, Any>): this() {
        this.id = id
        if (map["name"] is String) { name = map["name"] as String }
        if (map["type"] is String) { type = map["type"] as String }
        // Map numbers may arrive as Int or Long, so both are accepted, and a Long is narrowed with
        // toInt(). Any other type keeps the Cattle ordinal default.
        if (map["typeIcon"] is Int) { typeIcon = map["typeIcon"] as Int } else if (map["typeIcon"] is Long) { typeIcon = (map["typeIcon"] as Long).toInt() }
        if (map["number"] is Int) { number = map["number"] as Int } else if (map["number"] is Long) { number = (map["number"] as Long).toInt() }
    }

    fun typeIcon(): LivestockIcon {
        return LivestockIcon.fromInt(typeIcon)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(type)
        parcel.writeInt(typeIcon)
        parcel.writeInt(number)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ActivityLivestock> {
        override fun createFromParcel(parcel: Parcel): ActivityLivestock {
            return ActivityLivestock(parcel)
        }

        override fun newArray(size: Int): Array<ActivityLivestock?> {
            return arrayOfNulls(size)
        }
    }
}
