/*
 * Lists the units an application rate can be given in and answers questions about each one. These
 * cover its display label and whether it is per hectare, per acre, per water volume or per weight.
 * They also cover whether it suits a liquid or a dry tank unit, and how an area or tank volume is
 * scaled for it. Area and water-rate conversions go through the current paddock units from
 * GeneralHelper, while tank volumes are converted here.
 */
package com.milenia.farmsimple.models.activities

import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.utils.GeneralHelper

enum class ApplicationRateUnits{
    mlHa,lHa,gHa,kgHa,ozHa,lbHa,
    ml100L,L1000L,percentageOfWater,
    flozAc,qtAc,ptAc,gAc,ozAc,lbAc,kg1000L,
    tHa,lkg,lt;

    fun string() = when (this) {
        mlHa -> "mL/ha"
        lHa -> "L/ha"
        gHa -> "g/ha"
        kgHa -> "kg/ha"
        ozHa -> "oz/ha"
        lbHa -> "lb/ha"
        ml100L -> "mL/100L"
        L1000L -> "L/1000L"
        percentageOfWater -> "% water"
        flozAc -> "floz/ac"
        qtAc -> "qt/ac"
        ptAc -> "pt/ac"
        gAc -> "g/ac"
        ozAc -> "oz/ac"
        lbAc -> "lb/ac"
        kg1000L -> "kg/1000L"
        tHa -> "t/ha"
        lkg -> "l/kg"
        lt -> "l/t"
        else -> "unknown"
    }

    /**
     * Empty for water-based and per-weight units, which have no area basis.
     */
    fun areaString() = when(this) {
        mlHa, lHa, gHa, kgHa, ozHa, lbHa, tHa -> "hectares"
        flozAc, qtAc, ptAc, gAc, ozAc, lbAc -> "acres"
        else -> ""
    }

    /**
     * Only liquid per-area units convert. mL/ha and L/ha use hectares, fl oz, quart and pint per
     * acre use acres, and every other unit gives 0.0.
     */
    fun convertWaterRateToArea(value:Double):Double {
        return when(this) {
            mlHa, lHa -> GeneralHelper.general.paddockUnits().convertToUnits(value, PaddockUnits.Hectares)
            flozAc, qtAc, ptAc -> GeneralHelper.general.paddockUnits().convertToUnits(value, PaddockUnits.Acres)
            else -> 0.0
        }
    }

    fun convertArea(value:Double):Double {
        return when(this) {
            mlHa, lHa, gHa, kgHa, ozHa, lbHa, tHa -> GeneralHelper.general.paddockUnits().convertToHa(value)
            flozAc, qtAc, ptAc, gAc, ozAc, lbAc -> GeneralHelper.general.paddockUnits().convertToAc(value)
            else -> 0.0
        }
    }

    /**
     * Returns how many 100 L or 1000 L portions a tank holds. For example, 500 L with mL/100L
     * gives 5.0, and 100 gallons with L/1000L gives 378.541 / 1000 = 0.378541. Other tank units
     * and other rate units give 0.0.
     */
    fun convertVolume(value:Double, rate: TankUnits):Double {
        return when(this) {
            ml100L -> { // mililitres per 100L
                when(rate) {
                    TankUnits.Litres -> value / 100
                    TankUnits.Gallons -> gallonsToLitres(value) / 100
                    else -> 0.0
                }
            }
            L1000L, kg1000L -> { // litres/kg per 1000L

                when(rate) {

                    TankUnits.Litres -> value / 1000

                    TankUnits.Gallons -> gallonsToLitres(value) / 1000

                    else -> 0.0

                }

            }
            else -> 0.0
        }
    }

    fun rateIsAc():Boolean {
        return when(this) {
            flozAc, qtAc, ptAc, gAc, ozAc, lbAc -> true
            else -> false
        }
    }

    fun rateIsWater():Boolean {
        return when(this) {
            ml100L, L1000L, percentageOfWater, kg1000L -> true
            else -> false
        }
    }

    fun rateIsWeight():Boolean {
        return when(this) {
            ApplicationRateUnits.lkg, ApplicationRateUnits.lt -> true
            else -> false
        }
    }

    /**
     * Liquid tank units accept the volume-based rates plus l/kg and l/t, and any other tank unit
     * accepts the mass-based rates. Percentage of water is valid in both cases.
     */
    fun isRateValid(tankUnits: TankUnits): Boolean {
        return when (tankUnits) {
            (TankUnits.Litres), (TankUnits.Gallons), (TankUnits.Millilitres), (TankUnits.FluidOunces), (TankUnits.Quarts), (TankUnits.Pints) -> {
                when (this) {
                    mlHa, lHa, ml100L, L1000L, percentageOfWater, flozAc, qtAc, ptAc, lkg, lt -> {
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
            else -> {
                when (this) {
                    gHa, kgHa, ozHa, lbHa, percentageOfWater, gAc, ozAc, lbAc, kg1000L, tHa -> {
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        }
    }

    /**
     * For example, 10 acres gives 4.04686 hectares.
     */
    fun acToHa(value: Double) = value * 0.404686

    fun gallonsToLitres(value: Double) = value * 3.78541

    fun haToAc(value: Double) = value * 2.47105

    fun litresToGallons(value: Double) = value * 0.264172

    /**
     * fromInt indexes by ordinal and throws for an out-of-range index, while valueOf returns null
     * instead.
     */
    companion object {
        private val map = entries.toTypedArray()
        fun fromInt(type: Int) = map[type]
        fun valueOf(value:Int) = values().firstOrNull{it.ordinal == value}
    }

}
