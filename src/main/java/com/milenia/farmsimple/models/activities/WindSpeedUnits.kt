/*
 * Two wind speed units, stored as ordinals; fromInt indexes values() directly, and string gives
 * the label.
 */
package com.milenia.farmsimple.models.activities

enum class WindSpeedUnits {
    KmHr,
    MilesHr;

    fun string(): String {
        return when(this) {
            KmHr -> "km/h"
            MilesHr -> "mph"
        }
    }

    companion object {
        private val map = values()
        fun fromInt(type: Int): WindSpeedUnits {
            return map[type]
        }
    }
}
