/*
 * Fuel kinds, stored as their ordinal, each with a display label.
 */
package com.milenia.farmsimple.models.assets

enum class FuelType {
    Diesel,
    Unleaded,
    Aviation,
    AdBlue;

    fun string(): String {
        return when (this) {
            Diesel -> "Diesel"
            Unleaded -> "Unleaded"
            Aviation -> "Aviation"
            AdBlue -> "AdBlue"
        }
    }

    companion object {
        private val map = FuelType.values()
        /**
         * Indexes the values array directly, so any int outside 0 to 3 throws, whereas valueOf
         * returns null.
         */
        fun fromInt(type: Int) = map[type]

        fun valueOf(value: Int): FuelType? = FuelType.values().find { it.ordinal == value }
    }
}
