/*
 * Holds one fertiliser input (product, batch, application rate and tank details). It can travel
 * between Android components as a Parcelable, be built from a database key and value map, and be
 * kept in step with the database through update. computeAmountTuple multiplies the rate by an area
 * and moves the total up to a larger storage unit, and computeAmount formats that pair as text.
 * computeArea works the other way, dividing the tank capacity by the rate to give the area one
 * tank covers, but only for the unit pairs it lists. Numeric fields use -1.0 to mean unset.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference

/**
 * Every field has a default, so the no-argument constructor and the map constructor start from
 * empty strings, -1.0 amounts and fixed default units, and then overwrite only what they are
 * given.
 */
class FertilisingInput : Parcelable {
    var id: String = ""
    var fertiliserId: String = ""
    var name: String = ""
    var batchNo: String = ""
    /**
     * -1.0 means unset; computeArea rejects any rate at or below zero before it divides.
     */
    var rate: Double = -1.0
    var rateUnits: ApplicationRateUnits = ApplicationRateUnits.kgHa
    var tankName: String = ""
    /**
     * Same -1.0 marker; computeArea returns "Invalid Capacity" for any capacity at or below zero.
     */
    var tankCapacity: Double = -1.0
    var tankUnits: TankUnits = TankUnits.Tonnes
    var actualAmount: Double = -1.0
    var actualUnits: TankUnits = TankUnits.Tonnes

    constructor()

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel has no field names, so
     * adding, removing or reordering a field in one method and not the other shifts every later
     * value. Null strings are read as empty strings.
     */
    constructor(parcel: Parcel) {
        id = parcel.readString() ?: ""
        fertiliserId = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        batchNo = parcel.readString() ?: ""
        rate = parcel.readDouble()
        rateUnits = ApplicationRateUnits.fromInt(parcel.readInt())
        tankName = parcel.readString() ?: ""
        tankCapacity = parcel.readDouble()
        tankUnits = TankUnits.fromInt(parcel.readInt())
        actualAmount = parcel.readDouble()
        actualUnits = TankUnits.fromInt(parcel.readInt())
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(fertiliserId)
        parcel.writeString(name)
        parcel.writeString(batchNo)
        parcel.writeDouble(rate)
        // Units travel as enum ordinals and are turned back with fromInt, so the order of the enum
        // constants must match on both ends.
        parcel.writeInt(rateUnits.ordinal)
        parcel.writeString(tankName)
        parcel.writeDouble(tankCapacity)
        parcel.writeInt(tankUnits.ordinal)
        parcel.writeDouble(actualAmount)
        parcel.writeInt(actualUnits.ordinal)
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }


    /**
     * Builds an input from a database map keyed by field name, with the record key passed
     * separately as inputId. A missing key, or a value of any type not checked for, leaves that
     * field at its default.
     */
    constructor(inputId: String, data: HashMap<String, Any>) {
        id = inputId
        if(data.containsKey("fertiliserId")) (data["fertiliserId"] as? String)?.let { fertiliserId = it }
        if(data.containsKey("name")) (data["name"] as? String)?.let { name = it }
        if(data.containsKey("batchNo")) (data["batchNo"] as? String)?.let { batchNo = it }
        // Whole numbers come back from the database as Long and fractional ones as Double, so both
        // are accepted and widened to Double. For example, a stored 250 arrives as Long 250 and
        // becomes 250.0.
        if(data.containsKey("rate")) {
            if(data["rate"] is Long)
                (data["rate"] as? Long)?.let { rate = it.toDouble() }
            else if(data["rate"] is Double)
                (data["rate"] as? Double)?.let { rate = it }
        }
        if(data.containsKey("rateUnits")) {
            // Unit codes are accepted as either Long or Int and mapped through fromInt.
            if(data["rateUnits"] is Long)
                (data["rateUnits"] as? Long)?.let { rateUnits = ApplicationRateUnits.fromInt(it.toInt()) }
            else if(data["rateUnits"] is Int)
                (data["rateUnits"] as? Int)?.let { rateUnits = ApplicationRateUnits.fromInt(it) }
        }
        if(data.containsKey("tankName")) (data["tankName"] as? String)?.let { tankName = it }
        if(data.containsKey("tankCapacity")) {
            if(data["tankCapacity"] is Long)
                (data["tankCapacity"] as? Long)?.let { tankCapacity = it.toDouble() }
            else if(data["tankCapacity"] is Double)
                (data["tankCapacity"] as? Double)?.let { tankCapacity = it }
        }
        if(data.containsKey("tankUnits")) {
            if(data["tankUnits"] is Long)
                (data["tankUnits"] as? Long)?.let { tankUnits = TankUnits.fromInt(it.toInt()) }
            else if(data["tankUnits"] is Int)
                (data["tankUnits"] as? Int)?.let { tankUnits = TankUnits.fromInt(it) }
        }
        if(data.containsKey("actualAmount")) {
            if(data["actualAmount"] is Long)
                (data["actualAmount"] as? Long)?.let { actualAmount = it.toDouble() }
            else if(data["actualAmount"] is Double)
                (data["actualAmount"] as? Double)?.let { actualAmount = it }
        }
        if(data.containsKey("actualUnits")) {
            if(data["actualUnits"] is Long)
                (data["actualUnits"] as? Long)?.let { actualUnits = TankUnits.fromInt(it.toInt()) }
            else if(data["actualUnits"] is Int)
                (data["actualUnits"] as? Int)?.let { actualUnits = TankUnits.fromInt(it) }
        }
    }

