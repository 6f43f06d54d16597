/*
 * Holds one chemical batch record, keyed by id and chemId, with a batch number and a dom value. It
 * can be built empty, from separate strings, from a Parcel or from a string-keyed map. The Parcel
 * constructor and writeToParcel must keep the same field order, because Android rebuilds instances
 * through CREATOR. string() builds a display label, and icon() and iconColour() return fixed
 * resource ids.
 */
package com.milenia.farmsimple.models.inventory

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R

class TicketChemicalBatchNo: Parcelable {
    var id: String = ""
    var chemId: String = ""
    var batchNo: String = ""
    var dom: String = ""

    constructor()
    
    /**
     * Reads the fields in the order writeToParcel writes them: id, chemId, batchNo, dom. A null
     * read becomes an empty string.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        chemId = parcel.readString() ?: ""
        batchNo = parcel.readString() ?: ""
        dom = parcel.readString() ?: ""
    }

    constructor(
        inId: String,
        inChemId: String,
        inBatch: String,
        inDom: String
    ): this() {
        id = inId
        chemId = inChemId
        batchNo = inBatch
        dom = inDom
    }

    constructor(
        inId: String,
        data: Map<String, Any?>
    ): this() {
        id = inId

        chemId = ""
        batchNo = ""
        dom = ""

        // A key is used only when its value is a String. A missing key, or a value of any other
        // type, leaves that field empty.
        if (data["chemId"] is String) {
            chemId = data["chemId"] as String
        }

        if (data["batchNo"] is String) {
            batchNo = data["batchNo"] as String
        }

        if (data["dom"] is String) {
            dom = data["dom"] as String
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(chemId)
        parcel.writeString(batchNo)
        parcel.writeString(dom)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Strings are immutable, so copying each field gives a separate instance that can be changed
     * without touching this one.
     */
    fun copy(): TicketChemicalBatchNo {
        return TicketChemicalBatchNo().apply {
            this.id = this@TicketChemicalBatchNo.id
            this.chemId = this@TicketChemicalBatchNo.chemId
            this.batchNo = this@TicketChemicalBatchNo.batchNo
            this.dom = this@TicketChemicalBatchNo.dom
        }
    }

    fun string(): String {
        // For example, batchNo "A12" with an empty dom gives "A12", and with dom "X" gives "A12
        // (X)".
        return if (dom.isEmpty()) {
            batchNo
        } else {
            "$batchNo (${dom})"
        }
    }

    fun icon(): Int {
        return R.drawable.ic_batch_expiry
    }

    fun iconColour(): Int {
        return R.color.batch_expiry_colour
    }

    companion object CREATOR : Parcelable.Creator<TicketChemicalBatchNo> {
        override fun createFromParcel(parcel: Parcel): TicketChemicalBatchNo {
            return TicketChemicalBatchNo(parcel)
        }

        override fun newArray(size: Int): Array<TicketChemicalBatchNo?> {
            return arrayOfNulls(size)
        }
    }

}
