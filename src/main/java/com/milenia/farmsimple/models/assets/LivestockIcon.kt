/*
 * Maps each livestock kind to a display label and a drawable resource id, and rebuilds a kind from
 * a stored number, which is its ordinal. Because the ordinal is what ties a stored number to a
 * kind, the declaration order of the constants must not change.
 */
package com.milenia.farmsimple.models.assets

import com.milenia.farmsimple.R

// Represents a type of Livestock Icon resource
enum class LivestockIcon {
    Cattle,
    Bulls,
    Sheep,
    Horses,
    Chickens,
    Swine,
    Deer,
    Goats,
    Llamas,
    Bees;

    fun string(): String {
        return when(this) {
            Cattle -> "Cattle"
            Bulls -> "Bulls"
            Sheep -> "Sheep"
            Horses -> "Horses"
            Chickens -> "Chickens"
            // Swine is the one constant whose label differs from its name.
            Swine -> "Pigs"
            Deer -> "Deer"
            Goats -> "Goats"
            Llamas -> "Llamas"
            Bees -> "Bees"
        }
    }

    fun icon(): Int {
        return when(this) {
            Cattle -> R.drawable.ic_livestock_cattle
            Bulls -> R.drawable.ic_livestock_bulls
            Sheep -> R.drawable.ic_livestock_sheep
            Horses -> R.drawable.ic_livestock_horses
            Chickens -> R.drawable.ic_livestock_chickens
            Swine -> R.drawable.ic_livestock_swine
            Deer -> R.drawable.ic_livestock_deer
            Goats -> R.drawable.ic_livestock_goats
            Llamas -> R.drawable.ic_livestock_llamas
            Bees -> R.drawable.ic_livestock_bees
        }
    }

    companion object {
        private val map = LivestockIcon.values()

        /**
         * Throws for an index outside 0 to 9, whereas valueOf below returns null instead.
         */
        fun fromInt(type: Int): LivestockIcon = map[type]

        fun valueOf(value: Int): LivestockIcon? {
            return map.firstOrNull { it.ordinal == value }
        }
    }
}
