/*
 * Fuel filter kinds, with a lookup from a stored ordinal back to the kind.
 */
package com.milenia.farmsimple.inventory.fuel

enum class FuelFilterType {
    NoFilter, FuelType;

    companion object {
        /**
         * Example: 1 gives FuelType, while 2 or -1 match no ordinal and give null.
         */
        fun valueOf(value: Int): FuelFilterType? {
            return FuelFilterType.values().find { it.ordinal == value }
        }
    }
}
