/*
 * Names the units a tank amount can be recorded in, gives each a short and a long label, and
 * converts amounts between units of the same kind. isConvertible splits the units into a volume
 * group and a mass group, and convertAmount gives a real result only inside a group, returning 0.0
 * across groups. Conversions go through the four helper factors at the bottom: volume through
 * litres and US gallons, mass through kilograms and pounds. The companion maps Int ordinals back
 * to constants, so the order in which the constants are declared fixes those Ints.
 */
package com.milenia.farmsimple.models.activities

enum class TankUnits {
    Litres,
    Gallons,
    Grams,
    Kilograms,
    Ounces,
    Pounds,
    Millilitres,
    FluidOunces,
    Quarts,
    Pints,
    Tonnes;

    /**
     * Gives the abbreviation for compact display, e.g. Millilitres gives "mL" and FluidOunces
     * gives "floz".
     */
    fun short(): String {
        return when (this) {
            Litres -> "L"
            Gallons -> "gal"
            Grams -> "g"
            Kilograms -> "kg"
            Ounces -> "oz"
            Pounds -> "lb"
            Millilitres -> "mL"
            FluidOunces -> "floz"
            Quarts -> "qt"
            Pints -> "pt"
            Tonnes -> "t"
        }
    }

    fun string(): String {
        return when (this) {
            Litres -> "litres"
            Gallons -> "gallons"
            Grams -> "grams"
            Kilograms -> "kilograms"
            Ounces -> "ounces"
            Pounds -> "pounds"
            Millilitres -> "millilitres"
            FluidOunces -> "fluid ounces"
            Quarts -> "quarts"
            Pints -> "pints"
            Tonnes -> "tonnes"
            else -> "unknown"
        }
    }

    /**
     * Volume units (Litres, Gallons, Millilitres, FluidOunces, Quarts, Pints) convert only among
     * themselves, and mass units (Grams, Kilograms, Ounces, Pounds, Tonnes) do the same; each unit
     * counts as convertible to itself. convertAmount yields 0.0 for any pair this rejects.
     */
    fun isConvertible(toUnits: TankUnits): Boolean {
        return when(this) {
            Litres -> toUnits in setOf(Litres, Gallons, Millilitres, FluidOunces, Quarts, Pints)
            Gallons -> toUnits in setOf(Litres, Gallons, Millilitres, FluidOunces, Quarts, Pints)
            FluidOunces -> toUnits in setOf(Litres, Gallons, Millilitres, FluidOunces, Quarts, Pints)
            Quarts -> toUnits in setOf(Litres, Gallons, Millilitres, FluidOunces, Quarts, Pints)
            Pints -> toUnits in setOf(Litres, Gallons, Millilitres, FluidOunces, Quarts, Pints)
            Millilitres -> toUnits in setOf(Litres, Gallons, Millilitres, FluidOunces, Quarts, Pints)
            Grams -> toUnits in setOf(Grams, Kilograms, Ounces, Pounds, Tonnes)
            Kilograms -> toUnits in setOf(Grams, Kilograms, Ounces, Pounds, Tonnes)
            Ounces -> toUnits in setOf(Grams, Kilograms, Ounces, Pounds, Tonnes)
            Pounds -> toUnits in setOf(Grams, Kilograms, Ounces, Pounds, Tonnes)
            Tonnes -> toUnits in setOf(Grams, Kilograms, Ounces, Pounds, Tonnes)
        }
    }

