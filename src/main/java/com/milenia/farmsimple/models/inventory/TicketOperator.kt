/*
 * Holds an operator's id and name and carries them through a Parcel. The Parcel constructor reads
 * id then name, the same order writeToParcel writes them, and a null read becomes an empty string.
 */
package com.milenia.farmsimple.models.inventory

import android.os.Parcel
import android.os.Parcelable

class TicketOperator : Parcelable {

    var id: String = ""
    var name: String = ""

    constructor()

    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
    }

    constructor(inId: String, inName: String) : this() {
        id = inId
        name = inName
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR is the hook Android uses to rebuild single instances and arrays of this class from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<TicketOperator> {
        override fun createFromParcel(parcel: Parcel): TicketOperator {
            return TicketOperator(parcel)
        }

        override fun newArray(size: Int): Array<TicketOperator?> {
            return arrayOfNulls(size)
        }
    }

}
