/*
 * Status of a fuel tank, stored as its ordinal, with one display label for each status.
 */
package com.milenia.farmsimple.models.assets

enum class FuelTankStatus {
    Normal,
    Contaminated,
    Archived;

    fun string(): String {
        return when (this) {
            Normal -> "Normal"
            Contaminated -> "Contaminated"
            Archived -> "Archived"
        }
    }

    companion object {
        private val map = FuelTankStatus.values()
        /**
         * Indexes the values array directly, so any int outside 0 to 2 throws, whereas valueOf
         * returns null.
         */
        fun fromInt(type: Int) = map[type]

        fun valueOf(value: Int): FuelTankStatus? = FuelTankStatus.values().find { it.ordinal == value }
    }
}
