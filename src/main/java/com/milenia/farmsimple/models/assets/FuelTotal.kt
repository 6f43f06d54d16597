/*
 * Totals the fuel tanks that hold one fuel type into capacity, contents and free space, and
 * carries the result between Android components as a Parcelable. Tanks join through addFuelTank,
 * and tickets are routed to a tank by its id. addFuelTank and addTicket leave the totals
 * unchanged, so callers must run computeFuelTankAmounts afterwards. removeTicket runs
 * computeFuelTankAmounts itself unless refresh is false.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable

import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.utils.GeneralHelper

class FuelTotal() : Parcelable {
    var fuelType = FuelType.Diesel
    var fuelTanks: ArrayList<FuelTank> = arrayListOf()
    var capacity = 0.0
    var contents = 0.0
    var free = 0.0

    /**
     * Reads the fields in the order writeToParcel writes them: type ordinal, the three totals,
     * then the tank list.
     */
    constructor(parcel: Parcel) : this() {
        fuelType = FuelType.fromInt(parcel.readInt())
        capacity = parcel.readDouble()
        contents = parcel.readDouble()
        free = parcel.readDouble()
        fuelTanks = parcel.readArrayList(FuelTank::class.java.classLoader) as ArrayList<FuelTank>
    }

    constructor(fuelType: FuelType) : this() {
        this.fuelType = fuelType
        capacity = 0.0
        contents = 0.0
        free = 0.0
        fuelTanks.clear()
    }

    fun computeFuelTankAmounts() {
        capacity = 0.0
        contents = 0.0
        free = 0.0

        // Totals are expressed in the user's configured fuel units
        fuelTanks.forEach { fuelTank ->
            capacity += fuelTank.convertCapacity(GeneralHelper.general.fuelUnits())
            // Each tank converts to the same unit, so tanks recorded in different units can be
            // summed.
            contents += fuelTank.convertTotal(GeneralHelper.general.fuelUnits())
        }
        // Free space is derived here: capacity 1000 and contents 350 give 650.
        free = capacity - contents
    }

    fun addFuelTank(fuelTank: FuelTank) {
        var found = -1
        fuelTanks.forEachIndexed { idx, it ->
            if (it.id == fuelTank.id) {
                found = idx
                // A tank with a matching id returns from the whole method at once, so the list is
                // left as it was and the existing entry is not replaced.
                return@addFuelTank
            }
        }
        if (!(found != -1)) {
            fuelTanks.add(fuelTank)
        }
    }

    fun addTicket(tankId: String, ticket: FuelTicket) {
        // An unknown tank id is ignored, and the totals are not recomputed here.
        fuelTanks.firstOrNull { it.id == tankId }?.addTicket(ticket)
    }

    /**
     * Passing false skips the recompute, for example to remove several tickets and recompute once
     * at the end.
     */
    fun removeTicket(tankId: String, ticket: FuelTicket, refresh: Boolean = true) {
        fuelTanks.firstOrNull { it.id == tankId }?.let { tank ->
            tank.removeTicket(ticket)
            if (refresh) {
                computeFuelTankAmounts()
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(fuelType.ordinal)
        parcel.writeDouble(capacity)
        parcel.writeDouble(contents)
        parcel.writeDouble(free)
        parcel.writeList(fuelTanks)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FuelTotal> {
        override fun createFromParcel(parcel: Parcel): FuelTotal {
            return FuelTotal(parcel)
        }

        override fun newArray(size: Int): Array<FuelTotal?> {
            return arrayOfNulls(size)
        }
    }
}
