/*
 * Holds one weather station record read from Firebase Realtime Database and passes it between
 * Android components as a Parcelable. A station is first built from a snapshot, where each field
 * falls back to a default when its key is missing or has another type. After that,
 * updateFromSnapshot keeps it current from either the whole record or a single changed child.
 * Edits go through update, which changes the local fields and then writes the same map back to the
 * stored reference url. The parcel constructor and writeToParcel share one fixed field order, and
 * marker doubles stand in for missing coordinates.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

/**
 * Open so other classes can extend it. All fields are mutable and start at defaults, so a station
 * made by the empty constructor has no location, an empty url and no nodes.
 */
open class WeatherStation: Parcelable {
    var id: String = ""
    var farmId: String = ""
    var name: String = ""
    var locationId: String = ""
    var deviceId: String = ""
    var notes: String = ""
    /**
     * Provider used when the record has no integer weatherProvider value.
     */
    var weatherProvider: WeatherProvider = WeatherProvider.GoannaAg
    /**
     * Filled through addNode from a nodes map in which each key is a node id and each value is
     * that node's numeric type.
     */
    var nodes: ArrayList<WeatherNode> = ArrayList()
    /**
     * String form of the database reference the station was read from; update writes back to it
     * only when it is non-empty.
     */
    var url: String = ""

    /**
     * Null means the coordinate is unknown; hasLocation needs both lat and lng to be set.
     */
    var lat: Double? = null
    var lng: Double? = null
    /**
     * Stays 0.0 when the record has no numeric verifiedDate.
     */
    var verifiedDate: Double = 0.0

    // Firebase empty constructor
    constructor(): super() {}

