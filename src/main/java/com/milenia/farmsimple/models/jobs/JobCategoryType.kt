/*
 * Enumerates the categories a job can belong to and maps each one to display text, an upper-case
 * heading, a colour resource and a drawable resource. A stored integer is turned back into a
 * category through valueOf(Int), which matches on ordinal, so the declaration order of the
 * constants is the stored encoding. The Paddock label is not fixed: both string() and title() read
 * it from GeneralHelper each time they are called.
 */
package com.milenia.farmsimple.models.jobs

import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.GeneralHelper

@Suppress("LocalVariableName")
enum class JobCategoryType {

    /**
     * Declaration order fixes each ordinal: None is 0, Equipment 1 and Livestock 5. Reordering or
     * inserting a constant changes what every stored integer means.
     */
    None,
    Equipment,
    Paddock,
    FuelTank,
    Silo,
    Livestock;

    companion object {

        /**
         * Scans values() in order and returns null for any integer outside 0..5, such as -1 or 6,
         * instead of throwing.
         */
        fun valueOf(value: Int): JobCategoryType? {

            for (jobType in JobCategoryType.values()) {

                if (jobType.ordinal == value) {

                    return jobType
                }
            }

            return null
        }
    }

    fun string(): String {

        return when (this) {
            None -> "None"
            Equipment -> "Equipment"
            Paddock -> GeneralHelper.general.paddockNomenclature().string()
            FuelTank -> "Fuel Tank"
            Silo -> "Silo"
            Livestock -> "Livestock"
        }
    }

    fun title(): String {

        return when (this) {
            None -> "CATEGORY"
            Equipment -> "EQUIPMENT"
            Paddock -> GeneralHelper.general.paddockNomenclature().string().uppercase()
            FuelTank -> "FUEL TANK"
            Silo -> "SILO"
            Livestock -> "LIVESTOCK"
        }
    }

    /**
     * None falls to the else branch and gets grey.
     */
    fun colour(): Int {

        return when (this) {
            Equipment -> R.color.equipment_colour
            Paddock -> R.color.paddock_colour
            FuelTank -> R.color.fuel_colour
            Silo -> R.color.silo_colour
            Livestock -> R.color.livestock_colour
            else -> R.color.grey
        }
    }

    /**
     * None yields 0, so there is no drawable id for it.
     */
    fun image(): Int {

        return when (this) {
            Equipment -> R.drawable.ic_equipment
            Paddock -> R.drawable.ic_paddocks
            FuelTank -> R.drawable.ic_fuels
            Silo -> R.drawable.ic_silos
            Livestock -> R.drawable.ic_livestock
            else -> 0
        }
    }

    /**
     * Returns true only for Paddock, FuelTank and Silo. Every other category, None included,
     * returns false.
     */
    fun fromFarms(): Boolean {

        return when (this) {
            Paddock -> true
            FuelTank -> true
            Silo -> true
            else -> false
        }
    }
}
