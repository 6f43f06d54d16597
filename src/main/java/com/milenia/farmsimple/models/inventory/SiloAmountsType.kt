/*
 * Chooses whether silo amounts are actual quantities or percentages. Labels and unit suffixes come
 * in two forms: paddock forms that follow the given PaddockUnits, and fixed forms in tonnes.
 */
package com.milenia.farmsimple.models.inventory

import com.milenia.farmsimple.models.PaddockUnits

enum class SiloAmountsType {
    Actual, Percentage;

    companion object {
        private val map = values()
        fun fromInt(type: Int) = map[type]

        fun valueOf(value: Int) = SiloAmountsType.values().find { it.ordinal == value }
    }

    fun paddockString() : String {
        when (this) {
            Actual -> return "Actual"
            Percentage -> return "Percentage"
        }
    }

    fun paddockUnits(units: PaddockUnits) : String {
        when (this) {
            // The suffix comes from the argument's short(), so Actual has no fixed unit here,
            // unlike units(), which gives "t".
            Actual -> return units.short()
            Percentage -> return "%"
        }
    }

    fun string() : String {
        when (this) {
            Actual -> return "Tonnes"
            Percentage -> return "Percentage"
        }
    }

    fun units() : String {
        when (this) {
            Actual -> return "t"
            Percentage -> return "%"
        }
    }
}
