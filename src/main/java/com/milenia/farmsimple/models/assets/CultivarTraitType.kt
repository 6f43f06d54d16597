/*
 * Lists the grain quality traits that can be recorded, and gives each one a long label, a short
 * label, a unit and the kind of input field it needs. Code elsewhere stores traits as integers,
 * which fromInt and valueOf turn back into entries by ordinal. So the order of the entries is part
 * of the stored data. Grade is the one trait whose value is text; every other trait takes a
 * decimal number.
 */
package com.milenia.farmsimple.models.assets

enum class CultivarTraitType {
    DefectiveGrains,
    ForeignMaterial,
    HeatDamage,
    Impurities,
    Moisture,
    Oil,
    Protein,
    Purity,
    Screenings,
    TestWeight,
    TotalDamage,
    UnmillableMaterial,
    VitreousKernels,

    /**
     * These entries come after the first group. Adding a new entry anywhere but the end would
     * shift ordinals and change the meaning of integers already stored.
     */
    Grade,
    Retention,
    ScaleReading,
    FallingNumbers;

    fun description(): String {
        return when (this) {
            DefectiveGrains -> "Defective Grains (%)"
            ForeignMaterial -> "Foreign Material (%)"
            HeatDamage -> "Heat Damage (%)"
            Impurities -> "Impurities (%)"
            Moisture -> "Moisture (%)"
            Oil -> "Oil (%)"
            Protein -> "Protein (%)"
            Purity -> "Purity (%)"
            Screenings -> "Screenings (%)"
            // The label names two units, but units() reports only kg/hl for this trait.
            TestWeight -> "Test Weight (kg/hl, lb/bushel)"
            TotalDamage -> "Total Damage (%)"
            UnmillableMaterial -> "Unmillable Material (%)"
            VitreousKernels -> "Vitreous Kernels (%)"

            Grade -> "Grade"
            Retention -> "Retention (%)"
            ScaleReading -> "Scale Reading (g)"
            FallingNumbers -> "Falling Numbers"
        }
    }

    fun short(): String {
        return when (this) {
            DefectiveGrains -> "Defect Grains"
            ForeignMaterial -> "Foreign Mat."
            HeatDamage -> "Heat Damage"
            Impurities -> "Impurities"
            Moisture -> "Moisture"
            Oil -> "Oil"
            Protein -> "Protein"
            Purity -> "Purity"
            Screenings -> "Screenings"
            TestWeight -> "Test Weight"
            TotalDamage -> "Total Damage"
            UnmillableMaterial -> "Unmillble Mat"
            VitreousKernels -> "Vitreous Krnls"

            Grade -> "Grade"
            Retention -> "Retention"
            ScaleReading -> "Scale Reading"
            FallingNumbers -> "Falling Nums"
        }
    }

    /**
     * Every trait not listed here falls to "%". Grade and FallingNumbers have no unit and return
     * an empty string.
     */
    fun units(): String {
        return when (this) {
            TestWeight -> "kg/hl"
            Grade -> ""
            FallingNumbers -> ""
            ScaleReading -> "g"
            else -> "%"
        }
    }

    fun inputType(): String {
        return when (this) {
            Grade -> "textCapWords"
            else -> "numberDecimal"
        }
        // android:inputType="numberDecimal" = 8194
        // android:inputType="textCapWords" = 8193
    }

    /**
     * Gives the same choice as inputType() as a raw integer, per the note above, so the two
     * mappings must be changed together.
     */
    fun inputTypeInt(): Int {
        return when (this) {
            Grade -> 8193
            else -> 8194
        }
    }

    /**
     * This matches inputType(): only Grade gets a text field.
     */
    fun valueIsString(): Boolean {
        return when (this) {
            Grade -> true
            else -> false
        }
    }

    companion object {
        fun numTraits(): Int {
            return CultivarTraitType.values().size
        }

        /**
         * Holds the values() array once, so lookups don't build a new copy on each call.
         */
        private val map = CultivarTraitType.values()
        /**
         * Indexes by ordinal, so fromInt(4) is Moisture. An index outside 0 to numTraits()-1
         * throws, while valueOf below returns null.
         */
        fun fromInt(type: Int) = map[type]

        fun valueOf(value: Int): CultivarTraitType? = map.find { it.ordinal == value }
    }
}
