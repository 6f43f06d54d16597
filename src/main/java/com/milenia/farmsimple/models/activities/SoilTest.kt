/*
 * Holds one soil test record and keeps it in step with a Firebase Realtime Database node whose
 * full location is kept in url. An instance is built from a full snapshot, from an id, url and
 * update map, or from a Parcel written by writeToParcel. Later remote changes arrive through
 * updateFromSnapshot and removeFromSnapshot, as a whole map or as one keyed field. Local edits go
 * through update, updateProperty and removeProperty, which change the fields or the properties
 * list first and write to the database only when url is not empty. The rest formats the sample
 * date, depth range and paddock name for display.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.models.jobs.BasicStatus
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.text.DateFormat
import java.util.Date

/**
 * The primary constructor leaves every field at its default: empty strings, zero numbers, null
 * coordinates, an empty property list, and the FarmSimple source with Raised status.
 */
class SoilTest() : Parcelable {
    var id: String = ""
    var sampleId: String = ""
    var farmId: String = ""
    var farmName: String = ""
    var notes: String = ""
    var paddockId: String = ""
    var paddockName: String = ""
    var pointName: String = ""
    var source: SoilTestSource = SoilTestSource.FarmSimple
    var status: BasicStatus = BasicStatus.Raised
    /**
     * addProperty and updateProperty replace an entry whose id matches instead of adding a second
     * one, so ids stay unique when changes come through them.
     */
    var properties: ArrayList<SoilTestProperty> = ArrayList()
    /**
     * Full reference URL of this record's node. While it is empty, update, updateProperty and
     * removeProperty change only the local object.
     */
    var url: String = ""
    var createdDate: Double = 0.toDouble()
    /**
     * Null means no coordinate was given. The snapshot paths accept a whole-number Long here as
     * well as a Double.
     */
    var lat: Double? = null;
    var lng: Double? = null;
    var sampleDate: Double = 0.toDouble();
    var sampleDepthFrom: Double = 0.toDouble();
    var sampleDepthTo: Double = 0.toDouble();

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so any field added, removed
     * or moved in one must be changed the same way in the other.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        sampleId = parcel.readString() ?: ""
        farmId = parcel.readString() ?: ""
        farmName = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        paddockId = parcel.readString() ?: ""
        paddockName = parcel.readString() ?: ""
        pointName = parcel.readString() ?: ""
        source = SoilTestSource.fromInt(parcel.readInt())
        status = BasicStatus.fromInt(parcel.readInt())
        createdDate = parcel.readDouble()
        val lat = parcel.readDouble()
        // If the read value equals the missing marker, lat keeps the null it got from the primary
        // constructor.
        if ( lat != 100.0 ) { this.lat = lat }
        val lng = parcel.readDouble()
        if ( lng != 200.0 ) { this.lng = lng }
        sampleDate = parcel.readDouble()
        sampleDepthFrom = parcel.readDouble()
        sampleDepthTo = parcel.readDouble()
        // Uses the class loader of SoilTestProperty so the elements written by writeList can be
        // rebuilt. The cast to the list type is not checked.
        properties = parcel.readArrayList(SoilTestProperty::class.java.classLoader) as ArrayList<SoilTestProperty>
        url = parcel.readString() ?: ""
    }

    /**
     * Every field gets a value here: a missing key or one of the wrong type takes the default. If
     * the snapshot value is not a map, only id and url are set.
     */
    constructor( id: String, dataSnapshot: DataSnapshot ) : this() {
        this.id = id
        // The ref's string form is the full URL, which update, updateProperty and removeProperty
        // later resolve with getReferenceFromUrl.
        url = dataSnapshot.ref.toString()
        val value = dataSnapshot.value
        if ( value is HashMap<*, *> ) {
            sampleId = if ( value["sampleId"] is String ) value["sampleId"] as String else ""
            farmId = if ( value["farmId"] is String ) value["farmId"] as String else ""
            farmName = if ( value["farmName"] is String ) value["farmName"] as String else ""
            notes = if ( value["notes"] is String ) value["notes"] as String else ""
            paddockId = if ( value["paddockId"] is String ) value["paddockId"] as String else ""
            paddockName = if ( value["paddockName"] is String ) value["paddockName"] as String else ""
            pointName = if ( value["pointName"] is String ) value["pointName"] as String else ""
            // The database returns whole numbers as Long, so both Long and Int are narrowed to Int
            // for fromInt. Any other type falls back to FarmSimple.
            source = if (value["source"] is Long) SoilTestSource.fromInt( (value["source"] as Long).toInt()) else if ( value["source"] is Int ) SoilTestSource.fromInt(value["source"] as Int) else SoilTestSource.FarmSimple
            status = if (value["status"] is Long) BasicStatus.fromInt( (value["status"] as Long).toInt()) else if ( value["status"] is Int ) BasicStatus.fromInt(value["status"] as Int) else BasicStatus.Raised
            createdDate = GeneralHelper.getDateValue(value["createdDate"])
            // A whole-number coordinate such as 45 arrives as Long 45 and is stored as 45.0. Any
            // other type leaves the field null.
            lat = if ( value["lat"] is Double ) value["lat"] as Double else if ( value["lat"] is Long) (value["lat"] as Long).toDouble() else null
            lng = if ( value["lng"] is Double ) value["lng"] as Double else if ( value["lng"] is Long) (value["lng"] as Long).toDouble() else null
            sampleDate = GeneralHelper.getDateValue(value["sampleDate"])
            sampleDepthFrom = if ( value["sampleDepthFrom"] is Double ) value["sampleDepthFrom"] as Double else if ( value["sampleDepthFrom"] is Long) (value["sampleDepthFrom"] as Long).toDouble() else 0.0
            sampleDepthTo = if ( value["sampleDepthTo"] is Double ) value["sampleDepthTo"] as Double else if ( value["sampleDepthTo"] is Long) (value["sampleDepthTo"] as Long).toDouble() else 0.0
            val valueInner = value["properties"]
            // The properties child is a map from property id to that property's field map. Entries
            // whose key is not a String or whose value is not a map are skipped.
            if ( valueInner is HashMap<*, *> ) {
                properties.clear()
                for ( (key, value) in valueInner ) {
                    if ( key is String && value is HashMap<*, *> ) {
                        addProperty(key.toString(), value as HashMap<String, Any>)
                    }
                }
            }
        }
    }

    /**
     * update runs while url is still empty, so building the object sends nothing to the database.
     * Setting url first would push the same map back to the node.
     */
    constructor( inId: String, inUrl: String, updates: HashMap<String, Any> ) : this() {
        id = inId
        update(updates)
        url = inUrl
    }

    /**
     * Applies the values of a snapshot, either a map of fields or a single keyed field.
     */
    fun updateFromSnapshot( dataSnapshot: DataSnapshot ) {
        // Unlike the snapshot constructor, only keys that are present with a matching type change
        // a field. All other fields keep their current values.
        val value = dataSnapshot.value
        if ( value is HashMap<*, *> ) {
            if ( value["sampleId"] is String ) sampleId = value["sampleId"] as String
            if ( value["farmId"] is String ) farmId = value["farmId"] as String
            if ( value["farmName"] is String ) farmName = value["farmName"] as String
            if ( value["notes"] is String ) notes = value["notes"] as String
            if ( value["paddockId"] is String ) paddockId = value["paddockId"] as String
            if ( value["paddockName"] is String ) paddockName = value["paddockName"] as String
            if ( value["pointName"] is String ) pointName = value["pointName"] as String
            if ( value["source"] is Int ) source = SoilTestSource.fromInt(value["source"] as Int)
            else if ( value["source"] is Long ) source = SoilTestSource.fromInt( (value["source"] as Long).toInt())
            if ( value["status"] is Int ) status = BasicStatus.fromInt(value["status"] as Int)
            else if ( value["status"] is Long ) status = BasicStatus.fromInt( (value["status"] as Long).toInt())
            if ( value["createdDate"] is Double || value["createdDate"] is Long ) { createdDate = GeneralHelper.getDateValue(value["createdDate"]) }
            if ( value["lat"] is Long ) lat = (value["lat"] as Long).toDouble()
            else if ( value["lat"] is Double ) lat = value["lat"] as Double
            if ( value["lng"] is Long ) lng = (value["lng"] as Long).toDouble()
            else if ( value["lng"] is Double ) lng = value["lng"] as Double
            if ( value["sampleDate"] is Double || value["sampleDate"] is Long ) { sampleDate = GeneralHelper.getDateValue(value["sampleDate"]) }
            if ( value["sampleDepthFrom"] is Long ) sampleDepthFrom = (value["sampleDepthFrom"] as Long).toDouble()
            else if ( value["sampleDepthFrom"] is Double ) sampleDepthFrom = value["sampleDepthFrom"] as Double
            if ( value["sampleDepthTo"] is Long ) sampleDepthTo = (value["sampleDepthTo"] as Long).toDouble()
            else if ( value["sampleDepthTo"] is Double ) sampleDepthTo = value["sampleDepthTo"] as Double
            // When the snapshot is the properties child itself, its map is keyed by property id
            // and replaces the whole local list.
            if ( dataSnapshot.key == "properties" ) {
                properties.clear()
                for ((key, value) in value ) {
                    if (key is String && value is HashMap<*, *>) {
                        properties.add(SoilTestProperty(key.toString(), value as HashMap<String, Any>))
                    }
                }
            }
        }
        else {
            // A non-map value is taken as a single child whose key names the field. Unknown keys
            // and values of the wrong type are ignored.
            when ( dataSnapshot.key ) {
                "sampleId" -> if ( value is String ) { sampleId = value }
                "farmId" -> if ( value is String ) { farmId = value }
                "farmName" -> if ( value is String ) { farmName = value }
                "notes" -> if ( value is String ) { notes = value }
                "paddockId" -> if ( value is String ) { paddockId = value }
                "paddockName" -> if ( value is String ) { paddockName = value }
                "pointName" -> if ( value is String ) { pointName = value }
                "source" -> if ( value is Int ) source = SoilTestSource.fromInt(value)
                    else if ( value is Long) source = SoilTestSource.fromInt(value.toInt())
                "status" -> if ( value is Int ) status = BasicStatus.fromInt(value)
                    else if ( value is Long) status = BasicStatus.fromInt(value.toInt())
                "createdDate" -> if ( value is Double || value is Long) { createdDate = GeneralHelper.getDateValue(value) }
                "lat" -> if ( value is Long ) lat = value.toDouble() else if ( value is Double) lat = value
                "lng" -> if ( value is Long ) lng = value.toDouble() else if ( value is Double) lng = value
                "sampleDate" -> if ( value is Double || value is Long) { sampleDate = GeneralHelper.getDateValue(value) }
                "sampleDepthFrom" -> if ( value is Long ) sampleDepthFrom = value.toDouble() else if ( value is Double) sampleDepthFrom = value
                "sampleDepthTo" -> if ( value is Long ) sampleDepthTo = value.toDouble() else if ( value is Double) sampleDepthTo = value

                else -> {
                }
            }
        }
    }

    /**
     * For each property id in a removed properties map, drops the first local property with that
     * id. Other snapshot keys are ignored.
     */
    fun removeFromSnapshot( snapshot: DataSnapshot ) {
        val value = snapshot.value
        if ( value is HashMap<*, *> && snapshot.key == "properties" ) {
            for ((key, entryValue) in value ) {
                if (key is String && entryValue is HashMap<*, *>) {
                    for ( property in properties ) {
                        if ( property.id == key ) {
                            properties.remove(property)
                            // The break leaves the loop right after the removal, so the iterator
                            // never moves on over the changed list, which would throw
                            // ConcurrentModificationException.
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies only keys that are present with an accepted type. Here lat and lng are taken only as
     * Double, while the two depths also accept Int and Long.
     */
    fun update( updates: HashMap<String, Any> ) {
        if ( !updates.isEmpty() ) {
            if ( updates["sampleId"] is String ) sampleId = updates["sampleId"] as String
            if ( updates["farmId"] is String ) farmId = updates["farmId"] as String
            if ( updates["farmName"] is String ) farmName = updates["farmName"] as String
            if ( updates["notes"] is String ) notes = updates["notes"] as String
            if ( updates["paddockId"] is String ) paddockId = updates["paddockId"] as String
            if ( updates["paddockName"] is String ) paddockName = updates["paddockName"] as String
            if ( updates["pointName"] is String ) pointName = updates["pointName"] as String
            if ( updates["source"] is Int ) source = SoilTestSource.fromInt(updates["source"] as Int)
            else if ( updates["source"] is Long ) source = SoilTestSource.fromInt( (updates["source"] as Long).toInt())
            if ( updates["status"] is Int ) status = BasicStatus.fromInt(updates["status"] as Int)
            else if ( updates["status"] is Long ) status = BasicStatus.fromInt( (updates["status"] as Long).toInt())
            if ( updates["createdDate"] is Double || updates["createdDate"] is Long || updates["createdDate"] is Int) { createdDate = GeneralHelper.getDateValue(updates["createdDate"]) }
            if ( updates["lat"] is Double ) lat = updates["lat"] as Double
            if ( updates["lng"] is Double ) lng = updates["lng"] as Double
            if ( updates["sampleDate"] is Double || updates["sampleDate"] is Long || updates["sampleDate"] is Int) { sampleDate = GeneralHelper.getDateValue(updates["sampleDate"]) }
            if ( updates["sampleDepthFrom"] is Double ) sampleDepthFrom = updates["sampleDepthFrom"] as Double else if ( updates["sampleDepthFrom"] is Int) sampleDepthFrom = (updates["sampleDepthFrom"] as Int).toDouble() else if ( updates["sampleDepthFrom"] is Long) sampleDepthFrom = (updates["sampleDepthFrom"] as Long).toDouble()
            if ( updates["sampleDepthTo"] is Double ) sampleDepthTo = updates["sampleDepthTo"] as Double else if ( updates["sampleDepthTo"] is Int) sampleDepthTo = (updates["sampleDepthTo"] as Int).toDouble() else if ( updates["sampleDepthTo"] is Long) sampleDepthTo = (updates["sampleDepthTo"] as Long).toDouble()
        }
        // This write runs whenever url is set, even for an empty map, and sends the map exactly as
        // given. Its keys must therefore be the same child names that are read above.
        if ( url.isNotEmpty() ) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    /**
     * Searches by id in a straight line. For properties [a, b], addProperty("a", data) puts a new
     * a at index 0 and the size stays 2. An unknown id is added at the end.
     */
    fun addProperty(id: String, data: HashMap<String, Any>) {
        var found = -1
        for ( (i, property) in properties.withIndex() ) {
            if ( property.id == id ) {
                found = i
                break
            }
        }
        if ( found > -1 ) {
            properties[found] = SoilTestProperty( id, data )
        }
        else {
            properties.add(SoilTestProperty(id, data))
        }
    }

    /**
     * A property with an empty id is ignored entirely. The database is written only when url is set.
     */
    fun updateProperty(stp: SoilTestProperty) {
        if ( stp.id.isNotEmpty() ) {
            var found = -1
            for ((i, property) in properties.withIndex()) {
                if (property.id == stp.id) {
                    found = i
                    break
                }
            }
            if ( found > -1 ) {
                properties[found] = stp
            }
            else {
                properties.add(stp)
            }
            // Only name, unit and value are written, under properties/<id>. Any other state of stp
            // changes only the local copy.
            val updates = hashMapOf(
                    "name" to stp.name,
                    "unit" to stp.unit,
                    "value" to stp.value
            )
            if ( url.isNotEmpty() ) {
                FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("properties/" + stp.id ).updateChildren(updates)
            }
        }
    }

    /**
     * Matches by id only. The database child is removed only when a local match was found, so an
     * id missing from the list causes no write.
     */
    fun removeProperty(stp: SoilTestProperty) {
        var found = -1
        for ( (i, property) in properties.withIndex() ) {
            if ( property.id == stp.id ) {
                found = i
                break
            }
        }
        if ( found > -1 ) {
            properties.removeAt(found)
            if ( url.isNotEmpty() ) {
                FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("properties/" + stp.id ).removeValue()
            }
        }
    }

    /**
     * Returns "None" when sampleDate is zero, which is also its default.
     */
    fun sampleDateString() : String {
        return if ( sampleDate == 0.0 ) {
            "None"
        } else {
            // sampleDate counts seconds. toLong drops any fraction before scaling to milliseconds:
            // 1.5e9 becomes 1,500,000,000,000 ms. The text uses the device's default locale and
            // time zone.
            val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(sampleDate.toLong() * 1000))
            date
        }
    }

    fun sampleDepthRangeString() : String {
        // Joins the two depths with " to " and adds no unit, for example "0 to 10" if
        // doubleToString renders them that way.
        return GeneralHelper.doubleToString(sampleDepthFrom) + " to " + GeneralHelper.doubleToString(sampleDepthTo)
    }

    /**
     * A function may share its name with the paddockName property. Calls with parentheses reach
     * this version, which returns "None" in place of an empty name.
     */
    fun paddockName() : String {
        return if ( paddockName.isNotEmpty() ) {
            paddockName
        } else {
            "None"
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(sampleId)
        parcel.writeString(farmId)
        parcel.writeString(farmName)
        parcel.writeString(notes)
        parcel.writeString(paddockId)
        parcel.writeString(paddockName)
        parcel.writeString(pointName)
        // The enums are stored by ordinal and read back through fromInt. Reordering the enum
        // constants changes how a stored number is read.
        parcel.writeInt(source.ordinal)
        parcel.writeInt(status.ordinal)
        parcel.writeDouble(createdDate)
        // 100.0 and 200.0 mark a missing lat / lng
        this.lat?.let { parcel.writeDouble( it ) } ?: parcel.writeDouble(100.0)
        this.lng?.let { parcel.writeDouble( it ) } ?: parcel.writeDouble(200.0)
        parcel.writeDouble(sampleDate)
        parcel.writeDouble(sampleDepthFrom)
        parcel.writeDouble(sampleDepthTo)
        // Must stay after sampleDepthTo and before url, matching the readArrayList call in the
        // parcel constructor.
        parcel.writeList(properties)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up CREATOR to rebuild SoilTest instances and arrays from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<SoilTest> {
        override fun createFromParcel(parcel: Parcel): SoilTest {
            return SoilTest(parcel)
        }

        override fun newArray(size: Int): Array<SoilTest?> {
            return arrayOfNulls(size)
        }
    }
}