    /**
     * Applies a partial change to this object, then sends the same map to ref with updateChildren,
     * so the map keys must be the database child names checked here. An empty map changes nothing
     * and writes nothing. Keys not checked here are not applied locally but are still written.
     */
    fun update(updates: HashMap<String, Any>, ref: DatabaseReference) {
        if(updates.isNotEmpty()) {
            if(updates.containsKey("fertiliserId")) (updates["fertiliserId"] as? String)?.let { fertiliserId = it }
            if(updates.containsKey("name")) (updates["name"] as? String)?.let { name = it }
            if(updates.containsKey("batchNo")) (updates["batchNo"] as? String)?.let { batchNo = it }
            if(updates.containsKey("rate")) {
                if(updates["rate"] is Long)
                    (updates["rate"] as? Long)?.let { rate = it.toDouble() }
                else if(updates["rate"] is Double)
                    (updates["rate"] as? Double)?.let { rate = it }
            }
            // Unit codes are applied locally only when passed as Int, then mapped through fromInt.
            if(updates.containsKey("rateUnits")) {
                if(updates["rateUnits"] is Int)
                    (updates["rateUnits"] as? Int)?.let { rateUnits = ApplicationRateUnits.fromInt(it) }
            }
            if(updates.containsKey("tankName")) (updates["tankName"] as? String)?.let { tankName = it }
            if(updates.containsKey("tankCapacity")) {
                if(updates["tankCapacity"] is Long)
                    (updates["tankCapacity"] as? Long)?.let { tankCapacity = it.toDouble() }
                else if(updates["tankCapacity"] is Double)
                    (updates["tankCapacity"] as? Double)?.let { tankCapacity = it }
            }
            if(updates.containsKey("tankUnits")) {
                if(updates["tankUnits"] is Int)
                    (updates["tankUnits"] as? Int)?.let { tankUnits = TankUnits.fromInt(it) }
            }
            if(updates.containsKey("actualAmount")) {
                if(updates["actualAmount"] is Long)
                    (updates["actualAmount"] as? Long)?.let { actualAmount = it.toDouble() }
                else if(updates["actualAmount"] is Double)
                    (updates["actualAmount"] as? Double)?.let { actualAmount = it }
            }
            if(updates.containsKey("actualUnits")) {
                if(updates["actualUnits"] is Int)
                    (updates["actualUnits"] as? Int)?.let { actualUnits = TankUnits.fromInt(it) }
            }
            // The write is sent after the local fields are set, and its returned Task is not
            // observed, so the local fields stay changed whatever the outcome of the write.
            ref.updateChildren(updates)
        }
    }

    /**
     * Copies field by field. Every field is a string, double or enum, so the copy shares no
     * mutable state with the original. A new field must be added here as well as to both
     * constructors and writeToParcel.
     */
    fun copy() : FertilisingInput {
        return FertilisingInput().also {
            it.id = id
            it.fertiliserId = fertiliserId
            it.name = name
            it.batchNo = batchNo
            it.rate = rate
            it.rateUnits = rateUnits
            it.tankName = tankName
            it.tankCapacity = tankCapacity
            it.tankUnits = tankUnits
            it.actualAmount = actualAmount
            it.actualUnits = actualUnits
        }
    }

