/*
 * A Parcelable link holding a job category's id and description. The parcel constructor reads the
 * strings in the order writeToParcel writes them, and CREATOR uses that constructor to rebuild
 * instances.
 */
package com.milenia.farmsimple.models.jobs

import android.os.Parcel
import android.os.Parcelable

class JobCategoryLink : Parcelable {
    var id = ""
    var description = ""

    constructor() {}

    /**
     * The name argument is stored as description.
     */
    constructor(id: String, name: String) {
        this.id = id
        description = name
    }

    /**
     * Reads id then description, matching writeToParcel. A null in the parcel becomes an empty
     * string.
     */
    constructor(parcel: Parcel) {
        id = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(description)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<JobCategoryLink> {
        override fun createFromParcel(parcel: Parcel): JobCategoryLink {
            return JobCategoryLink(parcel)
        }

        override fun newArray(size: Int): Array<JobCategoryLink?> {
            return arrayOfNulls(size)
        }
    }
}
