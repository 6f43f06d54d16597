/*
 * Models a water licence asset that is read from a Firebase Realtime Database node, edited locally
 * and passed between Android components as a Parcelable. The snapshot constructor records the
 * node's reference as url. Later, update writes changes back to that node, but only while url is
 * non-empty. Attached files live in files, and addFile keeps one entry per file id. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

class WaterLicence() : Parcelable {

    var id = String()
    var name = String()
    var catchment = String()
    var licenceClass = String()
    var licenceNumber = String()
    var notes = String()
    var url = String()
    /**
     * Stored as a WaterUnits ordinal; units() turns it back into the enum.
     */
    var units: Int = WaterUnits.Megalitres.ordinal
    var files: ArrayList<ActivityFileStorage> = arrayListOf()
    var entitlement: Double = 0.0
    
    /**
     * Reads in the same order that writeToParcel writes, including entitlement before units, so
     * changing either side alone would misread every later value.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        catchment = parcel.readString() ?: ""
        licenceClass = parcel.readString() ?: ""
        licenceNumber = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
        entitlement = parcel.readDouble()
        units = parcel.readInt()
        files = parcel.readArrayList(ActivityFileStorage::class.java.classLoader) as ArrayList<ActivityFileStorage>
    }
    
    /**
     * Builds a licence from a database node keyed by id. A field that is absent or of an
     * unexpected type falls back to an empty string, 0.0 or Megalitres.
     */
    constructor(id: String, snapshot: DataSnapshot) : this() {
        // Set before files are parsed, because addFile passes this.id to setFileReference.
        this.id = id
        url = snapshot.ref.toString()
        
        val value = snapshot.value
        if (value is HashMap<*, *>) {
            name = (value["name"] as? String) ?: ""
            catchment = (value["catchment"] as? String) ?: ""
            licenceClass = (value["licenceClass"] as? String) ?: ""
            licenceNumber = (value["licenceNumber"] as? String) ?: ""
            notes = (value["notes"] as? String) ?: ""
            // Numbers may arrive as Double, Int or Long, so each is widened to Double; for
            // example, a stored 12 read as Long becomes 12.0.
            entitlement = when (value["entitlement"] ) {
                is Double -> value["entitlement"] as Double
                is Int -> (value["entitlement"] as Int).toDouble()
                is Long -> (value["entitlement"] as Long).toDouble()
                else -> 0.0
            }
            // Only a Long is accepted here; any other type leaves the Megalitres ordinal.
            units = when (value["units"]) {
                is Long -> (value["units"] as Long).toInt()
                else -> WaterUnits.Megalitres.ordinal
            }
            
            // do files... key = file id, value = HashMap<String, Any>
            val filesValue = value["files"]
            if (filesValue is HashMap<*, *>) {
                files.clear()
                for ((key, value) in filesValue) {
                    if (key is String && value is HashMap<*, *>) {
                        addFile(id = key.toString(), data = value as HashMap<String, Any>)
                    }
                }
                
                // sort the files by fileName
                if (files.size > 1)
                    files.sortBy { it.fileName }
            }
            
        }
    }
    
    /**
     * Applies only recognised keys that are present with the expected type, so absent keys leave
     * current values untouched. It then pushes the whole map to the node at url.
     */
    fun update(updates: HashMap<String, Any>) {
        
        // update local properties if data exists - don't set values to blank
        if (updates.isNotEmpty()) {
            (updates["name"] as? String)?.let { name = it }
            (updates["catchment"] as? String)?.let { catchment = it }
            (updates["licenceClass"] as? String)?.let { licenceClass = it }
            (updates["licenceNumber"] as? String)?.let { licenceNumber = it }
            (updates["notes"] as? String)?.let { notes = it }
            // A missing or non-numeric entry keeps the current entitlement rather than resetting
            // it.
            entitlement = when (updates["entitlement"]) {
                is Double -> updates["entitlement"] as Double
                is Int -> (updates["entitlement"] as Int).toDouble()
                is Long -> (updates["entitlement"] as Long).toDouble()
                else -> entitlement
            }
            (updates["units"] as? Int)?.let { units = it }
            
            // files and nested maps are not applied locally here
        }
        
        // ok to update in Firebase even if data is empty
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }
    
    /**
     * Wraps the raw map as an ActivityFileStorage tied to this licence. It replaces an existing
     * entry with the same id in place, otherwise it appends; the list is not re-sorted here.
     */
    fun addFile(id: String, data: HashMap<String, Any>) {
        val activityFileStorage = ActivityFileStorage(id, data)
        activityFileStorage.setFileReference(FirebaseStorageOrigin.WaterLicence, this.id)
        
        // find file with same id
        var index = -1
        for (i in 0 until files.size) {
            if (files[i].id == id) {
                index = i
                break
            }
        }
        
        if (index > -1)
            files[index] = activityFileStorage
        else
            files.add(activityFileStorage)
    }
    
    fun colour() = R.color.water_licence_colour
    
    fun icon() = R.drawable.ic_water_licence
    
    /**
     * Falls back to Megalitres when the stored ordinal is outside the enum, for example a units
     * value of 9.
     */
    fun units(): WaterUnits {
        val waterUnits = WaterUnits.valueOf(units)
        if (waterUnits != null) {
            return waterUnits
        }
        return WaterUnits.Megalitres
    }
    
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(catchment)
        parcel.writeString(licenceClass)
        parcel.writeString(licenceNumber)
        parcel.writeString(notes)
        parcel.writeString(url)
        parcel.writeDouble(entitlement)
        parcel.writeInt(units)
        parcel.writeList(files)
    }
    
    override fun describeContents(): Int {
        return 0
    }
    
    companion object CREATOR : Parcelable.Creator<WaterLicence> {
        override fun createFromParcel(parcel: Parcel): WaterLicence {
            return WaterLicence(parcel)
        }
        
        override fun newArray(size: Int): Array<WaterLicence?> {
            return arrayOfNulls(size)
        }
    }
}
