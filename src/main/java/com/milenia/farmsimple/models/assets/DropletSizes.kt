/*
 * Lists spray droplet size classes from finest to coarsest, after a leading None. Each class has a
 * full display name and a short code, and fromInt looks an entry up by its ordinal.
 */
package com.milenia.farmsimple.models.assets

enum class DropletSizes {
    /**
     * None is at ordinal 0, so the real classes start at 1. For example, fromInt(4) is Medium.
     */
    None,
    ExtremelyFine,
    VeryFine,
    Fine,
    Medium,
    Coarse,
    VeryCoarse,
    ExtremelyCoarse,
    UltraCoarse;

    fun string(): String {
        return when (this) {
            None -> "None"
            ExtremelyFine -> "Extremely Fine"
            VeryFine -> "Very Fine"
            Fine -> "Fine"
            Medium -> "Medium"
            Coarse -> "Coarse"
            VeryCoarse -> "Very Coarse"
            ExtremelyCoarse -> "Extremely Coarse"
            UltraCoarse -> "Ultra Coarse"
        }
    }

    /**
     * Short codes for tight layouts; None is shown as a dash rather than an empty string.
     */
    fun short(): String {
        return when (this) {
            None -> "-"
            ExtremelyFine -> "XF"
            VeryFine -> "VF"
            Fine -> "F"
            Medium -> "M"
            Coarse -> "C"
            VeryCoarse -> "VC"
            ExtremelyCoarse -> "EC"
            UltraCoarse -> "UC"
        }
    }

    companion object {
        private val map = DropletSizes.values()
        /**
         * Indexes straight into the array, so any number outside 0 to 8 throws. This enum has no
         * lookup that returns null.
         */
        fun fromInt(type: Int) = map[type]
    }
}
