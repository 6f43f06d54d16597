/*
 * Names the kinds of Porosity weather node and converts between each kind and the subclass string
 * that identifies it. DeltaT shares the "TEMP" subclass with Temperature, so device subclasses and
 * extension formula subclasses are looked up by separate functions. Which of the two functions
 * reads a string decides which kind it becomes.
 */
package com.milenia.farmsimple.models.assets

/*
Each Porosity device has a function/type.
Each type is identified by a subclass string.
 */
enum class PorosityNodeType {
        Temperature,
        RelativeHumidity,
        WindDirection,
        WindSpeed,
        Precipitation,
        DeltaT;

        companion object {
                private val map = values()
                /**
                 * Throws for an ordinal outside 0..5, whereas valueOf returns null.
                 */
                fun fromInt(type: Int) = map[type]

                fun valueOf(value: Int): PorosityNodeType? {
                        for (item in map) if (item.ordinal == value) return item
                        return null
                }

                /**
                 * Branches are checked in order, so "TEMP" always yields Temperature here and
                 * DeltaT is never returned. Unrecognised strings give null.
                 */
                fun fromDeviceSubclass(subclass: String): PorosityNodeType? {
                        return when (subclass) {
                                Temperature.subclass() -> Temperature
                                RelativeHumidity.subclass() -> RelativeHumidity
                                WindDirection.subclass() -> WindDirection
                                WindSpeed.subclass() -> WindSpeed
                                Precipitation.subclass() -> Precipitation

                                else -> null
                        }
                }

                /**
                 * Only "TEMP" matches, and it gives DeltaT. Every other string, including device
                 * subclasses such as "RH", gives null.
                 */
                fun fromExtensionFormulaSubclass(subclass: String): PorosityNodeType? {
                        return when (subclass) {
                                DeltaT.subclass() -> DeltaT
                                else -> null
                        }
                }
        }

        /**
         * There is no else branch, so a new node type fails to compile until it is given a name.
         */
        fun nodeName() : String {
                return when (this) {
                        Temperature -> "Temperature"
                        RelativeHumidity -> "Relative Humidity"
                        WindDirection -> "Wind Direction"
                        WindSpeed -> "Wind Speed"
                        Precipitation -> "Precipitation"
                        DeltaT -> "Delta T"
                }
        }

        fun subclass() : String {
                return when (this) {
                        Temperature -> "TEMP"
                        RelativeHumidity -> "RH"
                        WindDirection -> "WINDDIR"
                        WindSpeed -> "WINDSPEED"
                        Precipitation -> "RAIN"
                        // Same string as Temperature. The two are told apart only by which
                        // from...Subclass function reads it.
                        DeltaT -> "TEMP"
                }
        }
}
