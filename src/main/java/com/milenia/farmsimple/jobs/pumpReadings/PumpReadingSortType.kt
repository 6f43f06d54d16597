/*
 * Lists the three ways pump readings can be sorted, each with a display string.
 */
package com.milenia.farmsimple.jobs.pumpReadings

enum class PumpReadingSortType {
    Date, Equipment, Operator;

    fun string() : String {
        return when (this) {
            Date -> "Date"
            Equipment -> "Equipment"
            Operator -> "Operator"
        }
    }

    companion object {
        /**
         * Looks up a value by its ordinal and returns null for any int outside 0..2.
         */
        fun valueOf(value: Int): PumpReadingSortType? = PumpReadingSortType.values().find {it.ordinal == value }
    }
}
