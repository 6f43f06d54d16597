/*
 * Holds a nutrient's id, name and numeric value, built from a Firebase snapshot, a plain map or a
 * Parcel. Update changes the local fields and sends the same map to the given database reference.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference

class Nutrient() : Parcelable {
    var id = ""
    var name = ""
    var value = 0.0


    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        value = parcel.readDouble()
    }

    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id

        val data = snapshot.getValue()

        if (data is HashMap<*, *>) {
            this.name = data["name"] as? String ?: ""
            val v = data["value"]
            // Whole numbers come back from the database as Long, so both Long and Double are read.
            // Any other type leaves value at 0.0.
            if (v is Long) { this.value = v.toDouble()
            } else if (v is Double) this.value = v
        }

    }

    constructor(inId: String, data: HashMap<String, *>) : this() {
        this.id = inId

        this.name = data["name"] as? String ?: ""
        val v = data["value"]
        if (v is Long) { this.value = v.toDouble()
        } else if (v is Double) this.value = v
    }

    fun update(updates: HashMap<String,Any>, ref: DatabaseReference) {
        // An empty map skips both the local changes and the database write.
        if (!updates.isEmpty()) {
            (updates["name"] as? String)?.let { this.name = it }
            (updates["value"] as? Double)?.let { this.value = it }

            ref.updateChildren(updates)
        }
    }

    /**
     * The Parcel constructor reads the fields in this same order: id, name, value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeDouble(value)
    }

    override fun describeContents(): Int { return 0 }

    companion object CREATOR : Parcelable.Creator<Nutrient> {
        override fun createFromParcel(parcel: Parcel): Nutrient { return Nutrient(parcel) }
        override fun newArray(size: Int): Array<Nutrient?> { return arrayOfNulls(size) }
    }
}
