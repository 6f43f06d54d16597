/*
 * Holds one cultivar variety as an id and a name. It can be built from raw values, from a Parcel,
 * or from a Firebase snapshot whose value is the name string. It is Parcelable, so it can be
 * passed between Android components.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference

class CultivarVariety() : Parcelable {
    var id: String = ""
    var name: String = ""

    /**
     * Reads id then name, the same order writeToParcel writes them. A null string becomes "".
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
    }

    constructor(inId: String, inName: String) : this () {
        id = inId
        name = inName
    }

    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id
        // If the snapshot value is not a String, the name is left as "".
        name = snapshot.value as? String ?: ""
    }

    /**
     * Writes data straight to the given reference and skips empty strings. The name field of this
     * object is left unchanged.
     */
    fun update(data: String, ref: DatabaseReference) {
        if (data.isNotEmpty()) {
            ref.setValue(data)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this companion by the name CREATOR when it rebuilds the object from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<CultivarVariety> {
        override fun createFromParcel(parcel: Parcel): CultivarVariety {
            return CultivarVariety((parcel))
        }

        override fun newArray(size: Int): Array<CultivarVariety?> {
            return arrayOfNulls(size)
        }
    }
}
