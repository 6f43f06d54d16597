/*
 * A Parcelable id-and-name pair. The parcel constructor reads the two strings in the order
 * writeToParcel writes them, and CREATOR uses that constructor to rebuild instances.
 */
package com.milenia.farmsimple.models.jobs

import android.os.Parcel
import android.os.Parcelable

class ActivityOperator : Parcelable {
    var id =""
    var name =""

    constructor() {}

    constructor(id: String, name: String) {
        this.id = id
        this.name = name
    }

    /**
     * Reads id then name, the order writeToParcel writes them. A null string in the parcel becomes
     * empty, so both fields stay non-null.
     */
    constructor(parcel: Parcel) {
        id = parcel.readString() ?: ""
        name= parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ActivityOperator> {
        override fun createFromParcel(parcel: Parcel): ActivityOperator {
            return ActivityOperator(parcel)
        }

        override fun newArray(size: Int): Array<ActivityOperator?> {
            return arrayOfNulls(size)
        }
    }
}
