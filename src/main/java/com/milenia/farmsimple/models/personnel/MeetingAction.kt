/*
 * Models a record with an issue, an action, an assignee id and name, an integer index and a
 * numeric due date, and moves it between Firebase Realtime Database data and Android parcels.
 * Instances are built from a DataSnapshot or from a raw map, or rebuilt from a Parcel through
 * CREATOR. They are changed locally through update or commit. Both write through updateChildren on
 * whatever DatabaseReference the caller passes, so that reference decides which node changes.
 */
package com.milenia.farmsimple.models.personnel

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference

class MeetingAction() : Parcelable {

    var id = ""
    var issue = ""
    var action = ""
    var assignedId = ""
    var assignedName = ""
    var index = 0
    /**
     * Kept as a Double because the database can return a stored due date either as Double or as
     * Long.
     */
    var dueDate = 0.0

    /**
     * Reads fields in exactly the order writeToParcel writes them, and a change to one order
     * without the other shifts every later field; a null string is read as empty.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        issue = parcel.readString() ?: ""
        action = parcel.readString() ?: ""
        assignedId = parcel.readString() ?: ""
        assignedName = parcel.readString() ?: ""
        index = parcel.readInt()
        dueDate = parcel.readDouble()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(issue)
        parcel.writeString(action)
        parcel.writeString(assignedId)
        parcel.writeString(assignedName)
        parcel.writeInt(index)
        parcel.writeDouble(dueDate)
    }

    /**
     * If the snapshot's value is not a HashMap, for example a missing node or a plain value, all
     * fields but id keep their defaults; each key falls back to empty or 0 when it is absent or of
     * another type.
     */
    constructor(id: String, data: DataSnapshot) : this() {
        this.id = id
        if (data.value is HashMap<*,*>) {
            val m = data.value as HashMap<*, *>
            issue = if (m.get("issue") is String) m.get("issue") as String else ""
            action = if (m.get("action") is String) m.get("action") as String else ""
            assignedId = if (m.get("assignedId") is String) m.get("assignedId") as String else ""
            assignedName = if (m.get("assignedName") is String) m.get("assignedName") as String else ""
            index = when {
                // The database returns whole numbers as Long, and toInt keeps only the low 32
                // bits.
                m.get("index") is Long -> (m.get("index") as Long).toInt()
                m.get("index") is Int -> m.get("index") as Int
                else -> 0
            }
            dueDate = when {
                // A due date saved as 5.0 can come back as Long 5, so both types are accepted and
                // widened to Double.
                m.get("dueDate") is Long -> (m.get("dueDate") as Long).toDouble()
                m.get("dueDate") is Double -> m.get("dueDate") as Double
                else -> 0.0
            }
        }
    }

    /**
     * Uses the same per-key fallbacks as the snapshot constructor, for a map that has already been
     * taken out of a snapshot.
     */
    constructor(inId: String, data: HashMap<String, *>) : this() {
        this.id = inId
        issue = if (data.get("issue") is String) data.get("issue") as String else ""
        action = if (data.get("action") is String) data.get("action") as String else ""
        assignedId = if (data.get("assignedId") is String) data.get("assignedId") as String else ""
        assignedName = if (data.get("assignedName") is String) data.get("assignedName") as String else ""
        index = when {
            data.get("index") is Long -> (data.get("index") as Long).toInt()
            data.get("index") is Int -> data.get("index") as Int
            else -> 0
        }
        dueDate = when {
            data.get("dueDate") is Long -> (data.get("dueDate") as Long).toDouble()
            data.get("dueDate") is Double -> data.get("dueDate") as Double
            else -> 0.0
        }
    }

    /**
     * Only known keys with the expected type change the local fields, but the whole map, unknown
     * keys included, is sent to ref. An index passed as Long therefore reaches the database and
     * leaves the local field unchanged.
     */
    fun update(updates: HashMap<String, Any>, ref: DatabaseReference) {
        if (updates.isEmpty()) return

        if (updates["issue"] is String) issue = updates["issue"] as String
        if (updates["action"] is String) action = updates["action"] as String
        if (updates["assignedId"] is String) assignedId = updates["assignedId"] as String
        if (updates["assignedName"] is String) assignedName = updates["assignedName"] as String
        if (updates["index"] is Int) index = updates["index"] as Int
        if (updates["dueDate"] is Double) dueDate = updates["dueDate"] as Double
        else if (updates["dueDate"] is Long)
            dueDate = (updates["dueDate"] as Long).toDouble()

        ref.updateChildren(updates)
    }

    /**
     * Writes every field except id to ref, and does nothing while id is empty.
     */
    fun commit(ref: DatabaseReference) {
        if (id.isNotEmpty()) {
            val map = hashMapOf(
                "issue" to issue,
                "action" to action,
                "assignedId" to assignedId,
                "assignedName" to assignedName,
                "index" to index,
                "dueDate" to dueDate
            )
            ref.updateChildren(map)
        }
    }

    /**
     * Returns a new instance with the same values; every field is a String or a primitive, so
     * reassigning a field on either object leaves the other unchanged.
     */
    fun copy(): MeetingAction {
        val meetingAction = MeetingAction()
        meetingAction.id = id
        meetingAction.issue = issue
        meetingAction.action = action
        meetingAction.assignedId = assignedId
        meetingAction.assignedName = assignedName
        meetingAction.index = index
        meetingAction.dueDate = dueDate
        return meetingAction
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to create arrays of them.
     */
    companion object CREATOR : Parcelable.Creator<MeetingAction> {
        override fun createFromParcel(parcel: Parcel): MeetingAction {
            return MeetingAction(parcel)
        }

        override fun newArray(size: Int): Array<MeetingAction?> {
            return arrayOfNulls(size)
        }
    }
}
