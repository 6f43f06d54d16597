/*
 * Holds one quality trait of a cultivar: its type, a value that is a String or a Double depending
 * on the type, and a visibility flag. It passes through a Parcel by writing the value as text and
 * parsing it back according to the type.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable

class CultivarTrait() : Parcelable {
    var type    = CultivarTraitType.DefectiveGrains
    var value: Any = 0.0
    var show    = false

    constructor(parcel: Parcel) : this() {
        type  = CultivarTraitType.fromInt(parcel.readInt())
        show  = parcel.readByte() != 0.toByte()
        val data = parcel.readString() ?: ""
        // Numeric values travel in their toString form, so "12.5" is read back as 12.5.
        value = when (type.valueIsString()) {
            true    -> data
            false   -> data.toDouble()
        }
    }

    constructor(type: CultivarTraitType) : this() {
        this.type    = type
        this.show    = false
        this.value   = if (type.valueIsString()) { "" } else { 0.0 }
    }

    /**
     * The copy is made through the (Int, Any) constructor, so it always has show set to true,
     * whatever this trait's own flag is.
     */
    fun copy() : CultivarTrait {
        return CultivarTrait(type.ordinal, value)
    }

    /**
     * Long data becomes a Double, so 5 becomes 5.0; data of any type other than Long, Double or
     * String leaves the default of 0.0.
     */
    constructor(type: Int, data: Any) : this() {
        this.type    = CultivarTraitType.fromInt(type)
        this.show    = true
        when (data) {
            is Long -> this.value = data.toDouble()
            is Double -> this.value = data
            is String -> this.value = data
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type.ordinal)
        parcel.writeByte(if (show) 1 else 0)
        when (type.valueIsString()) {
            true    -> parcel.writeString(value as String)
            false   -> parcel.writeString(value.toString())
        }
    }

    companion object CREATOR : Parcelable.Creator<CultivarTrait> {
        override fun createFromParcel(parcel: Parcel): CultivarTrait {
            return CultivarTrait(parcel)
        }

        override fun newArray(size: Int): Array<CultivarTrait?> {
            return arrayOfNulls(size)
        }
    }
}
