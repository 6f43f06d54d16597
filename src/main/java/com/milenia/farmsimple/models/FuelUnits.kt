/*
 * Two fuel volume units, each with a long and short label, plus two ways to turn an ordinal back
 * into a unit.
 */
package com.milenia.farmsimple.models

enum class FuelUnits {
    Litres,
    Gallons;

    fun string(): String {
        return when (this) {
            Litres -> "litres"
            Gallons -> "gallons"
        }
    }

    fun stringShort(): String {
        return when (this) {
            Litres -> "L"
            Gallons -> "gal"
        }
    }

    companion object {
        private val map = FuelUnits.entries.toTypedArray()
        /**
         * Throws for an index outside 0..1, while valueOf returns null instead.
         */
        fun fromInt(type: Int) = map[type]
        fun valueOf(value: Int) = FuelUnits.entries.find { it.ordinal == value }
    }
}
