/*
 * Enumerates crop rotation kinds, each with a display label, plus a lookup from an ordinal.
 */
package com.milenia.farmsimple.models.assets

enum class Rotation {
    None,
    Normal,
    DoubleCrop,
    LongFallow,
    ShortFallow,
    Irrigated,
    SemiIrrigated,
    Dryland,
    AfterPulse;

    fun string(): String {
        return when (this) {
            None -> "None"
            Normal -> "Normal Rotation"
            DoubleCrop -> "Double Crop"
            LongFallow -> "Long Fallow"
            ShortFallow -> "Short Fallow"
            Irrigated -> "Irrigated"
            SemiIrrigated -> "Semi-Irrigated"
            Dryland -> "Dryland"
            AfterPulse -> "After Pulse"
        }
    }

    companion object {
        /**
         * Finds the constant at this position and returns null when none matches, for example for
         * 9 or -1.
         */
        fun valueOf(value: Int): Rotation? {
            return enumValues<Rotation>().firstOrNull { it.ordinal == value }
        }
    }
}
