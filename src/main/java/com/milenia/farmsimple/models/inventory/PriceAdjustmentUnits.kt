/*
 * Says whether a price adjustment applies per tonne or to the total, with a lower-case label from
 * string().
 */
package com.milenia.farmsimple.models.inventory

enum class PriceAdjustmentUnits {
    PerTonne, Total;

    companion object {
        private val map = values()
        fun fromInt(unit: Int) = map[unit]
    }

    fun string() : String {
        when (this) {
            PerTonne -> return "per tonne"
            Total -> return "total"
        }
    }
}
