/*
 * Models a named batch with a dom string and an update time, built from a database snapshot, a
 * plain map or a Parcel. update and commit both write to a DatabaseReference passed in by the
 * caller. update applies a change map here and then writes that map, while commit writes all three
 * fields from this object. string() gives the display text, and copy() gives an independent
 * duplicate.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference

class BatchNumber() : Parcelable {

    var id = ""
    var name = ""
    var dom = ""
    var updatedDate: Double = 0.0

    /**
     * Reads in the order writeToParcel writes: id, name, dom, updatedDate.
     */
    constructor(parcel: Parcel) : this() {
        this.id = parcel.readString() ?: ""
        this.name = parcel.readString() ?: ""
        this.dom = parcel.readString() ?: ""
        this.updatedDate = parcel.readDouble()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(dom)
        parcel.writeDouble(updatedDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * If the snapshot holds no map, every field except id keeps its default; a missing or
     * non-String name or dom becomes empty.
     */
    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id

        val data = snapshot.value
        if (data is HashMap<*, *>) {
            @Suppress("UNCHECKED_CAST")
            data as HashMap<String, Any>

            val nameObj = data["name"]
            name = if (nameObj is String) nameObj else ""

            val domObj = data["dom"]
            dom = if (domObj is String) domObj else ""

            updatedDate = GeneralHelper.getDateValue(data["updatedDate"])
        }
    }

    /**
     * Reads the timestamp from the key "date", not "updatedDate", and only when it is a Double; a
     * Long there leaves 0.0.
     */
    constructor(inId: String, data: HashMap<String, *>) : this() {
        id = inId

        val nameObj = data["name"]
        if (nameObj is String) name = nameObj

        val domObj = data["dom"]
        if (domObj is String) dom = domObj

        val updatedDateObj = data["date"]
        if (updatedDateObj is Double) updatedDate = updatedDateObj
    }

    fun update(updates: HashMap<String, Any>, ref: DatabaseReference) {
        if (updates.isNotEmpty()) {
            val nameObj = updates["name"]
            if (nameObj is String) this.name = nameObj

            val domObj = updates["dom"]
            if (domObj is String) this.dom = domObj

            val updatedDateObj = updates["updatedDate"]
            // Accepts both numeric types because whole-number timestamps can come back as Long.
            // Values of other types are still sent but not applied here.
            if (updatedDateObj is Double || updatedDateObj is Long) this.updatedDate = GeneralHelper.getDateValue(updatedDateObj)
            ref.updateChildren(updates)
        }
    }

    /**
     * Skipped when id is empty; otherwise it sends name, dom and updatedDate in one updateChildren
     * call.
     */
    fun commit(ref: DatabaseReference) {
        if (id.isNotEmpty()) {
            val updates = hashMapOf<String, Any>(
                    "name" to name,
                    "dom" to dom,
                    "updatedDate" to updatedDate)

            ref.updateChildren(updates)
        }
    }

    fun string(): String {
        // For example, name "B12" with dom "X" gives "B12 (X)", and with dom empty it is just
        // "B12".
        return if (dom.isEmpty()) name else "$name ($dom)"
    }

    fun copy(): BatchNumber {
        val c = BatchNumber()
        c.id = this.id
        c.name = this.name
        c.dom = this.dom
        c.updatedDate = this.updatedDate
        return c
    }

    companion object CREATOR : Parcelable.Creator<BatchNumber> {
        override fun createFromParcel(parcel: Parcel): BatchNumber {
            return BatchNumber(parcel)
        }

        override fun newArray(size: Int): Array<BatchNumber?> {
            return arrayOfNulls(size)
        }
    }

    fun icon(): Int {
        return R.drawable.ic_batch_expiry
    }

    fun iconColour(): Int {
        return R.color.batch_expiry_colour
    }
}
