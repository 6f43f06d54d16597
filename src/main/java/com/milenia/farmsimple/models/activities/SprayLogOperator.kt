/*
 * Holds an operator's id and name and carries them through a Parcel via the CREATOR companion.
 * writeToParcel writes id and then name, and the parcel constructor reads them in that order,
 * turning a null string into an empty one.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable

class SprayLogOperator: Parcelable {
    var id: String = ""
    var name : String = ""

    constructor() { }

    constructor(parcel: Parcel) : this() {
        this.id = parcel.readString() ?: ""
        this.name = parcel.readString() ?: ""
    }

    constructor(inId: String, inName: String) {
        this.id = inId
        this.name = inName
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.id)
        parcel.writeString(this.name)
    }

    override fun describeContents(): Int { return 0 }
    companion object CREATOR : Parcelable.Creator<SprayLogOperator> {
        override fun createFromParcel(parcel: Parcel): SprayLogOperator { return SprayLogOperator(parcel) }
        override fun newArray(size: Int): Array<SprayLogOperator?> { return arrayOfNulls(size) }
    }
}
