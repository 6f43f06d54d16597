/*
 * Defines the units a boom height can be held in, with short and long display labels, lookup by
 * ordinal position, and conversion of a value from this unit to any other. Conversions within the
 * metric group or within the imperial group use exact factors, while conversions between the
 * groups go through metres and yards using the two factors at the end. Both lookups index by
 * ordinal, so the order of the entries decides how a stored number is read back.
 */
package com.milenia.farmsimple.models.activities

enum class BoomHeightUnits {
    Millimetres,
    Centimetres,
    Metres,
    Inches,
    Feet,
    Yards;

    /**
     * Short label, e.g. Feet gives "ft"; the when is exhaustive, so adding an entry stops
     * compiling until it gets a label here and in longString.
     */
    fun string(): String {
        return when (this) {
            Millimetres -> "mm"
            Centimetres -> "cm"
            Metres -> "m"
            Inches -> "in"
            Feet -> "ft"
            Yards -> "yd"
        }
    }

    fun longString(): String {
        return when (this) {
            Millimetres -> "Millimetres"
            Centimetres -> "Centimetres"
            Metres -> "Metres"
            Inches -> "Inches"
            Feet -> "Feet"
            Yards -> "Yards"
        }
    }

    companion object {
        /**
         * Entries in declaration order, so index i in fromInt is the entry with ordinal i.
         */
        private val map = entries.toTypedArray()

        /**
         * Throws ArrayIndexOutOfBoundsException for an index below 0 or above 5 rather than
         * returning null; use valueOf(Int) where the number may be out of range.
         */
        fun fromInt(type: Int) = map[type]

        /**
         * Linear search over the six entries; returns null for an unknown ordinal such as 6 or -1.
         */
        fun valueOf(value: Int): BoomHeightUnits? = entries.find { it.ordinal == value }
    }

    /**
     * Converts value from the receiver unit to toUnits; the outer when picks the source unit and
     * every inner branch returns, so all 36 pairs of units are covered.
     */
    fun convertValue(value: Double, toUnits: BoomHeightUnits): Double {
        // Zero is zero in every unit, so it returns before any branch is taken.
        if (value == 0.0) return 0.0

        when (this) {
            Millimetres -> {
                when (toUnits) {
                    Millimetres -> {
                        return value
                    }
                    Centimetres -> {
                        return value / 10
                    }
                    Metres -> {
                        return value / 1000
                    }
                    Inches -> {
                        // Metric to imperial goes via metres then yards: 1000 mm becomes 1 m, then
                        // 1.0936 yd, then 39.3696 in.
                        return metresToYards(value / 1000) * 36
                    }
                    Feet -> {
                        return metresToYards(value / 1000) * 3
                    }
                    Yards -> {
                        return metresToYards(value / 1000)
                    }
                }
            }
            Centimetres -> {
                when (toUnits) {
                    Millimetres -> {
                        return value * 10
                    }
                    Centimetres -> {
                        return value
                    }
                    Metres -> {
                        return value / 100
                    }
                    Inches -> {
                        return metresToYards(value / 100) * 36
                    }
                    Feet -> {
                        return metresToYards(value / 100) * 3
                    }
                    Yards -> {
                        return metresToYards(value / 100)
                    }
                }
            }
            Metres -> {
                when (toUnits) {
                    Millimetres -> {
                        return value * 1000
                    }
                    Centimetres -> {
                        return value * 100
                    }
                    Metres -> {
                        return value
                    }
                    Inches -> {
                        return metresToYards(value) * 36
                    }
                    Feet -> {
                        return metresToYards(value) * 3
                    }
                    Yards -> {
                        return metresToYards(value)
                    }
                }
            }
            Inches -> {
                when (toUnits) {
                    Millimetres -> {
                        // Imperial to metric goes via yards then metres: 12 in becomes 0.3333 yd,
                        // then 0.3048 m, then 304.8 mm.
                        return yardsToMetres(value / 36) * 1000
                    }
                    Centimetres -> {
                        return yardsToMetres(value / 36) * 100
                    }
                    Metres -> {
                        return yardsToMetres(value / 36)
                    }
                    Inches -> {
                        return value
                    }
                    Feet -> {
                        return value / 12
                    }
                    Yards -> {
                        return value / 36
                    }
                }
            }
            Feet -> {
                when (toUnits) {
                    Millimetres -> {
                        return yardsToMetres(value / 3) * 1000
                    }
                    Centimetres -> {
                        return yardsToMetres(value / 3) * 100
                    }
                    Metres -> {
                        return yardsToMetres(value / 3)
                    }
                    Inches -> {
                        return value * 12
                    }
                    Feet -> {
                        return value
                    }
                    Yards -> {
                        return value / 3
                    }
                }
            }
            Yards -> {
                when (toUnits) {
                    Millimetres -> {
                        return yardsToMetres(value) * 1000
                    }
                    Centimetres -> {
                        return yardsToMetres(value) * 100
                    }
                    Metres -> {
                        return yardsToMetres(value)
                    }
                    Inches -> {
                        return value * 36
                    }
                    Feet -> {
                        return value * 3
                    }
                    Yards -> {
                        return value
                    }
                }
            }
        }
    }

    /**
     * Used for every metric-to-imperial step; with yardsToMetres, 1 m to yards and back gives
     * 0.99998784 m rather than exactly 1.
     */
    fun metresToYards(value: Double) = value * 1.0936

    /**
     * Used for every imperial-to-metric step; it works on yards, so inch and foot inputs are first
     * divided by 36 or 3.
     */
    fun yardsToMetres(value: Double) = value * 0.9144
}
