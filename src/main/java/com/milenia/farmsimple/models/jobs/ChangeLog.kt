/*
 * A Parcelable id-and-details entry. The parcel constructor reads the strings in the order
 * writeToParcel writes them, and CREATOR uses that constructor to rebuild instances.
 */
package com.milenia.farmsimple.models.jobs

import android.os.Parcel
import android.os.Parcelable

class ChangeLog : Parcelable {
    var id = ""
    var details = ""

    constructor() {}

    constructor(id: String, details: String) {
        this.id = id
        this.details = details
    }

    /**
     * Reads id then details, matching writeToParcel. A null in the parcel becomes an empty string.
     */
    constructor(parcel: Parcel) {
        id = parcel.readString() ?: ""
        details = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(details)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChangeLog> {
        override fun createFromParcel(parcel: Parcel): ChangeLog {
            return ChangeLog(parcel)
        }

        override fun newArray(size: Int): Array<ChangeLog?> {
            return arrayOfNulls(size)
        }
    }
}
