/*
 * Holds one chemical on a ticket as an id and an amount, and is Parcelable. Batch numbers and
 * reported totals live in separate lists that callers pass in, and each lookup matches them to
 * this chemical by id.
 */
package com.milenia.farmsimple.models.inventory

import android.os.Parcel
import android.os.Parcelable

class TicketChemical() : Parcelable {
    var id: String = ""
    var amount: Double = 0.0

    /**
     * Reads fields in the same order writeToParcel writes them; a null id becomes the empty
     * string.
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

    fun copy(): TicketChemical {
        val ticketChemical = TicketChemical()
        ticketChemical.id = id
        ticketChemical.amount = amount
        return ticketChemical
    }

    /**
     * Takes the first entry with the same id, or null when none matches.
     */
    fun reportedTotal(reportedTotals: ArrayList<TicketChemical>) : Double? {
        val chemical = reportedTotals.firstOrNull { it.id == id }
        return chemical?.amount
    }

    fun batchNumbers(batchNos: ArrayList<TicketChemicalBatchNo>) : ArrayList<TicketChemicalBatchNo> {
        return ArrayList(batchNos.filter { it.chemId == id })
    }

    fun batchNoStrings(batchNos: ArrayList<TicketChemicalBatchNo>): String {
        val chemBatchNos = batchNos.filter { it.chemId == id }

        if (chemBatchNos.isNotEmpty()) {
            // E.g. batch numbers A1 and B2 for this chemical give "A1, B2".
            return chemBatchNos.map { it.batchNo }.joinToString(separator = ", ", prefix = "", postfix = "")
        } else {
            return ""
        }
    }

    fun batchChanged(batchNo: TicketChemicalBatchNo?, batchNos: ArrayList<TicketChemicalBatchNo>): Boolean {
        // Existing batch number: compare with the stored one
        if (batchNo != null) {
            val oldBatchNo = batchNos.firstOrNull { it.id == batchNo.id }
            // A stored entry with the same id counts as changed when its batchNo or dom differs.
            // With no stored entry, the result is true.
            return oldBatchNo?.let { (batchNo.batchNo != it.batchNo) || (batchNo.dom != oldBatchNo.dom) }  ?: true
            // This is a new batch number
        } else {
            // With no batch number given, the result is true when this chemical already has any
            // stored batch number, e.g. a first match at index 0.
            val arrayIndex = batchNos.indexOfFirst { it.chemId == id }
            return arrayIndex > -1
        }
    }

    companion object CREATOR : Parcelable.Creator<TicketChemical> {
        override fun createFromParcel(parcel: Parcel): TicketChemical {
            return TicketChemical(parcel)
        }

        override fun newArray(size: Int): Array<TicketChemical?> {
            return arrayOfNulls(size)
        }
    }
}
