/*
 * Holds one input loaded into a planter for a planting activity (its category, application rate,
 * tank, seed conversion and actual amount) and moves it between a database map, a Parcel and
 * calculated results. Instances are built from a database map, from a Parcel, or empty and then
 * filled by copy(). update() changes fields and forwards the same map to a database reference.
 * computeAmountTuple() and computeArea() both branch on rateUnits: the first turns an area into a
 * total amount in a tank unit, and the second turns tank capacity into the area it covers. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference

class PlantingInput() : Parcelable {
    var id = ""

    var category =  InputCategory.None

    var categoryId = ""
    var varietyId = ""

    var name = ""
    /**
     * Numeric fields start at -1.0 to mean unset. computeArea rejects any rate or capacity at or
     * below zero, and computeAmountTuple divides by seedConversion only when it is above zero.
     */
    var rate = -1.0
    var rateUnits = PlanterRateUnits.KgHa

    var tankName = ""
    var tankCapacity = -1.0
    var tankUnits = PlanterTankUnits.Tonnes

    /**
     * Seeds per unit of seedConversionUnits. computeAmountTuple divides a seed count by it, so
     * 80,000 seeds at 4,000 seeds per unit gives 20.
     */
    var seedConversion = -1.0
    var seedConversionUnits = SeedsConversionUnits.Kg

    var actualAmount = -1.0
    var actualUnits = PlanterTankUnits.Tonnes

    @Suppress("UNCHECKED_CAST")
    constructor(inputId: String, data: HashMap<String, Any>) : this() {
        id = inputId

        val category_ = data["category"]
        if (category_ is Long) {
            category = InputCategory.fromInt(category_.toInt())
        } else if (category_ is Int) {
            category = InputCategory.fromInt(category_)
        }

        val categoryId_ = data["categoryId"]
        if (categoryId_ is String) { categoryId = categoryId_ }
        val varietyId_ = data["varietyId"]
        if (varietyId_ is String) { varietyId = varietyId_ }

        val name_ = data["name"]
        if (name_ is String) { name = name_ }
        val rate_ = data["rate"]
        if (rate_ is Long) { rate = rate_.toDouble() } else if (rate_ is Double) { rate = rate_ }
        val rateUnits_ = data["rateUnits"]
        if (rateUnits_ is Long) {
            rateUnits = PlanterRateUnits.fromInt(rateUnits_.toInt())
        } else if (rateUnits_ is Int) {
            rateUnits = PlanterRateUnits.fromInt(rateUnits_)
        }

        val tankName_ = data["tankName"]
        if (tankName_ is String) { tankName = tankName_ }
        val tankCapacity_ = data["tankCapacity"]
        if (tankCapacity_ is Long) { tankCapacity = tankCapacity_.toDouble() } else if (tankCapacity_ is Double) { tankCapacity = tankCapacity_ }
        val tankUnits_ = data["tankUnits"]
        if (tankUnits_ is Long) {
            tankUnits = PlanterTankUnits.fromInt(tankUnits_.toInt())
        } else if (tankUnits_ is Int) {
            tankUnits = PlanterTankUnits.fromInt(tankUnits_)
        }

        val seedConversion_ = data["seedConversion"]
        if (seedConversion_ is Long) { seedConversion = seedConversion_.toDouble() } else if (seedConversion_ is Double) { seedConversion = seedConversion_ }
        val seedConversionUnits_ = data["seedConversionUnits"]
        if (seedConversionUnits_ is Long) {
            seedConversionUnits = SeedsConversionUnits.fromInt(seedConversionUnits_.toInt())
        } else if (seedConversionUnits_ is Int) {
            seedConversionUnits = SeedsConversionUnits.fromInt(seedConversionUnits_)
        }

        val actualAmount_ = data["actualAmount"]
        if (actualAmount_ is Long) { actualAmount = actualAmount_.toDouble() } else if (actualAmount_ is Double) { actualAmount = actualAmount_ }
        val actualUnits_ = data["actualUnits"]
        if (actualUnits_ is Long) {
            actualUnits = PlanterTankUnits.fromInt(actualUnits_.toInt())
        } else if (actualUnits_ is Int) {
            actualUnits = PlanterTankUnits.fromInt(actualUnits_)
        }
    }

    /**
     * Enums are rebuilt through each type's fromInt from the stored ordinal, and a null string
     * becomes empty.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""

        category = InputCategory.fromInt(parcel.readInt())
        categoryId = parcel.readString() ?: ""
        varietyId = parcel.readString() ?: ""

        name = parcel.readString() ?: ""
        rate = parcel.readDouble()
        rateUnits = PlanterRateUnits.fromInt(parcel.readInt())

        tankName = parcel.readString() ?: ""
        tankCapacity = parcel.readDouble()
        tankUnits = PlanterTankUnits.fromInt(parcel.readInt())

        seedConversion = parcel.readDouble()
        seedConversionUnits = SeedsConversionUnits.fromInt(parcel.readInt())

        actualAmount = parcel.readDouble()
        actualUnits = PlanterTankUnits.fromInt(parcel.readInt())
    }

    override fun describeContents(): Int { return 0 }
    /**
     * Any change to this order must be mirrored in the Parcel constructor, or every later field is
     * read from the wrong position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)

        // Enums are written as ordinals, so the reading side's fromInt must map the same ordinal
        // back to the same constant.
        parcel.writeInt(category.ordinal)
        parcel.writeString(categoryId)
        parcel.writeString(varietyId)

        parcel.writeString(name)
        parcel.writeDouble(rate)
        parcel.writeInt(rateUnits.ordinal)

        parcel.writeString(tankName)
        parcel.writeDouble(tankCapacity)
        parcel.writeInt(tankUnits.ordinal)

        parcel.writeDouble(seedConversion)
        parcel.writeInt(seedConversionUnits.ordinal)

        parcel.writeDouble(actualAmount)
        parcel.writeInt(actualUnits.ordinal)
    }

    @Suppress("UNCHECKED_CAST")
    fun update(updates: HashMap<String, Any>, ref: DatabaseReference?) {
        if (updates.isNotEmpty()) {
            val category_ = updates["category"]
            if (category_ is Int) {
                category = InputCategory.fromInt(category_)
            }
            val categoryId_ = updates["categoryId"]
            if (categoryId_ is String) { categoryId = categoryId_ }
            val varietyId_ = updates["varietyId"]
            if (varietyId_ is String) { varietyId = varietyId_ }

            val name_ = updates["name"]
            if (name_ is String) { name = name_ }
            val rate_ = updates["rate"]
            if (rate_ is Long) { rate = rate_.toDouble() } else if (rate_ is Double) { rate = rate_ }
            val rateUnits_ = updates["rateUnits"]
            if (rateUnits_ is Int) { rateUnits = PlanterRateUnits.fromInt(rateUnits_.toInt()) }

            val tankName_ = updates["tankName"]
            if (tankName_ is String){ tankName = tankName_ }
            val tankCapacity_ = updates["tankCapacity"]
            if (tankCapacity_ is Long) { tankCapacity = tankCapacity_.toDouble() } else if (tankCapacity_ is Double) { tankCapacity = tankCapacity_ }
            val tankUnits_ = updates["tankUnits"]
            if (tankUnits_ is Int) { tankUnits = PlanterTankUnits.fromInt(tankUnits_) }

            val seedConversion_ = updates["seedConversion"]
            if (seedConversion_ is Long) { seedConversion = seedConversion_.toDouble() } else if (seedConversion_ is Double) { seedConversion = seedConversion_ }
            val seedConversionUnits_ = updates["seedConversionUnits"]
            if (seedConversionUnits_ is Int) { seedConversionUnits = SeedsConversionUnits.fromInt(seedConversionUnits_) }

            val actualAmount_ = updates["actualAmount"]
            if (actualAmount_ is Long) { actualAmount = actualAmount_.toDouble() } else if (actualAmount_ is Double) { actualAmount = actualAmount_ }
            val actualUnits_ = updates["actualUnits"]
            if (actualUnits_ is Int) {
                actualUnits = PlanterTankUnits.fromInt(actualUnits_)
            }

            // Sends the full map, including any keys this object does not recognise.
            ref?.updateChildren(updates)
        }
    }

    /**
     * Every field is a String, Double or enum, so assigning them one by one gives an object that
     * shares no mutable state with this one.
     */
    fun copy() : PlantingInput {
        val copy = PlantingInput()

        copy.id = id
        copy.category = category

        copy.categoryId = categoryId
        copy.varietyId = varietyId

        copy.name = name
        copy.rate = rate
        copy.rateUnits = rateUnits

        copy.tankName = tankName
        copy.tankCapacity = tankCapacity
        copy.tankUnits = tankUnits

        copy.seedConversion = seedConversion
        copy.seedConversionUnits = seedConversionUnits

        copy.actualAmount = actualAmount
        copy.actualUnits = actualUnits

        return copy
    }

    /**
     * Formats computeAmountTuple's result as the number text, a space and the unit's short label.
     */
    fun computeAmount(areaToPlant: Double) : String {
        val (result, units) = computeAmountTuple(areaToPlant)
        return GeneralHelper.doubleToString(result) + " ${units.short_()}"
    }

    // Total amount of input needed for the given area, scaled to a sensible tank unit
    fun computeAmountTuple(areaToPlant: Double) : Pair<Double, PlanterTankUnits> {
        // rateUnits decides how the area is converted; everything below treats area_ as being in
        // the rate's own area unit.
        val area_ = rateUnits.convertArea(areaToPlant)

        return when (rateUnits) {
            PlanterRateUnits.THa -> Pair(rate * area_, PlanterTankUnits.Tonnes)
            // For example, 150 kg/ha over 20 ha gives 3,000 kg, which reaches the 1,000 threshold
            // and returns 3.0 Tonnes. Over 5 ha it stays 750 Kilograms.
            PlanterRateUnits.KgHa -> {
                val kg = rate * area_
                if (kg >= 1000) return Pair(kg / 1000, PlanterTankUnits.Tonnes)
                else return Pair(kg, PlanterTankUnits.Kilograms)
            }
            // Grams are never returned as grams: 500,000 g returns 500 Kilograms, and 2,000,000 g
            // returns 2 Tonnes.
            PlanterRateUnits.GHa -> {
                val grams = rate * area_
                if (grams >= 1000000) return Pair(grams / 1000000, PlanterTankUnits.Tonnes)
                else return Pair(grams / 1000, PlanterTankUnits.Kilograms)
            }
            PlanterRateUnits.LHa -> Pair(rate * area_, PlanterTankUnits.Litres)
            PlanterRateUnits.MlHa -> Pair(rate * area_ / 1000, PlanterTankUnits.Litres)
            // With a positive seedConversion, the seed count is divided down into the unit given
            // by seedConversionUnits.planterUnit(). Otherwise the raw count is returned as Seeds.
            PlanterRateUnits.SeedsAc, PlanterRateUnits.SeedsHa -> {
                val seeds = rate * area_
                if (seedConversion > 0) {
                    Pair(seeds / seedConversion, seedConversionUnits.planterUnit())
                } else {
                    Pair(seeds, PlanterTankUnits.Seeds)
                }
            }
            PlanterRateUnits.LbAc -> Pair(rate * area_, PlanterTankUnits.Pounds)
            PlanterRateUnits.BuAc -> Pair(rate * area_, PlanterTankUnits.Bushels)
            PlanterRateUnits.GalAc -> Pair(rate * area_, PlanterTankUnits.Gallons)
            // Ounces are folded into pounds (16 per pound) and fluid ounces into gallons (128 per
            // gallon), so 32 oz/ac over 10 ac gives 20 Pounds.
            PlanterRateUnits.OzAc -> Pair(rate * area_ / 16, PlanterTankUnits.Pounds)
            PlanterRateUnits.FlozAc -> Pair(rate * area_ / 128, PlanterTankUnits.Gallons)
        }
    }

    // Area a full tank covers at the current rate, or a reason why it can't be computed
    fun computeArea() : String {
        // These checks come first so the divisions below never divide by zero or by a negative
        // unset value.
        if (rate <= 0) return "Invalid Input Rate"
        if (tankCapacity <= 0) return "Invalid Capacity"

        // Any tank and rate pairing not handled below, such as a Litres tank with a KgHa rate,
        // passes through an empty else branch and keeps this text.
        var toReturn = "Units Mismatch"
        when (tankUnits) {
            PlanterTankUnits.Tonnes -> when (rateUnits) {
                PlanterRateUnits.THa -> toReturn = GeneralHelper.doubleToString(tankCapacity / rate) + " ha"
                PlanterRateUnits.KgHa -> {
                    // The rate is first converted into tank units: a 2 t tank at 100 kg/ha gives 2
                    // / 0.1 = 20 ha.
                    toReturn = GeneralHelper.doubleToString(tankCapacity / (rate / 1000)) + " ha"
                }
                PlanterRateUnits.GHa -> {
                    toReturn = GeneralHelper.doubleToString(tankCapacity / (rate / 1000000)) + " ha"
                }
                PlanterRateUnits.SeedsHa -> {
                    // rate / seedConversion turns seeds per ha into kg per ha, and / 1000 turns
                    // that into tonnes. At 80,000 seeds/ha and 4,000 seeds per kg that is 0.02
                    // t/ha, so a 1 t tank covers 50 ha. Only a Kg conversion is accepted for this
                    // tank.
                    if (seedConversion > 0 && seedConversionUnits == SeedsConversionUnits.Kg) {
                        toReturn = GeneralHelper.doubleToString(tankCapacity / (rate / seedConversion / 1000)) + " ha"
                    } else {
                        return "Units Mismatch"
                    }
                }
                else -> {}
            }
            PlanterTankUnits.Kilograms -> when (rateUnits) {
                PlanterRateUnits.THa -> toReturn = GeneralHelper.doubleToString(tankCapacity / (rate * 1000)) + " ha"
                PlanterRateUnits.KgHa -> toReturn = GeneralHelper.doubleToString(tankCapacity / rate) + " ha"
                PlanterRateUnits.GHa -> {
                    toReturn = GeneralHelper.doubleToString(tankCapacity / (rate / 1000)) + " ha"
                }
                PlanterRateUnits.SeedsHa -> {
                    if (seedConversion > 0 && seedConversionUnits == SeedsConversionUnits.Kg) {
                        toReturn = GeneralHelper.doubleToString(tankCapacity / (rate / seedConversion)) + " ha"
                    } else {
                        return "Units Mismatch"
                    }
                }
                else -> {}
            }
            PlanterTankUnits.Litres -> when (rateUnits) {
                PlanterRateUnits.LHa -> toReturn = GeneralHelper.doubleToString(tankCapacity / rate) + " ha"
                PlanterRateUnits.MlHa -> {
                    toReturn = GeneralHelper.doubleToString(tankCapacity / (rate / 1000)) + " ha"
                }
                else -> {}
            }
            PlanterTankUnits.Pounds -> when (rateUnits) {
                // Imperial rates report area in acres, while metric rates report it in hectares.
                PlanterRateUnits.LbAc -> toReturn = GeneralHelper.doubleToString(tankCapacity / rate) + " ac"
                PlanterRateUnits.OzAc -> {
                    toReturn = GeneralHelper.doubleToString(tankCapacity / (rate / 16)) + " ac"
                }
                PlanterRateUnits.SeedsAc -> {
                    // For this tank the conversion must be in Lb, mirroring the Kg requirement for
                    // metric tanks.
                    if (seedConversion > 0 && seedConversionUnits == SeedsConversionUnits.Lb) {
                        toReturn = GeneralHelper.doubleToString(tankCapacity / (rate / seedConversion)) + " ac"
                    } else {
                        return "Units Mismatch"
                    }
                }
                else -> {}
            }
            PlanterTankUnits.Bushels -> when (rateUnits) {
                PlanterRateUnits.BuAc -> toReturn = GeneralHelper.doubleToString(tankCapacity / rate) + " ac"
                else -> {}
            }
            PlanterTankUnits.Gallons -> when (rateUnits) {
                PlanterRateUnits.GalAc -> toReturn = GeneralHelper.doubleToString(tankCapacity / rate) + " ac"
                PlanterRateUnits.FlozAc -> {
                    toReturn = GeneralHelper.doubleToString(tankCapacity / (rate / 128)) + " ac"
                }
                else -> {}
            }
            // A Seeds tank divides directly and labels the result with the rate's own area unit.
            PlanterTankUnits.Seeds -> when (rateUnits) {
                PlanterRateUnits.SeedsAc -> toReturn = GeneralHelper.doubleToString(tankCapacity / rate) + " ac"
                PlanterRateUnits.SeedsHa -> toReturn = GeneralHelper.doubleToString(tankCapacity / rate) + " ha"
                else -> {}
            }
        }

        return toReturn
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<PlantingInput> {
        override fun createFromParcel(parcel: Parcel): PlantingInput { return PlantingInput(parcel) }
        override fun newArray(size: Int): Array<PlantingInput?> { return arrayOfNulls(size) }
    }
}
