/*
 * Models a rain gauge asset that is built from a Firebase Realtime Database snapshot, refreshed
 * from later snapshots and passed between Android components as a Parcelable. The url taken from
 * the snapshot's reference ties each instance to its database node, and update and clearLocation
 * write local changes back there only when url is non-empty. Rain records live in an in-memory
 * list, and the add, update and remove methods each hold a one-permit semaphore while they search
 * and change it. Latitude and longitude are nullable and cross the parcel as out-of-range sentinel
 * values.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.util.concurrent.Semaphore

class RainGauge : Parcelable {

    /**
     * No-argument constructor leaves every field at its default: empty strings, null coordinates
     * and an empty record list.
     */
    constructor()

    constructor(parcel: Parcel) {
        // Reads must follow the exact order that writeToParcel writes, which is id, name, lat,
        // lng, url, and a null string read falls back to empty.
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        // 100.0 and 200.0 are the sentinels written for a missing lat / lng
        val parcelLat = parcel.readDouble()
        // Latitude never exceeds 90 and longitude never exceeds 180 in magnitude, so these values
        // can't collide with a real coordinate, and on a match the field stays null.
        if (parcelLat != 100.0)
            lat = parcelLat
        val parcelLng = parcel.readDouble()
        if (parcelLng != 200.0)
            lng = parcelLng
        url = parcel.readString() ?: ""
    }

    constructor(id: String, snapshot: DataSnapshot) {
        this.id = id
        // The reference's string form is its absolute URL, which update and clearLocation later
        // resolve with getReferenceFromUrl.
        url = snapshot.ref.toString()

        // Only a map-valued snapshot is read; any other value, such as null, leaves name empty and
        // both coordinates null.
        when (snapshot.value) {
            is HashMap<*, *> -> {
                val values = snapshot.value as HashMap<String, Any>
                name = if (values["name"] is String) values["name"] as String else ""
                // The database returns whole numbers as Long, so a latitude stored as 45 arrives
                // as a Long and is widened to 45.0, while any other type gives null.
                lat = when (values["lat"]) {
                    is Double -> values["lat"] as Double
                    is Long -> (values["lat"] as Long).toDouble()
                    else -> null
                }
                lng = when (values["lng"]) {
                    is Double -> values["lng"] as Double
                    is Long -> (values["lng"] as Long).toDouble()
                    else -> null
                }
            }
        }
    }

    var id = ""
    var name = ""
    var url = ""
    var lat: Double? = null
    var lng: Double? = null

    var rainRecords = ArrayList<RainRecord>()
    /**
     * Fair single-permit semaphore that the record methods take around each search-and-change of
     * rainRecords, so one thread's index lookup can't interleave with another's removal.
     */
    var semaphore: Semaphore = Semaphore(1, true)

    // Parcelable ------------------------------------------------------------------------------------------------------
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        // A null coordinate is written as the sentinel that the parcel constructor checks for.
        if (lat != null)
            parcel.writeDouble(lat!!)
        else
            parcel.writeDouble(100.0)

        if (lng != null)
            parcel.writeDouble(lng!!)
        else
            parcel.writeDouble(200.0)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Companion -------------------------------------------------------------------------------------------------------
    companion object CREATOR : Parcelable.Creator<RainGauge> {
        override fun createFromParcel(parcel: Parcel): RainGauge {
            return RainGauge(parcel)
        }

        override fun newArray(size: Int): Array<RainGauge?> {
            return arrayOfNulls(size)
        }
    }

    // Mutators --------------------------------------------------------------------------------------------------------
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        // Unlike the constructor, missing or mistyped fields keep their current values instead of
        // being reset, so a partial map changes only what it carries.
        when (snapshot.value) {
            is HashMap<*, *> -> {
                val values = snapshot.value as HashMap<String, Any>
                name = if (values["name"] is String) values["name"] as String else name
                lat = when (values["lat"]) {
                    is Double -> values["lat"] as Double
                    is Long -> (values["lat"] as Long).toDouble()
                    else -> lat
                }
                lng = when (values["lng"]) {
                    is Double -> values["lng"] as Double
                    is Long -> (values["lng"] as Long).toDouble()
                    else -> lng
                }
            }
            else -> {
                // A non-map value is treated as a single field named by the snapshot key, so a lat
                // of Long 30 becomes 30.0 and an unrecognised key changes nothing.
                if(snapshot.key ==  "name" && snapshot.value is String)
                    name = snapshot.value as String
                if(snapshot.key ==  "lat")
                    lat = when (snapshot.value) {
                        is Double -> snapshot.value as Double
                        is Long -> (snapshot.value as Long).toDouble()
                        else -> lat
                    }
                if(snapshot.key ==  "lng")
                    lng = when (snapshot.value) {
                        is Double -> snapshot.value as Double
                        is Long -> (snapshot.value as Long).toDouble()
                        else -> lng
                    }
            }
        }
    }
    fun update(updates: HashMap<String,Any>) {
        // Local fields take only a String name and Double coordinates, so a Long lat is not
        // applied here, yet the whole map, including keys this class doesn't read, is still sent
        // to the database.
        if(updates.isNotEmpty()){
            if(updates["name"] is String) name = updates["name"] as String
            if(updates["lat"] is Double) lat = updates["lat"] as Double
            if(updates["lng"] is Double) lng = updates["lng"] as Double
        }
        if(url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates as Map<String, Any>)
        }
    }

    @Throws(InterruptedException::class)
    fun addRecord(record: RainRecord) {
        semaphore.acquire()
        // Records are matched by id, so a second record with an existing id is ignored rather than
        // replacing the first.
        if (rainRecords.indexOfFirst { it.id == record.id } == -1)
            rainRecords.add(record)
        semaphore.release()
    }

    @Throws(InterruptedException::class)
    fun updateRecord(record: RainRecord): Boolean {
        var update = false

        semaphore.acquire()
        val idx = rainRecords.indexOfFirst { it.id == record.id }
        // Returns false without adding anything when no record has this id.
        if (idx > -1) {
            rainRecords[idx] = record
            update = true
        }
        semaphore.release()

        return update
    }

    fun clearLocation() {
        lat = null
        lng = null
        // The local fields are cleared even without a url; with one, both children are also
        // removed from the database node.
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("lat").removeValue()
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("lng").removeValue()

        }
    }

    // Accessors -------------------------------------------------------------------------------------------------------
    fun icon(): Int {
        return R.drawable.ic_rain_gauge
    }

    fun hasLocation(): Boolean {
        return (lat != null && lng != null)
    }

    fun locationString(): String {
        var location = ""

        // The result stays empty unless both coordinates are set, so a lat with no lng yields no
        // location text.
        if (hasLocation()) {
            location += GeneralHelper.doubleToString(lat!!)
            location += ", "
            location += GeneralHelper.doubleToString(lng!!)
        }

        return location
    }

    @Throws(InterruptedException::class)
    fun removeRecord(record: RainRecord) {
        semaphore.acquire()
        val idx = rainRecords.indexOfFirst { it.id == record.id }
        if (idx > -1) {
            rainRecords.removeAt(idx)
        }
        semaphore.release()
    }

    fun removeAllRecords(){
        // Takes the same permit as the other record methods, so clearing can't run during an add,
        // update or remove.
        semaphore.acquire()
        rainRecords.clear()
        semaphore.release()
    }
}