    /**
     * Named CREATOR so Android can find it when unparcelling; createFromParcel delegates to the
     * Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<FertilisingInput> {
        override fun createFromParcel(parcel: Parcel): FertilisingInput {
            return FertilisingInput(parcel)
        }

        override fun newArray(size: Int): Array<FertilisingInput?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Formats the pair from computeAmountTuple with GeneralHelper.doubleToString and the unit's
     * short label. It returns "Error" when the amount is -1.0, which computeAmountTuple gives for
     * any rate unit it does not list.
     */
    fun computeAmount(areaToFert: Double): String {
        val (calStorageAmount, storageUnit) = computeAmountTuple(areaToFert)
        return if(calStorageAmount == -1.0) "Error" else "${GeneralHelper.doubleToString(calStorageAmount)} ${storageUnit.short()}"
    }

    // Total amount for the area, moved up to a larger unit once it passes that unit's threshold
    fun computeAmountTuple(areaToFert: Double): Pair<Double, TankUnits> {
        // The area goes through the rate unit's convertArea before it is multiplied by rate, so
        // the total is in the rate's own unit, for example grams for gHa.
        val calStorageAmount = rateUnits.convertArea(areaToFert) * rate
        return when(rateUnits) {
            ApplicationRateUnits.kgHa -> {
                when {
                    // Example: 250 kg/ha over a converted area of 8 gives 2000 kg. That is at
                    // least 1000, so the pair is (2.0, Tonnes).
                    calStorageAmount >= 1E3 -> Pair(calStorageAmount / 1E3, TankUnits.Tonnes)
                    else -> Pair(calStorageAmount, TankUnits.Kilograms)
                }
            }
            ApplicationRateUnits.gHa -> {
                when {
                    // Checks the largest unit first, so 2,500,000 g gives (2.5, Tonnes) rather
                    // than kilograms; anything below 1000 g stays in grams.
                    calStorageAmount >= 1E6 -> Pair(calStorageAmount / 1E6, TankUnits.Tonnes)
                    calStorageAmount >= 1E3 -> Pair(calStorageAmount / 1E3, TankUnits.Kilograms)
                    else -> Pair(calStorageAmount, TankUnits.Grams)
                }
            }
            // Tonne, pound and litre rates are never scaled. Only kilogram, gram, ounce,
            // millilitre, pint, quart and fluid ounce totals move up a unit.
            ApplicationRateUnits.tHa -> {
                Pair(calStorageAmount, TankUnits.Tonnes)
            }
            ApplicationRateUnits.lbHa -> {
                Pair(calStorageAmount, TankUnits.Pounds)
            }
            ApplicationRateUnits.ozHa -> {
                when {
                    // 16 ounces to the pound, so 40 oz becomes (2.5, Pounds).
                    calStorageAmount >= 16 -> Pair(calStorageAmount / 16, TankUnits.Pounds)
                    else -> Pair(calStorageAmount, TankUnits.Ounces)
                }
            }
            ApplicationRateUnits.lHa -> {
                Pair(calStorageAmount, TankUnits.Litres)
            }
            ApplicationRateUnits.mlHa -> {
                when {
                    calStorageAmount >= 1E3 -> Pair(calStorageAmount / 1E3, TankUnits.Litres)
                    else -> Pair(calStorageAmount, TankUnits.Millilitres)
                }
            }
            // Gram-per-acre totals go up only to kilograms, never to tonnes.
            ApplicationRateUnits.gAc -> {
                when {
                    calStorageAmount >= 1E3 -> Pair(calStorageAmount / 1E3, TankUnits.Kilograms)
                    else -> Pair(calStorageAmount, TankUnits.Grams)
                }
            }
            ApplicationRateUnits.lbAc -> {
                Pair(calStorageAmount, TankUnits.Pounds)
            }
            ApplicationRateUnits.ozAc -> {
                when {
                    calStorageAmount >= 16 -> Pair(calStorageAmount / 16, TankUnits.Pounds)
                    else -> Pair(calStorageAmount, TankUnits.Ounces)
                }
            }
            ApplicationRateUnits.ptAc -> {
                when {
                    // 8 pints to the gallon. Example: 20 pt gives 2.5 gal.
                    calStorageAmount >= 8 -> Pair(calStorageAmount / 8, TankUnits.Gallons)
                    else -> Pair(calStorageAmount, TankUnits.Pints)
                }
            }
            ApplicationRateUnits.qtAc -> {
                when {
                    // 4 quarts to the gallon, so 10 qt gives (2.5, Gallons).
                    calStorageAmount >= 4 -> Pair(calStorageAmount / 4, TankUnits.Gallons)
                    else -> Pair(calStorageAmount, TankUnits.Quarts)
                }
            }
            ApplicationRateUnits.flozAc -> {
                when {
                    // 128 fluid ounces to the gallon, so 256 fl oz gives (2.0, Gallons).
                    calStorageAmount >= 128 -> Pair(calStorageAmount / 128, TankUnits.Gallons)
                    else -> Pair(calStorageAmount, TankUnits.FluidOunces)
                }
            }
            else -> Pair(-1.0, TankUnits.Litres)
        }
    }