    /**
     * The source unit picks a branch, and the target then applies a fixed factor or passes through
     * a helper. For example, 2 Litres to Pints: litresToGallons(2) = 0.5283441048, times 8 pints
     * per gallon, gives 4.2267528384. Across groups the inner else gives 0.0, the same value a
     * zero input gives, so 0.0 alone doesn't tell a failed conversion from an empty amount.
     */
    fun convertAmount(value: Double, toUnits: TankUnits): Double {
        // A zero amount returns 0.0 before any unit check, even for a pair that isConvertible
        // rejects.
        if (value == 0.0) return 0.0
        return when(this) {
            Litres -> {
                when (toUnits) {
                    Litres -> value
                    Gallons -> litresToGallons(value)
                    Millilitres -> (value * 1000)
                    // Fluid ounces, quarts and pints are reached via gallons, at 128, 4 and 8 per
                    // gallon.
                    FluidOunces -> (litresToGallons(value) * 128)
                    Quarts -> (litresToGallons(value) * 4)
                    Pints -> (litresToGallons(value) * 8)
                    else -> 0.0
                }
            }
            Gallons -> {
                when (toUnits) {
                    Litres -> gallonsToLitres(value)
                    Gallons -> value
                    Millilitres -> (gallonsToLitres(value) * 1000)
                    FluidOunces -> (value * 128)
                    Quarts -> (value * 4)
                    Pints -> (value * 8)
                    else -> 0.0
                }
                }
            Grams -> {
                when (toUnits) {
                    Grams -> value
                    Kilograms -> value / 1000
                    // Grams go to kilograms, then to pounds, then are multiplied by 16 ounces per
                    // pound.
                    Ounces -> kilosToPounds(value / 1000) * 16
                    Pounds -> kilosToPounds(value / 1000)
                    Tonnes -> value / 1000000
                    else -> 0.0
                }
            }
            Kilograms -> {
                when (toUnits) {
                    Grams -> value * 1000
                    Kilograms -> value
                    Ounces -> kilosToPounds(value) * 16
                    Pounds -> kilosToPounds(value)
                    Tonnes -> value / 1000
                    else -> 0.0
                }
            }
            Ounces -> {
                when (toUnits) {
                    // Ounces go to pounds first by dividing by 16, then to kilograms; e.g. 32 oz =
                    // 2 lb = 0.90718474 kg, and times 1000 that is 907.18474 g.
                    Grams -> poundsToKilos(value / 16) * 1000
                    Kilograms -> poundsToKilos(value / 16)
                    Ounces -> value
                    Pounds -> value / 16
                    Tonnes -> poundsToKilos(value / 16) / 1000
                    else -> 0.0
                }
            }
            Pounds -> {
                when (toUnits) {
                    Grams -> poundsToKilos(value) * 1000
                    Kilograms -> poundsToKilos(value)
                    Ounces -> value * 16
                    Pounds -> value
                    Tonnes -> poundsToKilos(value) / 1000
                    else -> 0.0
                }
            }
            Millilitres -> {
                when (toUnits) {
                    Litres -> value / 1000
                    Gallons -> litresToGallons(value / 1000)
                    Millilitres -> value
                    FluidOunces -> (litresToGallons(value / 1000) * 128)
                    Quarts -> (litresToGallons(value / 1000) * 4)
                    Pints -> (litresToGallons(value / 1000) * 8)
                    else -> 0.0
                }
            }
            FluidOunces -> {
                when (toUnits) {
                    // Dividing by 128 turns fluid ounces into gallons, so 128 floz gives
                    // 3.785411784 litres.
                    Litres -> gallonsToLitres(value/128)
                    Gallons -> (value / 128)
                    Millilitres -> (gallonsToLitres(value / 128) * 1000)
                    FluidOunces -> value
                    Quarts -> (value / 32)
                    Pints -> (value / 16)
                    else -> 0.0
                }
            }
            Quarts -> {
                when (toUnits) {
                    Litres -> gallonsToLitres(value/4)
                    Gallons -> (value / 4)
                    Millilitres -> (gallonsToLitres(value / 4) * 1000)
                    FluidOunces -> (value * 32)
                    Quarts -> value
                    Pints -> (value * 2)
                    else -> 0.0
                }
            }
            Pints -> {
                when (toUnits) {
                    Litres -> gallonsToLitres(value/8)
                    Gallons -> (value / 8)
                    Millilitres -> (gallonsToLitres(value / 8) * 1000)
                    FluidOunces -> (value * 16)
                    Quarts -> (value / 2)
                    Pints -> value
                    else -> 0.0
                }
            }
            Tonnes -> {
                when (toUnits) {
                    Grams -> value * 1000000
                    Kilograms -> value * 1000
                    Ounces -> kilosToPounds(value * 1000) * 16
                    Pounds -> kilosToPounds(value * 1000)
                    Tonnes -> value
                    else -> 0.0
                }
            }
        }
    }

    /**
     * A US liquid gallon is 3.785411784 litres and a pound is 0.45359237 kg. The reverse factors
     * are separate rounded constants, so converting there and back can differ in the last digits.
     */
    fun gallonsToLitres(value: Double):  Double  { return ((value * 3.785411784))}
    fun kilosToPounds(value: Double):   Double { return ((value * 2.2046226218))}
    fun litresToGallons(value: Double): Double  { return ((value * 0.2641720524))}
    fun poundsToKilos(value: Double): Double { return ((value * 0.45359237))}


    companion object {
        private val map = TankUnits.values()
        /**
         * Indexes the array directly, so an Int outside 0..10 throws
         * ArrayIndexOutOfBoundsException, whereas valueOf returns null for the same input.
         */
        fun fromInt(type: Int) = map[type]
        fun valueOf(value: Int): TankUnits? { return map.find { it.ordinal == value } } }
}
