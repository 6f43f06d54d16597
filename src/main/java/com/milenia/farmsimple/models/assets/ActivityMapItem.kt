/*
 * A map point with an id, a position, notes, a status and a type. It can be built from a Parcel, a
 * database snapshot or a raw key map, and is kept in step with a database node. The Parcel form
 * stores status and type as ordinals and reads them back through fromInt, so writeToParcel and the
 * Parcel constructor must keep the same field order. update changes local fields and pushes the
 * same map to a reference, while updateFromSnapshot merges either a whole node or one changed
 * child.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.models.jobs.BasicStatus
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import java.util.HashMap

class ActivityMapItem() : Parcelable {

    /**
     * These defaults stay in place for any field a source map or snapshot lacks or gives in an
     * unexpected type.
     */
    var id: String = ""
    var lat: Double = 0.0
    var lng: Double = 0.0
    var notes: String = ""
    var status: BasicStatus = BasicStatus.Raised
    var type: PaddockMapItemType = PaddockMapItemType.Marker

    /**
     * Reads fields in exactly the order writeToParcel wrote them, and a null string becomes an
     * empty one.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        lat = parcel.readDouble()
        lng = parcel.readDouble()
        notes = parcel.readString() ?: ""
        status = BasicStatus.fromInt(parcel.readInt())
        type = PaddockMapItemType.fromInt(parcel.readInt())
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeDouble(lat)
        parcel.writeDouble(lng)
        parcel.writeString(notes)
        parcel.writeInt(status.ordinal)
        parcel.writeInt(type.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ActivityMapItem> {
        override fun createFromParcel(parcel: Parcel): ActivityMapItem {
            return ActivityMapItem(parcel)
        }

        override fun newArray(size: Int): Array<ActivityMapItem?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The id is supplied separately because updateFromSnapshot never reads an id key.
     */
    constructor(id:String, snapshot: DataSnapshot) : this() {
        this.id = id
        updateFromSnapshot(snapshot)
    }

    constructor(markerId: String, data: HashMap<String, Any?>):this() {
        this.id = markerId
        // Whole numbers can arrive as Long rather than Double, so a lat of Long 45 becomes 45.0,
        // and any other type or a missing key gives 0.0.
        this.lat = if(data["lat"] is Double) { data["lat"] as Double } else if (data["lat"] is Long) { (data["lat"] as Long).toDouble() } else { 0.toDouble() }
        this.lng = if(data["lng"] is Double) { data["lng"] as Double } else if (data["lng"] is Long) { (data["lng"] as Long).toDouble() } else { 0.toDouble() }
        this.notes = if(data["notes"] is String) { data["notes"] as String } else { "" }
        // Status and type accept Int or Long, and anything else falls back to Raised and Marker.
        this.status = if(data["status"] is Int) { BasicStatus.fromInt((data["status"] as Int)) } else if (data["status"] is Long) { BasicStatus.fromInt((data["status"] as Long).toInt()) } else { BasicStatus.Raised }
        this.type = if(data["type"] is Int) { PaddockMapItemType.fromInt((data["type"] as Int)) } else if (data["type"] is Long) { PaddockMapItemType.fromInt((data["type"] as Long).toInt()) } else { PaddockMapItemType.Marker }
    }

    /**
     * A local field changes only when the value has exactly the checked type. A Long lat, for
     * example, is left unchanged here but is still written to the database.
     */
    fun update(updates: HashMap<String, Any?>, ref: DatabaseReference) {
        if(updates.isNotEmpty()) {
            if(updates["lat"] is Double) { this.lat = updates["lat"] as Double }
            if(updates["lng"] is Double) { this.lng = updates["lng"] as Double }
            if(updates["notes"] is String) { this.notes = updates["notes"] as String }
            if(updates["status"] is Int) { this.status = BasicStatus.fromInt((updates["status"] as Int)) }
            if(updates["type"] is Int) { this.type = PaddockMapItemType.fromInt((updates["type"] as Int)) }
        }

        // The whole map is sent as given, even when it is empty.
        ref.updateChildren(updates as Map<String, Any>)
    }

    @Suppress("UNCHECKED_CAST")
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        // A whole node arrives as a HashMap of child keys. A single child arrives as a bare value,
        // identified by the snapshot key. Keys that are missing in either form leave the current
        // values alone.
        when (snapshot.value) {
            is HashMap<*, *> -> {
                val map = snapshot.value as HashMap<String, Any?>
                if(map["notes"] is String) { this.notes = map["notes"] as String }
                if(map["lat"] is Double) { this.lat = map["lat"] as Double }
                else if(map["lat"] is Long) { this.lat = (map["lat"] as Long).toDouble() }
                else if(map["lat"] is Int) { this.lat = (map["lat"] as Int).toDouble() }
                if(map["lng"] is Double) { this.lng = map["lng"] as Double }
                else if(map["lng"] is Long) { this.lng = (map["lng"] as Long).toDouble() }
                else if(map["lng"] is Int) { this.lng = (map["lng"] as Int).toDouble() }
                if(map["status"] is Long) { this.status = BasicStatus.fromInt((map["status"] as Long).toInt()) }
                else if(map["status"] is Int) { this.status = BasicStatus.fromInt((map["status"] as Int)) }
                if(map["type"] is Long) { this.type = PaddockMapItemType.fromInt((map["type"] as Long).toInt()) }
                else if(map["type"] is Int) { this.type = PaddockMapItemType.fromInt((map["type"] as Int)) }
            }
            else -> {
                // Example: a child with key "lat" and Long value 12 sets lat to 12.0, and a child
                // key that matches no field changes nothing.
                if(snapshot.key == "notes") {
                    if(snapshot.value is String) { this.notes = snapshot.value as String }
                }
                else if(snapshot.key == "lat") {
                    if(snapshot.value is Long) { this.lat = (snapshot.value as Long).toDouble() }
                    else if(snapshot.value is Double) { this.lat = snapshot.value as Double }
                }
                else if(snapshot.key == "lng") {
                    if(snapshot.value is Long) { this.lng = (snapshot.value as Long).toDouble() }
                    else if(snapshot.value is Double) { this.lng = snapshot.value as Double }
                }
                else if(snapshot.key == "status") {
                    if(snapshot.value is Long) { this.status = BasicStatus.fromInt((snapshot.value as Long).toInt()) }
                    else if(snapshot.value is Int) { this.status = BasicStatus.fromInt((snapshot.value as Int)) }
                }
                else if(snapshot.key == "type") {
                    if(snapshot.value is Long) { this.type = PaddockMapItemType.fromInt((snapshot.value as Long).toInt()) }
                    else if(snapshot.value is Int) { this.type = PaddockMapItemType.fromInt((snapshot.value as Int)) }
                }
            }
        }
    }

    /**
     * Builds a new instance field by field, so reassigning a field on the copy leaves the original
     * unchanged.
     */
    fun copy(): ActivityMapItem {
        val copiedItem =  ActivityMapItem()
        copiedItem.id = this.id
        copiedItem.lat = this.lat
        copiedItem.lng = this.lng
        copiedItem.notes = this.notes
        copiedItem.status = this.status
        copiedItem.type = this.type
        return copiedItem
    }
}