    // Build from snapshot with id
    constructor(id: String, snapshot: DataSnapshot): this()  {

        // Unlike updateFromSnapshot, this constructor resets each field to its default when the
        // key is absent or holds another type, so the result depends only on this snapshot.
        this.id = id
        // Kept so that update can write to the same database location later.
        this.url = snapshot.ref.toString()
        // A snapshot whose value is not a map leaves every field except id and url at its default.
        when (snapshot.getValue()) {
            is HashMap<*, *> -> {
                val dict = snapshot.getValue() as HashMap<*, *>

                this.farmId = when (dict["farmId"]) {
                    is String -> dict["farmId"] as String
                    else -> ""
                }

                this.name = when (dict["name"]) {
                    is String -> dict["name"] as String
                    else -> ""
                }

                this.locationId = when (dict["locationId"]) {
                    is String -> dict["locationId"] as String
                    else -> ""
                }

                this.deviceId = when (dict["deviceId"]) {
                    is String -> dict["deviceId"] as String
                    else -> ""
                }

                this.notes = when (dict["notes"]) {
                    is String -> dict["notes"] as String
                    else -> ""
                }

                // Firebase returns whole numbers as Long, so a coordinate of 151 arrives as Long
                // and is widened to 151.0. Any other type leaves the coordinate null.
                this.lat = when (dict["lat"]) {
                    is Double -> dict["lat"] as Double
                    is Long -> (dict["lat"] as Long).toDouble()
                    else -> null
                }

                this.lng = when (dict["lng"]) {
                    is Double -> dict["lng"] as Double
                    is Long -> (dict["lng"] as Long).toDouble()
                    else -> null
                }

                this.verifiedDate = when (dict["verifiedDate"]) {
                    is Double -> (dict["verifiedDate"] as Double).toDouble()
                    is Long -> (dict["verifiedDate"] as Long).toDouble()
                    else -> 0.0
                }

                // Both integer widths go through fromInt; anything else, including a missing key,
                // falls back to GoannaAg.
                this.weatherProvider = when (dict["weatherProvider"]) {
                    is Long -> WeatherProvider.fromInt((dict["weatherProvider"] as Long).toInt())
                    is Int -> WeatherProvider.fromInt((dict["weatherProvider"] as Int))
                    else -> WeatherProvider.GoannaAg
                }

                // Entries with a non-String key or a non-Long value are skipped, so {n1: 3, n2:
                // "x"} yields only node n1 with type 3.
                when (dict["nodes"]) {
                    is HashMap<*, *> -> {
                        // Clear array
                        this.nodes.clear()

                        for (joined in (dict["nodes"] as HashMap<*, *>).entries) {
                            if (joined.key is String && joined.value is Long) {
                                this.addNode(joined.key as String, joined.value as Long)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    constructor(parcelIn: Parcel): this() {
        this.id = parcelIn.readString() ?: ""
        this.farmId = parcelIn.readString() ?: ""
        this.name = parcelIn.readString() ?: ""
        this.locationId = parcelIn.readString() ?: ""
        this.deviceId = parcelIn.readString() ?: ""
        this.notes = parcelIn.readString() ?: ""
        val latInt = parcelIn.readDouble()
        // 100.0 is the marker writeToParcel writes for a null lat, so it turns back into null
        // here. lng uses 200.0 in the same way.
        this.lat = if (latInt == 100.0) null else latInt
        val lngInt = parcelIn.readDouble()
        this.lng = if (lngInt == 200.0) null else lngInt
        this.verifiedDate = parcelIn.readDouble()
        // The provider travels as its ordinal, so fromInt must map ordinal numbers back to the
        // same constants.
        this.weatherProvider = WeatherProvider.fromInt(parcelIn.readInt())
        // The list is read as written and does not go through addNode.
        this.nodes = parcelIn.readArrayList(WeatherNode::class.java.classLoader) as ArrayList<WeatherNode>
        this.url = parcelIn.readString() ?: ""
    }

    /**
     * Zero, because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.id)
        parcel.writeString(this.farmId)
        parcel.writeString(this.name)
        parcel.writeString(this.locationId)
        parcel.writeString(this.deviceId)
        parcel.writeString(this.notes)

        // writeDouble cannot hold null, so a missing coordinate is written as a marker value that
        // the parcel constructor turns back into null.
        if (this.lat != null)
            parcel.writeDouble(this.lat ?: 0.0)
        else
            parcel.writeDouble(100.0)

        if (this.lng != null)
            parcel.writeDouble(this.lng ?: 0.0)
        else
            parcel.writeDouble(200.0)

        parcel.writeDouble(this.verifiedDate)
        parcel.writeInt(this.weatherProvider.ordinal)
        // Written as a list of WeatherNode, which the parcel constructor reads back using
        // WeatherNode's class loader.
        parcel.writeList(this.nodes)
        parcel.writeString(this.url)
    }

    /**
     * Merges a change into the existing station. With a map snapshot, only keys that are present
     * with a usable type overwrite fields, and every other field keeps its current value.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        when (snapshot.getValue()) {
            is HashMap<*, *> -> {
                val dict = snapshot.getValue() as HashMap<*, *>

                if (dict["farmId"] is String) {
                    this.farmId = dict["farmId"] as String
                }

                if (dict["name"] is String) {
                    this.name = dict["name"] as String
                }

                if (dict["locationId"] is String) {
                    this.locationId = dict["locationId"] as String
                }

                if (dict["deviceId"] is String) {
                    this.deviceId = dict["deviceId"] as String
                }

                if (dict["notes"] is String) {
                    this.notes = dict["notes"] as String
                }

                // Int is accepted here as well as Double and Long. A missing lat leaves the
                // current value in place rather than clearing it.
                when (dict["lat"]) {
                    is Double -> this.lat = dict["lat"] as Double
                    is Long -> this.lat = (dict["lat"] as Long).toDouble()
                    is Int -> this.lat = (dict["lat"] as Int).toDouble()
                }

                when (dict["lng"]) {
                    is Double -> this.lng = dict["lng"] as Double
                    is Long -> this.lng = (dict["lng"] as Long).toDouble()
                    is Int -> this.lng = (dict["lng"] as Int).toDouble()
                }

                when (dict["verifiedDate"]) {
                    is Double -> this.verifiedDate = (dict["verifiedDate"] as Double).toDouble()
                    is Long -> this.verifiedDate = (dict["verifiedDate"] as Long).toDouble()
                    is Int -> this.verifiedDate = (dict["verifiedDate"] as Int).toDouble()
                }

                when (dict["weatherProvider"]) {
                    is Long -> this.weatherProvider = WeatherProvider.fromInt((dict["weatherProvider"] as Long).toInt())
                    is Int -> this.weatherProvider = WeatherProvider.fromInt((dict["weatherProvider"] as Int))
                }

                // The node list is replaced rather than merged: it is cleared first, so nodes
                // absent from the new map disappear.
                when (dict["nodes"]) {
                    is HashMap<*, *> -> {
                        // Clear array
                        this.nodes.clear()

                        for (joined in (dict["nodes"] as HashMap<*, *>).entries) {
                            if (joined.key is String && joined.value is Long) {
                                this.addNode(joined.key as String, joined.value as Long)
                            }
                        }
                    }
                }
            }
            else -> {
                // A non-map value is treated as a single child of the station record. snapshot.key
                // chooses the field, and the value must have a matching type or it is ignored.
                when (snapshot.key) {
                    "farmId" -> when (snapshot.getValue()) {
                        is String -> this.farmId = snapshot.getValue() as String
                    }
                    "name" -> when (snapshot.getValue()) {
                        is String -> this.name = snapshot.getValue() as String
                    }
                    "locationId" -> when (snapshot.getValue()) {
                        is String -> this.locationId = snapshot.getValue() as String
                    }
                    "deviceId" -> when (snapshot.getValue()) {
                        is String -> this.deviceId = snapshot.getValue() as String
                    }
                    "notes" -> when (snapshot.getValue()) {
                        is String -> this.notes = snapshot.getValue() as String
                    }
                    "lat" -> when (snapshot.getValue()) {
                        is Double -> this.lat = snapshot.getValue() as Double
                        is Long -> this.lat = (snapshot.getValue() as Long).toDouble()
                        is Int -> this.lat = (snapshot.getValue() as Int).toDouble()
                    }
                    "lng" -> when (snapshot.getValue()) {
                        is Double -> this.lng = snapshot.getValue() as Double
                        is Long -> this.lng = (snapshot.getValue() as Long).toDouble()
                        is Int -> this.lng = (snapshot.getValue() as Int).toDouble()
                    }
                    "verifiedDate" -> when (snapshot.getValue()) {
                        is Double -> this.verifiedDate = (snapshot.getValue() as Double).toDouble()
                        is Long -> this.verifiedDate = (snapshot.getValue() as Long).toDouble()
                        is Int -> this.verifiedDate = (snapshot.getValue() as Int).toDouble()
                    }
                    "weatherProvider" -> when (snapshot.getValue()) {
                        is Int -> this.weatherProvider = WeatherProvider.fromInt((snapshot.getValue() as Int))
                        is Long -> this.weatherProvider = WeatherProvider.fromInt((snapshot.getValue() as Long).toInt())
                    }
                }
            }
        }
    }

    /**
     * Applies a partial change locally and then sends the same map to the database with
     * updateChildren, so its keys must use the stored field names.
     */
    fun update(updates: HashMap<String, Any>) {

        if (updates.isNotEmpty()) {
            when (updates["farmId"]) { is String -> this.farmId = updates["farmId"] as String }
            when (updates["name"]) { is String -> this.name = updates["name"] as String }
            when (updates["locationId"]) { is String -> this.locationId = updates["locationId"] as String }
            when (updates["deviceId"]) { is String -> this.deviceId = updates["deviceId"] as String }
            when (updates["notes"]) { is String -> this.notes = updates["notes"] as String }
            // Only Double is accepted for coordinates here. A Long such as 151 is not applied
            // locally, but it is still sent to the database with the rest of the map.
            when (updates["lat"]) { is Double -> this.lat = updates["lat"] as Double }
            when (updates["lng"]) { is Double -> this.lng = updates["lng"] as Double }
            when (updates["verifiedDate"]) { is Double -> this.verifiedDate = (updates["verifiedDate"] as Double) }
            when (updates["weatherProvider"]) { is Int -> this.weatherProvider = WeatherProvider.fromInt(updates["weatherProvider"] as Int) }

            // Unlike the snapshot paths, this merges nodes: entries with matching ids are
            // replaced, new ids are appended and none are removed. For example, nodes [a:1] with
            // {a: 2, b: 1} become a:2 followed by b:1.
            val nodes = updates["nodes"]
            when (nodes) {
                is HashMap<*, *> -> {
                    for (item in (nodes).entries) {
                        if (item.key is String && item.value is Long) {
                            this.addNode(item.key as String, item.value as Long)
                        } else if (item.key is String && item.value is Int) {
                            this.addNode(item.key as String, (item.value as Int).toLong())
                        }
                    }
                }
            }
        }

        // Runs even when updates is empty. A station with no url is changed only in memory.
        if (this.url.isNullOrEmpty() == false) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(this.url).updateChildren(updates as Map<String, Any>)
        }
    }

    /**
     * True only when both coordinates are set; one alone is not enough.
     */
    fun hasLocation(): Boolean {
        return (this.lat != null && this.lng != null)
    }

    /**
     * Overwrites the first node whose nodeId matches in place, and otherwise appends a new node,
     * so additions made here never create a second entry for an id. type.toInt() keeps only the
     * low 32 bits of larger values.
     */
    private fun addNode(id: String, type: Long) {
        var idx = nodes.indexOfFirst { node ->
            node.nodeId == id
        }
        if (idx > -1) {
            nodes.set(idx, WeatherNode(id, type.toInt()))
        } else
            nodes.add(WeatherNode(id, type.toInt()))
    }

    /**
     * Fixed resource ids that do not depend on the station's state.
     */
    fun colour(): Int {
        return R.color.weather_station_colour
    }

    fun icon(): Int {
        return R.drawable.ic_weather_station
    }

    /**
     * Android finds the Parcelable factory by the name CREATOR. newArray returns an array of nulls
     * for the framework to fill.
     */
    companion object CREATOR : Parcelable.Creator<WeatherStation> {
        override fun createFromParcel(parcel: Parcel): WeatherStation {
            return WeatherStation(parcel)
        }

        override fun newArray(size: Int): Array<WeatherStation?> {
            return arrayOfNulls(size)
        }
    }
}
