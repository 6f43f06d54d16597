/*
 * Records how much of a chemical is held at one depot, identified by depotId, and can pass through
 * a Parcel. depotName turns the id into a display name by scanning a list of ChemicalDepot. copy
 * gives a separate instance, so edits to it do not reach the original.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

class ChemicalDepotAmount: Parcelable {
    var depotId = ""
    var inventory : Double = 0.0

    constructor()

    /**
     * Reads the values in the order writeToParcel writes them: depotId, then inventory.
     */
    constructor(parcel: Parcel) : this() {
        depotId = parcel.readString()?: ""
        inventory = parcel.readDouble()
    }

    constructor(id: String, amount: Double) : this() {
        depotId = id
        inventory = amount
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(depotId)
        parcel.writeDouble(inventory)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChemicalDepotAmount> {
        override fun createFromParcel(parcel: Parcel): ChemicalDepotAmount {
            return ChemicalDepotAmount(parcel)
        }

        override fun newArray(size: Int): Array<ChemicalDepotAmount?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Scans linearly and returns the name of the first depot whose id matches. An empty list or no
     * match gives "Unknown".
     */
    fun depotName(depots: ArrayList<ChemicalDepot>): String {
        for(depot in depots) {
            if(depot.id == depotId)
                return depot.name
        }
        return "Unknown"
    }

    fun copy(): ChemicalDepotAmount {
        val copied = ChemicalDepotAmount()
        copied.depotId = depotId
        copied.inventory = inventory

        return copied
    }
}
