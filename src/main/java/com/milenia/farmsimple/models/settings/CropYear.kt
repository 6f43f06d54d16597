/*
 * Models one crop year with an id, display text and code, built from a Parcel, plain values, a
 * database snapshot or a child map. writeToParcel writes in the same id, display, code order that
 * the Parcel constructor reads. update changes the local fields and pushes the same map to the
 * given database reference.
 */
package com.milenia.farmsimple.models.settings

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference

class CropYear() : Parcelable {
    var id: String = ""
    var display: String = ""
    var code: String = ""

    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        display = parcel.readString() ?: ""
        code = parcel.readString() ?: ""
    }

    constructor(id: String, display: String, code: String): this() {
        this.id = id
        this.display = display
        this.code = code
    }

    /**
     * The id is passed in separately, and only display and code are read from the value, so a
     * non-map value leaves both empty.
     */
    constructor(id: String, snapshot: DataSnapshot): this() {
        this.id = id
        val snap = snapshot.value

        if (snap is HashMap<*,*>) {
            display = (snap["display"] as? String) ?: ""
            code = (snap["code"] as? String) ?: ""
        }
    }

    /**
     * GrainSettings calls this for each child under cropYears, with the child key as inId.
     */
    constructor(inId: String, data: HashMap<String, *>): this() {
        this.id = inId
        display = (data["display"] as? String) ?: ""
        code = (data["code"] as? String) ?: ""
    }

    /**
     * The id is taken from the reference's key so the object names the node written to, and a
     * wrongly typed value keeps the old field but is still sent to the database.
     */
    fun update(updates: HashMap<String, out Any>, ref: DatabaseReference) {
        if (updates.isNotEmpty()) {
            display = (updates["display"] as? String) ?: display
            code = (updates["code"] as? String) ?: code
            id = ref.key.toString()
            ref.updateChildren(updates)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(display)
        parcel.writeString(code)
    }

    fun copy(): CropYear {
        val cy = CropYear()

        cy.id = this.id
        cy.display = this.display
        cy.code = this.code

        return cy
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up CREATOR by name to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<CropYear> {
        override fun createFromParcel(parcel: Parcel): CropYear {
            return CropYear(parcel)
        }

        override fun newArray(size: Int): Array<CropYear?> {
            return arrayOfNulls(size)
        }
    }
}
