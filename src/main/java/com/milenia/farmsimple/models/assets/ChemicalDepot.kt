/*
 * Models a farm's chemical storage depot and keeps it in step with a Firebase Realtime Database
 * node. An instance is built empty, from a full snapshot, or from a Parcel; only the snapshot
 * constructor records the node's URL. update and clearLocation use that URL to write changes back
 * to the same node. updateFromSnapshot changes only local fields, while update and clearLocation
 * change local fields and the database together. Coordinates are optional and cross Parcels as
 * marker values.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.util.HashMap

class ChemicalDepot: Parcelable{
    var id = ""
    var name = ""
    var farmId = ""
    /**
     * lat and lng are null when no location is stored; hasLocation needs both to be set, so one
     * coordinate alone counts as no location.
     */
    var lat: Double? = null
    var lng: Double? = null
    var notes = ""
    var url = ""

    constructor()

    companion object CREATOR : Parcelable.Creator<ChemicalDepot> {
        override fun createFromParcel(parcel: Parcel): ChemicalDepot {
            return ChemicalDepot(parcel)
        }

        override fun newArray(size: Int): Array<ChemicalDepot?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: id, name, farmId, notes,
     * lat, lng, url. Changing one side without the other shifts every later value.
     */
    constructor(parcel: Parcel) {
        this.id = parcel.readString() ?: ""
        this.name = parcel.readString() ?: ""
        this.farmId = parcel.readString() ?: ""
        this.notes = parcel.readString() ?: ""
        // 100.0 / 200.0 are out-of-range markers meaning "no location"
        val inLat = parcel.readDouble()
        if(inLat != 100.0)
            this.lat = inLat
        val inLng = parcel.readDouble()
        if(inLng != 200.0)
            this.lng = inLng
        this.url = parcel.readString() ?: ""
    }

    /**
     * Every field is reset from the map: a missing or wrongly typed string becomes "" and a
     * missing coordinate becomes null. If the snapshot value is not a map, only id and url are
     * set.
     */
    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id
        // Keeps the node's full URL so later writes can reach the same node through
        // getReferenceFromUrl.
        this.url = snapshot.ref.toString()
        val dm = snapshot.value as? HashMap<*, *>
        if (dm != null) {
            val inName = dm["name"]
            if (inName is String) {
                this.name = inName
            } else {
                this.name = ""
            }
            val inId = dm["farmId"]
            if (inId is String) {
                this.farmId = inId
            } else {
                this.farmId = ""
            }
            val inLat =  dm["lat"]
            // Firebase returns whole numbers as Long and fractional ones as Double, so both are
            // accepted; a stored 45 becomes 45.0, and any other type gives null.
            this.lat = when (inLat) {
                is Double -> inLat
                is Long -> inLat.toDouble()
                else -> null
            }
            val inLng =  dm["lng"]
            this.lng = when (inLng) {
                is Double -> inLng
                is Long -> inLng.toDouble()
                else -> null
            }
            val inNotes = dm["notes"]
            if (inNotes is String) {
                this.notes = inNotes
            } else {
                this.notes = ""
            }
        }
    }

    /**
     * Unlike the snapshot constructor, an absent or wrongly typed entry leaves the current value
     * untouched instead of clearing it.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        val dm = snapshot.value as? HashMap<*, *>
        if (dm != null) {
            val inName = dm["name"]
            if (inName is String) {
                this.name = inName
            }
            val inId = dm["farmId"]
            if (inId is String) {
                this.farmId = inId
            }
            val inLat =  dm["lat"]
            when (inLat) {
                is Long -> this.lat = inLat.toDouble()
                is Double -> {
                    this.lat = inLat
                }
            }
            val inLng =  dm["lng"]
            when (inLng) {
                is Long -> this.lng =  inLng.toDouble()
                is Double -> this.lng = inLng
            }
            val inNotes = dm["notes"]
            if (inNotes is String) {
                this.notes = inNotes
            }
        } else {
            // When the snapshot holds a single value rather than a map, its key names the field,
            // as for a child-level event. For example, key "lat" with the Long value 12 sets lat
            // to 12.0, and an unrecognised key changes nothing.
            if (snapshot.key == "name") {
                val inName = snapshot.value
                if (inName is String)
                    this.name = inName
            }
            if (snapshot.key == "farmId") {
                val inId = snapshot.value
                if (inId is String)
                    this.farmId = inId
            }
            if (snapshot.key == "lat") {
                val inLat = snapshot.value
                if (inLat is Long)
                    this.lat = inLat.toDouble()
                else if (inLat is Double)
                    this.lat = inLat
            }
            if(snapshot.key == "lng") {
                val inLng = snapshot.value
                if (inLng is Long)
                    this.lng = inLng.toDouble()
                else if (inLng is Double)
                    this.lng = inLng
            }
            if (snapshot.key == "notes") {
                val inNotes = snapshot.value
                if (inNotes is String)
                    this.notes = inNotes
            }
        }
    }

    /**
     * Applies the recognised keys locally, then sends the whole map to the node with
     * updateChildren, so keys this class ignores are still written remotely. Nothing is sent when
     * url is empty, as for an object made with the empty constructor.
     */
    fun update(updates: HashMap<String, Any?>) {
        if (updates.isNotEmpty()) {
            val inName = updates["name"]
            if (inName is String)
                this.name = inName
            val inId = updates["farmId"]
            if (inId is String)
                this.farmId = inId
            val inLat = updates["lat"]
            if (inLat is Long)
                this.lat = inLat.toDouble()
            else if (inLat is Double)
                this.lat = inLat
            val inLng = updates["lng"]
            if (inLng is Long)
                this.lng = inLng.toDouble()
            else if (inLng is Double)
                this.lng = inLng
            val inNotes = updates["notes"]
            if (inNotes is String)
                this.notes = inNotes
        }
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(this.url).updateChildren(updates)
        }
    }

    /**
     * Local coordinates are cleared at once, and the remote lat and lng children are removed as
     * two separate writes.
     */
    fun clearLocation() {
        this.lat = null
        this.lng = null
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(this.url).child("lat").removeValue()
            FirebaseDatabase.getInstance().getReferenceFromUrl(this.url).child("lng").removeValue()
        }
    }

    fun hasLocation(): Boolean {
        return this.lat != null && this.lng != null
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(farmId)
        parcel.writeString(notes)
        // Missing coordinates are written as out-of-range markers
        var parcelLat: Double? = lat
        if(parcelLat != null) {
            parcel.writeDouble(parcelLat)
        } else {
            parcel.writeDouble(100.0)
        }
        // Writes lng the same way as lat, with its own marker when absent.
        parcelLat = lng
        if(parcelLat != null) {
            parcel.writeDouble(parcelLat)
        } else {
            parcel.writeDouble(200.0)
        }
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }
}
