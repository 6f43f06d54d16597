/*
 * Holds one paddock entry with its farm, covered area and area unit, built from a database map,
 * restored from a Parcel or copied field by field. The id holds the entry's own key, while
 * paddockId is read from the map's "id" field. update changes fields locally and then pushes the
 * same map to the given DatabaseReference, and convert re-expresses areaCovered in another
 * PaddockUnits.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.models.PaddockUnits
import com.google.firebase.database.DatabaseReference

class ShiftPaddock() : Parcelable {
    var id = ""
    var paddockId = ""
    var name = ""
    var farmId = ""
    var farmName = ""
    var areaUnits = PaddockUnits.Hectares
    var areaCovered: Double = 0.0

    /**
     * Reads fields in the exact order writeToParcel writes them, with areaCovered before
     * areaUnits; changing one order without the other garbles restored objects. Null strings
     * become empty, and the unit travels as its ordinal.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        paddockId = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        farmId = parcel.readString() ?: ""
        farmName = parcel.readString() ?: ""
        areaCovered = parcel.readDouble()
        areaUnits = PaddockUnits.fromInt(parcel.readInt())
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(paddockId)
        parcel.writeString(name)
        parcel.writeString(farmId)
        parcel.writeString(farmName)
        parcel.writeDouble(areaCovered)
        parcel.writeInt(areaUnits.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShiftPaddock> {
        override fun createFromParcel(parcel: Parcel): ShiftPaddock {
            return ShiftPaddock(parcel)
        }

        override fun newArray(size: Int): Array<ShiftPaddock?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Builds from a database map stored under the key id; absent or wrongly typed entries keep
     * their defaults. Numbers may arrive as Double or Long, so both are accepted, e.g. areaCovered
     * 12 read as a Long becomes 12.0.
     */
    constructor(id: String, map: HashMap<String, Any>) : this() {
        this.id = id

        if (map["id"] is String) paddockId = map["id"] as String
        if (map["name"] is String) name = map["name"] as String
        if (map["farmId"] is String) farmId = map["farmId"] as String
        if (map["farmName"] is String) farmName = map["farmName"] as String
        if (map["areaCovered"] is Double) areaCovered = map["areaCovered"] as Double
        else if (map["areaCovered"] is Long) areaCovered = (map["areaCovered"] as Long).toDouble()
        if (map["areaUnits"] is Int) areaUnits = PaddockUnits.fromInt(map["areaUnits"] as Int)
        else if (map["areaUnits"] is Long) areaUnits = PaddockUnits.fromInt((map["areaUnits"] as Long).toInt())
    }

    /**
     * Copies only recognised, correctly typed fields into this object, then sends the whole map to
     * ref.updateChildren; an empty map skips both steps.
     */
    fun update(updates: HashMap<String, Any>, ref: DatabaseReference)
    {
        if (updates.isNotEmpty()) {
            if (updates["id"] is String) paddockId = updates["id"] as String
            if (updates["name"] is String) name = updates["name"] as String
            if (updates["farmId"] is String) farmId = updates["farmId"] as String
            if (updates["farmName"] is String) farmName = updates["farmName"] as String
            if (updates["areaCovered"] is Double) areaCovered = updates["areaCovered"] as Double
            if (updates["areaUnits"] is Int) areaUnits = PaddockUnits.fromInt(updates["areaUnits"] as Int)
            ref.updateChildren(updates)
        }
    }

    /**
     * Multiplies areaCovered by a fixed factor for each source and target pair, and returns it
     * unchanged when the units match; e.g. 2 hectares to acres gives 2 × 2.47105 = 4.9421. Because
     * the when is used as a value, it must cover every PaddockUnits constant.
     */
    fun convert(paddockUnits: PaddockUnits) : Double
    {
        return when (areaUnits) {
            PaddockUnits.Hectares -> {
                when (paddockUnits) {
                    PaddockUnits.Hectares -> areaCovered
                    PaddockUnits.Acres -> areaCovered * 2.47105
                    PaddockUnits.Sqm -> areaCovered * 10000
                    PaddockUnits.SqFt -> areaCovered * 107639
                }
            }
            PaddockUnits.Acres -> {
                when (paddockUnits) {
                    PaddockUnits.Hectares -> areaCovered * 0.404686
                    PaddockUnits.Acres -> areaCovered
                    PaddockUnits.Sqm -> areaCovered * 4046.86
                    PaddockUnits.SqFt -> areaCovered * 43560.0
                }
            }
            PaddockUnits.Sqm -> {
                when (paddockUnits) {
                    PaddockUnits.Hectares -> areaCovered * 0.0001
                    PaddockUnits.Acres -> areaCovered * 0.000247105
                    PaddockUnits.Sqm -> areaCovered
                    PaddockUnits.SqFt -> areaCovered * 10.7639
                }
            }
            PaddockUnits.SqFt -> {
                when (paddockUnits) {
                    PaddockUnits.Hectares -> areaCovered * 0.0000092903
                    PaddockUnits.Acres -> areaCovered * 0.0000229568
                    PaddockUnits.Sqm -> areaCovered * 0.092903
                    PaddockUnits.SqFt -> areaCovered
                }
            }
        }
    }

    fun description(): String
    {
        // Falls back to placeholder text for an empty farm or paddock name, e.g. empty farmName
        // with name "North" gives "Unknown Farm : North".
        return (if (farmName.isNotEmpty()) farmName else "Unknown Farm") + " : " + (if (name.isEmpty()) "Unknown Paddock" else name)
    }

    /**
     * Builds a separate ShiftPaddock with every field set from this one, so later assignments to
     * either object leave the other unchanged.
     */
    fun copy() : ShiftPaddock
    {
        val paddock = ShiftPaddock()
        paddock.id = id
        paddock.paddockId = paddockId
        paddock.name = name
        paddock.farmId = farmId
        paddock.farmName = farmName
        paddock.areaCovered = areaCovered
        paddock.areaUnits = areaUnits
        return paddock
    }
}
