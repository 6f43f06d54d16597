package com.milenia.farmsimple.models.activities

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.models.inventory.TicketChemicalBatchNo
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference

/**
 * One chemical in a spray log, with its label rate, tank amount, sprayed amount and batch numbers.
 * Numeric fields start at -1.0 and keep it when a source omits them.
 */
class SprayLogChemical() : Parcelable {
    // ---------------------------------------- Variable Declarations ----------------------------------------
    var id: String = ""                                           // Chemical Content Id
    var chemId: String = ""                                       // Chemical ID
    var name: String = ""                                         // Chemical Name
    var resistanceGroup: String = ""                              // Chemical resistance group

    // Label application rate
    var applicationRate: Double = -1.0                            // Application rate on chemical label
    var applicationRateUnits: ApplicationRateUnits =
        ApplicationRateUnits.mlHa                                 // Application rate units on the chemical label

    // How much chemical the user put in the tank
    var totalInTank: Double = -1.0                                // How much chemical the user put in the tank
    var tankUnits: TankUnits = TankUnits.Litres                   // Units of the amount of chemical the user put in the tank

    // How much chemical was actually sprayed (from the label application rate type)
    var actualAmount: Double = -1.0                               // How much of the chemical was actually sprayed
    var actualUnits: TankUnits = TankUnits.Litres                 // Units of the amount of chemical sprayed

    // BatchNumber
    var batchNos: ArrayList<TicketChemicalBatchNo> = arrayListOf()// Chemical batch number for the tank for a particular chemical


    // ---------------------------------------- Initialisation ----------------------------------------
    // Parcelable readers
    constructor(parcel: Parcel) : this() {
        // Reads must follow the exact order of writeToParcel. A missing string falls back to "" so
        // the non-null fields never hold null.
        id = parcel.readString() ?: ""
        chemId = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        resistanceGroup = parcel.readString() ?: ""
        applicationRate = parcel.readDouble()
        applicationRateUnits = ApplicationRateUnits.fromInt(parcel.readInt())
        totalInTank = parcel.readDouble()
        tankUnits = TankUnits.fromInt(parcel.readInt())
        actualAmount = parcel.readDouble()
        actualUnits = TankUnits.fromInt(parcel.readInt())

        // readArrayList returns an untyped list, so the cast to the element type cannot be checked
        // at runtime.
        @Suppress("UNCHECKED_CAST")
        batchNos = parcel.readArrayList(TicketChemicalBatchNo::class.java.classLoader)
                as ArrayList<TicketChemicalBatchNo>
    }

