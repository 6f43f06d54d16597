/*
 * Holds one irrigation storage reading, made up of start and finish water heights, surface area
 * and slope factor, and estimates the water drawn from it. An instance is built from a database
 * map, from a Parcel or by copy, and update() applies a change map locally before sending that
 * same map to a DatabaseReference. Unset numbers hold the -1.0 sentinel, which estimateUsage
 * checks before computing, and each unit is kept as an enum ordinal that the typed accessor
 * methods turn back into an enum.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference

class IrrigationStorage(): Parcelable {
    var id: String = ""
    var farmId: String = ""
    var name: String = ""
    var storageId: String = ""
    /**
     * -1.0 marks a value as not yet entered; estimateUsage treats anything at or below it as
     * missing.
     */
    var finishHeight: Double = -1.0
    var slopeFactor: Double = -1.0
    var startHeight: Double = -1.0
    var surfaceArea: Double = -1.0
    var totalUsage: Double = -1.0

    /**
     * Units are stored as enum ordinals, so each enum's declaration order fixes their meaning in
     * saved and parceled data.
     */
    var heightUnits: Int =  BoomHeightUnits.Metres.ordinal
    var storageInventoryUnits: Int = WaterUnits.Megalitres.ordinal
    var surfaceAreaUnits: Int = PaddockUnits.Hectares.ordinal
    var totalUsageUnits: Int = WaterUnits.Megalitres.ordinal

    /**
     * Reads fields in exactly the order writeToParcel writes them; a null string becomes empty.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        farmId = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        storageId = parcel.readString() ?: ""
        finishHeight = parcel.readDouble()
        slopeFactor = parcel.readDouble()
        startHeight = parcel.readDouble()
        surfaceArea = parcel.readDouble()
        totalUsage = parcel.readDouble()

        heightUnits = parcel.readInt()
        storageInventoryUnits = parcel.readInt()
        surfaceAreaUnits = parcel.readInt()
        totalUsageUnits = parcel.readInt()
    }

    /**
     * id comes from inId, and no id key is read from the map; a missing or wrongly typed string
     * key leaves an empty string.
     */
    constructor(inId: String, data: HashMap<String, Any>) : this() {
        id = inId

        farmId = if (data["farmId"] is String ) { data["farmId"] as String } else { "" }
        name = if (data["name"] is String ) { data["name"] as String } else { "" }
        storageId = if (data["storageId"] is String ) { data["storageId"] as String } else { "" }
        // Numbers may arrive as Long or Double, so both are widened to Double, and any other type
        // or a missing key leaves -1.0.
        finishHeight = when {
            (data["finishHeight"] is Long) -> (data["finishHeight"] as Long).toDouble()
            (data["finishHeight"] is Double) -> (data["finishHeight"] as Double)
            else -> -1.0
        }
        slopeFactor = when {
            (data["slopeFactor"] is Long) -> (data["slopeFactor"] as Long).toDouble()
            (data["slopeFactor"] is Double) -> (data["slopeFactor"] as Double)
            else -> -1.0
        }
        startHeight = when {
            (data["startHeight"] is Long) -> (data["startHeight"] as Long).toDouble()
            (data["startHeight"] is Double) -> (data["startHeight"] as Double)
            else -> -1.0
        }

        surfaceArea = when {
            (data["surfaceArea"] is Long) -> (data["surfaceArea"] as Long).toDouble()
            (data["surfaceArea"] is Double) -> (data["surfaceArea"] as Double)
            else -> -1.0
        }

        totalUsage = when {
            (data["totalUsage"] is Long) -> (data["totalUsage"] as Long).toDouble()
            (data["totalUsage"] is Double) -> (data["totalUsage"] as Double)
            else -> -1.0
        }

        // Unit ordinals are accepted only as Long; any other type or a missing key falls back to a
        // default.
        heightUnits = when {
            (data["heightUnits"] is Long) -> (data["heightUnits"] as Long).toInt()
            else -> BoomHeightUnits.Metres.ordinal
        }

        storageInventoryUnits = when {
            (data["storageInventoryUnits"] is Long) -> (data["storageInventoryUnits"] as Long).toInt()
            else -> WaterUnits.Megalitres.ordinal
        }

        // The fallback here is GeneralHelper.general.paddockUnits, not the Hectares ordinal the
        // field starts with.
        surfaceAreaUnits = when {
            (data["surfaceAreaUnits"] is Long) -> (data["surfaceAreaUnits"] as Long).toInt()
            else -> GeneralHelper.general.paddockUnits
        }

        totalUsageUnits = when {
            (data["totalUsageUnits"] is Long) -> (data["totalUsageUnits"] as Long).toInt()
            else -> WaterUnits.Megalitres.ordinal
        }
    }

    /**
     * Each recognised key overwrites its field only when its value has the expected type, and
     * other entries are skipped locally. Unit keys are read here as Int, whereas the map
     * constructor reads them as Long. An empty map changes nothing and makes no database call.
     */
    fun update(updates: HashMap<String, Any>, ref: DatabaseReference) {
        if (updates.isNotEmpty()) {
            when {
                (updates["farmId"] is String) -> farmId = updates["farmId"] as String
            }

            when {
                (updates["name"] is String) -> name = updates["name"] as String
            }

            when {
                (updates["storageId"] is String) -> storageId = updates["storageId"] as String
            }

            when {
                (updates["finishHeight"] is Long) -> finishHeight = (updates["finishHeight"] as Long).toDouble()
                (updates["finishHeight"] is Double) -> finishHeight = updates["finishHeight"] as Double
            }

            when {
                (updates["slopeFactor"] is Long) -> slopeFactor = (updates["slopeFactor"] as Long).toDouble()
                (updates["slopeFactor"] is Double) -> slopeFactor = (updates["slopeFactor"] as Double)
            }

            when {
                (updates["startHeight"] is Long) -> startHeight = (updates["startHeight"] as Long).toDouble()
                (updates["startHeight"] is Double) -> startHeight = (updates["startHeight"] as Double)
            }

            when {
                (updates["surfaceArea"] is Long) -> surfaceArea = (updates["surfaceArea"] as Long).toDouble()
                (updates["surfaceArea"] is Double) -> surfaceArea = (updates["surfaceArea"] as Double)
            }

            when {
                (updates["totalUsage"] is Long) -> totalUsage = (updates["totalUsage"] as Long).toDouble()
                (updates["totalUsage"] is Double) -> totalUsage = (updates["totalUsage"] as Double)
            }

            when {
                (updates["heightUnits"] is Int) -> heightUnits = (updates["heightUnits"] as Int)
            }

            when {
                (updates["storageInventoryUnits"] is Int) -> storageInventoryUnits = (updates["storageInventoryUnits"] as Int)
            }

            when {
                (updates["surfaceAreaUnits"] is Int) -> surfaceAreaUnits = (updates["surfaceAreaUnits"] as Int)
            }

            when {
                (updates["totalUsageUnits"] is Int) -> totalUsageUnits = (updates["totalUsageUnits"] as Int)
            }

            // Sends the map as given, so the stored record gets every key in it, including keys
            // that were not applied to this object.
            ref.updateChildren(updates)
        }
    }

    // Volume drawn down: surface area (m²) × height drop (m) × slope factor, in the total usage units
    fun estimateUsage(): Double {
        // Stays -1.0 unless every input is set and startHeight is above finishHeight, so equal
        // heights also give -1.0; a zero area or slope factor passes the check and gives 0.
        var result = -1.0

        if (startHeight > -1.0 && finishHeight > -1.0 && startHeight > finishHeight && surfaceArea > -1.0 && slopeFactor > -1.0) {
            // Example: an area of 2,000 m², a drop of 1.5 m after height conversion and a slope
            // factor of 0.9 give 2,000 × 1.5 × 0.9 = 2,700 cubic metres, which is then converted
            // into totalUsageUnits.
            result =  (surfaceAreaUnits().convertToSqm(surfaceArea) *
                       heightUnits().convertValue(startHeight - finishHeight, BoomHeightUnits.Metres) *
                       slopeFactor).let { WaterUnits.CubicMetres.convertValue(it, totalUsageUnits()) }
        }

        return result
    }

    /**
     * This and the three accessors below turn a stored ordinal into its enum through that enum's
     * fromInt; estimateUsage relies on them for its conversions.
     */
    fun heightUnits() : BoomHeightUnits {
        return BoomHeightUnits.fromInt(heightUnits)
    }

    fun surfaceAreaUnits() : PaddockUnits {
        return PaddockUnits.fromInt(surfaceAreaUnits)
    }

    fun totalUsageUnits() : WaterUnits {
        return WaterUnits.fromInt(totalUsageUnits)
    }

    fun storageInventoryUnits() : WaterUnits {
        return WaterUnits.fromInt(storageInventoryUnits)
    }

    /**
     * Builds a new instance field by field, so a field added to the class must also be copied
     * here, as well as written in writeToParcel and read in the Parcel constructor.
     */
    fun copy(): IrrigationStorage {
        return IrrigationStorage().also { irrigationStorage ->
            irrigationStorage.id = id
            irrigationStorage.farmId = farmId
            irrigationStorage.name = name
            irrigationStorage.storageId = storageId
            irrigationStorage.finishHeight = finishHeight
            irrigationStorage.slopeFactor = slopeFactor
            irrigationStorage.startHeight = startHeight
            irrigationStorage.surfaceArea = surfaceArea
            irrigationStorage.totalUsage = totalUsage

            irrigationStorage.heightUnits = heightUnits
            irrigationStorage.storageInventoryUnits = storageInventoryUnits
            irrigationStorage.surfaceAreaUnits = surfaceAreaUnits
            irrigationStorage.totalUsageUnits = totalUsageUnits
        }
    }

    /**
     * The write order must match the Parcel constructor's read order, field for field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(farmId)
        parcel.writeString(name)
        parcel.writeString(storageId)
        parcel.writeDouble(finishHeight)
        parcel.writeDouble(slopeFactor)
        parcel.writeDouble(startHeight)
        parcel.writeDouble(surfaceArea)
        parcel.writeDouble(totalUsage)

        parcel.writeInt(heightUnits)
        parcel.writeInt(storageInventoryUnits)
        parcel.writeInt(surfaceAreaUnits)
        parcel.writeInt(totalUsageUnits)
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this creator by the name CREATOR when it rebuilds instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<IrrigationStorage> {
        override fun createFromParcel(parcel: Parcel): IrrigationStorage {
            return IrrigationStorage(parcel)
        }

        /**
         * Returns an array of nulls for the framework to fill.
         */
        override fun newArray(size: Int): Array<IrrigationStorage?> {
            return arrayOfNulls(size)
        }
    }
}
