/*
 * Distance unit choice between kilometres and miles, with its label.
 */
package com.milenia.farmsimple.models

enum class MilageUnits {
    Kms,
    Mi;

    fun string(): String {
        return when (this) {
            Kms -> "km"
            Mi -> "mi"
        }
    }

    companion object {
        private val map = MilageUnits.entries.toTypedArray()
        /**
         * Throws outside 0..1, while valueOf gives null.
         */
        fun fromInt(type: Int) = map[type]
        fun valueOf(value: Int) = MilageUnits.entries.find { it.ordinal == value }
    }
}
