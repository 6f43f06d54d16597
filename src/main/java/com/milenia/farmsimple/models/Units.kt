/*
 * Lists the measurement systems a user can choose, with display labels.
 */
package com.milenia.farmsimple.models

enum class Units {
    Metric,
    Imperial,
    Both;

    companion object {
        /**
         * Looks up by ordinal, so 0 is Metric and 2 is Both; any other value gives null.
         */
        fun valueOf(value: Int): Units? = values().find { it.ordinal == value }
    }

    fun string(): String {
        return when(this) {
            Metric -> "Metric"
            Imperial -> "US/Imperial"
            Both -> "Metric and US/Imperial"
        }
    }
}
