/*
 * Pairs a fertiliser id with an amount. It looks up related data by that id in lists the caller
 * passes in: reportedTotal() and batchNo() each use the first entry whose id equals this id.
 */
package com.milenia.farmsimple.models.inventory

import android.os.Parcel
import android.os.Parcelable

class TicketFertiliser : Parcelable {

    var id: String = ""
    var amount: Double = 0.toDouble()

    constructor()

    /**
     * Reads id and then amount, the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        amount = parcel.readDouble()
    }

    constructor(inId: String, inAmount: Double) : this() {
        id = inId
        amount = inAmount
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeDouble(amount)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun copy(): TicketFertiliser {
        val newFertiliser = TicketFertiliser()
        newFertiliser.id = id
        newFertiliser.amount = amount

        return newFertiliser
    }

    /**
     * Returns null when no entry matches, so a caller can tell a missing total apart from a total
     * of zero.
     */
    fun reportedTotal(reportedTotals: ArrayList<TicketFertiliser>): Double? {
        return reportedTotals.firstOrNull { it.id == id }?.amount
    }

    /**
     * Matches on the batch record's id field, not its chemId. If nothing matches, the result is an
     * empty string.
     */
    fun batchNo(batchNos: ArrayList<TicketChemicalBatchNo>): String {
        return batchNos.firstOrNull { it.id == id }?.batchNo ?: ""
    }

    companion object CREATOR : Parcelable.Creator<TicketFertiliser> {
        override fun createFromParcel(parcel: Parcel): TicketFertiliser {
            return TicketFertiliser(parcel)
        }

        override fun newArray(size: Int): Array<TicketFertiliser?> {
            return arrayOfNulls(size)
        }
    }
}
