/*
 * Silo capacity units, by volume or weight, each with a long and short label and a null-returning
 * lookup by ordinal.
 */
package com.milenia.farmsimple.models

enum class SiloUnits {
    CubicMetres,
    CubicFeet,
    WheatTonnes,
    Tonnes;

    fun string(): String {
        return when (this) {
            CubicMetres -> "m³"
            CubicFeet -> "ft³"
            WheatTonnes -> "wheat tonnes"
            Tonnes -> "tonnes"
        }
    }

    fun short(): String {
        return when (this) {
            // Both volume units use their symbol as the long label too; only the tonne units get
            // shortened.
            CubicMetres -> "m³"
            CubicFeet -> "ft³"
            WheatTonnes -> "wT"
            Tonnes -> "t"
        }
    }

    companion object {
        fun valueOf(value: Int) = SiloUnits.entries.find { it.ordinal == value }
    }
}
