/*
 * Lists the units a ticket can be measured in, with full and abbreviated labels. It can also be
 * looked up by ordinal, and tells which units convert to each other. Only Tonnes and Kilograms are
 * convertible, to each other or to themselves.
 */
package com.milenia.farmsimple.models

enum class TicketUnits {
    Tonnes,
    Kilograms,
    Bales,
    Pallets,
    Units;

    companion object {
        private val map = values()

        /**
         * Returns null when value is outside 0..4.
         */
        fun valueOf(value: Int): TicketUnits? = values().find { it.ordinal == value }

        /**
         * Indexes the cached array directly, so an out-of-range type throws
         * ArrayIndexOutOfBoundsException instead of returning null.
         */
        fun fromInt(type: Int) = map[type]
    }

    fun string(): String {
        return when(this) {
            Tonnes -> "Tonnes"
            Kilograms -> "Kilograms"
            Bales -> "Bales"
            Pallets -> "Pallets"
            Units -> "Units"
        }
    }

    fun short(): String {
        return when(this) {
            Tonnes -> "T"
            Kilograms -> "KG"
            Bales -> "BL"
            Pallets -> "PLT"
            Units -> "U"
        }
    }

    /**
     * For example, Tonnes to Kilograms is true and Bales to Bales is false.
     */
    fun isConvertible(toUnits: TicketUnits): Boolean {
        return when (this) {
            Tonnes -> {
                when (toUnits) {
                    Tonnes -> true
                    Kilograms -> true
                    else -> false
                }
            }
            Kilograms -> {
                when (toUnits) {
                    Tonnes -> true
                    Kilograms -> true
                    else -> false
                }
            }
            else -> false
        }
    }
}
