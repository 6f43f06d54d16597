/*
 * Aggregates one cultivar's silos and contracts into tonnage totals: capacity, contents and free
 * space come from the silos, and contracted, delivered and remaining amounts come from the
 * contracts. Each silo and each contract is added only once, matched by id, and the totals change
 * only when the two compute methods are called. Each method recomputes uncommitted from the
 * other's latest result, so the totals are consistent only after both have run since the last
 * change.
 */
package com.milenia.farmsimple.models.assets

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.models.SiloUnits
import com.milenia.farmsimple.models.inventory.Contract
import kotlin.math.max

class CultivarTotal() : Parcelable {
    var id          = ""
    var cultivarId  = ""
    var cultivarName= ""
    var silos: ArrayList<Silo> = arrayListOf()
    var contracts: ArrayList<Contract> = arrayListOf()
    var grainWeight = 0.0             // The grain weight of the cultivar
    var capacity    = 0.0             // The calculated total capacity (across all silos)
    var contents    = 0.0             // The calculated total contents (across all silos)
    var free        = 0.0             // The calculated total free space (across all silos)
    var contracted  = 0.0             // The calculated sum of contracts agreed into
    var delivered   = 0.0             // The calculated sum of contracts delivered
    var remaining   = 0.0             // The calculated sum of contracts remaining to be delivered
    var uncommitted = 0.0             // The calculated total uncommitted grain

    /**
     * Must read in the same order writeToParcel writes: the ids and name, the eight doubles, then
     * the silos and contracts.
     */
    constructor(parcel: Parcel) : this() {
        id          = parcel.readString() ?: ""
        cultivarId  = parcel.readString() ?: ""
        cultivarName = parcel.readString() ?: ""
        grainWeight = parcel.readDouble()
        capacity    = parcel.readDouble()
        contents    = parcel.readDouble()
        free        = parcel.readDouble()
        contracted  = parcel.readDouble()
        delivered   = parcel.readDouble()
        remaining   = parcel.readDouble()
        uncommitted = parcel.readDouble()
        silos       = parcel.readArrayList(Silo::class.java.classLoader) as ArrayList<Silo>
        contracts   = parcel.readArrayList(Contract::class.java.classLoader) as ArrayList<Contract>
    }

    /**
     * Starts a total for one cultivar with every sum at zero; a null weight falls back to 80.0.
     * The id field stays empty here.
     */
    constructor(id: String, name: String, weight: Double?) : this() {
        cultivarId      = id
        cultivarName    = name
        grainWeight     = weight ?: 80.0
        capacity        = 0.0
        contents        = 0.0
        free            = 0.0
        contracted      = 0.0
        delivered       = 0.0
        remaining       = 0.0
        uncommitted     = 0.0

        silos.clear()
        contracts.clear()
    }

    /**
     * Sums contract quantities and fulfilled amounts, then derives remaining and uncommitted. For
     * example, contents of 100 with one contract for 60, of which 20 is fulfilled, gives remaining
     * 40 and uncommitted 60. The contents value is whatever the last computeSiloAmounts left.
     */
    fun computeContractAmounts() {
        contracted      = 0.0
        delivered       = 0.0
        remaining       = 0.0
        uncommitted     = 0.0

        contracts.forEach {contract ->
            contracted  += contract.quantity
            delivered   += contract.getTotalFulfilled()
        }

        remaining   = contracted - delivered
        uncommitted = contents - remaining
    }

    /**
     * Totals silo capacity and used space in tonnes, and a silo reporting negative usage counts as
     * 0. For example, capacity 150 with usages of 100 and -5 gives contents 100 and free 50.
     * Uncommitted uses the remaining value left by the last computeContractAmounts.
     */
    fun computeSiloAmounts() {
        capacity    = 0.0
        contents    = 0.0
        free        = 0.0
        uncommitted = 0.0

        silos.forEach {silo ->
            capacity  += silo.convertCapacity(SiloUnits.Tonnes)
            contents  += max(0.0, silo.getCurrentUsed(SiloUnits.Tonnes))
        }

        free        = capacity - contents
        uncommitted = contents - remaining
    }

    /**
     * Ignores a silo whose id is already present, so the same silo is never counted twice; the
     * totals are not refreshed here.
     */
    fun addSilo(silo: Silo) {
        if (silos.firstOrNull { it.id == silo.id } == null) {
            silos.add(silo)
        }
    }

    /**
     * Uses the same id check as addSilo, applied to contracts.
     */
    fun addContract(contract: Contract) {
        if (contracts.firstOrNull { it.id == contract.id } == null) {
            contracts.add(contract)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(cultivarId)
        parcel.writeString(cultivarName)
        parcel.writeDouble(grainWeight)
        parcel.writeDouble(capacity)
        parcel.writeDouble(contents)
        parcel.writeDouble(free)
        parcel.writeDouble(contracted)
        parcel.writeDouble(delivered)
        parcel.writeDouble(remaining)
        parcel.writeDouble(uncommitted)
        parcel.writeList(silos)
        parcel.writeList(contracts)
    }

    companion object CREATOR : Parcelable.Creator<CultivarTotal> {
        override fun createFromParcel(parcel: Parcel): CultivarTotal {
            return CultivarTotal(parcel)
        }

        override fun newArray(size: Int): Array<CultivarTotal?> {
            return arrayOfNulls(size)
        }
    }
}