    /**
     * Returns, as text, the area one full tank covers: the tank capacity divided by the rate once
     * the rate is converted into the tank's unit. A rate or capacity at or below zero is rejected
     * first, which also keeps zero out of the divisor. Only the listed tank and rate unit pairs
     * give a number; other pairs leave "Units Mismatch".
     */
    fun computeArea(): String {
        if(rate <= 0) return "Invalid Input Rate"
        if(tankCapacity <= 0) return "Invalid Capacity"

        var area = "Units Mismatch"

        when(tankUnits) {
            TankUnits.Litres -> {
                when(rateUnits) {
                    ApplicationRateUnits.lHa -> {
                        // Per-hectare rates give a result labelled "ha" and per-acre rates one
                        // labelled "ac".
                        area = "${GeneralHelper.doubleToString(tankCapacity/rate)} ha"
                    }
                    ApplicationRateUnits.mlHa -> {
                        // Example: a 500 L tank at 2000 ml/ha covers 500 / (2000/1000) = 250 ha.
                        area = "${GeneralHelper.doubleToString(tankCapacity/(rate/1000))} ha"
                    }
                    else -> {}
                }
            }
            TankUnits.Gallons -> {
                when(rateUnits) {
                    ApplicationRateUnits.ptAc -> {
                        // Example: a 10 gal tank at 16 pt/ac covers 10 / (16/8) = 5 ac.
                        area = "${GeneralHelper.doubleToString(tankCapacity/(rate/8))} ac"
                    }
                    ApplicationRateUnits.qtAc -> {
                        area = "${GeneralHelper.doubleToString(tankCapacity/(rate/4))} ac"
                    }
                    ApplicationRateUnits.flozAc -> {
                        area = "${GeneralHelper.doubleToString(tankCapacity/(rate/128))} ac"
                    }
                    else -> {}
                }
            }
            TankUnits.Pounds -> {
                when(rateUnits) {
                    ApplicationRateUnits.lbHa -> {
                        area = "${GeneralHelper.doubleToString(tankCapacity/rate)} ha"
                    }
                    ApplicationRateUnits.ozHa -> {
                        area = "${GeneralHelper.doubleToString(tankCapacity/(rate/16))} ha"
                    }
                    ApplicationRateUnits.lbAc -> {
                        area = "${GeneralHelper.doubleToString(tankCapacity/(rate))} ac"
                    }
                    ApplicationRateUnits.ozAc -> {
                        area = "${GeneralHelper.doubleToString(tankCapacity/(rate/16))} ac"
                    }
                    else -> {}
                }
            }
            TankUnits.Tonnes -> {
                when(rateUnits) {
                    ApplicationRateUnits.gHa -> {
                        area = "${GeneralHelper.doubleToString(tankCapacity/(rate/1000000))} ha"
                    }
                    ApplicationRateUnits.kgHa -> {
                        // Example: a 2 t tank at 250 kg/ha covers 2 / (250/1000) = 8 ha.
                        area = "${GeneralHelper.doubleToString(tankCapacity/(rate/1000))} ha"
                    }
                    ApplicationRateUnits.tHa -> {
                        area = "${GeneralHelper.doubleToString(tankCapacity/rate)} ha"
                    }
                    else -> {}
                }
            }
            TankUnits.Kilograms -> {
                when(rateUnits) {
                    ApplicationRateUnits.gHa -> {
                        area = "${GeneralHelper.doubleToString(tankCapacity/(rate/1000))} ha"
                    }
                    ApplicationRateUnits.kgHa -> {
                        area = "${GeneralHelper.doubleToString(tankCapacity/rate)} ha"
                    }
                    ApplicationRateUnits.tHa -> {
                        // Tonnes per hectare are multiplied by 1000 to give kilograms, so 500 kg
                        // at 0.5 t/ha covers 500 / 500 = 1 ha.
                        area = "${GeneralHelper.doubleToString(tankCapacity/(rate*1000))} ha"
                    }
                    ApplicationRateUnits.gAc -> {
                        area = "${GeneralHelper.doubleToString(tankCapacity/(rate/1000))} ac"
                    }
                    else -> {}
                }
            }
            else -> {
                // Reached for tank units with no branch above, such as Grams or Millilitres.
                area = "Invalid Tank Units"
            }
        }

        return area
    }

}
