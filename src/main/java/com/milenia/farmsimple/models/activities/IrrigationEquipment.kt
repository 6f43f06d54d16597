/*
 * Holds one irrigation activity's equipment entry: start and finish readings for hours, mileage
 * and a water meter, plus type and unit codes. Instances are built from a database map or a
 * Parcel, kept in step with the database through update, and passed between Android components
 * through writeToParcel and CREATOR. A reading of -1.0 means not recorded, which getMeterText
 * relies on.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.models.MilageUnits
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference

class IrrigationEquipment: Parcelable {
    var id: String = ""
    var equipmentId: String = ""
    var name: String = ""

    /**
     * -1.0 marks a reading that has not been entered; every reading starts here and falls back to
     * it when the map holds no number.
     */
    var startHours: Double = -1.0
    var finishHours: Double = -1.0

    var startMilage: Double = -1.0
    var finishMilage: Double = -1.0

    var startMeter: Double = -1.0
    var finishMeter: Double = -1.0

    /**
     * These three fields store enum ordinals, so reordering those enums' constants would change
     * the meaning of values already stored.
     */
    var equipmentType: Int = IrrigationEquipmentType.General.ordinal
    var meterUnits: Int = WaterUnits.KiloLitres.ordinal
    var milageUnits: Int = MilageUnits.Kms.ordinal

    constructor()

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one order must be
     * matched in the other, or values land in the wrong fields. Null strings become empty.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        equipmentId = parcel.readString() ?: ""
        name = parcel.readString() ?: ""

        startHours = parcel.readDouble()
        finishHours = parcel.readDouble()

        startMilage = parcel.readDouble()
        finishMilage = parcel.readDouble()

        startMeter = parcel.readDouble()
        finishMeter = parcel.readDouble()

        equipmentType = parcel.readInt()
        meterUnits = parcel.readInt()
        milageUnits = parcel.readInt()
    }

    /**
     * Builds an instance from a database map keyed by field name. Whole numbers can arrive as Long
     * rather than Double or Int, so each number accepts both; a missing key or any other type
     * falls back to the field's default.
     */
    constructor(inId: String, data: HashMap<String, Any>) : this() {
        id = inId
        when (data["equipmentId"]) {
            is String -> equipmentId = data["equipmentId"] as String
            else -> equipmentId = ""
        }
        when (data["name"]) {
            is String -> name = data["name"] as String
            else -> name = ""
        }
        when (data["startHours"]) {
            is Double -> startHours = data["startHours"] as Double
            is Long -> startHours = (data["startHours"] as Long).toDouble()
            else -> startHours = -1.0
        }
        when (data["finishHours"]) {
            is Double -> finishHours = data["finishHours"] as Double
            is Long -> finishHours = (data["finishHours"] as Long).toDouble()
            else -> finishHours = -1.0
        }
        when (data["startMilage"]) {
            is Double -> startMilage = data["startMilage"] as Double
            is Long -> startMilage = (data["startMilage"] as Long).toDouble()
            else -> startMilage = -1.0
        }
        when (data["finishMilage"]) {
            is Double -> finishMilage = data["finishMilage"] as Double
            is Long -> finishMilage = (data["finishMilage"] as Long).toDouble()
            else -> finishMilage = -1.0
        }
        when (data["startMeter"]) {
            is Double -> startMeter = data["startMeter"] as Double
            is Long -> startMeter = (data["startMeter"] as Long).toDouble()
            else -> startMeter = -1.0
        }
        when (data["finishMeter"]) {
            is Double -> finishMeter = data["finishMeter"] as Double
            is Long -> finishMeter = (data["finishMeter"] as Long).toDouble()
            else -> finishMeter = -1.0
        }
        // A Long code is narrowed with toInt, which keeps only its low 32 bits.
        when (data["equipmentType"]) {
            is Int -> equipmentType = data["equipmentType"] as Int
            is Long -> equipmentType = (data["equipmentType"] as Long).toInt()
            else -> equipmentType = IrrigationEquipmentType.General.ordinal
        }
        when (data["meterUnits"]) {
            is Int -> meterUnits = data["meterUnits"] as Int
            is Long -> meterUnits = (data["meterUnits"] as Long).toInt()
            else -> meterUnits = WaterUnits.KiloLitres.ordinal
        }
        when (data["milageUnits"]) {
            is Int -> milageUnits = data["milageUnits"] as Int
            is Long -> milageUnits = (data["milageUnits"] as Long).toInt()
            else -> milageUnits = MilageUnits.Kms.ordinal
        }
    }

    /**
     * Applies the typed values in updates to this object, then writes the whole map to ref with
     * updateChildren. Keys that are absent, null or of another type leave the local field
     * unchanged but are still sent. An empty map skips both steps, so no write happens.
     */
    fun update(updates: HashMap<String, Any?>, ref: DatabaseReference) {
        if (updates.isNotEmpty()) {
            when (updates["equipmentId"]) {
                is String -> equipmentId = updates["equipmentId"] as String
            }
            when (updates["name"]) {
                is String -> name = updates["name"] as String
            }
            when (updates["startHours"]) {
                is Double -> startHours = updates["startHours"] as Double
                is Long -> startHours = (updates["startHours"] as Long).toDouble()
            }
            when (updates["finishHours"]) {
                is Double -> finishHours = updates["finishHours"] as Double
                is Long -> finishHours = (updates["finishHours"] as Long).toDouble()
            }
            when (updates["startMilage"]) {
                is Double -> startMilage = updates["startMilage"] as Double
                is Long -> startMilage = (updates["startMilage"] as Long).toDouble()
            }
            when (updates["finishMilage"]) {
                is Double -> finishMilage = updates["finishMilage"] as Double
                is Long -> finishMilage = (updates["finishMilage"] as Long).toDouble()
            }
            when (updates["startMeter"]) {
                is Double -> startMeter = updates["startMeter"] as Double
                is Long -> startMeter = (updates["startMeter"] as Long).toDouble()
            }
            when (updates["finishMeter"]) {
                is Double -> finishMeter = updates["finishMeter"] as Double
                is Long -> finishMeter = (updates["finishMeter"] as Long).toDouble()
            }
            // Unlike the readings above, these codes are taken only when the value is an Int; a
            // Long leaves the local field as it was.
            when (updates["equipmentType"]) {
                is Int -> equipmentType = updates["equipmentType"] as Int
            }
            when (updates["meterUnits"]) {
                is Int -> meterUnits = updates["meterUnits"] as Int
            }
            when (updates["milageUnits"]) {
                is Int -> milageUnits = updates["milageUnits"] as Int
            }
            ref.updateChildren(updates as Map<String, Any?>)
        }
    }

    /**
     * Turn the stored ordinal codes back into enum values through each enum's fromInt.
     */
    fun equipmentType(): IrrigationEquipmentType = IrrigationEquipmentType.fromInt(equipmentType)
    fun meterUnits(): WaterUnits = WaterUnits.fromInt(meterUnits)
    fun milageUnits(): MilageUnits = MilageUnits.fromInt(milageUnits)

    /**
     * Both readings must be above -1.0, else "Missing Meter Details"; a finish below the start
     * gives "Invalid Meter Details". Example: start 120.0 and finish 150.5 give a total of 30.5,
     * formatted by doubleToString and followed by the unit's short string. A start of 0.0 counts
     * as recorded.
     */
    fun getMeterText(): String {
        return if (startMeter > -1.0 && finishMeter > -1.0) {
            if (finishMeter >= startMeter) {
                val total = finishMeter - startMeter
                "Total: ${GeneralHelper.Factory.doubleToString(total)} ${meterUnits().shortString()}"
            } else {
                "Invalid Meter Details"
            }
        } else {
            "Missing Meter Details"
        }
    }

    /**
     * Assigns every field to a new instance; all fields are strings or primitives, so later
     * changes to either object don't reach the other.
     */
    fun copy(): IrrigationEquipment {
        val copy = IrrigationEquipment()
        copy.id = id
        copy.equipmentId = equipmentId
        copy.name = name

        copy.startHours = startHours
        copy.finishHours = finishHours

        copy.startMilage = startMilage
        copy.finishMilage = finishMilage

        copy.startMeter = startMeter
        copy.finishMeter = finishMeter

        copy.equipmentType = equipmentType
        copy.meterUnits = meterUnits
        copy.milageUnits = milageUnits

        return copy
    }

    /**
     * Writes the strings, then the six readings, then the three codes; the Parcel constructor
     * reads them back in this same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(equipmentId)
        parcel.writeString(name)

        parcel.writeDouble(startHours)
        parcel.writeDouble(finishHours)

        parcel.writeDouble(startMilage)
        parcel.writeDouble(finishMilage)

        parcel.writeDouble(startMeter)
        parcel.writeDouble(finishMeter)

        parcel.writeInt(equipmentType)
        parcel.writeInt(meterUnits)
        parcel.writeInt(milageUnits)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this companion by the name CREATOR to rebuild instances from a Parcel;
     * newArray returns an array of nulls of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<IrrigationEquipment> {
        override fun createFromParcel(parcel: Parcel): IrrigationEquipment {
            return IrrigationEquipment(parcel)
        }

        override fun newArray(size: Int): Array<IrrigationEquipment?> {
            return arrayOfNulls(size)
        }
    }
}
