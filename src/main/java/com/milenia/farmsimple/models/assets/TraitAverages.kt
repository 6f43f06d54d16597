/*
 * Keeps one cultivar trait's running tonnage-weighted average and passes it between Android
 * components as a Parcelable. The parcel holds the trait as its ordinal, then the average, then
 * the tonnage.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable

class TraitAverages() : Parcelable {
    var type: CultivarTraitType = CultivarTraitType.DefectiveGrains
    var value: Double = 0.0
    var tonnes: Double = 0.0

    constructor(parcel: Parcel) : this() {
        type = CultivarTraitType.fromInt(parcel.readInt())
        value = parcel.readDouble()
        tonnes = parcel.readDouble()
    }

    constructor(type: CultivarTraitType, value: Double, tonnes: Double) : this() {
        this.type = type
        this.value = value
        this.tonnes = tonnes
    }

    // Folds a new sample into the tonnage-weighted average
    fun addToAverage(inValue: Double, inTonnes: Double) {
        // Each side is weighted by its tonnes. For example, a value of 10 over 2 t plus a sample
        // of 16 over 1 t gives (20 + 16) / 3 = 12 over 3 t. If the combined tonnage is zero, the
        // division gives NaN.
        val tt = tonnes + inTonnes
        value = (value * tonnes + inValue * inTonnes) / tt
        tonnes = tt
    }

    /**
     * The write order here must match the order in which the parcel constructor reads.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type.ordinal)
        parcel.writeDouble(value)
        parcel.writeDouble(tonnes)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TraitAverages> {
        override fun createFromParcel(parcel: Parcel): TraitAverages {
            return TraitAverages(parcel)
        }

        override fun newArray(size: Int): Array<TraitAverages?> {
            return arrayOfNulls(size)
        }
    }
}
