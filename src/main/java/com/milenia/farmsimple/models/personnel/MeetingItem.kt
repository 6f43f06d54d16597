/*
 * Models a record with a name, a description and an integer index, and moves it between Firebase
 * Realtime Database data, Android parcels and local edits. It follows the same pattern as its
 * sibling model: map-based constructors with per-key fallbacks, plus update and commit methods
 * that write through the DatabaseReference the caller passes.
 */
package com.milenia.farmsimple.models.personnel

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference

class MeetingItem() : Parcelable {

    var id = ""
    var name = ""
    var description = ""
    var index = 0

    /**
     * Reads fields in the same order writeToParcel writes them; a null string is read as empty.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        index = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeInt(index)
    }

    /**
     * A snapshot whose value is not a HashMap leaves name, description and index at their
     * defaults.
     */
    constructor(id: String, data: DataSnapshot) : this() {
        this.id = id
        if (data.value is HashMap<*,*>) {
            val m = data.value as HashMap<*, *>
            name = if (m.get("name") is String) m.get("name") as String else ""
            description = if (m.get("description") is String) m.get("description") as String else ""
            index = when {
                // Whole numbers come back from the database as Long and are narrowed to Int.
                m.get("index") is Long -> (m.get("index") as Long).toInt()
                m.get("index") is Int -> m.get("index") as Int
                else -> 0
            }
        }
    }

    /**
     * Absent or wrongly typed keys give an empty string or 0.
     */
    constructor(inId: String, data: HashMap<String, *>) : this() {
        this.id = inId
        name = if (data.get("name") is String) data.get("name") as String else ""
        description = if (data.get("description") is String) data.get("description") as String else ""
        index = when {
            data.get("index") is Long -> (data.get("index") as Long).toInt()
            data.get("index") is Int -> data.get("index") as Int
            else -> 0
        }
    }

    /**
     * Only String name and description and an Int index change local fields, yet the whole map is
     * sent to ref, so a Long index updates the database but not this object.
     */
    fun update(updates: HashMap<String, Any>,ref: DatabaseReference) {
        if (updates.isEmpty()) return

        if (updates["name"] is String) name = updates["name"] as String
        if (updates["description"] is String) description = updates["description"] as String
        if (updates["index"] is Int) index = updates["index"] as Int

        ref.updateChildren(updates)

    }

    /**
     * Sends name, description and index, and skips the write entirely while id is empty.
     */
    fun commit(ref: DatabaseReference) {
        if (id.isNotEmpty()) {
            val map = hashMapOf(
                "name" to name,
                "description" to description,
                "index" to index
            )
            ref.updateChildren(map)
        }
    }

    /**
     * Returns a field-by-field copy, including id.
     */
    fun copy(): MeetingItem {
        val item = MeetingItem()
        item.id = id
        item.name = name
        item.description = description
        item.index = index
        return item
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to create arrays of them.
     */
    companion object CREATOR : Parcelable.Creator<MeetingItem> {
        override fun createFromParcel(parcel: Parcel): MeetingItem {
            return MeetingItem(parcel)
        }

        override fun newArray(size: Int): Array<MeetingItem?> {
            return arrayOfNulls(size)
        }
    }
}