    // Firebase reader
    constructor(inputId: String, data: HashMap<String, Any>) : this() {
        id = inputId

        // Read in the data if it is present
        data.let {
            val dataId = "chemId"
            val chemIdTmp = it[dataId]                              // Handle saving data as the id
            if (chemIdTmp is String) chemId = chemIdTmp
        }

        data.let {
            val dataId = "name"
            val nameTmp = it[dataId]                                // Handle saving data as the name
            if (nameTmp is String) name = nameTmp
        }

        data.let {
            val dataId = "resistanceGroup"
            val resistanceGroupTmp = it[dataId]                     // Handle saving data as the resistance Group
            if (resistanceGroupTmp is String) resistanceGroup = resistanceGroupTmp
        }

        data.let {
            val dataId = "applicationRate"
            val applicationRateTmp = it[dataId]
            // The database hands back whole numbers as Long and fractional ones as Double, so both
            // are accepted. A missing or other-typed value leaves the field at its default.
            if (applicationRateTmp is Long) applicationRate = applicationRateTmp.toDouble()
            else if (applicationRateTmp is Double) applicationRate = applicationRateTmp
        }

        data.let {
            val dataId = "applicationRateUnits"
            val applicationRateUnitsTmp = it[dataId]
            // Long comes from the database and Int from maps built in memory. Either one is mapped
            // through fromInt.
            if (applicationRateUnitsTmp is Long) applicationRateUnits =
                    ApplicationRateUnits.fromInt(applicationRateUnitsTmp.toInt())
            else if (applicationRateUnitsTmp is Int) applicationRateUnits =
                    ApplicationRateUnits.fromInt(applicationRateUnitsTmp)
        }

        data.let {
            val dataId = "totalInTank"
            val totalInTankTmp = it[dataId]
            if (totalInTankTmp is Long) totalInTank = totalInTankTmp.toDouble()
            else if (totalInTankTmp is Double) totalInTank = totalInTankTmp
        }

        data.let {
            val dataId = "tankUnits"
            val tankUnitsTmp = it[dataId]
            if (tankUnitsTmp is Long) tankUnits =
                    TankUnits.fromInt(tankUnitsTmp.toInt())
            else if (tankUnitsTmp is Int) tankUnits =
                    TankUnits.fromInt(tankUnitsTmp)
        }

        data.let {
            val dataId = "actualAmount"
            val actualAmountTmp = it[dataId]
            if (actualAmountTmp is Long) actualAmount = actualAmountTmp.toDouble()
            else if (actualAmountTmp is Double) actualAmount = actualAmountTmp
        }

        data.let {
            val dataId = "actualUnits"
            val actualUnitsTmp = it[dataId]
            if (actualUnitsTmp is Long) actualUnits =
                    TankUnits.fromInt(actualUnitsTmp.toInt())
            else if (actualUnitsTmp is Int) actualUnits =
                    TankUnits.fromInt(actualUnitsTmp)
        }

        data.let {
            val dataId = "batchNos"
            val batchNoTmp = it[dataId]
            // The map form is keyed by batch id. Entries whose key is not a String or whose value
            // is not a map are skipped. Duplicate ids are dropped by appendBatchNo.
            if (batchNoTmp is HashMap<*, *>) {
                // UPDATED SYSTEM FOR MULTIPLE BATCH NOS
                batchNos.clear()

                for (batchNo in batchNoTmp) {
                    val key: Any? = batchNo.key
                    val value: Any? = batchNo.value
                    if (key is String && value is HashMap<*, *>) appendBatchNo(
                        TicketChemicalBatchNo(
                            key, value as HashMap<String, Any>
                        )
                    )
                }
            } else {
                // LEGACY SINGLE BATCH NO
                val dataId = "batchNo"
                // The single "batchNo" string is only read when "batchNos" is not a map, so the
                // map form wins when both are present.
                val legacyBatchNoTmp = it[dataId]
                if (legacyBatchNoTmp is String) {
                    // A legacy value becomes one entry with chemId as its first two constructor
                    // arguments. It is skipped unless both chemId and the batch string are
                    // non-empty.
                    if (chemId.isNotEmpty() && legacyBatchNoTmp.isNotEmpty()) {
                        appendBatchNo(
                            TicketChemicalBatchNo(
                                chemId, chemId, legacyBatchNoTmp, ""
                            )
                        )
                    }
                }
            }
        }
    }

