/*
 * Records irrigation expressed as an equivalent rainfall depth and turns it into a water volume
 * over an area. Depth and volume units are stored as enum ordinal ints, with the volume unit
 * defaulting to the app-wide setting in GeneralHelper.general. Data comes from a database snapshot
 * map, a Parcel or defaults, and update mirrors a change map locally before writing it to the
 * given reference. Both calculate methods convert area to square metres and rain to metres,
 * multiply to get cubic metres, then convert to the target unit; one stores the result, the other
 * only returns it.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.assets.RainUnits
import com.milenia.farmsimple.models.assets.WaterUnits
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference

class IrrigationRainEquivalent() : Parcelable {
    var id = ""
    var rainUnits = RainUnits.Millimetres.ordinal
    /**
     * Taken once from the app-wide water unit setting when the object is created; later setting
     * changes do not alter it.
     */
    var totalUsageUnits = GeneralHelper.general.waterUnits
    /**
     * Amounts default to 0.0 here but to -1.0 in the snapshot constructor when a field is missing
     * or not numeric.
     */
    var rainAmount = 0.0
    var totalUsage = 0.0

    constructor(inId: String, data: HashMap<String, Any>) : this() {
        id = inId
        rainAmount = when (val nm = data["rainAmount"]) {
            is Long -> nm.toDouble()
            is Double -> nm
            else -> -1.0
        }
        rainUnits = when (val nm = data["rainUnits"]) {
            is Long -> nm.toInt()
            else -> RainUnits.Millimetres.ordinal
        }
        totalUsage = when (val nm = data["totalUsage"]) {
            is Long -> nm.toDouble()
            is Double -> nm
            else -> -1.0
        }
        totalUsageUnits = when (val nm = data["totalUsageUnits"]) {
            is Long -> nm.toInt()
            else -> GeneralHelper.general.waterUnits
        }
    }

    fun update(updates: HashMap<String, Any>, ref: DatabaseReference) {
        if (updates.isNotEmpty()) {
            when (val nm = updates["rainAmount"]) {
                is Long -> rainAmount = nm.toDouble()
                is Double -> rainAmount = nm
            }
            // Unit fields match Int here while the snapshot constructor reads Long; a value of
            // another type skips the local change but is still written.
            when (val nm = updates["rainUnits"]) {
                is Int -> rainUnits = nm
            }
            when (val nm = updates["totalUsage"]) {
                is Long -> totalUsage = nm.toDouble()
                is Double -> totalUsage = nm
            }
            when (val nm = updates["totalUsageUnits"]) {
                is Int -> totalUsageUnits = nm
            }
            ref.updateChildren(updates)
        }
    }

    fun rainUnits() = RainUnits.fromInt(rainUnits)
    fun totalUsageUnits() = WaterUnits.fromInt(totalUsageUnits)

    /**
     * Example: if convertToSqm gives 10,000 m² and rainAmount is 25 mm, rain becomes 0.025 m and
     * usage 250 m³ before conversion to totalUsageUnits.
     */
    fun calculateAndSetTotalUsage(area: Double, areaUnits:PaddockUnits) {
        val convertedArea = areaUnits.convertToSqm(area)
        // 39.370078740157 inches make one metre; any rain unit other than millimetres or inches is
        // used unchanged.
        var convertedRain = rainAmount

        // Convert rain to meters
        if (rainUnits() == RainUnits.Millimetres) convertedRain /= 1000
        else if (rainUnits() == RainUnits.Inches) convertedRain /= 39.370078740157

        // m^3 water usage
        val waterUsageInCubicMetres = convertedArea * convertedRain

        // Only the local field changes; nothing is written to the database here.
        totalUsage = WaterUnits.CubicMetres.convertValue(waterUsageInCubicMetres, totalUsageUnits())
    }

    /**
     * Same calculation, but in the caller's unit and without touching totalUsage.
     */
    fun calculateAndReturnTotalUsage(area: Double, areaUnits:PaddockUnits, usageUnits: WaterUnits):Double {
        val convertedArea = areaUnits.convertToSqm(area)
        var convertedRain = rainAmount

        // Convert rain to meters
        if (rainUnits() == RainUnits.Millimetres) convertedRain /= 1000
        else if (rainUnits() == RainUnits.Inches) convertedRain /= 39.370078740157

        // m^3 water usage
        val waterUsageInCubicMetres = convertedArea * convertedRain

        return WaterUnits.CubicMetres.convertValue(waterUsageInCubicMetres, usageUnits)
    }

    fun description():String {
        var ret = "${GeneralHelper.doubleToString(rainAmount)}${rainUnits().string()}"
        // The total appears only when above zero, so both the 0.0 default and the -1.0 missing
        // marker hide it.
        if (totalUsage > 0.0) ret += ", Total: ${GeneralHelper.doubleToString(totalUsage)}${totalUsageUnits().shortString()}"
        return ret
    }

    fun copy():IrrigationRainEquivalent {
        val c = IrrigationRainEquivalent()
        c.id = this.id
        c.rainAmount = this.rainAmount
        c.rainUnits = this.rainUnits
        c.totalUsage = this.totalUsage
        c.totalUsageUnits = this.totalUsageUnits
        return c
    }

    /* PARCEL CONSTRUCTION
	---------------------------------------------------------------------------------------------------- */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Write order must match the Parcel constructor's read order field for field.
        parcel.writeString(id)
        parcel.writeDouble(rainAmount)
        parcel.writeInt(rainUnits)
        parcel.writeDouble(totalUsage)
        parcel.writeInt(totalUsageUnits)
    }

    override fun describeContents(): Int { return 0 }

    companion object CREATOR : Parcelable.Creator<IrrigationRainEquivalent> {
        override fun createFromParcel(parcel: Parcel): IrrigationRainEquivalent { return IrrigationRainEquivalent(parcel) }
        override fun newArray(size: Int): Array<IrrigationRainEquivalent?> { return arrayOfNulls(size) }
    }

    constructor(parcel:Parcel) : this() {
        // A null string reads back as empty.
        id = parcel.readString() ?: ""
        rainAmount = parcel.readDouble()
        rainUnits = parcel.readInt()
        totalUsage = parcel.readDouble()
        totalUsageUnits = parcel.readInt()
    }
}
