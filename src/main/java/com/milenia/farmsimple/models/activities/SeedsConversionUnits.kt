/*
 * Two seed-rate units, each giving a full label, a short unit name and the matching
 * PlanterTankUnits, with fromInt turning a stored ordinal back into a constant.
 */
package com.milenia.farmsimple.models.activities

enum class SeedsConversionUnits {
    Kg {
        override fun string(): String {
            return "Seeds/kg"
        }
        override fun short(): String {
            return "kg"
        }
        override fun planterUnit(): PlanterTankUnits {
            return PlanterTankUnits.Kilograms
        }
    },
    Lb {
        override fun string(): String {
            return "Seeds/lb"
        }
        override fun short(): String {
            return "lb"
        }
        override fun planterUnit(): PlanterTankUnits {
            return PlanterTankUnits.Pounds
        }
    };

    companion object {
        private val map = SeedsConversionUnits.values()
        /**
         * Indexes by ordinal, so 0 gives Kg and 1 gives Lb; any other value throws an index
         * exception.
         */
        fun fromInt(type: Int) = map[type]
    }

    abstract fun string(): String
    abstract fun short(): String
    abstract fun planterUnit(): PlanterTankUnits
}
