/*
 * Holds a batch number and expiry text under an id, and can be read from a database map or a
 * Parcel.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable
import java.util.HashMap

class BatchAndExpiry:Parcelable {
    var id:String = ""
    var batchNo:String = ""
    var expiry:String = ""

    companion object CREATOR : Parcelable.Creator<BatchAndExpiry> {
        override fun createFromParcel(parcel: Parcel): BatchAndExpiry {
            return BatchAndExpiry(parcel)
        }

        override fun newArray(size: Int): Array<BatchAndExpiry?> {
            return arrayOfNulls(size)
        }
    }

    constructor()

    /**
     * Must read id, batchNo and expiry in the order writeToParcel writes them; a null string
     * becomes empty.
     */
    constructor(parcel: Parcel) {
        id = parcel.readString() ?: ""
        batchNo = parcel.readString() ?: ""
        expiry = parcel.readString() ?: ""
    }

    /**
     * A non-String value for batchNo or expiry leaves that field empty. ActivityVetProduct passes
     * the batchList map key as the id.
     */
    constructor(id:String, data:HashMap<String, Any?>) {
        this.id = id
        if (data["batchNo"] is String) { this.batchNo = data["batchNo"] as String } else { this.batchNo = "" }
        if (data["expiry"] is String) { this.expiry = data["expiry"] as String } else { this.expiry = "" }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(batchNo)
        parcel.writeString(expiry)
    }

    override fun describeContents(): Int {
        return 0
    }

}
