/*
 * Models one input added to an irrigation tank, keeping category and unit choices as enum ordinal
 * ints that match the stored database fields. An instance is built empty, from a database snapshot
 * map, or from a Parcel. update changes the local fields and then writes the same map to the given
 * reference. computeAmountTuple scales the rate by the converted area and steps up to a larger
 * tank unit once the total reaches that unit's size, and computeAmount formats the pair.
 */
package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference

class IrrigationInput() : Parcelable {
    var id = ""
    var category = IrrigationInputCategory.None.ordinal
    var categoryId = ""
    var name = ""
    /**
     * -1.0 marks an unset rate or amount; the snapshot constructor falls back to it when the field
     * is missing or not numeric.
     */
    var rate = -1.0
    var rateUnits = IrrigationRateUnits.lHa.ordinal
    var actualAmount = -1.0
    var actualAmountUnits = TankUnits.Tonnes.ordinal

    constructor(inId: String, data: HashMap<String, Any>) : this() {
        id = inId
        // Whole numbers come out of the database map as Long, so integer fields are narrowed with
        // toInt; a missing key or other type keeps the default.
        category = when (val cat = data["category"]) {
            is Long -> cat.toInt()
            else -> IrrigationInputCategory.None.ordinal
        }
        categoryId = when (val catId = data["categoryId"]) {
            is String -> catId
            else -> ""
        }
        name = when (val nm = data["name"]) {
            is String -> nm
            else -> ""
        }
        rate = when (val nm = data["rate"]) {
            is Long -> nm.toDouble()
            is Double -> nm
            else -> -1.0
        }
        rateUnits = when (val nm = data["rateUnits"]) {
            is Long -> nm.toInt()
            else -> IrrigationRateUnits.lHa.ordinal
        }
        actualAmount = when (val nm = data["actualAmount"]) {
            is Long -> nm.toDouble()
            is Double -> nm
            else -> -1.0
        }
        // The stored key is actualUnits, not actualAmountUnits; update reads the same key, so both
        // places must change together.
        actualAmountUnits = when (val nm = data["actualUnits"]) {
            is Long -> nm.toInt()
            else -> TankUnits.Tonnes.ordinal
        }
    }

    /**
     * Only keys present with the expected type change local fields, yet the whole map is sent to
     * ref as given; an empty map skips both.
     */
    fun update(updates: HashMap<String, Any>, ref: DatabaseReference) {
        if (updates.isNotEmpty()) {
            // Integer fields match Int here, not Long as in the snapshot constructor, so a Long
            // value leaves the local field unchanged while still being written.
            when (val cat = updates["category"]) {
                is Int -> category = cat
            }
            when (val catId = updates["categoryId"]) {
                is String -> categoryId = catId
            }
            when (val nm = updates["name"]) {
                is String -> name = nm
            }
            when (val nm = updates["rate"]) {
                is Long -> rate = nm.toDouble()
                is Double -> rate = nm
            }
            when (val nm = updates["rateUnits"]) {
                is Int -> rateUnits = nm
            }
            when (val nm = updates["actualAmount"]) {
                is Long -> actualAmount = nm.toDouble()
                is Double -> actualAmount = nm
            }
            when (val nm = updates["actualUnits"]) {
                is Int -> actualAmountUnits = nm
            }
            ref.updateChildren(updates)
        }
    }

    /**
     * IrrigationInputCategory.fromInt indexes its values array by ordinal, so an out-of-range
     * stored int throws rather than returning null.
     */
    fun category() = IrrigationInputCategory.fromInt(category)
    fun rateUnits() = IrrigationRateUnits.fromInt(rateUnits)
    fun actualAmountUnits() = TankUnits.fromInt(actualAmountUnits)

    //
    // Calculate Amount of Input to add to tank, based on:
    //      - the area to be covered by these inputs
    //      - the rate of application using these inputs
    //
    fun computeAmount(areaToCover:Double):String {
        // Joins the formatted number and the unit's short label with one space.
        val calculate = computeAmountTuple(areaToCover)
        return "${GeneralHelper.doubleToString(calculate.first)} ${calculate.second.short()}"
    }

