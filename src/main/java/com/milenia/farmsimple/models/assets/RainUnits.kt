/*
 * Lists rain measurement units, whose ordinals RainRecord stores, each with a short label.
 */
package com.milenia.farmsimple.models.assets

enum class RainUnits {
    Millimetres,
    Inches;

    fun string(): String {
        return when (this) {
            Millimetres -> "mm"
            Inches -> "in"
        }
    }

    companion object {
        private val map = enumValues<RainUnits>()
        /**
         * fromInt indexes directly and throws for an out-of-range number, whereas valueOf returns
         * null.
         */
        fun fromInt(type: Int) = map[type]
        fun valueOf(value: Int): RainUnits? {
            return enumValues<RainUnits>().firstOrNull { it.ordinal == value }
        }
    }
}
