/*
 * Lists the units a planter tank can be filled in, each with a full label, a short label and a
 * mapping into the inventory TankUnits. fromInt rebuilds a unit from its stored ordinal.
 */
package com.milenia.farmsimple.models.activities

enum class PlanterTankUnits {
    Tonnes,
    Kilograms,
    Litres,
    Bushels,
    Gallons,
    Seeds,
    Pounds;

    companion object {
        private val map = PlanterTankUnits.values()
        /**
         * Indexes by ordinal, so an out-of-range integer throws instead of falling back to a
         * default.
         */
        fun fromInt(type: Int) = map[type]
    }

    fun string(): String {
        return when(this) {
            PlanterTankUnits.Tonnes -> "Tonnes"
            PlanterTankUnits.Kilograms -> "Kilograms"
            PlanterTankUnits.Litres -> "Litres"
            PlanterTankUnits.Bushels -> "Bushels"
            PlanterTankUnits.Gallons -> "Gallons"
            PlanterTankUnits.Seeds -> "Seeds"
            PlanterTankUnits.Pounds -> "Pounds"
        }
    }

    fun short_(): String {
        return when(this) {
            PlanterTankUnits.Tonnes -> "t"
            PlanterTankUnits.Kilograms -> "kg"
            PlanterTankUnits.Litres -> "l"
            PlanterTankUnits.Bushels -> "bu"
            PlanterTankUnits.Gallons -> "gal"
            PlanterTankUnits.Seeds -> "seeds"
            PlanterTankUnits.Pounds -> "lbs"
        }
    }

    /**
     * Returns the amount together with the inventory unit it is now in. Tonnes is the only scaled
     * case: 2.5 becomes (2500.0, Kilograms). The other supported units pass the amount through
     * unchanged. Callers must test for the -1.0 amount before using the result.
     */
    fun convertToTankUnits(areaAmount: Double): Pair<Double, TankUnits> {
        val tankAmount = when (this) {
            PlanterTankUnits.Tonnes -> Pair(areaAmount*1000, TankUnits.Kilograms)
            PlanterTankUnits.Kilograms -> Pair(areaAmount, TankUnits.Kilograms)
            PlanterTankUnits.Litres -> Pair(areaAmount, TankUnits.Litres)
            PlanterTankUnits.Bushels -> Pair(-1.0, TankUnits.Litres) // -1.0: no conversion available
            PlanterTankUnits.Gallons -> Pair(areaAmount, TankUnits.Gallons)
            PlanterTankUnits.Seeds -> Pair(-1.0, TankUnits.Litres) // -1.0: no conversion available
            PlanterTankUnits.Pounds -> Pair(areaAmount, TankUnits.Pounds)
        }

        return tankAmount
    }
}