    //
    // Calculate Amount of Input to add to tank, based on:
    //      - the area to be covered by these inputs
    //      - the rate of application using these inputs
    //
    fun computeAmountTuple(areaToCover:Double): Pair<Double,TankUnits> {
        // Example for mlHa: a converted area of 2 and rate 750 give 1500 mL, which becomes (1.5,
        // Litres); rate 400 gives 800 and stays (800, Millilitres).
        val sprayUnitCalculation = (rateUnits().convertArea(areaToCover) * rate)
        // The when has no else, so it must cover every IrrigationRateUnits constant; a new rate
        // unit will not compile until it gets a branch.
        return  when (rateUnits()) {
            IrrigationRateUnits.mlHa ->
                if (sprayUnitCalculation >= 1000.0)
                   Pair(sprayUnitCalculation / 1000, TankUnits.Litres)
                else
                    Pair(sprayUnitCalculation, TankUnits.Millilitres)
            IrrigationRateUnits.lHa ->
                Pair(sprayUnitCalculation, TankUnits.Litres)
            IrrigationRateUnits.gHa ->
                if (sprayUnitCalculation >= 1000.0)
                    Pair(sprayUnitCalculation / 1000, TankUnits.Kilograms)
                else
                    Pair(sprayUnitCalculation, TankUnits.Grams)
            IrrigationRateUnits.kgHa ->
                Pair(sprayUnitCalculation, TankUnits.Kilograms)
            // Each threshold equals its divisor, so a result never shows a full larger unit in the
            // smaller one: 16 oz to the pound here.
            IrrigationRateUnits.ozHa ->
                if (sprayUnitCalculation >= 16.0)
                    Pair(sprayUnitCalculation / 16, TankUnits.Pounds)
                else
                    Pair(sprayUnitCalculation, TankUnits.Ounces)
            IrrigationRateUnits.lbHa ->
                Pair(sprayUnitCalculation, TankUnits.Pounds)
            // 128 fluid ounces, 4 quarts or 8 pints make a gallon; e.g. 256 fl oz becomes (2.0,
            // Gallons).
            IrrigationRateUnits.flozAc ->
                if (sprayUnitCalculation >= 128.0)
                    Pair(sprayUnitCalculation / 128, TankUnits.Gallons)
                else
                    Pair(sprayUnitCalculation, TankUnits.FluidOunces)
            IrrigationRateUnits.qtAc ->
                if (sprayUnitCalculation >= 4.0)
                    Pair(sprayUnitCalculation / 4, TankUnits.Gallons)
                else
                    Pair(sprayUnitCalculation, TankUnits.Quarts)
            IrrigationRateUnits.ptAc ->
                if (sprayUnitCalculation >= 8.0)
                    Pair(sprayUnitCalculation / 8, TankUnits.Gallons)
                else
                    Pair(sprayUnitCalculation, TankUnits.Pints)
            IrrigationRateUnits.gAc ->
                if (sprayUnitCalculation >= 1000.0)
                    Pair(sprayUnitCalculation / 1000, TankUnits.Kilograms)
                else
                    Pair(sprayUnitCalculation, TankUnits.Grams)
            IrrigationRateUnits.ozAc ->
                if (sprayUnitCalculation >= 16.0)
                    Pair(sprayUnitCalculation / 16, TankUnits.Pounds)
                else
                    Pair(sprayUnitCalculation, TankUnits.Ounces)
            IrrigationRateUnits.lbAc ->
                Pair(sprayUnitCalculation, TankUnits.Pounds)
        }
    }

    /**
     * Copies field by field; every field is a String, Int or Double, so the copy shares nothing
     * mutable with this instance.
     */
    fun copy(): IrrigationInput {
        val c = IrrigationInput()
        c.id = this.id
        c.category = this.category
        c.categoryId = this.categoryId
        c.name = this.name
        c.rate = this.rate
        c.rateUnits = this.rateUnits
        c.actualAmount = this.actualAmount
        c.actualAmountUnits = this.actualAmountUnits
        return c
    }

    /* PARCEL CONSTRUCTION
	---------------------------------------------------------------------------------------------------- */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Parcel fields carry no names, so this write order must match the read order in the
        // Parcel constructor exactly.
        parcel.writeString(id)
        parcel.writeInt(category)
        parcel.writeString(categoryId)
        parcel.writeString(name)
        parcel.writeDouble(rate)
        parcel.writeInt(rateUnits)
        parcel.writeDouble(actualAmount)
        parcel.writeInt(actualAmountUnits)
    }

    override fun describeContents(): Int { return 0 }

    /**
     * The companion must be named CREATOR for Android to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<IrrigationInput> {
        override fun createFromParcel(parcel: Parcel): IrrigationInput { return IrrigationInput(parcel) }
        override fun newArray(size: Int): Array<IrrigationInput?> { return arrayOfNulls(size) }
    }

    constructor(parcel:Parcel) : this() {
        // readString can return null, so the empty string is substituted to keep the fields
        // non-null.
        id = parcel.readString() ?: ""
        category = parcel.readInt()
        categoryId = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        rate = parcel.readDouble()
        rateUnits = parcel.readInt()
        actualAmount = parcel.readDouble()
        actualAmountUnits = parcel.readInt()
    }
}