    // ---------------------------------------- Parcelable Requirements ----------------------------------------
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Every field is written in the same order the Parcel constructor reads it back. Adding,
        // removing or reordering a write without the matching read shifts every later value.
        parcel.writeString(id)
        parcel.writeString(chemId)
        parcel.writeString(name)
        parcel.writeString(resistanceGroup)
        parcel.writeDouble(applicationRate)
        // Units are written as their ordinal and read back through fromInt, so the two must stay
        // in step. Reordering the enum constants changes what a written number decodes to.
        parcel.writeInt(applicationRateUnits.ordinal)
        parcel.writeDouble(totalInTank)
        parcel.writeInt(tankUnits.ordinal)
        parcel.writeDouble(actualAmount)
        parcel.writeInt(actualUnits.ordinal)
        parcel.writeList(batchNos)
    }

    @Suppress("UNUSED")
    override fun describeContents(): Int {
        // No file descriptors are written to the parcel, so there are no special contents to
        // report.
        return 0
    }

    /**
     * The companion is named CREATOR so Android finds the static CREATOR field that every
     * Parcelable needs.
     */
    companion object CREATOR : Parcelable.Creator<SprayLogChemical> {
        override fun createFromParcel(parcel: Parcel): SprayLogChemical {
            return SprayLogChemical(parcel)
        }

        override fun newArray(size: Int): Array<SprayLogChemical?> {
            return arrayOfNulls(size)
        }
    }

    // ---------------------------------------- Functions ----------------------------------------

    /**
     * Updates the chemical in firebase with new data
     * @param updates The updated data for the chemical
     * @param ref The reference in firebase to update
     */
    fun update(updates: HashMap<String, Any>, ref: DatabaseReference) {
        // Check if the data is empty
        if (updates.isNotEmpty()) {
            // Update all of the local instances if the new data is present
            val chemIdUpdate = updates["chemId"]                      // Chemical Id
            if (chemIdUpdate is String) chemId = chemIdUpdate

            val nameUpdate = updates["name"]                          // Chemical Name
            if (nameUpdate is String) name = nameUpdate

            val resistanceGroupUpdate = updates["resistanceGroup"]    // Chemical resistance group
            if (resistanceGroupUpdate is String) resistanceGroup = resistanceGroupUpdate

            val applicationRateUpdate = updates["applicationRate"]    // Application Rate
            if (applicationRateUpdate is Long) applicationRate = applicationRateUpdate.toDouble()
            else if (applicationRateUpdate is Double) applicationRate = applicationRateUpdate

            val applicationRateUnitsUpdate = updates["applicationRateUnits"]  // Application Rate Units
            // Only an Int is taken here. A Long value leaves the units unchanged locally, although
            // it is still sent to the database below.
            if (applicationRateUnitsUpdate is Int) applicationRateUnits =
                ApplicationRateUnits.fromInt(applicationRateUnitsUpdate)

            val totalInTankUpdate = updates["totalInTank"]            // Total In Tank
            if (totalInTankUpdate is Long) totalInTank = totalInTankUpdate.toDouble()
            else if (totalInTankUpdate is Double) totalInTank = totalInTankUpdate

            val tankUnitsUpdate = updates["tankUnits"]                // Tank Units
            if (tankUnitsUpdate is Int) tankUnits = TankUnits.fromInt(tankUnitsUpdate)

            val actualAmountUpdate = updates["actualAmount"]          // Actual Amount
            if (actualAmountUpdate is Long) actualAmount = actualAmountUpdate.toDouble()
            else if (actualAmountUpdate is Double) actualAmount = actualAmountUpdate

            val actualUnitsUpdate = updates["actualUnits"]            // Actual Units
            if (actualUnitsUpdate is Int) actualUnits = TankUnits.fromInt(actualUnitsUpdate)

            // Update the batchNos that came with the ticket
            val batchNoUpdateTmp = updates["batchNos"]
            // When "batchNos" is present, the local list is replaced entirely by its valid
            // entries. When it is absent, the list is kept.
            if (batchNoUpdateTmp is HashMap<*, *>) {
                batchNos.clear()

                for (batchNo in batchNoUpdateTmp) {
                    val key: Any? = batchNo.key
                    val value: Any? = batchNo.value
                    if (key is String && value is HashMap<*, *>) appendBatchNo(
                        TicketChemicalBatchNo(
                            key, value as HashMap<String, Any>
                        )
                    )
                }
            }

            // Update the firebase version
            ref.updateChildren(updates)
        }
    }

    /**
     * Creates an exact copy of this object
     *
     * @return The copy of this object
     */
    fun copy(): SprayLogChemical {
        // Create a brand new object
        val newChem = SprayLogChemical()

        // Copy all the instance variables over
        newChem.id = id
        newChem.chemId = chemId
        newChem.name = name
        newChem.resistanceGroup = resistanceGroup
        newChem.applicationRate = applicationRate
        newChem.applicationRateUnits = applicationRateUnits
        newChem.totalInTank = totalInTank
        newChem.tankUnits = tankUnits
        newChem.actualAmount = actualAmount
        newChem.actualUnits = actualUnits

        // The copy gets its own list, but it holds the same TicketChemicalBatchNo objects. Entries
        // with repeated ids are collapsed to the first one.
        if (batchNos.isNotEmpty()) {
            for (newBatchNo in batchNos) {
                newChem.appendBatchNo(newBatchNo)
            }
        }
        return newChem
    }

    /**
     * Appends a chemical batch number to the ticket
     *
     * @param inputBatchNo The new chemical batch number to append
     */
    fun appendBatchNo(inputBatchNo: TicketChemicalBatchNo) {
        // Check if this batch number is already assigned to this chemical
        var batchNoFound = false
        // Matching is by id only, and the first entry with an id is kept. A later one with the
        // same id is ignored even if its other fields differ.
        for (batchNo in batchNos) {
            if (batchNo.id == inputBatchNo.id) batchNoFound = true
        }

        // Only continue if a matching batch no has not been found
        if (!batchNoFound) batchNos.add(inputBatchNo)
    }

    /**
     * Appends a list chemical batch numbers to the ticket
     *
     * @param inputBatchNos The list of new chemical batch numbers to append to the ticket
     */
    fun appendBatchNos(inputBatchNos: ArrayList<TicketChemicalBatchNo>) {
        for (newBatchNo in inputBatchNos) {
            // Check if this batch number is already assigned to this chemical
            var batchNoFound = false
            // batchNos grows as the loop runs, so duplicates within inputBatchNos are dropped too
            // and only the first of them is added.
            for (batchNo in batchNos) {
                if (batchNo.id == newBatchNo.id) batchNoFound = true
            }

            // Only continue if a matching batch no has not been found
            if (!batchNoFound) batchNos.add(newBatchNo)
        }
    }

    /**
     * Updates or adds a new batch number to the chemical
     * @param inputBatchNo The chemical batch number to add
     */
    fun updateChemicalBatchNo(oldId: String, inputBatchNo: TicketChemicalBatchNo) {
        // With oldId given, the entry holding oldId is replaced, which lets a batch change its id.
        // When oldId is not found, the new entry is added instead.
        if (oldId.isNotEmpty()) {
            val index = batchNos.indexOfFirst { batchNo ->
                batchNo.id == oldId
            }

            // Replace the old batch no with the new one
            if (index > -1) batchNos[index] = inputBatchNo
            else batchNos.add(inputBatchNo)
        } else {
            // With no oldId, matching is on the new entry's own id. Only the first match is
            // replaced.
            val index = batchNos.indexOfFirst { batchNo ->
                batchNo.id == inputBatchNo.id
            }

            if (index >= 0) batchNos[index] = inputBatchNo
            else batchNos.add(inputBatchNo)
        }
    }

    /**
     * Removes a chemical batch no from the ticket
     * @param id The id of the chemical batch no to remove
     */
    fun removeChemicalBatchNo(id: String) {
        // Only the first entry with this id is removed. An unknown id changes nothing.
        val index = batchNos.indexOfFirst { batchNo ->
            batchNo.id == id
        }
        if (index >= 0) batchNos.removeAt(index)
    }

    /**
     * Removes all batch numbers for the chemical
     * @param id The id of the chemical to remove the batch no for
     */
    fun removeAllBatchNoForChem(id: String) {
        // Matches are collected first so the list is not changed while it is being iterated.
        val tmpBatchNosToRemove = batchNos.filter { batchNo ->
            batchNo.chemId == id
        }

        // Remove the batch no from the data
        if (tmpBatchNosToRemove.isNotEmpty()) {
            for (batchNo in tmpBatchNosToRemove) {
                batchNos.remove(batchNo)
            }
        }
    }

    /**
     * Computes the amount of chemical that should be in the tank in the same consistant units
     * scaled to the amount of water in the tank for the percentage of water application rate
     *
     * @param waterInTank The amount of water in the tank
     * @param tankUnits The units of the water in the tank
     * @param chemUnits The units of the chemical that should go in the tank
     *
     * @return The pair that contains the computed chemical, and the units it is in ([Pair])
     */
    private fun computeAmountPerPercentageWater(
        waterInTank: Double, tankUnits: TankUnits,
        chemUnits: TankUnits
    ): Pair<Double, TankUnits> {
        // The rate is a percentage of the water volume. For example, 500 water units at a rate of
        // 2 gives 10 units of chemical, in the tank's units before any conversion.
        val chem = waterInTank * applicationRate / 100
        return when (tankUnits) {
            TankUnits.Gallons -> {
                when (chemUnits) {
                    // Continue with the same values
                    TankUnits.Gallons -> Pair(chem, TankUnits.Gallons)

                    // Convert gallons to pounds
                    TankUnits.Pounds, TankUnits.Ounces -> Pair(
                        chem * 8.34,
                        TankUnits.Pounds
                    )

                    // Convert gallons to litres
                    TankUnits.Litres -> Pair(
                        chemUnits.gallonsToLitres(chem),
                        TankUnits.Litres
                    )

                    // Convert gallons to litres, given in kilograms
                    TankUnits.Grams, TankUnits.Kilograms -> Pair(
                        chemUnits.gallonsToLitres(chem),
                        TankUnits.Kilograms
                    )

                    else -> Pair(chem, TankUnits.Gallons)
                }
            }
            TankUnits.Litres -> {
                when (chemUnits) {
                    TankUnits.Gallons -> Pair(
                        chemUnits.litresToGallons(chem),
                        TankUnits.Gallons
                    )

                    // Litres are turned into gallons first and then into pounds at 8.34 per
                    // gallon.
                    TankUnits.Ounces, TankUnits.Pounds -> Pair(
                        chemUnits.litresToGallons(chem) * 8.34,
                        TankUnits.Pounds
                    )

                    // If they are both volume based values continue with same values
                    TankUnits.Litres -> Pair(chem, TankUnits.Litres)

                    // Weight based chemicals keep the same value in kilograms
                    TankUnits.Grams, TankUnits.Kilograms -> Pair(chem, TankUnits.Kilograms)

                    else -> Pair(chem, TankUnits.Litres)
                }
            }
            else -> Pair(chem, tankUnits)
        }
    }

    /**
     * Computes the amount of chemical that should be in the tank in the same units scaled to the
     * area to spray or amount of water in the tank (for percentage of water application type)
     * @param waterInTank The amount of water in the tank in the current tank units
     * @param areaToSpray The area that needs to be sprayed in the area units set by the user
     * @param tankUnits The units of the volume of the tank
     * @param chemUnits The units of the chemical that should go in the tank
     *
     * @return The data representing the amount that should go in the tank, and the units for the new
     * chemical amount in the tank, an amount of -1.0 if the amount is unable to be computed
     */
    fun computeAmount(
        waterInTank: Double, areaToSpray: Double, tankUnits: TankUnits,
        chemUnits: TankUnits
    ): Pair<Double, TankUnits> {
        // chemUnits is only used in the percentageOfWater case. Every other rate type picks its
        // output units from applicationRateUnits alone.
        when (applicationRateUnits) {
            ApplicationRateUnits.percentageOfWater -> {
                return computeAmountPerPercentageWater(waterInTank, tankUnits, chemUnits)
            }
            ApplicationRateUnits.ml100L, ApplicationRateUnits.L1000L, ApplicationRateUnits.kg1000L -> {
                // Rates given per volume of water scale with the water in the tank rather than the
                // area.
                val chem = applicationRateUnits
                    .convertVolume(waterInTank, tankUnits) * applicationRate
                when (applicationRateUnits) {
                    ApplicationRateUnits.ml100L -> {
                        // 1000 mL or more is shown in litres, so 1500 mL is returned as 1.5 L.
                        return if (chem >= 1000) {
                            Pair(chem / 1000, TankUnits.Litres)
                        } else {
                            Pair(chem, TankUnits.Millilitres)
                        }
                    }

                    ApplicationRateUnits.L1000L -> {
                        return Pair(chem, TankUnits.Litres)
                    }

                    ApplicationRateUnits.kg1000L -> {
                        return Pair(chem, TankUnits.Kilograms)
                    }

                    else -> {
                        return Pair(chem, TankUnits.Kilograms)
                    }
                }
            }
            else -> {
                // Convert the area to spray into the area units of the application rate
                val tmpAreaToSprayInHectares = applicationRateUnits.convertArea(areaToSpray)

                val chem = tmpAreaToSprayInHectares * applicationRate

                when (applicationRateUnits) {
                    ApplicationRateUnits.mlHa -> {
                        return if (chem >= 1000) {
                            Pair(chem / 1000, TankUnits.Litres)
                        } else {
                            Pair(chem, TankUnits.Millilitres)
                        }
                    }

                    ApplicationRateUnits.lHa -> {
                        return Pair(chem, TankUnits.Litres)
                    }

                    ApplicationRateUnits.gHa -> {
                        return if (chem >= 1000) {
                            Pair(chem / 1000, TankUnits.Kilograms)
                        } else {
                            Pair(chem, TankUnits.Grams)
                        }
                    }

                    ApplicationRateUnits.kgHa -> {
                        return Pair(chem, TankUnits.Kilograms)
                    }

                    ApplicationRateUnits.ozHa -> {
                        // 16 oz or more is returned as pounds, so 24 oz becomes 1.5 lb.
                        return if (chem >= 16) {
                            Pair(chem / 16, TankUnits.Pounds)
                        } else {
                            Pair(chem, TankUnits.Ounces)
                        }
                    }

                    ApplicationRateUnits.lbHa -> {
                        return Pair(chem, TankUnits.Pounds)
                    }

                    ApplicationRateUnits.flozAc -> {
                        // 128 fl oz make a gallon, so 192 fl oz is returned as 1.5 gal.
                        return if (chem >= 128) {
                            Pair(chem / 128, TankUnits.Gallons)
                        } else {
                            Pair(chem, TankUnits.FluidOunces)
                        }
                    }

                    ApplicationRateUnits.qtAc -> {
                        // 4 quarts make a gallon, so 6 qt is returned as 1.5 gal.
                        return if (chem >= 4) {
                            Pair(chem / 4, TankUnits.Gallons)
                        } else {
                            Pair(chem, TankUnits.Quarts)
                        }
                    }

                    ApplicationRateUnits.ptAc -> {
                        // 8 pints make a gallon, so 12 pt is returned as 1.5 gal.
                        return if (chem >= 8) {
                            Pair(chem / 8, TankUnits.Gallons)
                        } else {
                            Pair(chem, TankUnits.Pints)
                        }
                    }

                    ApplicationRateUnits.gAc -> {
                        // 1000 g or more is returned in kilograms, so 2500 g becomes 2.5 kg.
                        return if (chem >= 1000) {
                            Pair(chem / 1000, TankUnits.Kilograms)
                        } else {
                            Pair(chem, TankUnits.Grams)
                        }
                    }

                    ApplicationRateUnits.ozAc -> {
                        return if (chem >= 16) {
                            Pair(chem / 16, TankUnits.Pounds)
                        } else {
                            Pair(chem, TankUnits.Ounces)
                        }
                    }

                    ApplicationRateUnits.lbAc -> {
                        return Pair(chem, TankUnits.Pounds)
                    }

                    ApplicationRateUnits.tHa -> {
                        return Pair(chem, TankUnits.Tonnes)
                    }

                    else -> {
                        // -1.0 marks a rate unit this method cannot handle. computeAmountString
                        // checks for exactly this value.
                        return Pair(-1.0, TankUnits.Kilograms)
                    }
                }
            }
        }
    }

    /**
     * Computes the amount of chemical that should be in the tank scaled to the area to spray
     * or amount of water in the tank (for percentage of water application type)
     * @param waterInTank The amount of water in the tank in the current tank units
     * @param areaToSpray The area that needs to be sprayed in the area units set by the user
     * @param tankUnits The units of the volume of the tank
     * @param chemUnits The units of the chemical that should go in the tank
     *
     * @return The data representing the amount that should go in the tank, a string representation of
     * the value and its units
     */
    fun computeAmountString(
        waterInTank: Double, areaToSpray: Double,
        tankUnits: TankUnits, chemUnits: TankUnits
    ): String {
        val computedAmount = computeAmount(waterInTank, areaToSpray, tankUnits, chemUnits)
        // The check is an exact match against the -1.0 marker from computeAmount. Any other
        // negative result is still formatted as a number.
        return if (computedAmount.first == -1.0) {
            return "Unknown"
        } else {
            GeneralHelper.doubleToString(computedAmount.first) +
                    " ${computedAmount.second.short()}"
        }
    }
}
