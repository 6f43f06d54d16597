/*
 * Models one grower registration with an id, name, number and amount, created from a Parcel,
 * explicit values, a database snapshot or a child map. writeToParcel and the Parcel constructor
 * use the same field order, with amount last as a double. update edits the name and number locally
 * before sending the map to the given reference.
 */
package com.milenia.farmsimple.models.settings

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference

class GrowerRegistration() : Parcelable {
    var id: String = ""
    var regoName: String = ""
    var regoNumber: String = ""
    var amount: Double = 0.0

    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        regoName = parcel.readString() ?: ""
        regoNumber = parcel.readString() ?: ""
        amount = parcel.readDouble()
    }

    constructor(id: String, name: String, number: String, amount: Double): this() {
        this.id = id
        this.regoName = name
        this.regoNumber = number
        this.amount = amount
    }

    /**
     * Only regoName and regoNumber are read from the snapshot value, and amount is set to 0.0. A
     * non-map value leaves both strings empty.
     */
    constructor(id: String, snapshot: DataSnapshot): this() {
        this.id = id
        amount = 0.0
        val snap = snapshot.value

        if (snap is HashMap<*,*>) {
            regoName = (snap["regoName"] as? String) ?: ""
            regoNumber = (snap["regoNumber"] as? String) ?: ""
        }
    }

    /**
     * GrainSettings calls this for each growerRegistrations child, and amount is 0.0 here as well.
     */
    constructor(inId: String, data: HashMap<String, *>): this() {
        this.id = inId
        amount = 0.0
        regoName = (data["regoName"] as? String) ?: ""
        regoNumber = (data["regoNumber"] as? String) ?: ""
    }

    /**
     * update never changes amount, and id becomes the reference key. The whole map is written even
     * when it holds keys these fields ignore.
     */
    fun update(updates: HashMap<String, out Any>, ref: DatabaseReference) {
        if (updates.isNotEmpty()) {
            regoName = (updates["regoName"] as? String) ?: regoName
            regoNumber = (updates["regoNumber"] as? String) ?: regoNumber
            id = ref.key.toString()
            ref.updateChildren(updates)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(regoName)
        parcel.writeString(regoNumber)
        parcel.writeDouble(amount)
    }

    fun copy(): GrowerRegistration {
        val registration = GrowerRegistration()

        registration.id = this.id
        registration.regoName = this.regoName
        registration.regoNumber = this.regoNumber
        registration.amount = this.amount

        return registration
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GrowerRegistration> {
        override fun createFromParcel(parcel: Parcel): GrowerRegistration {
            return GrowerRegistration(parcel)
        }

        override fun newArray(size: Int): Array<GrowerRegistration?> {
            return arrayOfNulls(size)
        }
    }
}
