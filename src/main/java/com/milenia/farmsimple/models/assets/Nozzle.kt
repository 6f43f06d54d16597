/*
 * Models a spray nozzle with a name, an operating pressure and its units, and a droplet size,
 * built from a database snapshot, a plain map or a Parcel. Only the snapshot path records url, the
 * node's full database address. The update method uses that url to write changes back, so a nozzle
 * built from a map changes only locally. The description method joins pressure and droplet size
 * into a display line. Reading from a Parcel must follow the same field order that writeToParcel
 * uses.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

// Represents a Nozzle
class Nozzle: Parcelable {

    // Fields
    var id = ""
    var name = ""
    var operatingPressureUnits = OperatingPressureUnits.Psi
    var dropletSize = DropletSizes.None
    /**
     * Holds the full address of the database node; when it is empty, update does not write to the
     * database.
     */
    var url = ""
    var operatingPressure = 0.0

    constructor()

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so any change to one must
     * be matched in the other.
     */
    constructor(parcel: Parcel) {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        operatingPressure = parcel.readDouble()
        // Enums travel as ordinals, so reordering the unit or droplet size constants changes how
        // saved parcels decode.
        operatingPressureUnits = OperatingPressureUnits.fromInt(parcel.readInt())
        dropletSize = DropletSizes.fromInt(parcel.readInt())
        url = parcel.readString() ?: ""
    }

    // Data Snapshot Constructor
    constructor(id: String, snapshot: DataSnapshot) {
        val data = snapshot.value

        this.id = id
        this.url = snapshot.ref.toString()

        // When the snapshot's value is not a map, every field except id and url keeps its default.
        if (data is HashMap<*, *>) {
            name = data["name"] as? String ?: ""
            // The database may return whole numbers as Long, so both Long and Double are accepted;
            // any other type gives 0.0.
            operatingPressure = when (val obj = data["operatingPressure"]) {
                is Long -> obj.toDouble()
                is Double -> obj
                else -> 0.0
            }

            operatingPressureUnits = when (val obj = data["operatingPressureUnits"]) {
                is Long -> OperatingPressureUnits.fromInt(obj.toInt())
                is Int -> OperatingPressureUnits.fromInt(obj)
                else -> {
                    OperatingPressureUnits.Psi
                }
            }


            dropletSize = when (val obj = data["dropletSize"]) {
                is Long -> DropletSizes.fromInt(obj.toInt())
                is Int -> DropletSizes.fromInt(obj)
                else -> {
                    DropletSizes.None
                }
            }
        }
    }

    // HashMap Constructor
    constructor(inputId: String, data: HashMap<String,Any>) {

        this.id = inputId

        if (data["name"] is String) {
            this.name = data["name"] as String
        }

        // Here pressure is accepted only as a Double, and units and droplet size only as an Int;
        // any other type keeps the default.
        if (data["operatingPressure"] is Double) {
            this.operatingPressure = data["operatingPressure"] as Double
        }

        if (data["operatingPressureUnits"] is Int) {
            this.operatingPressureUnits = OperatingPressureUnits.fromInt(data["operatingPressureUnits"] as Int)
        }

        if (data["dropletSize"] is Int) {
            this.dropletSize = DropletSizes.fromInt(data["dropletSize"] as Int)
        }
    }

    /**
     * Updates the Nozzle with the provided properties and updates Firebase
     */
    fun update(updates: HashMap<String, Any>) {
        // An empty map changes nothing and sends no write.
        if (updates.isNotEmpty()) {

            if (updates["name"] is String) {
                name = updates["name"] as String
            }

            if (updates["operatingPressure"] is Double) {
                operatingPressure = updates["operatingPressure"] as Double
            }

            if (updates["operatingPressureUnits"] is Int) {
                operatingPressureUnits = OperatingPressureUnits.fromInt(updates["operatingPressureUnits"] as Int)
            }

            if (updates["dropletSize"] is Int) {
                dropletSize = DropletSizes.fromInt(updates["dropletSize"] as Int)
            }

            // Firebase
            if (url.length > 0) {
                val assetReference = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
                // The whole updates map is sent, including any keys this method did not apply
                // locally.
                assetReference.updateChildren(updates)
            }
        }
    }

    /**
     * Constructs and returns a human readable description of the Nozzle
     */
    fun description(): String {
        var description = ""

        // Zero or negative pressure is left out. A pressure of 0 with a droplet size set yields
        // just the droplet size text, and when neither is set the result is an empty string.
        if (operatingPressure > 0) {
            description += GeneralHelper.doubleToString(operatingPressure) + " " + operatingPressureUnits.string()
        }

        if (dropletSize != DropletSizes.None) {
            if (description.isNotEmpty()) {
                description += ", "
            }
            description += dropletSize.string()
        }

        return description
    }

    fun colour(): Int {
        return R.color.nozzle_colour
    }

    fun image(): Int {
        return R.drawable.ic_spray_assets
    }

    // Parcelable
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeDouble(operatingPressure)
        parcel.writeInt(operatingPressureUnits.ordinal)
        parcel.writeInt(dropletSize.ordinal)
        parcel.writeString(url)
    }

    /**
     * The CREATOR companion lets the platform rebuild Nozzle objects from parcels.
     */
    companion object CREATOR : Parcelable.Creator<Nozzle> {
        override fun createFromParcel(parcel: Parcel): Nozzle {
            return Nozzle(parcel)
        }

        override fun newArray(size: Int): Array<Nozzle?> {
            return arrayOfNulls(size)
        }
    }
}
