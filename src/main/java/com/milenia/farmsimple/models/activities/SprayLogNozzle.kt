/*
 * Holds a nozzle's id and name, and can be copied or passed through a Parcel. The parcel
 * constructor reads id and then name, the same order writeToParcel writes them, and turns a null
 * string into an empty one. copy returns a new instance with the same two strings.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable

class SprayLogNozzle: Parcelable {
    var id: String = ""
    var name: String = ""

    constructor() { }

    constructor(id: String, name: String) {
        this.id = id
        this.name = name
    }

    constructor(parcel: Parcel): this() {
        this.id = parcel.readString() ?: ""
        this.name = parcel.readString() ?: ""
    }

    fun copy(): SprayLogNozzle {
        val n = SprayLogNozzle()
        n.id = this.id
        n.name = this.name
        return n
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.id)
        parcel.writeString(this.name)
    }

    override fun describeContents(): Int { return 0 }
    companion object CREATOR : Parcelable.Creator<SprayLogNozzle> {
        override fun createFromParcel(parcel: Parcel): SprayLogNozzle { return SprayLogNozzle(parcel) }
        override fun newArray(size: Int): Array<SprayLogNozzle?> { return arrayOfNulls(size) }
    }
}
