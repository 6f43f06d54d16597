/*
 * Irrigation application rates, each a volume or a mass per hectare or per acre, with display
 * labels, a check against a tank's units and a fallback rate picked from the farm's Imperial
 * setting. Rates are kept as ordinals and read back through the companion lookups, and area
 * conversions go to the PaddockUnits returned by GeneralHelper.general.paddockUnits().
 */
package com.milenia.farmsimple.models.activities

import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.utils.GeneralHelper

enum class IrrigationRateUnits {
    /**
     * Declaration order sets the ordinals 0 to 11 that fromInt and valueOf look up, so new entries
     * belong at the end; reordering would remap stored values.
     */
    mlHa, lHa, gHa, kgHa, ozHa, lbHa, flozAc, qtAc, ptAc, gAc, ozAc, lbAc;

    fun string(): String {
        return when (this) {
            mlHa ->  "mL/ha"
            lHa -> "L/ha"
            gHa ->  "g/ha"
            kgHa -> "kg/ha"
            ozHa -> "oz/ha"
            lbHa ->  "lb/ha"
            flozAc -> "floz/ac"
            qtAc -> "qt/ac"
            ptAc -> "pt/ac"
            gAc -> "g/ac"
            ozAc -> "oz/ac"
            lbAc -> "lb/ac"
        }
    }

    fun areaString(): String {
        return when (this) {
            mlHa, lHa, gHa, kgHa, ozHa, lbHa -> "hectares"
            flozAc, qtAc, ptAc, gAc, ozAc, lbAc -> "acres"
        }
    }

    /**
     * Volume rates pass the value and their own area unit to convertToUnits; mass rates fall
     * through to 0.0.
     */
    fun convertWaterRateToArea(value: Double): Double {
        return when (this) {
            mlHa, lHa -> GeneralHelper.general.paddockUnits().convertToUnits(value, PaddockUnits.Hectares)
            flozAc, qtAc, ptAc -> GeneralHelper.general.paddockUnits().convertToUnits(value, PaddockUnits.Acres)
            else -> 0.0
        }
    }

    fun convertArea(value: Double): Double {
        return when (this) {
            mlHa, lHa, gHa, kgHa, ozHa, lbHa -> GeneralHelper.general.paddockUnits().convertToHa(value)
            flozAc, qtAc, ptAc, gAc, ozAc, lbAc -> GeneralHelper.general.paddockUnits().convertToAc(value)
        }
    }

    /**
     * Multiplies by a fixed factor, e.g. 10 gives 4.04686; the receiver plays no part here or in
     * the three helpers below.
     */
    fun acToHa(value: Double): Double {
        return value * 0.404686
    }

    fun gallonsToLitres(value: Double): Double {
        return value * 3.78541
    }

    fun haToAc(value: Double): Double {
        return value * 2.47105
    }

    fun litresToGallons(value: Double): Double {
        return value * 0.264172
    }

    fun rateIsAc(): Boolean {
        return when(this) {
            flozAc, qtAc, ptAc, gAc, ozAc, lbAc -> true
            else -> false
        }
    }

    /**
     * The outer when has no else, so its two branches must together list every TankUnits entry, or
     * this will not compile.
     */
    fun isRateValid(tankUnits: TankUnits): Boolean {
        return when (tankUnits){
            TankUnits.Litres, TankUnits.Gallons, TankUnits.Millilitres, TankUnits.FluidOunces, TankUnits.Quarts, TankUnits.Pints -> {
                when (this) {
                    mlHa, lHa, flozAc, qtAc, ptAc -> true
                    else -> false
                }
            }
            TankUnits.Grams, TankUnits.Kilograms, TankUnits.Ounces, TankUnits.Pounds, TankUnits.Tonnes -> {
                when (this) {
                    gHa, kgHa, ozHa, lbHa, gAc, ozAc, lbAc -> true
                    else -> false
                }
            }
        }
    }

    /**
     * Keeps this rate when it suits the tank, otherwise picks a default: with a Litres tank a kgHa
     * rate becomes qtAc under Imperial units and lHa otherwise, and with a mass tank an unsuited
     * rate becomes lbHa or kgHa.
     */
    fun getValidRate(tankUnits: TankUnits): IrrigationRateUnits {
        return when (tankUnits){
            TankUnits.Litres, TankUnits.Gallons, TankUnits.Millilitres, TankUnits.FluidOunces, TankUnits.Quarts, TankUnits.Pints -> {
                when (this) {
                    mlHa, lHa, flozAc, qtAc, ptAc -> this
                    else -> {
                        if (GeneralHelper.general.units() == Units.Imperial) {
                            qtAc
                        } else {
                            lHa
                        }
                    }
                }
            }
            TankUnits.Grams, TankUnits.Kilograms, TankUnits.Ounces, TankUnits.Pounds, TankUnits.Tonnes -> {
                when (this) {
                    gHa, kgHa, ozHa, lbHa, gAc, ozAc, lbAc -> this
                    else -> {
                        if (GeneralHelper.general.units() == Units.Imperial) {
                            lbHa
                        } else {
                            kgHa
                        }
                    }
                }
            }
        }
    }

    companion object {
        private val map = IrrigationRateUnits.values()
        /**
         * fromInt indexes the cached array and throws outside 0 to 11, e.g. fromInt(3) is kgHa,
         * while valueOf scans every entry and returns null instead, so valueOf(12) is null.
         */
        fun fromInt(type: Int) = map[type]
        fun valueOf(value: Int): IrrigationRateUnits? {
            for ( e in values()) {
                if (e.ordinal == value ) return e
            }
            return null
        }
    }
}
