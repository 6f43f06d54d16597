/*
 * Area units with long and short labels and conversions between them. Each convertTo method treats
 * the receiver as the source unit and returns the value in the named target unit; convertToUnits
 * reverses the roles, taking the target from the receiver and the source from its argument.
 */
package com.milenia.farmsimple.models

enum class PaddockUnits {
    Hectares,
    Acres,
    Sqm,
    SqFt;

    fun string(): String {
        return when (this) {
            Hectares -> "hectares"
            Acres -> "acres"
            Sqm -> "sq. metres"
            SqFt -> "sq. feet"
        }
    }

    fun short(): String {
        return when (this) {
            Hectares -> "ha"
            Acres -> "ac"
            Sqm -> "m²"
            SqFt -> "ft²"
        }
    }

    fun convertToHa(value: Double): Double {
        return when (this) {
            Hectares -> value
            // For example, 10 acres gives 4.04686 hectares.
            Acres -> value * 0.404686
            Sqm -> value / 10000
            SqFt -> value / 107639
        }
    }

    fun convertToAc(value: Double): Double {
        return when (this) {
            Hectares -> value * 2.47105
            Acres -> value
            Sqm -> value / 4047
            SqFt -> value / 43560
        }
    }

    fun convertToSqm(value: Double): Double {
        return when (this) {
            Hectares -> value * 10000
            // For example, 2 acres gives 8094 square metres.
            Acres -> value * 4047
            Sqm -> value
            SqFt -> value / 10.764
        }
    }

    fun convertToSqft(value: Double): Double {
        return when (this) {
            Hectares -> value * 107639
            Acres -> value * 43560
            Sqm -> value * 10.764
            SqFt -> value
        }
    }

    // Converts a value given in the units of rate into these units
    fun convertToUnits(value: Double, rate: PaddockUnits): Double {
        // Hectares.convertToUnits(2.0, Acres) calls Acres.convertToHa(2.0) and returns 0.809372.
        return when (this) {
            Hectares -> rate.convertToHa(value)
            Acres -> rate.convertToAc(value)
            Sqm -> rate.convertToSqm(value)
            SqFt -> rate.convertToSqft(value)
        }
    }

    companion object {
        private val map = PaddockUnits.entries.toTypedArray()
        /**
         * Throws for an index outside 0..3, whereas valueOf returns null.
         */
        fun fromInt(type: Int) = map[type]
        fun valueOf(value: Int) = PaddockUnits.entries.find { it.ordinal == value }
    }
}
