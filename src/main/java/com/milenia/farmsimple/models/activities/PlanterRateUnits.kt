/*
 * Lists the planter application-rate units: six per hectare, then six per acre. It gives each unit
 * a label, the area unit it is measured against and the inventory tank units it can draw from.
 * fromInt rebuilds a unit from its stored ordinal. convertArea depends on the per-hectare split
 * that rateIsHa makes.
 */
package com.milenia.farmsimple.models.activities

import com.milenia.farmsimple.utils.GeneralHelper

enum class PlanterRateUnits {
    THa,
    KgHa,
    GHa,
    LHa,
    MlHa,
    SeedsHa,
    LbAc,
    BuAc,
    GalAc,
    OzAc,
    SeedsAc,
    FlozAc;

    companion object {
        /**
         * Cached once so fromInt does not build a new values() array on every call. Each entry's
         * position is its stored integer, so reordering or inserting entries changes what saved
         * values mean.
         */
        private val map = PlanterRateUnits.values()
        /**
         * Any index outside 0..11 throws ArrayIndexOutOfBoundsException; there is no default unit.
         */
        fun fromInt(type: Int) = map[type]
    }

    fun string(): String {
        return when(this) {
            PlanterRateUnits.THa -> "t/ha"
            PlanterRateUnits.KgHa -> "kg/ha"
            PlanterRateUnits.GHa -> "g/ha"
            PlanterRateUnits.LHa -> "l/ha"
            PlanterRateUnits.MlHa -> "ml/ha"
            PlanterRateUnits.SeedsHa -> "Seeds/ha"
            PlanterRateUnits.LbAc -> "lb/ac"
            PlanterRateUnits.BuAc -> "bu/ac"
            PlanterRateUnits.GalAc -> "gal/ac"
            PlanterRateUnits.OzAc -> "oz/ac"
            PlanterRateUnits.SeedsAc -> "Seeds/ac"
            PlanterRateUnits.FlozAc -> "floz/ac"
        }
    }

    /**
     * True only for the six per-hectare entries. Every per-acre entry falls to else, so a new
     * per-hectare entry must be listed here or it is treated as per acre.
     */
    fun rateIsHa(): Boolean {
        return when(this) {
            PlanterRateUnits.THa -> true
            PlanterRateUnits.KgHa -> true
            PlanterRateUnits.GHa -> true
            PlanterRateUnits.LHa -> true
            PlanterRateUnits.MlHa -> true
            PlanterRateUnits.SeedsHa -> true
            else -> false
        }
    }

    /**
     * Picks the area conversion that matches the rate's denominator, using the current paddock
     * units. For example, KgHa goes through convertToHa and LbAc through convertToAc.
     */
    fun convertArea(value: Double): Double {
        return if(rateIsHa()) {
            GeneralHelper.general.paddockUnits().convertToHa(value)
        } else {
            GeneralHelper.general.paddockUnits().convertToAc(value)
        }
    }

    /**
     * The first branch allows only LHa, MlHa, GalAc and FlozAc. The second allows only the weight
     * and seed rates, so LHa with Kilograms gives false. BuAc is in neither list, so it returns
     * false for every tank unit.
     */
    fun isRateValidForInventory(tankUnits: TankUnits): Boolean {
        return when(tankUnits) {
            TankUnits.Litres,
            TankUnits.Gallons,
            TankUnits.Millilitres,
            TankUnits.FluidOunces,
            TankUnits.Quarts,
            TankUnits.Pints -> {
                when(this) {
                    PlanterRateUnits.LHa -> true
                    PlanterRateUnits.MlHa -> true
                    PlanterRateUnits.GalAc -> true
                    PlanterRateUnits.FlozAc -> true
                    else -> false
                }
            }
            TankUnits.Grams,
            TankUnits.Kilograms,
            TankUnits.Ounces,
            TankUnits.Pounds,
            TankUnits.Tonnes -> {
                when(this) {
                    PlanterRateUnits.THa -> true
                    PlanterRateUnits.KgHa -> true
                    PlanterRateUnits.GHa -> true
                    PlanterRateUnits.SeedsHa -> true
                    PlanterRateUnits.LbAc -> true
                    PlanterRateUnits.OzAc -> true
                    PlanterRateUnits.SeedsAc -> true
                    else -> false
                }
            }
        }
    }
}
