/*
 * Lists maintenance activity categories with their display labels, turns a stored ordinal back
 * into a category, and builds an array of all the labels.
 */
package com.milenia.farmsimple.models.activities

enum class MaintenanceCategory {
    /**
     * Ordinals follow this order, and fromInt and getStringArray both depend on it; appending new
     * entries after GrainHandling keeps existing ordinals.
     */
    BailCollection, Contouring, Cultivating, Delving, Fencing, FireHarrow, HeavyTillage, Hilling, IrrigationDrainage, KellyChains, Leveling, Mulching, RotorBucket, StubbleReduction, TramlineRenovating, TreelineRipping, WindrowBurning, Other, GrainHandling;

    fun string(): String {
        return when (this) {
            BailCollection -> "Bail / Module Collection"
            Contouring -> "Contouring"
            Cultivating -> "Cultivating"
            Delving -> "Delving"
            Fencing -> "Fencing"
            FireHarrow -> "Fire Harrowing"
            HeavyTillage -> "Heavy Tillage"
            Hilling -> "Hilling / Bed Forming"
            IrrigationDrainage -> "Irrigation Drainage"
            KellyChains -> "Kelly Chains / Harrowing"
            Leveling -> "Leveling"
            Mulching -> "Mulching / Root Cut"
            RotorBucket -> "Rotor Bucket"
            StubbleReduction -> "Stubble Reduction / Removal"
            TramlineRenovating -> "Tramline Renovating"
            TreelineRipping -> "Tree Line Ripping"
            WindrowBurning -> "Windrow Burning"
            Other -> "Other"
            GrainHandling -> "Grain Handling"
        }
    }

    /**
     * Ignores the receiver and puts the label of ordinal i at index i, giving 19 labels from "Bail
     * / Module Collection" at 0 to "Grain Handling" at 18, so a chosen index can go straight to
     * fromInt.
     */
    fun getStringArray(): Array<String> {
        val result = Array(map.count()) { "" }

        map.forEachIndexed { index, category ->
            result[index] = category.string()
        }

        return result
    }

    companion object {
        private val map = MaintenanceCategory.values()
        /**
         * Indexes the cached values array directly, so an ordinal outside 0 to 18 throws.
         */
        fun fromInt(type: Int) = map[type]
    }
}
