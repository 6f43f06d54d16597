/*
 * Pressure units with display labels. fromInt maps an ordinal, so 0 gives Psi and 1 gives Bar.
 */
package com.milenia.farmsimple.models.assets

enum class OperatingPressureUnits {
    Psi, Bar;

    fun string(): String {
        return when (this) {
            Psi -> "PSI"
            Bar -> "BAR"
        }
    }

    companion object {
        private val map = values()

        fun fromInt(type: Int) = map[type]
    }
}
