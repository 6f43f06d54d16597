/*
 * Describes each measured node kind by three strings: a display name, a lowercase name used to
 * find the node, and the key that picks which aggregate value to read. Kinds can also be restored
 * from their ordinal.
 */
package com.milenia.farmsimple.models.assets

// Represents a type of Metos node
enum class MetosNodeType {
    Temperature,
    RelativeHumidity,
    WindDirection,
    WindSpeed,
    Precipitation,
    DeltaT;

    // The human readable name
    fun nodeName(): String {
        return when(this) {
            Temperature -> "Temperature"
            RelativeHumidity -> "Relative Humidity"
            WindDirection -> "Wind Direction"
            WindSpeed -> "Wind Speed"
            Precipitation -> "Precipitation"
            DeltaT -> "Delta T"
        }
    }

    // The name used to look up the node
    fun nameLookup(): String {
        return when(this) {
            Temperature -> "air temperature"
            RelativeHumidity -> "relative humidity"
            WindDirection -> "wind dir"
            WindSpeed -> "wind speed"
            Precipitation -> "precipitation"
            DeltaT -> "deltat"
        }
    }

    // The key to use for data lookups
    fun dataLookup(): String {
        return when(this) {
            // Wind direction reads the last value and precipitation the sum; all other kinds read
            // the average.
            Temperature, RelativeHumidity, WindSpeed, DeltaT -> "avg"
            WindDirection -> "last"
            Precipitation -> "sum"
        }
    }

    companion object {
        private val map = MetosNodeType.values()

        /**
         * Throws for an index outside 0 to 5, whereas valueOf returns null.
         */
        fun fromInt(type: Int): MetosNodeType = map[type]

        fun valueOf(value: Int): MetosNodeType? {
            return map.firstOrNull { it.ordinal == value }
        }
    }
}
